// Stands in for an internet radio station's stream server (an Icecast/SHOUTcast-style server): it streams
// an MP3 file in a loop over HTTP, with ICY metadata (the song title) when the listener asks for it,
// the same audio as a live HLS stream, and its web page at "/".
package radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1, on a free port chosen at start.
 * <ul>
 * <li>{@code GET /<mount>.m3u8}: a live HLS playlist whose segments {@code /<mount>-<n>.mp3} are each one pass of the file;</li>
 * <li>{@code GET /}: the station's web page;</li>
 * <li>any other path: the live stream ({@code audio/mpeg}). With the request header {@code Icy-MetaData: 1} the
 * response carries {@code icy-metaint: N} and after every N bytes of audio a metadata block
 * ({@code StreamTitle='...';}) when the title has changed, else an empty block.</li>
 * </ul>
 * Each listener first gets one pass of the file at once (the connect burst), then the stream as fast as it reads,
 * unless the server is held: then listeners get the burst only until it is released.
 */
public final class RadioServer implements AutoCloseable {
    public static final int META_INTERVAL = 8192;

    private final byte[] audio;
    private final int bitrateKbps;
    private final long segmentMs;
    private final ServerSocket socket;
    private final long startedAt = System.nanoTime();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private volatile String title = "";
    private volatile boolean held;

    public RadioServer(byte[] audio, int bitrateKbps) throws IOException {
        this.audio = audio;
        this.bitrateKbps = bitrateKbps;
        segmentMs = audio.length * 8L / bitrateKbps;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accepter = new Thread(this::accept, "RadioServer");
        accepter.setDaemon(true);
        accepter.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /** The title sent in the stream's metadata. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** While held, listeners get their connect burst and then nothing more. */
    public synchronized void hold(boolean held) {
        this.held = held;
        notifyAll();
    }

    /** How many requests the path has had. */
    public int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    public synchronized void close() throws IOException {
        socket.close();
        notifyAll();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread listener = new Thread(() -> serve(client), "RadioServer-listener");
                listener.setDaemon(true);
                listener.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            boolean wantsMeta = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                wantsMeta |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            String path = request[1];
            requests.merge(path, 1, Integer::sum);
            OutputStream out = client.getOutputStream();
            long segment = (System.nanoTime() - startedAt) / 1000000 / segmentMs;
            if (path.equals("/")) {
                respond(out, "200 OK", "text/html", "<html><body><h1>Radio</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".m3u8")) {
                String mount = path.substring(0, path.length() - 5);
                StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (segmentMs + 999) / 1000
                        + "\n#EXT-X-MEDIA-SEQUENCE:" + segment + "\n");
                for (long n = segment; n < segment + 4; n++) {
                    list.append("#EXTINF:").append(segmentMs / 1000.0).append(",\n").append(mount).append('-').append(n).append(".mp3\n");
                }
                respond(out, "200 OK", "application/vnd.apple.mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches(".*-\\d+\\.mp3")) {
                respond(out, "200 OK", "audio/mpeg", audio);
            } else {
                // Any other path is streamed here, whereas Icecast answers 404 for a mount point
                // it does not have.
                stream(out, wantsMeta);
            }
        } catch (IOException | RuntimeException | InterruptedException gone) {
            // The listener went away.
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void stream(OutputStream out, boolean wantsMeta) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio\r\nicy-br: " + bitrateKbps + "\r\n"
                + (wantsMeta ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        String sentTitle = null;
        long sent = 0;
        int untilMeta = META_INTERVAL;
        // After the burst this loop writes as fast as the socket takes the bytes, unlike Icecast,
        // which sends a listener the stream at its bitrate.
        while (!socket.isClosed()) {
            if (sent >= audio.length) {
                waitWhileHeld();
            }
            int offset = (int) (sent % audio.length);
            int length = Math.min(audio.length - offset, wantsMeta ? untilMeta : audio.length);
            out.write(audio, offset, length);
            sent += length;
            untilMeta -= length;
            if (wantsMeta && untilMeta == 0) {
                String now = title;
                byte[] block = now.equals(sentTitle) ? new byte[0] : ("StreamTitle='" + now + "';").getBytes(StandardCharsets.UTF_8);
                sentTitle = now;
                int blocks = (block.length + 15) / 16;
                byte[] meta = new byte[1 + blocks * 16];
                meta[0] = (byte) blocks;
                System.arraycopy(block, 0, meta, 1, block.length);
                out.write(meta);
                untilMeta = META_INTERVAL;
            }
            out.flush();
        }
    }

    private synchronized void waitWhileHeld() throws InterruptedException {
        while (held && !socket.isClosed()) {
            wait();
        }
    }
}
