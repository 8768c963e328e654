/*
 * Runs the JDK's HTTP server on a loopback port with three paths and checks HttpClient and
 * HttpUtils against it. /doc answers 304 only when If-Modified-Since matches its Last-Modified
 * string exactly, so the conditional GET passes only if the client sends back the date it was
 * given. /latin sends an ISO-8859-1 body that names its charset, and /missing answers 404.
 */
package com.pellelia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.http.client.utils.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {

    private static final long MODIFIED = 1700000000000L;

    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String modified = DateUtils.formatDate(new Date(MODIFIED));
        server.createContext("/doc", exchange -> {
            if (modified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                // A length of -1 sends no body, as a 304 must have none.
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().set("Last-Modified", modified);
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("hello".getBytes(StandardCharsets.US_ASCII));
            }
            exchange.close();
        });
        server.createContext("/latin", exchange -> {
            // In ISO-8859-1 é is one byte, so the body is four bytes and not valid UTF-8; decoding
            // it right needs the charset from Content-Type.
            byte[] body = "café".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, 7);
            exchange.getResponseBody().write("no page".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The client is shut down before the server stops.
        HttpClient.shutdown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aGetWithTheLastModifiedTimeIsAnsweredNotModifiedAndOtherStatusesThrow() throws IOException {
        HttpClient first = HttpClient.connect(url("/doc"));
        assertEquals(200, first.getResponseCode());
        // HTTP dates carry whole seconds; MODIFIED ends in 000 milliseconds, so it survives the
        // trip through the header unchanged.
        assertEquals(MODIFIED, first.getLastModified());
        assertTrue(first.isModifiedSince());
        assertEquals("hello", first.getResponse());

        // Passing the stored time back makes the client send If-Modified-Since, which must format
        // to the exact string the handler compares.
        HttpClient again = HttpClient.connect(url("/doc"), first.getLastModified());
        assertEquals(304, again.getResponseCode());
        assertFalse(again.isModifiedSince());

        assertThrows(IOException.class, () -> HttpClient.connect(url("/missing")));
        // Only the error status throws; a 200 carrying a charset still connects.
        assertEquals(200, HttpClient.connect(url("/latin")).getResponseCode());
    }

    @Test
    public void httpUtilsReadsTheBodyInTheCharsetTheServerNames() throws IOException {
        assertEquals("café", HttpUtils.getResponse(url("/latin")));
        assertThrows(IOException.class, () -> HttpUtils.getResponse(url("/missing")));
    }
}
