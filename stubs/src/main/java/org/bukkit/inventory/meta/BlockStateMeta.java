// Part of the stand-in for the Paper server: meta of container items that keep their contents.
package org.bukkit.inventory.meta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BlockStateMeta extends ItemMeta {
    private final Material type;
    private ItemStack[] contents; // null: nothing stored

    BlockStateMeta(Material type) { this.type = type; }

    // A detached container state (no block) holding a copy of the stored contents.
    public BlockState getBlockState() {
        var name = type.name();
        int size = name.equals("DISPENSER") || name.equals("DROPPER") ? 9 : name.equals("HOPPER") ? 5 : 27;
        var inventory = new Inventory(null, size, Component.empty());
        if (contents != null) inventory.setContents(copy(contents));
        return new Container(null, type.createBlockData(), inventory);
    }

    /**
     * Any state is accepted here, and a state that is not a container clears the contents; Paper
     * throws IllegalArgumentException when the state does not fit the item's material.
     */
    public void setBlockState(BlockState state) {
        var items = state instanceof Container container ? container.getInventory().getContents() : new ItemStack[0];
        contents = Arrays.stream(items).allMatch(item -> item == null || item.isEmpty()) ? null : copy(items);
    }

    private static ItemStack[] copy(ItemStack[] items) {
        return Arrays.stream(items).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    @Override
    public BlockStateMeta clone() {
        var copy = (BlockStateMeta) super.clone();
        copy.contents = contents == null ? null : copy(contents);
        return copy;
    }

    @Override
    protected void writeMore(DataOutput out) throws IOException {
        out.writeInt(contents == null ? -1 : contents.length);
        if (contents != null) for (var item : contents) ItemData.writeItem(out, item);
    }

    @Override
    protected void readMore(DataInput in) throws IOException {
        int size = in.readInt();
        if (size < 0) return;
        contents = new ItemStack[size];
        for (int slot = 0; slot < size; slot++) contents[slot] = ItemData.readItem(in);
    }
}
