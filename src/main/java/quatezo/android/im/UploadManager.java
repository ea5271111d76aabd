/*
 * Runs chat file uploads and downloads as HTTP requests queued on one background thread, so each
 * public call returns at once. open() adds Basic authentication and a connect timeout, and copy()
 * streams bytes in 8 KiB chunks. Both transfer kinds report their result to the optional listener
 * from the worker thread. A download flags the message as pending before it is queued and clears
 * the flag before the listener runs.
 */
package quatezo.android.im;

import android.util.Base64;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.ChatMessageFile;

/**
 * Moves chat files through the IM file service's REST interface, one transfer at a time on a
 * worker thread. An upload is a multipart POST to the service path answered with the download
 * key; the service then announces the file to both parties with a file notice. A download is a
 * GET of path/key (with preview=true for the preview). Both use the IM account's credentials.
 */
public class UploadManager {

    private static final String LOG_TAG = "UploadManager";

    public enum FileType {
        VIDEO, IMAGE, FILE
    }

    /**
     * A single worker runs transfers one after another in submission order, so a download queued
     * behind a large upload waits for it to finish.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * The header value is Base64 of "user:password" in UTF-8. NO_WRAP keeps the encoding on one
     * line, since a line break would split the header. Only the connect timeout is set here.
     */
    private static HttpURLConnection open(String url) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        String credentials = ServerInfo.getIMUser() + ":" + ServerInfo.getIMPassword();
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        conn.setConnectTimeout(30000);
        return conn;
    }

    /**
     * Copies until read returns no more bytes. It closes neither stream; the callers own them.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    public void upload(final String restPath, final String jabberId, final File file, final String fileName, final String caption, final FileType type, final ChatEngineListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The key stays null on any HTTP error, empty body or exception, and the listener
                // receives that null.
                String key = null;
                // A random UUID boundary is very unlikely to appear inside the field values or the
                // file bytes.
                String boundary = UUID.randomUUID().toString();
                try {
                    HttpURLConnection conn = open(restPath);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    // Text parts are written in this order before the file part. A null caption is
                    // sent as an empty string, and the type is sent as the enum name, for example
                    // "IMAGE".
                    String[][] fields = {{"from", UserInfo.getJabberId()}, {"to", jabberId}, {"filename", fileName},
                            {"caption", caption == null ? "" : caption}, {"type", type.name()}};
                    for (String[] field : fields) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
                                + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    // The content type is guessed from the file name's extension, for example
                    // "photo.jpg" gives image/jpeg. An unknown extension falls back to
                    // application/octet-stream.
                    String contentType = URLConnection.guessContentTypeFromName(fileName);
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                            + "\"\r\nContent-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    // The CRLF ends the file bytes, and the boundary followed by "--" marks the
                    // end of the whole multipart body.
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    // Closing the body has to come before getResponseCode, which sends the request
                    // and waits for the reply.
                    out.close();

                    int status = conn.getResponseCode();
                    // Integer division accepts any 2xx status; for example 201 / 100 is 2.
                    if (status / 100 == 2) {
                        // The "\A" delimiter makes next() return the whole body as one token. The
                        // trimmed body is the download key, and an empty body gives null.
                        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                            key = scanner.hasNext() ? scanner.next().trim() : null;
                        }
                    } else {
                        ClientLog.e(LOG_TAG, "upload " + fileName + " failed: HTTP " + status);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "upload " + fileName + " exception " + e.getMessage());
                }
                ClientLog.i(LOG_TAG, "upload " + fileName + " (" + type + ") to " + jabberId + " key=" + key);
                if (listener != null) {
                    listener.onUploadFinished(key);
                }
            }
        });
    }

    /**
     * Fetches the file, or its preview, into the message's cache file.
     */
    public void download(final String restPath, final ChatMessageFile message, final boolean preview, final ChatEngineListener listener) {
        // The destination is chosen on the caller's thread, and the matching pending flag is set
        // before queuing, so the message shows as pending while the task waits.
        final File destination = preview ? message.getPreviewFile() : message.getFile();
        if (preview) {
            message.setPreviewDownloadPending(true);
        } else {
            message.setDownloadPending(true);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // The key is URL-encoded as a path segment, for example "a b" becomes "a+b".
                    // The preview variant adds the query preview=true.
                    HttpURLConnection conn = open(restPath + "/" + URLEncoder.encode(message.getKey(), "UTF-8") + (preview ? "?preview=true" : ""));
                    if (conn.getResponseCode() / 100 == 2) {
                        // Creates the cache directory if it does not exist yet.
                        destination.getParentFile().mkdirs();
                        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                            copy(in, out);
                        }
                        success = true;
                    } else {
                        ClientLog.e(LOG_TAG, "download " + message.getKey() + " failed: HTTP " + conn.getResponseCode());
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "download " + message.getKey() + " exception " + e.getMessage());
                }
                if (!success) {
                    // A partial or stale file is removed on failure, so no incomplete cache file
                    // remains.
                    destination.delete();
                }
                // The pending flag is cleared before the listener runs, so the listener sees the
                // final state.
                if (preview) {
                    message.setPreviewDownloadPending(false);
                } else {
                    message.setDownloadPending(false);
                }
                if (listener != null) {
                    listener.onDownloadFinished(message, success);
                }
            }
        });
    }
}
