// Stand-in for the app's update server, for tests and the start runner:
// serves /version.txt and /update.apk from 127.0.0.1 on an ephemeral port.
package com.minolio.zbsmarthome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(int versionCode, String description, byte[] apk) {
        byte[] version = (versionCode + "\n" + description).getBytes(StandardCharsets.UTF_8);
        try {
            server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/version.txt", handler(version, "text/plain; charset=utf-8"));
        server.createContext("/update.apk", handler(apk, "application/vnd.android.package-archive"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static HttpHandler handler(final byte[] body, final String type) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Content-Type", type);
                // 固定长度，客户端可以算进度
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }
}
