/*
 * Keeps plugin-made player heads tied to their stored data through placing and breaking, and keeps
 * heads that have bound commands from being destroyed or moved. Placing a marked head item stores
 * a skin entry under the head's id, maps the block location to that id, and copies the same data
 * into the skull block's own container. Breaking reads the location mapping first and the block
 * container second, then drops an equivalent item. Breaks, physics updates, explosions and pistons
 * all use the same StorageManager.hasHeadCommands check, so a head with commands at its location
 * stays where it is.
 */
package cz.dorrinix.listener;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.builder.HeadBuilder;
import cz.dorrinix.config.ConfigManager;
import cz.dorrinix.storage.StorageManager;

import java.util.Iterator;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for head placements and breaks related to DorriNix.
 */
public class HeadProtectionListener implements Listener {

    private final DorriNixPlugin plugin;
    private final StorageManager storageManager;
    private final ConfigManager config;

    public HeadProtectionListener(DorriNixPlugin plugin, StorageManager storageManager, ConfigManager config) {
        this.plugin = plugin;
        this.storageManager = storageManager;
        this.config = config;
    }

    /**
     * Runs at MONITOR and skips cancelled placements, so data is recorded only for placements that
     * went through. Both floor and wall head blocks are accepted, but the item in hand must be a
     * PLAYER_HEAD.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (block.getType() != Material.PLAYER_HEAD && block.getType() != Material.PLAYER_WALL_HEAD) return;

        ItemStack item = event.getItemInHand();
        if (item.getType() != Material.PLAYER_HEAD) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        boolean isDorriNixHead = pdc.has(HeadBuilder.KEY_MARKER, PersistentDataType.BYTE);
        String headIdStr = pdc.get(HeadBuilder.KEY_UUID, PersistentDataType.STRING);
        String texture = pdc.get(HeadBuilder.KEY_TEXTURE, PersistentDataType.STRING);
        String targetName = pdc.get(HeadBuilder.KEY_TARGET, PersistentDataType.STRING);
        String type = pdc.get(HeadBuilder.KEY_TYPE, PersistentDataType.STRING);

        // Register the placed head if the item carries DorriNix data
        if (isDorriNixHead || headIdStr != null || targetName != null) {
            Location loc = block.getLocation();

            // Fallback 6-digit id, to prevent nulls
            if (headIdStr == null || headIdStr.isBlank()) {
                headIdStr = HeadBuilder.generate6DigitId();
            }
            // A missing type is taken from the texture: a non-blank texture gives "Warez",
            // otherwise "Default".
            if (type == null || type.isBlank()) {
                type = (texture != null && !texture.isBlank()) ? "Warez" : "Default";
            }

            // Save to registry with dynamic ID
            storageManager.saveHeadSkinByUuid(headIdStr, targetName != null ? targetName : "Player", texture, type);
            // Map the exact location to it
            storageManager.savePlacedHeadLoc(loc, headIdStr);

            // Write the head data into the block's tile entity PDC
            if (block.getState() instanceof Skull skull) {
                PersistentDataContainer blockPdc = skull.getPersistentDataContainer();
                blockPdc.set(HeadBuilder.KEY_MARKER, PersistentDataType.BYTE, (byte) 1);
                blockPdc.set(HeadBuilder.KEY_UUID, PersistentDataType.STRING, headIdStr);
                blockPdc.set(HeadBuilder.KEY_TYPE, PersistentDataType.STRING, type);
                if (targetName != null) {
                    blockPdc.set(HeadBuilder.KEY_TARGET, PersistentDataType.STRING, targetName);
                }
                if (texture != null && !texture.isBlank()) {
                    blockPdc.set(HeadBuilder.KEY_TEXTURE, PersistentDataType.STRING, texture);
                }
                // update(true, false) forces the state to be written back without applying physics
                // to neighbouring blocks.
                skull.update(true, false);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.PLAYER_HEAD && block.getType() != Material.PLAYER_WALL_HEAD) return;

        Location loc = block.getLocation();

        // 1. Protect from breaking if the head has commands bound to it
        if (storageManager.hasHeadCommands(loc)) {
            event.setCancelled(true);
            Player player = event.getPlayer();
            player.sendMessage(config.getCmdHeadIndestructible());
            return;
        }

        // 2. Survival Drop mechanics
        Player player = event.getPlayer();
        // A creative break only removes the location mapping. The skin entry keyed by id stays,
        // and no plugin item is dropped here.
        if (player.getGameMode() == GameMode.CREATIVE) {
            // Creative players shouldn't drop skulls but we can wipe the data
            storageManager.removePlacedHeadLoc(loc);
            return;
        }

        // Lookup runs from location to id to registry skin. If any step gives null, the block's
        // own container is tried next.
        String headIdStr = storageManager.getPlacedHeadUuid(loc);
        StorageManager.SavedHeadSkin skin = null;

        if (headIdStr != null) {
            skin = storageManager.getHeadSkinByUuid(headIdStr);
        }

        // Fallback to block interior PDC
        if (skin == null && block.getState() instanceof Skull skull) {
            PersistentDataContainer bPdc = skull.getPersistentDataContainer();
            if (bPdc.has(HeadBuilder.KEY_MARKER, PersistentDataType.BYTE)) {
                String bId = bPdc.get(HeadBuilder.KEY_UUID, PersistentDataType.STRING);
                String bTarget = bPdc.get(HeadBuilder.KEY_TARGET, PersistentDataType.STRING);
                String bTex = bPdc.get(HeadBuilder.KEY_TEXTURE, PersistentDataType.STRING);
                String bType = bPdc.get(HeadBuilder.KEY_TYPE, PersistentDataType.STRING);
                skin = new StorageManager.SavedHeadSkin(bTarget, bTex, bType != null ? bType : "Warez");
                headIdStr = bId;
            }
        }

        // The vanilla drop is replaced by a rebuilt plugin head. A new id is generated only when
        // neither the registry nor the block supplied one.
        if (skin != null) {
            event.setDropItems(false); // Stop default drop
            // Drop the DorriNix head item instead
            ItemStack exactItem = HeadBuilder.createHeadFromSkinData(
                    skin.targetName(),
                    skin.textureBase64(),
                    headIdStr != null ? headIdStr : HeadBuilder.generate6DigitId(),
                    skin.accountType(),
                    config
            );
            // Adding 0.5 on each axis drops the item at the centre of the block, not at its
            // corner.
            loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), exactItem);
            // Clean registry
            storageManager.removePlacedHeadLoc(loc);
        }
    }

    /**
     * Runs even for events that are already cancelled. It only ever sets cancellation and never
     * clears it, which stops physics updates on a command-bound head.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.PLAYER_HEAD && block.getType() != Material.PLAYER_WALL_HEAD) return;

        if (storageManager.hasHeadCommands(block.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        protectHeadsFromExplosion(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        protectHeadsFromExplosion(event.blockList());
    }

    /**
     * Removing a block from the event's list spares it while the rest of the explosion goes ahead.
     * The iterator's remove is used because removing from the list inside a for-each would throw
     * ConcurrentModificationException.
     */
    private void protectHeadsFromExplosion(List<Block> blockList) {
        Iterator<Block> it = blockList.iterator();
        while (it.hasNext()) {
            Block block = it.next();
            if (block.getType() == Material.PLAYER_HEAD || block.getType() == Material.PLAYER_WALL_HEAD) {
                if (storageManager.hasHeadCommands(block.getLocation())) {
                    it.remove(); // Keep the head out of the explosion
                }
            }
        }
    }

    /**
     * One command-bound head among the pushed blocks cancels the whole extension, and the loop
     * stops at the first match.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        for (Block b : event.getBlocks()) {
            if (b.getType() == Material.PLAYER_HEAD || b.getType() == Material.PLAYER_WALL_HEAD) {
                if (storageManager.hasHeadCommands(b.getLocation())) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Retraction follows the same rule for the blocks being pulled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block b : event.getBlocks()) {
            if (b.getType() == Material.PLAYER_HEAD || b.getType() == Material.PLAYER_WALL_HEAD) {
                if (storageManager.hasHeadCommands(b.getLocation())) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }
}
