// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

/** A file of an arrival's file list as the bank answered its download: whether it was downloaded. */
public class FileListResponseDetail {
    private Boolean downLoad;

    public Boolean getDownLoad() {
        return downLoad;
    }

    public void setDownLoad(Boolean downLoad) {
        this.downLoad = downLoad;
    }
}
