/*
 * Stand-in for the backend's getParentContact function (an HTTPS callable function): a loopback
 * HTTP server (LoopbackServer) that answers a signed-in child with its parent's contact, read
 * from the Database stand-in's tree. start() returns the functions' base URL, which a run stores
 * as the app's functionsUrl setting.
 *
 * Request: POST /getParentContact, Authorization: Bearer <ID token>, body {"data":{}}.
 * The caller is the token's uid (AccountStore.verifyIdToken). Its record users/childs/<uid> names
 * the parent by parentUid, or else by parentEmail (the users/parents record with that email).
 * Replies: 200 {"result":{"parentUid","phoneNumber","name"}} from users/parents/<parentUid>;
 *          200 {"result":null} when the child's parent has no record;
 *          401 UNAUTHENTICATED, 404 NOT_FOUND (the caller has no child record), 400
 *          INVALID_ARGUMENT, each as {"error":{"message","status"}}.
 */
package backend;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.database.DatabaseStore;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public final class ParentContactFunction {
    private static final String PATH = "/getParentContact";

    private static LoopbackServer server;

    private ParentContactFunction() {
    }

    /** Starts the server if it is not running and returns the functions' base URL, http://127.0.0.1:port. */
    public static synchronized String start() throws IOException {
        if (server == null) server = new LoopbackServer("functions", ParentContactFunction::handle);
        return server.baseUrl();
    }

    private static LoopbackServer.Response handle(LoopbackServer.Request request) throws Exception {
        if (!PATH.equals(request.path)) return error(404, "NOT_FOUND", "No such function.");
        if (!"POST".equals(request.method)) return error(405, "INVALID_ARGUMENT", "Only POST is accepted.");
        String authorization = request.headers.get("authorization");
        String uid = authorization != null && authorization.startsWith("Bearer ")
                ? AccountStore.verifyIdToken(authorization.substring("Bearer ".length()).trim()) : null;
        if (uid == null) return error(401, "UNAUTHENTICATED", "The request has no valid ID token.");
        try {
            if (!new JSONObject(request.body).has("data")) {
                return error(400, "INVALID_ARGUMENT", "The request has no data.");
            }
        } catch (Exception e) {
            return error(400, "INVALID_ARGUMENT", "The request body is not JSON.");
        }

        Object child = DatabaseStore.read("users/childs/" + uid);
        if (!(child instanceof Map)) return error(404, "NOT_FOUND", "The caller is not a child.");
        String parentUid = text(((Map<?, ?>) child).get("parentUid"));
        if (parentUid == null) parentUid = parentByEmail(text(((Map<?, ?>) child).get("parentEmail")));
        Object parent = parentUid == null ? null : DatabaseStore.read("users/parents/" + parentUid);
        if (!(parent instanceof Map)) {
            return new LoopbackServer.Response(200, "{\"result\":null}");
        }
        Map<?, ?> fields = (Map<?, ?>) parent;
        JSONObject result = new JSONObject()
                .put("parentUid", parentUid)
                .put("phoneNumber", fields.get("phoneNumber"))
                .put("name", fields.get("name"));
        return new LoopbackServer.Response(200, new JSONObject().put("result", result).toString());
    }

    /** The uid of the parent record whose email is this one (case aside), or null. */
    private static String parentByEmail(String email) {
        Object parents = email == null ? null : DatabaseStore.read("users/parents");
        if (!(parents instanceof Map)) return null;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) parents).entrySet()) {
            Object record = e.getValue();
            if (record instanceof Map && email.equalsIgnoreCase(text(((Map<?, ?>) record).get("email")))) {
                return (String) e.getKey();
            }
        }
        return null;
    }

    /** A non-blank string value, else null. */
    private static String text(Object value) {
        return value instanceof String && !((String) value).trim().isEmpty() ? ((String) value).trim() : null;
    }

    private static LoopbackServer.Response error(int status, String name, String message) throws Exception {
        JSONObject error = new JSONObject().put("message", message).put("status", name);
        return new LoopbackServer.Response(status, new JSONObject().put("error", error).toString());
    }
}
