// Stands in for the customer server the app talks to (see SERVER.md): login and sync, version check,
// patient lookup, password reset, the chunked upload of encrypted cases, the cases portal and plain files.
// It works from the JSON files of its data directory and keeps what the app sends in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.mindrot.jbcrypt.BCrypt;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CustomerServer {

    /** Bytes asked for in one upload chunk (tests may lower it to get several chunks). */
    public static int CHUNK = 64 * 1024;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The signing id the app writes: name (username/id) &lt;email&gt;. */
    private static final Pattern SIGNING_ID = Pattern.compile("\\(([^()]*)/(\\d+)\\) <[^<>]*>$");

    /** An upload that was received, decrypted and verified. */
    public static class Case {
        public final int id;
        public final String username;
        /** The zip entries in their order: answers.json and the attached files. */
        public final Map<String, byte[]> entries;

        Case(int id, String username, Map<String, byte[]> entries) {
            this.id = id;
            this.username = username;
            this.entries = entries;
        }

        public String answers() {
            return new String(entries.get("answers.json"), UTF_8);
        }
    }

    static class User {
        int id;
        String username, name, email, password;
        JsonObject groups, facilities;
        transient String hash, privateKey, privateKeyIv;
        transient KeyPair keys;
    }

    private static class Upload {
        byte[] data;
        int received;
        boolean finished;
    }

    private final File dataDir;
    private final User[] users;
    private final JsonArray questionnaires, patients, resources;
    private String latestVersion;
    private final String smsNumber;
    private final KeyPair serverKeys;
    private final File casesDir;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Case> cases = Collections.synchronizedList(new ArrayList<>());
    private final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, String> lastSyncParams = Collections.emptyMap();
    private volatile String lastFileRequest;
    private HttpServer server;

    /** Reads the data files, hashes the passwords and makes the RSA keys of the users and the server. */
    public CustomerServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        users = GSON.fromJson(read("users.json"), User[].class);
        questionnaires = JsonParser.parseString(read("questionnaires.json")).getAsJsonArray();
        patients = JsonParser.parseString(read("patients.json")).getAsJsonArray();
        JsonObject settings = JsonParser.parseString(read("server.json")).getAsJsonObject();
        resources = settings.getAsJsonArray("resources");
        latestVersion = settings.get("latest_version").getAsString();
        smsNumber = settings.get("sms_number").getAsString();

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        serverKeys = gen.generateKeyPair();
        gen.initialize(1024); // the users' signing keys: shorter, for a quicker start
        SecureRandom random = new SecureRandom();
        for (User u : users) {
            u.hash = BCrypt.hashpw(u.password, BCrypt.gensalt());
            u.keys = gen.generateKeyPair();
            // The app decrypts the key PEM with AES-128/CBC, key = first 16 bytes of SHA-1(password)
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(u.password.getBytes(UTF_8)), 16);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            u.privateKey = Base64.getEncoder().encodeToString(aes.doFinal(pem(u.keys.getPrivate()).getBytes(UTF_8)));
            u.privateKeyIv = Base64.getEncoder().encodeToString(iv);
        }
        casesDir = Files.createTempDirectory("stub-cases").toFile();
    }

    public static void main(String[] args) throws Exception {
        CustomerServer s = new CustomerServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Customer server at " + s.getBaseUrl() + " (customer ID 127.0.0.1:" + s.getPort()
                + "), cases saved in " + s.casesDir);
        Thread.currentThread().join();
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The login names of the known users for whom a password reset was asked, in order. */
    public List<String> getPasswordResets() {
        return passwordResets;
    }

    /** The cases received so far, in order. */
    public List<Case> getCases() {
        return cases;
    }

    /** The form parameters of the last successful sync (format_version, key, username...). */
    public Map<String, String> getLastSyncParams() {
        return lastSyncParams;
    }

    /** The last request for a plain file: method, path and form, e.g. "POST /files/a.pdf {email=.., password=..}". */
    public String getLastFileRequest() {
        return lastFileRequest;
    }

    public synchronized void setQuestionnaireTitle(int id, String title) {
        for (JsonElement q : questionnaires) {
            if (q.getAsJsonObject().get("id").getAsInt() == id) {
                q.getAsJsonObject().addProperty("title", title);
            }
        }
    }

    /** Adds a questionnaire, written as in questionnaires.json, to the sync. */
    public synchronized void addQuestionnaire(String json) {
        questionnaires.add(JsonParser.parseString(json));
    }

    /** Takes the questionnaire with this id out of the sync. */
    public synchronized void removeQuestionnaire(int id) {
        questionnaires.asList().removeIf(q -> q.getAsJsonObject().get("id").getAsInt() == id);
    }

    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** Adds a resource URL to the sync; "{base}" in it stands for the base URL. */
    public synchronized void addResource(String url) {
        resources.add(url);
    }

    /** Takes a resource URL added by addResource out of the sync again. */
    public synchronized void removeResource(String url) {
        resources.remove(new JsonPrimitive(url));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), UTF_8);
    }

    private static String pem(Object key) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(out)) {
            w.writeObject(key);
        }
        return out.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                form.putAll(parseForm(new String(body, UTF_8)));
            }
            String[] p = path.substring(1).split("/");
            if (path.equals("/api/sync")) {
                json(ex, sync(form));
            } else if (path.equals("/api/latest_version")) {
                JsonObject data = new JsonObject();
                data.addProperty("latest_version", latestVersion);
                JsonObject r = new JsonObject();
                r.addProperty("success", true);
                r.add("data", data);
                json(ex, r);
            } else if (path.startsWith("/api/get_patient/") && p.length == 4) {
                json(ex, patient(p[2], p[3], form));
            } else if (path.equals("/home/sendpassword")) {
                json(ex, sendPassword(form.get("email")));
            } else if (path.startsWith("/api/upload/") && (p.length == 3 || p.length == 4)) {
                json(ex, upload(ex.getRequestMethod(), p[2], p.length == 4 ? p[3] : null, body));
            } else if (path.equals("/a/home/mobileLogin")) {
                portal(ex, form);
            } else if (path.startsWith("/a/cases/") && p.length == 4) {
                caseFile(ex, p[2], p[3], form);
            } else if (path.startsWith("/server/url/")) {
                JsonObject r = new JsonObject();
                r.addProperty("url", "{base}");
                json(ex, r);
            } else if (path.startsWith("/files/")) {
                lastFileRequest = ex.getRequestMethod() + " " + path + " " + form;
                File files = new File(dataDir, "files");
                File f = new File(files, path.substring("/files/".length()));
                if (f.isFile() && f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
                    send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                form.put(URLDecoder.decode(k, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void json(HttpExchange ex, JsonObject r) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(r).replace("{base}", getBaseUrl()).getBytes(UTF_8));
    }

    private static JsonObject error(String text) {
        JsonObject r = new JsonObject();
        r.addProperty("error", text);
        return r;
    }

    private static JsonObject status(String status) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        return r;
    }

    /** The user with this user name or e-mail address, or null. */
    private User find(String login) {
        for (User u : users) {
            if (login != null && (u.username.equals(login.trim()) || u.email.equalsIgnoreCase(login.trim()))) {
                return u;
            }
        }
        return null;
    }

    private User login(String login, String password) {
        User u = find(login);
        return u != null && password != null && BCrypt.checkpw(password, u.hash) ? u : null;
    }

    private JsonObject loginError(String login) {
        return error(find(login) == null ? "Unknown user or e-mail address" : "Incorrect Password");
    }

    private synchronized JsonObject sync(Map<String, String> form) throws IOException {
        User me = login(form.get("username"), form.get("password"));
        if (me == null) {
            return loginError(form.get("username"));
        }
        lastSyncParams = Collections.unmodifiableMap(form);
        JsonArray userList = new JsonArray();
        for (User u : users) {
            JsonObject j = new JsonObject();
            j.addProperty("id", u.id);
            j.addProperty("username", u.username);
            j.addProperty("name", u.name);
            j.addProperty("email", u.email);
            j.addProperty("password", u.hash);
            j.addProperty("private_key", u.privateKey);
            j.addProperty("private_key_iv", u.privateKeyIv);
            j.add("groups", u.groups);
            j.add("facilities", u.facilities);
            userList.add(j);
        }
        // A user gets the questionnaires of his groups
        JsonArray mine = new JsonArray();
        for (JsonElement q : questionnaires) {
            if (me.groups.has(q.getAsJsonObject().get("group_id").getAsString())) {
                mine.add(q);
            }
        }
        JsonObject res = new JsonObject();
        for (JsonElement url : resources) {
            res.addProperty(url.getAsString(), true);
        }
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.add("users", userList);
        r.add("questionnaires", mine);
        r.add("resources", res);
        r.addProperty("public_key", pem(serverKeys.getPublic()));
        return r;
    }

    private JsonObject patient(String facility, String patientId, Map<String, String> form) {
        if (login(form.get("email"), form.get("password")) == null) {
            return loginError(form.get("email"));
        }
        JsonObject fields = new JsonObject();
        for (JsonElement e : patients) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("facility_id").getAsString().equals(facility) && p.get("patient_id").getAsString().equals(patientId)) {
                fields = p.getAsJsonObject("patient_fields");
            }
        }
        JsonObject data = new JsonObject();
        data.add("patient_fields", fields);
        JsonObject r = new JsonObject();
        r.add("data", data);
        return r;
    }

    private JsonObject sendPassword(String login) {
        if (find(login) == null) {
            return error("Unknown user or e-mail address");
        }
        passwordResets.add(login);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        return r;
    }

    /**
     * A POST without chunk starts an upload of {"size": n}; a GET asks where it stands; a POST of a
     * chunk brings the bytes asked for last. The answer asks for the next chunk, or tells that the
     * file is finished (read and kept) or corrupt (dropped).
     */
    private synchronized JsonObject upload(String method, String uuid, String chunk, byte[] body) {
        Upload up = uploads.get(uuid);
        if (chunk == null && method.equals("POST") && (up == null || !up.finished)) {
            int size = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().get("size").getAsInt();
            up = new Upload();
            up.data = new byte[Math.max(size, 0)];
            uploads.put(uuid, up);
        }
        if (up == null) {
            return status("corrupt");
        }
        if (up.finished) {
            return status("finished");
        }
        int end = Math.min(up.received + CHUNK, up.data.length);
        if (chunk != null && chunk.equals(String.valueOf(up.received / CHUNK)) && body.length == end - up.received) {
            System.arraycopy(body, 0, up.data, up.received, body.length);
            up.received = end;
            end = Math.min(up.received + CHUNK, up.data.length);
        }
        if (up.received < up.data.length) {
            JsonObject r = status("pending");
            r.addProperty("chunk", String.valueOf(up.received / CHUNK));
            r.addProperty("percent", (int) (100L * up.received / up.data.length));
            r.addProperty("start", up.received);
            r.addProperty("end", end);
            return r;
        }
        Case c = readCase(up.data, cases.size() + 1);
        if (c == null) {
            uploads.remove(uuid);
            return status("corrupt");
        }
        up.finished = true;
        up.data = null;
        cases.add(c);
        return status("finished");
    }

    /**
     * Reads a case file as PackedEncryptedOutput writes it: int length, RSA block with the AES key and
     * IV, then AES over zip + signing id + its length + signature + its length. Null if it does not
     * decrypt, its signer is unknown or the signature is wrong.
     */
    private Case readCase(byte[] file, int id) {
        try {
            int n = ByteBuffer.wrap(file).getInt();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
            byte[] keyIv = rsa.doFinal(file, 4, n);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 16, "AES"), new IvParameterSpec(keyIv, 16, 16));
            byte[] plain = aes.doFinal(file, 4 + n, file.length - 4 - n);

            ByteBuffer b = ByteBuffer.wrap(plain);
            int sigStart = plain.length - 4 - b.getInt(plain.length - 4);
            int idStart = sigStart - 4 - b.getInt(sigStart - 4);
            Matcher m = SIGNING_ID.matcher(new String(plain, idStart, sigStart - 4 - idStart, UTF_8));
            User signer = m.find() ? find(m.group(1)) : null;
            if (signer == null || signer.id != Integer.parseInt(m.group(2))) {
                return null;
            }
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(signer.keys.getPublic());
            sig.update(plain, 0, idStart);
            if (!sig.verify(plain, sigStart, plain.length - 4 - sigStart)) {
                return null;
            }

            Map<String, byte[]> entries = new LinkedHashMap<>();
            File dir = new File(casesDir, String.valueOf(id));
            dir.mkdirs();
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(plain, 0, idStart));
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), zip.readAllBytes());
                Files.write(new File(dir, new File(e.getName()).getName()).toPath(), entries.get(e.getName()));
            }
            return entries.containsKey("answers.json") ? new Case(id, signer.username, entries) : null;
        } catch (Exception e) {
            System.err.println("CustomerServer: unreadable case file: " + e);
            return null;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The cases page: the cases this user uploaded, with the links the app catches. */
    private void portal(HttpExchange ex, Map<String, String> form) throws IOException {
        User me = login(form.get("email"), form.get("password"));
        if (me == null) {
            send(ex, 403, "text/html; charset=utf-8", "<html><body><p>Login failed.</p></body></html>".getBytes(UTF_8));
            return;
        }
        String session = UUID.randomUUID().toString();
        synchronized (sessions) {
            sessions.put(session, me);
        }
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        StringBuilder rows = new StringBuilder();
        synchronized (cases) {
            for (Case c : cases) {
                if (!c.username.equals(me.username)) {
                    continue;
                }
                JsonObject a = JsonParser.parseString(c.answers()).getAsJsonObject();
                String patient = a.has("patient_id") ? a.get("patient_id").getAsString() : "";
                String title = a.has("title") ? a.get("title").getAsString() : "";
                rows.append("<tr class='case' data-patient=\"").append(esc(patient.toLowerCase())).append("\"><td>")
                        .append(c.id).append("</td><td>").append(esc(patient)).append("</td><td>").append(esc(title))
                        .append("</td><td><a href=\"ralbelor:///followup/").append(c.id).append('/')
                        .append(URLEncoder.encode(patient, UTF_8).replace("+", "%20")).append("\">Follow up</a></td><td>");
                for (String name : c.entries.keySet()) {
                    rows.append("<a href=\"{base}a/cases/").append(c.id).append('/').append(esc(name)).append("\">")
                            .append(esc(name)).append("</a> ");
                }
                rows.append("</td></tr>\n");
            }
        }
        String html = "<html><head><title>Cases</title><script>\n"
                + "function filterCases() {\n"
                + "  var q = document.getElementById('search').value.toLowerCase();\n"
                + "  var rows = document.getElementsByClassName('case');\n"
                + "  for (var i = 0; i < rows.length; i++)\n"
                + "    rows[i].style.display = rows[i].getAttribute('data-patient').indexOf(q) >= 0 ? '' : 'none';\n"
                + "}\n"
                + "var mobileInterface = { updateSearchBox: function(text) {\n"
                + "  document.getElementById('search').value = text; filterCases(); } };\n"
                + "</script></head><body>\n"
                + "<h1>Cases of " + esc(me.name) + "</h1>\n"
                + "<p><input id='search' type='search' placeholder='Patient ID' oninput='filterCases()'>\n"
                + "<a href='ralbelor:///scan_qrcode'>Scan a QR code</a></p>\n"
                + "<table>\n<tr><th>Case</th><th>Patient</th><th>Questionnaire</th><th></th><th>Files</th></tr>\n"
                + rows + "</table>\n"
                + "<p><a href='ralbelor:///sms/" + esc(smsNumber) + "'>Text the help desk</a> | "
                + "<a href='ralbelor:///logout'>Log out</a></p>\n</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", html.replace("{base}", getBaseUrl()).getBytes(UTF_8));
    }

    /** A file of a case, for its uploader: by the portal's session cookie or by POSTed email and password. */
    private void caseFile(HttpExchange ex, String caseId, String name, Map<String, String> form) throws IOException {
        User me = login(form.get("email"), form.get("password"));
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("session=([\\w-]+)").matcher(cookie != null ? cookie : "");
        if (me == null && m.find()) {
            synchronized (sessions) {
                me = sessions.get(m.group(1));
            }
        }
        byte[] data = null;
        synchronized (cases) {
            for (Case c : cases) {
                if (me != null && c.username.equals(me.username) && String.valueOf(c.id).equals(caseId)) {
                    data = c.entries.get(name);
                }
            }
        }
        if (data == null) {
            send(ex, me == null ? 403 : 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(ex, 200, contentType(name), data);
    }
}
