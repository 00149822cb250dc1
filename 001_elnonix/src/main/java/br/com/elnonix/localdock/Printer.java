/*
 * Holds one printer entry as Config stores it. Config reads and writes the url, the remote and
 * local names and the token as a PRINTER_ property, and sets key and token directly through
 * package access.
 */
package br.com.elnonix.localdock;

// Impressora remota de um sistema, ligada a uma impressora local; guardada por Config
public class Printer {

    /**
     * Assigned by Config when a printer is added or read back, and used as the property name; it
     * stays null until then.
     */
    String key;

    private String url;

    private String remoteName;

    private String localName;

    /**
     * Read directly by Config.addPrinter, since there is no getter for it.
     */
    String token;

    private int frequency;

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getFrequency() {
        return frequency;
    }

}
