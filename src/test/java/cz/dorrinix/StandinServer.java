package cz.dorrinix;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;

import standin.web.WebStandin;

/**
 * Test helper: the stand-in server in a new folder with the built DorriNix jar and the PlaceholderAPI
 * stand-in in its plugins/, and stubs/web on a free loopback port that DorriNix is pointed at.
 */
final class StandinServer implements AutoCloseable {

    /** Writes files into the server folder before the server starts. */
    interface Setup {
        void in(Path folder) throws IOException;
    }

    /**
     * The offline-mode UUID of Steve, made from "OfflinePlayer:" plus the name. Storage keys
     * players by it.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

    final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final HttpServer web;
    private final Server server;

    StandinServer() throws IOException {
        this(folder -> { });
    }

    StandinServer(Setup setup) throws IOException {
        folder = Files.createTempDirectory("dorrinix-server");
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        // The build must set the dorrinix.jar property to the built plug-in.
        Files.copy(Path.of(System.getProperty("dorrinix.jar")), plugins.resolve("DorriNix.jar"));
        try {
            // Copies the jar that holds the PlaceholderAPI class.
            Files.copy(Path.of(PlaceholderAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI()), plugins.resolve("PlaceholderAPI.jar"));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Path web = Files.createDirectories(folder.resolve("web"));
        // The web stub knows only the names listed here, so every other name is a failed lookup.
        Files.writeString(web.resolve("mojang.txt"), "Notch 069a79f4-44e9-4726-a5be-fca90e38aaf5 http://textures.minecraft.net/texture/notch\n");
        Files.writeString(web.resolve("modrinth.txt"), "dorrinix 1.0.0\n");
        // Setup runs after the defaults, so it can replace them, and before the server reads
        // anything.
        setup.in(folder);

        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        // Port 0 takes a free port.
        this.web = WebStandin.start(0, web, out);
        String address = "http://127.0.0.1:" + this.web.getAddress().getPort();
        // Set before the server starts so DorriNix reads them. They are JVM-wide, so the newest
        // server's stub wins.
        System.setProperty("dorrinix.mojang-profile-url", address + "/users/profiles/minecraft/");
        System.setProperty("dorrinix.mojang-session-url", address + "/session/minecraft/profile/");
        System.setProperty("dorrinix.modrinth-url", address + "/v2/project/dorrinix/version");
        this.server = Server.start(folder.toFile(), out);
    }

    /** Runs console lines and returns what was printed meanwhile. */
    String run(String... lines) {
        // Only what is printed after this point is returned.
        int from = log().length();
        for (String line : lines) {
            server.run(line);
        }
        return log().substring(from);
    }

    /** Everything printed so far. */
    String log() {
        return output.toString(StandardCharsets.UTF_8);
    }

    String file(String path) throws IOException {
        return Files.readString(folder.resolve(path));
    }

    /** Replaces text in a file of the server folder. */
    void edit(String path, String from, String to) throws IOException {
        String text = file(path);
        if (!text.contains(from)) throw new IllegalArgumentException(path + " lacks " + from);
        Files.writeString(folder.resolve(path), text.replace(from, to));
    }

    /** Gives an online player one permission, as a permissions plug-in would. */
    void grant(String player, String node) {
        Bukkit.getPlayerExact(player).addAttachment(Bukkit.getPluginManager().getPlugin("DorriNix"), node, true);
    }

    void stopWeb() {
        web.stop(0);
    }

    static int count(String text, String part) {
        // The -1 keeps trailing empty parts, so a match at the very end counts: "a,b," holds ","
        // twice. The part is quoted so it is matched as plain text.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Override
    public void close() {
        // Stopping the server flushes DorriNix's storage before the stub goes down.
        server.run("stop");
        web.stop(0);
    }
}
