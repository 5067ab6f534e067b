/*
 * Runs a head's configured commands for a player in id order, letting each entry carry conditions
 * that decide whether it fires. For every entry it strips a leading slash and checks either a
 * bracketed condition list or a run of prefix conditions (tag, scores, score, level, gamemode,
 * permission) against the player. It then fills in player, uuid and location placeholders, plus
 * PlaceholderAPI ones when that plugin is enabled, and dispatches the text as the player or from
 * the console. A failed condition skips only that entry; later entries are still checked and run.
 */
package cz.dorrinix.command.headcmd;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public class HeadCommandExecutor {

    /**
     * Each prefix pattern is anchored at the start and swallows trailing whitespace, so the match
     * end marks where the next condition or the command itself begins.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("^tag=([!a-zA-Z0-9_-]+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCORE_PATTERN = Pattern.compile("^score=([a-zA-Z0-9_-]+):([0-9.<>=!-]+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCORES_BLOCK_PATTERN = Pattern.compile("^scores=\\{([^}]+)\\}\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEVEL_PATTERN = Pattern.compile("^level=([0-9.<>=!-]+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern GAMEMODE_PATTERN = Pattern.compile("^gamemode=([a-zA-Z]+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PERM_PATTERN = Pattern.compile("^permission=([!a-zA-Z0-9_.-]+)\\s*", Pattern.CASE_INSENSITIVE);

    public static void executeCommands(HeadCommandData data, Player player, Location loc) {
        // An offline player or null data makes the whole call a no-op.
        if (data == null || player == null || !player.isOnline()) return;

        List<HeadCommandEntry> commands = data.getCommands();
        if (commands.isEmpty()) return;

        boolean hasPapi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");

        for (HeadCommandEntry entry : commands) {
            String raw = entry.command();
            if (raw == null || raw.isBlank()) continue;

            raw = raw.trim();
            // A leading slash is dropped so conditions and the dispatched text start at the
            // command name.
            if (raw.startsWith("/")) {
                raw = raw.substring(1).trim();
            }

            boolean passesConditions = true;
            String remainingCmd = raw;

            // Extract brackets block if present
            if (remainingCmd.startsWith("[") && remainingCmd.contains("]")) {
                int endBracket = remainingCmd.indexOf(']');
                String conditionsPart = remainingCmd.substring(1, endBracket);
                remainingCmd = remainingCmd.substring(endBracket + 1).trim();

                // Evaluate conditions inside brackets sequentially (a scores={...} block keeps its commas)
                String[] condTokens = conditionsPart.split("[,;]+(?![^{]*})");
                for (String token : condTokens) {
                    token = token.trim();
                    if (!evaluateSingleCondition(token, player)) {
                        passesConditions = false;
                        break;
                    }
                }
            } else {
                // Look for multiple prefix conditions at the beginning of the command string
                while (true) {
                    Matcher tagMatch = TAG_PATTERN.matcher(remainingCmd);
                    if (tagMatch.find()) {
                        if (!evaluateTagCondition(tagMatch.group(1), player)) {
                            passesConditions = false;
                            break;
                        }
                        remainingCmd = remainingCmd.substring(tagMatch.end()).trim();
                        continue;
                    }

                    Matcher scoresBlockMatch = SCORES_BLOCK_PATTERN.matcher(remainingCmd);
                    if (scoresBlockMatch.find()) {
                        if (!evaluateScoresBlockCondition(scoresBlockMatch.group(1), player)) {
                            passesConditions = false;
                            break;
                        }
                        remainingCmd = remainingCmd.substring(scoresBlockMatch.end()).trim();
                        continue;
                    }

                    Matcher scoreMatch = SCORE_PATTERN.matcher(remainingCmd);
                    if (scoreMatch.find()) {
                        if (!evaluateScoreRangeCondition(scoreMatch.group(1), scoreMatch.group(2), player)) {
                            passesConditions = false;
                            break;
                        }
                        remainingCmd = remainingCmd.substring(scoreMatch.end()).trim();
                        continue;
                    }

                    Matcher levelMatch = LEVEL_PATTERN.matcher(remainingCmd);
                    if (levelMatch.find()) {
                        if (!evaluateLevelCondition(levelMatch.group(1), player)) {
                            passesConditions = false;
                            break;
                        }
                        remainingCmd = remainingCmd.substring(levelMatch.end()).trim();
                        continue;
                    }

                    Matcher gmMatch = GAMEMODE_PATTERN.matcher(remainingCmd);
                    if (gmMatch.find()) {
                        if (!evaluateGamemodeCondition(gmMatch.group(1), player)) {
                            passesConditions = false;
                            break;
                        }
                        remainingCmd = remainingCmd.substring(gmMatch.end()).trim();
                        continue;
                    }

                    Matcher permMatch = PERM_PATTERN.matcher(remainingCmd);
                    if (permMatch.find()) {
                        if (!evaluatePermissionCondition(permMatch.group(1), player)) {
                            passesConditions = false;
                            break;
                        }
                        remainingCmd = remainingCmd.substring(permMatch.end()).trim();
                        continue;
                    }

                    break;
                }
            }

            if (!passesConditions) continue;

            // Replace standard variables inside the command
            String formatted = remainingCmd
                    .replace("{player}", player.getName())
                    .replace("%player%", player.getName())
                    .replace("{uuid}", player.getUniqueId().toString())
                    .replace("%uuid%", player.getUniqueId().toString());

            // Without a location or world, the {world}, {x}, {y} and {z} placeholders stay in the
            // text unchanged.
            if (loc != null && loc.getWorld() != null) {
                formatted = formatted
                        .replace("{world}", loc.getWorld().getName())
                        .replace("%world%", loc.getWorld().getName())
                        .replace("{x}", String.valueOf(loc.getBlockX()))
                        .replace("%x%", String.valueOf(loc.getBlockX()))
                        .replace("{y}", String.valueOf(loc.getBlockY()))
                        .replace("%y%", String.valueOf(loc.getBlockY()))
                        .replace("{z}", String.valueOf(loc.getBlockZ()))
                        .replace("%z%", String.valueOf(loc.getBlockZ()));
            }

            if (hasPapi) {
                try {
                    // If PlaceholderAPI throws, the exception is dropped and the text keeps only
                    // the replacements made above.
                    formatted = PlaceholderAPI.setPlaceholders(player, formatted);
                } catch (Exception ignored) {}
            }

            // Execution routing
            String executorType = entry.executor() != null ? entry.executor().toUpperCase() : "CONSOLE";
            if ("PLAYER".equals(executorType)) {
                player.performCommand(formatted);
            } else {
                // Run as console, positioned at the head location when possible
                if (loc != null && loc.getWorld() != null && !formatted.toLowerCase().startsWith("execute")) {
                    String positionedCmd = "execute positioned " + (loc.getBlockX() + 0.5) + " " 
                            + (loc.getBlockY() + 0.5) + " " + (loc.getBlockZ() + 0.5) 
                            + " in " + loc.getWorld().getKey().asString() + " run " + formatted;
                    boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), positionedCmd);
                    if (!success) {
                        // If the wrapped dispatch reports failure, the plain command is sent once
                        // more from the console.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formatted);
                    }
                } else {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formatted);
                }
            }
        }
    }

    private static boolean evaluateSingleCondition(String token, Player player) {
        // Unlike the prefix patterns, these prefixes are matched case-sensitively. Tokens with an
        // unknown prefix, and a score= token without a colon, fall through and count as passing.
        if (token.startsWith("tag=")) {
            return evaluateTagCondition(token.substring(4), player);
        }
        if (token.startsWith("scores={") && token.endsWith("}")) {
            // Index 8 skips "scores={" and the final character dropped is the closing brace.
            return evaluateScoresBlockCondition(token.substring(8, token.length() - 1), player);
        }
        if (token.startsWith("score=")) {
            // Expects objective:range
            String val = token.substring(6);
            if (val.contains(":")) {
                String[] parts = val.split(":", 2);
                return evaluateScoreRangeCondition(parts[0], parts[1], player);
            }
        }
        if (token.startsWith("level=")) {
            return evaluateLevelCondition(token.substring(6), player);
        }
        if (token.startsWith("gamemode=")) {
            return evaluateGamemodeCondition(token.substring(9), player);
        }
        if (token.startsWith("permission=")) {
            return evaluatePermissionCondition(token.substring(11), player);
        }
        return true;
    }

    private static boolean evaluateTagCondition(String tagVal, Player player) {
        // A leading '!' negates the check: "!vip" passes only when the player lacks the vip tag.
        if (tagVal.startsWith("!")) {
            return !player.getScoreboardTags().contains(tagVal.substring(1).trim());
        }
        return player.getScoreboardTags().contains(tagVal.trim());
    }

    private static boolean evaluateScoresBlockCondition(String blockContent, Player player) {
        // Split map elements (e.g. kills=1, count=2..5)
        String[] pairs = blockContent.split(",");
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                if (!evaluateScoreRangeCondition(kv[0].trim(), kv[1].trim(), player)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean evaluateScoreRangeCondition(String objectiveName, String rangeExpr, Player player) {
        try {
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            Objective obj = sb.getObjective(objectiveName);
            // A missing objective, or any exception while reading the score, fails the condition.
            if (obj == null) return false;

            // Scores are looked up on the main scoreboard under the player's name.
            Score score = obj.getScore(player.getName());
            int val = score.getScore();

            return matchesIntRange(val, rangeExpr);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean evaluateLevelCondition(String rangeExpr, Player player) {
        return matchesIntRange(player.getLevel(), rangeExpr);
    }

    private static boolean evaluateGamemodeCondition(String gmStr, Player player) {
        try {
            // An unrecognised gamemode name makes the condition pass rather than fail.
            GameMode expected = GameMode.valueOf(gmStr.toUpperCase().trim());
            return player.getGameMode() == expected;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    private static boolean evaluatePermissionCondition(String perm, Player player) {
        if (perm.startsWith("!")) {
            return !player.hasPermission(perm.substring(1).trim());
        }
        return player.hasPermission(perm.trim());
    }

    /**
     * Two-character operators are tested before > and < so ">=5" is not read as > with "=5". With
     * "..", split with -1 keeps empty ends, so "5.." is min-only, "..10" is max-only and "3..7"
     * accepts 3 to 7 inclusive; "-5..-1" also works. Blank input, text that is not an integer such
     * as "2.5", and a form like "1..2..3" that reaches the exact-match parse and fails it all
     * return true.
     */
    public static boolean matchesIntRange(int value, String expr) {
        if (expr == null || expr.isBlank()) return true;
        String clean = expr.trim();
        try {
            if (clean.startsWith(">=")) {
                return value >= Integer.parseInt(clean.substring(2).trim());
            }
            if (clean.startsWith("<=")) {
                return value <= Integer.parseInt(clean.substring(2).trim());
            }
            if (clean.startsWith(">")) {
                return value > Integer.parseInt(clean.substring(1).trim());
            }
            if (clean.startsWith("<")) {
                return value < Integer.parseInt(clean.substring(1).trim());
            }
            if (clean.startsWith("!=")) {
                return value != Integer.parseInt(clean.substring(2).trim());
            }
            if (clean.contains("..")) {
                String[] parts = clean.split("\\.\\.", -1);
                if (parts.length == 2) {
                    if (parts[0].isBlank()) {
                        // Max only (..max)
                        return value <= Integer.parseInt(parts[1].trim());
                    } else if (parts[1].isBlank()) {
                        // Min only (min..)
                        return value >= Integer.parseInt(parts[0].trim());
                    } else {
                        // Min to max (min..max)
                        int min = Integer.parseInt(parts[0].trim());
                        int max = Integer.parseInt(parts[1].trim());
                        return value >= min && value <= max;
                    }
                }
            }
            // Exact match
            return value == Integer.parseInt(clean);
        } catch (Exception e) {
            return true;
        }
    }
}
