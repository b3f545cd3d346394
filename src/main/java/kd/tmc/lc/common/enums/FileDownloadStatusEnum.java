package kd.tmc.lc.common.enums;

/**
 * 到单文件下载状态：未下载、下载中、已下载
 */
public enum FileDownloadStatusEnum {
    UNDOWNLOAD("undownload", "未下载"),
    DOWNLOADING("downloading", "下载中"),
    DOWNLOADED("downloaded", "已下载");

    private final String value;
    private final String name;

    FileDownloadStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isDownloading(String value) {
        return DOWNLOADING.value.equals(value);
    }
}
