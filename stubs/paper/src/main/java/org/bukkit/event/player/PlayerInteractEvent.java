// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final Block clicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    /**
     * No item, block face or use results here, and Paper's cancel flag is derived from those
     * results.
     */
    public PlayerInteractEvent(Player player, Action action, Block clicked, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clicked = clicked;
        this.hand = hand;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
