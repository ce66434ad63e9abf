/*
 * Runs a JDK HttpServer on the loopback address with three fixed responses for feed tests; url
 * builds a full address from the port the system assigned, and close stops the server.
 */
package com.syvonor.ivy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves an RSS feed at /feed.xml, one with no items at /empty.xml and a page that is no feed at /page.html on 127.0.0.1. */
public class FeedServer implements AutoCloseable {
    /**
     * Three items: the first has a pubDate in the form that DateUtils' first format reads, the
     * second has none, and the third's &amp; decodes to a literal ampersand followed by #3, not to
     * a character reference.
     */
    public static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Garden Weekly</title><link>http://127.0.0.1/</link>"
            + "<item><title>Ivy climbs the wall</title><link>http://127.0.0.1/ivy</link>"
            + "<pubDate>Thu, 17 Dec 2026 09:30:00 +0000</pubDate></item>"
            + "<item><title>Moss &amp; ferns</title><link>http://127.0.0.1/moss</link></item>"
            + "<item><title>Beds &amp;#3 and 4; sown</title><link>http://127.0.0.1/beds</link></item>"
            + "</channel></rss>";

    private final HttpServer mServer;

    public FeedServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/feed.xml", exchange -> reply(exchange, "application/rss+xml", FEED));
        mServer.createContext("/empty.xml", exchange -> reply(exchange, "application/rss+xml",
                "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>New Garden</title></channel></rss>"));
        // HTML with a stray closing tag, served as text/html, for a URL that gives no feed.
        mServer.createContext("/page.html", exchange -> reply(exchange, "text/html", "<html><body>Hello</p></html>"));
        mServer.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length is the UTF-8 byte count, not the character count, so the declared length
        // matches what is written; closing the body stream ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        mServer.stop(0);
    }
}
