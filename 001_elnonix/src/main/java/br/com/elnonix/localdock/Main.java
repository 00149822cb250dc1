/*
 * Starts an HTTP server on the loopback address and runs one service per request. The request path
 * without its leading slash names a class in the services package; that class is created fresh,
 * given a RequestContext and run. Whatever the service wrote into the context becomes the response
 * body, sent as HTML when the service extends HtmlService and as plain text otherwise. Each start
 * also opens a new timestamped log file and attaches it to the root logger, so output from every
 * logger lands in that file.
 */
package br.com.elnonix.localdock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

// Inicia o servico local: /<Nome> executa uma nova instancia de br.com.elnonix.localdock.services.<Nome>
public class Main {

    public static void main(String[] args) throws IOException {
        new File(Config.getLogsPath()).mkdirs();
        FileHandler log = new FileHandler(Config.getLogsPath() + File.separator + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log", true);
        log.setEncoding("UTF-8");
        log.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(log);

        // The port comes from the PORT setting and defaults to 8765. Binding to loopback makes the
        // server reachable only from this machine.
        int port = (int) Config.getLong("PORT", 8765);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Main::handle);
        // A cached pool runs each request on its own thread, so one slow service does not block
        // the others, and services share Config across threads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Logger.getLogger(Main.class.getName()).info("Listening on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        RequestContext ctx = new RequestContext(exchange);
        // For /GetLog the name is GetLog. A nested path such as /a/b gives a/b, which matches no
        // class and ends in a 404.
        String name = exchange.getRequestURI().getPath().substring(1);
        TextService service;
        try {
            // asSubclass throws ClassCastException for a class that is not a TextService; that
            // case, a missing class and a missing constructor all answer 404.
            service = Class.forName("br.com.elnonix.localdock.services." + name).asSubclass(TextService.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            reply(exchange, 404, "text/plain", "Service not found: " + name);
            return;
        }
        try {
            service.setContext(ctx);
            service.run(ctx);
        } catch (RuntimeException ex) {
            ctx.setStatus(ex);
            reply(exchange, 500, "text/plain", ex.getMessage());
            return;
        }
        reply(exchange, 200, service instanceof HtmlService ? "text/html" : "text/plain", ctx.out.toString());
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] body = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        // A length of -1 tells HttpServer that there is no body, whereas 0 would mean a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
