// Part of the stand-in for the Paper server: particle kinds and their data.
package org.bukkit;

public enum Particle {
    DUST, END_ROD, SMOKE, TRAIL;

    public record DustOptions(Color color, float size) {}

    public record Trail(Location target, Color color, int duration) {}
}
