package net.brivaria.dietfix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/**
 * A gateway between the app and the API stand-in, on 127.0.0.1: it passes every call on, but
 * answers the calls to one endpoint itself with an HTML page and the given status.
 */
class FailingGateway {
    /** For AppHost: starts a gateway in front of the stand-in's address and returns its own. */
    static UnaryOperator<String> failing(String endpoint, int status) {
        return target -> {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                http.createContext("/", exchange -> {
                    int code = status;
                    byte[] answer = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
                    if (!exchange.getRequestURI().getPath().endsWith("/" + endpoint)) {
                        HttpURLConnection call = (HttpURLConnection) new URL(target + exchange.getRequestURI().toString().substring(1)).openConnection();
                        call.setRequestMethod(exchange.getRequestMethod());
                        byte[] body = exchange.getRequestBody().readAllBytes();
                        if (body.length > 0) {
                            call.setDoOutput(true);
                            call.getOutputStream().write(body);
                        }
                        code = call.getResponseCode();
                        answer = call.getInputStream().readAllBytes();
                    }
                    exchange.sendResponseHeaders(code, answer.length);
                    exchange.getResponseBody().write(answer);
                    exchange.close();
                });
                http.start();
                return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
