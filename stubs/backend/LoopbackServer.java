/*
 * The HTTP side of the server stand-ins (DatabaseRest, ParentContactFunction, pairing.PairingServer): a small HTTP/1.1
 * server on 127.0.0.1 (an ephemeral port, one daemon thread, one request per connection) that
 * hands each request to its Handler and writes the JSON answer back.
 */
package backend;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LoopbackServer {
    private static final int MAX_BODY = 1024 * 1024;

    /** What a stand-in does with one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        /** The path as sent, still percent-encoded, without the query. */
        public final String path;
        /** The query parameters, decoded. */
        public final Map<String, String> query;
        /** Header names lower-cased. */
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    public static final class Response {
        final int status;
        /** The JSON text of the body. */
        final String json;

        public Response(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    private final ServerSocket socket;

    public LoopbackServer(String name, final Handler handler) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(handler);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Stops accepting requests. */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop(Handler handler) {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                connection.setSoTimeout(10000);
                serve(connection, handler);
            } catch (Exception e) {
                // A broken request ends only that request.
            }
        }
    }

    private static void serve(Socket connection, Handler handler) throws IOException {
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
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        if (parts.length < 2) {
            reply(out, new Response(400, "{\"error\":\"Bad request\"}"));
            return;
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        String target = parts[1];
        int q = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Request request = new Request(parts[0], q >= 0 ? target.substring(0, q) : target, query, headers,
                readBody(in, headers));
        Response response;
        try {
            response = handler.handle(request);
        } catch (Exception e) {
            response = new Response(500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
        reply(out, response);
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

    private static void reply(OutputStream out, Response response) throws IOException {
        byte[] body = response.json.getBytes(StandardCharsets.UTF_8);
        String reason;
        switch (response.status) {
            case 200: reason = "OK"; break;
            case 401: reason = "Unauthorized"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            case 500: reason = "Internal Server Error"; break;
            default: reason = "Bad Request";
        }
        String head = "HTTP/1.1 " + response.status + " " + reason + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
