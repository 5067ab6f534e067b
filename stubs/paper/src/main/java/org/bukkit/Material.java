// Stand-in for Paper's org.bukkit.Material: the materials DorriNix and the stand-in console use.
package org.bukkit;

public enum Material {
    AIR, STONE, PLAYER_HEAD, PLAYER_WALL_HEAD, GRAY_STAINED_GLASS_PANE, BARRIER
}
