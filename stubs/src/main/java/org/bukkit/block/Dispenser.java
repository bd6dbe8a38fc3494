// Part of the stand-in for the Paper server: dispenser tile state with persistent data and a custom name.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public class Dispenser extends Container {
    private final PersistentDataContainer data;
    private Component customName;

    /** A snapshot of the stored tile (null: a fresh dispenser); the inventory stays shared with it. */
    Dispenser(Block block, BlockData blockData, BlockState stored) {
        super(block, blockData, stored instanceof Dispenser tile ? tile.getInventory() : new Inventory(null, 9, Component.text("Dispenser")));
        data = stored instanceof Dispenser tile ? tile.data.copy() : new PersistentDataContainer();
        customName = stored instanceof Dispenser tile ? tile.customName : null;
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }

    @Override
    BlockState tileCopy() { return new Dispenser(getBlock(), getBlockData(), this); }
}
