/*
 * Stand-in for the app's HTTP API (the server at ServerApi.SERVER_HOST), and for its SMS gateway: the SMS codes
 * and captcha texts it "sends" are printed on its console. JDK only; it listens on 127.0.0.1 alone.
 *
 *   java stubs/server/EqbServer.java [port] [version id] [force update 0|1]
 *
 * Accounts come from stubs/server/accounts.tsv (run from the project's root); tokens, codes, uploads and the four
 * statuses live in memory. Point the app at it with -Deqb.server=http://127.0.0.1:<port>/tax.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class EqbServer {

    static final String OK_PAGE = "https://www.portal.example/tax/eqb/ok";
    static final SecureRandom RANDOM = new SecureRandom();

    static class Account {
        String phone, idCard, idMd5, name, password;
        List<String[]> projects = new ArrayList<>();
        int realNameStatus, videoStatus, contractStatus;
        String licenseStatus = "", errorInfo = "";
        byte[] front, back, video;
        String smsCode, resetCode, userPriKey;
    }

    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> tokens = new ConcurrentHashMap<>();
    final Map<String, String> captchas = new ConcurrentHashMap<>();
    final Map<String, Account> signTickets = new ConcurrentHashMap<>();
    final KeyPair platform;
    final int versionId;
    final String forceUpdate;
    String base;

    EqbServer(Path accountsFile, int versionId, String forceUpdate) throws Exception {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            Account a = new Account();
            a.phone = f[0];
            a.idCard = f[1];
            a.idMd5 = md5(f[1]);
            a.name = f[2];
            a.password = f[3];
            if (f.length > 4 && !f[4].isEmpty()) {
                for (String p : f[4].split(";")) {
                    a.projects.add(p.split("\\|", -1));
                }
            }
            accounts.add(a);
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        platform = gen.generateKeyPair();
        this.versionId = versionId;
        this.forceUpdate = forceUpdate;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EqbServer server = new EqbServer(Path.of("stubs", "server", "accounts.tsv"),
                args.length > 1 ? Integer.parseInt(args[1]) : 2, args.length > 2 ? args[2] : "0");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/tax";
        http.createContext("/tax/", server::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("EqbServer listening on " + server.base);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/tax".length());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> json = parseJson(body);
            if (path.startsWith("/sign/")) {
                signPage(ex, path.substring("/sign/".length()));
                return;
            }
            if (path.equals("/code/randomVerifyCode")) {
                send(ex, 200, "image/png", captcha(query.get("codeKey")));
                return;
            }
            if (path.startsWith("/download/")) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
                return;
            }
            String token = ex.getRequestHeaders().getFirst("Authorization");
            Account me = token == null ? null : tokens.get(token);
            boolean open = path.equals("/u/user/login") || path.equals("/u/user/smsCheck") || path.equals("/u/user/resetPassword");
            if (me == null && !open && (path.startsWith("/u/") || path.startsWith("/c/"))) {
                reply(ex, 401, "登录已失效，请重新登录", null);
                return;
            }
            switch (path) {
                case "/u/user/login" -> login(ex, json);
                case "/code/smsByIdCard" -> smsByIdCard(ex, json);
                case "/u/user/smsCheck" -> smsCheck(ex, json);
                case "/u/user/resetPassword" -> resetPassword(ex, json);
                case "/u/user/getKey" -> {
                    synchronized (me) {
                        if (me.userPriKey == null) {
                            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                            gen.initialize(1024);
                            me.userPriKey = b64(gen.generateKeyPair().getPrivate().getEncoded());
                        }
                    }
                    reply(ex, 200, "成功", obj("userPriKey", me.userPriKey, "platformPubKey", b64(platform.getPublic().getEncoded())));
                }
                case "/u/user/getNewVersion" -> reply(ex, 200, "成功", "{\"id\":" + versionId + ",\"url\":" + str(base + "/download/eqb-" + versionId + ".apk")
                        + ",\"isForceUpdate\":" + str(forceUpdate) + ",\"remark\":" + str("发现新版本 " + versionId)
                        + ",\"des\":" + str("修复已知问题") + "}");
                case "/u/user/getStatus" -> reply(ex, 200, "成功", "{\"realNameStatus\":" + me.realNameStatus + ",\"videoStatus\":" + me.videoStatus
                        + ",\"contractStatus\":" + me.contractStatus + ",\"licenseStatus\":" + str(me.licenseStatus)
                        + ",\"errorInfo\":" + str(me.errorInfo) + "}");
                case "/c/paymentOrder/getPorjectAppPage" -> projects(ex, me, json);
                case "/u/user/getSignUrl" -> {
                    String ticket = UUID.randomUUID().toString();
                    signTickets.put(ticket, me);
                    reply(ex, 200, "成功", str(base + "/sign/" + ticket));
                }
                case "/u/user/openAgreement" -> envelope(ex, "成功", me.contractStatus == 1
                        ? inner(200, "成功", str(b64(agreementPdf(me))))
                        : inner(-1, "尚未签署协议", null));
                case "/u/user/openLicense" -> {
                    if ("1".equals(me.licenseStatus)) {
                        envelope(ex, "成功", inner(200, "成功", str(b64(licencePng(me)))));
                    } else {
                        envelope(ex, "执照尚未办理完成", inner(-1, "执照尚未办理完成", null));
                    }
                }
                case "/logout" -> {
                    if (token != null) {
                        tokens.remove(token);
                    }
                    reply(ex, 200, "退出成功", null);
                }
                case "/u/auth/upload" -> upload(ex, me, json);
                case "/u/auth/realNameAuth" -> realNameAuth(ex, me);
                case "/u/auth/faceAuth" -> faceAuth(ex, me);
                default -> reply(ex, 404, "没有这个接口", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "服务器错误：" + e, null);
        }
    }

    void login(HttpExchange ex, Map<String, String> json) throws IOException {
        String username = json.getOrDefault("username", "");
        for (Account a : accounts) {
            if ((a.phone.equals(username) || a.idMd5.equals(username)) && a.password.equals(json.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, a);
                reply(ex, 200, "登录成功", obj("accessToken", token));
                return;
            }
        }
        reply(ex, -1, "账号或密码错误", null);
    }

    void smsByIdCard(HttpExchange ex, Map<String, String> json) throws IOException {
        String key = json.getOrDefault("codeKey", "");
        String expected = captchas.get(key);
        if (expected == null || !expected.equalsIgnoreCase(json.getOrDefault("code", ""))) {
            captchas.remove(key);
            reply(ex, -1, "图形验证码错误", null);
            return;
        }
        Account a = byIdMd5(json.get("idCardNo"));
        if (a == null) {
            reply(ex, -5, "该身份证号未注册", null);
            return;
        }
        captchas.remove(key);
        a.smsCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        System.out.println("sms " + a.phone + " " + a.smsCode);
        reply(ex, 200, "验证码已发送", str(a.phone.substring(0, 3) + "****" + a.phone.substring(a.phone.length() - 4)));
    }

    void smsCheck(HttpExchange ex, Map<String, String> json) throws IOException {
        Account a = byIdMd5(json.get("idCardNo"));
        if (a == null || a.smsCode == null || !a.smsCode.equals(json.get("code"))) {
            reply(ex, -1, "短信验证码错误", null);
            return;
        }
        a.smsCode = null;
        a.resetCode = UUID.randomUUID().toString();
        reply(ex, 200, "验证成功", str(a.resetCode));
    }

    void resetPassword(HttpExchange ex, Map<String, String> json) throws IOException {
        Account a = byIdMd5(json.get("idCardNo"));
        String password = json.getOrDefault("password", "");
        if (a == null || a.resetCode == null || !a.resetCode.equals(json.get("code"))) {
            reply(ex, -1, "验证已失效，请重新获取验证码", null);
        } else if (password.isEmpty() || !password.equals(json.get("repeatPassword"))) {
            reply(ex, -1, "两次密码不一致", null);
        } else {
            a.password = password;
            a.resetCode = null;
            reply(ex, 200, "密码重置成功", null);
        }
    }

    void projects(HttpExchange ex, Account me, Map<String, String> json) throws IOException {
        int page = Integer.parseInt(json.getOrDefault("PageNum", "1"));
        int size = Integer.parseInt(json.getOrDefault("pageSize", "10"));
        StringBuilder records = new StringBuilder();
        for (int i = (page - 1) * size; i < Math.min(page * size, me.projects.size()); i++) {
            String[] p = me.projects.get(i);
            records.append(records.length() == 0 ? "" : ",")
                    .append(obj("companyName", p[0], "finishTime", p[1], "projectType", p[2], "projectName", p[3]));
        }
        reply(ex, 200, "成功", "{\"total\":" + me.projects.size() + ",\"records\":[" + records + "]}");
    }

    void upload(HttpExchange ex, Account me, Map<String, String> json) throws IOException {
        byte[] file = Base64.getDecoder().decode(json.getOrDefault("file", ""));
        if (file.length == 0) {
            reply(ex, -1, "文件为空", null);
            return;
        }
        switch (json.getOrDefault("type", "")) {
            case "front" -> me.front = file;
            case "back" -> me.back = file;
            case "video" -> me.video = file;
            default -> {
                reply(ex, -1, "未知的文件类型", null);
                return;
            }
        }
        reply(ex, 200, "上传成功", null);
    }

    void realNameAuth(HttpExchange ex, Account me) throws IOException {
        String reason = me.front == null || me.back == null ? "身份证正反面未上传完整"
                : ImageIO.read(new ByteArrayInputStream(me.front)) == null || ImageIO.read(new ByteArrayInputStream(me.back)) == null
                ? "身份证照片无法识别" : null;
        if (reason != null) {
            me.errorInfo = reason;
            reply(ex, -1, "实名认证失败", str(reason));
            return;
        }
        me.realNameStatus = 1;
        me.errorInfo = "";
        reply(ex, 200, "实名认证成功", null);
    }

    void faceAuth(HttpExchange ex, Account me) throws IOException {
        if (me.video == null) {
            me.errorInfo = "未上传认证视频";
            reply(ex, -1, "视频认证失败", str(me.errorInfo));
            return;
        }
        me.videoStatus = 1;
        me.licenseStatus = "1";
        me.errorInfo = "";
        reply(ex, 200, "视频认证成功", null);
    }

    /** The signing page: GET shows the form, POST signs and sends the browser to the portal's ok page. */
    void signPage(HttpExchange ex, String ticket) throws IOException {
        Account a = signTickets.get(ticket);
        if (a == null) {
            send(ex, 404, "text/html; charset=utf-8", "<p>链接已失效</p>".getBytes(StandardCharsets.UTF_8));
        } else if (ex.getRequestMethod().equals("POST")) {
            signTickets.remove(ticket);
            a.contractStatus = 1;
            ex.getResponseHeaders().add("Location", OK_PAGE);
            send(ex, 302, "text/html; charset=utf-8", new byte[0]);
        } else {
            String html = "<html><body><h3>服务协议</h3><p>" + a.name + "（" + a.idCard + "）</p>"
                    + "<form method=\"post\"><button type=\"submit\">签署</button></form></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    byte[] captcha(String key) throws IOException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        captchas.put(key == null ? "" : key, text.toString());
        System.out.println("captcha " + key + " " + text);
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0x1565C0));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(text.toString(), 16, 30);
        g.dispose();
        return png(img);
    }

    byte[] licencePng(Account a) throws IOException {
        BufferedImage img = new BufferedImage(480, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFFF8E1));
        g.fillRect(0, 0, 480, 300);
        g.setColor(new Color(0xB71C1C));
        g.drawRect(10, 10, 459, 279);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("LICENCE", 180, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("Name: " + a.name, 40, 130);
        g.drawString("ID: " + a.idCard, 40, 170);
        g.drawString("Phone: " + a.phone, 40, 210);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF of the agreement, made from the account. */
    static byte[] agreementPdf(Account a) {
        String text = "BT /F1 16 Tf 72 760 Td (Service Agreement) Tj 0 -32 Td /F1 12 Tf (Name: " + pdfText(a.name)
                + ") Tj 0 -20 Td (ID: " + a.idCard + ") Tj 0 -20 Td (Contract status: " + a.contractStatus + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** The package file that getNewVersion names: a small archive made here. */
    byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            // The archive holds only this text entry, with no AndroidManifest.xml or signature, so
            // unlike a real APK, the installer Android opens for it will not install it.
            zip.write(("eqb version " + versionId + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The reply of openAgreement and openLicense: inner JSON under a fresh AES key that the platform private key wraps. */
    void envelope(HttpExchange ex, String msg, String innerJson) throws Exception {
        StringBuilder aesKey = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            aesKey.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(62)));
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, platform.getPrivate());
        byte[] keyBytes = aesKey.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        for (int i = 0; i < keyBytes.length; i += 245) {
            wrapped.write(rsa.doFinal(keyBytes, i, Math.min(245, keyBytes.length - i)));
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        String data = b64(aes.doFinal(innerJson.getBytes(StandardCharsets.UTF_8)));
        byte[] out = ("{\"code\":200,\"msg\":" + str(msg) + ",\"key\":" + str(b64(wrapped.toByteArray())) + ",\"data\":" + str(data) + "}")
                .getBytes(StandardCharsets.UTF_8);
        send(ex, 200, "application/json; charset=utf-8", out);
    }

    static String inner(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + str(msg) + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    static void reply(HttpExchange ex, int code, String msg, String data) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", inner(code, msg, data).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    Account byIdMd5(String idMd5) {
        for (Account a : accounts) {
            if (a.idMd5.equals(idMd5)) {
                return a;
            }
        }
        return null;
    }

    static String md5(String s) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** A JSON object of string fields, from name, value, name, value... */
    static String obj(String... nameValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < nameValues.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(str(nameValues[i])).append(':').append(str(nameValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    /** The fields of the app's flat JSON bodies, each as a string. */
    static Map<String, String> parseJson(String body) {
        Map<String, String> map = new HashMap<>();
        int[] at = {body.indexOf('"')};
        while (at[0] >= 0 && at[0] < body.length()) {
            String name = readString(body, at);
            at[0] = body.indexOf(':', at[0]) + 1;
            while (Character.isWhitespace(body.charAt(at[0]))) {
                at[0]++;
            }
            if (body.charAt(at[0]) == '"') {
                map.put(name, readString(body, at));
            } else {
                int end = at[0];
                while (end < body.length() && ",}".indexOf(body.charAt(end)) < 0) {
                    end++;
                }
                map.put(name, body.substring(at[0], end).trim());
                at[0] = end;
            }
            at[0] = body.indexOf('"', at[0]);
        }
        return map;
    }

    /** The JSON string that starts at at[0], unescaped; at[0] moves past it. */
    static String readString(String s, int[] at) {
        StringBuilder sb = new StringBuilder();
        int i = at[0] + 1;
        for (char c = s.charAt(i); c != '"'; c = s.charAt(++i)) {
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> sb.append(e);
            }
        }
        at[0] = i + 1;
        return sb.toString();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
