/*
 * A laser segment between two registered blocks on one axis at a shared height, with the two
 * owners it does not ignite. crosses tests an entity's bounding box against the line through the
 * block centres, and draw traces that same line with dust particles.
 */
package world.our.minecraft.laserguard;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

record Beam(
        UUID firstOwnerId,
        UUID secondOwnerId,
        World world,
        int x1,
        int y,
        int z1,
        int x2,
        int z2) {

    boolean ignites(UUID playerId) {
        return !firstOwnerId.equals(playerId)
                && !secondOwnerId.equals(playerId);
    }

    /**
     * Only the gap counts: along Z from 10 to 14 the span is 11 to 14, the faces between the end
     * blocks, tested at height y + 0.5.
     */
    boolean crosses(BoundingBox box) {
        double height = y + 0.5d;
        if (box.getMinY() > height || box.getMaxY() < height) {
            return false;
        }
        if (x1 == x2) {
            double centerX = x1 + 0.5d;
            double start = Math.min(z1, z2) + 1.0d;
            double end = Math.max(z1, z2);
            return box.getMinX() <= centerX && box.getMaxX() >= centerX
                    && box.getMaxZ() >= start && box.getMinZ() <= end;
        }
        double centerZ = z1 + 0.5d;
        double start = Math.min(x1, x2) + 1.0d;
        double end = Math.max(x1, x2);
        return box.getMinZ() <= centerZ && box.getMaxZ() >= centerZ
                && box.getMaxX() >= start && box.getMinX() <= end;
    }

    void draw() {
        double fromX = x1 + 0.5d;
        double fromZ = z1 + 0.5d;
        double toX = x2 + 0.5d;
        double toZ = z2 + 0.5d;
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        double length = Math.sqrt(dx * dx + dz * dz);
        Particle.DustOptions dust = LaserGuardModule.DUST;
        // Particles start and stop half a block from each end centre, 0.22 apart, so none appear
        // inside the end blocks.
        for (double distance = 0.5d; distance <= length - 0.5d; distance += 0.22d) {
            double fraction = distance / length;
            Location point = new Location(world, fromX + dx * fraction, y + 0.5d,
                    fromZ + dz * fraction);
            world.spawnParticle(Particle.DUST, point, 1, 0.0d, 0.0d, 0.0d, 0.0d, dust);
        }
    }
}
