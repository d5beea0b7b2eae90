package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Both sources on (the defaults), install() called as a program does at start-up. */
class InstallTest {

    @BeforeAll
    static void install() {
        UrlStreamHandlerFactoryInstaller.install();
    }

    @Test
    void readsHttpAfterInstall() throws Exception {
        HttpServer server = TestSupport.http();
        try {
            assertEquals("hello", TestSupport.read(new URL(TestSupport.url("http", server))));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void secondInstallDoesNothing() {
        List<LogRecord> records = TestSupport.recordLog();
        UrlStreamHandlerFactoryInstaller.install();
        assertTrue(records.isEmpty());
        // the first install() holds the JVM's one factory
        assertThrows(Error.class, () -> URL.setURLStreamHandlerFactory(protocol -> null));
    }
}
