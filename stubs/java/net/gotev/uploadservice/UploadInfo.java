// Stand-in for net.gotev.uploadservice.UploadInfo of android-upload-service 3.x (only 4.x can be had here).
package net.gotev.uploadservice;

public class UploadInfo {
    private final String uploadId;

    UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
