// Stand-in for the Google Books volumes API, which no machine here reaches: a small HTTP server on
// loopback that answers GET /books/v1/volumes?q=...&startIndex=...&maxResults=... by searching the
// volumes of a JSON data file (volumes.json beside this file), and serves the covers it names.
// "q=isbn:N" matches an ISBN; any other q matches the titles that hold each of its words, case
// aside. Start it by hand with main, which prints the value for the system property
// ilibrary.books.url; tests start it in-process.
package googlebooks;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VolumesServer {
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private final File folder;
    private final List<Map<String, Object>> volumes;
    private final HttpServer server;

    @SuppressWarnings("unchecked")
    public VolumesServer(File dataFile) throws IOException {
        folder = dataFile.getAbsoluteFile().getParentFile();
        volumes = (List<Map<String, Object>>) JSON.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/books/v1/volumes", exchange -> answer(exchange, search(query(exchange))));
        server.createContext("/covers/", exchange -> send(exchange, 200, "image/png",
                Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath().substring(1)).toPath())));
        server.start();
    }

    /** The base for relative cover paths, and with "books/v1/volumes?" the value the app's setting takes. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String booksUrl() {
        return address() + "books/v1/volumes?";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> search(Map<String, String> parameters) {
        // A missing or empty q yields no items here, where Google Books answers with an error.
        String q = parameters.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> volume : volumes) {
            Map<String, Object> info = (Map<String, Object>) volume.get("volumeInfo");
            // "isbn:" must lead q here; Google Books takes it as one keyword among other search
            // terms.
            if (q.startsWith("isbn:") ? hasIsbn(info, q.substring(5).trim()) : hasWords(info, q))
                found.add(withCoverAddress(volume));
        }
        int start = Math.min(found.size(), Integer.parseInt(parameters.getOrDefault("startIndex", "0")));
        // Any maxResults is served here; Google Books accepts at most 40 and rejects larger
        // values.
        int end = Math.min(found.size(), start + Integer.parseInt(parameters.getOrDefault("maxResults", "10")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "books#volumes");
        answer.put("totalItems", found.size());
        if (end > start)
            answer.put("items", found.subList(start, end));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static boolean hasIsbn(Map<String, Object> info, String isbn) {
        Object identifiers = info.get("industryIdentifiers");
        for (Object identifier : identifiers instanceof List ? (List<Object>) identifiers : new ArrayList<>())
            if (isbn.equals(((Map<String, Object>) identifier).get("identifier")))
                return true;
        return false;
    }

    private static boolean hasWords(Map<String, Object> info, String q) {
        String title = String.valueOf(info.get("title")).toLowerCase(Locale.ROOT);
        for (String word : q.split("\\s+"))
            if (!title.contains(word))
                return false;
        return q.length() > 0;
    }

    /** A copy of the volume whose relative thumbnail is made an address on this server. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> withCoverAddress(Map<String, Object> volume) {
        Map<String, Object> copy = (Map<String, Object>) JSON.fromJsonValue(JSON.toJsonValue(volume));
        Map<String, Object> links = (Map<String, Object>) ((Map<String, Object>) copy.get("volumeInfo")).get("imageLinks");
        if (links != null && links.get("thumbnail") instanceof String && !((String) links.get("thumbnail")).contains("://"))
            links.put("thumbnail", address() + links.get("thumbnail"));
        return copy;
    }

    private static void answer(HttpExchange exchange, Map<String, Object> body) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", JSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        VolumesServer server = new VolumesServer(new File(args.length > 0 ? args[0] : "stubs/googlebooks/volumes.json"));
        System.out.println("Google Books stand-in at " + server.address());
        System.out.println("-Dilibrary.books.url=" + server.booksUrl());
    }
}
