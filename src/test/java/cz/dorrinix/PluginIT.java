/*
 * Covers the plug-in as a whole: start and stop, /lh routing, reload, 2D heads, placeholders,
 * update notices and storage. Each test drives a fresh StandinServer, some set up by a callback
 * that writes folders or files before start, and reads back its output, files and log.
 */
package cz.dorrinix;

import static cz.dorrinix.StandinServer.STEVE;
import static cz.dorrinix.StandinServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the plug-in as a whole: start and stop, /lh routing, reload, 2D heads, placeholders, update notice, storage.
 */
class PluginIT {

    @Test
    void startWritesTheConfigAndStopFlushesStorage() throws Exception {
        try (StandinServer s = new StandinServer()) {
            assertTrue(s.log().contains("[INFO] [DorriNix] DorriNix v1.0.0 enabled."), s.log());
            // The written config must equal the bundled one exactly. The ../ path assumes tests
            // run from one folder below the project root.
            assertEquals(Files.readString(Path.of("../src/main/resources/config.yml")), s.file("plugins/DorriNix/config.yml"));
            assertTrue(s.run("join Steve", "papi parse Steve %dorrinix_version%").contains("\n1.0.0\n"));

            // Only 10 ticks pass before stop, which is less than the periodic save needs, so
            // finding the entry shows that stop writes storage.
            String out = s.run("chat Steve /lh get Notch", "wait 10", "stop");
            assertTrue(out.contains("[INFO] [DorriNix] DorriNix disabled."), out);
            assertTrue(s.file("plugins/DorriNix/storage.yml").contains("name: Notch"));
        }
    }

    @Test
    void lhRoutesSubCommandsAndAliases() throws Exception {
        try (StandinServer s = new StandinServer()) {
            // From the console, lh and lh nope both give usage; menu, command and delete are
            // accepted in place of history, cmd and remove.
            String out = s.run("lh", "lh nope", "join Steve", "op Steve", "chat Steve /lh menu", "give Steve player_head",
                    "place Steve 1 64 0", "look Steve 1 64 0", "chat Steve /lh command add 1 console say x", "chat Steve /lh cmd delete 1");
            assertEquals(2, count(out, "[DorriNix] Usage: /lh <get|history|cmd|reload>"), out);
            assertTrue(out.contains("[to Steve] [DorriNix] Your head history is empty."), out);
            assertTrue(out.contains("Added command #1 (CONSOLE): say x"), out);
            assertTrue(out.contains("Removed command #1 from this head."), out);
        }
    }

    @Test
    void reloadAppliesConfigStorageCacheAndUpdates() throws Exception {
        try (StandinServer s = new StandinServer()) {
            // Two gets make one lookup and one cache hit. The edits change the empty-history
            // message, the menu title and the version file served. After a 45-tick save,
            // storage.yml is overwritten with two entries that only a reload can see.
            s.run("join Steve", "chat Steve /lh get Notch", "wait 20", "chat Steve /lh get Notch", "wait 5");
            s.edit("plugins/DorriNix/config.yml", "Your head history is empty.", "Nothing here yet.");
            s.edit("plugins/DorriNix/config.yml", "&8Head History &7({total})", "Heads: {total}");
            s.edit("web/modrinth.txt", "dorrinix 1.0.0", "dorrinix 1.1.0");
            s.run("wait 45");
            Files.writeString(s.folder.resolve("plugins/DorriNix/storage.yml"), "players:\n  " + STEVE
                    + ":\n  - {name: Zed, uuid: '123456', texture: '', type: Premium, timestamp: 1}\n  - {name: Amy, uuid: '654321', texture: '', type: Premium, timestamp: 2}\n");

            // Reload rereads config and storage, reruns the update check and empties the skin
            // cache, so the third get of the same name asks again: two requests in all.
            String out = s.run("lh reload", "wait 10", "chat Steve /lh history", "inv Steve", "chat Steve /lh get Notch", "wait 20",
                    "join Alex", "chat Alex /lh history");
            assertTrue(out.contains("Configuration reloaded successfully."), out);
            assertTrue(out.contains("[to Alex] [DorriNix] Nothing here yet."), out);
            assertTrue(out.contains("A new version of DorriNix is available: v1.1.0"), out);
            assertTrue(out.contains("menu \"Heads: 2\""), out);
            // Slot 0 holds the first entry written to the file.
            assertTrue(out.contains("0: PLAYER_HEAD x1 name=\"Zed's Head\""), out);
            assertEquals(2, count(s.log(), "GET /users/profiles/minecraft/Notch"), s.log());
        }
    }

