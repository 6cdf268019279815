// A stand-in for the cover search service that CoverSearcher asks (its address is the string urlBuscadorCaratulas,
// or the preference of that name): an HTTPS server on 127.0.0.1 that answers GET /search?q=title from a catalogue of
// its own with {"image": "address of the cover"} (404 for a title it does not know) and serves each cover, a PNG it draws.
package covers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;

public final class CoverServer implements AutoCloseable {
    public final HttpsServer server;
    // The catalogue: a title in lower case -> the name of its cover; and each cover's PNG by name.
    private final Map<String, String> catalogue = new ConcurrentHashMap<>();
    private final Map<String, byte[]> covers = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1, on a free port, with the caller's TLS setup (its key and certificate). */
    public CoverServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/search", this::search);
        server.createContext("/covers/", this::cover);
        server.start();
    }

    /** Puts a title in the catalogue with its cover: a width x height PNG of one colour (0xRRGGBB). */
    public CoverServer add(String title, int width, int height, int rgb) throws IOException {
        String name = covers.size() + ".png";
        covers.put(name, png(width, height, rgb));
        catalogue.put(title.trim().toLowerCase(Locale.ROOT), name);
        return this;
    }

    /** The address to search at, the service's base address. */
    public String searchUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/search";
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String title = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("q=")) {
                title = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        String name = catalogue.get(title.trim().toLowerCase(Locale.ROOT));
        if (name == null) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            String image = "https://127.0.0.1:" + server.getAddress().getPort() + "/covers/" + name;
            send(exchange, 200, "application/json", ("{\"image\":\"" + image + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void cover(HttpExchange exchange) throws IOException {
        byte[] png = covers.get(exchange.getRequestURI().getPath().substring("/covers/".length()));
        if (png == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/png", png);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of one colour: 8-bit RGB, each row unfiltered, the rows deflated in one IDAT chunk. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
