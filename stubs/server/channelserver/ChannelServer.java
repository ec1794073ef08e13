// Stand-in for the channel server, which can't be had here. It answers the app's three requests
// from a plain data file, channels.tsv beside it, and serves the placeholder PNG beside it at the
// icon and image addresses that it hands out. Runs by itself:
//   java stubs/server/channelserver/ChannelServer.java PORT [DATA FILE]
package channelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelServer {
    public static final String DATA = "stubs/server/channelserver/channels.tsv";
    private static final String[] CHANNEL = {"name", "stream", "icon"};
    private static final String[] PROMO = {"title", "url", "text", "yes", "no"};
    private static final String[] BANNER = {"title", "url", "text", "yes", "no", "image"};

    /** The path and query of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> rows = new ArrayList<>();
    private final byte[] image;
    private final HttpServer server;

    public ChannelServer(int port, String dataFile) throws IOException {
        Path data = Paths.get(dataFile);
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\t"));
        image = Files.readAllBytes(data.resolveSibling("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String type = "application/json; charset=utf-8";
        byte[] body;
        switch (exchange.getRequestURI().getPath()) {
            case "/channels_android.php":
                body = items("channel", query.get("item"), CHANNEL);
                break;
            case "/apromo.php":
                body = items("promo", "-", PROMO);
                break;
            case "/apromo_banner.php":
                body = items("banner", query.get("currentItem"), BANNER);
                break;
            case "/placeholder.png":
                body = image;
                type = "image/png";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {"items":[...]}: the rows of this kind and category, their fields under the given keys. */
    private byte[] items(String kind, String category, String[] keys) {
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (String[] row : rows) {
            if (!row[0].equals(kind) || !row[1].equals(category))
                continue;
            json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
            for (int i = 0; i < keys.length; i++) {
                String value = row[i + 2].startsWith("/") ? address() + row[i + 2] : row[i + 2];
                json.append(i == 0 ? "" : ",").append(quote(keys[i])).append(':').append(quote(value));
            }
            json.append('}');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < ' ')
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        ChannelServer server = new ChannelServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA);
        System.out.println("Channel server at " + server.address());
    }
}
