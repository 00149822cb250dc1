/*
 * Parses every name="value" attribute of one marker line into properties. The getters then read
 * the id, parentId, hash and identation attributes.
 */
package br.com.elnonix.localdock;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Atributos nome="valor" de uma linha // <user-code ...> ou // <imports-hash ...>
public class UserCodeProperties extends Properties {

    /**
     * A value runs up to the next double quote, so it cannot contain one. When a name appears
     * twice, the later value replaces the earlier one.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public UserCodeProperties(String line) {
        Matcher matcher = ATTRIBUTE.matcher(line);
        while (matcher.find()) {
            setProperty(matcher.group(1), matcher.group(2));
        }
    }

    public String getId() {
        return getProperty("id");
    }

    public String getParentId() {
        return getProperty("parentId");
    }

    public String getOriginalHashCode() {
        return getProperty("hash");
    }

    public int getIdentation() {
        // A missing attribute gives 0 and a non-numeric one throws NumberFormatException; for
        // identation="8" this returns 8.
        return Integer.parseInt(getProperty("identation", "0"));
    }

}
