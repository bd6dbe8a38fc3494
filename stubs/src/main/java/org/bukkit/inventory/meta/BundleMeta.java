// Part of the stand-in for the Paper server: meta of bundles and the items inside.
package org.bukkit.inventory.meta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private List<ItemStack> items = new ArrayList<>();

    public List<ItemStack> getItems() { return items.stream().map(ItemStack::clone).toList(); }
    /**
     * Air is added here too; Bukkit rejects a null or air item with IllegalArgumentException.
     */
    public void addItem(ItemStack item) { items.add(item.clone()); }

    @Override
    public BundleMeta clone() {
        var copy = (BundleMeta) super.clone();
        copy.items = new ArrayList<>(getItems());
        return copy;
    }

    @Override
    protected void writeMore(DataOutput out) throws IOException {
        out.writeInt(items.size());
        for (var item : items) ItemData.writeItem(out, item);
    }

    @Override
    protected void readMore(DataInput in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) items.add(ItemData.readItem(in));
    }
}
