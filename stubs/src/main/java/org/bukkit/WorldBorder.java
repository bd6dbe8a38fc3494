// Part of the stand-in for the Paper server: a square world border centred on 0,0.
package org.bukkit;

public class WorldBorder {
    private final double size = 59_999_968;

    public boolean isInside(Location location) {
        return Math.abs(location.getX()) <= size / 2 && Math.abs(location.getZ()) <= size / 2;
    }
}
