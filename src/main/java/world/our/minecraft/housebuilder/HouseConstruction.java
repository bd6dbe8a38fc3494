/*
 * Builds houses one layer per tick. start picks a site centred on the clicked ground block, facing
 * the side the player stands on. It validates the site with check and stores a Build under the
 * player's UUID. tick then advances every stored Build, placing one plan layer at a time and
 * firing a multi-place event for it; any abort or exception rolls placed blocks back. preview
 * draws the same site as particles, coloured by the result of check. reserved exposes the active
 * footprints, and shutdown rolls back every unfinished build.
 */
package world.our.minecraft.housebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Display;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

final class HouseConstruction {

    private static final Particle.DustOptions VALID = new Particle.DustOptions(Color.fromRGB(154, 220, 86), 0.9f);
    private static final Particle.DustOptions BLOCKED = new Particle.DustOptions(Color.fromRGB(245, 128, 79), 0.85f);

    private final HouseBuilderModule module;
    private final Map<UUID, Build> builds = new HashMap<>();

    HouseConstruction(HouseBuilderModule module) {
        this.module = module;
    }

    /**
     * The ground block is the footprint's centre, and front is a horizontal face. The footprint
     * spans from ground y up to y plus style height, inclusive.
     */
    private record Site(World world, int x, int y, int z, BlockFace front, HouseStyle style) {

        Block ground() {
            return this.world.getBlockAt(this.x, this.y, this.z);
        }

        /**
         * When front points along Z (modX 0), width runs along X; otherwise depth does. Example:
         * width 7, depth 5, facing EAST gives halfX 5/2=2 and halfZ 7/2=3, so X covers 5 columns
         * and Z covers 7.
         */
        private int halfX() {
            return (this.front.getModX() == 0 ? this.style.width : this.style.depth) / 2;
        }

        private int halfZ() {
            return (this.front.getModZ() == 0 ? this.style.width : this.style.depth) / 2;
        }

        int minX() { return this.x - halfX(); }
        int maxX() { return this.x + halfX(); }
        int minZ() { return this.z - halfZ(); }
        int maxZ() { return this.z + halfZ(); }
        int top() { return this.y + this.style.height; }

        /**
         * Maps plan coordinates (col across the width, row along the depth, both centred) to world
         * blocks by rotating with front. Facing SOUTH this is x+east, z+south. Facing EAST (modX
         * 1, modZ 0) it is x+south, z−east.
         */
        Block part(int height, int col, int row) {
            int east = col - this.style.width / 2;
            int south = row - this.style.depth / 2;
            return this.world.getBlockAt(
                    this.x + east * this.front.getModZ() + south * this.front.getModX(),
                    this.y + height,
                    this.z - east * this.front.getModX() + south * this.front.getModZ()
            );
        }

        /**
         * Inclusive box intersection on all three axes, so sites that merely touch still count as
         * overlapping.
         */
        boolean overlaps(Site other) {
            return this.world.equals(other.world)
                    && minX() <= other.maxX() && maxX() >= other.minX()
                    && minZ() <= other.maxZ() && maxZ() >= other.minZ()
                    && this.y <= other.top() && top() >= other.y;
        }

        boolean contains(Block block) {
            return this.world.equals(block.getWorld())
                    && block.getX() >= minX() && block.getX() <= maxX()
                    && block.getZ() >= minZ() && block.getZ() <= maxZ()
                    && block.getY() >= this.y && block.getY() <= top();
        }

        /**
         * Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives
         * correctly, for example −1 becomes chunk −1. Every chunk under the footprint must be
         * loaded.
         */
        boolean loaded() {
            for (int cx = minX() >> 4; cx <= maxX() >> 4; cx++) {
                for (int cz = minZ() >> 4; cz <= maxZ() >> 4; cz++) {
                    if (!this.world.isChunkLoaded(cx, cz)) return false;
                }
            }
            return true;
        }

        /**
         * Centres the point in the block column; dy is measured from the ground block's y.
         */
        Location point(int blockX, double dy, int blockZ) {
            return new Location(this.world, blockX + 0.5, this.y + dy, blockZ + 0.5);
        }

        /**
         * The box starts one block above the ground and adds 1 to the maxima, because block
         * coordinates name the low corner of each block. Only living entities, hanging entities,
         * vehicles and displays count; dropped items do not.
         */
        boolean occupiedByEntity() {
            BoundingBox volume = new BoundingBox(minX(), this.y + 1, minZ(), maxX() + 1, top() + 1, maxZ() + 1);
            return !this.world.getNearbyEntities(volume,
                    entity -> entity instanceof LivingEntity || entity instanceof Hanging || entity instanceof Vehicle
                            || entity instanceof Display).isEmpty();
        }
    }

