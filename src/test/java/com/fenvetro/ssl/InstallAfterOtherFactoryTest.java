/*
 * Takes the JVM's single URL stream handler factory slot first, then checks that install() reports
 * the clash as exactly one SEVERE log record instead of throwing.
 */
package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class InstallAfterOtherFactoryTest {

    @Test
    void logsSevereWhenAnotherFactoryIsSet() {
        // The JVM accepts this call only once, so any later install() in the same JVM meets a
        // factory that is already set.
        URL.setURLStreamHandlerFactory(protocol -> null);
        List<LogRecord> records = TestSupport.recordLog();
        UrlStreamHandlerFactoryInstaller.install();
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().startsWith("Cannot install URL stream handler factory"));
    }
}
