package world.our.minecraft.backpacks;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** The in-memory authority for one open backpack. */
public final class BackpackSession implements InventoryHolder {
	final UUID id;
	final UUID player;
	final ItemStack[] contents;
	Inventory inventory;
	int page;
	//Set after a failed save so the failure is logged and reported only once.
	boolean saveFailed;

	BackpackSession(UUID id, UUID player, ItemStack[] contents) {
		this.id = id;
		this.player = player;
		this.contents = contents;
	}

	@Override
	public @NotNull Inventory getInventory() { return inventory; }

	void capture() {
		//Slots 50-53 belong to the manager and are never mixed into user data.
		for (int slot = 0; slot < 50; slot++) {
			ItemStack item = inventory.getItem(slot);
			contents[PageLayout.index(page, slot)] = BackpackItems.empty(item) ? null : item.clone();
		}
	}
}
