/*
 * Shows a player's stored head history as a chest GUI and hands out a copy of a head when it is
 * clicked. openMenu builds the inventory from StorageManager.getPlayerHistory, placing entries in
 * slot order and skipping the close-button slot, then records the player's UUID in openMenus. The
 * click, drag and close handlers act only for players in that set, and closing removes them. A
 * click maps its slot back to a history index by reading the history again, so the mapping matches
 * only while the stored list is unchanged since opening.
 */
package cz.dorrinix.menu;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.builder.HeadBuilder;
import cz.dorrinix.config.ConfigManager;
import cz.dorrinix.history.HistoryEntry;
import cz.dorrinix.storage.StorageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages the player head history GUI.
 */
public class HistoryMenuManager implements Listener {

    @SuppressWarnings("unused")
    private final DorriNixPlugin plugin;
    private final ConfigManager config;
    private final StorageManager storageManager;

    /** Tracks all open DorriNix player-history GUIs so we don't intercept others. */
    private final Set<UUID> openMenus = new HashSet<>();

    public HistoryMenuManager(DorriNixPlugin plugin, ConfigManager config,
                               StorageManager storageManager) {
        this.plugin = plugin;
        this.config = config;
        this.storageManager = storageManager;
    }

    // ─── Open Menu ────────────────────────────────────────────────────────────

    public void openMenu(Player player) {
        // A missing storage manager is reported the same way as an empty history.
        if (storageManager == null) {
            player.sendMessage(config.getHistoryEmpty());
            return;
        }
        List<HistoryEntry> history = storageManager.getPlayerHistory(player.getUniqueId());
        if (history.isEmpty()) {
            player.sendMessage(config.getHistoryEmpty());
            return;
        }

        // The size is rows times 9, so 6 rows give slots 0 to 53. The title is formatted with the
        // number of entries.
        int rows = config.getGuiRows();
        int size = rows * 9;
        String title = config.formatGuiTitle(config.getGuiTitle(), history.size());
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Filler items
        if (config.isFillerEnabled()) {
            // The filler goes into every slot first. Heads and the close button then overwrite
            // their slots, so filler is left only where nothing else was placed.
            ItemStack filler = createSimpleItem(
                    config.getFillerMaterial(), config.getFillerName(), null);
            for (int i = 0; i < size; i++) {
                inv.setItem(i, filler);
            }
        }

        // Fill head slots (skip close button slot)
        int closeSlot = config.isCloseButtonEnabled()
                ? Math.min(config.getCloseButtonSlot(), size - 1)
                : -1;

        // The close slot is capped at the last slot, so a configured 60 in a 54-slot menu becomes
        // 53. It is -1 when disabled, so no slot is skipped.
        int headIndex = 0;
        // Stops at the end of the inventory or of the history, whichever comes first. With 54
        // slots and a close button, at most 53 entries are shown. Entry i sits in slot i up to the
        // close slot and in slot i+1 after it.
        for (int slot = 0; slot < size && headIndex < history.size(); slot++) {
            if (slot == closeSlot) continue;
            HistoryEntry entry = history.get(headIndex++);
            ItemStack headItem = HeadBuilder.createHeadFromTexture(
                    entry.targetName(),
                    entry.textureBase64(),
                    entry.headId(),
                    entry.timestamp(),
                    entry.accountType(),
                    config);
            inv.setItem(slot, headItem);
        }

        // Close button
        if (config.isCloseButtonEnabled() && closeSlot >= 0) {
            // Placed last so it overwrites any filler in that slot.
            inv.setItem(closeSlot, createSimpleItem(
                    config.getCloseButtonMaterial(),
                    config.getCloseButtonName(),
                    config.getCloseButtonLore()));
        }

        player.openInventory(inv);
        // The player is registered after openInventory because opening closes any previous
        // inventory, and that close event removes the UUID. Registering first would let that
        // removal drop the new menu.
        openMenus.add(player.getUniqueId());
    }

    // ─── Event Handlers ───────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!openMenus.contains(player.getUniqueId())) return;

        // Every click by a tracked player is cancelled, including clicks in their own inventory,
        // so no item can be moved into or out of the menu.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        int size = event.getInventory().getSize();
        int rawSlot = event.getRawSlot();
        // Raw slots below the menu size belong to the top inventory. Clicks in the player's own
        // inventory, or outside the window where the raw slot is negative, stop here.
        if (rawSlot < 0 || rawSlot >= size) return;

        int closeSlot = config.isCloseButtonEnabled()
                ? Math.min(config.getCloseButtonSlot(), size - 1)
                : -1;

        // Uses the same clamping formula as openMenu, so both agree on the close slot while the
        // config is unchanged.
        if (config.isCloseButtonEnabled() && rawSlot == closeSlot) {
            player.closeInventory();
            return;
        }

        // Check it's a valid head item (not filler)
        if (clicked.getType() == config.getFillerMaterial()
                && " ".equals(config.getFillerName())) return;

        // Filler is ignored early only when its name is exactly " ". Otherwise it falls through
        // and is handed out only if the filler material is PLAYER_HEAD.
        if (clicked.getType() == Material.PLAYER_HEAD && storageManager != null) {
            // Get the history entry corresponding to the clicked slot
            List<HistoryEntry> history = storageManager.getPlayerHistory(player.getUniqueId());

            // Map filled head slots (skipping the close button slot) to history indexes
            int headIndex = 0;
            // Counts the slots before the clicked one, leaving out the close slot. With the close
            // button at 4, a click on slot 6 counts 0, 1, 2, 3 and 5, giving index 5, which
            // matches openMenu's placement.
            for (int s = 0; s < rawSlot; s++) {
                if (s != closeSlot) {
                    headIndex++;
                }
            }

            if (headIndex >= 0 && headIndex < history.size()) {
                // A bounds check against the history just read means a click on an entry that no
                // longer exists does nothing. A non-blank texture rebuilds the textured head,
                // otherwise a fallback head is built from the target name.
                HistoryEntry entry = history.get(headIndex);

                // Rebuild the head from its texture, or use a fallback head when none is stored
                ItemStack head = (entry.textureBase64() != null && !entry.textureBase64().isBlank())
                        ? HeadBuilder.createHeadFromTexture(
                                entry.targetName(),
                                entry.textureBase64(),
                                entry.headId(),
                                entry.timestamp(),
                                entry.accountType(),
                                config)
                        : HeadBuilder.createFallbackHead(entry.targetName(), config);

                // Add to player inventory
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(head);
                // addItem returns what didn't fit. In that case the head is dropped at the
                // player's location and the inventory-full message is sent instead of the success
                // message.
                if (!leftover.isEmpty()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), head);
                    player.sendMessage(config.getInventoryFull());
                } else {
                    player.sendMessage(config.getSuccess(entry.targetName()));
                }
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!openMenus.contains(player.getUniqueId())) return;
        // Drags by a tracked player are cancelled whatever slots they cover.
        event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            // Any close by a tracked player ends tracking, including one caused by opening another
            // inventory.
            openMenus.remove(player.getUniqueId());
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private ItemStack createSimpleItem(Material material, String name, List<String> lore) {
        // A null material falls back to STONE and a null name to " ", which is the same blank name
        // the click handler's filler check looks for. Lore is set only when it is non-empty.
        ItemStack item = new ItemStack(material != null ? material : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name != null ? name : " ");
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
