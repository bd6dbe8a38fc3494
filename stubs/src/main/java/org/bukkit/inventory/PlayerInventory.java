// Part of the stand-in for the Paper server: a player's 41 slots (0-8 hotbar, 9-35 main, 36-39 boots..helmet, 40 off hand).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, Component.text("Inventory")); }
    @Override int storageSize() { return 36; }
    /**
     * The held slot stays 0 here, as nothing assigns it; Paper follows the player's selected
     * hotbar slot.
     */
    public int getHeldItemSlot() { return heldSlot; }
    public ItemStack getItemInMainHand() { return orEmpty(getItem(heldSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getItemInOffHand() { return orEmpty(getItem(40)); }
    public ItemStack getChestplate() { return getItem(38); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    private static ItemStack orEmpty(ItemStack item) { return item == null ? ItemStack.empty() : item; }
}
