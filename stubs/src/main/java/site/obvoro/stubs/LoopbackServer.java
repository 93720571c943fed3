// Stand-in base of the outside servers (banks, payment platform, member mall): a small HTTP server on loopback.
package site.obvoro.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** An HTTP server on loopback whose handle answers the requests under one path. */
public abstract class LoopbackServer {
    private HttpServer server;

    /** Starts answering the requests under path on port (0 = any free port). */
    protected void listen(int port, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
