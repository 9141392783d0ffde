/*
 * Stand-in for the app maker's backend server: the Retrofit host every backend client of the app
 * reads from the MMKV setting KEY_HOST (RetrofitClient, FileApiManager / PrivateFolderHttpService,
 * the site centre's ConfigApi). That server cannot be had here; this one answers the same calls:
 *
 *   GET  common/v2/config?countryCode&appType&configType[&lang]  config of that type, from config.json
 *   POST user/register            (JSON RequestRegisterSign)      registers the device, answers its UserVO
 *   POST user/feedback            (JSON RequestFeedback)          keeps the feedback
 *   GET  privateFolder/info?userId                                the user's PIN hash and e-mail
 *   POST privateFolder/create     (JSON {userId, passWord, email}) sets the PIN hash and recovery e-mail
 *   POST privateFolder/forgetPwd?userId&email                     the PIN hash, if the e-mail is the one set
 *   GET  privateFolder/getFileList?userId                         the user's private file list
 *   POST privateFolder/modifyPwd  (form userId&oldPwd&newPwd)     changes the PIN hash, if oldPwd is the set one
 *   POST privateFolder/syncFileList (JSON {userId, delFileList, addFileList}) updates the file list
 *
 * Every answer is the envelope both BaseResponse classes read: {"Result":1|0,"ErrCode":n,"Reason":"..","data":..}
 * (Result 1 = success). Config data is the JSON of the config, Base64-encoded, as the callers decode it.
 * It keeps what it is sent in memory while it runs; it checks only what the app's code shows the server
 * checks (a registered user for privateFolder calls, the old PIN on modifyPwd, the recovery e-mail and
 * ErrCode -6 "operate too frequent" on forgetPwd). The request signature of user/register is not checked:
 * its key is hidden in the app and is not decoded here.
 *
 * Start: java stubs/server/BackendStub.java PORT [CONFIG_FILE]   (port 0 picks a free port; the config file
 * defaults to stubs/server/config.json). Listens on 127.0.0.1 only; paths match by their ending, so a base
 * URL such as http://127.0.0.1:PORT/vu/ works. Prints "BackendStub listening on <url>" once it accepts calls.
 * Only the JDK is used, so it can also be compiled and started in-process with start(port, config).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendStub {

    /** ErrCodes of failed answers; -6 is the one the app's code names (ERROR_CODE_OPERATE_TOO_FREQUENT). */
    static final int ERR_BAD_REQUEST = -1;
    static final int ERR_UNKNOWN_USER = -2;
    static final int ERR_NO_FOLDER = -3;
    static final int ERR_WRONG_PASSWORD = -4;
    static final int ERR_EMAIL_NOT_SET = -5;
    static final int ERR_TOO_FREQUENT = -6;
    static final int ERR_NO_CONFIG = -7;

    /** A second password recovery for one user within this time is refused with ERR_TOO_FREQUENT. */
    static final long RECOVER_INTERVAL_MS = 60_000L;

    private final HttpServer server;
    private final Path configFile;

    private long nextUserId = 10001;
    private final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Long> userIdByDevice = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> folders = new LinkedHashMap<>();
    private final Map<Long, Map<String, Map<String, Object>>> files = new LinkedHashMap<>();
    private final Map<Long, Long> lastRecoverTime = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();

    private BackendStub(int port, Path configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static BackendStub start(int port, Path configFile) throws IOException {
        BackendStub stub = new BackendStub(port, configFile);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/BackendStub.java PORT [CONFIG_FILE]");
            System.exit(2);
        }
        Path config = Paths.get(args.length > 1 ? args[1] : "stubs/server/config.json");
        BackendStub stub = start(Integer.parseInt(args[0]), config);
        System.out.println("BackendStub listening on " + stub.url() + " (config " + config + ")");
        System.out.flush();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to store under KEY_HOST. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/vu/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback received so far, oldest first. */
    public synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(feedback);
    }

    // ---------------------------------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> answer;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                answer = route(method, path, params, body);
            }
            if (answer == null) {
                status = 404;
                answer = fail(ERR_BAD_REQUEST, "no such call: " + method + " " + path);
            }
            System.out.println(method + " " + ex.getRequestURI() + " -> " + answer.get("Result")
                    + (answer.get("Reason").toString().isEmpty() ? "" : " " + answer.get("Reason")));
        } catch (RuntimeException e) {
            answer = fail(ERR_BAD_REQUEST, "bad request: " + e.getMessage());
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 0 " + answer.get("Reason"));
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> route(String method, String path, Map<String, String> q, byte[] body) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && path.endsWith("/common/v2/config")) return config(q);
        if (post && path.endsWith("/user/register")) return register(jsonBody(body));
        if (post && path.endsWith("/user/feedback")) return feedback(jsonBody(body));
        if (get && path.endsWith("/privateFolder/info")) return folderInfo(q);
        if (post && path.endsWith("/privateFolder/create")) return createFolder(jsonBody(body));
        if (post && path.endsWith("/privateFolder/forgetPwd")) return forgetPwd(q);
        if (get && path.endsWith("/privateFolder/getFileList")) return getFileList(q);
        if (post && path.endsWith("/privateFolder/modifyPwd")) return modifyPwd(q);
        if (post && path.endsWith("/privateFolder/syncFileList")) return syncFileList(jsonBody(body));
        return null;
    }

    // ---------------------------------------------------------------------------------------- calls

    private Map<String, Object> config(Map<String, String> q) throws IOException {
        String configType = q.get("configType");
        Object configs = ((Map<?, ?>) Json.parse(Files.readString(configFile))).get("configs");
        Object config = configType == null ? null : ((Map<?, ?>) configs).get(configType);
        if (config == null) return fail(ERR_NO_CONFIG, "no config of type " + configType);
        String json = Json.write(config);
        return ok(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> register(Map<String, Object> request) {
        String deviceId = str(request.get("deviceId"));
        if (deviceId.isEmpty() && request.get("clientInfo") instanceof Map) {
            deviceId = str(((Map<?, ?>) request.get("clientInfo")).get("deviceId"));
        }
        Long userId = deviceId.isEmpty() ? null : userIdByDevice.get(deviceId);
        if (userId == null) {
            userId = nextUserId++;
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userId", userId);
            user.put("nickName", null);
            user.put("avatar", null);
            users.put(userId, user);
            if (!deviceId.isEmpty()) userIdByDevice.put(deviceId, userId);
        }
        return ok(users.get(userId));
    }

    private Map<String, Object> feedback(Map<String, Object> request) {
        Map<String, Object> entry = new LinkedHashMap<>(request);
        entry.put("receivedAt", System.currentTimeMillis());
        feedback.add(entry);
        System.out.println("feedback: " + Json.write(request));
        return ok(null);
    }

    private Map<String, Object> folderInfo(Map<String, String> q) {
        long userId = num(q.get("userId"));
        if (!users.containsKey(userId)) return unknownUser(userId);
        return ok(folders.get(userId));
    }

    private Map<String, Object> createFolder(Map<String, Object> request) {
        long userId = num(request.get("userId"));
        if (!users.containsKey(userId)) return unknownUser(userId);
        String password = str(request.get("passWord"));
        if (password.isEmpty()) return fail(ERR_BAD_REQUEST, "passWord is empty");
        Map<String, Object> folder = new LinkedHashMap<>();
        folder.put("userId", userId);
        folder.put("password", password);
        folder.put("email", str(request.get("email")));
        folders.put(userId, folder);
        return ok(null);
    }

    private Map<String, Object> forgetPwd(Map<String, String> q) {
        long userId = num(q.get("userId"));
        if (!users.containsKey(userId)) return unknownUser(userId);
        Map<String, Object> folder = folders.get(userId);
        if (folder == null) return fail(ERR_NO_FOLDER, "no private folder");
        String email = str(q.get("email")).trim();
        if (email.isEmpty() || !email.equalsIgnoreCase(str(folder.get("email")))) {
            return fail(ERR_EMAIL_NOT_SET, "email not set for this private folder");
        }
        long now = System.currentTimeMillis();
        Long last = lastRecoverTime.get(userId);
        if (last != null && now - last < RECOVER_INTERVAL_MS) return fail(ERR_TOO_FREQUENT, "operate too frequent");
        lastRecoverTime.put(userId, now);
        return ok(folder.get("password"));
    }

    private Map<String, Object> getFileList(Map<String, String> q) {
        long userId = num(q.get("userId"));
        if (!users.containsKey(userId)) return unknownUser(userId);
        Map<String, Map<String, Object>> list = files.get(userId);
        return ok(list == null ? new ArrayList<>() : new ArrayList<>(list.values()));
    }

    private Map<String, Object> modifyPwd(Map<String, String> q) {
        long userId = num(q.get("userId"));
        if (!users.containsKey(userId)) return unknownUser(userId);
        Map<String, Object> folder = folders.get(userId);
        if (folder == null) return fail(ERR_NO_FOLDER, "no private folder");
        if (!str(q.get("oldPwd")).equals(folder.get("password"))) return fail(ERR_WRONG_PASSWORD, "wrong password");
        String newPwd = str(q.get("newPwd"));
        if (newPwd.isEmpty()) return fail(ERR_BAD_REQUEST, "newPwd is empty");
        folder.put("password", newPwd);
        return ok(null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> syncFileList(Map<String, Object> request) {
        long userId = num(request.get("userId"));
        if (!users.containsKey(userId)) return unknownUser(userId);
        Map<String, Map<String, Object>> list = files.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        if (request.get("delFileList") instanceof List) {
            for (Object path : (List<Object>) request.get("delFileList")) list.remove(str(path));
        }
        if (request.get("addFileList") instanceof List) {
            for (Object item : (List<Object>) request.get("addFileList")) {
                Map<String, Object> file = new LinkedHashMap<>((Map<String, Object>) item);
                // Kept on the server now, so nothing of it is left to sync.
                file.put("needSync", 0L);
                list.put(str(file.get("filePathName")), file);
            }
        }
        return ok(null);
    }

    // ---------------------------------------------------------------------------------------- helpers

    private static Map<String, Object> ok(Object data) {
        return envelope(1, 0, "", data);
    }

    private static Map<String, Object> fail(int errCode, String reason) {
        return envelope(0, errCode, reason, null);
    }

    private static Map<String, Object> unknownUser(long userId) {
        return fail(ERR_UNKNOWN_USER, "unknown user " + userId);
    }

    private static Map<String, Object> envelope(int result, int errCode, String reason, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Result", result);
        m.put("ErrCode", errCode);
        m.put("Reason", reason);
        m.put("data", data);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(byte[] body) {
        Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) parsed;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Minimal JSON reader and writer: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error("trailing text");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (peek('}')) return m;
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (peek(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected character");
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                return Double.parseDouble(n);
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error("'" + c + "' expected");
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
