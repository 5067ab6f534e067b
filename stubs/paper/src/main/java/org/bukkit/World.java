// Stand-in for Paper's org.bukkit.World: a world of blocks; dropped items are printed.
package org.bukkit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;
    private final NamespacedKey key;
    private final Map<String, Block> blocks = new HashMap<>();

    public World(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }
    public NamespacedKey getKey() { return key; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    /** Every block this world has handed out; air among them. */
    public Collection<Block> getBlocks() {
        return blocks.values();
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("dropped " + item + " at " + location.getX() + " " + location.getY() + " " + location.getZ());
    }
}
