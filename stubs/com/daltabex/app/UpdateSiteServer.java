package com.daltabex.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the update website (https://penwise.example): a static HTTPS file server on
 * 127.0.0.1:443 serving a folder, with the certificate of stubs/update-site.p12, the keystore that
 * surefire's argLine also makes the JVM's trust store; stubs/hosts (jdk.net.hosts.file) points the
 * approved host names here. A file answers 200 with its bytes, a missing one 404, and a file
 * NAME.redirect answers a request for NAME with a 302 to the location it holds.
 */
public final class UpdateSiteServer {
    private static HttpsServer server;

    public static synchronized void start(File dir) throws Exception {
        stop();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            File redirect = new File(file.getPath() + ".redirect");
            if (redirect.isFile()) {
                exchange.getResponseHeaders().set("Location", Files.readString(redirect.toPath()).trim());
                exchange.sendResponseHeaders(302, -1);
            } else if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
