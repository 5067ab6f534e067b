// Stand-in for Paper's org.bukkit.block.BlockState: a snapshot of a block.
package org.bukkit.block;

public class BlockState {

    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** Writes the snapshot back to its block. */
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
