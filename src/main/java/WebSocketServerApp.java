/*
 * A WebSocket server on every interface at the given port that logs each client's connect and
 * disconnect and ignores incoming text. The event listener uses its inherited broadcast to push
 * JSON to all connected clients.
 */
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketServerApp extends WebSocketServer {
    public WebSocketServerApp(int port) {
        // With port 0 the system picks a free port, which getPort reports once the server has
        // started.
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("Client connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("Client disconnected: " + conn.getRemoteSocketAddress());
    }

    // Clients only listen.
    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    // E.g. a port in use: the program goes on and says why.
    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("WebSocket error: " + ex.getMessage());
    }

    @Override
    public void onStart() {
    }
}
