// Part of the stand-in for the Paper server: one placement that sets several blocks at once.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    // The first replaced state stands for the placed block.
    public BlockMultiPlaceEvent(List<BlockState> replaced, Block against, ItemStack itemInHand,
            Player player, boolean canBuild, EquipmentSlot hand) {
        super(replaced.getFirst().getBlock(), replaced.getFirst(), against, itemInHand, player, canBuild, hand);
    }
}
