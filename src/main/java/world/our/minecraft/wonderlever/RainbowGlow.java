/*
 * Draws a spinning ring of rainbow particle trails around levers near each viewer, sent only to
 * that viewer. Each render call advances a shared frame counter, selects the viewer's nearest
 * lever blocks from the LeverIndex and passes them to emit. emit derives the ring's plane from how
 * the lever is attached, and uses the frame for the ring's rotation and color shift.
 */
package world.our.minecraft.wonderlever;

import java.util.Collection;
import java.util.Comparator;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Switch;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class RainbowGlow {
  private static final int VIEW_DISTANCE = 24, MAX_LEVERS_PER_VIEWER = 16;
  private static final Color[] COLORS = {
    Color.fromRGB(255, 48, 64), Color.fromRGB(255, 144, 32), Color.fromRGB(255, 232, 48), Color.fromRGB(64, 255, 96),
    Color.fromRGB(48, 224, 255), Color.fromRGB(64, 96, 255), Color.fromRGB(200, 64, 255)
  };
  private final LeverIndex index;
  private int frame;

  RainbowGlow(LeverIndex index) {
    this.index = index;
  }

  void render(Collection<? extends Player> viewers) {
    // 280 is the least common multiple of the 40-frame rotation and the 28-frame color cycle (7
    // colors, one step per 4 frames), so wrapping to 0 shows no jump.
    frame = (frame + 1) % 280;
    for (var viewer : viewers) {
      var eye = viewer.getEyeLocation();
      // The index query allows one block of slack, then the exact check keeps levers whose block
      // centre is within 24 blocks of the eye, in chunks the client has received. Because sorting
      // comes before the lever filter and limit, the 16 nearest real levers are drawn and unloaded
      // or replaced blocks use no slot.
      index.nearby(WonderLeverModule.key(eye), VIEW_DISTANCE + 1).stream()
          .filter(lever -> distanceSquared(lever, eye) <= (double) VIEW_DISTANCE * VIEW_DISTANCE)
          .filter(lever -> viewer.isChunkSent(Chunk.getChunkKey(lever.key().x() >> 4, lever.key().z() >> 4)))
          .sorted(Comparator.comparingDouble(lever -> distanceSquared(lever, eye)))
          .map(lever -> WonderLeverModule.loadedBlock(lever.key()))
          .filter(block -> block != null && block.getType() == Material.LEVER)
          .limit(MAX_LEVERS_PER_VIEWER)
          .forEach(block -> emit(viewer, block));
    }
  }

  private double distanceSquared(LeverState lever, Location eye) {
    double x = lever.key().x() + .5 - eye.getX(), y = lever.key().y() + .5 - eye.getY(), z = lever.key().z() + .5 - eye.getZ();
    return x * x + y * y + z * z;
  }

  /* spins a ring of colored trails around the lever's base, rising away from the face it is attached to */
  private void emit(Player viewer, Block block) {
    var data = (Switch) block.getBlockData();
    Vector normal = switch (data.getAttachedFace()) {
      case FLOOR -> new Vector(0, 1, 0);
      case CEILING -> new Vector(0, -1, 0);
      case WALL -> data.getFacing().getDirection();
    };
    // For a wall lever facing north, normal (0,0,-1) gives side (-1,0,0); for a floor lever, up =
    // (0,1,0) × (1,0,0) = (0,0,-1), a horizontal ring.
    var side = data.getAttachedFace() == FaceAttachable.AttachedFace.WALL ? new Vector(normal.getZ(), 0, -normal.getX()) : new Vector(1, 0, 0);
    var up = normal.clone().crossProduct(side);
    // The centre is pulled 0.22 blocks back toward the supporting surface, near the lever's base.
    var center = block.getLocation().add(.5, .5, .5).subtract(normal.clone().multiply(.22));
    for (int i = 0; i < COLORS.length; i++) {
      // A full turn takes 40 frames, and the 7 trails are spaced 2π/7 apart.
      double angle = (frame % 40) * Math.PI / 20 + i * 2 * Math.PI / COLORS.length;
      var start = center.clone().add(side.clone().multiply(Math.cos(angle) * .26)).add(up.clone().multiply(Math.sin(angle) * .26));
      var end = start.clone().add(0, normal.getY() < 0 ? -.45 : .45, 0).add(normal.clone().multiply(.08));
      var trail = new Particle.Trail(end, COLORS[(i + frame / 4) % COLORS.length], 20);
      viewer.spawnParticle(Particle.TRAIL, start.getX(), start.getY(), start.getZ(), 1, 0, 0, 0, 0, trail, false);
    }
  }
}
