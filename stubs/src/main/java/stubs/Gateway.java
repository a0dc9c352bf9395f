/*
 * SMS gateway stand-in: HTTP on 127.0.0.1, POST with form fields phone (one, or a comma-separated list) and text.
 * It delivers each by appending a line "phone<TAB>text" to its file and answers 200 "accepted"; it refuses with
 * 400 and the reason a phone that is not 11 digits, delivering none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class Gateway {

    private final HttpServer server;
    private final Path file;

    private Gateway(HttpServer server, Path file) {
        this.server = server;
        this.file = file;
    }

    public static Gateway start(int port, String file) throws IOException {
        Gateway gateway = new Gateway(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), Path.of(file));
        gateway.server.createContext("/sms", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String text = form.getOrDefault("text", "");
        String[] phones = form.getOrDefault("phone", "").split(",");
        StringBuilder lines = new StringBuilder();
        for (String phone : phones) {
            phone = phone.trim();
            if (!phone.matches("\\d{11}")) {
                answer(exchange, 400, "手机号不是11位数字: " + phone);
                return;
            }
            lines.append(phone).append('\t').append(text.replace('\n', ' ')).append('\n');
        }
        Files.writeString(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, "accepted");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
