// Part of the stand-in for the Paper server: item durability (every ItemMeta has it).
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();

    void setDamage(int damage);

    void setMaxDamage(Integer maxDamage);
}
