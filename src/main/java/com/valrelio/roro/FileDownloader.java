/*
 * Handles one download per intent on the IntentService worker thread. It announces DOWNLOADING,
 * opens the connection, and rejects failing status codes and unwanted MIME types. It then streams
 * to the file while broadcasting progress. Exactly one final broadcast follows, since every path
 * sets result, and finally always disconnects the connection. The cancelled flag from onDestroy is
 * checked between chunks, so a stop takes effect after the current read.
 */
package com.valrelio.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI with the ACCEPT_HEADER and writes it to TO_PATH. Broadcasts DOWNLOADING, then
 * PROGRESS as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED; each
 * broadcast carries the request's extras. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {

        super( FileDownloader.class.getSimpleName() );
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        cancelled = true;
        super.onDestroy();
    }

    /**
     * Every broadcast carries a copy of all request extras, so receivers can match it to its
     * request by FROM_URI or TO_PATH.
     */
    private Intent broadcast(Intent request, String name) {

        Intent bcast = new Intent("com.valrelio.roro.FileDownloader.broadcast." + name);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(request);
        return bcast;
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        if (null == intent)
            return;

        String fromUri = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.valrelio.roro.extra.TO_PATH");
        String accept = intent.getStringExtra("com.valrelio.roro.extra.ACCEPT_HEADER");
        // Compared with the response's MIME type; null means every type is accepted.
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valrelio.roro.extra.UNACCEPTABLE_MIME_TYPES");

        broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADING"));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        Intent result;
        try {
            // A missing or malformed FROM_URI throws MalformedURLException, which is an
            // IOException, so it ends as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // The MIME type is the content type without parameters such as charset.
            String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";

            // Integer division keeps the hundreds digit: 200 and 206 pass, while 304 gives 3 and
            // 404 gives 4, and both report ERROR.
            if (code / 100 != 2) {
                result = broadcast(intent, "ERROR");
                result.putExtra("com.valrelio.roro.extra.ERROR_MESSAGE", "HTTP " + code + " for " + fromUri);
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                result = broadcast(intent, "ERROR");
                result.putExtra("com.valrelio.roro.extra.ERROR_MESSAGE", "Unacceptable content type " + mimeType + " for " + fromUri);
            } else {
                // getContentLength is -1 when the server sends no length, and that -1 is sent as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is tested before each read, so after a stop at most the chunk
                    // already read is written; read returns -1 at the end of the stream.
                    while (! cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progress += count;

                        // Sends one PROGRESS broadcast per chunk with the running byte count; e.g.
                        // 20000 bytes read as 8192, 8192 and 3616 give 8192, 16384 and 20000.
                        Intent progressIntent = broadcast(intent, "PROGRESS");
                        progressIntent.putExtra("com.valrelio.roro.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.valrelio.roro.extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progressIntent);
                    }
                } catch (IOException e) {
                    // The partial file is removed before rethrowing, and the outer catch turns the
                    // exception into ERROR.
                    file.delete();
                    throw e;
                }
                // Read once, so the file kept and the broadcast agree.
                boolean stopped = cancelled;
                if (stopped)
                    file.delete();
                result = broadcast(intent, stopped ? "CANCELLED" : "DOWNLOADED");
            }
        } catch (IOException e) {
            // ERROR_MESSAGE is the exception's toString, its class name followed by its message.
            result = broadcast(intent, "ERROR");
            result.putExtra("com.valrelio.roro.extra.ERROR_MESSAGE", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        broadcaster.sendBroadcast(result);
    }
}
