/*
 * Plugin entry point that builds the shared components in dependency order, wires them to Bukkit,
 * and tears them down again. onEnable creates the config first, because storage, the menu and the
 * listeners take values or references from it. It then registers listeners, starts two repeating
 * tasks and optionally installs the resource pack, the lh command and the PlaceholderAPI
 * expansion. onDisable cancels both tasks, flushes storage and clears the skin cache. reloadPlugin
 * re-reads the config and rebuilds or refreshes the fetcher, storage, proximity task and resource
 * pack, so a fetcher reference taken before a reload points at the replaced instance.
 */
package cz.dorrinix;

import cz.dorrinix.cache.SkinCache;
import cz.dorrinix.command.LhCommand;
import cz.dorrinix.config.ConfigManager;
import cz.dorrinix.listener.HeadCommandListener;
import cz.dorrinix.listener.HeadProtectionListener;
import cz.dorrinix.listener.SkinChangeListener;
import cz.dorrinix.listener.UpdaterListener;
import cz.dorrinix.menu.HistoryMenuManager;
import cz.dorrinix.placeholder.DorriNixExpansion;
import cz.dorrinix.resourcepack.ResourcePackManager;
import cz.dorrinix.service.SkinFetcherService;
import cz.dorrinix.storage.StorageManager;
import cz.dorrinix.updater.ModrinthUpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DorriNixPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private SkinCache skinCache;
    private SkinFetcherService skinFetcherService;
    private StorageManager storageManager;
    private HistoryMenuManager menuManager;
    private HeadCommandListener headCommandListener;
    private HeadProtectionListener headProtectionListener;
    private ResourcePackManager resourcePackManager;
    private ModrinthUpdateChecker updateChecker;
    /**
     * Task handles are kept so onDisable and reloadPlugin can cancel them; null means the task is
     * not running.
     */
    private BukkitTask proximityTask;
    private BukkitTask cacheCleanTask;

    /**
     * Order matters: configManager must exist before StorageManager, which takes its history
     * limit, and before the menu and protection listeners, which receive it.
     */
    @Override
    public void onEnable() {
        // Config
        configManager = new ConfigManager(this);

        // Skin cache
        skinCache = new SkinCache();

        // Skin fetcher
        skinFetcherService = new SkinFetcherService(getLogger(), skinCache);

        // Storage
        storageManager = new StorageManager(this, getDataFolder(), getLogger(), configManager.getHistoryMaxEntries());

        // Menu manager
        menuManager = new HistoryMenuManager(this, configManager, storageManager);
        // Registering the menu manager routes inventory events to it; menuManager itself also
        // stays reachable through getMenuManager.
        getServer().getPluginManager().registerEvents(menuManager, this);

        // Head protection listener
        headProtectionListener = new HeadProtectionListener(this, storageManager, configManager);
        getServer().getPluginManager().registerEvents(headProtectionListener, this);

        // Head command listener
        headCommandListener = new HeadCommandListener(storageManager);
        getServer().getPluginManager().registerEvents(headCommandListener, this);

        // Skin change listener
        getServer().getPluginManager().registerEvents(new SkinChangeListener(skinCache), this);

        // Update checker
        updateChecker = new ModrinthUpdateChecker(this);
        // The update check runs asynchronously, and UpdaterListener is given this same checker
        // instance so it can read the result later.
        updateChecker.checkForUpdatesAsync();

        // Update listener
        getServer().getPluginManager().registerEvents(new UpdaterListener(updateChecker), this);

        // Proximity check task
        long interval = configManager.getProximityIntervalTicks();
        // runTaskTimer runs on the main thread, first after 20 ticks (about one second at 20 TPS)
        // and then every configured interval.
        proximityTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (headCommandListener != null) {
                headCommandListener.checkProximity();
            }
        }, 20L, interval);

        // Cache cleaner task (every 12000 ticks)
        cacheCleanTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (skinCache != null) {
                skinCache.cleanExpired();
            }
        }, 12000L, 12000L);

        // Resource pack
        if (configManager.is2DHeadsEnabled()) {
            resourcePackManager = new ResourcePackManager(getLogger(), getDataFolder(),
                    configManager.get2DHeadsProvider(), configManager.get2DHeadsFolderName());
            resourcePackManager.install();
        }

        // Command + tab completer
        PluginCommand lhCmd = getCommand("lh");
        if (lhCmd != null) {
            // A single LhCommand instance serves as both executor and tab completer.
            LhCommand handler = new LhCommand(this);
            lhCmd.setExecutor(handler);
            lhCmd.setTabCompleter(handler);
        }

        // PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new DorriNixExpansion(this).register();
        }

        getLogger().info("DorriNix v" + getDescription().getVersion() + " enabled.");
    }

    /**
     * Nulling the task fields after cancelling means a later reloadPlugin will not restart the
     * proximity timer.
     */
    @Override
    public void onDisable() {
        // Cancel all tasks
        if (proximityTask != null) {
            proximityTask.cancel();
            proximityTask = null;
        }
        if (cacheCleanTask != null) {
            cacheCleanTask.cancel();
            cacheCleanTask = null;
        }

        // Flush storage
        if (storageManager != null) {
            // Flushes on the calling thread so pending history is written before the plugin stops.
            storageManager.flushSync();
        }

        // Clear cache
        if (skinCache != null) {
            skinCache.clear();
        }

        getLogger().info("DorriNix disabled.");
    }

    public void reloadPlugin() {
        // Both values are read before loadConfig overwrites them; the old provider is needed to
        // uninstall the pack when 2D heads are switched off.
        boolean wasEnabled = configManager.is2DHeadsEnabled();
        String oldProvider = configManager.get2DHeadsProvider();

        configManager.loadConfig();

        // Empty the cache and recreate the fetcher
        if (skinCache != null) {
            skinCache.clear();
        }
        // The new fetcher shares the same, now empty, cache; getSkinFetcherService returns this
        // instance from here on.
        skinFetcherService = new SkinFetcherService(getLogger(), skinCache);

        // Reload storage
        if (storageManager != null) {
            storageManager.reload();
        } else {
            // This branch runs only when storageManager is null; a new manager picks up the
            // reloaded history limit.
            storageManager = new StorageManager(this, getDataFolder(), getLogger(), configManager.getHistoryMaxEntries());
        }

        // Restart the proximity task with the reloaded interval
        if (proximityTask != null) {
            proximityTask.cancel();
            proximityTask = Bukkit.getScheduler().runTaskTimer(this, headCommandListener::checkProximity,
                    20L, configManager.getProximityIntervalTicks());
        }

        // Check for updates
        if (updateChecker != null) {
            updateChecker.checkForUpdatesAsync();
        }

        // Resource pack handling
        if (configManager.is2DHeadsEnabled()) {
            resourcePackManager = new ResourcePackManager(getLogger(), getDataFolder(),
                    configManager.get2DHeadsProvider(), configManager.get2DHeadsFolderName());
            resourcePackManager.install();
        } else if (wasEnabled) {
            // Was enabled, now disabled: uninstall using old provider
            ResourcePackManager cleanup = new ResourcePackManager(getLogger(), getDataFolder(),
                    oldProvider, configManager.get2DHeadsFolderName());
            cleanup.uninstall();
            resourcePackManager = null;
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SkinCache getSkinCache() {
        return skinCache;
    }

    public SkinFetcherService getSkinFetcherService() {
        return skinFetcherService;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public HistoryMenuManager getMenuManager() {
        return menuManager;
    }

    public ModrinthUpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
