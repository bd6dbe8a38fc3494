/*
 * Keeps placed machines in step with the registry and the world. It tags a dispenser block placed
 * from a machine item, drops a machine item and unregisters the block on a break or explosion, and
 * stops the machine from being opened. It also shows the recipe on join and re-registers tagged
 * dispensers found in loaded chunks. A machine is identified by the marker in its block's
 * persistent data, so the registry can be refilled from the world by recoverMachines.
 */
package world.our.minecraft.itemmultiplier;

import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

final class MachineListener implements Listener {
    private final ItemMultiplierModule plugin;
    private final MachineRegistry registry;

    MachineListener(ItemMultiplierModule plugin, MachineRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other handlers, and only for placements
     * that went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.isMachineItem(event.getItemInHand()) || !event.canBuild()) {
            return;
        }
        if (!(event.getBlockPlaced().getState() instanceof Dispenser dispenser)) {
            return;
        }
        // Tags the block's state snapshot. update(true, false) forces the write without a physics
        // update.
        dispenser.getPersistentDataContainer().set(plugin.machineBlockKey(), PersistentDataType.BYTE, (byte) 1);
        dispenser.customName(plugin.machineName());
        dispenser.update(true, false);
        // Uses add, unlike recovery, which uses addWithoutSaving and leaves saving to its caller.
        registry.add(event.getBlockPlaced());
        event.getPlayer().sendActionBar(Component.text("背面投入 · 正面吐出 · ×" + plugin.settings().multiplier(), NamedTextColor.AQUA));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!plugin.isMachine(block)) {
            return;
        }
        registry.remove(block);
        // Replaces the plain dispenser drop with a tagged machine item. Players in creative mode
        // get nothing.
        event.setDropItems(false);
        if (event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(block.getLocation(), plugin.createMachineItem());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        removeExplodedMachines(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        removeExplodedMachines(event.blockList());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block count, so the paired off-hand event shows no
        // second message.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND
                || event.getClickedBlock() == null) {
            return;
        }
        if (!plugin.isMachine(event.getClickedBlock())) {
            return;
        }
        // Cancelling the interaction keeps the dispenser's inventory from opening.
        event.setCancelled(true);
        event.getPlayer().sendActionBar(Component.text(
                "物品增倍器 ×" + plugin.settings().multiplier() + "　背面投入，正面取出", NamedTextColor.AQUA));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.showRecipeTo(event.getPlayer());
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Saves only when recovery added at least one machine that was not already registered.
        if (recoverMachines(List.of(event.getChunk().getTileEntities()))) {
            registry.save();
        }
    }

    /**
     * Returns true if any addWithoutSaving call reports a change. Saving is left to the caller so
     * that a batch of chunks needs one save.
     */
    boolean recoverMachines(Iterable<BlockState> states) {
        boolean changed = false;
        for (BlockState state : states) {
            // Reads the marker from the given state directly instead of calling isMachine, which
            // would fetch the state again.
            if (state instanceof Dispenser dispenser
                    && dispenser.getPersistentDataContainer()
                    .has(plugin.machineBlockKey(), PersistentDataType.BYTE)) {
                changed |= registry.addWithoutSaving(state.getBlock());
            }
        }
        return changed;
    }

    private void removeExplodedMachines(List<Block> blocks) {
        Iterator<Block> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            Block block = iterator.next();
            if (!plugin.isMachine(block)) {
                continue;
            }
            // Removing the block from the explosion's list keeps the explosion from breaking it
            // and dropping a plain dispenser.
            iterator.remove();
            registry.remove(block);
            // Clears the block without physics, then drops exactly one machine item whatever the
            // explosion's yield.
            block.setType(Material.AIR, false);
            block.getWorld().dropItemNaturally(block.getLocation(), plugin.createMachineItem());
        }
    }
}
