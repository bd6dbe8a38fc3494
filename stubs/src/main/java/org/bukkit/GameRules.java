// Part of the stand-in for the Paper server: game rules, each with its default value.
package org.bukkit;

public final class GameRules<T> {
    public static final GameRules<Boolean> BLOCK_DROPS = new GameRules<>("blockDrops", true);

    private final String name;
    final T defaultValue;

    private GameRules(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
