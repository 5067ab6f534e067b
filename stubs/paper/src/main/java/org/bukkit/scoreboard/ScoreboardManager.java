// Stand-in for Paper's org.bukkit.scoreboard.ScoreboardManager.
package org.bukkit.scoreboard;

public class ScoreboardManager {

    /**
     * Each instance keeps its own main board here, unlike Paper, where all share the server's.
     */
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
}
