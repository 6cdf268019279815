/*
 * Runs an HTTPS server on loopback with a PKCS12 key store loaded from test resources. One TLS
 * context serves the key store as both key and trust material. The same context is installed as
 * the process-wide default for HttpsURLConnection, so client code under test connects without
 * extra setup. Handlers are added by path, and url builds addresses on the ephemeral port.
 */
package testutil;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** An HTTPS server on 127.0.0.1 whose certificate (src/test/resources/localhost.p12) the JVM's HTTPS connections trust. */
public final class LocalHttpsServer implements AutoCloseable {
    public final HttpsServer server;

    public LocalHttpsServer() throws Exception {
        // This must match the password the key store file was saved with.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalHttpsServer.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This setting is process-wide: every later HttpsURLConnection uses this factory, and
        // closing the server does not restore the earlier one.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 takes any free port, read back in url(); a backlog of 0 uses the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
    }

    public LocalHttpsServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix; returning this lets the server be built and given
        // handlers in one expression.
        server.createContext(path, handler);
        return this;
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
