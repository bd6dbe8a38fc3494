// Part of the stand-in for the Paper server: a block state with an inventory.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public class Container extends BlockState {
    private final Inventory inventory;

    public Container(Block block, BlockData data, Inventory inventory) {
        super(block, data);
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
