/*
 * With the external source switched off before install(), checks that a server using the STAND_IN
 * key store fails the TLS handshake once only the JVM's own trust store is left.
 */
package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExternalDisabledTest {

    @BeforeAll
    static void install() {
        System.setProperty("CustomTrustManager.externalEnabled", "false");
        UrlStreamHandlerFactoryInstaller.install();
    }

    @Test
    void refusesServerIssuedByBundledCa() {
        assertThrows(SSLHandshakeException.class, () -> TestSupport.read(TestSupport.https(TestSupport.STAND_IN), null));
    }
}
