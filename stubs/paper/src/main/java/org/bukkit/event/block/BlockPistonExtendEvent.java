// Stand-in for Paper's org.bukkit.event.block.BlockPistonExtendEvent.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonExtendEvent extends BlockPistonEvent {

    public BlockPistonExtendEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}
