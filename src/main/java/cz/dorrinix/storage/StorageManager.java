/*
 * Keeps one YAML file, storage.yml, that holds four kinds of data: commands attached to head
 * blocks, head skins keyed by UUID, which UUID was placed at which block, and each player's skin
 * history. Three of these are loaded at construction into concurrent maps keyed by "world:x_y_z"
 * or by lowercased UUID, and reads are served from those maps. Player history has no map and is
 * read and rewritten straight from the in-memory YAML tree. Each write updates the map and the
 * tree under saveLock, then calls scheduleSaveAsync, which merges bursts of changes into one
 * delayed disk write. Call flushSync before shutdown and reload to write pending changes.
 */
package cz.dorrinix.storage;

import cz.dorrinix.command.headcmd.HeadCommandData;
import cz.dorrinix.command.headcmd.HeadCommandEntry;
import cz.dorrinix.history.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class StorageManager {

    private final File storageFile;
    private final File legacyHistoryFile;
    private final Logger logger;
    private final Plugin plugin;
    /**
     * Upper bound on history entries kept per player, applied in addPlayerHistory after the new
     * entry is inserted; a value of 0 or less trims the list to empty, including the new entry.
     */
    private final int maxEntriesPerPlayer;
    /**
     * In-memory YAML tree that is saved to storageFile; every read and write of it in this class
     * happens while holding saveLock.
     */
    private YamlConfiguration config;

    /**
     * The two-argument constructor fills accountType with "Warez", the same default used when
     * loading and saving.
     */
    public record SavedHeadSkin(String targetName, String textureBase64, String accountType) {
        public SavedHeadSkin(String targetName, String textureBase64) {
            this(targetName, textureBase64, "Warez");
        }
    }

    // Runtime caches
    private final Map<String, HeadCommandData> headCommandCache = new ConcurrentHashMap<>();
    /**
     * Maps a "world:x_y_z" block key to the UUID string stored for the head placed there, kept in
     * step with the placed_heads section.
     */
    private final Map<String, String> placedHeadUuidCache = new ConcurrentHashMap<>();
    /**
     * Keys are lowercased UUID strings, so lookups through getHeadSkinByUuid ignore case.
     */
    private final Map<String, SavedHeadSkin> headSkinByUuidCache = new ConcurrentHashMap<>();

    /**
     * Set by every change and cleared only by the save that writes it, so a save finds nothing to
     * do if another save already wrote the change.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    private final Object saveLock = new Object();
    /**
     * Guarded by saveLock; while true, one delayed save task is pending and no further task is
     * queued.
     */
    private boolean saveTaskScheduled = false;

    public StorageManager(Plugin plugin, File dataFolder, Logger logger, int maxEntriesPerPlayer) {
        this.plugin = plugin;
        this.storageFile = new File(dataFolder, "storage.yml");
        this.legacyHistoryFile = new File(dataFolder, "history.yml");
        this.logger = logger;
        this.maxEntriesPerPlayer = maxEntriesPerPlayer;
        // Loading here means the caches are filled before any getter can be called.
        load();
    }

    private void load() {
        // The whole load holds saveLock, so a pending async save cannot write the tree while it is
        // being replaced.
        synchronized (saveLock) {
            if (!storageFile.exists()) {
                try {
                    storageFile.getParentFile().mkdirs();
                    // An empty file lets loadConfiguration below produce an empty tree on first
                    // run. Any failure is only logged and loading goes on.
                    storageFile.createNewFile();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to create storage.yml", e);
                }
            }
            this.config = YamlConfiguration.loadConfiguration(storageFile);

            // Migrate legacy history.yml if it exists
            if (legacyHistoryFile.exists()) {
                // Runs after config is loaded, so migrated lists are added into the current tree.
                // A player key that already exists under "players" is overwritten.
                migrateLegacyHistory();
            }

            // Load head commands into cache
            headCommandCache.clear();
            // Expected layout is heads.<world>.<x_y_z> with trigger, radius and a commands list.
            // Non-section children are skipped.
            ConfigurationSection headsSec = config.getConfigurationSection("heads");
            if (headsSec != null) {
                for (String worldName : headsSec.getKeys(false)) {
                    ConfigurationSection worldSec = headsSec.getConfigurationSection(worldName);
                    if (worldSec == null) continue;
                    for (String coordKey : worldSec.getKeys(false)) {
                        ConfigurationSection entrySec = worldSec.getConfigurationSection(coordKey);
                        if (entrySec == null) continue;

                        // Missing values fall back to a CLICK trigger and a 3.0 radius.
                        String trigger = entrySec.getString("trigger", "CLICK");
                        double radius = entrySec.getDouble("radius", 3.0);

                        // Load commands
                        List<HeadCommandEntry> cmdList = new ArrayList<>();
                        List<?> rawCmds = entrySec.getList("commands");
                        if (rawCmds != null) {
                            for (Object o : rawCmds) {
                                // Each command is stored as a map. List items that are not maps
                                // are dropped, and missing fields default to id 1, executor
                                // CONSOLE and an empty command.
                                if (o instanceof Map<?, ?> map) {
                                    Object idObj = map.get("id");
                                    int id = (idObj instanceof Number n) ? n.intValue() : 1;

                                    Object execObj = map.get("executor");
                                    String executor = (execObj != null) ? execObj.toString() : "CONSOLE";

                                    Object cmdObj = map.get("command");
                                    String command = (cmdObj != null) ? cmdObj.toString() : "";

                                    cmdList.add(new HeadCommandEntry(id, executor, command));
                                }
                            }
                        }

                        // Map back location key format
                        String locKey = worldName + ":" + coordKey;
                        // The key is rebuilt in the same "world:x_y_z" form that toLocationKey
                        // produces, so a world "world" with coord key "10_64_-3" becomes
                        // "world:10_64_-3".
                        headCommandCache.put(locKey, new HeadCommandData(trigger, radius, cmdList));
                    }
                }
            }

            // Load skins saved by UUID
            headSkinByUuidCache.clear();
            ConfigurationSection uuidSec = config.getConfigurationSection("heads_by_uuid");
            if (uuidSec != null) {
                for (String uuidStr : uuidSec.getKeys(false)) {
                    ConfigurationSection itemSec = uuidSec.getConfigurationSection(uuidStr);
                    if (itemSec == null) continue;
                    
                    String target = itemSec.getString("target", "Player");
                    String texture = itemSec.getString("texture", "");
                    String type = itemSec.getString("type", "Warez");
                    // Lowercasing matches saveHeadSkinByUuid and getHeadSkinByUuid, so a key
                    // written in upper case in the file is still found.
                    headSkinByUuidCache.put(uuidStr.toLowerCase(), new SavedHeadSkin(target, texture, type));
                }
            }

            // Load placed head UUIDs
            placedHeadUuidCache.clear();
            ConfigurationSection placedSec = config.getConfigurationSection("placed_heads");
            if (placedSec != null) {
                for (String worldName : placedSec.getKeys(false)) {
                    ConfigurationSection worldSec = placedSec.getConfigurationSection(worldName);
                    if (worldSec == null) continue;
                    
                    for (String coordKey : worldSec.getKeys(false)) {
                        String uuid = worldSec.getString(coordKey);
                        // A missing or empty value leaves that block without a cached UUID.
                        if (uuid != null && !uuid.isEmpty()) {
                            placedHeadUuidCache.put(worldName + ":" + coordKey, uuid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each top-level list in history.yml to players.<key> and saves only if something was
     * copied. The legacy file is deleted only if no exception occurs, so a failed save leaves
     * history.yml to be migrated again on the next load.
     */
    private void migrateLegacyHistory() {
        try {
            YamlConfiguration legacy = YamlConfiguration.loadConfiguration(legacyHistoryFile);
            boolean migratedAny = false;
            for (String key : legacy.getKeys(false)) {
                List<?> entries = legacy.getList(key);
                if (entries != null) {
                    config.set("players." + key, entries);
                    migratedAny = true;
                }
            }
            if (migratedAny) {
                config.save(storageFile);
            }
            // Delete legacy file after migration
            legacyHistoryFile.delete();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to migrate legacy history.yml", e);
        }
    }

    // Heads grabbed by UUID persistence

    public void saveHeadSkinByUuid(String uuidStr, String targetName, String textureBase64, String accountType) {
        // A null or blank UUID is ignored and nothing is stored or scheduled.
        if (uuidStr == null || uuidStr.isBlank()) return;
        String key = uuidStr.toLowerCase();
        String safeType = accountType != null ? accountType : "Warez";
        // Null or blank names become "Player", a null texture becomes an empty string, and a null
        // type becomes "Warez", matching the defaults that load applies.
        SavedHeadSkin skin = new SavedHeadSkin(
                targetName != null && !targetName.isBlank() ? targetName : "Player",
                textureBase64 != null ? textureBase64 : "",
                safeType);
        // The cache is updated before the tree and outside the lock, so getHeadSkinByUuid sees the
        // new skin before the file is written.
        headSkinByUuidCache.put(key, skin);
        synchronized (saveLock) {
            // Uses the lowercased key, so the path matches the key that load puts into the cache.
            String path = "heads_by_uuid." + key;
            config.set(path + ".target", skin.targetName());
            config.set(path + ".texture", skin.textureBase64());
            config.set(path + ".type", skin.accountType());
        }
        scheduleSaveAsync();
    }

    public void saveHeadSkinByUuid(String uuidStr, String targetName, String textureBase64) {
        saveHeadSkinByUuid(uuidStr, targetName, textureBase64, "Warez");
    }

    public SavedHeadSkin getHeadSkinByUuid(String uuidStr) {
        if (uuidStr == null || uuidStr.isBlank()) return null;
        return headSkinByUuidCache.get(uuidStr.toLowerCase());
    }

    public void savePlacedHeadLoc(Location loc, String uuidStr) {
        if (loc == null || loc.getWorld() == null || uuidStr == null) return;
        String locKey = toLocationKey(loc);
        // The UUID string is stored as given, not lowercased. A block already in the map is
        // overwritten.
        placedHeadUuidCache.put(locKey, uuidStr);
        synchronized (saveLock) {
            // The path splits the location into world and coordinate sections, mirroring the
            // two-level loop in load.
            String path = "placed_heads." + loc.getWorld().getName() + "." + toCoordKey(loc);
            config.set(path, uuidStr);
        }
        scheduleSaveAsync();
    }

    public String getPlacedHeadUuid(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        return placedHeadUuidCache.get(toLocationKey(loc));
    }

    public void removePlacedHeadLoc(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        String locKey = toLocationKey(loc);
        placedHeadUuidCache.remove(locKey);
        synchronized (saveLock) {
            String path = "placed_heads." + loc.getWorld().getName() + "." + toCoordKey(loc);
            // Setting null removes the coordinate entry. The world section stays even if it
            // becomes empty.
            config.set(path, null);
        }
        scheduleSaveAsync();
    }

    // Player skin history persistence

    public void addPlayerHistory(UUID playerUuid, HistoryEntry entry) {
        if (playerUuid == null || entry == null) return;
        String path = "players." + playerUuid;
        synchronized (saveLock) {
            // The list returned is a new list, so removals and insertions below do not touch the
            // tree until config.set at the end.
            List<Map<String, Object>> entries = getSerializedPlayerEntries(path);

            String newName = entry.targetName() != null ? entry.targetName() : "";
            String newTex = entry.textureBase64() != null ? entry.textureBase64() : "";

            // Remove any previous entry with the same name+texture (Name AND skin dedup)
            Iterator<Map<String, Object>> it = entries.iterator();
            // An older entry with the same name (ignoring case) and the exact same texture (null
            // counted as empty) is removed. Only the first match is removed, so re-adding an
            // existing skin moves it to the front instead of duplicating it.
            while (it.hasNext()) {
                Map<String, Object> existing = it.next();
                String existingName = (String) existing.get("name");
                String existingTex = (String) existing.get("texture");
                if (existingName != null && existingName.equalsIgnoreCase(newName)) {
                    String cleanExistingTex = existingTex != null ? existingTex : "";
                    if (cleanExistingTex.equals(newTex)) {
                        it.remove();
                        break;
                    }
                }
            }

            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", entry.targetName());
            map.put("uuid", entry.headId() != null ? entry.headId() : "");
            map.put("texture", entry.textureBase64() != null ? entry.textureBase64() : "");
            map.put("type", entry.accountType() != null ? entry.accountType() : "Warez");
            map.put("timestamp", entry.timestamp());

            // The newest entry goes at index 0, which getLastPlayerHistoryEntry relies on.
            entries.add(0, map);

            // Cap entries at configured maximum
            while (entries.size() > maxEntriesPerPlayer) {
                entries.remove(entries.size() - 1);
            }

            // Replaces the whole stored list for this player with the updated copy.
            config.set(path, entries);
        }
        scheduleSaveAsync();
    }

    public List<HistoryEntry> getPlayerHistory(UUID playerUuid) {
        if (playerUuid == null) return Collections.emptyList();
        String path = "players." + playerUuid;
        synchronized (saveLock) {
            List<Map<String, Object>> entries = getSerializedPlayerEntries(path);
            List<HistoryEntry> result = new ArrayList<>(entries.size());
            // Builds entries in stored order, newest first, filling missing name, uuid, texture
            // and type with defaults.
            for (Map<String, Object> map : entries) {
                String name = (String) map.getOrDefault("name", "Unknown");
                String headId = (String) map.getOrDefault("uuid", "");
                String texture = (String) map.getOrDefault("texture", "");
                String type = (String) map.getOrDefault("type", "Warez");
                
                // A missing timestamp reads as 0.
                long timestamp = map.containsKey("timestamp") ? ((Number) map.get("timestamp")).longValue() : 0L;
                result.add(new HistoryEntry(name, headId, texture, timestamp, type));
            }
            return result;
        }
    }

    public int getPlayerHistoryCount(UUID playerUuid) {
        if (playerUuid == null) return 0;
        synchronized (saveLock) {
            return getSerializedPlayerEntries("players." + playerUuid).size();
        }
    }

    /**
     * Returns null when the player has no history. Otherwise index 0 is the most recently added
     * entry.
     */
    public HistoryEntry getLastPlayerHistoryEntry(UUID playerUuid) {
        List<HistoryEntry> history = getPlayerHistory(playerUuid);
        return history.isEmpty() ? null : history.get(0);
    }

    public void clearPlayerHistory(UUID playerUuid) {
        if (playerUuid == null) return;
        synchronized (saveLock) {
            // Setting the path to null removes the player's whole list.
            config.set("players." + playerUuid, null);
        }
        scheduleSaveAsync();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getSerializedPlayerEntries(String path) {
        List<?> raw = config.getList(path);
        if (raw == null) return new ArrayList<>();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object obj : raw) {
            if (obj instanceof Map) {
                result.add((Map<String, Object>) obj);
            }
        }
        return result;
    }

    // Head commands persistence

    public boolean hasHeadCommands(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        HeadCommandData data = headCommandCache.get(toLocationKey(loc));
        // Data that exists but reports itself empty counts as having no commands.
        return data != null && !data.isEmpty();
    }

    public HeadCommandData getHeadCommandData(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        return headCommandCache.get(toLocationKey(loc));
    }

    public void setHeadCommandData(Location loc, HeadCommandData data) {
        if (loc == null || loc.getWorld() == null || data == null) return;
        String locKey = toLocationKey(loc);
        // The cache gets the caller's object itself, while the tree gets a copy made of plain
        // maps.
        headCommandCache.put(locKey, data);

        synchronized (saveLock) {
            String path = "heads." + loc.getWorld().getName() + "." + toCoordKey(loc);
            config.set(path + ".trigger", data.getTrigger());
            // Trigger, radius and the full command list are overwritten each time, so commands
            // left out of data are removed from the file.
            config.set(path + ".radius", data.getRadius());

            List<Map<String, Object>> list = new ArrayList<>();
            for (HeadCommandEntry entry : data.getCommands()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", entry.id());
                map.put("executor", entry.executor());
                map.put("command", entry.command());
                list.add(map);
            }
            config.set(path + ".commands", list);
        }
        scheduleSaveAsync();
    }

    public void removeHeadCommandData(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        String locKey = toLocationKey(loc);
        headCommandCache.remove(locKey);
        
        synchronized (saveLock) {
            String path = "heads." + loc.getWorld().getName() + "." + toCoordKey(loc);
            // Removes the whole coordinate section, including trigger, radius and commands.
            config.set(path, null);
        }
        scheduleSaveAsync();
    }

    /**
     * Returns all heads with a PROXIMITY trigger whose world is currently loaded.
     */
    public Map<Location, HeadCommandData> getAllProximityHeads() {
        Map<Location, HeadCommandData> result = new HashMap<>();
        for (Map.Entry<String, HeadCommandData> entry : headCommandCache.entrySet()) {
            // The trigger is compared ignoring case, so "proximity" also matches.
            if ("PROXIMITY".equalsIgnoreCase(entry.getValue().getTrigger())) {
                Location loc = fromLocationKey(entry.getKey());
                // Heads in worlds that are not loaded, or whose key cannot be parsed, are left
                // out. Each returned location sits on whole block coordinates.
                if (loc != null && loc.getWorld() != null) {
                    result.put(loc, entry.getValue());
                }
            }
        }
        return result;
    }

    private void scheduleSaveAsync() {
        dirty.set(true);
        // The Bukkit scheduler rejects tasks from a disabled plugin, so while disabling the change
        // is written at once.
        if (!plugin.isEnabled()) {
            flushSync();
            return;
        }
        synchronized (saveLock) {
            // A task is already pending and will pick up this change, so changes made within the
            // 40-tick window end up in one write.
            if (saveTaskScheduled) return;
            saveTaskScheduled = true;
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                synchronized (saveLock) {
                    // Clearing the flag while still holding the lock means a change made after
                    // this task releases the lock schedules a new task.
                    saveTaskScheduled = false;
                    // Writes only if something is still unsaved. If flushSync has written the
                    // changes in the meantime, the task does nothing.
                    if (dirty.compareAndSet(true, false)) {
                        try {
                            config.save(storageFile);
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Failed to asynchronously save storage.yml", e);
                        }
                    }
                }
            }, 40L); // 40 ticks (2 seconds) debounced delay
        }
    }

    public void flushSync() {
        synchronized (saveLock) {
            // Writes only when dirty and clears the flag, so calling it twice in a row writes
            // once.
            if (dirty.compareAndSet(true, false)) {
                try {
                    config.save(storageFile);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to synchronously save storage.yml", e);
                }
            }
        }
    }

    private String toLocationKey(Location loc) {
        // Joins the world name and block coordinates with ":", the same form load builds from the
        // file sections.
        return loc.getWorld().getName() + ":" + toCoordKey(loc);
    }

    private String toCoordKey(Location loc) {
        // Uses block coordinates, which are floored, so a location at 10.7, 64.0, -2.3 gives
        // "10_64_-3" and any point inside one block maps to the same key.
        return loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }

    private Location fromLocationKey(String key) {
        try {
            String[] parts = key.split(":");
            // A world name that contains ":" splits into more than two parts and gives null.
            if (parts.length != 2) return null;
            World world = Bukkit.getWorld(parts[0]);
            // Returns null when the world is not loaded, which getAllProximityHeads uses to skip
            // those heads.
            if (world == null) return null;

            String[] coords = parts[1].split("_");
            if (coords.length != 3) return null;

            int x = Integer.parseInt(coords[0]);
            int y = Integer.parseInt(coords[1]);
            int z = Integer.parseInt(coords[2]);
            return new Location(world, x, y, z);
        } catch (Exception e) {
            // Unparseable coordinates give null instead of an exception.
            return null;
        }
    }

    public void reload() {
        // Flushing first means changes not yet written are saved before load reads the file again
        // and the caches are rebuilt from it.
        flushSync();
        load();
    }
}
