// Stand-in for the Virtual Fair web portal (vf-portal.example), which can't be reached from here.
// Serves http://localhost:<port>/vf from the folder stubs/portal: its HTML pages, /vf (index.html),
// /vf/admin (admin.html), the files of each fair, and rest.php?code=C, which answers one line
// id#slideURL#audioURL for each <id>.png with its <id>.ogg in stubs/portal/fairs/C/.
// Logs every request it gets. Start it from the project's root: java stubs/PortalStub.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class PortalStub {
    static final Path ROOT = Path.of("stubs", "portal").toAbsolutePath();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/vf", PortalStub::handle);
        server.start();
        System.out.println("Portal stand-in at http://localhost:" + port + "/vf");
    }

    static void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        String path = ex.getRequestURI().getPath().replaceFirst("^/vf/?", "");
        byte[] body;
        String type = "text/html; charset=utf-8";
        if (path.equals("rest.php")) {
            body = posters(ex).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            Path file = ROOT.resolve(path.isEmpty() ? "index.html" : path.equals("admin") ? "admin.html" : path).normalize();
            if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(file);
            if (!path.endsWith(".html")) {
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One line per poster of the fair named by the code; empty for an empty or unknown code. */
    static String posters(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String code = query != null && query.startsWith("code=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
        Path fairs = ROOT.resolve("fairs");
        Path fair = fairs.resolve(code).normalize();
        if (code.isEmpty() || !fairs.equals(fair.getParent()) || !Files.isDirectory(fair)) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/vf/fairs/" + fair.getFileName() + "/";
        try (Stream<Path> files = Files.list(fair)) {
            files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+\\.png")).sorted()
                    .map(n -> n.substring(0, n.length() - 4))
                    .filter(id -> Files.isRegularFile(fair.resolve(id + ".ogg")))
                    .forEach(id -> out.append(id).append('#').append(base).append(id).append(".png#")
                            .append(base).append(id).append(".ogg\n"));
        }
        return out.toString();
    }
}
