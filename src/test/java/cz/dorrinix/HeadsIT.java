/*
 * Covers what players do with heads: getting them, the history menu, placing and breaking, tab
 * completion and the skin cache. Each test drives a fresh StandinServer with scripted actions and
 * reads back its output, files and log. stopWeb makes later skin lookups fail, and the GET lines
 * in the log count the lookups that were really made.
 */
package cz.dorrinix;

import static cz.dorrinix.StandinServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the heads: /lh get, the history menu, placing and breaking, tab completion, the skin cache.
 */
class HeadsIT {

    /**
     * Returns the first group of the first match and fails the test with the whole text when
     * nothing matches, so every regex passed in needs one capture group.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    @Test
    void getGivesTheSkinOrAFallbackHead() throws Exception {
        try (StandinServer s = new StandinServer()) {
            // The name is asked for in lower case, and the wait gives the lookup time to finish
            // before the inventory is listed.
            String out = s.run("join Steve", "chat Steve /lh get notch", "wait 20", "inv Steve");
            String head = find("(0: PLAYER_HEAD x1 name=\"Notch's Head\".*)", out);
            assertTrue(head.contains("Type: Original") && head.contains("profile=Notch textured"), head);
            // The head's texture value is Base64 text of JSON, and its url field is checked after
            // decoding.
            String texture = new String(Base64.getDecoder().decode(find("dorrinix:texture=([^,}]+)", head)), StandardCharsets.UTF_8);
            assertTrue(texture.contains("\"url\":\"http://textures.minecraft.net/texture/notch\""), texture);
            // A six-digit head ID is kept both in the item data and in its lore; storage maps that
            // ID to the name as it was typed.
            String id = find("dorrinix:uuid=(\\d{6})", head);
            assertTrue(head.contains("Head ID: #" + id), head);
            s.run("wait 45");
            String storage = s.file("plugins/DorriNix/storage.yml");
            assertTrue(storage.contains("'" + id + "':\n    target: notch") && storage.contains("uuid: '" + id + "'"), storage);

            // An unknown name gives an untextured Default head in the next slot, with a warning.
            out = s.run("chat Steve /lh get Nobody", "wait 20", "inv Steve");
            assertTrue(out.contains("Could not find skin for Nobody. Using default head."), out);
            assertTrue(out.contains("1: PLAYER_HEAD x1 name=\"Nobody's Head\""), out);
            assertTrue(find("(1: PLAYER_HEAD.*)", out).contains("Type: Default") && out.contains("profile=Nobody untextured"), out);

            s.stopWeb();
            out = s.run("chat Steve /lh get jeb_", "wait 20", "inv Steve");
            assertTrue(out.contains("An API error occurred. Default head was used."), out);
            assertTrue(out.contains("2: PLAYER_HEAD x1 name=\"jeb_'s Head\""), out);

            // 2304 stone is 36 stacks of 64, more than the slots left beside the three heads, so
            // the next head cannot fit and is dropped.
            out = s.run("give Steve stone 2304", "chat Steve /lh get Notch", "wait 10");
            assertTrue(out.contains("Your inventory is full! The head was dropped on the ground."), out);
            assertTrue(out.contains("dropped PLAYER_HEAD x1 name=\"Notch's Head\""), out);

            // Without chat the action runs from the console, which /lh get refuses; with no name,
            // the player gets the usage line.
            out = s.run("lh get Notch", "chat Steve /lh get");
            assertTrue(out.contains("This command can only be used by a player."), out);
            assertTrue(out.contains("[to Steve] [DorriNix] Usage: /lh get <player_name>"), out);
        }
    }

    @Test
    void historyMenuGivesHeadsAgain() throws Exception {
        try (StandinServer s = new StandinServer()) {
            s.run("join Steve", "chat Steve /lh get Notch", "wait 20", "chat Steve /lh get Nobody", "wait 20");
            String out = s.run("chat Steve /lh history", "inv Steve");
            // The menu lists history newest first: slot 0 holds the later head and slot 1 the
            // earlier, then come filler panes and the close button in slot 53, the last of 54.
            String menu = out.substring(out.indexOf("Steve menu \"Head History (2)\":"));
            assertTrue(menu.contains("0: PLAYER_HEAD x1 name=\"Nobody's Head\""), menu);
            assertTrue(menu.contains("1: PLAYER_HEAD x1 name=\"Notch's Head\""), menu);
            assertTrue(menu.contains("2: GRAY_STAINED_GLASS_PANE") && menu.contains("53: BARRIER x1 name=\"Close\""), menu);

            // Clicking slot 1 gives that head again into inventory slot 2, after the two earlier
            // heads. Every click, even on filler, and every drag is cancelled.
            out = s.run("menu Steve 1", "menu Steve 2", "drag Steve 0", "inv Steve");
            assertTrue(out.startsWith("[to Steve] [DorriNix] Head of Notch has been added to your inventory!\nclick cancelled\nclick cancelled\n"), out);
            assertTrue(out.contains("drag cancelled") && out.contains("2: PLAYER_HEAD x1 name=\"Notch's Head\""), out);

            // Slot 53 closes the menu, so inv shows no menu; Alex has no history and gets a
            // message instead of a menu.
            out = s.run("menu Steve 53", "inv Steve", "join Alex", "chat Alex /lh history");
            assertFalse(out.contains("menu \""), out);
            assertTrue(out.contains("[to Alex] [DorriNix] Your head history is empty."), out);
        }
    }

    @Test
    void menuSlotsMapToHistoryAroundTheCloseButton() throws Exception {
        // With one row and the close button at slot 1, history fills the slots around it: slot 0
        // is entry 0, and slots 2 and 3 are entries 1 and 2.
        try (StandinServer s = new StandinServer(folder -> {
            Files.createDirectories(folder.resolve("plugins/DorriNix"));
            Files.writeString(folder.resolve("plugins/DorriNix/config.yml"), "gui:\n  rows: 1\n  close-button:\n    slot: 1\n");
        })) {
            s.run("join Steve", "chat Steve /lh get Notch", "wait 20", "chat Steve /lh get Amy", "wait 20", "chat Steve /lh get Bob", "wait 20");
            String out = s.run("chat Steve /lh history", "menu Steve 0", "menu Steve 2", "menu Steve 3", "menu Steve 1", "inv Steve");
            int bob = out.indexOf("Head of Bob has");
            int amy = out.indexOf("Head of Amy has");
            // Newest first, the clicks on 0, 2 and 3 give Bob, Amy and then the first name got;
            // the final click on slot 1 closed the menu.
            assertTrue(0 <= bob && bob < amy && amy < out.indexOf("Head of Notch has"), out);
            assertFalse(out.contains("menu \""), out);
        }
    }

    /** A protection plug-in's listener: no block at x 3 may be broken. */
    public static class Protection implements Listener {
        @EventHandler(priority = EventPriority.HIGH)
        public void protect(BlockBreakEvent event) {
            if (event.getBlock().getX() == 3) event.setCancelled(true);
        }
    }

