/*
 * Covers the commands bound to placed heads by driving a fresh StandinServer through scripted
 * actions and checking what it prints, what it saves to storage.yml and what it logs.
 * Try-with-resources closes each server, so no state carries from one test to the next. withHead
 * leaves an op looking at a placed head, and every /lh cmd after it edits that head.
 */
package cz.dorrinix;

import static cz.dorrinix.StandinServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the commands bound to placed heads: /lh cmd, protection, the click and proximity triggers.
 */
class HeadCommandsIT {

    /** Starts a server where the op Steve looks at a plain player head placed at 1 64 0. */
    private static StandinServer withHead() throws Exception {
        StandinServer s = new StandinServer();
        // Four heads are given because headsWithCommandsCannotBeDestroyed places three more at 3
        // 64 0 after this one.
        s.run("join Steve", "op Steve", "give Steve player_head 4", "place Steve 1 64 0", "look Steve 1 64 0");
        return s;
    }

    @Test
    void cmdSubCommandsEditTheLookedAtHead() throws Exception {
        try (StandinServer s = new StandinServer()) {
            String out = s.run("join Steve", "op Steve", "chat Steve /lh cmd list", "join Alex", "chat Alex /lh cmd list");
            assertTrue(out.contains("[to Steve] [DorriNix] You must be looking at a player head (within 5 blocks)!"), out);
            assertTrue(out.contains("[to Alex] [DorriNix] You don't have permission to use this command."), out);
            // The list node alone gets Alex past the permission check, so he now meets the same
            // looking-at-a-head error as the op.
            s.grant("Alex", "dorrinix.command.cmd.list");
            out = s.run("chat Alex /lh cmd list");
            assertTrue(out.contains("[to Alex] [DorriNix] You must be looking at a player head"), out);
        }
        try (StandinServer s = withHead()) {
            // IDs go in as 2 then 1, and set then turns #2 into a console command, so the list
            // checks both the replacement and the ID order; the radius 4 prints as 4.0m.
            String out = s.run("chat Steve /lh cmd add 2 player say two", "chat Steve /lh cmd add 1 console say one",
                    "chat Steve /lh cmd set 2 console say TWO", "chat Steve /lh cmd trigger proximity 4", "chat Steve /lh cmd list");
            assertTrue(out.contains("Updated command #2 (CONSOLE): say TWO\n[to Steve] [DorriNix] Trigger set to PROXIMITY (4.0m)!"), out);
            assertTrue(out.endsWith("=== Head Commands (PROXIMITY (4.0m)) ===\n[to Steve] [#1] [CONSOLE] say one\n[to Steve] [#2] [CONSOLE] say TWO\n"), out);
            s.run("wait 45");
            String storage = s.file("plugins/DorriNix/storage.yml");
            // The head is keyed by its block coordinates joined with underscores, and the file is
            // read only after the 45-tick wait.
            assertTrue(storage.contains("'1_64_0':\n      trigger: PROXIMITY\n      radius: 4.0\n      commands:\n      - id: 1\n        executor: CONSOLE\n        command: say one"), storage);

            out = s.run("chat Steve /lh cmd add x console say", "chat Steve /lh cmd add 3 robot say", "chat Steve /lh cmd add 3",
                    "chat Steve /lh cmd set 9 console say", "chat Steve /lh cmd remove 9", "chat Steve /lh cmd trigger sometimes",
                    "chat Steve /lh cmd", "chat Steve /lh cmd remove 1", "chat Steve /lh cmd clear", "chat Steve /lh cmd list");
            for (String message : new String[] {"ID must be a valid number.", "Executor must be 'player' or 'console'.",
                    "Usage: /lh cmd add <id> <player|console> <command>", "No command with ID #9 found on this head.",
                    "Trigger must be 'click' or 'proximity'.", "Usage: /lh cmd <add|set|remove|list|trigger|clear>",
                    "Removed command #1 from this head.", "All commands cleared from this head.", "No commands configured on this head."}) {
                assertTrue(out.contains(message), message + " in\n" + out);
            }
            // Both set 9 and remove 9 name an ID that was never added, so the message appears
            // exactly twice.
            assertEquals(2, count(out, "No command with ID #9"), out);
        }
    }

