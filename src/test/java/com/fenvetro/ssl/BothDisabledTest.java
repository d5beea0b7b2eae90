/*
 * With both trust sources switched off through system properties, checks that a CustomTrustManager
 * rejects the certificate chain stored under alias localhost in the STAND_IN key store, logs
 * nothing at SEVERE level and lists no accepted issuers.
 */
package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class BothDisabledTest {

    @Test
    void rejectsEveryChainWithoutLogging() throws Exception {
        // Both properties are set before the manager is built, so the new instance already sees
        // them.
        System.setProperty("CustomTrustManager.systemEnabled", "false");
        System.setProperty("CustomTrustManager.externalEnabled", "false");
        CustomTrustManager trustManager = new CustomTrustManager();
        X509Certificate[] chain = Arrays.stream(TestSupport.keyStore(TestSupport.STAND_IN).getCertificateChain("localhost"))
            .toArray(X509Certificate[]::new);

        // Recording starts after setup, so any SEVERE record can only come from the check itself.
        List<LogRecord> records = TestSupport.recordLog();
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(chain, "RSA"));
        assertTrue(records.stream().noneMatch(record -> record.getLevel() == Level.SEVERE));
        assertEquals(0, trustManager.getAcceptedIssuers().length);
    }
}