    @Test
    void placedHeadsDropThemselvesWhenBroken() throws Exception {
        try (StandinServer s = new StandinServer()) {
            String out = s.run("join Steve", "chat Steve /lh get Notch", "wait 20", "inv Steve", "place Steve 1 64 0", "wait 45");
            String id = find("dorrinix:uuid=(\\d{6})", out);
            String storage = s.file("plugins/DorriNix/storage.yml");
            // Placing records the block under its world and x_y_z key, mapped to the head's ID,
            // once the 45-tick wait has let storage save.
            assertTrue(storage.contains("placed_heads:\n  world:\n    '1_64_0': '" + id + "'"), storage);

            out = s.run("break Steve 1 64 0");
            // Breaking drops exactly one item, the same head with its name, its ID and its texture
            // and profile; its stored type is Premium, while the lore showed Original.
            assertEquals(1, count(out, "dropped "), out);
            String drop = find("(dropped PLAYER_HEAD.*)", out);
            assertTrue(drop.contains("name=\"Notch's Head\"") && drop.contains("dorrinix:uuid=" + id) && drop.contains("dorrinix:type=Premium"), drop);
            assertTrue(drop.contains("dorrinix:texture=eyJ") && drop.contains("profile=Notch textured"), drop);

            // In creative the break drops nothing, and the placement leaves storage.
            out = s.run("gamemode creative Steve", "chat Steve /lh get Notch", "wait 20", "place Steve 2 64 0", "break Steve 2 64 0", "wait 45");
            assertTrue(out.contains("Steve broke PLAYER_HEAD at 2 64 0") && !out.contains("dropped"), out);
            assertFalse(s.file("plugins/DorriNix/storage.yml").contains("2_64_0"));

            // Once this listener is registered under DorriNix, it cancels the break at 3 64 0; the
            // head then drops nothing and its storage entry stays.
            Bukkit.getPluginManager().registerEvents(new Protection(), Bukkit.getPluginManager().getPlugin("DorriNix"));
            out = s.run("gamemode survival Steve", "place Steve 3 64 0", "break Steve 3 64 0", "wait 45");
            assertTrue(out.contains("break cancelled") && !out.contains("dropped"), out);
            assertTrue(s.file("plugins/DorriNix/storage.yml").contains("'3_64_0'"));
        }
    }

