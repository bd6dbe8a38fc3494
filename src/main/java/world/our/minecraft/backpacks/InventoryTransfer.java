package world.our.minecraft.backpacks;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Shift-click transfer from the player's inventory into the open backpack page. */
public final class InventoryTransfer {
	private InventoryTransfer() {}

	public static ItemStack insert(Inventory view, ItemStack source) {
		int remaining = source.getAmount();
		int limit = source.getMaxStackSize();
		//Only content slots 0-49: similar stacks are topped up first, then empty slots are filled.
		for (int slot = 0; slot < 50 && remaining > 0; slot++) {
			ItemStack present = view.getItem(slot);
			if (BackpackItems.empty(present) || !present.isSimilar(source) || present.getAmount() >= limit) continue;
			int moved = Math.min(remaining, limit - present.getAmount());
			ItemStack grown = present.clone();
			grown.setAmount(present.getAmount() + moved);
			view.setItem(slot, grown);
			remaining -= moved;
		}
		for (int slot = 0; slot < 50 && remaining > 0; slot++) {
			if (!BackpackItems.empty(view.getItem(slot))) continue;
			int moved = Math.min(remaining, limit);
			ItemStack placed = source.clone();
			placed.setAmount(moved);
			view.setItem(slot, placed);
			remaining -= moved;
		}
		if (remaining <= 0) return null;
		ItemStack rest = source.clone();
		rest.setAmount(remaining);
		return rest;
	}
}
