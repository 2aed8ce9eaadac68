/*
 * Serves one downloaded dump to any number of TCP clients. The constructor loads the token (from
 * the single argument or from standard input) and the port and URL pattern from the classpath
 * properties, then opens the listening socket. downloadDump builds the URL from the token, fetches
 * the body and decodes gzip or zip, storing the bytes in a field that every client thread later
 * reads. run then accepts connections and hands each to a SocketRunnable, which writes the dump
 * and waits for the client to hang up. main calls these steps in that order.
 */
package com.tortalio.codetroopers2013.repeater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class Repeater {

    /**
     * matches() requires the whole string, so exactly 40 lowercase hex characters pass; uppercase
     * letters or surrounding text are rejected.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[0-9a-f]{40}");
    /**
     * Filled once by the static block and shared by all instances; the constructor reads
     * repeater.port and repeater.dump-url-pattern from it.
     */
    private static final Properties properties = new Properties();

    /**
     * Socket timeouts are in milliseconds, so 1800000 is 30 minutes. It applies to accept as well,
     * so with no client for that long accept throws and main exits.
     */
    public static final int SO_TIMEOUT = 1800000;
    /**
     * 8388608 bytes is 8 MiB, given to the OS as a buffer size hint for the listening and accepted
     * sockets.
     */
    public static final int BUFFER_SIZE = 8388608;

    private final Scanner inputScanner = new Scanner(System.in);
    private final ServerSocket serverSocket;
    private final String token;
    private final String urlPattern;
    /**
     * Written by downloadDump and read by every SocketRunnable, so it must be set before run
     * starts accepting.
     */
    private byte[] dumpBytes;

    static {
        try {
            properties.load(Repeater.class.getResourceAsStream("/repeater.properties"));
        } catch (IOException e) {
            throw new RuntimeException("Can't load /repeater.properties", e);
        }
    }

    public Repeater(String[] args) throws IOException {
        if (args.length > 1) {
            throw new IllegalArgumentException("Expected no more than one parameter <participant-token>");
        }
        if (args.length == 0) {
            token = readToken();
        } else {
            token = args[0];
        }
        if (token == null || !TOKEN_PATTERN.matcher(token).matches()) {
            throw new IllegalArgumentException("Given token doesn't look like <participant-id>");
        }

        // A missing key gives parseInt a null, which throws NumberFormatException.
        final int port = Integer.parseInt(properties.getProperty("repeater.port"));
        if (port < 5 || port > 65535) {
            throw new IllegalArgumentException("Choose the valid port");
        }

        urlPattern = properties.getProperty("repeater.dump-url-pattern");
        // {0} is the MessageFormat placeholder that downloadDump replaces with the token.
        if (urlPattern == null || !urlPattern.contains("{0}")) {
            throw new IllegalArgumentException("Choose the valid dump-url-pattern");
        }

        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReceiveBufferSize(BUFFER_SIZE);
            serverSocket.setSoTimeout(SO_TIMEOUT);
        } catch (IOException e) {
            throw new IOException("Can't start the server [port=" + port + ']', e);
        }

        info("Repeater has been started [token=" + token + ']');
    }

    public void downloadDump() throws IOException {
        // MessageFormat treats single quotes as escapes, so quotes in the pattern do not appear in
        // the URL.
        final String urlAsString = MessageFormat.format(urlPattern, token);

        URL url;
        try {
            url = new URL(urlAsString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL '" + urlAsString + '\'', e);
        }
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Compression is only requested; the branch below follows the Content-Encoding the server
        // actually returns.
        urlConnection.addRequestProperty("Accept-Encoding", "gzip");
        final InputStream inputStream = urlConnection.getInputStream();
        // The whole body is buffered in memory before any decoding.
        final byte[] rawDumpBytes = readStream(inputStream);

        final String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
        if (contentEncoding == null || contentEncoding.trim().isEmpty()) {
            dumpBytes = rawDumpBytes;
        } else if ("gzip".equalsIgnoreCase(contentEncoding.trim())) {
            final GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(rawDumpBytes));
            dumpBytes = readStream(gzipInputStream);
            gzipInputStream.close();
        } else if ("zip".equalsIgnoreCase(contentEncoding.trim())) {
            final ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(rawDumpBytes));
            // Positions the stream at the first archive entry; only that entry's bytes become the
            // dump.
            zipInputStream.getNextEntry();
            dumpBytes = readStream(zipInputStream);
            zipInputStream.close();
        }

        info("Dump has been downloaded [bytes=" + dumpBytes.length + ']');
    }

    /**
     * Reads to end of stream in 64 KiB chunks and always closes the stream, even when a read
     * fails; zero-length reads add nothing.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] chunk = new byte[65536];
            while (true) {
                final int readCount = inputStream.read(chunk);
                if (readCount == -1)
                    return byteArrayOutputStream.toByteArray();
                if (readCount > 0)
                    byteArrayOutputStream.write(chunk, 0, readCount);
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void run() throws IOException {
        while (!serverSocket.isClosed()) {
            // Once close() closes the server socket, a blocked accept throws SocketException,
            // which ends this loop through an exception rather than the isClosed check.
            final Socket socket = serverSocket.accept();
            socket.setReceiveBufferSize(BUFFER_SIZE);
            socket.setSendBufferSize(BUFFER_SIZE);
            socket.setSoTimeout(SO_TIMEOUT);
            info("Connection from '" + socket.getRemoteSocketAddress() + ']');
            // One new thread per connection, with no limit on how many run at once.
            new Thread(new SocketRunnable(socket)).start();
        }
    }

    /**
     * Keeps prompting until a token matches. If input ends first, it returns null or the last
     * invalid token, which the constructor then rejects.
     */
    private String readToken() {
        System.out.print("Please, enter the participant's token: ");
        String token = null;
        while (inputScanner.hasNext()) {
            token = inputScanner.next();
            if (token == null || !TOKEN_PATTERN.matcher(token).matches()) {
                System.out.println("ERROR: Given token doesn't look like <participant-id>");
                System.out.println("Try again");
            } else {
                break;
            }
        }
        return token;
    }

    public void close() {
        inputScanner.close();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private static void info(String message) {
        System.out.println('[' + new Date().toString() + "]: " + message);
    }

    private class SocketRunnable implements Runnable {
        private final Socket socket;

        private SocketRunnable(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // The whole dump is sent at once; the same array is shared by every thread, which
                // only reads it.
                outputStream.write(dumpBytes);
                outputStream.flush();
            } catch (IOException e) {
                info("ERROR: Unable to write to the socket [" + socket.getRemoteSocketAddress() + ']');
                shutdown(socket, inputStream, outputStream);
                return;
            } finally {
                // Runs on both paths, so after a write error this line follows the shutdown log.
                info("Competed to process the socket [" + socket.getRemoteSocketAddress() + ']');
            }

            // Drain the input until the client closes the connection.
            final byte[] chunk = new byte[65536];
            // read returns -1 when the client closes; a read timeout or reset also ends the wait
            // through the ignored exception.
            try {
                //noinspection StatementWithEmptyBody
                while (inputStream.read(chunk) >= 0) {
                }
            } catch (IOException ignored) {
            }
            shutdown(socket, inputStream, outputStream);
        }

        /**
         * Each close is guarded separately so one failure does not skip the others. Catching
         * Exception also covers a null stream when getInputStream or getOutputStream failed.
         */
        private void shutdown(Socket socket, InputStream inputStream, OutputStream outputStream) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            info("Socket `" + socket.getRemoteSocketAddress() + "` has been closed.");
        }
    }

    /**
     * System.exit does not return, so on an error the finally block, including close(), is
     * skipped. It runs only when run returns normally.
     */
    public static void main(String[] args) {
        System.out.println("Repeater Tool for Russian AI Cup");
        System.out.println("By Russian AI Cup Team");
        System.out.println();

        Repeater repeater = null;
        try {
            repeater = new Repeater(args);
            repeater.downloadDump();
            repeater.run();
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            if (repeater != null) {
                repeater.close();
            }
            System.out.println();
            System.out.println("Bye");
        }
    }
}
