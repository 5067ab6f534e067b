/*
 * Asks Modrinth for the project's version list on a background thread and compares the first
 * entry's version number with the plugin's own version. The result is stored in volatile fields
 * that notifyPlayer and the getters read, so notifications stay silent until a check has completed
 * and found a newer version. Network, HTTP and parse failures are logged at FINE and treated as
 * "no update".
 */
package cz.dorrinix.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.dorrinix.DorriNixPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

public class ModrinthUpdateChecker {

    private static final String MODRINTH_SLUG = "dorrinix";
    private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_SLUG + "/version";
    private static final String MODRINTH_PAGE_URL = "https://modrinth.com/plugin/" + MODRINTH_SLUG;

    private final DorriNixPlugin plugin;
    private final String currentVersion;
    /**
     * Volatile because these fields are written on the async worker thread and read from whichever
     * thread calls notifyPlayer or the getters.
     */
    private volatile boolean updateAvailable = false;
    private volatile String latestVersion = null;

    public ModrinthUpdateChecker(DorriNixPlugin plugin) {
        this.plugin = plugin;
        // Every lowercase "v" in the string is removed, not only a leading one, so "v1.2.0"
        // becomes "1.2.0".
        this.currentVersion = plugin.getDescription().getVersion().replace("v", "").trim();
    }

    /**
     * Asynchronously checks Modrinth for updates.
     *
     * @return A future completing with true if an update is available, false otherwise.
     */
    public CompletableFuture<Boolean> checkForUpdatesAsync() {
        // supplyAsync with no executor runs on the common ForkJoinPool, and a fresh HttpClient is
        // built for every check.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(6))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build();

                // The system property dorrinix.modrinth-url, when set, replaces the built-in API
                // endpoint.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(System.getProperty("dorrinix.modrinth-url", MODRINTH_API_URL)))
                        .timeout(Duration.ofSeconds(6))
                        .header("User-Agent", "DorriNix/" + currentVersion + " (Paper Minecraft Plugin)")
                        .GET()
                        .build();

                // This blocks the pool thread, bounded by the 6-second connect timeout and the
                // 6-second request timeout.
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                // A non-200 status, an empty body, a non-array JSON value or an empty array all
                // fall through to the reset below and return false.
                if (response.statusCode() == 200 && response.body() != null && !response.body().isBlank()) {
                    JsonElement json = JsonParser.parseString(response.body());
                    if (json.isJsonArray()) {
                        JsonArray array = json.getAsJsonArray();
                        if (!array.isEmpty()) {
                            // The first item in the list is taken as the latest published version
                            JsonObject latestObj = array.get(0).getAsJsonObject();
                            // If "version_number" is absent, get returns null and the call throws,
                            // which the catch turns into false.
                            String versionStr = latestObj.get("version_number").getAsString().replace("v", "").trim();

                            if (isNewerVersion(currentVersion, versionStr)) {
                                this.updateAvailable = true;
                                this.latestVersion = versionStr;
                                plugin.getLogger().info("A new version of DorriNix is available: v" + latestVersion + " (Current: v" + currentVersion + ") -> " + MODRINTH_PAGE_URL);
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // FINE is below the default INFO level, so failures are normally not shown.
                plugin.getLogger().log(Level.FINE, "Modrinth update check failed: " + e.getMessage());
            }
            // Failures also clear a previously found update; latestVersion keeps its old value,
            // but notifyPlayer checks updateAvailable first.
            this.updateAvailable = false;
            return false;
        });
    }

    /**
     * Sends a clickable message to the player if an update is available.
     *
     * @param player The player to notify.
     */
    public void notifyPlayer(Player player) {
        // Quietly returns when there is nothing to report or the player cannot receive the
        // message.
        if (!updateAvailable || latestVersion == null || player == null || !player.isOnline()) {
            return;
        }

        Component message = Component.text()
                .append(Component.text("[DorriNix] ", NamedTextColor.AQUA, TextDecoration.BOLD))
                .append(Component.text("A new update is available! ", NamedTextColor.YELLOW))
                .append(Component.text("v" + currentVersion, NamedTextColor.GRAY, TextDecoration.STRIKETHROUGH))
                .append(Component.text(" \u2192 ", NamedTextColor.DARK_GRAY))
                .append(Component.text("v" + latestVersion, NamedTextColor.GREEN, TextDecoration.BOLD))
                .append(
                        Component.text("\n[Click here to download on Modrinth]", NamedTextColor.GOLD, TextDecoration.UNDERLINED)
                                .clickEvent(ClickEvent.openUrl(MODRINTH_PAGE_URL))
                                .hoverEvent(HoverEvent.showText(Component.text("Click to open Modrinth download page", NamedTextColor.YELLOW)))
                )
                .build();

        player.sendMessage(message);
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return MODRINTH_PAGE_URL;
    }

    /**
     * Compares two version strings segment by segment, using the numeric part of each segment.
     *
     * @param current The current application version string.
     * @param target  The target published release version string.
     * @return True if target is a higher version than current.
     */
    public static boolean isNewerVersion(String current, String target) {
        if (current == null || target == null) return false;
        try {
            // Dots and hyphens both split segments: "1.10.0-rc2" becomes [1, 10, 0, rc2].
            String[] curParts = current.split("[.-]");
            String[] tarParts = target.split("[.-]");

            int length = Math.max(curParts.length, tarParts.length);
            for (int i = 0; i < length; i++) {
                // A pre-release suffix past all of the other's segments (1.0.0-rc2 against 1.0.0) is older
                if (i >= curParts.length && tarParts[i].matches(".*[a-zA-Z].*")) return false;
                // Mirror case: current "1.0.0-rc2" against target "1.0.0" reaches i=3, where only
                // current has the letter segment, so target counts as newer.
                if (i >= tarParts.length && curParts[i].matches(".*[a-zA-Z].*")) return true;
                // A missing segment counts as 0. "1.2" against "1.2.0" is equal and gives false,
                // while "1.2" against "1.2.1" compares 0 with 1 at i=2 and gives true.
                int curNum = i < curParts.length ? parseVersionSegment(curParts[i]) : 0;
                int tarNum = i < tarParts.length ? parseVersionSegment(tarParts[i]) : 0;

                if (tarNum > curNum) return true;
                if (tarNum < curNum) return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Reached only when every segment compares equal, so identical versions are never reported
        // as newer.
        return false;
    }

    private static int parseVersionSegment(String segment) {
        try {
            // Letters are dropped, so "rc2" parses as 2 and "beta" as 0. This makes "1.0.0-rc1"
            // older than "1.0.0-rc2", and a digit run too large for an int falls to 0 through the
            // catch.
            String clean = segment.replaceAll("[^0-9]", "");
            return clean.isEmpty() ? 0 : Integer.parseInt(clean);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
