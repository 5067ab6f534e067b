package cz.dorrinix.listener;

import cz.dorrinix.command.headcmd.HeadCommandData;
import cz.dorrinix.command.headcmd.HeadCommandExecutor;
import cz.dorrinix.storage.StorageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Runs a head's commands when a player right-clicks it (CLICK trigger)
 * or comes within its radius (PROXIMITY trigger).
 */
public class HeadCommandListener implements Listener {

    private final StorageManager storageManager;

    /** The players within the radius of each PROXIMITY head at the last check. */
    private final Map<Location, Set<UUID>> playersInRange = new HashMap<>();

    public HeadCommandListener(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @EventHandler
    public void onHeadClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || (block.getType() != Material.PLAYER_HEAD && block.getType() != Material.PLAYER_WALL_HEAD)) return;

        HeadCommandData data = storageManager.getHeadCommandData(block.getLocation());
        if (data != null && "CLICK".equals(data.getTrigger()) && !data.isEmpty()) {
            HeadCommandExecutor.executeCommands(data, event.getPlayer(), block.getLocation());
        }
    }

    /**
     * Runs each PROXIMITY head's commands for the online players who have come within its radius
     * since the last check; a player must leave the radius before it runs for them again.
     */
    public void checkProximity() {
        Map<Location, HeadCommandData> heads = storageManager.getAllProximityHeads();
        playersInRange.keySet().retainAll(heads.keySet());

        for (Map.Entry<Location, HeadCommandData> head : heads.entrySet()) {
            Location loc = head.getKey();
            Location centre = loc.clone().add(0.5, 0.5, 0.5);
            Set<UUID> wasInRange = playersInRange.getOrDefault(loc, Set.of());
            Set<UUID> inRange = new HashSet<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!loc.getWorld().equals(player.getWorld())
                        || player.getLocation().distance(centre) > head.getValue().getRadius()) continue;
                inRange.add(player.getUniqueId());
                if (!wasInRange.contains(player.getUniqueId())) {
                    HeadCommandExecutor.executeCommands(head.getValue(), player, loc);
                }
            }
            playersInRange.put(loc, inRange);
        }
    }
}
