// Part of the stand-in for the Paper server: an item frame.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the item, rotation, visibility and drop chance in fields; unlike Bukkit, setItem ignores
 * playSound.
 */
public class ItemFrame extends Hanging {
    private ItemStack item = ItemStack.empty();
    private Rotation rotation = Rotation.NONE;
    private boolean visible = true;
    private float dropChance = 1;

    public ItemFrame(World world, Location location) { super(world, location, EntityType.ITEM_FRAME); }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item, boolean playSound) { this.item = item == null ? ItemStack.empty() : item.clone(); }
    public void setRotation(Rotation rotation) { this.rotation = rotation; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setItemDropChance(float chance) { dropChance = chance; }
}