    @Test
    void tabCompletesByPermissionAndHead() throws Exception {
        try (StandinServer s = new StandinServer()) {
            assertTrue(s.run("join Steve", "join Alex", "tab Steve /lh ").contains("tab: [get, history]"));
            String out = s.run("op Steve", "tab Steve /lh ", "tab Steve /lh r", "tab Steve /lh get A", "tab Steve /lh cmd ",
                    "give Steve player_head", "place Steve 1 64 0", "look Steve 1 64 0",
                    "chat Steve /lh cmd add 1 console say a", "chat Steve /lh cmd add 4 console say b",
                    "tab Steve /lh cmd add ", "tab Steve /lh cmd add 5 ", "tab Steve /lh cmd remove ", "tab Steve /lh cmd set 4 c",
                    "tab Steve /lh cmd trigger ", "tab Steve /lh cmd trigger proximity ");
            // As op, all four sub-commands show, r completes to reload, and get completes online
            // names by prefix, so A gives Alex.
            assertTrue(out.contains("tab: [get, history, cmd, reload]\ntab: [reload]\ntab: [Alex]\ntab: [add, set, remove, list, trigger, clear]\n"), out);
            // With IDs 1 and 4 in use, add suggests 5, one past the highest. Then come the
            // executors, the existing IDs for remove, the executors that start with c, the
            // triggers, and the radii 3, 5 and 10.
            assertTrue(out.endsWith("tab: [5]\ntab: [player, console]\ntab: [1, 4]\ntab: [console]\ntab: [click, proximity]\ntab: [3, 5, 10]\n"), out);
        }
    }

    @Test
    void skinCacheSparesMojangUntilTheSkinMayHaveChanged() throws Exception {
        // A second get of the same name is served from the cache. The named player joining,
        // changing skin or quitting each make the next get ask again, and after reload only the
        // first get asks.
        try (StandinServer s = new StandinServer()) {
            String asked = "GET /users/profiles/minecraft/Notch";
            s.run("join Steve", "chat Steve /lh get Notch", "wait 20", "chat Steve /lh get Notch", "wait 20");
            assertEquals(1, count(s.log(), asked), s.log());
            s.run("join Notch", "chat Steve /lh get Notch", "wait 20");
            assertEquals(2, count(s.log(), asked), s.log());
            s.run("chat Notch /skin set Steve", "chat Steve /lh get Notch", "wait 20");
            assertEquals(3, count(s.log(), asked), s.log());
            s.run("lh reload", "chat Steve /lh get Notch", "wait 20", "chat Steve /lh get Notch", "wait 20");
            assertEquals(4, count(s.log(), asked), s.log());
            s.run("quit Notch", "chat Steve /lh get Notch", "wait 20");
            assertEquals(5, count(s.log(), asked), s.log());
        }
    }
}
