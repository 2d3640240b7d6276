package stubs;

// Stand-in for tracker-service.example, the tracker's server, which cannot be had here. Tests start
// it in-process; by hand: java stubs/TrackerServiceStub.java 8080, then set the app's preference
// server_url to http://127.0.0.1:8080. Posts to rtt_data.php and rtt_fg.php are stored and answered
// "1000"; rtt_cmd.php answers the codes queued for its login, one a line, and clears them
// (GET /queue?login=..&cmd=.. queues one); /version.json and /download/app.apk serve the update
// check; / answers "OK".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerServiceStub {
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> posts = new HashMap<>();
    private final Map<String, List<String>> commands = new HashMap<>();
    private volatile String version;

    private TrackerServiceStub(HttpServer server) {
        this.server = server;
        String apk = url() + "/download/app.apk";
        version = "{\"build\": 1, \"url\": \"" + apk + "\", \"beta_build\": 1, \"beta_url\": \"" + apk + "\"}";
    }

    public static TrackerServiceStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TrackerServiceStub stub = new TrackerServiceStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        TrackerServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("tracker-service.example stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The form posts received at that path ("rtt_data.php" or "/rtt_data.php"), oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(posts.getOrDefault(path.startsWith("/") ? path : "/" + path, new ArrayList<>()));
    }

    public synchronized void queueCommand(String login, String code) {
        commands.computeIfAbsent(login, k -> new ArrayList<>()).add(code);
    }

    public void setVersion(String json) {
        version = json;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
        form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body = "OK";
        int code = 200;
        synchronized (this) {
            if (ex.getRequestMethod().equals("POST")) {
                posts.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
            }
            if (path.equals("/rtt_data.php") || path.equals("/rtt_fg.php")) {
                body = "1000";
            } else if (path.equals("/rtt_cmd.php")) {
                List<String> queued = commands.remove(form.get("login"));
                body = queued == null ? "" : String.join("\n", queued);
            } else if (path.equals("/queue")) {
                queueCommand(form.get("login"), form.get("cmd"));
            } else if (path.equals("/version.json")) {
                body = version;
            } else if (path.equals("/download/app.apk")) {
                // The download is a fixed short text body, not a real package; the update tests
                // only check that the saved file is non-empty.
                body = "PK stand-in apk";
            } else if (!path.equals("/")) {
                code = 404;
                body = "";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