    @Test
    void twoDHeadsFollowTheConfiguredProvider() throws Exception {
        // The callback makes the first two providers' folders before start; the third provider's
        // folder is never created.
        try (StandinServer s = new StandinServer(folder -> {
            Files.createDirectories(folder.resolve("plugins/ItemsAdder/contents"));
            Files.createDirectories(folder.resolve("plugins/Nexo/pack"));
        })) {
            Path itemsAdder = s.folder.resolve("plugins/ItemsAdder/contents/dorrinix");
            Path nexo = s.folder.resolve("plugins/Nexo/pack/assets");
            // Enabling 2D heads with the first provider writes a model and a marker file into that
            // provider's content folder.
            s.edit("plugins/DorriNix/config.yml", "enabled: false\n  provider: itemsadder", "enabled: true\n  provider: itemsadder");
            s.run("lh reload");
            assertTrue(Files.exists(itemsAdder.resolve("resourcepack/assets/minecraft/models/item/template_skull.json")));
            assertTrue(Files.exists(itemsAdder.resolve(".dorrinix")));

            // Switching provider deletes the first folder and writes the model under both the
            // plug-in's namespace and the minecraft one.
            s.edit("plugins/DorriNix/config.yml", "provider: itemsadder", "provider: nexo");
            s.run("lh reload");
            assertFalse(Files.exists(itemsAdder));
            assertTrue(Files.exists(nexo.resolve("dorrinix/models/item/template_skull.json")));
            assertTrue(Files.exists(nexo.resolve("minecraft/models/item/template_skull.json")));

            // Disabling removes both again.
            s.edit("plugins/DorriNix/config.yml", "enabled: true", "enabled: false");
            s.run("lh reload");
            assertFalse(Files.exists(nexo.resolve("dorrinix")));
            assertFalse(Files.exists(nexo.resolve("minecraft/models/item/template_skull.json")));

            s.edit("plugins/DorriNix/config.yml", "enabled: false\n  provider: nexo", "enabled: true\n  provider: oraxen");
            // A provider whose folder is missing only logs a warning.
            assertTrue(s.run("lh reload").contains("[WARNING] [DorriNix] Oraxen pack directory not found. Is Oraxen installed?"));
        }
    }

    @Test
    void placeholdersTellTheHistory() throws Exception {
        try (StandinServer s = new StandinServer()) {
            String query = "papi parse Steve %dorrinix_history_count% %dorrinix_last_head% %dorrinix_last_head_date% %dorrinix_version%";
            // With no history the placeholders read 0, None and N/A, and the version is still
            // filled in.
            assertTrue(s.run("join Steve", query).contains("\n0 None N/A 1.0.0\n"));
            String out = s.run("chat Steve /lh get Notch", "wait 20", query);
            // After one get they read the count, the name and the time as year-month-day
            // hour:minute.
            assertTrue(out.matches("(?s).*\n1 Notch \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 1\\.0\\.0\n.*"), out);
        }
    }

