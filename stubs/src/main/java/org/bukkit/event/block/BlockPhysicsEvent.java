// Part of the stand-in for the Paper server: a block gets a physics update.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public BlockPhysicsEvent(Block block) { super(block); }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
