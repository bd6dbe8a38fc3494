// Part of the stand-in for the Paper server: a sized inventory of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }

    // Slots that addItem and firstEmpty use.
    int storageSize() { return items.length; }

    // The stored stack itself (changes to it show in the inventory); null when the slot is empty.
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.isEmpty() ? null : item.clone();
    }

    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        for (int slot = 0; slot < items.length; slot++) setItem(slot, slot < contents.length ? contents[slot] : null);
    }

    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) if (items[slot] == null) return slot;
        return -1;
    }

    // Fills similar stacks first, then empty slots; returns what did not fit by argument index.
    public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        var leftovers = new HashMap<Integer, ItemStack>();
        for (int index = 0; index < added.length; index++) {
            var item = added[index];
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                var stored = items[slot];
                if (stored != null && stored.isSimilar(item) && stored.getAmount() < max) {
                    int moved = Math.min(left, max - stored.getAmount());
                    stored.setAmount(stored.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = firstEmpty(); slot >= 0 && left > 0; slot = firstEmpty()) {
                items[slot] = item.clone();
                items[slot].setAmount(Math.min(left, max));
                left -= items[slot].getAmount();
            }
            if (left > 0) {
                var rest = item.clone();
                rest.setAmount(left);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }
}
