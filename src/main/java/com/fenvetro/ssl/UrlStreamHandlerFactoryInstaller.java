package com.fenvetro.ssl;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import sun.net.www.protocol.http.Handler;

public class UrlStreamHandlerFactoryInstaller {

    private static final Logger log = Logger.getGlobal();

    private static final Map<String, URLStreamHandler> HANDLER_BY_PROTOCOL = new HashMap<>();
    /**
     * Returns null for unmapped protocols, which makes URL fall back to its built-in handlers.
     */
    private static final URLStreamHandlerFactory FACTORY = HANDLER_BY_PROTOCOL::get;
    private static boolean installed;

    static {
        HANDLER_BY_PROTOCOL.put("http", new Handler());
        HANDLER_BY_PROTOCOL.put("https", TosHttpsHandler.INSTANCE);
    }

    private UrlStreamHandlerFactoryInstaller() {
    }

    /** Installs URLStreamHandlerFactory for http and https. It uses the factory in order to add additional trusted certificates.
     *
     * Cannot be installed twice!
     *
     * Example: install during application startup in order to support additional certificates for HTTPS connections
     */
    public static void install() {

        // URL accepts a factory only once per JVM, so this flag prevents a second attempt from
        // this class.
        if (installed) {
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(FACTORY);
            installed = true;
            log.info("URL stream handler factory installed");
        } catch (Throwable t) {
            log.severe("Cannot install URL stream handler factory " + t);
        }
    }
}
