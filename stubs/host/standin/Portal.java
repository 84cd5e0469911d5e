// Stand-in for the portal's web API: a small HTTP server on this machine's loopback address that
// answers POST /install-from-key by looking the token up in a catalogue file, and serves the files
// it lists from a folder, with an ETag and 304 for a matching If-None-Match. The catalogue is a JSON
// object: install key -> {"apps_id", "name", "urls": [{"provider", "file"}]}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal {
    private final HttpServer server;
    private final File catalogue;
    private final File folder;

    public Portal(File catalogue, File folder, int port) throws IOException {
        this.catalogue = catalogue;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/install-from-key", this::installFromKey);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void installFromKey(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, new byte[0]);
                return;
            }
            String token = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("token");
            JSONObject entry = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8)).optJSONObject(token);
            JSONArray apps = new JSONArray();
            if (entry != null) {
                JSONArray urls = new JSONArray();
                JSONArray listed = entry.getJSONArray("urls");
                for (int i = 0; i < listed.length(); i++) {
                    JSONObject file = listed.getJSONObject(i);
                    urls.put(new JSONObject().put("provider", file.getString("provider"))
                            .put("link_url", url() + "/files/" + file.getString("file")));
                }
                apps.put(new JSONObject().put("apps_id", entry.getInt("apps_id")).put("name", entry.getString("name")).put("urls", urls));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("apps", apps)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException bad) {
            reply(exchange, 400, new byte[0]);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.exists() || file.isDirectory() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(content);
        String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + content.length + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        reply(exchange, 200, content);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
