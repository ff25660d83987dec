/*
 * Stand-in for the pairing backend's redeemChildPairingCode function: a small HTTP server on
 * 127.0.0.1 (an ephemeral port, one daemon thread, one request per connection) that redeems the
 * setup codes held in its own store. A code is added with addSetupCode(code, childUid[, email])
 * and can be redeemed once.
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

import com.google.firebase.auth.AccountStore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PairingServer {
    public static final String PATH = "/redeemChildPairingCode";
    private static final int MAX_BODY = 64 * 1024;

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
    private static ServerSocket serverSocket;

    private PairingServer() {
    }

    /** Starts the server if it is not running and returns its base URL, http://127.0.0.1:port. */
    public static synchronized String start() throws IOException {
        if (serverSocket == null) {
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            serverSocket = socket;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(socket);
                }
            }, "pairing-server");
            thread.setDaemon(true);
            thread.start();
        }
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** The URL the app posts setup codes to; starts the server if needed. */
    public static String getRedeemUrl() throws IOException {
        return start() + PATH;
    }

    /** Closes the server and forgets every setup code. */
    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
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

    /**
     * Redeems a code: {status, body}. An unknown or used code gives an error; a good one is
     * marked used and answered with a custom token for its child.
     */
    static synchronized Object[] redeem(String code) throws Exception {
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
        return new Object[] {200, new JSONObject().put("result", result)};
    }

    private static Object[] error(int status, String name, String message) throws Exception {
        JSONObject error = new JSONObject().put("message", message).put("status", name);
        return new Object[] {status, new JSONObject().put("error", error)};
    }

    private static void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                connection.setSoTimeout(10000);
                handle(connection);
            } catch (IOException e) {
                // A closed server ends the loop; a broken connection only ends that request.
            } catch (Exception e) {
                // A failure inside one request must not stop the server.
            }
        }
    }

    private static void handle(Socket connection) throws Exception {
        InputStream in = connection.getInputStream();
        OutputStream out = connection.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null) return;
        String[] parts = requestLine.split(" ");
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        if (parts.length < 2) {
            reply(out, error(400, "INVALID_ARGUMENT", "Bad request."));
            return;
        }
        String path = parts[1];
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        if (!path.endsWith(PATH)) {
            reply(out, error(404, "NOT_FOUND", "No such function."));
            return;
        }
        if (!"POST".equals(parts[0])) {
            reply(out, error(405, "INVALID_ARGUMENT", "Only POST is accepted."));
            return;
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        String body = readBody(in, headers);
        String code = null;
        try {
            JSONObject data = new JSONObject(body).optJSONObject("data");
            if (data != null) code = data.optString("code", null);
        } catch (Exception e) {
            reply(out, error(400, "INVALID_ARGUMENT", "The request body is not JSON."));
            return;
        }
        reply(out, redeem(code));
    }

    private static String readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) break;
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    // Trailer lines end at an empty line.
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) { }
                    break;
                }
                if (body.size() + size > MAX_BODY) throw new IOException("body too large");
                copy(in, body, size);
                readLine(in);
            }
        } else {
            String length = headers.get("content-length");
            int size = length == null ? 0 : Integer.parseInt(length);
            if (size > MAX_BODY) throw new IOException("body too large");
            copy(in, body, size);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int size) throws IOException {
        byte[] buffer = new byte[4096];
        while (size > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, size));
            if (n < 0) throw new IOException("body ended early");
            to.write(buffer, 0, n);
            size -= n;
        }
    }

    /** One CRLF- (or LF-) terminated line in ISO-8859-1, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = sb.length();
                if (end > 0 && sb.charAt(end - 1) == '\r') sb.setLength(end - 1);
                return sb.toString();
            }
            if (sb.length() > 8192) throw new IOException("line too long");
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void reply(OutputStream out, Object[] answer) throws IOException {
        int status = (Integer) answer[0];
        byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found"
                : status == 405 ? "Method Not Allowed" : "Bad Request";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
