// Part of the stand-in for the Paper server: named groups of materials.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public final class Tag<T> {
    /**
     * Built here from material names ending in _WOOL rather than from the server's tag data.
     */
    public static final Tag<Material> WOOL = new Tag<>(named("_WOOL"));

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = Set.copyOf(values);
    }

    private static Set<Material> named(String suffix) {
        Set<Material> found = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (material.name().endsWith(suffix)) found.add(material);
        }
        return found;
    }

    public Set<T> getValues() { return values; }
}
