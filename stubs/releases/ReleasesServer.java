/*
 * Stand-in for the releases service that webview.UpdateChecker asks (the real one can't be had
 * here). It serves, on 127.0.0.1, the newest of the releases it is given at /releases/latest,
 * in the fields UpdateChecker reads, and 404 when it holds none. A release is a version ("2.1")
 * or an apk file named brasabex-<version>.apk, which it also serves.
 *
 *   java -cp target/classes releases.ReleasesServer 8080 2.1 1.9
 *   then run the app with -Dbrasabex.releases.url=http://127.0.0.1:8080/releases/latest
 */
package releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ReleasesServer {
    private final List<String> versions = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private HttpServer server;

    public ReleasesServer(String... releases) {
        for (String release : releases) {
            File file = new File(release);
            if (file.isFile()) {
                files.add(file);
                versions.add(file.getName().replaceAll("^[^0-9]*|\\.apk$", ""));
            } else {
                files.add(null);
                versions.add(release.replaceFirst("^[vV]", ""));
            }
        }
    }

    /** Starts on the given port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/releases/latest", this::latest);
        server.createContext("/download/", this::download);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private int newest() {
        int best = -1;
        for (int i = 0; i < versions.size(); i++) {
            if (best < 0 || compare(versions.get(i), versions.get(best)) > 0) best = i;
        }
        return best;
    }

    private static int compare(String a, String b) {
        String[] left = a.split("\\D+");
        String[] right = b.split("\\D+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (l != r) return Long.compare(l, r);
        }
        return 0;
    }

    private void latest(HttpExchange exchange) throws IOException {
        int best = newest();
        if (best < 0) {
            send(exchange, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String version = versions.get(best);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String name = "brasabex-" + version + ".apk";
        String asset = files.get(best) == null ? "" : "{\"name\":\"" + name
                + "\",\"browser_download_url\":\"" + base + "/download/" + best + "/" + name + "\"}";
        // The html_url points at /releases/tag/v<version>, but no context is created for that
        // path, so following it gets HttpServer's 404; only /releases/latest and /download/ answer
        // here.
        String json = "{\"tag_name\":\"v" + version + "\",\"html_url\":\"" + base + "/releases/tag/v" + version
                + "\",\"assets\":[" + asset + "]}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int index = parts.length > 2 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
        if (index < 0 || index >= files.size() || files.get(index) == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        send(exchange, 200, Files.readAllBytes(files.get(index).toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] releases = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, 1, releases, 0, releases.length);
        int port = new ReleasesServer(releases).start(Integer.parseInt(args[0]));
        System.out.println("releases on http://127.0.0.1:" + port + "/releases/latest");
    }
}
