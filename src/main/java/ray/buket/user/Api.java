/*
 * Talks to the shop's server over HTTP/JSON. The server's address is the system property
 * "buket.server", by default the shop's own host. A failed connection throws; any answer,
 * error statuses included, comes back as a Result with its body.
 */
package ray.buket.user;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Api {
    public static final String HOST = System.getProperty("buket.server", "http://203.0.113.6");

    private Api() {}

    public static final class Result {
        private final int code;
        public final String body;

        Result(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean ok() { return code >= 200 && code < 300; }
    }

    public static Result get(String path) throws IOException {
        return call("GET", path, null);
    }

    public static Result post(String path, String json) throws IOException {
        return call("POST", path, json);
    }

    private static Result call(String method, String path, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(HOST + path).openConnection();
        con.setConnectTimeout(15_000);
        con.setReadTimeout(30_000);
        con.setRequestMethod(method);
        try {
            if (json != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // Error statuses carry their body on the error stream.
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = stream.read(buf)) != -1) body.write(buf, 0, n);
                }
            }
            return new Result(code, body.toString("UTF-8"));
        } finally {
            con.disconnect();
        }
    }
}
