/*
 * Stand-in for org.json's JSONObject, with the toBean(T) that test.Main calls and no served
 * org.json has; only the members test.Main uses. The JSON work is Jackson's.
 */
package org.json;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class JSONObject {

    static final ObjectMapper MAPPER = new ObjectMapper();

    final ObjectNode node;

    JSONObject(ObjectNode node) {
        this.node = node;
    }

    /** The bean's properties, read through its getters. */
    public JSONObject(Object bean) {
        this((ObjectNode) MAPPER.valueToTree(bean));
    }

    public JSONObject(String source) throws JSONException {
        try {
            node = (ObjectNode) MAPPER.readTree(source);
        } catch (IOException | ClassCastException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject((ObjectNode) node.get(key));
        } catch (ClassCastException ex) {
            throw new JSONException(ex);
        }
    }

    /** Fills the bean, nested beans included, through its setters and returns it. */
    public <T> T toBean(T bean) throws JSONException {
        try {
            return MAPPER.updateValue(bean, node);
        } catch (IOException ex) {
            throw new JSONException(ex);
        }
    }

    @Override
    public String toString() {
        return node.toString();
    }

    public String toString(int indent) throws JSONException {
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter().withObjectIndenter(new DefaultIndenter(" ".repeat(indent), "\n"));
        try {
            return MAPPER.writer(printer).writeValueAsString(node);
        } catch (IOException ex) {
            throw new JSONException(ex);
        }
    }

}
