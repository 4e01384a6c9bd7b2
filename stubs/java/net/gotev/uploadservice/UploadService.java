// Stand-in for net.gotev.uploadservice.UploadService of android-upload-service 3.x (only 4.x, with another API,
// can be had here).
package net.gotev.uploadservice;

public class UploadService {
    public static String NAMESPACE = "net.gotev";
}
