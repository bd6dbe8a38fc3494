/*
 * Seats entities on sofas by spawning an invisible marker armor stand per seat and mounting the
 * rider on it. Two maps describe the same mounts: occupied, keyed by seat, answers whether a slot
 * is taken, and riders, keyed by entity UUID, answers whether an entity already sits. Every path
 * that ends a mount goes through release, which clears both maps and removes the stand. tick must
 * run periodically to drop mounts that broke, and cleanOrphans removes tagged stands that no
 * current mount owns.
 */
package world.our.minecraft.sofas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

final class SofaSeats {
    private final SofasModule module;
    private final NamespacedKey marker;
    record Seat(Sofa sofa, int slot) {}
    record Mount(Seat seat, Entity rider, ArmorStand stand, Location entry) {}
    /**
     * Both maps must always hold the same Mount objects; release removes from each.
     */
    private final Map<Seat, Mount> occupied = new HashMap<>();
    private final Map<UUID, Mount> riders = new HashMap<>();

    SofaSeats(SofasModule module) {
        this.module = module;
        marker = module.key("sofa_seat");
    }

    /**
     * Returns false without side effects when the rider, sofa, slot, distance or stand-up spot
     * rules fail; preferred is expected to be slot 0 or 1.
     */
    boolean sit(Entity rider, Sofa sofa, int preferred) {
        if (rider.isDead() || !rider.isValid() || rider.isInsideVehicle()
                || riders.containsKey(rider.getUniqueId())
                || !module.intact(sofa) || !module.clearAbove(sofa)) return false;
        if (!rider.getWorld().getUID().equals(sofa.anchor().world())) return false;
        int slot = occupied.containsKey(new Seat(sofa, preferred)) ? 1 - preferred : preferred;
        Seat seat = new Seat(sofa, slot);
        if (occupied.containsKey(seat)) return false;
        Location location = module.center(sofa.seat(slot));
        // 25 is a squared distance, so the rider must be within 5 blocks of the seat centre.
        if (rider.getLocation().distanceSquared(location) > 25) return false;
        // Refusing here guarantees a place to stand up exists before anyone is seated.
        if (exit(sofa, slot, rider.getLocation()) == null) return false;
        // Shifts the stand 0.18 blocks toward the sofa front and 0.4 down so the rider sits on the
        // cushion.
        location.add(sofa.front().getModX() * 0.18, -0.4, sofa.front().getModZ() * 0.18);
        location.setDirection(sofa.front().getDirection());
        // The consumer configures the stand before it joins the world; the byte under marker is
        // what isSeat and cleanOrphans look for.
        ArmorStand stand = rider.getWorld().spawn(location, ArmorStand.class, entity -> {
            entity.setVisible(false);
            entity.setMarker(true);
            entity.setBasePlate(false);
            entity.setGravity(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setCollidable(false);
            entity.setPersistent(false);
            entity.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
        });
        Mount mount = new Mount(seat, rider, stand, rider.getLocation().clone());
        // Registered before mounting so a failed addPassenger can be rolled back through release.
        occupied.put(seat, mount);
        riders.put(rider.getUniqueId(), mount);
        if (!stand.addPassenger(rider) || !stand.getPassengers().contains(rider)) {
            release(rider, false);
            return false;
        }
        rider.setRotation(location.getYaw(), 0);
        return true;
    }

    Mount mount(Entity rider) {
        return riders.get(rider.getUniqueId());
    }

    boolean isSeat(Entity entity) {
        return entity instanceof ArmorStand && entity.getPersistentDataContainer().has(marker, PersistentDataType.BYTE);
    }

    void release(Entity rider, boolean reposition) {
        // Removing from riders first makes a second release of the same entity a no-op.
        Mount mount = riders.remove(rider.getUniqueId());
        if (mount == null) return;
        // The two-argument remove drops the seat only if it still maps to this exact mount.
        occupied.remove(mount.seat(), mount);
        // The exit spot is computed before the stand is removed.
        Location destination = reposition ? exit(mount.seat().sofa(), mount.seat().slot(), mount.entry()) : null;
        mount.stand().eject();
        mount.stand().remove();
        if (destination != null && rider.isValid() && !rider.isDead()
                && !rider.isInsideVehicle() && rider.getWorld().equals(destination.getWorld())) {
            // Keeps the rider's current facing rather than the stand's.
            destination.setYaw(rider.getLocation().getYaw());
            destination.setPitch(rider.getLocation().getPitch());
            rider.teleport(destination);
        }
    }

    boolean canEmpty(Sofa sofa) {
        return mounts(sofa).stream().allMatch(mount -> exit(sofa, mount.seat().slot(), mount.entry()) != null);
    }

    void empty(Sofa sofa, boolean reposition) {
        for (Mount mount : mounts(sofa)) release(mount.rider(), reposition);
    }

    private List<Mount> mounts(Sofa sofa) {
        return occupied.values().stream().filter(mount -> mount.seat().sofa().equals(sofa)).toList();
    }

    Location exit(Mount mount) {
        return exit(mount.seat().sofa(), mount.seat().slot(), mount.entry());
    }

    /**
     * Tries heights 0, 1 and -1; at each, the front, right, left and back sides at 1 then 2
     * blocks, which gives 24 spots; then the entry location, then just above the seat. The first
     * that passes safeExit wins, or null when none does.
     */
    private Location exit(Sofa sofa, int slot, Location entry) {
        Location seat = module.center(sofa.seat(slot));
        if (seat == null) return null;
        List<Location> candidates = new ArrayList<>();
        for (int height : new int[]{0, 1, -1}) {
            for (BlockFace side : List.of(sofa.front(), sofa.right(),
                    sofa.right().getOppositeFace(), sofa.front().getOppositeFace())) {
                for (int distance = 1; distance <= 2; distance++) {
                    candidates.add(seat.clone().add(
                            side.getModX() * distance,
                            height - 0.5,
                            side.getModZ() * distance
                    ));
                }
            }
        }
        candidates.add(entry.clone());
        candidates.add(seat.clone().add(0, 0.5, 0));
        return candidates.stream().filter(SofasModule::safeExit).findFirst().orElse(null);
    }

    void tick() {
        // Iterates over a copy because release mutates riders during the loop.
        for (Mount mount : List.copyOf(riders.values())) {
            Entity rider = mount.rider();
            // Squared distance 9 means the rider is within 3 blocks of the stand; only such riders
            // are moved to an exit spot.
            boolean here = rider.isValid() && !rider.isDead()
                    && rider.getWorld().equals(mount.stand().getWorld())
                    && rider.getLocation().distanceSquared(mount.stand().getLocation()) < 9;
            if (!here || !mount.stand().isValid() || !mount.stand().getPassengers().contains(rider)
                    || !module.intact(mount.seat().sofa())) {
                release(rider, here);
            }
        }
    }

    void shutdown() {
        for (Mount mount : List.copyOf(riders.values())) release(mount.rider(), true);
    }

    void cleanOrphans(Iterable<Entity> entities) {
        for (Entity entity : entities) {
            // A tagged stand owned by no current mount is left over, for example from a failed
            // spawn, and is removed.
            if (isSeat(entity) && riders.values().stream().noneMatch(mount -> mount.stand().equals(entity))) {
                entity.eject();
                entity.remove();
            }
        }
    }
}
