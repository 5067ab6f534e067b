// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ItemStack current;

    /**
     * Only slot and item here, while Paper's adds click type, action and cursor.
     */
    public InventoryClickEvent(Inventory inventory, HumanEntity who, int rawSlot, ItemStack current) {
        super(inventory, who);
        this.rawSlot = rawSlot;
        this.current = current;
    }

    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return current; }
}
