// Stand-in for the app's own server, on the JDK's HTTP server at localhost: the real one can't be had.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppServer {
    public final Path data;
    public final Path registrations;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;

    private AppServer(HttpServer http, Path data, Path registrations) {
        this.http = http;
        this.data = data;
        this.registrations = registrations;
    }

    public static AppServer start(int port) throws IOException {
        Path data = dataDir();
        String reg = System.getProperty("server.registrations");
        // Listens on the loopback address only, so only clients on this machine reach it, unlike
        // the app's real server.
        AppServer server = new AppServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), data,
                reg != null ? Paths.get(reg) : data.resolve("../../../target/registrations.jsonl").normalize());
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int count(String methodAndPath) {
        synchronized (log) {
            return Collections.frequency(log, methodAndPath);
        }
    }

    private static Path dataDir() {
        String dir = System.getProperty("server.data");
        if (dir != null) return Paths.get(dir).toAbsolutePath();
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.isDirectory(d.resolve("stubs/server/data"))) return d.resolve("stubs/server/data");
        }
        throw new IllegalStateException("stubs/server/data not found: set -Dserver.data");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        log.add(method + " " + path);
        System.out.println("[AppServer] " + method + " " + path);
        String type = "text/html";
        byte[] out;
        int status = HttpURLConnection.HTTP_OK;
        try {
            if (path.equals("/push/img/")) {
                type = "application/json";
                out = ("{\"img\":\"" + imageNumbers() + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/push/img/img_\\d+\\.jpg")) {
                type = "image/jpeg";
                out = Files.readAllBytes(data.resolve("img").resolve(path.substring(10)));
            } else if (path.equals("/push/api-user/")) {
                Files.createDirectories(registrations.getParent());
                Files.write(registrations, (new String(body, StandardCharsets.UTF_8).replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                type = "application/json";
                out = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/[\\w.]+\\.json")) {
                type = "application/json";
                out = Files.readAllBytes(data.resolve("settings.json"));
            } else if (path.equals("/str/") || path.equals("/vid/")) {
                out = Files.readAllBytes(data.resolve(path.substring(1, 4) + ".html"));
            } else if (path.matches("/a/[\\w.]+\\.banner\\.html")) {
                out = Files.readAllBytes(data.resolve("banner.html"));
            } else {
                throw new NoSuchFileException(path);
            }
        } catch (NoSuchFileException e) {
            status = HttpURLConnection.HTTP_NOT_FOUND;
            type = "text/plain";
            out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String imageNumbers() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("img"))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.matches("img_\\d+\\.jpg"))
                    .map(n -> n.substring(4, n.length() - 4)).sorted(Comparator.comparingInt(Integer::parseInt)).collect(Collectors.joining(","));
        }
    }
}
