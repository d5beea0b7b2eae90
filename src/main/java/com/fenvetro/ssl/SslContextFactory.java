/*
 * Builds one TLS 1.2 SSLContext at class initialization, with CustomTrustManager as its only trust
 * manager. If creation fails the field stays null, so callers must check it.
 */
package com.fenvetro.ssl;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class SslContextFactory {
    private static final Logger log = Logger.getGlobal();

    static final SSLContext SSL_CONTEXT = createSslContext();
    private static SSLContext createSslContext() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            // A null key manager array means no client certificate is offered.
            sslcontext.init(null, new TrustManager[]{new CustomTrustManager()}, new SecureRandom());
            return sslcontext;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Cannot create SSLContext", e);
            return null;
        }
    }

    private SslContextFactory() {

    }
}
