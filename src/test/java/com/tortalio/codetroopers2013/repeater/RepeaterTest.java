/*
 * Tests Repeater against an in-process HTTP server on the loopback that stands in for its dump
 * source. Each test sets the served body and Content-Encoding through shared volatile statics,
 * then checks which arguments the repeater accepts, what it downloads and what its clients read
 * back. The dump server starts once for the whole class. setUp resets the body to DUMP and clears
 * the encoding, and tearDown closes the repeater so port 31101 is free for the next test.
 */
package com.tortalio.codetroopers2013.repeater;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

/**
 * The repeater serves on port 31101 and downloads from the in-test dump server on 31181, as
 * src/test/resources/repeater.properties says.
 */
public class RepeaterTest {
    /**
     * Forty lowercase hex characters; the refused cases vary it by doubling it, uppercasing it and
     * dropping one character.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef01234567";
    private static final byte[] DUMP = new byte[100000];

    private static HttpServer dumpServer;
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile byte[] body;
    private static volatile String contentEncoding;

    private final InputStream standardInput = System.in;
    private Repeater repeater;

    @BeforeClass
    public static void startDumpServer() throws IOException {
        // Seed 1 gives the same 100000 bytes on every run.
        new Random(1).nextBytes(DUMP);
        dumpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 31181), 0);
        dumpServer.createContext("/dumps/", exchange -> {
            // Any other path, such as the all-f token in failedDownloadEndsWithIOException, gets a
            // 404 with no body.
            if (!exchange.getRequestURI().getPath().equals("/dumps/" + TOKEN)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (contentEncoding != null) {
                    exchange.getResponseHeaders().set("Content-Encoding", contentEncoding);
                }
                // The length is that of the encoded body, for example the gzip bytes, not of DUMP.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        dumpServer.start();
    }

    @AfterClass
    public static void stopDumpServer() {
        dumpServer.stop(0);
    }

    @Before
    public void setUp() {
        // close() closes the scanner on standard input, so each test hands it its own stream.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        body = DUMP;
        contentEncoding = null;
    }

    @After
    public void tearDown() {
        if (repeater != null) {
            repeater.close();
        }
        System.setIn(standardInput);
    }

    @Test
    public void startTakesOneWellFormedTokenAndAFreePort() throws IOException {
        refused(TOKEN, TOKEN);
        refused(TOKEN.toUpperCase());
        refused(TOKEN.substring(1));

        // With no arguments the token is read from standard input, and the first line "0123" is
        // not a well-formed token.
        System.setIn(new ByteArrayInputStream(("0123\n" + TOKEN + '\n').getBytes("US-ASCII")));
        repeater = new Repeater(new String[0]);
        repeater.downloadDump();

        // The repeater made just above still holds port 31101, so a second one must fail with
        // IOException.
        try {
            new Repeater(new String[]{TOKEN});
            fail("The port is busy");
        } catch (IOException expected) {
        }
    }

    @Test
    public void downloadedDumpIsServedWholeToClientsAtOnce() throws IOException {
        serve();
        try (Socket first = new Socket(InetAddress.getLoopbackAddress(), 31101);
             Socket second = new Socket(InetAddress.getLoopbackAddress(), 31101)) {
            // The first client stays open while the second is served.
            assertArrayEquals(DUMP, receive(second));
            assertArrayEquals(DUMP, receive(first));
        }
    }

    @Test
    public void gzipAndZipBodiesAreDecoded() throws IOException {
        final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (OutputStream outputStream = new GZIPOutputStream(gzip)) {
            outputStream.write(DUMP);
        }
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream outputStream = new ZipOutputStream(zip)) {
            outputStream.putNextEntry(new ZipEntry("dump"));
            outputStream.write(DUMP);
        }

        body = gzip.toByteArray();
        contentEncoding = "gzip";
        serve();
        assertArrayEquals(DUMP, receiveAsNewClient());

        body = zip.toByteArray();
        contentEncoding = "zip";
        // The same repeater downloads again, now a zip body, and a new client must get the decoded
        // dump.
        repeater.downloadDump();
        assertArrayEquals(DUMP, receiveAsNewClient());
    }

    @Test(expected = IOException.class)
    public void failedDownloadEndsWithIOException() throws IOException {
        // The dump server has no dump for this token and answers 404.
        repeater = new Repeater(new String[]{"ffffffffffffffffffffffffffffffffffffffff"});
        repeater.downloadDump();
    }

    /**
     * Passes only if the constructor throws IllegalArgumentException; any IOException propagates
     * and fails the test.
     */
    private static void refused(String... args) throws IOException {
        try {
            new Repeater(args);
            fail("Accepted " + String.join(" ", args));
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Starts the repeater as main does: download, then run() until close().
     */
    private void serve() throws IOException {
        repeater = new Repeater(new String[]{TOKEN});
        repeater.downloadDump();
        final Thread thread = new Thread(() -> {
            try {
                // The IOException is expected when tearDown closes the repeater and run() ends.
                repeater.run();
            } catch (IOException closed) {
            }
        });
        // A daemon thread keeps a run() that never returns from holding the JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] receiveAsNewClient() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 31101)) {
            return receive(socket);
        }
    }

    private static byte[] receive(Socket socket) throws IOException {
        // A five-second timeout turns a stalled stream into a SocketTimeoutException instead of a
        // hung suite.
        socket.setSoTimeout(5000);
        final byte[] received = new byte[DUMP.length];
        // readFully reads exactly DUMP.length bytes and throws EOFException if the stream ends
        // sooner; bytes after that are not checked.
        new DataInputStream(socket.getInputStream()).readFully(received);
        return received;
    }
}
