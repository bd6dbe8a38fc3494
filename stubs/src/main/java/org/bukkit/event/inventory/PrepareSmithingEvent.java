// Part of the stand-in for the Paper server: the result of a smithing table is being worked out.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PrepareSmithingEvent extends PrepareResultEvent {
    public PrepareSmithingEvent(Inventory inventory, ItemStack result) { super(inventory, result); }
}
