// Stand-in for Paper's org.bukkit.event.block.Action.
package org.bukkit.event.block;

public enum Action {
    /**
     * No air clicks or PHYSICAL, unlike Bukkit's Action.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
