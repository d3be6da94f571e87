package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for the media server whose WebRTC HTTP API zlmsdpUrl points at: POST an SDP offer to
 * /index/api/webrtc?type=play (the server sends) or type=push (the server receives), get back
 * {code, sdp, msg}, code 0 with the answer. Loopback only. Run: java stubs/java/mediaserver/MediaServer.java 8000
 */
public final class MediaServer {

    public static final String PATH = "/index/api/webrtc";
    private static final Pattern TYPE = Pattern.compile("(?:^|&)type=(play|push)(?:&|$)");

    private MediaServer() {}

    /** Starts on 127.0.0.1 at the port, 0 for a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, server.getAddress().getPort()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("media server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    private static void handle(HttpExchange exchange, int port) throws IOException {
        String offer = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean found = PATH.equals(exchange.getRequestURI().getPath());
        Matcher type = TYPE.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        String reply = found ? answer(offer, type.find() ? type.group(1) : null, port) : "not found";
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** One m-section for each of the offer's, same kind and mid; one loopback candidate. */
    public static String answer(String offer, String type, int port) {
        if (type == null) return error("type must be play or push");
        String[] sections = offer.split("\r?\nm=");
        if (!offer.startsWith("v=") || sections.length < 2) return error("the body is not an SDP offer with an m-section");
        boolean play = "play".equals(type);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 1; i < sections.length; i++) {
            String[] lines = sections[i].split("\r?\n");
            String mid = "";
            String direction = "sendrecv";
            for (String line : lines) {
                if (line.startsWith("a=mid:")) mid = line.substring(6);
                if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) direction = line.substring(2);
            }
            // play: the server sends where the offer receives; push: it receives where the offer sends.
            boolean used = play ? direction.contains("recv") : direction.startsWith("send");
            sdp.append("m=").append(lines[0]).append("\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid)
                    .append("\r\na=").append(used ? (play ? "sendonly" : "recvonly") : "inactive").append("\r\n");
            if (i == 1) sdp.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(port).append(" typ host\r\n");
        }
        return "{\"code\":0,\"sdp\":" + json(sdp.toString()) + "}";
    }

    private static String error(String msg) {
        return "{\"code\":400,\"msg\":" + json(msg) + "}";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }
}
