/*
 * Reads from a local HTTPS server by handing TosHttpsHandler.INSTANCE straight to the URL, and
 * checks that the trust manager then lists exactly the bundled certificates as accepted issuers.
 */
package com.fenvetro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** No install(); the system source is off by a value other than "false". */
class DirectHandlerTest {

    @BeforeAll
    static void disableSystem() {
        // The test expects "off" to disable the source as "false" does; otherwise the JVM's CAs
        // would join the issuers.
        System.setProperty("CustomTrustManager.systemEnabled", "off");
    }

    @Test
    void readsServerIssuedByBundledCaThroughHandler() throws Exception {
        assertEquals("hello", TestSupport.read(TestSupport.https(TestSupport.STAND_IN), TosHttpsHandler.INSTANCE));
    }

    @Test
    void acceptedIssuersAreOnlyBundled() {
        assertEquals(TestSupport.BUNDLED, TestSupport.subjects(new CustomTrustManager().getAcceptedIssuers()));
    }
}
