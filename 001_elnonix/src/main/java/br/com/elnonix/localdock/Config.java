/*
 * Keeps the local service's settings in one shared Properties instance. getInstance loads them
 * from the properties file under the user's home directory the first time it is called, and the
 * static helpers read through that instance. The setters only change memory, so nothing reaches
 * disk until save is called; getInstallKey is the exception, since it saves on its own when it
 * creates a key. Build paths are stored under BUILD_ plus the build id, and printers under
 * PRINTER_ keys whose value packs four tab-separated fields.
 */
package br.com.elnonix.localdock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

// Configuracao do servico local, gravada em DOCK_CONFIG_FILE
public class Config extends Properties {

    /**
     * Ends with the separator, so DOCK_CONFIG_FILE and getLogsPath can append a file name to it
     * directly.
     */
    public static final String DOCK_CONFIG_PATH = System.getProperty("user.home") + File.separator + ".localdock" + File.separator;

    public static final String DOCK_CONFIG_FILE = DOCK_CONFIG_PATH + "localdock.properties";

    private static Config instance;

    /**
     * Synchronized so that concurrent first calls create and load a single instance. The directory
     * is created before the load so that later save calls have somewhere to write. A missing file
     * leaves the settings empty, and a read error is rethrown as UncheckedIOException.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
            new File(DOCK_CONFIG_PATH).mkdirs();
            if (new File(DOCK_CONFIG_FILE).isFile()) {
                try (InputStream in = new FileInputStream(DOCK_CONFIG_FILE)) {
                    instance.load(in);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }
        return instance;
    }

    public static String getLogsPath() {
        return DOCK_CONFIG_PATH + "logs";
    }

    public static String getString(String key) {
        return getInstance().getProperty(key);
    }

    /**
     * Surrounding blanks are trimmed before parsing, so a stored value of " 8765 " gives 8765. A
     * value that is not a number throws NumberFormatException instead of falling back to the
     * default.
     */
    public static long getLong(String key, long defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    // null apaga a chave
    public void setString(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            setProperty(key, value);
        }
    }

    /**
     * The output stream truncates the file, so every key currently in memory is written and the
     * old content is replaced. Request threads share this instance, so the method is synchronized
     * against other saves.
     */
    public synchronized void save() throws IOException {
        try (OutputStream out = new FileOutputStream(DOCK_CONFIG_FILE)) {
            store(out, null);
        }
    }

    public String getActiveBuild() {
        return getProperty("ACTIVE_BUILD");
    }

    public void setActiveBuild(String buildId) {
        setString("ACTIVE_BUILD", buildId);
    }

    public String getBaseUrl() {
        return getProperty("BASE_URL");
    }

    public void setBaseUrl(String baseUrl) {
        setString("BASE_URL", baseUrl);
    }

    public String getSessionId() {
        return getProperty("SESSION_ID");
    }

    public void setSessionId(String sessionId) {
        setString("SESSION_ID", sessionId);
    }

    /**
     * UTF-8 is used only when the key is absent; a stored value, even an empty one, is returned as
     * is.
     */
    public String getBuildCharset() {
        return getProperty("BUILD_CHARSET", "UTF-8");
    }

    public void setBuildCharset(String charset) {
        setString("BUILD_CHARSET", charset);
    }

    public String getTelescopeCharset() {
        return getProperty("TELESCOPE_CHARSET", "UTF-8");
    }

    public String getPath(String buildId) {
        return getProperty("BUILD_" + buildId);
    }

    // Caminho local do build ativo
    public void setBuildPath(File path) {
        // The key is built from the active build at call time, so setActiveBuild must be called
        // first. With no active build, the concatenation produces the key BUILD_null.
        setString("BUILD_" + getActiveBuild(), path.getAbsolutePath());
    }

    // Criada uma unica vez e mantida no arquivo de configuracao
    public synchronized String getInstallKey() {
        // Synchronized so that two first callers cannot each generate and save a different UUID.
        String key = getProperty("INSTALL_KEY");
        if (key == null) {
            key = UUID.randomUUID().toString();
            setProperty("INSTALL_KEY", key);
            try {
                save();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return key;
    }

    // Cada impressora fica numa chave PRINTER_..., com os campos separados por tabulacao
    public Map<String, Printer> getPrinters() {
        Map<String, Printer> printers = new TreeMap<String, Printer>();
        // stringPropertyNames gives no particular order, so the TreeMap sorts printers by key. The
        // keys end in random UUIDs, so this order is stable but is not the order in which printers
        // were added.
        for (String key : stringPropertyNames()) {
            if (key.startsWith("PRINTER_")) {
                // The -1 limit keeps trailing empty fields, so a printer with an empty token still
                // yields four fields. A value with fewer than four fields throws
                // ArrayIndexOutOfBoundsException.
                String[] fields = getProperty(key).split("\t", -1);
                Printer printer = new Printer();
                printer.key = key;
                printer.setUrl(fields[0]);
                printer.setRemoteName(fields[1]);
                printer.setLocalName(fields[2]);
                printer.setToken(fields[3]);
                printers.put(key, printer);
            }
        }
        return printers;
    }

    public void addPrinter(Printer printer) {
        // Each call assigns a new random key, so adding the same printer twice stores two entries.
        // A null field is written as the text null. Like the setters, this changes only memory
        // until save is called.
        printer.key = "PRINTER_" + UUID.randomUUID();
        setProperty(printer.key, printer.getUrl() + "\t" + printer.getRemoteName() + "\t" + printer.getLocalName() + "\t" + printer.token);
    }

}
