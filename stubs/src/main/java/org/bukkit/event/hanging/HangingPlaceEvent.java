// Part of the stand-in for the Paper server: a player hangs an entity (item frame...) on a block face.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class HangingPlaceEvent extends HangingEvent implements Cancellable {
    private boolean cancelled;

    // Only the hanging entity is kept; nothing reads the other values.
    public HangingPlaceEvent(Hanging hanging, Player player, Block block, BlockFace face,
            EquipmentSlot hand, ItemStack item) {
        super(hanging);
    }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
