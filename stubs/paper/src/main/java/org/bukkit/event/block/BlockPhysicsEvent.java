// Stand-in for Paper's org.bukkit.event.block.BlockPhysicsEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPhysicsEvent extends BlockCancellableEvent {

    public BlockPhysicsEvent(Block block) {
        super(block);
    }
}
