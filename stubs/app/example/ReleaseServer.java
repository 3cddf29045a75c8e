/*
 * Stand-in for the release server behind https://app.example: serves the files of a folder that a run
 * fills, over HTTPS on 127.0.0.1:443, with a certificate for app.example made at run time that this
 * JVM trusts. The name app.example reaches it through the hosts file that surefire gives the JVM.
 */
package app.example;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ReleaseServer implements AutoCloseable {
    private static final char[] PASSWORD = "mot3r-test".toCharArray();
    private static SSLContext tls;

    /** Files under it are served at https://app.example/ plus their path in it. */
    public final Path folder;
    private final HttpsServer server;
    private final AtomicInteger served = new AtomicInteger();

    private ReleaseServer() throws Exception {
        folder = Files.createTempDirectory("app.example");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.incrementAndGet();
        });
        server.start();
    }

    public static ReleaseServer start() throws Exception {
        return new ReleaseServer();
    }

    /** How many requests it has answered. */
    public int served() {
        return served.get();
    }

    /** Writes a file to serve at path. */
    public void put(String path, byte[] content) throws Exception {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A key and self-signed certificate for app.example from keytool, trusted by this JVM's HTTPS. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        Path keys = Files.createTempDirectory("app.example-tls").resolve("keys.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "app.example", "-keyalg", "EC", "-dname", "CN=app.example",
                "-ext", "SAN=dns:app.example", "-validity", "2", "-keystore", keys.toString(),
                "-storetype", "PKCS12", "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, PASSWORD);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }
}
