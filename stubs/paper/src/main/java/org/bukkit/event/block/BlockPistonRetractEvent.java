// Stand-in for Paper's org.bukkit.event.block.BlockPistonRetractEvent.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonRetractEvent extends BlockPistonEvent {

    public BlockPistonRetractEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}
