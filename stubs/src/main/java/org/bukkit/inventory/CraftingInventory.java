// Part of the stand-in for the Paper server: a crafting grid; slot 0 is the result, 1.. the matrix.
package org.bukkit.inventory;

import java.util.Arrays;
import net.kyori.adventure.text.Component;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, int matrixSize) {
        super(holder, matrixSize + 1, Component.text("Crafting"));
    }

    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }
    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack result) { setItem(0, result); }
}
