/*
 * Gives the tests HTTP and HTTPS servers on free ports, a reader that fetches the page through a
 * chosen handler and then stops the server, helpers that load PKCS12 key stores and list
 * certificate subjects, and a log recorder. serve() adds the single context and starts each server
 * before it is returned, so read() can use it at once.
 */
package com.fenvetro.ssl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Local servers on 127.0.0.1 that answer "hello", and a recorder for the library's log. */
class TestSupport {

    /**
     * Paths are resolved against the working directory, because keyStore() opens them with
     * FileInputStream and not as class path resources.
     */
    static final String STAND_IN = "stubs/localhost.p12";
    static final String UNTRUSTED = "src/test/resources/untrusted.p12";
    /**
     * One password opens both the key store file and its private key, because https() passes it to
     * KeyManagerFactory.init as well.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    /** Subjects of the bundled (placeholder) CA certificates, sorted. */
    static final List<String> BUNDLED = Arrays.asList("CN=Schwab Root CA G3", "CN=TDA Root CA G2", "CN=Zscaler Root CA");

    static HttpServer http() throws IOException {
        // Port 0 lets the OS pick a free port; read() later finds it through getAddress().
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    static HttpsServer https(String keyStoreFile) throws Exception {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore(keyStoreFile), PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; a server presenting its own
        // certificate needs only the key managers.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return serve(server);
    }

    static KeyStore keyStore(String file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** Reads the server's page through the given handler (null: the URL's own) and stops it. */
    static String read(HttpServer server, URLStreamHandler handler) throws IOException {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        URL url = new URL(null, String.format("%s://localhost:%s/", scheme, server.getAddress().getPort()), handler);
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop stops at end of stream (-1); a blocking read into a non-empty buffer does
            // not return 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The server stops even when the read throws, so a test that expects a handshake error
            // still frees the port; each server serves a single read.
            server.stop(0);
        }
    }

    static List<String> subjects(X509Certificate[] certificates) {
        return Arrays.stream(certificates)
            .map(certificate -> certificate.getSubjectX500Principal().getName())
            .sorted()
            .collect(Collectors.toList());
    }

    /** Records what the library logs from now on. */
    static List<LogRecord> recordLog() {
        List<LogRecord> records = new ArrayList<>();
        // The handler goes on the global logger and is never removed, so every recorder keeps
        // collecting for the rest of the JVM.
        Logger.getGlobal().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return records;
    }

    private static <T extends HttpServer> T serve(T server) {
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // Passing body.length sends a fixed Content-Length, so the client reads exactly the
            // five bytes of "hello".
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private TestSupport() {
    }
}
