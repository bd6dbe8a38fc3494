// Part of the stand-in for the Paper server: entity kinds with their box sizes.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), ZOMBIE(0.6, 1.95), ZOMBIE_VILLAGER(0.6, 1.95), HUSK(0.6, 1.95), DROWNED(0.6, 1.95),
    ZOMBIFIED_PIGLIN(0.6, 1.95), ZOMBIE_HORSE(1.4, 1.6), ZOMBIE_NAUTILUS(0.9, 0.9), GIANT(3.6, 12),
    COW(0.9, 1.4), MINECART(0.98, 0.7), VILLAGER(0.6, 1.95), ARMOR_STAND(0.5, 1.975), ITEM(0.25, 0.25), ITEM_FRAME(0.75, 0.75),
    BLOCK_DISPLAY(0, 0);

    final double width, height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
