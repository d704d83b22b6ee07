package com.teltatec.eqb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/server once per JVM, as a user would (java stubs/server/EqbServer.java PORT), and
 * points the app at it through the eqb.server property before ServerApi is first read. Its
 * console, where the SMS codes and captcha texts appear, goes to target/eqb-server.log.
 */
public final class TestServer {

    static final File LOG = new File("target/eqb-server.log");

    private TestServer() {
    }

    public static synchronized String start() throws Exception {
        String base = System.getProperty("eqb.server");
        if (base != null) {
            return base;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/EqbServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        base = "http://127.0.0.1:" + port + "/tax";
        for (int i = 0; i < 600 && !console().contains("EqbServer listening on " + base); i++) {
            Thread.sleep(50);
        }
        System.setProperty("eqb.server", base);
        return base;
    }

    public static String console() {
        try {
            return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The last word of the server's last console line that starts with prefix, e.g. "sms 13800000002". */
    public static String lastCode(String prefix) throws IOException {
        List<String> lines = Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(prefix + " ")) {
                return lines.get(i).substring(prefix.length() + 1);
            }
        }
        throw new AssertionError("no console line " + prefix);
    }

    /** A request as the app sends it, for setting an account's state before a job's test. */
    public static String call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("eqb.server") + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try {
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    public static byte[] bytes(String url) throws IOException {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Posts the signing page's form, as the WebView would, and gives where it redirects. */
    public static String redirect(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().close();
        try {
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    public static String login(String phone, String password) throws Exception {
        String reply = call("POST", "/u/user/login", "", "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}");
        return new org.json.JSONObject(reply).getJSONObject("data").getString("accessToken");
    }

    /**
     * Moves an account through the first done steps on the server, as the app's screens would:
     * 1 signs the agreement, 2 also passes the real-name check, 3 also the video check.
     */
    public static void doSteps(String token, int done) throws Exception {
        if (done >= 1) {
            redirect(new org.json.JSONObject(call("GET", "/u/user/getSignUrl", token, null)).getString("data"));
        }
        if (done >= 2) {
            upload(token, "front", "src/main/res/mipmap-xhdpi/shenfenzheng.png");
            upload(token, "back", "src/main/res/mipmap-xhdpi/shenfenzheng_down.png");
            call("POST", "/u/auth/realNameAuth", token, "{}");
        }
        if (done >= 3) {
            upload(token, "video", "src/main/assets/laoguo.mp4");
            call("POST", "/u/auth/faceAuth", token, "{}");
        }
    }

    static void upload(String token, String type, String file) throws Exception {
        String data = java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(new File(file).toPath()));
        call("POST", "/u/auth/upload", token, "{\"type\":\"" + type + "\",\"file\":\"" + data + "\"}");
    }

    /** True once the app has no request in flight, so every reply has been handed on. */
    public static boolean quiet() {
        okhttp3.Dispatcher dispatcher = RequstOkHttp.getInstance().okHttpClient.dispatcher();
        return dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0;
    }

    /** Runs the main looper until condition holds; OkHttp answers on its own threads meanwhile. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached in time");
    }
}
