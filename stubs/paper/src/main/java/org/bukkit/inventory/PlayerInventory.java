// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 slots, the hotbar being 0-8.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    private int heldSlot;

    public PlayerInventory() {
        super(36, "Inventory");
    }

    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        // An empty held slot gives null here; Paper gives an air stack instead.
        return getItem(heldSlot);
    }
}
