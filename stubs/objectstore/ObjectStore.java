package objectstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the object store the verification's files go to: an HTTP server on a loopback
 * port that keeps each signed PUT's body under its path (/bucket/fileName) in {@code objects}.
 * A PUT without the store's "OSS keyId:signature" authorization is refused with 403.
 */
public class ObjectStore {
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Port 0 takes a free one; endpoint() tells which. */
    public ObjectStore(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                int status;
                if (!"PUT".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else if (authorization == null || !authorization.matches("OSS [^:]+:.+")) {
                    status = 403;
                } else {
                    objects.put(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
                    status = 200;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public String endpoint() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
