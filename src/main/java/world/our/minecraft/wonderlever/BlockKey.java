/*
 * Immutable block coordinate keyed by world UUID, usable as a map and set key; contains tells
 * whether another block lies in the cube of the given radius around this one.
 */
package world.our.minecraft.wonderlever;

import java.util.UUID;

public record BlockKey(UUID world, int x, int y, int z) {
    public boolean contains(BlockKey other, int radius) {
        return world.equals(other.world) && Math.abs(other.x - x) <= radius
                && Math.abs(other.y - y) <= radius && Math.abs(other.z - z) <= radius;
    }
}
