/*
 * Keeps request parameters in insertion order and renders them as one urlencoded string in the
 * charset set by setEncoding, which defaults to UTF-8. HtmlService.TelescopeService sends this
 * string as its POST body.
 */
package br.com.elnonix.localdock;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

// Parametros de uma requisicao ao Telescope; toString() os codifica no charset dado
public class URLParameters extends LinkedHashMap<String, String> {

    private String encoding = "UTF-8";

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String toString() {
        // Charset.forName throws for an unknown name, so a bad charset setting fails at the moment
        // the body is built.
        Charset charset = Charset.forName(encoding);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Names and values are encoded separately, so a value such as a&b becomes a%26b and
            // cannot split the pair. A null value makes URLEncoder throw NullPointerException.
            query.append(URLEncoder.encode(entry.getKey(), charset)).append('=').append(URLEncoder.encode(entry.getValue(), charset));
        }
        return query.toString();
    }

}
