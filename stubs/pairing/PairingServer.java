/*
 * Stand-in for the pairing backend's redeemChildPairingCode function: a loopback HTTP server
 * (backend.LoopbackServer) that redeems the setup codes held in its own store. A code is added
 * with addSetupCode(code, childUid[, email]) and can be redeemed once.
 *
 * Request:  POST /redeemChildPairingCode  {"data":{"code":"..."}}
 * Replies:  200 {"result":{"token":"<custom token>","childUid":"..."}}
 *           4xx {"error":{"message":"...","status":"..."}}
 * The token is minted by the Firebase Auth stand-in (AccountStore.mintCustomToken), so
 * FirebaseAuth.signInWithCustomToken accepts it and signs in that child's uid.
 *
 * start() returns the base URL; the redeem URL to post to is getRedeemUrl().
 */
package pairing;

import backend.LoopbackServer;

import com.google.firebase.auth.AccountStore;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class PairingServer {
    public static final String PATH = "/redeemChildPairingCode";

    /** One stored setup code. */
    private static final class SetupCode {
        final String childUid;
        /** The email given to the child account if the token creates it; may be null. */
        final String email;
        boolean used;

        SetupCode(String childUid, String email) {
            this.childUid = childUid;
            this.email = email;
        }
    }

    private static final Map<String, SetupCode> codes = new HashMap<>();
    private static LoopbackServer server;

    private PairingServer() {
    }

    /** Starts the server if it is not running and returns its base URL, http://127.0.0.1:port. */
    public static synchronized String start() throws IOException {
        if (server == null) server = new LoopbackServer("pairing-server", PairingServer::handle);
        return server.baseUrl();
    }

    /** The URL the app posts setup codes to; starts the server if needed. */
    public static String getRedeemUrl() throws IOException {
        return start() + PATH;
    }

    /** Closes the server and forgets every setup code. */
    public static synchronized void stop() {
        if (server != null) {
            server.close();
            server = null;
        }
        codes.clear();
    }

    public static void addSetupCode(String code, String childUid) {
        addSetupCode(code, childUid, null);
    }

    public static synchronized void addSetupCode(String code, String childUid, String email) {
        if (code == null || code.trim().isEmpty() || childUid == null || childUid.isEmpty()) {
            throw new IllegalArgumentException("code and childUid are required");
        }
        codes.put(code.trim(), new SetupCode(childUid, email));
    }

    private static LoopbackServer.Response handle(LoopbackServer.Request request) throws Exception {
        if (!request.path.endsWith(PATH)) {
            return error(404, "NOT_FOUND", "No such function.");
        }
        if (!"POST".equals(request.method)) {
            return error(405, "INVALID_ARGUMENT", "Only POST is accepted.");
        }
        String code = null;
        try {
            JSONObject data = new JSONObject(request.body).optJSONObject("data");
            if (data != null) code = data.optString("code", null);
        } catch (Exception e) {
            return error(400, "INVALID_ARGUMENT", "The request body is not JSON.");
        }
        return redeem(code);
    }

    /**
     * Redeems a code. An unknown or used code gives an error; a good one is marked used and
     * answered with a custom token for its child.
     */
    static synchronized LoopbackServer.Response redeem(String code) throws Exception {
        if (code == null || code.trim().isEmpty()) {
            return error(400, "INVALID_ARGUMENT", "The setup code is missing.");
        }
        SetupCode entry = codes.get(code.trim());
        if (entry == null) {
            return error(404, "NOT_FOUND", "This setup code is not valid.");
        }
        if (entry.used) {
            return error(400, "FAILED_PRECONDITION", "This setup code has already been used.");
        }
        entry.used = true;
        JSONObject result = new JSONObject()
                .put("token", AccountStore.mintCustomToken(entry.childUid, entry.email))
                .put("childUid", entry.childUid);
        return new LoopbackServer.Response(200, new JSONObject().put("result", result).toString());
    }

    private static LoopbackServer.Response error(int status, String name, String message) throws Exception {
        JSONObject error = new JSONObject().put("message", message).put("status", name);
        return new LoopbackServer.Response(status, new JSONObject().put("error", error).toString());
    }
}
