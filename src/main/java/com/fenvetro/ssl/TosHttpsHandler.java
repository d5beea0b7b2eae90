/*
 * Extends the JDK's built-in https handler so each connection it opens uses the shared
 * SSLContext's socket factory, and so CustomTrustManager, for trust decisions. If that context is
 * null, the connection keeps its default factory and an error is logged.
 */
package com.fenvetro.ssl;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.https.Handler;

public class TosHttpsHandler extends Handler {
    private static final Logger log = Logger.getGlobal();

    public static final URLStreamHandler INSTANCE = new TosHttpsHandler();

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        URLConnection connection = super.openConnection(url, proxy);
        // Connections the parent returns that are not HttpsURLConnection are passed back
        // unchanged.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            if (SslContextFactory.SSL_CONTEXT != null) {
                // This works because openConnection returns the connection before it connects.
                httpsConnection.setSSLSocketFactory(SslContextFactory.SSL_CONTEXT.getSocketFactory());
            } else {
                log.severe("CustomSSLContextFactory.INSTANCE is null! No factory has been set!");
            }
        }
        return connection;
    }
}
