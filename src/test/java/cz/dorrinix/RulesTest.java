/*
 * Checks the rules under the jobs without a server: integer ranges for conditions, version order
 * for the update check, a head's command list, and the skin cache's expiry and size limit.
 */
package cz.dorrinix;

import static cz.dorrinix.command.headcmd.HeadCommandExecutor.matchesIntRange;
import static cz.dorrinix.updater.ModrinthUpdateChecker.isNewerVersion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.dorrinix.cache.SkinCache;
import cz.dorrinix.command.headcmd.HeadCommandData;
import cz.dorrinix.command.headcmd.HeadCommandEntry;
import cz.dorrinix.model.PlayerSkinData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: score and level ranges, version order, a head's command list, the skin cache.
 */
class RulesTest {

    @Test
    void intRangesFollowTheirOperator() {
        assertTrue(matchesIntRange(5, ">=5") && !matchesIntRange(4, ">=5"));
        assertTrue(matchesIntRange(5, "<=5") && !matchesIntRange(6, "<=5"));
        assertTrue(matchesIntRange(6, ">5") && !matchesIntRange(5, ">5"));
        assertTrue(matchesIntRange(4, "<5") && !matchesIntRange(5, "<5"));
        assertTrue(matchesIntRange(4, "!=5") && !matchesIntRange(5, "!=5"));
        // a..b includes both ends, and either end may be left open.
        assertTrue(matchesIntRange(2, "2..4") && matchesIntRange(4, "2..4") && !matchesIntRange(5, "2..4") && !matchesIntRange(1, "2..4"));
        assertTrue(matchesIntRange(-3, "..4") && !matchesIntRange(5, "..4"));
        assertTrue(matchesIntRange(9, "2..") && !matchesIntRange(1, "2.."));
        assertTrue(matchesIntRange(7, "7") && !matchesIntRange(8, "7"));
        // An unparsable, empty or null range matches any value.
        assertTrue(matchesIntRange(8, "seven") && matchesIntRange(8, "") && matchesIntRange(8, null));
    }

    @Test
    void versionsCompareByNumericSegments() {
        // Segments compare as numbers, so 10 beats 9, and a missing segment counts as 0, so 1.0.1
        // is newer than 1.0 but 1.0 is not newer than 1.0.0. A -beta suffix does not stop 2.0 from
        // being newer, and a null current version never is older.
        assertTrue(isNewerVersion("1.0.0", "1.1.0"));
        assertTrue(isNewerVersion("1.9.0", "1.10.0"));
        assertTrue(isNewerVersion("1.0", "1.0.1"));
        assertTrue(isNewerVersion("1.0.0", "2.0-beta"));
        assertFalse(isNewerVersion("1.0.0", "1.0.0"));
        assertFalse(isNewerVersion("1.0.0", "1.0"));
        assertFalse(isNewerVersion("1.2.0", "1.1.9"));
        assertFalse(isNewerVersion(null, "1.0.0"));
    }

    @Test
    void headCommandsAreKeptOnePerIdInIdOrder() {
        // The trigger is uppercased, radius 0 becomes 3.0, and the next ID is one past the
        // highest: 5 + 1 = 6.
        HeadCommandData data = new HeadCommandData("click", 0, new ArrayList<>(List.of(new HeadCommandEntry(5, "CONSOLE", "say five"))));
        assertEquals("CLICK", data.getTrigger());
        assertEquals(3.0, data.getRadius());
        assertEquals(6, data.getNextAvailableId());

        data.addCommand(new HeadCommandEntry(2, "PLAYER", "say two"));
        // Adding an existing ID replaces that entry, and the list stays in ID order.
        data.addCommand(new HeadCommandEntry(5, "PLAYER", "say FIVE"));
        assertEquals(List.of(new HeadCommandEntry(2, "PLAYER", "say two"), new HeadCommandEntry(5, "PLAYER", "say FIVE")), data.getCommands());

        // set only replaces; for an absent ID it returns false.
        assertFalse(data.setCommand(new HeadCommandEntry(3, "CONSOLE", "say three")));
        assertTrue(data.setCommand(new HeadCommandEntry(2, "CONSOLE", "say TWO")));
        assertEquals(List.of("2", "5"), data.getExistingIdStrings());
        assertTrue(data.removeCommand(5) && !data.removeCommand(5));
        // With only ID 2 left, the next ID is 3.
        assertEquals(3, data.getNextAvailableId());
    }

    @Test
    void skinCacheForgetsOldSkinsAndStaysBounded() {
        // With 10, a skin 9 seconds old is kept and one 11 seconds old counts as expired; names
        // match regardless of case.
        SkinCache cache = new SkinCache(10);
        long now = System.currentTimeMillis();
        cache.put("Fresh", new PlayerSkinData("Fresh", null, "t", now - 9_000));
        cache.put("Stale", new PlayerSkinData("Stale", null, "t", now - 11_000));
        assertTrue(cache.get("fresh").isPresent());
        assertTrue(cache.get("STALE").isEmpty());

        cache.put("Stale", new PlayerSkinData("Stale", null, "t", now - 11_000));
        cache.cleanExpired();
        // cleanExpired drops the stale entry added again, leaving 1.
        assertEquals(1, cache.size());

        for (int i = 0; i < 5_100; i++) {
            cache.put("player" + i, new PlayerSkinData("player" + i, null, "t", now));
        }
        // 5,101 entries are put in, but the size stops at 5,000.
        assertEquals(5_000, cache.size());
    }
}
