/*
 * Holds the download state codes for arrival files; the code has no getter, so only isDownloading
 * reads it.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单文件下载状态：未下载、下载中、已下载
 */
public enum FileDownloadStatusEnum {
    UNDOWNLOAD("undownload"),
    DOWNLOADING("downloading"),
    DOWNLOADED("downloaded");

    private final String value;

    FileDownloadStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Compared with the constant as receiver, so a null value gives false.
     */
    public static boolean isDownloading(String value) {
        return DOWNLOADING.value.equals(value);
    }
}