    @Test
    void aNewerVersionIsToldToAdminsWhoJoin() throws Exception {
        // The served version file lists 1.1.0 before 1.0.0.
        try (StandinServer s = new StandinServer(folder -> Files.writeString(folder.resolve("web/modrinth.txt"), "dorrinix 1.1.0\ndorrinix 1.0.0\n"))) {
            String message = "[DorriNix] A new update is available! v1.0.0 → v1.1.0 [Click here to download on Modrinth]";
            // The newer version is logged soon after start. Op Alex is told more than 30 but at
            // most 45 ticks after joining; Bob, who is not op, is never told.
            String out = s.run("wait 10", "op Alex", "join Alex", "join Bob", "wait 30");
            assertTrue(s.log().contains("A new version of DorriNix is available: v1.1.0 (Current: v1.0.0) -> https://modrinth.com/plugin/dorrinix"), s.log());
            assertFalse(out.contains(message), out);
            out = s.run("wait 15");
            assertTrue(out.contains("[to Alex] " + message), out);
            assertFalse(out.contains("[to Bob]"), out);

            // With the web stopped, rejoining after the reload's failed check shows no notice.
            s.stopWeb();
            assertFalse(s.run("lh reload", "wait 10", "quit Alex", "join Alex", "wait 45").contains(message));
        }
        // With the default version file nothing is newer, so neither the log nor an admin hears of
        // an update.
        try (StandinServer s = new StandinServer()) {
            String out = s.run("wait 10", "op Alex", "join Alex", "wait 45");
            assertFalse(out.contains("update is available"), out);
            assertFalse(s.log().contains("A new version"), s.log());
        }
    }

    @Test
    void storageSavesLaterCapsAndMigratesHistory() throws Exception {
        try (StandinServer s = new StandinServer(folder -> {
            Files.createDirectories(folder.resolve("plugins/DorriNix"));
            // History is capped at 2 entries per player, and the old history.yml is moved into
            // storage.yml and deleted at start.
            Files.writeString(folder.resolve("plugins/DorriNix/config.yml"), "history:\n  max-entries-per-player: 2\n");
            Files.writeString(folder.resolve("plugins/DorriNix/history.yml"), STEVE + ":\n- {name: Old, uuid: '111111', texture: '', type: Warez, timestamp: 5}\n");
        })) {
            assertFalse(Files.exists(s.folder.resolve("plugins/DorriNix/history.yml")));
            assertTrue(s.file("plugins/DorriNix/storage.yml").contains("name: Old"));

            s.run("join Steve", "chat Steve /lh get Notch", "wait 20");
            // The entry is not there 20 ticks after the get but is there 30 ticks later, so saving
            // waits.
            assertFalse(s.file("plugins/DorriNix/storage.yml").contains("name: Notch"));
            s.run("wait 30");
            assertTrue(s.file("plugins/DorriNix/storage.yml").contains("name: Notch"));

            s.run("chat Steve /lh get Nobody", "wait 20", "chat Steve /lh get Notch", "wait 50");
            String storage = s.file("plugins/DorriNix/storage.yml");
            // Getting the same name again keeps a single entry at the front, and the cap of 2 then
            // drops the oldest.
            assertEquals(1, count(storage, "name: Notch"), storage);
            assertFalse(storage.contains("name: Old"), storage);
            assertTrue(storage.indexOf("name: Notch") < storage.indexOf("name: Nobody"), storage);
        }
    }

    @Test
    void accountTypesShowAsConfigured() throws Exception {
        try (StandinServer s = new StandinServer()) {
            // Account types map regardless of case: premium and Original to Original, Cracked and
            // offline to Warez, Default and null to Default, each with its colour code.
            var config = ((DorriNixPlugin) Bukkit.getPluginManager().getPlugin("DorriNix")).getConfigManager();
            assertEquals("§aOriginal", config.formatAccountType("premium"));
            assertEquals("§aOriginal", config.formatAccountType("Original"));
            assertEquals("§cWarez", config.formatAccountType("Cracked"));
            assertEquals("§cWarez", config.formatAccountType("offline"));
            assertEquals("§eDefault", config.formatAccountType("Default"));
            assertEquals("§eDefault", config.formatAccountType(null));
        }
    }
}
