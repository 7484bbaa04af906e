/*
 * Stand-in for the weather site, which no machine here reaches. It serves a folder of files as the
 * HTTP proxy that a run points the JVM at (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT):
 * GET and HEAD of http://<host>/<path>?<query> answer with FOLDER/<path>, whatever the host and
 * the query. A path with a version__<stamp> segment that has no file falls back to the path
 * without that segment, so such a file stands published for every stamp.
 *
 *     java stubs/site/ch/welritra/meteoschweiz/site/SiteStandIn.java PORT FOLDER
 */
package ch.welritra.meteoschweiz.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class SiteStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " as the site on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts serving the folder on 127.0.0.1; port 0 takes a free one (see getAddress()).
     */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1));
        if (!Files.isRegularFile(file)) {
            file = folder.resolve(path.replaceFirst("/version__[^/]*", "").substring(1));
        }
        boolean found = Files.isRegularFile(file);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(found ? 200 : 404, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        } else if (name.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (name.endsWith(".svg")) {
            return "image/svg+xml";
        }
        return "application/octet-stream";
    }
}
