// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {

    /**
     * Paper's lists the dragged slots.
     */
    public InventoryDragEvent(Inventory inventory, HumanEntity who) {
        super(inventory, who);
    }
}
