// Part of the stand-in for the Paper server: what a recipe slot accepts.
package org.bukkit.inventory;

import java.util.Set;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice extends Predicate<ItemStack> {
    class MaterialChoice implements RecipeChoice {
        private final Set<Material> materials;

        public MaterialChoice(Tag<Material> tag) { this(tag.getValues()); }
        MaterialChoice(Set<Material> materials) { this.materials = Set.copyOf(materials); }
        @Override public boolean test(ItemStack item) { return materials.contains(item.getType()); }
    }
}
