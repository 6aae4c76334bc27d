// Stand-in for the host platform: HTTP client helpers (real HTTP through java.net).
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    public static String get(String url) throws IOException {
        return send("GET", url, null, null, null, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> headers, String body, int connTimeout,
            int readTimeout) throws IOException {
        return send("POST", url, "application/json", headers, body, connTimeout, readTimeout);
    }

    public static String putjson(String url, Map<String, String> headers, String body) throws IOException {
        return send("PUT", url, "application/json", headers, body, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /** Posts the params form-encoded (UTF-8). */
    public static String post(String url, Map<String, String> headers, Map<String, Object> params, int connTimeout,
            int readTimeout) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
            }
        }
        return send("POST", url, "application/x-www-form-urlencoded;charset=UTF-8", headers, sb.toString(),
                connTimeout, readTimeout);
    }

    /** Returns the response body, also for non-2xx answers (read from the error stream). */
    private static String send(String method, String url, String contentType, Map<String, String> headers,
            String body, int connTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                return buf.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }
}
