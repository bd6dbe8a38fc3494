/*
 * Bukkit event listener that ties lever blocks to the module's lever index: it stores, changes and
 * removes lever states on place, right-click and break. It cancels fluid flow and magma damage
 * that a nearby lever's rules block, and it guards levers and the blocks they hang from against
 * breaking, explosions, fire and pistons. Placement and breaking change the index first and then
 * check on the next tick whether the event was cancelled after all, undoing the change with
 * replace if so. Villager tracking, item renaming and recipe discovery are handed on to the
 * module.
 */
package world.our.minecraft.wonderlever;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Switch;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Villager;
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
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPoseChangeEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

final class LeverListener implements Listener {
    private final WonderLeverModule plugin;

    LeverListener(WonderLeverModule plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        if (!plugin.isItem(event.getItemInHand())) {
            return;
        }
        if (!plugin.allowed(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }
        // The state already stored at this block, if any, is kept so that the deferred check can
        // put it back.
        LeverState state = plugin.newState(event.getBlockPlaced(), event.getPlayer());
        LeverState before = plugin.index.get(state.key());
        // The state is saved before the placement is known to stand, so a failed save cancels the
        // placement and no untracked lever is left behind.
        if (!plugin.replace(before, state)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("保存失败，未放置彩虹拉杆。");
            return;
        }
        // Runs one tick later, after every listener has seen the event; if the event ended up
        // cancelled or not buildable, replacing the new state with the saved one undoes the
        // registration.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            if (event.isCancelled() || !event.canBuild()) {
                plugin.replace(state, before);
                return;
            }
            plugin.updateHandle(state);
            plugin.show(event.getPlayer(), state);
            event.getPlayer().sendMessage("潜行右键切换模式，普通右键开关。只有放置者或管理员能操作。");
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void interact(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block are handled, and only when no other listener has
        // already denied use of that block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
                || event.getClickedBlock() == null || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        LeverState state = plugin.index.get(WonderLeverModule.key(event.getClickedBlock()));
        if (state == null) {
            return;
        }
        // Cancelled before the permission check, so the vanilla lever toggle does not run for an
        // indexed lever, whether or not the player may manage it.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!plugin.manages(player, state)) {
            player.sendMessage("只有这根拉杆的放置者或管理员能操作。");
            plugin.show(player, state);
            return;
        }
        // Sneaking moves the selection to the next rule; otherwise the selected rule is added to
        // or removed from the blocked set.
        LeverState updated = player.isSneaking() ? state.cycle() : state.toggle();
        if (!plugin.replace(state, updated)) {
            player.sendMessage("保存失败，开关状态未改变。");
            return;
        }
        plugin.updateHandle(updated);
        plugin.show(player, updated);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        LeverState state = plugin.index.get(WonderLeverModule.key(event.getBlock()));
        if (state == null) {
            // A block that is not a lever may still hold one up, so breaking it is refused.
            if (protectedBlock(event.getBlock())) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("请先拆掉附着在这个方块上的彩虹拉杆。");
            }
            return;
        }
        if (!plugin.manages(event.getPlayer(), state)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("只有放置者或管理员能拆除彩虹拉杆。");
            return;
        }
        // The state leaves the index before the break is final; the task below puts it back if a
        // later listener cancels.
        if (!plugin.replace(state, null)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("保存失败，未拆除拉杆。");
            return;
        }
        // Vanilla drops are suppressed; outside creative mode the module's own item is dropped
        // instead, one tick later and only if the break stood.
        event.setDropItems(false);
        Location location = event.getBlock().getLocation().add(0.5, 0.5, 0.5);
        // Read now, so the task uses the game mode the player had at the time of the break.
        boolean survival = event.getPlayer().getGameMode() != GameMode.CREATIVE;
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            if (event.isCancelled()) {
                plugin.replace(null, state);
                return;
            }
            if (survival) {
                location.getWorld().dropItemNaturally(location, plugin.createItem(1));
            }
            event.getPlayer().sendMessage("彩虹拉杆已拆除；没有其他拉杆禁止的行为将恢复。");
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void flow(BlockFromToEvent event) {
        Rule rule = plugin.fluidRule(event.getBlock());
        if (rule == null) {
            return;
        }
        // Flow stops when a lever rule blocks it between these two blocks, or when the destination
        // block is itself an indexed lever, so fluid never flows into a lever.
        if (plugin.blocksFlow(rule, event.getBlock(), event.getToBlock())
                || plugin.index.get(WonderLeverModule.key(event.getToBlock())) != null) {
            event.setCancelled(true);
            plugin.rememberFluid(event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fluidLevel(FluidLevelChangeEvent event) {
        Rule rule = plugin.fluidRule(event.getBlock());
        if (rule != null && plugin.blocks(rule, event.getBlock())) {
            event.setCancelled(true);
            plugin.rememberFluid(event.getBlock());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damage(EntityDamageByBlockEvent event) {
        // Only HOT_FLOOR damage to players is handled, and only when the damaging block is magma
        // that a lever blocking MAGMA_DAMAGE covers.
        if (!(event.getEntity() instanceof Player) || event.getCause() != EntityDamageEvent.DamageCause.HOT_FLOOR) {
            return;
        }
        Block source = event.getDamager();
        if (source != null && source.getType() == Material.MAGMA_BLOCK && plugin.blocks(Rule.MAGMA_DAMAGE, source)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void pose(EntityPoseChangeEvent event) {
        if (event.getEntity() instanceof Villager villager && event.getPose() == Pose.SLEEPING) {
            plugin.track(villager);
            // enforceSleep runs on the next tick, after this event has finished.
            Bukkit.getScheduler().runTask(plugin.owner(), plugin::enforceSleep);
        }
    }

    @EventHandler
    public void entityAdded(EntityAddToWorldEvent event) {
        if (event.getEntity() instanceof Villager villager) {
            plugin.track(villager);
            plugin.enforceSleep();
        }
    }

    @EventHandler
    public void entityRemoved(EntityRemoveFromWorldEvent event) {
        if (event.getEntity() instanceof Villager villager) {
            plugin.untrack(villager);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void redstone(BlockRedstoneEvent event) {
        LeverState state = plugin.index.get(WonderLeverModule.key(event.getBlock()));
        if (state != null) {
            // An indexed lever's output follows its selected rule, not its handle: power 15 when
            // that rule is blocked, 0 otherwise. For example, cycling to a rule that is not
            // blocked turns the output off.
            event.setNewCurrent(state.blocked().contains(state.selected()) ? 15 : 0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityExplosion(EntityExplodeEvent event) {
        // Removing protected blocks from the list keeps them intact while the rest of the
        // explosion goes ahead.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blockExplosion(BlockExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void burn(BlockBurnEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void pistonExtend(BlockPistonExtendEvent event) {
        if (pistonTouches(event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void pistonRetract(BlockPistonRetractEvent event) {
        if (pistonTouches(event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    private boolean pistonTouches(List<Block> blocks, BlockFace direction) {
        // Each moved block is checked, and so is the block next to it in the move direction, so a
        // piston can neither move a protected block nor push into one.
        return blocks.stream().anyMatch(block -> protectedBlock(block) || protectedBlock(block.getRelative(direction)));
    }

    // A block is protected if it is a lever itself or the block a lever is attached to.
    private boolean protectedBlock(Block block) {
        if (plugin.index.get(WonderLeverModule.key(block)) != null) {
            return true;
        }
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
                BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block adjacent = block.getRelative(face);
            // Only neighbours that are indexed and still carry lever block data are checked.
            if (plugin.index.get(WonderLeverModule.key(adjacent)) == null
                    || !(adjacent.getBlockData() instanceof Switch lever)) {
                continue;
            }
            // The support is the block the lever hangs from: below for floor levers, above for
            // ceiling levers, and behind the facing for wall levers, so a wall lever facing north
            // rests on the block to its south.
            BlockFace support = switch (lever.getAttachedFace()) {
                case FLOOR -> BlockFace.DOWN;
                case CEILING -> BlockFace.UP;
                case WALL -> lever.getFacing().getOppositeFace();
            };
            if (adjacent.getRelative(support).equals(block)) {
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) {
        LeverState state = plugin.index.get(WonderLeverModule.key(event.getBlock()));
        if (state != null) {
            // At MONITOR priority the outcome is final; reconcile runs on the next tick, after the
            // physics update has been applied.
            Bukkit.getScheduler().runTask(plugin.owner(), () -> plugin.reconcile(state));
        }
    }

    @EventHandler
    public void chunkLoaded(ChunkLoadEvent event) {
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            // Every stored lever is scanned and matched by world and by chunk coordinate (block >>
            // 4); enforceSleep then runs once for the loaded chunk.
            for (LeverState state : plugin.index.all()) {
                if (state.key().world().equals(event.getWorld().getUID())
                        && (state.key().x() >> 4) == event.getChunk().getX()
                        && (state.key().z() >> 4) == event.getChunk().getZ()) {
                    plugin.reconcile(state);
                }
            }
            plugin.enforceSleep();
        });
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        plugin.refreshInventoryNames(event.getPlayer().getInventory());
        plugin.discoverRecipe(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void inventoryOpened(InventoryOpenEvent event) {
        // Both the opened inventory and the viewer's own inventory go through
        // refreshInventoryNames.
        plugin.refreshInventoryNames(event.getInventory());
        plugin.refreshInventoryNames(event.getPlayer().getInventory());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void pickedUp(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        ItemStack item = event.getItem().getItemStack();
        // The stack is set back on the item entity only when renameLegacyItem reports a change.
        if (plugin.renameLegacyItem(item)) {
            event.getItem().setItemStack(item);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void craft(CraftItemEvent event) {
        // Crafting the lever item is refused to players who fail the same allowed check that
        // placement uses.
        if (plugin.isItem(event.getRecipe().getResult())
                && event.getWhoClicked() instanceof Player player
                && !plugin.allowed(player)) {
            event.setCancelled(true);
        }
    }
}
