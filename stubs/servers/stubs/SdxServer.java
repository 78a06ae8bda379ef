/*
 * Stand-in for the SDx parts site, on localhost (port 80, or the first argument) under /sdx:
 * POST external.jsp (user, password, vinNumber) starts a session (cookie SDXSESSION) and
 * redirects to the parts page speeddial.jsp for that VIN; a page asked for without a session
 * shows the login form (an element with id="password"); logout.jsp ends the session; a parts
 * page links parts.pdf, a small PDF made here. Run: java stubs/servers/stubs/SdxServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SdxServer {
    private static final String COOKIE = "SDXSESSION";

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SdxServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sdx/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String session = session(exchange);
        if (path.endsWith("/external.jsp") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = form.getOrDefault("user", "");
            if (user.isEmpty()) {
                send(exchange, 200, "text/html", loginForm());
                return;
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, user);
            System.out.println("session for " + user + ", VIN '" + form.get("vinNumber") + "'");
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/sdx");
            exchange.getResponseHeaders().add("Location", "/sdx/speeddial.jsp?vin="
                    + URLEncoder.encode(form.getOrDefault("vinNumber", ""), "UTF-8"));
            send(exchange, 302, "text/html", "");
        } else if (path.endsWith("/logout.jsp")) {
            if (session != null) {
                sessions.remove(session);
            }
            send(exchange, 200, "text/html", "<html><body>Logged out.</body></html>");
        } else if (session == null || !sessions.containsKey(session)) {
            send(exchange, 200, "text/html", loginForm());
        } else if (path.endsWith("/speeddial.jsp")) {
            String vin = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("vin", "");
            send(exchange, 200, "text/html", "<html><body><h1>Parts for " + sessions.get(session)
                    + "</h1><p>VIN " + vin + "</p><a href=\"/sdx/parts.pdf?vin=" + vin
                    + "\">Parts list (PDF)</a></body></html>");
        } else if (path.endsWith("/parts.pdf")) {
            send(exchange, 200, "application/pdf", pdf("Parts for " + sessions.get(session)));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new java.util.ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String loginForm() {
        return "<html><body><form method=\"post\" action=\"/sdx/external.jsp\">"
                + "<input name=\"user\" id=\"user\"/><input type=\"password\" name=\"password\" id=\"password\"/>"
                + "<input type=\"submit\" value=\"Log in\"/></form></body></html>";
    }

    /** A one-page PDF showing the text. */
    private static String pdf(String text) {
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n").toString();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new SdxServer(port);
        System.out.println("SDx stand-in on http://localhost:" + port + "/sdx (sdx.example maps here)");
    }
}
