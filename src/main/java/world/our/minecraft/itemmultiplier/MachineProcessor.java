/*
 * Periodic task that turns item entities dropped behind a registered machine block into multiplied
 * copies thrown out of its front. Each run walks a copy of the registry and skips machines whose
 * block isn't loaded. It collects machines whose block is no longer a machine and removes them
 * from the registry at the end. For the rest it scans the input zone behind the block. Output
 * drops are tagged in their persistent data so that later runs leave them alone.
 */
package world.our.minecraft.itemmultiplier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

final class MachineProcessor extends BukkitRunnable {
    private final ItemMultiplierModule plugin;
    private final MachineRegistry registry;

    MachineProcessor(ItemMultiplierModule plugin, MachineRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
    }

    @Override
    public void run() {
        // Stale machines are gathered here and removed in one call after the loop, so the registry
        // saves at most once per run.
        Set<MachineLocation> invalidMachines = new HashSet<>();
        for (MachineLocation machine : registry.snapshot()) {
            machine.loadedBlock().ifPresent(block -> {
                if (!plugin.isMachine(block)) {
                    invalidMachines.add(machine);
                    return;
                }
                processInput(block);
            });
        }
        registry.removeAll(invalidMachines);
    }

    private void processInput(Block block) {
        // A block without a facing has no front or back, so it is skipped but stays registered.
        if (!(block.getBlockData() instanceof Directional data)) {
            return;
        }
        MultiplierSettings settings = plugin.settings();
        Vector outputDirection = data.getFacing().getDirection();
        // The input zone lies behind the block, opposite its facing: a block facing east with
        // inputDistance 0.85 scans a box centred 0.85 blocks west of its centre.
        Vector inputDirection = outputDirection.clone().multiply(-1);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        Location inputCenter = center.clone().add(inputDirection.multiply(settings.inputDistance()));

        World world = block.getWorld();
        for (Entity entity : world.getNearbyEntities(inputCenter, settings.inputRadius(),
                settings.inputRadius(), settings.inputRadius(), candidate -> candidate instanceof Item)) {
            Item input = (Item) entity;
            // Without the output check, a drop landing in another machine's input zone would be
            // multiplied again.
            if (!input.isValid() || isMachineOutput(input)) {
                continue;
            }
            if (settings.blockedMaterials().contains(input.getItemStack().getType())) {
                showRejectedEffect(input.getLocation());
                continue;
            }
            multiply(block, data, input, settings);
        }
    }

    private boolean isMachineOutput(Item item) {
        return item.getPersistentDataContainer().has(
                plugin.outputItemKey(), PersistentDataType.BYTE);
    }

    private void multiply(Block block, Directional facing, Item input, MultiplierSettings settings) {
        // The stack is cloned and split before the entity is removed, so the copies keep the
        // input's type and metadata; 40 items times 2 with max stack 64 gives stacks of 64 and 16.
        ItemStack original = input.getItemStack().clone();
        List<Integer> amounts = StackMultiplier.split(
                original.getAmount(), settings.multiplier(), original.getMaxStackSize());
        input.remove();

        Vector direction = facing.getFacing().getDirection();
        Location output = block.getLocation().add(0.5, 0.5, 0.5)
                .add(direction.clone().multiply(settings.outputDistance()));
        Vector velocity = direction.clone().multiply(0.18).setY(0.08);
        for (int amount : amounts) {
            ItemStack copy = original.clone();
            copy.setAmount(amount);
            Item dropped = block.getWorld().dropItem(output, copy);
            dropped.setPickupDelay(settings.pickupDelayTicks());
            dropped.setVelocity(velocity);
            // isMachineOutput looks for this tag.
            dropped.getPersistentDataContainer().set(
                    plugin.outputItemKey(), PersistentDataType.BYTE, (byte) 1);
        }
        block.getWorld().spawnParticle(Particle.END_ROD, output, 8, 0.12, 0.12, 0.12, 0.02);
        block.getWorld().playSound(output, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, 1.45f);
    }

    private void showRejectedEffect(Location location) {
        location.getWorld().spawnParticle(Particle.SMOKE, location, 3, 0.05, 0.05, 0.05, 0.01);
    }
}
