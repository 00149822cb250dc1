/*
 * Exercises the services end to end. start puts a free port into Config, runs Main.main to serve
 * on it, and starts a Telescope server on a second free port with its data under the temporary
 * directory. Tests reach services through HttpClient via call and get, and savedConfig rereads the
 * config file to check what reached disk. All tests share one server, one Config and one log file,
 * so settings such as the active build and SSH_COMMAND carry over from one test to the next.
 */
package br.com.elnonix.localdock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import br.com.elnonix.localdock.tc.Repositorio;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telescope.Telescope;

// Each service through the HTTP server as Main starts it; user.home is target/home (see the root pom)
class LocalDockTest {

    static String base;

    static String telescope;

    static File telescopeData;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Set in memory before Main.main reads it through Config.getLong, so the server binds to
        // the chosen port.
        Config.getInstance().setString("PORT", "" + freePort());
        Main.main(new String[0]);
        base = "http://localhost:" + Config.getString("PORT") + "/";
        telescopeData = dir.resolve("telescope").toFile();
        int port = freePort();
        Telescope.start(telescopeData, port);
        telescope = "http://localhost:" + port;
    }

    static int freePort() throws Exception {
        // The socket is closed before the method returns, so the port is free again for the
        // server, though another process could take it first.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A null form sends a GET. Otherwise the form is posted as urlencoded, and RequestContext
     * parses it together with the query string.
     */
    static HttpResponse<String> call(String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (form != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(form)).header("Content-Type", "application/x-www-form-urlencoded");
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String path) throws Exception {
        HttpResponse<String> response = call(path, null);
        // The response body is passed as the assertion message, so a failing service shows its
        // error text.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Reads the file anew instead of asking Config, so the result shows only what a save actually
     * wrote.
     */
    static Properties savedConfig() throws Exception {
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(Config.DOCK_CONFIG_FILE)) {
            saved.load(in);
        }
        return saved;
    }

    @Test
    void installKeyIsMadeOnceAndKept() throws Exception {
        // Both calls must return the same key, and that key must already be in the saved file,
        // because getInstallKey saves a key when it creates it.
        String key = get("GetId").trim();
        assertEquals(key, get("GetId").trim());
        assertEquals(key, savedConfig().getProperty("INSTALL_KEY"));
    }

    @Test
    void buildPathIsSetReadAndListed() throws Exception {
        get("SetBuildPath?build_id=b1&path=" + dir);
        assertEquals(dir.toString(), get("GetBuildPath?build_id=b1").trim());
        // GetBuilds must list the stored BUILD_b1 property as name = value.
        assertTrue(get("GetBuilds").contains("BUILD_b1 = " + dir));
        assertEquals(dir.toString(), savedConfig().getProperty("BUILD_b1"));
    }

    @Test
    void setBuildPathNeedsBuildIdAndPath() throws Exception {
        // A missing build_id must answer 500 with only the message as the body, which is the
        // message of the RuntimeException that Main catches.
        HttpResponse<String> response = call("SetBuildPath?path=" + dir, null);
        assertEquals(500, response.statusCode());
        assertEquals("Parameter build_id is required!", response.body());
        assertEquals("Parameter path is required!", call("SetBuildPath?build_id=b1", null).body());
        // An unknown service name matches no class, so Main answers 404.
        assertEquals(404, call("NoSuchService", null).statusCode());
    }

    @Test
    void infoShowsKeyActiveBuildAndPaths() throws Exception {
        get("SetBuildPath?build_id=b2&path=" + URLEncoder.encode(dir + "/R&D", StandardCharsets.UTF_8));
        String info = get("GetInfo");
        assertTrue(info.contains("Config file = " + Config.DOCK_CONFIG_FILE));
        assertTrue(info.contains("Instalation license = " + get("GetId").trim()));
        assertTrue(info.contains("Active Build = b2"));
        // The local path is shown with a trailing slash, while the listed BUILD_b2 property has
        // none.
        assertTrue(info.contains("Local path = " + dir + "/R&amp;D/"));
        assertTrue(info.contains("<li>BUILD_b2 = " + dir + "/R&amp;D</li>"));
    }

    @Test
    void sleepWaits() throws Exception {
        long start = System.currentTimeMillis();
        get("Sleep?t=300");
        // Sleep?t=300 must hold the reply for at least 300 milliseconds.
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    void sshRunsTheConfiguredCommand() throws Exception {
        // The ${login}, ${ip} and ${porta} placeholders must be filled from the request
        // parameters, so the command creates a file in dir named after them.
        Config.getInstance().setString("SSH_COMMAND", "touch " + dir + "/${login}@${ip}:${porta}");
        get("Ssh?ip=localhost&porta=2222&login=joe&senha=secret");
        File made = dir.resolve("joe@localhost:2222").toFile();
        // The command may still be running after the reply arrives, so the test polls up to 50
        // times at 100 ms intervals, about five seconds in all.
        for (int i = 0; i < 50 && !made.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(made.exists());
    }

    @Test
    void logsAreListedAndShown() throws Exception {
        get("SetBuildPath?build_id=logged&path=" + dir);
        // The log name in the link must have the yyyyMMdd-HHmmss.log form that Main gives the
        // file. That log must also hold the message written by the SetBuildPath call just before.
        Matcher link = Pattern.compile("<a href='GetLog\\?log=(\\d{8}-\\d{6}\\.log)'>").matcher(get("GetLogs"));
        assertTrue(link.find());
        assertTrue(get("GetLog?log=" + link.group(1)).contains("Path set to " + dir));
    }

    @Test
    void printersAreAddedListedAndDeleted() throws Exception {
        // The printer parameter decodes to Fiscal "A", and the form must show it read-only with
        // its quotes escaped.
        String form = get("PrintersAdd?url=http://erp/app&printer=Fiscal+%22A%22&token=t1");
        assertTrue(form.contains("name=\"printer\" value=\"Fiscal &quot;A&quot;\" readonly"));
        // file: must be among the local printer options offered.
        assertTrue(form.contains("<option>file:</option>"));

        String printer = "url=http://erp/app&printer=Fiscal+%22A%22&token=t1&local=";
        // Choosing file: without a complement returns a form that suggests /tmp/print/${pid}.prn
        // and carries the printer name forward.
        String complement = call("PrintersAddConnect", printer + "file:").body();
        assertTrue(complement.contains("name=\"complement\" value=\"/tmp/print/${pid}.prn\"") && complement.contains("name=\"printer\" value=\"Fiscal &quot;A&quot;\""));
        // Choosing cmd: asks for a command line instead.
        assertTrue(call("PrintersAddConnect", printer + "cmd:").body().contains("Linha de comando"));

        // With a complement the printer is added, and the list shows the chosen option directly
        // followed by the complement.
        String list = call("PrintersAddConnect", printer + "file:&complement=" + dir + "/fiscal.prn").body();
        assertTrue(list.contains("<td>http://erp/app</td><td>Fiscal &quot;A&quot;</td><td>file:" + dir + "/fiscal.prn</td>"));
        // The delete link carries the generated PRINTER_ key, and the saved file must hold that
        // key with its tab-separated fields.
        Matcher delete = Pattern.compile("PrintersDelete\\?key=(PRINTER_[^\"]+)").matcher(list);
        assertTrue(delete.find());
        assertTrue(savedConfig().getProperty(delete.group(1)).startsWith("http://erp/app\tFiscal \"A\"\tfile:"));
        assertTrue(get("Printers").contains(delete.group()));

        // delete.group() is the whole PrintersDelete?key=... path, so this get performs the
        // delete. Afterwards neither the returned page nor the saved file may contain the key.
        assertFalse(get(delete.group()).contains(delete.group(1)));
        assertFalse(savedConfig().containsKey(delete.group(1)));
    }

    @Test
    void sendKeyGivesTelescopeTheKeyAndSession() throws Exception {
        String key = get("GetId").trim();
        get("SendKey?url=" + telescope + "&sid=S1");
        assertTrue(Files.readString(new File(telescopeData, "instances.txt").toPath()).contains(key + "\tJSESSIONID=S1\n"));
    }

    /**
     * Writes a zip into Telescope's files directory. Names ending in / become directory entries,
     * and each file entry holds its own name as content, so src/A.java contains the text
     * src/A.java.
     */
    static void zip(String name, String... entries) throws Exception {
        new File(telescopeData, "files").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(telescopeData, "files/" + name)))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    zip.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    @Test
    void downloadUnpacksTheBuildInsideItsPathOnly() throws Exception {
        zip("build.zip", "src/", "src/A.java");
        // evil.zip has an entry that climbs out of the build path, so unpacking it must fail with
        // 500 and leave no file outside that path.
        zip("evil.zip", "ok.txt", "../evil.txt");
        get("SetBuildPath?build_id=d1&path=" + dir.resolve("d1"));

        get("Download?build_id=d1&url=" + telescope + "/app&file=build.zip");
        assertEquals("src/A.java", Files.readString(dir.resolve("d1/src/A.java")));

        assertEquals(500, call("Download?build_id=d1&url=" + telescope + "/app&file=evil.zip", null).statusCode());
        assertFalse(dir.resolve("evil.txt").toFile().exists());
        // A file that Telescope does not have must also end in 500.
        assertEquals(500, call("Download?build_id=d1&url=" + telescope + "/app&file=missing.zip", null).statusCode());
    }

    static String hash(String code) {
        // Same form as the hash attribute of the marker lines: String.hashCode in base 16, with
        // negative values keeping a minus sign.
        return Integer.toString(code.hashCode(), 16);
    }

    static String block(String id, String method, String original, String code) {
        // Builds one method whose body is a user-code block. The hash is taken from original while
        // the body holds code, so a block differs from its hash exactly when code and original
        // differ.
        return "    public void " + method + "() {\n        // <user-code id=\"" + id + "\" parentId=\"P\" hash=\"" + hash(original) + "\" identation=\"8\">\n"
                + "        " + code + "\n        // </user-code>\n    }\n";
    }

    @Test
    void checkFilesListsChangedCodeAndSendToTelescopeStoresTheCheckedRow() throws Exception {
        Files.createDirectories(dir.resolve("c1/src"));
        // Foo.java gets an imports-hash line that matches its import, plus four blocks: 11 is
        // untouched, while 12, 13 and 14 are edited locally.
        Files.writeString(dir.resolve("c1/src/Foo.java"), "import java.util.List;\n// <imports-hash id=\"10\" parentId=\"P\" hash=\"" + hash("import java.util.List;") + "\">\npublic class Foo {\n"
                + block("11", "untouched", "int a = 1;", "int a = 1;") + block("12", "edited", "int b = 1;", "int b = 1 << 1;")
                + block("13", "matching", "int c = 1;", "int c = 3;") + block("14", "unsent", "int d = 1;", "int d = 4;") + "}\n");
        new File(telescopeData, "impl").mkdirs();
        // Telescope's impl files hold each id's current code there. 13 already equals the local
        // edit, 11 changed only in Telescope, 12 still has the original and 14 has no file.
        Files.writeString(new File(telescopeData, "impl/13").toPath(), "int c = 3;");
        Files.writeString(new File(telescopeData, "impl/11").toPath(), "changed in Telescope only");
        Files.writeString(new File(telescopeData, "impl/12").toPath(), "int b = 1;");
        get("SetBuildPath?build_id=c1&path=" + dir.resolve("c1"));

        String page = get("CheckFiles?build_id=c1&url=" + telescope + "/app&sid=S2");
        // Only 12 and 14 may count as differences: 11 is unchanged locally, and 13's local code
        // equals what Telescope holds.
        assertTrue(page.contains("2 code differences found!"), page);
        assertTrue(page.contains("id=12,") && page.contains("id=14,"));
        // The diff shows the original line and the local line, with << escaped as &lt;&lt;.
        assertTrue(page.contains("CHANGE - int b = 1;\n    TO + int b = 1 &lt;&lt; 1;"));

        StringBuilder form = new StringBuilder();
        // Captures each listed row's hidden id, parent id and source code from the page.
        Matcher row = Pattern.compile("name='A_IMPLEMENTACAO_ID' type='hidden' value='([^']*)'/><input name='A_PARENT_ID' type='hidden' value='([^']*)'/>.*?name='A_SOURCE_CODE'[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(page);
        while (row.find()) {
            // Only row 14 is marked for sending with ENVIAR=S, so Telescope's file for 12 must
            // keep its old content.
            form.append("&ENVIAR=").append(row.group(1).equals("14") ? "S" : "N").append("&A_IMPLEMENTACAO_ID=").append(row.group(1))
                    .append("&A_PARENT_ID=").append(row.group(2)).append("&A_SOURCE_CODE=").append(URLEncoder.encode(row.group(3), StandardCharsets.UTF_8));
        }
        // substring(1) drops the & in front of the first pair.
        assertEquals(200, call("SendToTelescope", form.substring(1)).statusCode());
        assertEquals("int d = 4;", Files.readString(new File(telescopeData, "impl/14").toPath()));
        assertEquals("int b = 1;", Files.readString(new File(telescopeData, "impl/12").toPath()));

        // With no parameters CheckFiles must still check build c1 against the same Telescope, and
        // it now finds only 12 because 14's code has been sent.
        page = get("CheckFiles");
        assertTrue(page.contains("1 code differences found!") && page.contains("id=12,"), page);
        // A fresh free port has no server listening, so the check of Foo.java must fail and be
        // reported inside a 200 page.
        assertTrue(get("CheckFiles?url=http://localhost:" + freePort() + "/app").contains("Unable to check " + dir.resolve("c1/src/Foo.java")));
    }

    @Test
    void priceListIsDownloadedCachedAndLookedUp() throws Exception {
        Files.createDirectories(telescopeData.toPath());
        // Points the price list URL at a file that the Telescope server serves once it has been
        // written.
        Config.getInstance().setString("URL_ATUALIZACAO_LISTA", telescope + "/precos.tsv");

        File cache = new File(Config.DOCK_CONFIG_PATH + "precos.txt");
        // Deleting the cache makes Repositorio start with no products.
        cache.delete();
        Repositorio repositorio = Repositorio.getInstance();
        assertEquals(null, repositorio.consulta("CAN1")); // no cache, and its timer's first refresh, at once, finds no list
        // Waits so that the first refresh, which found no list, is over before the list is
        // written.
        Thread.sleep(500);
        Files.writeString(new File(telescopeData, "precos.tsv").toPath(), "CAN1\tCaneta azul\t2.5\nLAP1\tLapis\tdois\n", StandardCharsets.UTF_8);
        // atualizar must download the list and write it to the cache file.
        repositorio.atualizar();
        assertTrue(Files.readString(cache.toPath()).contains("CAN1\tCaneta azul\t2.5\n"));
        // Lookups must trim and ignore case, so " can1 " finds CAN1.
        assertEquals("Caneta azul", repositorio.consulta(" can1 ").getDescricao());
        assertEquals(2.5, repositorio.consulta("CAN1").getPreco());
        // LAP1's price, dois, is not a number, so that line must yield no product.
        assertEquals(null, repositorio.consulta("LAP1"));
    }

}
