// Stand-in only (no such class in Paper): the cancel flag shared by the stand-in's cancellable block events.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public abstract class BlockCancellableEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    protected BlockCancellableEvent(Block block) {
        super(block);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
