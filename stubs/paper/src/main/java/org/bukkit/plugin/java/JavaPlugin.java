// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin's data folder, config.yml, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File dataFolder;
    private File jar;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Hands the plugin what the server loaded it with (stand-in only). */
    public final void init(PluginDescriptionFile description, File dataFolder, File jar) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.jar = jar;
        this.logger = Bukkit.getServer().createLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Server getServer() { return Bukkit.getServer(); }

    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginManager().getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's file is read here, so a missing key gives the getter's default.
        // Bukkit's JavaPlugin also sets the jar's config.yml as defaults, so missing keys fall
        // back to the bundled values.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Writes the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (JarFile jarFile = new JarFile(jar)) {
            // A jar without config.yml is skipped silently here; Bukkit throws
            // IllegalArgumentException because the embedded resource cannot be found.
            if (jarFile.getEntry("config.yml") == null) return;
            dataFolder.mkdirs();
            try (InputStream in = jarFile.getInputStream(jarFile.getEntry("config.yml"))) {
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
