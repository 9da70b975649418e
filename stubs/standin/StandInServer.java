/*
 * A local stand-in, for runs and tests on this machine, for the web services that the app's backup
 * and PIN-reset jobs call: Dropbox's API v2 (api.dropboxapi.com, content.dropboxapi.com), its token
 * endpoint and sign-in page (www.dropbox.com), Google Drive v3 (www.googleapis.com) and the PIN-reset
 * mailer (pinreset.example). One HTTPS server on 127.0.0.1:443 answers for all of them; clients reach
 * it through the hosts file, trust store and Dropbox SDK trust roots that scripts/standin-certs.sh
 * makes. Its state is kept in files under the data folder:
 *   dropbox/files/<account>/...    each Dropbox account's files
 *   dropbox/tokens/, dropbox/codes/ issued tokens and sign-in codes
 *   drive/<account>/<id>, <id>.json each Drive file's content and its resource; uploads/ open uploads
 *   outbox/*.eml                   the mails sent
 * The sign-in page approves at once, as this machine's user.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String KEY = "standin.server";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final long TOKEN_SECONDS = 14400;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    private final File dir;
    private final HttpServer server;

    private StandInServer(File dir, HttpServer server) {
        this.dir = dir;
        this.server = server;
    }

    /**
     * Starts the server on 127.0.0.1:443 with the key store named by the standin.keystore property,
     * or hands back the one already running in this JVM (then with the data folder it uses).
     */
    public static StandInServer start(File dataDir) throws Exception {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(KEY);
            if (running instanceof HttpServer)
                return new StandInServer(new File(System.getProperty(KEY + ".dir")), (HttpServer) running);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            StandInServer s = new StandInServer(dataDir.getAbsoluteFile(), https);
            https.createContext("/", s::handle);
            https.start();
            System.getProperties().put(KEY, https);
            System.setProperty(KEY + ".dir", s.dir.getPath());
            return s;
        }
    }

    public void stop() {
        synchronized (System.getProperties()) {
            server.stop(0);
            System.getProperties().remove(KEY);
            System.getProperties().remove(KEY + ".dir");
        }
    }

    public File dataDir() {
        return dir;
    }

    public File outbox() {
        return new File(dir, "outbox");
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(new File(args.length > 0 ? args[0] : "target/standin/data"));
        System.out.println("Stand-in serving on https://127.0.0.1:443, data in " + s.dir);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/2/")) dropbox(x, path.substring(3));
            else if (path.equals("/oauth2/token")) dropboxToken(x);
            else if (path.equals("/1/connect")) dropboxSignIn(x);
            else if (path.matches("/(upload/)?drive/v3/files(/.*)?")) drive(x, path);
            else if (path.equals("/webserver/sticky_pin_reset.php")) pinReset(x);
            else send(x, 404, "text/plain", "Not found: " + path);
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    // ---- Dropbox ----

    private void dropbox(HttpExchange x, String route) throws IOException {
        Properties token = load(stateFile("dropbox/tokens", bearer(x, "Bearer ")));
        String tag = token == null || !"access".equals(token.getProperty("kind")) ? "invalid_access_token"
                : Long.parseLong(token.getProperty("expires")) < System.currentTimeMillis() ? "expired_access_token" : null;
        if (tag != null) {
            json(x, 401, map("error_summary", tag + "/", "error", map(".tag", tag)));
            return;
        }
        String account = token.getProperty("account");
        File root = new File(dir, "dropbox/files/" + enc(account));
        root.mkdirs();
        byte[] body = readAll(x);
        String argText = route.equals("files/upload") || route.equals("files/download")
                ? x.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
        JsonElement arg = JsonParser.parseString(argText == null ? "null" : argText);
        File f = arg.isJsonObject() && arg.getAsJsonObject().has("path")
                ? dropboxFile(root, arg.getAsJsonObject().get("path").getAsString()) : root;
        if (f == null) {
            send(x, 400, "text/plain", "Error in call to API function \"" + route + "\": malformed path");
            return;
        }
        switch (route) {
            case "users/get_current_account":
                // The account's details are made from the local account name and a hash of it (an
                // email at localhost, a basic account), not taken from any real Dropbox account.
                String nsid = s256(account).substring(0, 10);
                json(x, 200, map("account_id", accountId(account),
                        "name", map("given_name", account, "surname", "", "familiar_name", account,
                                "display_name", account, "abbreviated_name", account.substring(0, 1).toUpperCase(Locale.ROOT)),
                        "email", account + "@localhost", "email_verified", true, "disabled", false, "locale", "en",
                        "referral_link", "https://www.dropbox.com/referrals/" + nsid, "is_paired", false,
                        "account_type", map(".tag", "basic"),
                        "root_info", map(".tag", "user", "root_namespace_id", nsid, "home_namespace_id", nsid)));
                break;
            case "auth/token/revoke":
                stateFile("dropbox/tokens", bearer(x, "Bearer ")).delete();
                File refresh = stateFile("dropbox/tokens", token.getProperty("refresh"));
                if (refresh != null) refresh.delete();
                json(x, 200, null);
                break;
            case "files/list_folder":
                if (!f.isDirectory()) {
                    dropboxError(x, "path", f.isFile() ? "not_folder" : "not_found");
                    break;
                }
                List<Object> entries = new ArrayList<>();
                File[] children = f.listFiles();
                Arrays.sort(children);
                for (File child : children) entries.add(dropboxMetadata(root, child));
                // Every child comes back in one page, sorted by name, with has_more false, and
                // arguments such as recursive are ignored; Dropbox may split a listing over pages
                // that list_folder/continue fetches, and that route falls to the unknown-function
                // 404 here.
                json(x, 200, map("entries", entries, "cursor", enc("cursor:" + dropboxPath(root, f)), "has_more", false));
                break;
            case "files/upload":
                JsonElement mode = arg.getAsJsonObject().get("mode");
                // Only mode overwrite is accepted; Dropbox also takes add, which is its default,
                // and update, so an upload that gives no mode gets a 400 here where Dropbox would
                // store it.
                if (f == root || mode == null || !"overwrite".equals(mode.isJsonObject() ? mode.getAsJsonObject().get(".tag").getAsString() : mode.getAsString())) {
                    send(x, 400, "text/plain", "Error in call to API function \"files/upload\": this stand-in keeps only mode overwrite");
                    break;
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                json(x, 200, dropboxMetadata(root, f));
                break;
            case "files/download":
                if (!f.isFile()) {
                    dropboxError(x, "path", "not_found");
                    break;
                }
                x.getResponseHeaders().set("Dropbox-API-Result", GSON.toJson(dropboxMetadata(root, f)));
                send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                break;
            case "files/delete":
                if (f == root || !f.exists()) {
                    dropboxError(x, "path_lookup", "not_found");
                    break;
                }
                Map<String, Object> metadata = dropboxMetadata(root, f);
                deleteTree(f);
                json(x, 200, metadata);
                break;
            default:
                send(x, 404, "text/plain", "Unknown API function: " + route);
        }
    }

    /** The account's file for a Dropbox path ("" is the root), or null for a malformed path. */
    private static File dropboxFile(File root, String path) {
        // Paths are lower-cased before use, so path_display ends up equal to path_lower; Dropbox
        // matches paths without regard to case too, but keeps in path_display the case a file was
        // given.
        String p = path.toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return root;
        if (!p.matches("(/[^/]+)+") || (p + "/").matches(".*/\\.{1,2}/.*")) return null;
        return new File(root, p.substring(1));
    }

    private static String dropboxPath(File root, File f) {
        return f.equals(root) ? "" : "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static Map<String, Object> dropboxMetadata(File root, File f) {
        String path = dropboxPath(root, f);
        Map<String, Object> m = map(".tag", f.isDirectory() ? "folder" : "file", "name", f.getName(),
                "id", "id:" + s256(path).substring(0, 22), "path_lower", path, "path_display", path);
        // File metadata here has no content_hash, which Dropbox gives for each file.
        if (f.isFile()) {
            String time = time(f.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", String.format("%09x", f.lastModified()));
            m.put("size", f.length());
            m.put("is_downloadable", true);
        }
        return m;
    }

    private static void dropboxError(HttpExchange x, String tag, String reason) throws IOException {
        json(x, 409, map("error_summary", tag + "/" + reason + "/", "error", map(".tag", tag, tag, map(".tag", reason))));
    }

    /** oauth2/token: a PKCE authorization code (once, with its code_verifier) or a refresh token for tokens. */
    private void dropboxToken(HttpExchange x) throws IOException {
        Map<String, String> form = form(new String(readAll(x), StandardCharsets.UTF_8));
        String client = form.get("client_id");
        boolean byCode = "authorization_code".equals(form.get("grant_type"));
        Properties grant;
        if (byCode) {
            File code = stateFile("dropbox/codes", form.get("code"));
            grant = load(code);
            if (grant != null) code.delete();
            String verifier = form.get("code_verifier");
            if (grant == null || verifier == null || !grant.getProperty("challenge").equals(s256(verifier))) grant = null;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = load(stateFile("dropbox/tokens", form.get("refresh_token")));
            if (grant != null && !"refresh".equals(grant.getProperty("kind"))) grant = null;
        } else {
            json(x, 400, map("error", "unsupported_grant_type", "error_description", "grant_type"));
            return;
        }
        if (grant == null || !grant.getProperty("client").equals(client)) {
            json(x, 400, map("error", "invalid_grant", "error_description", "code or refresh token unknown, used or not for this client"));
            return;
        }
        String account = grant.getProperty("account");
        // A refresh token is issued for every code, whatever token_access_type the sign-in asked
        // for; Dropbox issues one only for offline access.
        String refresh = byCode ? issue("dropbox/tokens", "kind", "refresh", "account", account, "client", client)
                : form.get("refresh_token");
        String access = issue("dropbox/tokens", "kind", "access", "account", account, "client", client, "refresh", refresh,
                "expires", String.valueOf(System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        Map<String, Object> answer = map("access_token", access, "token_type", "bearer", "expires_in", TOKEN_SECONDS);
        if (byCode) answer.putAll(map("refresh_token", refresh, "uid", account, "account_id", accountId(account)));
        json(x, 200, answer);
    }

    /** The sign-in page the SDK's AuthActivity opens: approves at once and sends the code back to the app. */
    private void dropboxSignIn(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        Map<String, String> extra = form(q.get("extra_query_params"));
        String key = q.get("k"), state = q.get("state"), challenge = extra.get("code_challenge");
        if (key == null || state == null || challenge == null || !"S256".equals(extra.get("code_challenge_method"))
                || !"code".equals(extra.get("response_type"))) {
            send(x, 400, "text/plain", "Bad sign-in request");
            return;
        }
        String account = System.getProperty("user.name");
        String code = issue("dropbox/codes", "client", key, "challenge", challenge, "account", account);
        x.getResponseHeaders().set("Location", "db-" + key + "://1/connect?oauth_token=" + enc("oauth2code:")
                + "&oauth_token_secret=" + code + "&uid=" + enc(account) + "&state=" + enc(state));
        send(x, 302, null, "");
    }

    // ---- Google Drive ----

    private void drive(HttpExchange x, String path) throws IOException {
        // Any bearer token with this prefix counts as valid, and whatever follows the prefix names
        // the account; Google checks a token before it serves a Drive call.
        String account = bearer(x, "Bearer standin-google-");
        if (account == null || account.matches("\\.*")) {
            driveError(x, 401, "authError", "Invalid Credentials");
            return;
        }
        File root = new File(dir, "drive/" + enc(account));
        File uploads = new File(root, "uploads");
        uploads.mkdirs();
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String method = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : x.getRequestMethod();
        String id = path.replaceFirst(".*/files/?", "");
        if (!id.isEmpty() && (!id.matches("[\\w-]+") || !new File(root, id + ".json").isFile())) {
            driveError(x, 404, "notFound", "File not found: " + id + ".");
            return;
        }
        if (path.startsWith("/upload/") && q.get("upload_id") == null) {
            // Starts a resumable upload: files.create (POST) or files.update (PATCH) with metadata.
            if (!"resumable".equals(q.get("uploadType")) || !method.equals(id.isEmpty() ? "POST" : "PATCH")) {
                driveError(x, 400, "badRequest", "This stand-in serves resumable uploads only");
                return;
            }
            String body = new String(readAll(x), StandardCharsets.UTF_8);
            String type = x.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String uploadId = random();
            writeJson(new File(uploads, uploadId + ".json"), map("id", id, "type", type != null ? type : "application/octet-stream",
                    "metadata", body.isEmpty() ? new JsonObject() : JsonParser.parseString(body)));
            new File(uploads, uploadId).createNewFile();
            x.getResponseHeaders().set("Location", "https://" + x.getRequestHeaders().getFirst("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(x, 200, null, "");
        } else if (path.startsWith("/upload/") && method.equals("PUT")) {
            driveUpload(x, root, uploads, q.get("upload_id"));
        } else if (id.isEmpty() && method.equals("GET")) {
            List<String> spaces = Arrays.asList(q.getOrDefault("spaces", "drive").split(","));
            List<JsonElement> files = new ArrayList<>();
            File[] all = root.listFiles((d, name) -> name.endsWith(".json"));
            Arrays.sort(all);
            // Files come back as their whole stored resource, sorted by id, and the q, orderBy and
            // fields parameters are ignored; Drive v3 filters by q and, unless fields asks for
            // more, gives only kind, id, name and mimeType for each file.
            for (File f : all) {
                JsonObject file = readJson(f);
                boolean appData = file.getAsJsonArray("parents").contains(JsonParser.parseString("\"appDataFolder\""));
                if (spaces.contains(appData ? "appDataFolder" : "drive")) files.add(file);
            }
            int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
            int to = Math.min(files.size(), from + Integer.parseInt(q.getOrDefault("pageSize", "100")));
            json(x, 200, map("kind", "drive#fileList", "incompleteSearch", false,
                    "nextPageToken", to < files.size() ? String.valueOf(to) : null, "files", files.subList(from, to)));
        } else if (method.equals("GET") && "media".equals(q.get("alt"))) {
            JsonObject file = readJson(new File(root, id + ".json"));
            send(x, 200, file.get("mimeType").getAsString(), Files.readAllBytes(new File(root, id).toPath()));
        } else {
            driveError(x, 400, "badRequest", "Not served by this stand-in: " + method + " " + path);
        }
    }

    /** A PUT of (a piece of) the content of a resumable upload; the last piece creates or updates the file. */
    private void driveUpload(HttpExchange x, File root, File uploads, String uploadId) throws IOException {
        File content = stateFile(uploads, uploadId);
        if (content == null || !content.isFile()) {
            driveError(x, 404, "notFound", "No such upload");
            return;
        }
        byte[] body = readAll(x);
        Matcher range = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
        if (!range.matches()) {
            driveError(x, 400, "badRequest", "Content-Range");
            return;
        }
        if (range.group(1) != null && Long.parseLong(range.group(1)) == content.length())
            Files.write(content.toPath(), body, StandardOpenOption.APPEND);
        if (range.group(2).equals("*") || Long.parseLong(range.group(2)) != content.length()) {
            if (content.length() > 0) x.getResponseHeaders().set("Range", "bytes=0-" + (content.length() - 1));
            send(x, 308, null, "");
            return;
        }
        File uploadFile = new File(uploads, uploadId + ".json");
        JsonObject upload = readJson(uploadFile);
        String id = upload.get("id").getAsString();
        if (id.isEmpty()) id = random();
        // A new file whose metadata names no parents is listed under the literal parent "root";
        // Drive reports the id of the user's real root folder instead.
        JsonObject file = new File(root, id + ".json").isFile() ? readJson(new File(root, id + ".json"))
                : GSON.toJsonTree(map("kind", "drive#file", "id", id, "name", "Untitled", "mimeType", upload.get("type"),
                        "parents", Arrays.asList("root"))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : upload.getAsJsonObject("metadata").entrySet())
            if (!e.getKey().equals("id") && !e.getKey().equals("kind")) file.add(e.getKey(), e.getValue());
        file.addProperty("modifiedTime", time(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        Files.move(content.toPath(), new File(root, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        writeJson(new File(root, id + ".json"), file);
        uploadFile.delete();
        json(x, 200, file);
    }

    private static void driveError(HttpExchange x, int code, String reason, String message) throws IOException {
        json(x, code, map("error", map("code", code, "message", message,
                "errors", Arrays.asList(map("domain", "global", "reason", reason, "message", message)))));
    }

    // ---- PIN reset ----

    /** Mails the PIN (key) to the address: writes the message to the outbox and answers SUCCESS. */
    private void pinReset(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String email = q.get("email"), pin = q.get("key");
        if (!"forgotPassword".equals(q.get("command")) || email == null || !email.matches("[^@\\s]+@[^@\\s]+")
                || pin == null || pin.isEmpty()) {
            send(x, 400, "text/plain", "ERROR: command=forgotPassword, email and key are needed");
            return;
        }
        File outbox = outbox();
        outbox.mkdirs();
        String mail = "To: " + email + "\r\nSubject: Your PIN\r\n\r\nYour PIN is: " + pin + "\r\n";
        Files.write(File.createTempFile("mail-", ".eml", outbox).toPath(), mail.getBytes(StandardCharsets.UTF_8));
        send(x, 200, "text/plain", "SUCCESS");
    }

    // ---- helpers ----

    private static String bearer(HttpExchange x, String prefix) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith(prefix) ? auth.substring(prefix.length()) : null;
    }

    /** A file named by a token or id that a client sent, or null when the name is not one we make. */
    private File stateFile(String folder, String name) {
        return stateFile(new File(dir, folder), name);
    }

    private static File stateFile(File folder, String name) {
        return name != null && name.matches("[\\w-]+") ? new File(folder, name) : null;
    }

    private static Properties load(File f) throws IOException {
        if (f == null || !f.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    /** Stores the given properties under a new random name in the folder and returns that name. */
    private String issue(String folder, String... properties) throws IOException {
        Properties p = new Properties();
        for (int i = 0; i < properties.length; i += 2) p.setProperty(properties[i], properties[i + 1]);
        String name = random();
        File d = new File(dir, folder);
        d.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(d, name))) {
            p.store(out, null);
        }
        return name;
    }

    private static JsonObject readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void writeJson(File f, Object value) throws IOException {
        Files.write(f.toPath(), GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        f.delete();
    }

    private static byte[] readAll(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (query != null && !query.isEmpty()) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static void json(HttpExchange x, int code, Object value) throws IOException {
        send(x, code, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        // Each connection serves one exchange: on a kept-alive TLS connection this server at times
        // leaves the client's next request unread until the client gives up.
        x.getResponseHeaders().set("Connection", "close");
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String accountId(String account) {
        return "dbid:" + s256(account).substring(0, 35);
    }

    private static String s256(String s) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String time(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
