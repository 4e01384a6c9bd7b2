// Stand-in for net.gotev.uploadservice.MultipartUploadRequest of android-upload-service 3.x (only 4.x, with another
// API, can be had here). A small working replacement: a multipart/form-data POST of the files and parameters with the
// given headers, on a background thread, tried again up to the max retries when the exchange fails; the delegate
// hears the outcome (with the server's status and body) on the main thread.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultipartUploadRequest {
    private final Context context;
    private final String serverUrl;
    private final List<String[]> files = new ArrayList<>();      // {path, parameter name}
    private final List<String[]> parameters = new ArrayList<>(); // {name, value}
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int maxRetries;
    private UploadStatusDelegate delegate;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) {
        files.add(new String[]{path, parameterName});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        final UploadInfo info = new UploadInfo(uploadId);
        new Thread(() -> {
            IOException failure = null;
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
                try {
                    ServerResponse response = upload();
                    if (response.getHttpCode() / 100 == 2) {
                        report(() -> delegate.onCompleted(context, info, response));
                    } else {
                        IOException error = new IOException("Upload failed: the server answered " + response.getHttpCode());
                        report(() -> delegate.onError(context, info, response, error));
                    }
                    return;
                } catch (IOException e) {
                    failure = e;
                }
            }
            IOException error = failure;
            report(() -> delegate.onError(context, info, null, error));
        }, "upload-" + uploadId).start();
        return uploadId;
    }

    private void report(Runnable call) {
        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    private ServerResponse upload() throws IOException {
        String boundary = "-------UploadBoundary" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                for (String[] parameter : parameters) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter[0]
                            + "\"\r\n\r\n" + parameter[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                for (String[] file : files) {
                    File source = new File(file[0]);
                    String type = URLConnection.guessContentTypeFromName(source.getName());
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[1]
                            + "\"; filename=\"" + source.getName() + "\"\r\nContent-Type: "
                            + (type != null ? type : "application/octet-stream") + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = new FileInputStream(source)) {
                        copy(in, out);
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (body != null) {
                try (InputStream in = body) {
                    copy(in, bytes);
                }
            }
            return new ServerResponse(code, bytes.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
