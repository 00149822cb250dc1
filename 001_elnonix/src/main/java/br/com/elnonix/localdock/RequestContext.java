/*
 * Collects a request's parameters and the text that a service writes in reply. The constructor
 * reads the raw query string first and then the whole request body, decoding both as urlencoded
 * pairs into one map. Because of that order, a name present in both keeps its query values first.
 * Services append output with p and pl, Main sends the buffer once run returns, and setStatus only
 * writes to the log.
 */
package br.com.elnonix.localdock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

// Parametros da requisicao (query string e corpo urlencoded) e a resposta do servico
public class RequestContext {

    private static final Logger LOGGER = Logger.getLogger(RequestContext.class.getName());

    private final Map<String, List<String>> parameters = new HashMap<String, List<String>>();

    /**
     * Package-visible so that Main can read the finished response after the service's run method
     * returns.
     */
    final StringBuilder out = new StringBuilder();

    public RequestContext(HttpExchange exchange) throws IOException {
        parse(exchange.getRequestURI().getRawQuery());
        // The body is read in full whatever its content type. ISO-8859-1 maps each byte to one
        // char, so percent escapes reach the UTF-8 decoding in parse unchanged.
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        // A pair without = (such as flag) gets the empty string as its value. A plus sign decodes
        // to a space, so Fiscal+%22A%22 becomes Fiscal "A".
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            parameters.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        // Returns the first value when a name repeats, so a value from the query string wins over
        // one from the body.
        return values == null ? null : values.get(0);
    }

    public String getParameter(String name, String defaultValue) {
        String value = getParameter(name);
        return value == null ? defaultValue : value;
    }

    // Todos os valores, na ordem em que vieram; null quando ausente
    public List<String> getParameters(String name) {
        return parameters.get(name);
    }

    public void p(Object text) {
        out.append(text);
    }

    public void pl(Object text) {
        out.append(text).append('\n');
    }

    public void setStatus(String status) {
        LOGGER.info(status);
    }

    public void setStatus(Exception ex) {
        LOGGER.log(Level.SEVERE, ex.toString(), ex);
    }

}
