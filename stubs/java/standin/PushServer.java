/*
 * Part of the backend stand-in (see Backend.java): the push socket. It accepts the WebSocket
 * handshake of hixie draft 76 at /client_id/{userId} and sends that user's notifications, each as
 * one text frame. Messages for a user who is not connected wait for the next connection.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one socket per user id, and both send and each client's handshake thread write to it only
 * under this object's lock, so messages queued before connecting are flushed in order and can't
 * interleave with new sends. A failed write drops the socket and queues the message instead, and a
 * newer connection for the same user closes the older one.
 */
class PushServer {
    private final ServerSocket server;
    private final Map<String, Socket> clients = new HashMap<>();
    private final Map<String, List<String>> waiting = new HashMap<>();

    PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "push-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    synchronized void send(String userId, String message) {
        Socket s = clients.get(userId);
        if (s != null) {
            try {
                frame(s.getOutputStream(), message);
                return;
            } catch (IOException e) {
                clients.remove(userId);
            }
        }
        waiting.computeIfAbsent(userId, k -> new ArrayList<>()).add(message);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handshake(s), "push-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handshake(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String requestLine = line(in);
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            byte[] key3 = in.readNBytes(8);
            String path = requestLine.split(" ")[1];
            String userId = path.substring(path.lastIndexOf('/') + 1);
            ByteBuffer challenge = ByteBuffer.allocate(16);
            challenge.putInt((int) keyNumber(headers.get("sec-websocket-key1")));
            challenge.putInt((int) keyNumber(headers.get("sec-websocket-key2")));
            challenge.put(key3);
            OutputStream out = s.getOutputStream();
            String reply = "HTTP/1.1 101 WebSocket Protocol Handshake\r\n"
                    + "Upgrade: WebSocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Origin: " + headers.get("origin") + "\r\n"
                    + "Sec-WebSocket-Location: ws://" + headers.get("host") + path + "\r\n\r\n";
            synchronized (this) {
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.write(MessageDigest.getInstance("MD5").digest(challenge.array()));
                out.flush();
                Socket old = clients.put(userId, s);
                if (old != null && old != s) {
                    old.close();
                }
                List<String> queued = waiting.remove(userId);
                if (queued != null) {
                    for (String m : queued) {
                        frame(out, m);
                    }
                }
            }
            while (in.read() >= 0) {
                // the client sends nothing; this only notices when it goes
            }
        } catch (Exception e) {
            // a dropped client reconnects by itself
        }
        synchronized (this) {
            clients.values().remove(s);
        }
    }

    /**
     * Hixie draft 76 rejects a key with no spaces or whose number is not a whole multiple of its
     * space count; here no spaces throws on the division, ending the handshake, and any remainder
     * is silently dropped.
     */
    private static long keyNumber(String key) {
        long digits = Long.parseLong(key.replaceAll("[^0-9]", ""));
        long spaces = key.chars().filter(c -> c == ' ').count();
        return digits / spaces;
    }

    private static void frame(OutputStream out, String message) throws IOException {
        out.write(0x00);
        out.write(message.getBytes(StandardCharsets.UTF_8));
        out.write(0xFF);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }
}
