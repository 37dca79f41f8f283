package lanlabex.psalms.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread, and answers with DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each echoing
 * FROM_URI. The file is written to TO_PATH plus ".part" and renamed when complete, so a failed
 * or cancelled download leaves nothing at TO_PATH. CANCEL is acted on in onStartCommand, on the
 * main thread, so it reaches the download in progress.
 */
public class FileDownloader extends IntentService {

    /** The uri being downloaded, or null; written by the worker, read by onStartCommand. */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "lanlabex.psalms.app.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String uri = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
            // A cancel that comes after its download has ended is ignored.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null) {
            // CANCEL was handled in onStartCommand; a download request has no action.
            return;
        }
        final String fromUri = intent.getStringExtra("lanlabex.psalms.app.extra.FROM_URI");
        final String toPath = intent.getStringExtra("lanlabex.psalms.app.extra.TO_PATH");
        final String accept = intent.getStringExtra("lanlabex.psalms.app.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("lanlabex.psalms.app.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("lanlabex.psalms.app.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("lanlabex.psalms.app.extra.UNACCEPTABLE_MIME_TYPES");

        final File target = new File(toPath);
        // Without overwrite, a file already at TO_PATH is kept: only complete files get there.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        final File temp = new File(toPath + ".part");
        cancelled = false;
        currentUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(fromUri, getString(R.string.download_http_error, code));
                return;
            }
            String type = connection.getContentType();
            type = (type != null) ? type.split(";")[0].trim() : "";
            if (unacceptable != null) {
                for (String bad : unacceptable) {
                    if (bad.equalsIgnoreCase(type)) {
                        broadcastError(fromUri, getString(R.string.download_unacceptable_type, type));
                        return;
                    }
                }
            }

            Intent downloading = new Intent("lanlabex.psalms.app.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("lanlabex.psalms.app.extra.FROM_URI", fromUri);
            downloading.putExtra("lanlabex.psalms.app.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled) {
                temp.delete();
                Intent cancelledIntent = new Intent("lanlabex.psalms.app.FileDownloader.broadcast.CANCELLED");
                cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cancelledIntent.putExtra("lanlabex.psalms.app.extra.FROM_URI", fromUri);
                sendBroadcast(cancelledIntent);
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                temp.delete();
                broadcastError(fromUri, getString(R.string.download_not_saved, toPath));
            }
        } catch (IOException e) {
            temp.delete();
            broadcastError(fromUri, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent("lanlabex.psalms.app.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", fromUri);
        intent.putExtra("lanlabex.psalms.app.extra.TO_PATH", toPath);
        intent.putExtra("lanlabex.psalms.app.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent("lanlabex.psalms.app.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.psalms.app.extra.FROM_URI", fromUri);
        intent.putExtra("lanlabex.psalms.app.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
