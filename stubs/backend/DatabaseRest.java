/*
 * Stand-in for the Firebase Realtime Database's REST API: a loopback HTTP server (LoopbackServer)
 * over the Database stand-in's own in-memory tree, so a REST read sees what the SDK wrote and a
 * REST write fires the SDK's listeners. start() returns its base URL, which a run gives the app
 * as the database URL option (FirebaseOptions.getDatabaseUrl).
 *
 * GET   /<path>.json?auth=<ID token>[&shallow=true]: the node as JSON, or null when absent;
 *       shallow gives only its keys, each with true for an object and the value otherwise.
 * PUT   /<path>.json?auth=...  body any JSON: replaces the node (null removes it), echoes it.
 * PATCH /<path>.json?auth=...  body an object: writes each key (a relative path) in one step,
 *       echoes it; a POST with X-HTTP-Method-Override: PATCH is the same.
 * auth must be an ID token the Auth stand-in issued (AccountStore.verifyIdToken), else 401;
 * there are no per-path rules. Errors are {"error":"..."}.
 */
package backend;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseStore;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DatabaseRest {
    private static LoopbackServer server;

    private DatabaseRest() {
    }

    /** Starts the server if it is not running and returns its base URL, http://127.0.0.1:port. */
    public static synchronized String start() throws IOException {
        if (server == null) server = new LoopbackServer("database-rest", DatabaseRest::handle);
        return server.baseUrl();
    }

    @SuppressWarnings("unchecked")
    private static LoopbackServer.Response handle(LoopbackServer.Request request) throws Exception {
        if (!request.path.endsWith(".json")) {
            return error(404, "Not found: the path must end in .json");
        }
        String auth = request.query.get("auth");
        if (auth == null) return error(401, "Permission denied");
        if (AccountStore.verifyIdToken(auth) == null) return error(401, "Could not parse auth token.");

        String decoded = new URI(request.path).getPath();
        String path = decoded.substring(0, decoded.length() - ".json".length());
        String method = request.method;
        String override = request.headers.get("x-http-method-override");
        if ("POST".equals(method) && override != null) method = override.toUpperCase(Locale.ROOT);
        try {
            switch (method) {
                case "GET": {
                    Object value = DatabaseStore.read(path);
                    if ("true".equals(request.query.get("shallow"))) value = shallow(value);
                    return new LoopbackServer.Response(200, toJson(value));
                }
                case "PUT": {
                    Object value = parse(request.body);
                    FirebaseDatabase.getInstance().getReference(path).setValue(value);
                    return new LoopbackServer.Response(200, toJson(value));
                }
                case "PATCH": {
                    Object value = parse(request.body);
                    if (!(value instanceof Map)) return error(400, "Invalid data; a PATCH takes an object.");
                    FirebaseDatabase.getInstance().getReference(path).updateChildren((Map<String, Object>) value);
                    return new LoopbackServer.Response(200, toJson(value));
                }
                default:
                    return error(405, "Method " + method + " is not served here.");
            }
        } catch (JSONException e) {
            return error(400, "Invalid data; couldn't parse JSON object, array, or value.");
        } catch (DatabaseException e) {
            return error(400, e.getMessage());
        }
    }

    private static LoopbackServer.Response error(int status, String message) {
        return new LoopbackServer.Response(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    /** A JSON text as Map, List, String, Boolean, a Number or null. */
    private static Object parse(String body) throws JSONException {
        return plain(new JSONTokener(body).nextValue());
    }

    /** An object's or list's keys, each with true for a nested node and the value itself otherwise. */
    @SuppressWarnings("unchecked")
    private static Object shallow(Object value) {
        Map<String, Object> children = new LinkedHashMap<>();
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) if (list.get(i) != null) children.put(String.valueOf(i), list.get(i));
        } else if (value instanceof Map) {
            children.putAll((Map<String, Object>) value);
        } else {
            return value;
        }
        for (Map.Entry<String, Object> e : children.entrySet()) {
            if (e.getValue() instanceof Map || e.getValue() instanceof List) e.setValue(Boolean.TRUE);
        }
        return children;
    }

    private static Object plain(Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        return json;
    }

    /** A value as DatabaseStore.read gives it, in JSON. */
    @SuppressWarnings("unchecked")
    private static String toJson(Object value) throws JSONException {
        if (value instanceof Map) return new JSONObject((Map<String, Object>) value).toString();
        if (value instanceof List) return new JSONArray((List<Object>) value).toString();
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        return String.valueOf(value);
    }
}
