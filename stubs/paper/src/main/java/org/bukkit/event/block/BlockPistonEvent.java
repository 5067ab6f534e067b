// Stand-in for Paper's org.bukkit.event.block.BlockPistonEvent: a piston moving blocks.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public abstract class BlockPistonEvent extends BlockCancellableEvent {

    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() { return blocks; }
}
