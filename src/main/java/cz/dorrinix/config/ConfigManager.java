/*
 * Reads the plugin's config file into typed fields, filling in defaults, clamping numbers and
 * translating colour codes, then serves them through getters and placeholder formatters. The
 * constructor runs loadConfig once, and each later call rereads the file and reassigns every field
 * except plugin, so getters always reflect the latest load. Most chat messages get the prefix
 * prepended and are colorized at load, and their getters only substitute placeholders afterwards.
 * Item names, lore lists and the GUI title and entry templates are stored raw and colorized only
 * when formatText, formatLore or formatGuiTitle fill in their placeholders.
 */
package cz.dorrinix.config;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final DorriNixPlugin plugin;

    // 2D Heads
    private boolean twoDHeadsEnabled;
    /**
     * Stored exactly as written, with no check against a list of known providers; the default is
     * itemsadder.
     */
    private String twoDHeadsProvider;
    private String twoDHeadsFolderName;

    // Head item settings
    private String headDisplayName;
    /**
     * Kept as raw templates with placeholders such as {player} and {id}; formatLore colorizes them
     * line by line when an item is built.
     */
    private List<String> headLore;
    private String fallbackDisplayName;
    private List<String> fallbackLore;

    // Account Type translations
    private String typeOriginal;
    /**
     * Unlike the lore templates, the three type labels are colorized at load, so formatAccountType
     * can return them directly.
     */
    private String typeWarez;
    private String typeDefault;

    // Date formats
    private String dateFormat;
    /**
     * These are only pattern strings; nothing here checks that they are valid date or time
     * patterns.
     */
    private String timeFormat;
    private String shortDateFormat;

    // Head command settings
    private int maxLookDistance;
    /**
     * Clamped to at least one tick in loadConfig, so a zero or negative setting still yields a
     * positive interval.
     */
    private long proximityIntervalTicks;
    /**
     * Clamped to at least 0.5 in loadConfig.
     */
    private double defaultProximityRadius;

    // History
    private boolean historyEnabled;
    /**
     * Read without clamping; the default of 54 equals the slot count of a six-row inventory.
     */
    private int historyMaxEntries;

    // Prefix
    private String prefix;

    // Messages
    private String noPermission;
    /**
     * Each of these messages already contains the colorized prefix, because loadConfig prepends it
     * before colorizing.
     */
    private String onlyPlayer;
    private String usageGet;
    private String usageMain;
    private String fetching;
    private String success;
    private String inventoryFull;
    private String notFound;
    private String apiError;
    private String reloadSuccess;
    private String historyEmpty;

    // Head Command messages
    private String cmdUsage;
    private String cmdNotLookingAtHead;
    private String cmdAdded;
    private String cmdSet;
    private String cmdRemoved;
    private String cmdNotFound;
    private String cmdCleared;
    private String cmdTriggerSet;
    /**
     * The list header and list entry are the only command messages stored without the prefix.
     */
    private String cmdListHeader;
    private String cmdListEntry;
    private String cmdListEmpty;
    private String cmdHeadIndestructible;

    // GUI
    private String guiTitle;
    /**
     * Always between 1 and 6 after loadConfig.
     */
    private int guiRows;
    private boolean fillerEnabled;
    private Material fillerMaterial;
    private String fillerName;
    private String headEntryName;
    private List<String> headEntryLore;
    private boolean closeButtonEnabled;
    /**
     * Read as-is, unlike guiRows; the default of 53 is the last slot of a six-row inventory.
     */
    private int closeButtonSlot;
    private Material closeButtonMaterial;
    private String closeButtonName;
    /**
     * Colorized at load, unlike headEntryLore, and left empty when the key is absent, since no
     * default lore is supplied.
     */
    private List<String> closeButtonLore;

    /**
     * loadConfig runs before the constructor returns, so every getter has a value as soon as the
     * manager exists.
     */
    public ConfigManager(DorriNixPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        // saveDefaultConfig writes the bundled config.yml only when no file exists yet, and
        // reloadConfig then rereads the file from disk, so edits made on disk are picked up on
        // each call.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        // 2D Heads
        this.twoDHeadsEnabled = cfg.getBoolean("2d-heads.enabled", false);
        this.twoDHeadsProvider = cfg.getString("2d-heads.provider", "itemsadder");
        this.twoDHeadsFolderName = cfg.getString("2d-heads.folder-name", "dorrinix");

        // Head item
        this.headDisplayName = cfg.getString("head-item.display-name", "&a{player}&7's Head");
        // getStringList returns an empty list when the key is missing, and an explicitly empty
        // list in the file also falls through to the built-in lore below.
        this.headLore = cfg.getStringList("head-item.lore");
        if (this.headLore.isEmpty()) {
            this.headLore = List.of(
                "&8&m──────────────────────",
                "&7Owner: &a{player}",
                "&7Head ID: &e#{id}",
                "&7Created: &f{date}",
                "&7Type: {type}",
                "&8&m──────────────────────",
                "&7Fetched via &bDorriNix"
            );
        }
        this.fallbackDisplayName = cfg.getString("head-item.fallback-display-name", "&a{player}&7's Head");
        // Empty or missing fallback lore is handled the same way as the main lore, with a default
        // that lacks only the closing "Fetched via" line.
        this.fallbackLore = cfg.getStringList("head-item.fallback-lore");
        if (this.fallbackLore.isEmpty()) {
            this.fallbackLore = List.of(
                "&8&m──────────────────────",
                "&7Owner: &a{player}",
                "&7Head ID: &e#{id}",
                "&7Created: &f{date}",
                "&7Type: {type}",
                "&8&m──────────────────────"
            );
        }

        // Account Types
        this.typeOriginal = colorize(cfg.getString("head-item.types.original", "&aOriginal"));
        this.typeWarez = colorize(cfg.getString("head-item.types.warez", "&cWarez"));
        this.typeDefault = colorize(cfg.getString("head-item.types.default", "&eDefault"));

        // Date formats
        this.dateFormat = cfg.getString("head-item.date-format", "dd.MM.yyyy HH:mm");
        this.timeFormat = cfg.getString("head-item.time-format", "HH:mm");
        this.shortDateFormat = cfg.getString("head-item.short-date-format", "dd.MM.yy");

        // Max look distance
        this.maxLookDistance = Math.max(2, cfg.getInt("head-commands.max-look-distance", 5));

        // Proximity interval
        this.proximityIntervalTicks = Math.max(1L, cfg.getLong("head-commands.proximity-interval-ticks", 10L));

        // Default proximity radius
        this.defaultProximityRadius = Math.max(0.5, cfg.getDouble("head-commands.default-proximity-radius", 3.0));

        // History
        this.historyEnabled = cfg.getBoolean("history.enabled", true);
        this.historyMaxEntries = cfg.getInt("history.max-entries-per-player", 54);

        // Prefix
        this.prefix = colorize(cfg.getString("messages.prefix", "&8[&bDorriNix&8] "));

        // Messages
        this.noPermission = colorize(prefix + cfg.getString("messages.no-permission", "&cYou don't have permission to use this command."));
        this.onlyPlayer = colorize(prefix + cfg.getString("messages.only-player", "&cThis command can only be used by a player."));
        this.usageGet = colorize(prefix + cfg.getString("messages.usage-get", "&7Usage: &b/lh get &a<player_name>"));
        this.usageMain = colorize(prefix + cfg.getString("messages.usage-main", "&7Usage: &b/lh &7<&bget&7|&bhistory&7|&bcmd&7|&breload&7>"));
        this.fetching = colorize(prefix + cfg.getString("messages.fetching", "&7Fetching skin for &a{player}&7..."));
        this.success = colorize(prefix + cfg.getString("messages.success", "&7Head of &a{player} &7has been added to your inventory!"));
        this.inventoryFull = colorize(prefix + cfg.getString("messages.inventory-full", "&cYour inventory is full! &7The head was dropped on the ground."));
        this.notFound = colorize(prefix + cfg.getString("messages.not-found", "&cCould not find skin for &a{player}&c. &7Using default head."));
        this.apiError = colorize(prefix + cfg.getString("messages.api-error", "&cAn API error occurred. &7Default head was used."));
        this.reloadSuccess = colorize(prefix + cfg.getString("messages.reload-success", "&aConfiguration reloaded successfully."));
        this.historyEmpty = colorize(prefix + cfg.getString("messages.history-empty", "&7Your head history is empty. Use &b/lh get &a<player> &7first!"));

        // Head Command messages
        this.cmdUsage = colorize(prefix + cfg.getString("messages.cmd-usage", "&7Usage: &b/lh cmd &7<&badd&7|&bset&7|&bremove&7|&blist&7|&btrigger&7|&bclear&7>"));
        this.cmdNotLookingAtHead = colorize(prefix + cfg.getString("messages.cmd-not-looking-at-head", "&cYou must be looking at a player head &7(within &e{distance} &7blocks)!"));
        this.cmdAdded = colorize(prefix + cfg.getString("messages.cmd-added", "&7Added command &e#{id} &8(&b{type}&8)&7: &f{command}"));
        this.cmdSet = colorize(prefix + cfg.getString("messages.cmd-set", "&7Updated command &e#{id} &8(&b{type}&8)&7: &f{command}"));
        this.cmdRemoved = colorize(prefix + cfg.getString("messages.cmd-removed", "&7Removed command &e#{id} &7from this head."));
        this.cmdNotFound = colorize(prefix + cfg.getString("messages.cmd-not-found", "&cNo command with ID &e#{id} &cfound on this head."));
        this.cmdCleared = colorize(prefix + cfg.getString("messages.cmd-cleared", "&7All commands cleared from this head."));
        this.cmdTriggerSet = colorize(prefix + cfg.getString("messages.cmd-trigger-set", "&7Trigger set to &e{trigger}&7!"));
        // The header and entry omit the prefix, presumably because they form a multi-line list
        // beneath one prefixed line; only their placeholders change later.
        this.cmdListHeader = colorize(cfg.getString("messages.cmd-list-header", "&8=== &bHead Commands &8(&e{trigger}&8) ==="));
        this.cmdListEntry = colorize(cfg.getString("messages.cmd-list-entry", "&8[&e#{id}&8] &7[&b{type}&7] &f{command}"));
        this.cmdListEmpty = colorize(prefix + cfg.getString("messages.cmd-list-empty", "&7No commands configured on this head."));
        this.cmdHeadIndestructible = colorize(prefix + cfg.getString("messages.cmd-head-indestructible", "&cThis head has commands attached and cannot be broken!"));

        // GUI
        this.guiTitle = cfg.getString("gui.title", "&8Head History &7({total})");
        // Example: 0 becomes 1, 9 becomes 6, and 4 stays 4.
        this.guiRows = Math.max(1, Math.min(6, cfg.getInt("gui.rows", 6)));
        this.fillerEnabled = cfg.getBoolean("gui.filler.enabled", true);
        // An unknown or misspelled material name falls back to gray stained glass pane rather than
        // failing the load.
        this.fillerMaterial = parseMaterial(cfg.getString("gui.filler.material", "GRAY_STAINED_GLASS_PANE"), Material.GRAY_STAINED_GLASS_PANE);
        // The default name is a single space.
        this.fillerName = colorize(cfg.getString("gui.filler.name", " "));
        this.headEntryName = cfg.getString("gui.head-entry.name", "&a{player}&7's Head");
        // Raw templates, handled like headLore, with a default that adds a click hint.
        this.headEntryLore = cfg.getStringList("gui.head-entry.lore");
        if (this.headEntryLore.isEmpty()) {
            this.headEntryLore = List.of(
                "&8&m──────────────────────",
                "&7Owner: &a{player}",
                "&7Head ID: &e#{id}",
                "&7Date: &f{date}",
                "&7Type: {type}",
                "&8&m──────────────────────",
                "&aClick to get this head again"
            );
        }
        this.closeButtonEnabled = cfg.getBoolean("gui.close-button.enabled", true);
        this.closeButtonSlot = cfg.getInt("gui.close-button.slot", 53);
        this.closeButtonMaterial = parseMaterial(cfg.getString("gui.close-button.material", "BARRIER"), Material.BARRIER);
        this.closeButtonName = colorize(cfg.getString("gui.close-button.name", "&cClose"));
        // A missing key gives an empty list here, and colorizeList receives that list.
        this.closeButtonLore = colorizeList(cfg.getStringList("gui.close-button.lore"));
    }

    // ---- Color helpers ----

    public String colorize(String text) {
        // Delegates to ColorUtil and is public so other code can colorize text consistently with
        // the loaded messages.
        return ColorUtil.colorize(text);
    }

    public List<String> colorizeList(List<String> list) {
        return ColorUtil.colorizeList(list);
    }

    /**
     * Returns fallback for a null name.
     */
    private Material parseMaterial(String name, Material fallback) {
        if (name == null) return fallback;
        try {
            // Uppercasing lets lowercase names such as "barrier" match the enum constant. Any name
            // that is not a constant makes valueOf throw IllegalArgumentException, which is caught
            // below.
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // ---- Account type formatter ----

    /**
     * Returns the configured display string for a raw account type value,
     * falling back to the default type when it is null or unrecognized.
     */
    public String formatAccountType(String rawType) {
        // A null type yields the default label.
        if (rawType == null) return typeDefault;
        // Matching uses substrings on the uppercased value and checks the original group first, so
        // "premium" maps to the original label and "Cracked_Account" to the warez label. A value
        // containing words from both groups takes the original label, and anything else, such as
        // "unknown", gets the default label.
        String upper = rawType.toUpperCase();
        if (upper.contains("ORIGINAL") || upper.contains("PREMIUM")) {
            return typeOriginal;
        }
        if (upper.contains("WAREZ") || upper.contains("CRACKED") || upper.contains("OFFLINE")) {
            return typeWarez;
        }
        return typeDefault;
    }

    // ---- Variable replacement helpers ----

    public String formatText(String template, String player, String id, String date, String time, String shortDate, String type, String playerUuid) {
        // A null template yields an empty string instead of throwing, which formatLore relies on
        // for null lines.
        if (template == null) return "";
        String safePlayer = (player != null ? player : "Player");
        // Missing values are replaced with fixed placeholders, so the output never contains the
        // text "null".
        String safeId = (id != null ? id : "000000");
        String safeDate = (date != null ? date : "N/A");
        String safeTime = (time != null ? time : "00:00");
        String safeShortDate = (shortDate != null ? shortDate : "N/A");
        // The raw type always goes through formatAccountType, so {type} becomes one of the three
        // configured labels and never the raw value.
        String safeType = formatAccountType(type);
        // {player_uuid} falls back to the head id when no player UUID is given, and {uuid} below
        // is filled with the head id, not the player UUID.
        String safePlayerUuid = (playerUuid != null ? playerUuid : safeId);
        
        // Colorizing happens after every placeholder is replaced, so whatever colorize translates
        // is also translated inside the substituted values.
        return colorize(template
            .replace("{player}", safePlayer)
            .replace("{target}", safePlayer)
            .replace("{id}", safeId)
            .replace("{uuid}", safeId)
            .replace("{date}", safeDate)
            .replace("{time}", safeTime)
            .replace("{short_date}", safeShortDate)
            .replace("{type}", safeType)
            .replace("{player_uuid}", safePlayerUuid));
    }

    /**
     * The short overload fills in time "00:00", uses the date as the short date, passes "Original"
     * so {type} becomes the original label, and uses the id as the player UUID.
     */
    public String formatText(String template, String player, String id, String date) {
        return formatText(template, player, id, date, "00:00", date, "Original", id);
    }

    /**
     * Builds a new list the same length as templates, with each line formatted independently.
     * templates itself must not be null, because the loop dereferences it.
     */
    public List<String> formatLore(List<String> templates, String player, String id, String date, String time, String shortDate, String type, String playerUuid) {
        List<String> result = new ArrayList<>();
        for (String line : templates) {
            result.add(formatText(line, player, id, date, time, shortDate, type, playerUuid));
        }
        return result;
    }

    public List<String> formatLore(List<String> templates, String player, String id, String date) {
        // Uses the same fixed defaults as the four-argument formatText overload.
        return formatLore(templates, player, id, date, "00:00", date, "Original", id);
    }

    /**
     * Example: "&8Head History &7({total})" with total 12 becomes "&8Head History &7(12)", which
     * is then colorized.
     */
    public String formatGuiTitle(String template, int total) {
        if (template == null) return "";
        return colorize(template.replace("{total}", String.valueOf(total)));
    }

    // ---- Getters ----

    public boolean is2DHeadsEnabled() { return twoDHeadsEnabled; }
    public String get2DHeadsProvider() { return twoDHeadsProvider; }
    public String get2DHeadsFolderName() { return twoDHeadsFolderName; }

    public String getHeadDisplayName() { return headDisplayName; }
    /**
     * This may be the immutable List.of default, so callers that add to or remove from the
     * returned list can get an UnsupportedOperationException.
     */
    public List<String> getHeadLore() { return headLore; }
    public String getFallbackDisplayName() { return fallbackDisplayName; }
    public List<String> getFallbackLore() { return fallbackLore; }

    public String getTypeOriginal() { return typeOriginal; }
    public String getTypeWarez() { return typeWarez; }
    public String getTypeDefault() { return typeDefault; }

    public String getDateFormat() { return dateFormat; }
    public String getTimeFormat() { return timeFormat; }
    public String getShortDateFormat() { return shortDateFormat; }

    public int getMaxLookDistance() { return maxLookDistance; }
    public long getProximityIntervalTicks() { return proximityIntervalTicks; }
    public double getDefaultProximityRadius() { return defaultProximityRadius; }

    public boolean isHistoryEnabled() { return historyEnabled; }
    public int getHistoryMaxEntries() { return historyMaxEntries; }

    public String getPrefix() { return prefix; }
    public String getNoPermission() { return noPermission; }
    public String getOnlyPlayer() { return onlyPlayer; }
    public String getUsageGet() { return usageGet; }
    public String getUsageMain() { return usageMain; }
    /**
     * Substitution happens on the already colorized message, and a null name becomes "Player".
     */
    public String getFetching(String player) { return fetching.replace("{player}", player != null ? player : "Player"); }
    public String getSuccess(String player) { return success.replace("{player}", player != null ? player : "Player"); }
    public String getInventoryFull() { return inventoryFull; }
    public String getNotFound(String player) { return notFound.replace("{player}", player != null ? player : "Player"); }
    public String getApiError() { return apiError; }
    public String getReloadSuccess() { return reloadSuccess; }
    public String getHistoryEmpty() { return historyEmpty; }

    // Head Command message getters
    public String getCmdUsage() { return cmdUsage; }
    /**
     * {distance} always shows the clamped look distance, so it is never below 2.
     */
    public String getCmdNotLookingAtHead() { return cmdNotLookingAtHead.replace("{distance}", String.valueOf(maxLookDistance)); }
    public String getCmdAdded(int id, String type, String cmd) {
        // A null type becomes "CONSOLE" and a null command becomes an empty string.
        return cmdAdded.replace("{id}", String.valueOf(id)).replace("{type}", type != null ? type : "CONSOLE").replace("{command}", cmd != null ? cmd : "");
    }
    public String getCmdSet(int id, String type, String cmd) {
        return cmdSet.replace("{id}", String.valueOf(id)).replace("{type}", type != null ? type : "CONSOLE").replace("{command}", cmd != null ? cmd : "");
    }
    public String getCmdRemoved(int id) { return cmdRemoved.replace("{id}", String.valueOf(id)); }
    public String getCmdNotFound(int id) { return cmdNotFound.replace("{id}", String.valueOf(id)); }
    public String getCmdCleared() { return cmdCleared; }
    /**
     * A null trigger is shown as "CLICK".
     */
    public String getCmdTriggerSet(String trigger) { return cmdTriggerSet.replace("{trigger}", trigger != null ? trigger : "CLICK"); }
    public String getCmdListHeader(String trigger) { return cmdListHeader.replace("{trigger}", trigger != null ? trigger : "CLICK"); }
    /**
     * List entries use the same null defaults as getCmdAdded and getCmdSet.
     */
    public String getCmdListEntry(int id, String type, String cmd) {
        return cmdListEntry.replace("{id}", String.valueOf(id)).replace("{type}", type != null ? type : "CONSOLE").replace("{command}", cmd != null ? cmd : "");
    }
    public String getCmdListEmpty() { return cmdListEmpty; }
    public String getCmdHeadIndestructible() { return cmdHeadIndestructible; }

    // GUI Getters
    public String getGuiTitle() { return guiTitle; }
    /**
     * Always in the range 1 to 6, because loadConfig clamps the value.
     */
    public int getGuiRows() { return guiRows; }
    public boolean isFillerEnabled() { return fillerEnabled; }
    public Material getFillerMaterial() { return fillerMaterial; }
    public String getFillerName() { return fillerName; }
    public String getHeadEntryName() { return headEntryName; }
    public List<String> getHeadEntryLore() { return headEntryLore; }
    public boolean isCloseButtonEnabled() { return closeButtonEnabled; }
    /**
     * Unlike the row count, this slot is returned exactly as configured.
     */
    public int getCloseButtonSlot() { return closeButtonSlot; }
    public Material getCloseButtonMaterial() { return closeButtonMaterial; }
    public String getCloseButtonName() { return closeButtonName; }
    public List<String> getCloseButtonLore() { return closeButtonLore; }
}