    @Test
    void headsWithCommandsCannotBeDestroyed() throws Exception {
        try (StandinServer s = withHead()) {
            // Only the head at 1 64 0 has a command. Each explosion at 2 64 0 is one block from
            // both heads, yet each destroys only the plain head at 3 64 0, which is placed again
            // between them; pistons and block updates on the head with a command are all
            // cancelled.
            String out = s.run("chat Steve /lh cmd add 1 console say hi", "place Steve 3 64 0",
                    "break Steve 1 64 0", "explode 2 64 0 5", "place Steve 3 64 0", "explode 2 64 0 5 block",
                    "piston 1 64 0 push", "piston 1 64 0 pull", "update 1 64 0");
            assertTrue(out.contains("This head has commands attached and cannot be broken!\nbreak cancelled"), out);
            assertEquals(2, count(out, "explosion destroyed [PLAYER_HEAD at 3 64 0]"), out);
            assertTrue(out.endsWith("piston cancelled\npiston cancelled\nupdate cancelled\n"), out);

            out = s.run("place Steve 3 64 0", "update 3 64 0", "piston 3 64 0 push", "break Steve 4 64 0", "break Steve 1 64 0");
            assertTrue(out.contains("update done\npiston moved PLAYER_HEAD at 4 64 0\nSteve broke PLAYER_HEAD at 4 64 0"), out);
            assertTrue(out.endsWith("break cancelled\n"), out);
        }
    }

    @Test
    void clickRunsTheCommandsInOrder() throws Exception {
        try (StandinServer s = withHead()) {
            // Commands are added as 2, 1, 3 but run as 1, 2, 3. The braces take the clicker's name
            // and the head's block, a PLAYER command runs as the clicker, and tag=vip needs that
            // tag.
            s.run("chat Steve /lh cmd add 2 player say me %dorrinix_history_count%",
                    "chat Steve /lh cmd add 1 console say hi {player} at {x} {y} {z} in {world}",
                    "chat Steve /lh cmd add 3 console tag=vip say tagged", "join Alex", "tag Steve add vip");
            String out = s.run("use Alex 1 64 0");
            // Alex is refused /say for the PLAYER line and, having no tag, skips #3.
            assertEquals("[Server] hi Alex at 1 64 0 in world\n[to Alex] You don't have permission to use /say\n", out);

            out = s.run("use Steve 1 64 0");
            assertEquals("[Server] hi Steve at 1 64 0 in world\n[Steve] me 0\n[Server] tagged\n", out);
        }
    }

    @Test
    void conditionsSkipOnlyTheirCommand() throws Exception {
        try (StandinServer s = withHead()) {
            s.run("join Alex", "xp set Alex 5 levels", "tag Alex add vip", "scoreboard objectives add kills dummy",
                    "scoreboard players set Alex kills 3", "gamemode adventure Alex");
            // The passing lines mix the accepted forms: bracketed commas, semicolons, plain spaces
            // and score=objective:op. For example level=<6 passes at level 5 because 5 < 6.
            String[] passing = {"[tag=vip,level=5..] say p1", "[scores={kills=2..5};gamemode=adventure] say p2", "scores={kills=3} level=<6 say p3",
                    "score=kills:!=4 say p4", "permission=dorrinix.use tag=!banned say p5", "[permission=!dorrinix.admin] say p6"};
            // level=>5 fails at exactly 5, and f8 shows that a single failing score skips the
            // command even though kills=3 matches.
            String[] failing = {"[tag=vip,level=6..] say f1", "scores={kills=1,deaths=..0} say f2", "score=kills:<3 say f3",
                    "gamemode=survival say f4", "permission=dorrinix.admin say f5", "tag=!vip say f6", "level=>5 say f7",
                    "[scores={kills=3,deaths=1..}] say f8"};
            int id = 1;
            for (String command : passing) s.run("chat Steve /lh cmd add " + id++ + " console " + command);
            for (String command : failing) s.run("chat Steve /lh cmd add " + id++ + " console " + command);

            String out = s.run("use Alex 1 64 0");
            // Only p1 to p6 print, so a failed condition drops just its own command.
            assertEquals("[Server] p1\n[Server] p2\n[Server] p3\n[Server] p4\n[Server] p5\n[Server] p6\n", out);
        }
    }

    @Test
    void proximityRunsOncePerVisit() throws Exception {
        try (StandinServer s = new StandinServer()) {
            // From 7 64 0 Steve is about 3.57 from the centre 10.5 64.5 0.5, outside the radius of
            // 3. Alex stands at the head's x y z but in another world, which the world check
            // skips.
            s.run("join Steve", "op Steve", "give Steve player_head", "tp Steve 7 64 0", "place Steve 10 64 0", "look Steve 10 64 0",
                    "chat Steve /lh cmd add 1 console say near {player}", "chat Steve /lh cmd trigger proximity 3",
                    "join Alex", "tp Alex 10 64 0 world_nether");
            assertFalse(s.run("wait 30").contains("near"));

            // At 9 64 0 the distance is about 1.66, so the command runs once on entry and not
            // again while Steve stays.
            assertEquals(1, count(s.run("tp Steve 9 64 0", "wait 15", "wait 40"), "[Server] near Steve"));
            // Leaving removes Steve from the in-range set, so coming back to 10 64 1, about 0.87
            // away, runs the command once more.
            assertEquals(1, count(s.run("tp Steve 0 64 0", "wait 15", "tp Steve 10 64 1", "wait 15"), "[Server] near Steve"));
            assertFalse(s.log().contains("near Alex"));
        }
    }
}
