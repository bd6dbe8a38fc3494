// Part of the stand-in for the Paper server: a fluid block changes level.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class FluidLevelChangeEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public FluidLevelChangeEvent(Block block) { super(block); }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
