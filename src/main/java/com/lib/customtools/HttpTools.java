/*
 * Sends the app's HTTP requests with HttpURLConnection: a form-encoded POST that returns the
 * answer body, and a GET of the server root that checks whether it is reachable. Both first pass
 * their address through resolveUrl, which swaps the fixed service origin for the one saved under
 * "server_url"; CheckVersionTask uses it too. Both use a 5 s connect and read timeout. Failures
 * are logged and returned as "" or false instead of being thrown.
 */
package com.lib.customtools;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpTools {

    private static final String Tag = "RTT_HttpTools";
    private static final String SERVER = "https://tracker-service.example";
    private static final int TIMEOUT = 5000;

    /**
     * Addresses of the tracker service go to the origin in "server_url" when that is set
     * (for example the server stand-in on this machine).
     */
    public static String resolveUrl(Context context, String url) {
        String server_url = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        // Only addresses that start with SERVER are rewritten. A null url, another host, or an
        // unset or empty preference all return url unchanged.
        if (url != null && url.startsWith(SERVER) && server_url != null && !server_url.equals("")) {
            // One trailing slash is dropped because the kept path starts with its own. With
            // server_url ending in "/" and url SERVER + "/api", the result is server_url without
            // its slash, followed by "/api".
            if (server_url.endsWith("/")) {
                server_url = server_url.substring(0, server_url.length() - 1);
            }
            return server_url + url.substring(SERVER.length());
        }
        return url;
    }

    /** Form POST of params to url. Returns the answer body, or "" on any failure. */
    public static String get_https_post_response(Context context, String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Null params send an empty body, and a null value is sent as an empty one: {a=1,
            // b=null} becomes "a=1&b=". Pairs follow the map's iteration order.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            // Encoding before connecting gives the exact byte count that
            // setFixedLengthStreamingMode sends as Content-Length. The stream must then receive
            // exactly data.length bytes.
            byte[] data = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(resolveUrl(context, url)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            // Any status other than 200, including other 2xx codes, yields "". Calling
            // getResponseCode again for the log returns the status already read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e(Tag, "HTTP " + conn.getResponseCode(), true);
                return "";
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            is.close();
            // The body is decoded as UTF-8 whatever charset the server declares, and surrounding
            // whitespace is trimmed.
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            Logger.e(Tag, "", e, true);
            return "";
        } finally {
            // The finally block disconnects on every path, including the early returns and the
            // exception path.
            if (conn != null) conn.disconnect();
        }
    }

    /** True when a GET of the server's root answers 200. */
    public static boolean isURLReachable(Context context) {
        HttpURLConnection conn = null;
        try {
            // GET is the default method, so connecting and reading the status is the whole
            // request; only 200 counts as reachable.
            conn = (HttpURLConnection) new URL(resolveUrl(context, SERVER + "/")).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.e(Tag, "", e, true);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
