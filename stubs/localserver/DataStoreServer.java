// Local replacement of the REST data store that the com.talrora SDK talks to (system property
// talrora.serverUrl): users and their tokens, JSON records with the SDK's "-;col.op.value;" query
// segment, file records with their bytes, sequences, push targets and opened marks, all in memory.
// X-TALRORA-TOKEN carries the app key it is given or a logged-in user's token. JSON answers have
// the exact type "application/json", which is what the SDK parses.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.map.ObjectMapper;

public class DataStoreServer extends LocalServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String appKey;
    /** "org/app/userId" to user */
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** token to "org/app/userId" */
    private final Map<String, String> tokens = new HashMap<>();
    /** "dat|bin/org/app/datastore/id" to record; files keep their bytes beside */
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** "org/app/name" to value */
    private final Map<String, Long> sequences = new HashMap<>();
    /** "user/app/regid" to its attributes */
    public final Map<String, Object> pushTargets = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Map<String, Object>> opened = Collections.synchronizedList(new ArrayList<>());
    private int lastId;

    public DataStoreServer(int port, String appKey) throws IOException {
        super(port, "/v1/");
        this.appKey = appKey;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-TALRORA-TOKEN");
        if (!appKey.equals(token) && !tokens.containsKey(token)) {
            answer(exchange, 401, null);
            return;
        }
        try {
            route(exchange, token, exchange.getRequestURI().getPath().substring(4).split("/"),
                    exchange.getRequestMethod(), params(exchange.getRequestURI().getRawQuery()).get("proc"));
        } catch (RuntimeException e) {
            answer(exchange, 400, Map.of("message", String.valueOf(e)));
        }
    }

    private void route(HttpExchange exchange, String token, String[] path, String method, String proc) throws IOException {
        String base = path.length > 2 ? path[1] + "/" + path[2] : "";
        switch (path[0]) {
            case "usr":
                users(exchange, token, base, path.length > 3 ? base + "/" + path[3] : null, proc);
                return;
            case "tkn":
                if ("create".equals(proc)) {
                    Map<String, Object> login = body(exchange);
                    for (Map.Entry<String, Map<String, Object>> user : users.entrySet()) {
                        if (user.getKey().startsWith(base + "/") && login.get("login_id") != null
                                && login.get("login_id").equals(user.getValue().get("login_id"))
                                && login.get("pw") != null && login.get("pw").equals(user.getValue().get("pw"))) {
                            String newToken = "t" + (++lastId) + Long.toHexString(System.nanoTime());
                            tokens.put(newToken, user.getKey());
                            answer(exchange, 201, Map.of("_token", newToken, "user_id", user.getValue().get("_id")));
                            return;
                        }
                    }
                    answer(exchange, 401, null);
                } else {
                    answer(exchange, tokens.remove(token) != null ? 204 : 401, null);
                }
                return;
            case "dat":
            case "bin":
                data(exchange, path, path[0] + "/" + base + "/" + path[3], method, proc);
                return;
            case "seq":
                String name = base + "/" + path[3];
                if (path.length > 4) {
                    Object inc = body(exchange).get("inc");
                    sequences.merge(name, inc instanceof Number ? ((Number) inc).longValue() : 1L, Long::sum);
                } else if (!sequences.containsKey(name)) {
                    answer(exchange, 404, null);
                    return;
                }
                answer(exchange, 200, Map.of("_seq", sequences.get(name)));
                return;
            default: // push/gcm/user/app/_target, push/analytics/user/app/_open
                Map<String, Object> body = body(exchange);
                if (path[1].equals("analytics")) {
                    opened.add(body);
                    answer(exchange, 204, null);
                } else if ("put".equals(proc) && body.get("regid") != null) {
                    pushTargets.put(path[2] + "/" + path[3] + "/" + body.get("regid"), body.getOrDefault("attr", Map.of()));
                    answer(exchange, 204, null);
                } else {
                    answer(exchange, pushTargets.remove(path[2] + "/" + path[3] + "/" + body.get("regid")) != null ? 204 : 404, null);
                }
        }
    }

    private void users(HttpExchange exchange, String token, String base, String key, String proc) throws IOException {
        if (key == null) {
            Map<String, Object> user = body(exchange);
            for (String existing : users.keySet()) {
                if (existing.startsWith(base + "/") && Objects.equals(users.get(existing).get("login_id"), user.get("login_id"))) {
                    answer(exchange, 409, null);
                    return;
                }
            }
            String id = "u" + (++lastId);
            user.put("_id", id);
            users.put(base + "/" + id, user);
            answer(exchange, 201, shown(user), id);
            return;
        }
        Map<String, Object> user = users.get(key);
        if (user == null || !key.equals(tokens.get(token))) {
            answer(exchange, user == null ? 404 : 403, null);
        } else if ("delete".equals(proc)) {
            users.remove(key);
            tokens.values().removeIf(key::equals);
            answer(exchange, 204, null);
        } else {
            if ("patch".equals(proc)) {
                Map<String, Object> patch = body(exchange);
                Object unset = patch.remove("$unset");
                if (unset instanceof List) {
                    user.keySet().removeAll((List<?>) unset);
                }
                user.putAll(patch);
            }
            answer(exchange, 200, shown(user));
        }
    }

    /** A user as answered: everything but the password. */
    private static Map<String, Object> shown(Map<String, Object> user) {
        Map<String, Object> shown = new LinkedHashMap<>(user);
        shown.remove("pw");
        return shown;
    }

    /** JSON records ("dat") and file records ("bin") of one datastore. */
    private void data(HttpExchange exchange, String[] path, String store, String method, String proc) throws IOException {
        boolean file = store.startsWith("bin");
        if (path.length > 4 && path[4].startsWith("-;")) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> record : new ArrayList<>(records.entrySet())) {
                if (record.getKey().startsWith(store + "/") && Query.matches(record.getValue(), path[4])) {
                    found.add(record.getValue());
                    if (method.equals("DELETE")) {
                        records.remove(record.getKey());
                        files.remove(record.getKey());
                    }
                }
            }
            answer(exchange, 200, method.equals("DELETE") ? Map.of("_count", found.size()) : Map.of("_objs", found));
            return;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        if (method.equals("POST") || method.equals("PUT")) {
            if (file) {
                parts = multipart(exchange);
                for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                    if (!part.getKey().equals("_file")) {
                        fields.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                    }
                }
            } else {
                fields = body(exchange);
            }
        }
        String id = path.length > 4 ? path[4] : fields.containsKey("_id") ? String.valueOf(fields.get("_id")) : "d" + (++lastId);
        String key = store + "/" + id;
        Map<String, Object> record = records.get(key);
        boolean create = path.length == 4 || method.equals("PUT");
        if (create && path.length == 4 && record != null) {
            answer(exchange, 409, null);
        } else if (!create && record == null) {
            answer(exchange, 404, null);
        } else if (create || "patch".equals(proc)) {
            if (create) {
                record = new LinkedHashMap<>();
                record.put("_cts", System.currentTimeMillis());
            }
            record.putAll(fields);
            record.put("_id", id);
            record.put("_uts", System.currentTimeMillis());
            if (parts.containsKey("_file")) {
                files.put(key, parts.get("_file"));
                record.put("_length", parts.get("_file").length);
            }
            records.put(key, record);
            answer(exchange, create ? 201 : 204, create ? record : null, id);
        } else if (method.equals("DELETE")) {
            if (path.length > 5) { // a key path inside the record
                Object at = record;
                for (int i = 5; i < path.length - 1 && at instanceof Map; i++) {
                    at = ((Map<?, ?>) at).get(path[i]);
                }
                boolean removed = at instanceof Map && ((Map<?, ?>) at).remove(path[path.length - 1]) != null;
                answer(exchange, removed ? 204 : 404, null);
            } else {
                records.remove(key);
                files.remove(key);
                answer(exchange, 204, null);
            }
        } else if (path.length > 5 && path[5].equals("_bin")) {
            Object type = record.get("_type");
            send(exchange, 200, type == null ? "application/octet-stream" : type.toString(), files.get(key));
        } else {
            answer(exchange, 200, record);
        }
    }

    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        @SuppressWarnings("unchecked")
        Map<String, Object> map = body.length == 0 ? new LinkedHashMap<>() : JSON.readValue(body, LinkedHashMap.class);
        return map;
    }

    private static void answer(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        answer(exchange, status, json, null);
    }

    /** 204 has no body; an error answers {"code": status}; location goes into the Location header. */
    private static void answer(HttpExchange exchange, int status, Map<String, ?> json, String location) throws IOException {
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            sendJson(exchange, status, JSON.writeValueAsString(json != null ? json : Map.of("code", status)));
        }
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
        byte[] body = read(exchange.getRequestBody());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int headers = at + delimiter.length - 2;
            int content = indexOf(body, blank, headers);
            int end = indexOf(body, delimiter, Math.max(content, headers));
            if (content < 0 || end < 0) {
                break;
            }
            String head = new String(body, headers, content - headers, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"") + 6;
            parts.put(head.substring(name, head.indexOf('"', name)), Arrays.copyOfRange(body, content + 4, end));
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** DataStoreServer PORT APP_KEY */
    public static void main(String[] args) throws IOException {
        DataStoreServer server = new DataStoreServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("data store: " + server.url("") + " (-Dtalrora.serverUrl=" + server.url("") + ")");
    }
}
