// Stand-in for the app store's page of this app, on this machine: every request gets a page that
// holds the version it was started with in the element VersionChecker reads.
package com.lanvinix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePageServer {

    private final HttpServer server;

    public StorePageServer(String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final byte[] page = ("<html><body><h1>toggleIt</h1><div itemprop=\"softwareVersion\"> " + version
                + " </div></body></html>").getBytes(StandardCharsets.UTF_8);
        // Every path and query get this same page, unlike the real store, whose page depends on
        // the app id in the request.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
    }

    /** Starts serving and gives the address of the app's page, for the setting store_page_url. */
    public String start() {
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/store/apps/details?id=com.lanvinix.toggleIt";
    }

    public void stop() {
        server.stop(0);
    }
}
