/*
 * On join, sends the update notice to players holding dorrinix.admin or dorrinix.update, or to
 * operators, but only while the checker reports that an update is available.
 */
package cz.dorrinix.listener;

import cz.dorrinix.updater.ModrinthUpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listens for players joining to send update notifications.
 */
public class UpdaterListener implements Listener {

    private final ModrinthUpdateChecker updateChecker;

    public UpdaterListener(ModrinthUpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (updateChecker != null && updateChecker.isUpdateAvailable()) {
            if (player.hasPermission("dorrinix.admin") || player.hasPermission("dorrinix.update") || player.isOp()) {
                // The notice is scheduled 40 ticks later, about two seconds at the normal 20 ticks
                // per second, instead of being sent inside the join handler.
                player.getServer().getScheduler().runTaskLater(player.getServer().getPluginManager().getPlugin("DorriNix"), () -> {
                    updateChecker.notifyPlayer(player);
                }, 40L);
            }
        }
    }
}
