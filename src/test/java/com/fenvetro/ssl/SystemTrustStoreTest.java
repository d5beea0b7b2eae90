/*
 * Writes a temporary PKCS12 trust store that holds one of the library's bundled CA resources and
 * points the JVM's trust store properties at it. It then switches the external source off and
 * installs, so the STAND_IN server can only be trusted through the system source.
 */
package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** External source off; the JVM's trust store is one that holds the stand-in's issuing CA. */
class SystemTrustStoreTest {

    @BeforeAll
    static void install() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; a KeyStore has to be loaded before entries can
        // be set.
        trustStore.load(null, null);
        try (InputStream in = ExternalTrustManagerFactory.class.getResourceAsStream("ZscalerRootCA_2014_2042.cer")) {
            trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File file = File.createTempFile("truststore", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, TestSupport.PASSWORD);
        }
        // Set before install() so that the system trust manager built afterwards reads this file
        // instead of the JDK's default store.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(TestSupport.PASSWORD));
        System.setProperty("CustomTrustManager.externalEnabled", "false");
        UrlStreamHandlerFactoryInstaller.install();
    }

    @Test
    void readsServerTrustedBySystemStore() throws Exception {
        assertEquals("hello", TestSupport.read(TestSupport.https(TestSupport.STAND_IN), null));
    }
}
