// Stand-in for the game's dump server, which can't be had here; not part of the jar.
// Run: java stubs/DumpServer.java [port] [dumps-folder]   (defaults: 31080, stubs/dumps)
// Answers GET /dumps/<token> with the file of that name in the folder, gzip-compressed when the
// request accepts gzip, and 404 when there is no such file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

public class DumpServer {
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 31080;
        final Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/dumps");
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dumps/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Dump server stand-in on port " + port + ", serving " + folder.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        final Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/dumps/".length()));
        System.out.println(exchange.getRequestMethod() + ' ' + exchange.getRequestURI());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] bytes = Files.readAllBytes(file);
        final String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        final boolean gzip = acceptEncoding != null && acceptEncoding.contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, gzip ? 0 : bytes.length);
        try (OutputStream body = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
