// Part of the stand-in for the Paper server: a shaped crafting recipe of up to 3x3.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = {};
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * The shape is not checked here; Bukkit throws IllegalArgumentException unless there are 1 to
     * 3 rows of 1 to 3 characters, all of one length.
     */
    public ShapedRecipe shape(String... rows) {
        this.rows = rows.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, Material material) {
        return setIngredient(symbol, new RecipeChoice.MaterialChoice(Set.of(material)));
    }

    /**
     * Any symbol is taken here, while Bukkit throws IllegalArgumentException for a symbol that is
     * not in the shape.
     */
    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) {
        ingredients.put(symbol, choice);
        return this;
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }

    // Stand-in only: whether a 3x3 grid (row by row; null or air = empty) crafts this, the shape
    // placed anywhere in the grid, also mirrored.
    public boolean matches(ItemStack[] grid9) {
        int height = rows.length;
        int width = 0;
        for (var row : rows) width = Math.max(width, row.length());
        for (int dy = 0; dy + height <= 3; dy++) {
            for (int dx = 0; dx + width <= 3; dx++) {
                if (matches(grid9, dx, dy, width, false) || matches(grid9, dx, dy, width, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(ItemStack[] grid, int dx, int dy, int width, boolean mirrored) {
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int column = mirrored ? dx + width - 1 - x : x - dx;
                char symbol = y < dy || y - dy >= rows.length || x < dx || x - dx >= width
                        || column >= rows[y - dy].length() ? ' ' : rows[y - dy].charAt(column);
                var choice = ingredients.get(symbol);
                var item = grid[y * 3 + x];
                boolean empty = item == null || item.isEmpty();
                if (choice == null ? !empty : empty || !choice.test(item)) return false;
            }
        }
        return true;
    }
}
