// Part of the stand-in for the Paper server: a player clicks a raw slot of a view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this(view, rawSlot, click, action, -1);
    }

    // hotbarButton 0-8 for NUMBER_KEY clicks, -1 otherwise.
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public int getHotbarButton() { return hotbarButton; }
    public boolean isShiftClick() { return click.isShiftClick(); }

    // The clicked inventory and its slot, from the view's raw slot mapping; null outside the window.
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }
    public int getSlot() { return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot); }

    public ItemStack getCurrentItem() {
        Inventory inventory = getClickedInventory();
        return inventory == null ? null : inventory.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack item) {
        Inventory inventory = getClickedInventory();
        if (inventory != null) inventory.setItem(getSlot(), item);
    }

    public ItemStack getCursor() { return getView().getCursor(); }
}
