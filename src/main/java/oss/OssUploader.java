/*
 * Keeps a process-wide queue of files and uploads a snapshot of it on a new thread, one HTTP PUT
 * per file, each to endpoint + "/" + bucket + "/" + fileName. Every request is signed with
 * HMAC-SHA1 over its method, content type, date, optional security token and resource. The
 * callback is told about each file in order, can stop the run after any file, and always gets
 * onFinish once at the end.
 */
package oss;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Queues the files of a verification and puts them to the object store over HTTP, each as
 * endpoint/bucket/fileName, signed with the store's header authentication.
 */
public class OssUploader {
    /**
     * Each callback method runs on the upload thread, not the caller's thread.
     */
    public interface UploadCallback {
        /** @return whether to go on with the next file */
        boolean onUploadError(int index, String bucketName, String fileName, String errorMsg);

        /** @return whether to go on with the next file */
        boolean onUploadSuccess(int index, String bucketName, String fileName);

        /** errorCode is 0 when every file went up. */
        void onFinish(int errorCode, int retryTime);
    }

    /**
     * data may be null; such a file fails at upload time, not when it is queued.
     */
    private static class QueuedFile {
        final int type;
        final String bucketName;
        final String fileName;
        final byte[] data;

        QueuedFile(int type, String bucketName, String fileName, byte[] data) {
            this.type = type;
            this.bucketName = bucketName;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final OssUploader INSTANCE = new OssUploader();
    /**
     * Guarded by the instance lock. addFile, reset and the snapshot in upload all synchronize on
     * it.
     */
    private final List<QueuedFile> files = new ArrayList<>();

    public static OssUploader getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        files.clear();
    }

    /** type: 6 a voice recording, 7 a screen video, others a picture. */
    public synchronized void addFile(int type, String bucketName, String fileName, byte[] data) {
        files.add(new QueuedFile(type, bucketName, fileName, data));
    }

    /** Uploads the queue on a worker thread and answers the callback there. */
    public void upload(Context context, final String endpoint, final String accessKeyId, final String accessKeySecret,
                       final String securityToken, final UploadCallback callback) {
        // A snapshot taken under the lock, so files added or a reset made during the upload do not
        // change what this run sends.
        final List<QueuedFile> queue;
        synchronized (this) {
            queue = new ArrayList<>(files);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 1 once any file has failed, even if later files succeed. An empty queue
                // sends nothing and finishes with 0.
                int errorCode = 0;
                for (int i = 0; i < queue.size(); i++) {
                    QueuedFile file = queue.get(i);
                    boolean goOn;
                    try {
                        put(endpoint, accessKeyId, accessKeySecret, securityToken, file);
                        // Success is reported only after put has returned, meaning the store
                        // answered with a 2xx status.
                        goOn = callback.onUploadSuccess(i, file.bucketName, file.fileName);
                    } catch (IOException | GeneralSecurityException e) {
                        errorCode = 1;
                        goOn = callback.onUploadError(i, file.bucketName, file.fileName, e.getMessage());
                    }
                    // Returning false from either callback skips the remaining files but still
                    // reaches onFinish.
                    if (!goOn) {
                        break;
                    }
                }
                // retryTime is always 0, since no file is tried twice.
                callback.onFinish(errorCode, 0);
            }
        }, "OssUploader").start();
    }

    private static void put(String endpoint, String accessKeyId, String accessKeySecret, String securityToken, QueuedFile file)
            throws IOException, GeneralSecurityException {
        if (file.data == null) {
            throw new IOException("no data for " + file.fileName);
        }
        // Type 6 is sent as audio/wav and type 7 as video/mp4; any other type, such as the face
        // picture's 1, as image/jpeg.
        String contentType = file.type == 6 ? "audio/wav" : file.type == 7 ? "video/mp4" : "image/jpeg";
        // An HTTP date in GMT. Locale.US keeps the day and month names English, so the Date header
        // matches the signed string.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String resource = "/" + file.bucketName + "/" + file.fileName;
        // The token line is signed only when a token is given, and the same token is then sent as
        // a header.
        String tokenHeader = securityToken == null ? "" : "x-oss-security-token:" + securityToken + "\n";
        // For a picture without a token this is "PUT", an empty Content-MD5 line, "image/jpeg",
        // the date and "/wishes/demo_face.jpg", joined by newlines.
        String stringToSign = "PUT\n\n" + contentType + "\n" + date + "\n" + tokenHeader + resource;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // NO_WRAP keeps the signature on one line, so it stays valid inside the Authorization
        // header.
        String signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // A fixed length makes the body go out with a Content-Length header instead of chunked
            // encoding.
            connection.setFixedLengthStreamingMode(file.data.length);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Authorization", "OSS " + accessKeyId + ":" + signature);
            if (securityToken != null) {
                connection.setRequestProperty("x-oss-security-token", securityToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(file.data);
            }
            int status = connection.getResponseCode();
            // status / 100 sorts codes by class: 200 or 204 pass, while 403 throws "HTTP 403 for
            // /bucket/file", which reaches onUploadError.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + resource);
            }
        } finally {
            // In finally, so the connection is released on a failed write or a bad status too.
            connection.disconnect();
        }
    }
}
