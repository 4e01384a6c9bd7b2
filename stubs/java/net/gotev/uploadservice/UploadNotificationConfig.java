// Stand-in for net.gotev.uploadservice.UploadNotificationConfig of android-upload-service 3.x (only 4.x can be had
// here). The replacement upload runs without a notification; the config only keeps the icon it is given.
package net.gotev.uploadservice;

public class UploadNotificationConfig {
    private int iconResourceId;

    public UploadNotificationConfig setIconForAllStatuses(int iconResourceId) {
        this.iconResourceId = iconResourceId;
        return this;
    }
}
