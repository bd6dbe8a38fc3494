// Part of the stand-in for the Paper server: what a player sees, a top inventory over their own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final Player player;
    private final InventoryType type;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, Player player, InventoryType type) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.type = type;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public Player getPlayer() { return player; }
    public InventoryType getType() { return type; }
    public Component title() { return top.title; }
    public ItemStack getCursor() { return cursor == null ? ItemStack.empty() : cursor; }
    public void setCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }

    // Raw slots: the top inventory first, then (CRAFTING only: 4 armour slots helmet..boots) 27 main
    // slots, 9 hotbar slots (and CRAFTING only: the off hand). Null outside the view.
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + (type == InventoryType.CRAFTING ? 41 : 36)) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        int slot = rawSlot - top.getSize();
        if (slot < 0) return rawSlot;
        if (type == InventoryType.CRAFTING) {
            if (slot < 4) return 39 - slot;
            if (slot == 40) return 40;
            slot -= 4;
        }
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
