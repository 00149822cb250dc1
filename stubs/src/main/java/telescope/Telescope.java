/*
 * Stand-in for outside servers that can't be had here: Telescope, the remote web application
 * (its base URL is <this server>/app), and the server of the price list (URL_ATUALIZACAO_LISTA).
 * An HTTP server on loopback over a data folder:
 *   /app/CadImpl2        Z_ACTION=DOWNLOAD returns implementation A_ID as stored in impl/<A_ID> (empty when none);
 *                        Z_ACTION=SAVE_IMPLEMENTATION stores A_DESCRICAO as implementation A_ID
 *   /app/ProDockInstance key=... is recorded with the Cookie header in instances.txt
 *   any other path       the file at that path in the folder (build zips under files/, a price list)
 * Start: java -cp stubs/target/classes telescope.Telescope FOLDER PORT
 */
package telescope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class Telescope {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(folder, exchange));
        server.start();
        return server;
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), params);
        byte[] body = new byte[0];
        if (path.endsWith("/app/CadImpl2")) {
            File impl = new File(folder, "impl/" + params.get("A_ID"));
            if ("SAVE_IMPLEMENTATION".equals(params.get("Z_ACTION"))) {
                impl.getParentFile().mkdirs();
                Files.writeString(impl.toPath(), params.get("A_DESCRICAO"));
            }
            if (impl.isFile()) {
                body = Files.readAllBytes(impl.toPath());
            }
        } else if (path.endsWith("/app/ProDockInstance")) {
            Files.writeString(new File(folder, "instances.txt").toPath(), params.get("key") + "\t" + exchange.getRequestHeaders().getFirst("Cookie") + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            File file = new File(folder, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
    }

}
