package br.com.elnonix.localdock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job through the HTTP service as Main starts it; user.home is target/home (see the root pom)
class LocalDockTest {

    static String base;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            Config.getInstance().setString("PORT", "" + socket.getLocalPort());
        }
        Main.main(new String[0]);
        base = "http://localhost:" + Config.getString("PORT") + "/";
    }

    static HttpResponse<String> call(String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (form != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(form)).header("Content-Type", "application/x-www-form-urlencoded");
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String path) throws Exception {
        HttpResponse<String> response = call(path, null);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    static Properties savedConfig() throws Exception {
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(Config.DOCK_CONFIG_FILE)) {
            saved.load(in);
        }
        return saved;
    }

    @Test
    void installKeyIsMadeOnceAndKept() throws Exception {
        String key = get("GetId").trim();
        assertEquals(key, get("GetId").trim());
        assertEquals(key, savedConfig().getProperty("INSTALL_KEY"));
    }

    @Test
    void buildPathIsSetReadAndListed() throws Exception {
        get("SetBuildPath?build_id=b1&path=" + dir);
        assertEquals(dir.toString(), get("GetBuildPath?build_id=b1").trim());
        assertTrue(get("GetBuilds").contains("BUILD_b1 = " + dir));
        assertEquals(dir.toString(), savedConfig().getProperty("BUILD_b1"));
    }

    @Test
    void setBuildPathNeedsBuildIdAndPath() throws Exception {
        HttpResponse<String> response = call("SetBuildPath?path=" + dir, null);
        assertEquals(500, response.statusCode());
        assertEquals("Parameter build_id is required!", response.body());
        assertEquals("Parameter path is required!", call("SetBuildPath?build_id=b1", null).body());
        assertEquals(404, call("NoSuchService", null).statusCode());
    }

    @Test
    void infoShowsKeyActiveBuildAndPaths() throws Exception {
        get("SetBuildPath?build_id=b2&path=" + dir);
        String info = get("GetInfo");
        assertTrue(info.contains("Config file = " + Config.DOCK_CONFIG_FILE));
        assertTrue(info.contains("Instalation license = " + get("GetId").trim()));
        assertTrue(info.contains("Active Build = b2"));
        assertTrue(info.contains("Local path = " + dir + "/"));
        assertTrue(info.contains("<li>BUILD_b2 = " + dir + "</li>"));
    }

    @Test
    void sleepWaits() throws Exception {
        long start = System.currentTimeMillis();
        get("Sleep?t=300");
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    void sshRunsTheConfiguredCommand() throws Exception {
        Config.getInstance().setString("SSH_COMMAND", "touch " + dir + "/${login}@${ip}:${porta}");
        get("Ssh?ip=localhost&porta=2222&login=joe&senha=secret");
        File made = dir.resolve("joe@localhost:2222").toFile();
        for (int i = 0; i < 50 && !made.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(made.exists());
    }

    @Test
    void logsAreListedAndShown() throws Exception {
        get("SetBuildPath?build_id=logged&path=" + dir);
        Matcher link = Pattern.compile("<a href='GetLog\\?log=(\\d{8}-\\d{6}\\.log)'>").matcher(get("GetLogs"));
        assertTrue(link.find());
        assertTrue(get("GetLog?log=" + link.group(1)).contains("Path set to " + dir));
    }

    @Test
    void printersAreAddedListedAndDeleted() throws Exception {
        String form = get("PrintersAdd?url=http://erp/app&printer=Fiscal&token=t1");
        assertTrue(form.contains("name=\"printer\" value=\"Fiscal\" readonly"));
        assertTrue(form.contains("<option>file:</option>"));

        String printer = "url=http://erp/app&printer=Fiscal&token=t1&local=";
        assertTrue(call("PrintersAddConnect", printer + "file:").body().contains("name=\"complement\" value=\"/tmp/print/${pid}.prn\""));
        assertTrue(call("PrintersAddConnect", printer + "cmd:").body().contains("Linha de comando"));

        String list = call("PrintersAddConnect", printer + "file:&complement=" + dir + "/fiscal.prn").body();
        assertTrue(list.contains("<td>http://erp/app</td><td>Fiscal</td><td>file:" + dir + "/fiscal.prn</td>"));
        Matcher delete = Pattern.compile("PrintersDelete\\?key=(PRINTER_[^\"]+)").matcher(list);
        assertTrue(delete.find());
        assertTrue(savedConfig().getProperty(delete.group(1)).startsWith("http://erp/app\tFiscal\tfile:"));
        assertTrue(get("Printers").contains(delete.group()));

        assertFalse(get(delete.group()).contains(delete.group(1)));
        assertFalse(savedConfig().containsKey(delete.group(1)));
    }

}