    boolean active(Player player) {
        return this.builds.containsKey(player.getUniqueId());
    }

    boolean reserved(Block block) {
        return this.builds.values().stream().anyMatch(build -> build.site.contains(block));
    }

    /**
     * Returns null on success, otherwise the player-facing reason from check, and nothing is
     * stored.
     */
    String start(Player player, Block ground, BuilderItems.Load load) {
        Site site = site(player, ground, load.style());
        String reason = check(player, site);
        if (reason != null) return reason;
        this.builds.put(player.getUniqueId(), new Build(player, site, load));
        return null;
    }

    /**
     * The front is the dominant horizontal axis of the offset from the ground block's centre to
     * the player. Ties fall to the Z axis. Example: dx 3, dz −1 gives EAST.
     */
    private static Site site(Player player, Block ground, HouseStyle style) {
        Location location = player.getLocation();
        double dx = location.getX() - ground.getX() - 0.5;
        double dz = location.getZ() - ground.getZ() - 0.5;
        BlockFace front = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? BlockFace.EAST : BlockFace.WEST)
                : (dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
        return new Site(ground.getWorld(), ground.getX(), ground.getY(), ground.getZ(), front, style);
    }

    /**
     * Checks run from height, chunk and world-border limits, through existing builds, spawn
     * protection and entities, to the per-block scan. The first failing check returns its reason,
     * and null means the site is buildable.
     */
    private String check(Player player, Site site) {
        World world = site.world;
        if (site.y < world.getMinHeight() || site.top() >= world.getMaxHeight() || !site.loaded()) {
            return "地基高度超出建造范围，或跨入未加载的区块。";
        }
        if (!world.getWorldBorder().isInside(site.point(site.minX(), 1.0, site.minZ()))
                || !world.getWorldBorder().isInside(site.point(site.maxX(), 1.0, site.maxZ()))) {
            return "地基超过了世界边界。";
        }
        if (this.builds.values().stream().anyMatch(build -> build.site.overlaps(site))) {
            return "这片地基正在盖房。";
        }
        if (this.module.spawnProtected(player, world, site.minX(), site.maxX(), site.minZ(), site.maxZ())) {
            return "地基进入了出生点保护区。";
        }
        if (site.occupiedByEntity()) {
            return "地基上有人、动物或摆放的物品，请让出地基。";
        }
        // The ground layer must be occluding blocks, and every block from y+1 up to top must be
        // air.
        for (int x = site.minX(); x <= site.maxX(); x++) {
            for (int z = site.minZ(); z <= site.maxZ(); z++) {
                if (!world.getBlockAt(x, site.y, z).getType().isOccluding()) {
                    return "需要一片 " + site.style.footprint() + " 的平整实心地基。";
                }
                for (int y = site.y + 1; y <= site.top(); y++) {
                    if (!world.getBlockAt(x, y, z).getType().isAir()) {
                        return site.style.footprint() + " 地基上方需要留 " + site.style.height + " 格净空。";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shown only to this player, at 1.1 above the ground. The full minZ and maxZ rows are drawn
     * first. The side columns then skip both ends so corners are not drawn twice. The centre dot
     * marks the ground block.
     */
    void preview(Player player, Block ground, HouseStyle style) {
        Site site = site(player, ground, style);
        Particle.DustOptions dust = check(player, site) == null ? VALID : BLOCKED;
        for (int x = site.minX(); x <= site.maxX(); x++) {
            previewDot(player, site, x, site.minZ(), dust);
            previewDot(player, site, x, site.maxZ(), dust);
        }
        for (int z = site.minZ() + 1; z < site.maxZ(); z++) {
            previewDot(player, site, site.minX(), z, dust);
            previewDot(player, site, site.maxX(), z, dust);
        }
        previewDot(player, site, site.x, site.z, dust);
    }

    private static void previewDot(Player player, Site site, int x, int z, Particle.DustOptions dust) {
        player.spawnParticle(Particle.DUST, site.point(x, 1.1, z), 1, 0.0, 0.0, 0.0, 0.0, dust);
    }

    /**
     * Removal goes through the iterator so the map can shrink while it is being walked. advance
     * returns false both when the house is finished and when it aborts.
     */
    void tick() {
        Iterator<Build> iterator = this.builds.values().iterator();
        while (iterator.hasNext()) {
            Build build = iterator.next();
            try {
                if (!build.advance()) iterator.remove();
            } catch (RuntimeException failure) {
                iterator.remove();
                build.rollback();
                this.module.getLogger().log(Level.WARNING, "造屋失败，已回滚本次放置。", failure);
                this.module.notice(build.player, "盖房中断，建造弹已保留。");
            }
        }
    }

    void shutdown() {
        for (Build build : this.builds.values()) build.rollback();
        this.builds.clear();
    }

    /**
     * Pairs the state captured before placement with the data written. Rollback restores a block
     * only if it still holds that data, so later edits by others are left alone.
     */
    private record Placed(BlockState previous, BlockData installed) {}

    private final class Build {
        private final Player player;
        private final Site site;
        private final BuilderItems.Load load;
        private final HousePlan plan;
        private final List<Placed> placed = new ArrayList<>();
        /**
         * The next layer to place. Layer 1 is directly above the ground.
         */
        private int height = 1;

        Build(Player player, Site site, BuilderItems.Load load) {
            this.player = player;
            this.site = site;
            this.load = load;
            this.plan = new HousePlan(site.style, site.front, load.grass());
        }

        /**
         * Returns true while more layers remain. It returns false once the house is finished or
         * the build has aborted.
         */
        boolean advance() {
            ItemStack hand = this.player.getInventory().getItemInMainHand();
            // The player must still be online, alive and in the site's world. They must also still
            // hold an item whose load equals the one the build started with.
            if (!this.player.isOnline() || this.player.isDead() || !this.player.getWorld().equals(this.site.world)
                    || !this.load.equals(HouseConstruction.this.module.items.read(hand)) || !this.site.loaded()
                    || this.site.occupiedByEntity()) {
                return abort("盖房中断，请让出地基并把机枪留在手里。");
            }
            List<HousePlan.Part> layer = this.plan.layer(this.height);
            // All blocks are checked and snapshotted before any is changed, so an obstacle aborts
            // without a half-placed layer.
            List<BlockState> snapshots = new ArrayList<>(layer.size());
            for (HousePlan.Part part : layer) {
                Block block = this.site.part(this.height, part.col(), part.row());
                if (!block.getType().isAir()) return abort("盖房时发现障碍。");
                if (this.height == 1 && !block.getRelative(BlockFace.DOWN).getType().isOccluding()) {
                    return abort("盖房时地基发生变化。");
                }
                snapshots.add(block.getState());
            }
            for (int i = 0; i < layer.size(); i++) {
                BlockData data = layer.get(i).data();
                BlockState snapshot = snapshots.get(i);
                // Recorded before setBlockData so rollback covers the block even if the following
                // event or a later layer fails. Passing false skips physics updates.
                this.placed.add(new Placed(snapshot, data));
                snapshot.getBlock().setBlockData(data, false);
            }
            if (!snapshots.isEmpty()) {
                // Fired after placement, with the snapshots as the replaced states. Cancelling it
                // makes abort roll back this layer along with earlier ones.
                BlockMultiPlaceEvent event = new BlockMultiPlaceEvent(snapshots, this.site.ground(),
                        new ItemStack(layer.getFirst().data().getMaterial()), this.player, true, EquipmentSlot.HAND);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled() || !event.canBuild()) return abort("这个位置的建造被服务器拒绝。");
                // Listeners of the event may change the held item, so the load is compared again.
                if (!this.load.equals(HouseConstruction.this.module.items.read(this.player.getInventory().getItemInMainHand()))) {
                    return abort("盖房期间机枪的装填状态发生变化。");
                }
            }
            // Post-increment means that with style height 3, layers 1, 2 and 3 are placed. The
            // third call compares 3 < 3, so it falls through to completion.
            if (this.height++ < this.site.style.height) return true;

            // Every placed block must still hold its installed data. Otherwise the house is rolled
            // back instead of being charged for.
            if (this.placed.stream().anyMatch(entry -> !entry.previous.getBlock().getBlockData().equals(entry.installed))) {
                return abort("盖房时房屋方块发生变化。");
            }
            // Writes the spent load onto the hand item read at the start of this call.
            this.player.getInventory().setItemInMainHand(HouseConstruction.this.module.items.write(hand,
                    this.load.spent(this.load.grass())));
            // Clearing the list keeps shutdown or a later rollback from undoing a finished house.
            this.placed.clear();
            this.site.world.playSound(this.site.point(this.site.x, 2.0, this.site.z), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.45f);
            HouseConstruction.this.module.notice(this.player, this.site.style.title + "盖好了！");
            return false;
        }

        /**
         * Always returns false, so callers can return it directly and tick removes the build.
         */
        boolean abort(String reason) {
            rollback();
            if (this.player.isOnline()) HouseConstruction.this.module.notice(this.player, reason + " 建造弹已保留。");
            return false;
        }

        void rollback() {
            // Restores in reverse placement order with forced updates and no physics. This returns
            // each block to its first captured state.
            for (int i = this.placed.size() - 1; i >= 0; i--) {
                Placed part = this.placed.get(i);
                if (part.previous.getBlock().getBlockData().equals(part.installed)) part.previous.update(true, false);
            }
            this.placed.clear();
        }
    }
}
