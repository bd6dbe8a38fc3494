// Part of the stand-in for the Paper server: the result of a grindstone is being worked out.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends PrepareResultEvent {
    public PrepareGrindstoneEvent(Inventory inventory, ItemStack result) { super(inventory, result); }
}
