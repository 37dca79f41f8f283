package lanlabex.psalms.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's 7.html page (Shoutcast style: the body holds
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title, comma-separated) and hands it to the callback.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    /** Receives the outcome on the main thread. */
    public interface DownloadCallback {
        /**
         * Called before onMetadata when the status could not be read: code -1 when the page
         * could not be fetched, -3 when it is not a status page.
         */
        void onError(String url, int code);

        /** The stream's status, or TrackMetadata.empty() after an error. */
        void onMetadata(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MS = 15000;

    private final DownloadCallback callback;
    private String url;
    private int error;

    public StreamInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(statusPage(url));
        } catch (IOException e) {
            error = -1;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            error = -3;
            return TrackMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onMetadata(metadata);
    }

    /** The status page on the stream's server: the stream URL with the path /7.html. */
    private static URL statusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Shoutcast servers send the stream itself instead of the page to clients that are not
        // browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + page);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body; null when the body is not seven values. */
    private static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
