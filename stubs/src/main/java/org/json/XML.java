/*
 * Stand-in for org.json's XML (only what test.Main uses): JSON to XML and back, with
 * Jackson's XML module; element text comes back as strings.
 */
package org.json;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XML {

    private static final XmlMapper MAPPER = new XmlMapper();

    /** The object's fields as elements inside a tagName element. */
    public static String toString(Object json, String tagName) throws JSONException {
        try {
            return MAPPER.writer().withRootName(tagName).writeValueAsString(((JSONObject) json).node);
        } catch (IOException ex) {
            throw new JSONException(ex);
        }
    }

    /** The root element's name becomes the one key, its content the value. */
    public static JSONObject toJSONObject(String string) throws JSONException {
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(string));
            reader.nextTag();
            JSONObject json = new JSONObject(JSONObject.MAPPER.createObjectNode());
            json.node.set(reader.getLocalName(), MAPPER.readTree(string));
            return json;
        } catch (IOException | XMLStreamException ex) {
            throw new JSONException(ex);
        }
    }

}
