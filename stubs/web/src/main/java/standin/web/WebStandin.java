// Stand-in for Mojang's profile API and session server and for Modrinth's version list, on one loopback port.
// Answers from two text files in its data folder, read at each request:
//   mojang.txt    one "<name> <uuid> <skin url>" a line
//   modrinth.txt  one "<project slug> <version number>" a line, newest first
package standin.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

public final class WebStandin {

    private WebStandin() {
    }

    /** Usage: java -jar web-standin.jar <port> [data folder, default .] */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "."), System.out);
    }

    /** Starts answering on 127.0.0.1 at the port (0: a free one); each request is logged to log. */
    public static HttpServer start(int port, Path data, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Only the path is read here, so Modrinth's loaders and game_versions query filters
            // are ignored.
            String path = exchange.getRequestURI().getPath();
            String body = answer(path, data);
            byte[] bytes = (body != null ? body : "{\"error\":\"Not Found\"}").getBytes(StandardCharsets.UTF_8);
            log.println("[web] GET " + path + " -> " + (body != null ? 200 : 404));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        log.println("[web] Mojang and Modrinth stand-in on 127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private static String answer(String path, Path data) throws IOException {
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/users/profiles/minecraft/")) {
            for (String[] profile : lines(data.resolve("mojang.txt"))) {
                if (profile[0].equalsIgnoreCase(last)) {
                    return "{\"id\":\"" + id(profile) + "\",\"name\":\"" + profile[0] + "\"}";
                }
            }
        } else if (path.startsWith("/session/minecraft/profile/")) {
            for (String[] profile : lines(data.resolve("mojang.txt"))) {
                if (id(profile).equalsIgnoreCase(last.replace("-", ""))) {
                    String textures = "{\"profileId\":\"" + id(profile) + "\",\"profileName\":\"" + profile[0]
                            + "\",\"textures\":{\"SKIN\":{\"url\":\"" + profile[2] + "\"}}}";
                    // The encoded textures carry no timestamp, unlike the session server's.
                    return "{\"id\":\"" + id(profile) + "\",\"name\":\"" + profile[0] + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                            + Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}";
                }
            }
        } else if (path.matches("/v2/project/[^/]+/version")) {
            String slug = path.split("/")[3];
            // Each version holds only version_number, where Modrinth sends many more fields per
            // version.
            List<String> versions = lines(data.resolve("modrinth.txt")).stream()
                    .filter(v -> v[0].equalsIgnoreCase(slug))
                    .map(v -> "{\"version_number\":\"" + v[1] + "\"}")
                    .toList();
            // Matching no line gives 404 here, where Modrinth answers an empty list for a known
            // project whose filters match nothing.
            return versions.isEmpty() ? null : versions.stream().collect(Collectors.joining(",", "[", "]"));
        }
        return null;
    }

    private static String id(String[] profile) {
        return profile[1].replace("-", "");
    }

    private static List<String[]> lines(Path file) throws IOException {
        return Files.exists(file) ? Files.readAllLines(file).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.trim().split("\\s+"))
                .toList() : List.of();
    }
}
