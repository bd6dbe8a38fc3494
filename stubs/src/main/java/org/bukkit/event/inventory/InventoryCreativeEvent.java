// Part of the stand-in for the Paper server: a creative-mode player sets a slot directly.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    private final ItemStack item;

    // item is what the client puts into the raw slot; it stands in for the cursor.
    public InventoryCreativeEvent(InventoryView view, int rawSlot, ItemStack item) {
        super(view, rawSlot, ClickType.CREATIVE, InventoryAction.PLACE_ALL);
        this.item = item;
    }

    @Override
    public ItemStack getCursor() { return item; }
}
