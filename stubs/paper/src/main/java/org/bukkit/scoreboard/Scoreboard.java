// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard: objectives by name.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {

    private final Map<String, Objective> objectives = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective registerNewObjective(String name, String criteria) {
        // A name that is already registered gives back its objective here; Paper throws
        // IllegalArgumentException.
        return objectives.computeIfAbsent(name, n -> new Objective());
    }
}
