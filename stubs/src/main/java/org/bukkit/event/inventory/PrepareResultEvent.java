// Part of the stand-in for the Paper server: base of anvil/smithing/grindstone result events.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public abstract class PrepareResultEvent extends Event {
    private final Inventory inventory;
    private ItemStack result;

    protected PrepareResultEvent(Inventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public Inventory getInventory() { return inventory; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
