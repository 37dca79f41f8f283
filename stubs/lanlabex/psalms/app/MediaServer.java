/*
 * Stand-in for the media host that the playlists name (R.string.media_host): a small HTTP
 * server on this machine that replaces the remote audio files, the live stream with its
 * Shoutcast-style 7.html status page, and the expandable playlist entry. The start and the tests
 * run it; the app never does.
 */
package lanlabex.psalms.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a folder of audio files over HTTP. /media/ paths send one file that sits directly in that
 * folder, optionally throttled. /stream plays the sorted files STREAM_ROUNDS times at 3000 bytes a
 * second while counting the client as a listener. /7.html reports listener counts and the current
 * title as one comma-separated line, and /playlist.m3u lists every file. Request threads share the
 * listener counts through an atomic counter and methods synchronized on the server.
 */
public class MediaServer {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 24;
    static final int STREAM_ROUNDS = 4;

    private final HttpServer server;
    private final File mediaDir;
    private final String host;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> listenerAddresses = new HashSet<>();
    private int peakListeners;
    private volatile String nowStreaming = "";
    private volatile int mediaRate;

    private MediaServer(String host, File mediaDir) throws IOException {
        this.host = host;
        this.mediaDir = mediaDir;
        URI uri = URI.create(host);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Serves the files of mediaDir at the host and port that hostUrl names. */
    public static MediaServer start(String hostUrl, File mediaDir) throws IOException {
        MediaServer mediaServer = new MediaServer(hostUrl, mediaDir);
        mediaServer.server.start();
        return mediaServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends /media files at bytesPerSecond (0: all at once), so a test's cancel lands mid-download. */
    public void throttleMedia(int bytesPerSecond) {
        mediaRate = bytesPerSecond;
    }

    private File[] mediaFiles() {
        File[] files = mediaDir.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                File file = new File(mediaDir, path.substring("/media/".length()));
                if (!file.isFile() || !file.getParentFile().equals(mediaDir)) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendThrottled(exchange, Files.readAllBytes(file.toPath()), mediaRate);
                }
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                // Unlike a Shoutcast server, the stream-status field here is always 1, and
                // MAX_LISTENERS only fills the report; it turns no listener away.
                String status = listeners.get() + ",1," + peakListeners() + "," + MAX_LISTENERS + ","
                        + uniqueListeners() + "," + BITRATE + "," + nowStreaming;
                send(exchange, 200, "text/html",
                        ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (File file : mediaFiles()) {
                    m3u.append("#EXTINF:-1,").append(titleOf(file)).append('\n')
                            .append(host).append("/media/").append(file.getName()).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html",
                        "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** Plays the media files in turn, counted as a listener while the client stays connected. */
    private void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        synchronized (this) {
            peakListeners = Math.max(peakListeners, now);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int round = 0; round < STREAM_ROUNDS; round++) {
                for (File file : mediaFiles()) {
                    nowStreaming = titleOf(file);
                    writeThrottled(out, Files.readAllBytes(file.toPath()), BITRATE * 1000 / 8);
                }
            }
        } catch (IOException clientLeft) {
            // The listener hung up.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private synchronized int peakListeners() {
        return peakListeners;
    }

    private synchronized int uniqueListeners() {
        return listenerAddresses.size();
    }

    private static String titleOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ');
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends the body at bytesPerSecond (all at once when zero), so a cancel can land mid-way. */
    private static void sendThrottled(HttpExchange exchange, byte[] body, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, body.length);
        writeThrottled(exchange.getResponseBody(), body, bytesPerSecond);
    }

    private static void writeThrottled(OutputStream out, byte[] body, int bytesPerSecond) throws IOException {
        if (bytesPerSecond <= 0) {
            out.write(body);
            return;
        }
        int chunk = Math.max(1, bytesPerSecond / 10);
        try {
            for (int offset = 0; offset < body.length; offset += chunk) {
                out.write(body, offset, Math.min(chunk, body.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
