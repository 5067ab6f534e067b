// Stand-in for Paper's org.bukkit.inventory.Inventory: slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    /**
     * The limit is 64 for every material here; Paper uses each material's own maximum stack size,
     * such as 16 or 1.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /**
     * Adds the stacks, filling stacks of the same plain item and then empty slots;
     * returns what did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack there = items[slot];
                int room = there == null ? MAX_STACK
                        : there.getType() == stack.getType() && !there.hasItemMeta() && !stack.hasItemMeta() ? MAX_STACK - there.getAmount() : 0;
                int moved = Math.min(room, left);
                if (moved > 0) {
                    if (there == null) {
                        items[slot] = stack.clone();
                        items[slot].setAmount(moved);
                    } else {
                        there.setAmount(there.getAmount() + moved);
                    }
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
