// Part of the stand-in for the Paper server: the result of an anvil is being worked out.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends PrepareResultEvent {
    public PrepareAnvilEvent(Inventory inventory, ItemStack result) { super(inventory, result); }
}
