/*
 * Writes a fixed item model JSON into one of three resource-pack plugin folders next to this
 * plugin's data folder, and records which provider it last wrote to in a properties file. install
 * reads that record first, clears files from a different earlier provider, then writes for the
 * configured one; uninstall clears both the recorded and the configured provider and then deletes
 * the record. Removal deletes only directories that hold a ".dorrinix" marker, plus the single
 * template_skull.json in the minecraft namespace for Nexo and Oraxen. I/O errors are logged or
 * ignored rather than thrown.
 */
package cz.dorrinix.resourcepack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Installs a 2D skull model (template_skull.json) into the configured
 * third-party resource pack provider on the server.
 *
 * Supported providers: ItemsAdder, Nexo, Oraxen.
 * Nothing is written when the provider's directory doesn't exist.
 *
 * Also supports switching providers: {@link #install()} uninstalls from the
 * previously tracked provider when it differs from the configured one.
 */
public class ResourcePackManager {

    /** Item model written as template_skull.json. */
    private static final String SKULL_MODEL_JSON = """
            {
                "parent": "builtin/entity",
                "textures": {
                    "particle": "block/soul_sand"
                },
                "gui_light": "front",
                "display": {
                    "thirdperson_righthand": {
                        "rotation": [45, 45, 0],
                        "translation": [0, 3, 0],
                        "scale": [0.5, 0.5, 0.5]
                    },
                    "thirdperson_lefthand": {
                        "rotation": [45, 45, 0],
                        "translation": [0, 3, 0],
                        "scale": [0.5, 0.5, 0.5]
                    },
                    "firstperson_lefthand": {
                        "rotation": [70, -180, 0],
                        "translation": [-6, 3, 29.5],
                        "scale": [0, 0, 0]
                    },
                    "ground": {
                        "translation": [0, 3, 0],
                        "scale": [0.5, 0.5, 0.5]
                    },
                    "gui": {
                        "translation": [0, 7, 0],
                        "scale": [1.7, 1.7, 1.7]
                    },
                    "fixed": {
                        "rotation": [0, -180, 0],
                        "translation": [0, 9.5, 0],
                        "scale": [2, 2, 2]
                    }
                }
            }
            """;

    /**
     * Lives in the plugin data folder and holds one key, "provider", with the lowercase provider
     * name.
     */
    private static final String TRACKING_FILE = "2d_heads_installed.properties";

    private final Logger logger;
    private final File pluginDataFolder;
    /**
     * This is the parent of the data folder; provider paths such as "ItemsAdder/contents" are
     * resolved against it.
     */
    private final File serverPluginsDir;
    private final String provider;
    private final String folderName;

    public ResourcePackManager(Logger logger, File pluginDataFolder, String provider, String folderName) {
        this.logger = logger;
        this.pluginDataFolder = pluginDataFolder;
        this.serverPluginsDir = pluginDataFolder.getParentFile();
        // Lowercasing and trimming let a config value like " Nexo " match the "nexo" cases;
        // provider must be non-null.
        this.provider = provider.toLowerCase().trim();
        // A null or blank folder name falls back to "dorrinix"; other values are used untrimmed.
        this.folderName = folderName != null && !folderName.isBlank() ? folderName : "dorrinix";
    }

    /**
     * Installs the model for the configured provider.
     * If the tracking file shows a different provider was previously installed,
     * it will be uninstalled first.
     */
    public void install() {
        // Check if we need to uninstall from a previous provider
        String oldProvider = readTrackedProvider();
        // Tracked names are always saved in lowercase, so equals compares cleanly with provider.
        // Example: tracked "nexo" and configured "oraxen" removes the Nexo files, then writes the
        // Oraxen ones.
        if (oldProvider != null && !oldProvider.equals(provider)) {
            uninstallFromProvider(oldProvider);
        }
        switch (provider) {
            case "itemsadder" -> installItemsAdder();
            case "nexo" -> installNexo();
            case "oraxen" -> installOraxen();
            // An unknown provider writes nothing and leaves the tracking file as it was, even if
            // an earlier provider was just removed above.
            default -> logger.warning("Unknown 2D heads provider: " + provider);
        }
    }

    /**
     * Removes the installed model files from the current provider.
     */
    public void uninstall() {
        // Try the tracked provider first, then current config
        String tracked = readTrackedProvider();
        // When the tracked and configured providers match, removal runs twice; the second pass
        // finds nothing left to delete.
        if (tracked != null) {
            uninstallFromProvider(tracked);
        }
        // Also try current config in case tracking is stale
        uninstallFromProvider(provider);
        // Runs even if some deletions failed, so the next install starts with no record.
        deleteTrackingFile();
    }

    // ── ItemsAdder ────────────────────────────────────────────────────────

    private void installItemsAdder() {
        // Layout is
        // contents/<folderName>/resourcepack/assets/minecraft/models/item/template_skull.json.
        File contentsDir = new File(serverPluginsDir, "ItemsAdder/contents");
        if (!contentsDir.exists()) {
            logger.warning("ItemsAdder contents directory not found. Is ItemsAdder installed?");
            return;
        }
        File namespaceDir = new File(contentsDir, folderName);
        File modelDir = new File(namespaceDir, "resourcepack/assets/minecraft/models/item");
        // The mkdirs result is ignored; if it fails, writeModelFile logs the write error.
        modelDir.mkdirs();
        writeModelFile(new File(modelDir, "template_skull.json"));
        // The marker sits on the namespace folder, so uninstall deletes the whole folder,
        // including its resourcepack subtree.
        writeMarker(namespaceDir);
        // Saved even when the model write failed, because writeModelFile only logs.
        saveTrackedProvider("itemsadder");
    }

    private void uninstallItemsAdder() {
        File contentsDir = new File(serverPluginsDir, "ItemsAdder/contents");
        if (!contentsDir.exists()) return;
        // Removes every marked child of contents, not only the current folderName, so folders left
        // from an earlier folder name are cleaned too.
        removeMarkedFolders(contentsDir);
    }

    // ── Nexo ──────────────────────────────────────────────────────────────

    private void installNexo() {
        File packDir = new File(serverPluginsDir, "Nexo/pack");
        if (!packDir.exists()) {
            logger.warning("Nexo pack directory not found. Is Nexo installed?");
            return;
        }
        // assets is not checked here; the mkdirs calls below create it if needed.
        File assetsDir = new File(packDir, "assets");

        // Custom namespace
        File customDir = new File(assetsDir, folderName + "/models/item");
        customDir.mkdirs();
        writeModelFile(new File(customDir, "template_skull.json"));
        // The minecraft copy gets no marker, because removeMarkedFolders would then delete the
        // whole shared minecraft folder; it is deleted as a single file instead.
        writeMarker(new File(assetsDir, folderName));

        // Also the vanilla minecraft namespace
        File mcModelDir = new File(assetsDir, "minecraft/models/item");
        mcModelDir.mkdirs();
        writeModelFile(new File(mcModelDir, "template_skull.json"));

        saveTrackedProvider("nexo");
    }

    private void uninstallNexo() {
        File packDir = new File(serverPluginsDir, "Nexo/pack");
        // Missing pack or assets folders mean there is nothing to remove, so both return quietly.
        if (!packDir.exists()) return;
        File assetsDir = new File(packDir, "assets");
        if (!assetsDir.exists()) return;

        // Remove marked custom namespace folders
        removeMarkedFolders(assetsDir);

        // Remove the minecraft namespace model if it exists
        File mcSkull = new File(assetsDir, "minecraft/models/item/template_skull.json");
        if (mcSkull.exists()) {
            // The delete result is ignored; a file that stays is not reported.
            mcSkull.delete();
        }
    }

    // ── Oraxen ────────────────────────────────────────────────────────────

    private void installOraxen() {
        File packDir = new File(serverPluginsDir, "Oraxen/pack");
        if (!packDir.exists()) {
            logger.warning("Oraxen pack directory not found. Is Oraxen installed?");
            return;
        }
        File assetsDir = new File(packDir, "assets");

        // Custom namespace
        File customDir = new File(assetsDir, folderName + "/models/item");
        customDir.mkdirs();
        writeModelFile(new File(customDir, "template_skull.json"));
        writeMarker(new File(assetsDir, folderName));

        // Also the vanilla minecraft namespace
        File mcModelDir = new File(assetsDir, "minecraft/models/item");
        mcModelDir.mkdirs();
        writeModelFile(new File(mcModelDir, "template_skull.json"));

        saveTrackedProvider("oraxen");
    }

    /**
     * Mirrors uninstallNexo for the Oraxen pack path.
     */
    private void uninstallOraxen() {
        File packDir = new File(serverPluginsDir, "Oraxen/pack");
        if (!packDir.exists()) return;
        File assetsDir = new File(packDir, "assets");
        if (!assetsDir.exists()) return;

        removeMarkedFolders(assetsDir);

        File mcSkull = new File(assetsDir, "minecraft/models/item/template_skull.json");
        if (mcSkull.exists()) {
            mcSkull.delete();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private void uninstallFromProvider(String prov) {
        // There is no default branch, so an unrecognised tracked value removes nothing.
        switch (prov) {
            case "itemsadder" -> uninstallItemsAdder();
            case "nexo" -> uninstallNexo();
            case "oraxen" -> uninstallOraxen();
        }
    }

    private void writeModelFile(File target) {
        try {
            // With default options, writeString creates the file or truncates an existing one, so
            // reinstalling replaces the model.
            Files.writeString(target.toPath(), SKULL_MODEL_JSON, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to write model file: " + target.getAbsolutePath(), e);
        }
    }

    private void writeMarker(File dir) {
        try {
            File marker = new File(dir, ".dorrinix");
            // createNewFile returns false if the marker already exists, which is fine on
            // reinstall.
            marker.createNewFile();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to write marker file", e);
        }
    }

    private void removeMarkedFolders(File parent) {
        // Only direct child directories are checked; listFiles returns null if parent is not a
        // directory or cannot be read.
        File[] children = parent.listFiles(File::isDirectory);
        if (children == null) return;
        for (File dir : children) {
            if (new File(dir, ".dorrinix").exists()) {
                deleteDirectory(dir.toPath());
            }
        }
    }

    private void deleteDirectory(Path dir) {
        try (Stream<Path> stream = Files.walk(dir)) {
            // Reverse order puts deeper paths first, so files are deleted before the folders that
            // contain them.
            stream.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            // A failed deletion is skipped so the rest of the tree still goes; its
                            // parent folder then stays non-empty and its deletion fails silently
                            // too.
                            Files.delete(p);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to delete directory: " + dir, e);
        }
    }

    private void saveTrackedProvider(String prov) {
        try {
            File f = new File(pluginDataFolder, TRACKING_FILE);
            Properties props = new Properties();
            props.setProperty("provider", prov);
            try (OutputStream out = new FileOutputStream(f)) {
                // store rewrites the whole file, so only the latest provider is kept.
                props.store(out, "DorriNix 2D Heads — last installed provider");
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to save 2D heads tracking file", e);
        }
    }

    private String readTrackedProvider() {
        File f = new File(pluginDataFolder, TRACKING_FILE);
        if (!f.exists()) return null;
        try {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            }
            // A missing key, like an unreadable file, yields null, which callers treat as "nothing
            // installed".
            return props.getProperty("provider");
        } catch (IOException e) {
            return null;
        }
    }

    private void deleteTrackingFile() {
        File f = new File(pluginDataFolder, TRACKING_FILE);
        // The result is ignored; a missing file is not an error here.
        f.delete();
    }
}
