// Stand-in for Paper's org.bukkit.block.BlockState: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {

    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public Material getType() { return block.getType(); }

    /** Writes the snapshot back to its block. */
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
