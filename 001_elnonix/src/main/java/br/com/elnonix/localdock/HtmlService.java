/*
 * Base class for services that answer with HTML. Subclasses build the page by calling these
 * helpers in order, and each helper prints one line into the request context's output, which Main
 * sends as text/html. escape turns markup characters into entities. TelescopeService posts
 * form-encoded parameters to a remote service, using the base URL, session id and charset stored
 * in Config.
 */
package br.com.elnonix.localdock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

// Servico que responde uma pagina HTML
public abstract class HtmlService extends TextService {

    /**
     * Every helper writes through ctx, so setContext must have run first. header opens and footer
     * closes the html and body elements, so these two calls bracket all the others.
     */
    public void header(String title) {
        ctx.pl("<html><head><meta charset=\"UTF-8\"></head><body><h1>" + title + "</h1>");
    }

    public void footer() {
        ctx.pl("</body></html>");
    }

    public void openForm(String action) {
        ctx.pl("<form method=\"post\" action=\"" + action + "\">");
    }

    public void closeForm() {
        ctx.pl("</form>");
    }

    public void hiddenField(String name, String value) {
        ctx.pl("<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">");
    }

    public void textField(String label, String name, String value) {
        field(label, "<input name=\"" + name + "\" value=\"" + value + "\">");
    }

    public void readOnlyField(String label, String name, String value) {
        field(label, "<input name=\"" + name + "\" value=\"" + escape(value) + "\" readonly>");
    }

    /**
     * The options carry no value attribute, so the browser submits the option's own text as the
     * value of name.
     */
    public void selectField(String label, String name, List<String> options) {
        StringBuilder select = new StringBuilder("<select name=\"" + name + "\">");
        for (String option : options) {
            select.append("<option>").append(option).append("</option>");
        }
        field(label, select + "</select>");
    }

    private void field(String label, String input) {
        ctx.pl("<p><label>" + label + " " + input + "</label></p>");
    }

    public void openActions() {
        ctx.pl("<p>");
    }

    public void closeActions() {
        ctx.pl("</p>");
    }

    /**
     * formaction overrides the action of the enclosing form, so one form can hold several buttons
     * that post the same fields to different services.
     */
    public void submitButton(String label, String action) {
        ctx.pl("<button type=\"submit\" formaction=\"" + action + "\">" + label + "</button>");
    }

    // Texto como conteudo HTML: os caracteres de marcacao vao como entidades
    public static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Requisicao ao servico name do Telescope, na URL base e com a sessao guardadas em Config
    public TelescopeService telescopeService(String name) {
        // Each call builds a new request object, so parameters never carry over from one request
        // to the next.
        return new TelescopeService(Config.getInstance().getBaseUrl() + "/" + name);
    }

    /**
     * Collects parameters in insertion order and sends them in one POST. param returns this, so
     * calls can be chained before getContent.
     */
    public static class TelescopeService {

        private final String url;

        private final URLParameters pars = new URLParameters();

        TelescopeService(String url) {
            this.url = url;
            // Parameters are encoded in the same Telescope charset that getContent later uses to
            // decode the response.
            pars.setEncoding(Config.getInstance().getTelescopeCharset());
        }

        public TelescopeService param(String name, String value) {
            pars.put(name, value);
            return this;
        }

        public String getContent() throws IOException {
            Config cfg = Config.getInstance();
            URLConnection conn = new URL(url).openConnection();
            // The stored session id is sent as a JSESSIONID cookie; when none is stored, the
            // cookie value is the text null.
            conn.setRequestProperty("Cookie", "JSESSIONID=" + cfg.getSessionId());
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                // URL encoding leaves only ASCII characters in the body, so ISO-8859-1 writes them
                // byte for byte.
                out.write(pars.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            // Reading the input stream completes the request, and an HTTP error status makes
            // getInputStream throw IOException to the caller.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), cfg.getTelescopeCharset());
            }
        }

    }

}
