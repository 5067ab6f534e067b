package cz.dorrinix.placeholder;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.history.HistoryEntry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DorriNix PlaceholderAPI expansion.
 *
 * Placeholders:
 * %dorrinix_history_count%   - number of history entries for this player
 * %dorrinix_last_head%       - target name of the player's last history entry, or "None"
 * %dorrinix_last_head_date%  - date of the last history entry, or "N/A"
 * %dorrinix_version%         - plugin version
 */
public class DorriNixExpansion extends PlaceholderExpansion {

    /**
     * The formatter is immutable, so one shared instance can serve concurrent requests.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final DorriNixPlugin plugin;

    public DorriNixExpansion(DorriNixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // Every placeholder is %dorrinix_<params>%, so changing this renames all of them.
        return "dorrinix";
    }

    @Override
    @NotNull
    public String getAuthor() {
        // Uses the first listed author, or a fixed name when plugin.yml lists none.
        return plugin.getDescription().getAuthors().isEmpty()
                ? "DorriNixTeam"
                : plugin.getDescription().getAuthors().get(0);
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Nullable
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Returning null leaves the placeholder text unchanged when the request has no player.
        if (player == null) return null;

        // Matching ignores case, so %dorrinix_History_Count% resolves like the lowercase form.
        return switch (params.toLowerCase()) {

            // Number of history entries for this player
            case "history_count" -> {
                // While no storage manager is available, each case returns its own empty value
                // instead of failing.
                if (plugin.getStorageManager() == null) yield "0";
                int count = plugin.getStorageManager().getPlayerHistoryCount(player.getUniqueId());
                yield String.valueOf(count);
            }

            // Target name of the last history entry — "None" if empty
            case "last_head" -> {
                if (plugin.getStorageManager() == null) yield "None";
                HistoryEntry entry = plugin.getStorageManager()
                        .getLastPlayerHistoryEntry(player.getUniqueId());
                yield entry != null ? entry.targetName() : "None";
            }

            // Date of the last history entry — "N/A" if there is none
            case "last_head_date" -> {
                if (plugin.getStorageManager() == null) yield "N/A";
                HistoryEntry entry = plugin.getStorageManager()
                        .getLastPlayerHistoryEntry(player.getUniqueId());
                // The timestamp is read as epoch milliseconds and shown in the server's default
                // time zone.
                yield entry != null
                        ? DATE_FMT.format(Instant.ofEpochMilli(entry.timestamp()))
                        : "N/A";
            }

            // Plugin version
            case "version" -> plugin.getDescription().getVersion();

            default -> null; // null = placeholder not found, PlaceholderAPI leaves it as-is
        };
    }
}
