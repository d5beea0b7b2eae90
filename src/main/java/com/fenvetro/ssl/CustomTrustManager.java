/*
 * Combines several X509 trust managers into one, and a certificate chain is accepted when any one
 * of them accepts it. The constructor gathers the platform's default managers and the managers
 * built from bundled certificates. Each source can be switched off through a system property. Each
 * manager is wrapped with a label, and the union of their accepted issuers is cached. A check
 * tries the wrappers in the order they were added and stops at the first success, and failures are
 * logged only after every manager has rejected the chain.
 */
package com.fenvetro.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for all internal trust managers
 */
@NonNls
class CustomTrustManager implements X509TrustManager {

    private static final Logger log = Logger.getGlobal();
    /**
     * Each property is read once at class load and defaults to enabled; any value other than
     * "true" (ignoring case) disables that source.
     */
    private static final boolean SYSTEM_ENABLED = Boolean.parseBoolean(System.getProperty("CustomTrustManager.systemEnabled", "true"));
    private static final boolean EXTERNAL_ENABLED = Boolean.parseBoolean(System.getProperty("CustomTrustManager.externalEnabled", "true"));

    /**
     * System managers are added before external ones, so check tries them first.
     */
    private final List<TrustManagerWrapper> trustManagerWrappers = new ArrayList<>();

    private final X509Certificate[] certificates;

    CustomTrustManager() {
        log.info("Creating...");

        if (SYSTEM_ENABLED) {
            log.info("System truststore is enabled");
            addManagers(getSystemTrustManagers());
        } else {
            log.warning("System truststore is DISABLED");
        }

        if (EXTERNAL_ENABLED) {
            log.info("External truststore is enabled");
            addManagers(ExternalTrustManagerFactory.getTrustManagers());
        } else {
            log.warning("External truststore is DISABLED");
        }

        // Concatenates the issuers of all managers in wrapper order and keeps duplicates. It is
        // computed once at construction.
        certificates = trustManagerWrappers.stream()
            .map(wrapper -> wrapper.trustManager)
            .map(X509TrustManager::getAcceptedIssuers)
            .flatMap(Arrays::stream)
            .toArray(X509Certificate[]::new)
            ;

        log.info("The custom trust manager has been created");
    }

    private void addManagers(List<X509TrustManager> trustManagers) {
        trustManagers.forEach(trustManager -> trustManagerWrappers.add(new TrustManagerWrapper(getTrustManagerInfo(trustManager), trustManager)));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check((trustManager) -> trustManager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(trustManager -> trustManager.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Hands out a copy so callers cannot change the cached array.
        return Arrays.copyOf(certificates, certificates.length);
    }

    /**
     * With no wrappers the loop does nothing and the method throws at once. For example, if the
     * first of two managers rejects and the second accepts, one exception is collected and then
     * dropped by the return.
     */
    private void check(CertificateChecker checker) throws CertificateException {
        List<Exception> exceptions = new ArrayList<>();
        for (TrustManagerWrapper wrapper : trustManagerWrappers) {
            try {
                checker.check(wrapper.trustManager);
                return;
            } catch (CertificateException e) {
                // The label becomes the message and the original failure the cause, so the log
                // names the rejecting manager. Only CertificateException moves on to the next
                // manager.
                exceptions.add(new Exception(wrapper.info, e));
            }
        }
        exceptions.forEach(exception -> log.log(Level.SEVERE, String.format("Certificate checking failed for %s", exception.getMessage()), exception.getCause()));
        throw new CertificateException("Certificate checking failed, see logs details");
    }

    @SuppressWarnings("WeakerAccess")
    static List<X509TrustManager> getSystemTrustManagers() {
        try {
            // A null key store asks for the platform's default trust material.
            List<X509TrustManager> trustManagers = ExternalTrustManagerFactory.createTrustManagersFromKeyStore(null);
            log.info(String.format("Got %s system trust manager(s)", trustManagers.size()));
            return trustManagers;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception while getting system trust managers", e);
            // An empty result lets construction carry on with the external managers alone.
            return Collections.emptyList();
        }
    }

    @NotNull
    private static String getTrustManagerInfo(X509TrustManager trustManager) {
        // The label is made from at most the first three accepted issuers, each written as subject
        // name and serial number and joined with semicolons. A manager with no issuers gets an
        // empty label.
        return Stream.of(trustManager.getAcceptedIssuers())
            .limit(3)
            .map(certificate -> String.format("%1$s SN=%2$s",
                certificate.getSubjectX500Principal().getName(), certificate.getSerialNumber()))
            .collect(Collectors.joining(";"));
    }

    private interface CertificateChecker {
        void check(X509TrustManager trustManager) throws CertificateException;
    }

    private static class TrustManagerWrapper {

        private final String info;
        private final X509TrustManager trustManager;

        private TrustManagerWrapper(String info, X509TrustManager trustManager) {
            this.info = info;
            this.trustManager = trustManager;
        }
    }
}
