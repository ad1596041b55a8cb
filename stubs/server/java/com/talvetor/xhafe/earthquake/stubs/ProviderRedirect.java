// Stand-in setting for the USGS, EMSC and INGV web services, which can't be reached here: sends
// their hosts to the ProviderServer named by the system property providers.stub ("host:port").
package com.talvetor.xhafe.earthquake.stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

public final class ProviderRedirect {
    public static final String PROPERTY = "providers.stub";
    private static final String INSTALLED = "providers.stub.installed";
    private static final List<String> HOSTS = Arrays.asList(
            "earthquake.usgs.gov", "www.seismicportal.eu", "webservices.rm.ingv.it");

    private ProviderRedirect() {
    }

    /**
     * Installs the http and https handlers once per JVM (the flag is a system property, so every
     * class loader sees it). Other hosts, and all hosts while providers.stub is unset, go to the
     * JDK's own handlers.
     */
    public static synchronized void install() throws IOException {
        if (Boolean.getBoolean(INSTALLED))
            return;

        // URLs made before the factory keep the JDK's handlers, and URLs made from them inherit those.
        URL http = new URL("http://localhost/");
        URL https = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Handler(http, http)
                : protocol.equals("https") ? new Handler(https, http) : null);
        System.setProperty(INSTALLED, "true");
    }

    private static class Handler extends URLStreamHandler {
        private final URL jdk;
        private final URL jdkHttp;

        Handler(URL jdk, URL jdkHttp) {
            this.jdk = jdk;
            this.jdkHttp = jdkHttp;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return target(url).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return jdk.getDefaultPort();
        }

        private URL target(URL url) throws IOException {
            String address = System.getProperty(PROPERTY);

            // Keeps path and query, as plain http.
            if (address != null && HOSTS.contains(url.getHost().toLowerCase()))
                return new URL(jdkHttp, "http://" + address + url.getFile());

            return new URL(jdk, url.toExternalForm());
        }
    }
}
