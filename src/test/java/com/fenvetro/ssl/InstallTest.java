/*
 * Runs install() with both trust sources at their defaults and checks that plain HTTP still works,
 * a second install() is silent, the STAND_IN server is trusted, the UNTRUSTED one fails with one
 * SEVERE record per trust manager, and the accepted issuers join the JVM's CAs with the bundled
 * ones. It also checks that an unreadable bundled certificate is logged and skipped. The
 * @BeforeAll install() runs once, so every test sees the installed factory.
 */
package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both sources on (the defaults), install() called as a program does at start-up. */
class InstallTest {

    @BeforeAll
    static void install() {
        UrlStreamHandlerFactoryInstaller.install();
    }

    @Test
    void readsHttpAfterInstall() throws Exception {
        // The installed factory must still yield a working handler for plain http, not just https.
        assertEquals("hello", TestSupport.read(TestSupport.http(), null));
    }

    @Test
    void secondInstallDoesNothing() {
        // Recording starts just before the repeat call, so a record of any level would show up.
        List<LogRecord> records = TestSupport.recordLog();
        UrlStreamHandlerFactoryInstaller.install();
        assertTrue(records.isEmpty());
        // the first install() holds the JVM's one factory
        assertThrows(Error.class, () -> URL.setURLStreamHandlerFactory(protocol -> null));
    }

    @Test
    void readsServerIssuedByBundledCa() throws Exception {
        assertEquals("hello", TestSupport.read(TestSupport.https(TestSupport.STAND_IN), null));
    }

    @Test
    void refusesServerNoSourceTrustsAndLogsEachManager() throws Exception {
        List<LogRecord> records = TestSupport.recordLog();
        // The exception carries only a generic message; the details of each trust manager go to
        // the log.
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class,
            () -> TestSupport.read(TestSupport.https(TestSupport.UNTRUSTED), null));
        assertEquals("Certificate checking failed, see logs details", e.getMessage());

        List<String> failures = records.stream()
            .filter(record -> record.getLevel() == Level.SEVERE)
            .map(LogRecord::getMessage)
            .collect(Collectors.toList());
        // the system manager first, then the external one, described by the bundled issuers
        assertEquals(2, failures.size());
        assertTrue(failures.get(0).startsWith("Certificate checking failed for CN="));
        // The second message has to name every bundled subject directly followed by " SN=", so a
        // missing bundled CA shows up here.
        TestSupport.BUNDLED.forEach(subject -> assertTrue(failures.get(1).contains(subject + " SN=")));
    }

    @Test
    void acceptedIssuersHoldSystemAndBundled() {
        List<String> subjects = TestSupport.subjects(new CustomTrustManager().getAcceptedIssuers());
        assertTrue(subjects.containsAll(TestSupport.BUNDLED));
        // More subjects than the bundled list means the JVM's own CAs were added as well.
        assertTrue(subjects.size() > TestSupport.BUNDLED.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void brokenBundledCertificateIsLoggedAndSkipped(@TempDir Path classpath) throws Exception {
        // The name matches a bundled resource in the same package, so it shadows the real file
        // while this directory comes first on the class path.
        Path broken = classpath.resolve("com/fenvetro/ssl/TDARootCAG2_2015_2031.cer");
        Files.createDirectories(broken.getParent());
        Files.write(broken, "broken".getBytes(StandardCharsets.UTF_8));
        URL[] urls = {classpath.toUri().toURL(), ExternalTrustManagerFactory.class.getProtectionDomain().getCodeSource().getLocation()};
        List<LogRecord> records = TestSupport.recordLog();
        // a fresh copy of the factory that finds the broken resource first
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            Method getTrustManagers = loader.loadClass(ExternalTrustManagerFactory.class.getName()).getDeclaredMethod("getTrustManagers");
            // getDeclaredMethod with setAccessible reaches the method whatever its access; invoke
            // gets null because the method is static.
            getTrustManagers.setAccessible(true);
            List<X509TrustManager> trustManagers = (List<X509TrustManager>) getTrustManagers.invoke(null);
            // Only the two readable bundled certificates remain, sorted by subject, so the broken
            // one was skipped instead of stopping the load.
            assertEquals(Arrays.asList("CN=Schwab Root CA G3", "CN=Zscaler Root CA"),
                TestSupport.subjects(trustManagers.get(0).getAcceptedIssuers()));
        }
        assertTrue(records.stream().anyMatch(record -> record.getLevel() == Level.SEVERE
            && record.getMessage().equals("Exception while creating certificate TDARootCAG2_2015_2031.cer")));
    }
}
