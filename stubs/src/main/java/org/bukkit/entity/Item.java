// Part of the stand-in for the Paper server: a dropped item stack.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack = ItemStack.empty();
    private int pickupDelay;

    public Item(World world, Location location) { super(world, location, EntityType.ITEM); }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    public void setPickupDelay(int ticks) { pickupDelay = ticks; }
}
