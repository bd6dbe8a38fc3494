// Part of the stand-in for the Paper server: something (fire, grass...) spreads into a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public BlockSpreadEvent(Block block) { super(block); }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
