/*
 * Defines two shaped recipes that output a fresh backpack: one crafted from wool and iron blocks,
 * and one whose grid needs a leather chestplate surrounded by iron blocks. For the repair recipe,
 * the output actually used comes from repairResult. It checks the grid itself and returns a
 * repaired copy of the centre backpack.
 */
package world.our.minecraft.backpacks;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

/** Crafting recipes for creating and repairing backpacks. */
public final class BackpackRecipes {
	private final BackpackItems items;
	public final NamespacedKey creationKey;
	public final NamespacedKey repairKey;

	BackpackRecipes(WearableBackpacksModule plugin, BackpackItems items) {
		this.items = items;
		this.creationKey = plugin.key("backpack");
		this.repairKey = plugin.key("repair_backpack");
	}

	public ShapedRecipe creation() {
		ShapedRecipe recipe = new ShapedRecipe(creationKey, items.create());
		recipe.shape("WIW", "III", "WIW");
		recipe.setIngredient('W', new RecipeChoice.MaterialChoice(Tag.WOOL));
		recipe.setIngredient('I', Material.IRON_BLOCK);
		return recipe;
	}

	public ShapedRecipe repair() {
		// The result shown here is only a placeholder item, and repairResult decides the real
		// output.
		ShapedRecipe recipe = new ShapedRecipe(repairKey, items.create());
		recipe.shape("III", "IBI", "III");
		recipe.setIngredient('I', Material.IRON_BLOCK);
		recipe.setIngredient('B', Material.LEATHER_CHESTPLATE);
		return recipe;
	}

	public ItemStack repairResult(ItemStack[] matrix) {
		// Grid index 4 is the centre of a 3x3 grid and must hold exactly one backpack.
		if (matrix.length != 9 || !items.isBackpack(matrix[4]) || matrix[4].getAmount() != 1) return null;
		for (int slot = 0; slot < 9; slot++) if (slot != 4 && (BackpackItems.empty(matrix[slot]) || matrix[slot].getType() != Material.IRON_BLOCK)) return null;
		// An undamaged backpack gives no result, so repairing it consumes nothing.
		return items.damaged(matrix[4]) ? items.repaired(matrix[4]) : null;
	}
}
