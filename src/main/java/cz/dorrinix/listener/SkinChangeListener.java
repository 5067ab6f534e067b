/*
 * Clears a player's cached skin whenever it may have changed or is no longer needed: on
 * skin-related commands, on join and on quit. Each handler calls SkinCache.invalidate with the
 * player's name, and does nothing when no cache was supplied.
 */
package cz.dorrinix.listener;

import cz.dorrinix.cache.SkinCache;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listens for commands that could change player skins.
 */
public class SkinChangeListener implements Listener {

    private final SkinCache skinCache;

    public SkinChangeListener(SkinCache skinCache) {
        this.skinCache = skinCache;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // The command is lowercased and trimmed, so "/SKIN x" matches too. "/skin ", "/skins " and
        // "/sr " need a following space, so a bare "/skin" doesn't match, while "/skinset" matches
        // anything that starts with it. Because ignoreCancelled is false, the cache is cleared
        // even for commands that were blocked.
        String msg = event.getMessage().toLowerCase().trim();
        
        if (msg.startsWith("/skin ") || 
            msg.startsWith("/skins ") || 
            msg.startsWith("/sr ") || 
            msg.startsWith("/skinset")) {
            
            Player player = event.getPlayer();
            if (skinCache != null) {
                skinCache.invalidate(player.getName());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Automatically flush skin if player relogs
        if (skinCache != null) {
            skinCache.invalidate(event.getPlayer().getName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clean memory
        if (skinCache != null) {
            skinCache.invalidate(event.getPlayer().getName());
        }
    }
}
