import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server that sells registration keys and answers a valid key with an extra page
 * of levels. That server cannot be had, so this one refuses every key: it answers the game's
 * request (/key?key=<digits>, the address in /url.txt) with 403 and a line of text, which is no
 * page, so the game shows its failure text and installs nothing.
 * Run: java stubs/keyserver/KeyServer.java [port]   (8642 unless given)
 */
public class KeyServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/key", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = ("Key refused: " + (query == null ? "none" : query) + "\n").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("refused " + query);
        });
        server.start();
        System.out.println("key server refusing keys on port " + port);
    }
}
