/*
 * Builds X509 trust managers from certificate files bundled on the classpath. getTrustManagers
 * parses each listed resource as an X.509 certificate and skips any that fail. It stores the rest
 * in a fresh, empty key store and passes that store to the default trust manager factory.
 * CustomTrustManager also calls createTrustManagersFromKeyStore, passing null to get the platform
 * defaults. Failures are logged and become an empty list rather than an exception.
 */
package com.fenvetro.ssl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Creates trust managers for additional (external) certificates
 */
class ExternalTrustManagerFactory {

    private static final Logger log = Logger.getGlobal();

    /** Additional certificates should be in classpath */
    private static final List<String> CERTIFICATES = Arrays.asList(
        "TDARootCAG2_2015_2031.cer",
        "ZscalerRootCA_2014_2042.cer",
        "SchwabRootCAG3_2020_2036.cer");

    static List<X509TrustManager> getTrustManagers() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty store, because setCertificateEntry
            // needs a loaded store.
            keyStore.load(null, null);

            List<Certificate> certificates = getCertificates();
            for (int i = 0; i < certificates.size(); i++) {
                // Aliases follow the position in the filtered list. If all three load they are
                // certificate0, certificate1 and certificate2. If the second fails, the third
                // becomes certificate1.
                keyStore.setCertificateEntry(String.format("certificate%s", i), certificates.get(i));
            }

            List<X509TrustManager> trustManagers = createTrustManagersFromKeyStore(keyStore);
            log.info(String.format("Created %s trust manager(s) for external certificates", trustManagers.size()));
            return trustManagers;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception while creating trust managers", e);
            return Collections.emptyList();
        }
    }

    /**
     * Passing a null keystore means that we're asking for the system default trust managers.
     * Passing a keystore means that we're asking for trust managers for a specific keystore.
     */
    static List<X509TrustManager> createTrustManagersFromKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        // Keeps only the X509 managers, the only kind CustomTrustManager can wrap.
        return Arrays.stream(trustManagerFactory.getTrustManagers())
            .filter(trustManager -> trustManager instanceof X509TrustManager)
            .map(trustManager -> (X509TrustManager) trustManager)
            .collect(Collectors.toList());
    }

    private static List<Certificate> getCertificates() {
        log.info("Creating certificates...");

        List<Certificate> certificates = CERTIFICATES.stream()
            .map(ExternalTrustManagerFactory::createCertificate)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        log.info(String.format("Created %s certificate(s)", certificates.size()));
        return certificates;
    }

    private static Certificate createCertificate(String resourceName) {
        // Try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream inputStream = new BufferedInputStream(ExternalTrustManagerFactory.class.getResourceAsStream(resourceName))) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(inputStream);
        } catch (IOException | CertificateException e) {
            log.log(Level.SEVERE, String.format("Exception while creating certificate %s", resourceName), e);
        }
        return null;
    }

    private ExternalTrustManagerFactory() {
    }
}
