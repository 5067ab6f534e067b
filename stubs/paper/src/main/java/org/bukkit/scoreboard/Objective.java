// Stand-in for Paper's org.bukkit.scoreboard.Objective: scores by entry.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Objective {

    final Map<String, Integer> scores = new HashMap<>();

    public Score getScore(String entry) { return new Score(this, entry); }
}
