/*
 * Connects the sofa registry and seating in SofasModule to Bukkit events. Placing the sofa item is
 * checked and registered during the event, and the four blocks are written one tick later, after
 * the check is repeated. A right-click seats a player, and breaking any part removes the whole
 * sofa and drops one item. Dismounting, teleporting, quitting, dying, changing world and unloading
 * chunks or worlds all release or empty seats. The remaining handlers cancel or trim block events
 * so that physics, fluids, fire, growth, explosions and pistons leave sofa blocks and the blocks
 * the module protects untouched. The shared state lives in the module: the registry behind at,
 * all, register and forget, the removing set and the seats.
 */
package world.our.minecraft.sofas;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;

final class SofaListener implements Listener {
    private final SofasModule module;
    SofaListener(SofasModule module) { this.module = module; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        // While module.protectionProbe is set, this handler ignores placements entirely, so events
        // raised during that window are neither blocked nor treated as sofas.
        if (module.protectionProbe) return;
        // Nothing may be placed into a block that is already a registered sofa part, whatever the
        // item.
        if (module.at(event.getBlockPlaced()) != null) {
            event.setCancelled(true);
            return;
        }
        if (!module.isItem(event.getItemInHand())) return;
        Player player = event.getPlayer();
        // The front is the opposite of the player's facing, so the sofa faces the person who
        // placed it.
        Sofa sofa = new Sofa(SofaPosition.of(event.getBlockPlaced()), player.getUniqueId(),
                player.getFacing().getOppositeFace());
        // The placed block must rest on the block directly below it, so placing against a wall is
        // rejected, and the replaced state must be air, so the sofa cannot replace grass or
        // similar blocks; canPlace then checks the whole four-block footprint.
        if (!module.allowed(player) || !event.canBuild()
                || player.getGameMode() == GameMode.SPECTATOR
                || !event.getBlockAgainst().equals(event.getBlockPlaced().getRelative(BlockFace.DOWN))
                || !event.getBlockReplacedState().getType().isAir()
                || !module.canPlace(sofa)) {
            event.setCancelled(true);
            player.sendMessage("请在平地放置，横向留出 4 格空地（两座位和两扶手），座位上方留空 2 格。");
            return;
        }
        // The sofa is registered only after the protection check passes; cancelling here leaves
        // the item in the player's hand.
        if (!module.protectionAllows(sofa, event) || !module.register(sofa)) {
            event.setCancelled(true);
            player.sendMessage("这里无法放置整组沙发，材料未消耗。");
            return;
        }
        // Deferred by one tick so the placed stair exists in the world; the task checks again
        // because a later listener may have cancelled the event or the surroundings may have
        // changed.
        Bukkit.getScheduler().runTask(module.owner(), () -> {
            // A placement cancelled after registration is removed from the registry, and no blocks
            // are written.
            if (event.isCancelled()) {
                module.forget(sofa);
                return;
            }
            List<SofaPosition> parts = sofa.parts();
            // The placed block must still be a cherry stair, and clearAbove must succeed.
            boolean works = event.getBlockPlaced().getType() == Material.CHERRY_STAIRS
                    && module.clearAbove(sofa);
            for (int i = 0; i < 4; i++) {
                Block block = SofasModule.loadedBlock(parts.get(i));
                Block floor = SofasModule.loadedBlock(parts.get(i).offset(BlockFace.DOWN, 1));
                // Part 1 is the anchor, already occupied by the placed stair.
                works &= block != null && floor != null && SofasModule.safeFloor(floor)
                        && (i == 1 || block.getType().isAir());
            }
            if (!works) {
                // The refund happens only when the registry entry was really removed, which
                // prevents handing out a second item for the same sofa.
                if (!module.forget(sofa)) return;
                if (event.getBlockPlaced().getType() == Material.CHERRY_STAIRS) {
                    // Restores the replaced state, which was checked to be air, without physics,
                    // so the stair disappears.
                    event.getBlockReplacedState().update(true, false);
                }
                if (player.getGameMode() != GameMode.CREATIVE) {
                    // Items that do not fit in the inventory are dropped at the player's feet.
                    player.getInventory().addItem(module.createItem(1)).values().forEach(item ->
                            player.getWorld().dropItemNaturally(player.getLocation(), item));
                }
                player.sendMessage("摆放位置发生变化，沙发已退回。");
                return;
            }
            for (int i = 0; i < 4; i++) {
                // Every part is written without physics, using the block data that data(sofa, i)
                // gives for that index.
                SofasModule.loadedBlock(parts.get(i)).setBlockData(module.data(sofa, i), false);
            }
            player.sendMessage("双人沙发摆好了！右键坐下，潜行起身；只有你或管理员能拆除。");
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void interact(PlayerInteractEvent event) {
        // Runs even on cancelled events but respects an explicit DENY on using the block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        if (event.useInteractedBlock() == Event.Result.DENY) return;
        Sofa sofa = module.at(event.getClickedBlock());
        if (sofa == null) return;
        // Both results are denied for either hand before the hand check, so the stair is never
        // used as a normal block and the held item is never placed on the sofa.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // Only the main-hand event goes on, so one click cannot seat the player twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        if (!module.allowed(player)) {
            player.sendMessage("你没有使用沙发的权限。");
            return;
        }
        if (player.isSneaking() || player.isInsideVehicle() || player.isDead()
                || player.isSleeping() || player.isGliding()
                || player.isSwimming() || player.getGameMode() == GameMode.SPECTATOR) return;
        // Parts 0 and 1 map to seat 0 and parts 2 and 3 to seat 1; for example, clicking index 3
        // (the far end) gives seat 1. An index of -1 would also give seat 0.
        int index = sofa.parts().indexOf(SofaPosition.of(event.getClickedBlock()));
        if (module.seats.sit(player, sofa, index < 2 ? 0 : 1)) {
            player.sendMessage("坐下啦！潜行即可起身。");
        } else {
            player.sendMessage("座位已满或空间不足；请靠近沙发，并留出上方和周围的安全空间。");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        // The probe breaks fired by breakAllowed are only questions to the other listeners.
        if (module.protectionProbe) return;
        // A block that is not a sofa part but that the module still protects cannot be broken
        // either.
        Sofa sofa = module.at(event.getBlock());
        if (sofa == null) {
            if (module.protectedBlock(event.getBlock())) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("请先拆掉上面的沙发。");
            }
            return;
        }
        // The removing set rejects a second break of the same sofa before the first break's task
        // has run, and canEmpty must confirm that anyone seated can leave.
        if (!module.manages(event.getPlayer(), sofa) || module.removing.contains(sofa.anchor())
                || !module.seats.canEmpty(sofa) || !module.breakAllowed(sofa, event)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("只有放置者或管理员能拆除；有人坐着时，先留出安全出口。");
            return;
        }
        // The old data is kept so the block can be restored if the registry entry cannot be
        // removed.
        BlockData previous = event.getBlock().getBlockData();
        module.removing.add(sofa.anchor());
        // Vanilla drops are turned off; the whole sofa yields the single item dropped in the task
        // instead.
        event.setDropItems(false);
        event.setExpToDrop(0);
        Bukkit.getScheduler().runTask(module.owner(), () -> {
            // The anchor leaves the removing set before any early return, so a failed or cancelled
            // break never blocks later attempts.
            module.removing.remove(sofa.anchor());
            if (event.isCancelled()) return;
            if (!module.forget(sofa)) {
                // Only an air block is restored, so nothing placed there in the meantime is
                // overwritten.
                if (event.getBlock().getType().isAir()) event.getBlock().setBlockData(previous, false);
                event.getPlayer().sendMessage("保存失败，沙发未拆除。");
                return;
            }
            module.seats.empty(sofa, true);
            for (int i = 0; i < 4; i++) {
                Block block = SofasModule.loadedBlock(sofa.parts().get(i));
                // Only parts that still hold the expected material are cleared, so a block that
                // took a part's place is not deleted.
                if (block != null && block.getType() == module.data(sofa, i).getMaterial()) {
                    block.setType(Material.AIR, false);
                }
            }
            // No item drops in creative mode or when the block-drops game rule is off.
            if (event.getPlayer().getGameMode() != GameMode.CREATIVE
                    && Boolean.TRUE.equals(event.getBlock().getWorld().getGameRuleValue(GameRules.BLOCK_DROPS))) {
                event.getBlock().getWorld().dropItemNaturally(
                        event.getBlock().getLocation().add(0.5, 0.5, 0.5), module.createItem(1));
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void dismountSafety(EntityDismountEvent event) {
        // Runs before the MONITOR handler and cancels a dismount from a seat stand when exit finds
        // no safe spot to put the rider.
        SofaSeats.Mount mount = module.seats.mount(event.getEntity());
        if (mount == null || !event.getDismounted().equals(mount.stand())) return;
        if (event.isCancellable() && module.seats.exit(mount) == null) {
            event.setCancelled(true);
            event.getEntity().sendMessage("沙发周围被挡住了，请先清出一个安全出口。");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void dismount(EntityDismountEvent event) {
        SofaSeats.Mount mount = module.seats.mount(event.getEntity());
        if (mount == null || !mount.stand().equals(event.getDismounted())) return;
        Bukkit.getScheduler().runTask(module.owner(), () -> {
            if (module.seats.mount(event.getEntity()) != mount || mount.stand().equals(event.getEntity().getVehicle())) return;
            // near is true only in the same world and within 3 blocks (distanceSquared below 9);
            // for example, 2.5 blocks gives 6.25.
            boolean near = event.getEntity().getWorld().equals(mount.stand().getWorld())
                    && event.getEntity().getLocation().distanceSquared(mount.stand().getLocation()) < 9;
            module.seats.release(event.getEntity(), near);
        });
    }

    /**
     * Teleports that went through release the seat with near set to false.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        module.seats.release(event.getPlayer(), false);
    }

    @EventHandler public void quit(PlayerQuitEvent event) { module.seats.release(event.getPlayer(), false); }
    @EventHandler public void death(PlayerDeathEvent event) { module.seats.release(event.getEntity(), false); }
    @EventHandler public void worldChange(PlayerChangedWorldEvent event) { module.seats.release(event.getPlayer(), false); }
    @EventHandler public void join(PlayerJoinEvent event) { module.discoverRecipe(event.getPlayer()); }
    /**
     * Every entity in the newly loaded chunk is passed to cleanOrphans.
     */
    @EventHandler public void chunkLoad(ChunkLoadEvent event) { module.seats.cleanOrphans(Arrays.asList(event.getChunk().getEntities())); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void chunkUnload(ChunkUnloadEvent event) {
        for (Sofa sofa : module.all()) {
            if (sofa.anchor().world().equals(event.getWorld().getUID())
                    && sofa.parts().stream().anyMatch(part ->
                    (part.x() >> 4) == event.getChunk().getX() && (part.z() >> 4) == event.getChunk().getZ())) {
                module.seats.empty(sofa, true);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void worldUnload(WorldUnloadEvent event) {
        for (Sofa sofa : module.all()) {
            if (sofa.anchor().world().equals(event.getWorld().getUID())) module.seats.empty(sofa, false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void craft(CraftItemEvent event) {
        if (module.isItem(event.getRecipe().getResult())
                && event.getWhoClicked() instanceof Player player && !module.allowed(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) {
        if (module.at(event.getBlock()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void redstone(BlockRedstoneEvent event) {
        if (module.at(event.getBlock()) != null) event.setNewCurrent(event.getOldCurrent());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void burn(BlockBurnEvent event) { if (module.protectedBlock(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void spread(BlockSpreadEvent event) { if (module.at(event.getBlock()) != null) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void flow(BlockFromToEvent event) { if (module.at(event.getToBlock()) != null) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fluid(FluidLevelChangeEvent event) { if (module.at(event.getBlock()) != null) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void bucket(PlayerBucketEmptyEvent event) { if (module.at(event.getBlock()) != null) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityBlock(EntityChangeBlockEvent event) { if (module.protectedBlock(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityDamage(EntityDamageEvent event) { if (module.seats.isSeat(event.getEntity())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void grow(StructureGrowEvent event) { event.getBlocks().removeIf(state -> module.protectedBlock(state.getBlock())); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blockExplode(BlockExplodeEvent event) { event.blockList().removeIf(module::protectedBlock); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityExplode(EntityExplodeEvent event) { event.blockList().removeIf(module::protectedBlock); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent event) { if (movedFurniture(event.getBlocks(), event.getDirection())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent event) { if (movedFurniture(event.getBlocks(), event.getDirection().getOppositeFace())) event.setCancelled(true); }

    /**
     * Checks each moved block and the block it moves into; retraction passes the opposite
     * direction because pulled blocks travel back toward the piston.
     */
    private boolean movedFurniture(List<Block> blocks, BlockFace direction) {
        return blocks.stream().anyMatch(block -> module.protectedBlock(block) || module.protectedBlock(block.getRelative(direction)));
    }
}
