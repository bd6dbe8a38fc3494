/*
 * Wires up the laser guard. Placing purple glazed terracotta registers a laser for its placer and
 * breaking it unregisters it. A timer rebuilds the beams between aligned lasers, draws them as red
 * dust and sets on fire every online player who crosses a beam without owning either end.
 */
package world.our.minecraft.laserguard;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class LaserGuardModule extends FeatureModule implements Listener {
    /**
     * Opaque red particles at size 1.0, shared by the beams' drawing.
     */
    static final Particle.DustOptions DUST = new Particle.DustOptions(Color.fromRGB(255, 0, 0), 1.0f);
    /**
     * Ticks between beam rebuilds.
     */
    private static final long PERIOD_TICKS = 5L;
    /**
     * How long a crossing player burns.
     */
    private static final int FIRE_TICKS = 60;

    /**
     * Set in onEnable; onDisable checks registry for null because enabling can throw before it is
     * assigned.
     */
    private LaserRegistry registry;
    private BeamManager beams;
    private int maxDistance;

    public LaserGuardModule(LuckyGamePlugin owner) {
        super(owner, "laser-guard", "laserguard");
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Clamped to 2–64 with 16 as the default: 100 becomes 64, 1 becomes 2, and a missing key
        // gives 16.
        maxDistance = Math.max(2, Math.min(64, getConfig().getInt("max-distance", 16)));
        registry = new LaserRegistry(this);
        // Loaded before the listener, command and timer start, so the handlers and tick see the
        // stored lasers. An unreadable file throws here and stops enabling.
        registry.load();
        beams = new BeamManager(registry, maxDistance);
        getServer().getPluginManager().registerEvents(this, owner());
        Objects.requireNonNull(getCommand("laser")).setExecutor(this);
        Bukkit.getScheduler().runTaskTimer(owner(), this::tick, PERIOD_TICKS, PERIOD_TICKS);
        getLogger().info("激光器已启用，已登记 " + registry.snapshot().size() + " 台");
    }

    @Override
    public void onDisable() {
        if (registry != null) {
            registry.save();
        }
    }

    /**
     * Every run rebuilds all beams from the registry before drawing, so lasers placed or broken
     * since the last run take effect within 5 ticks. Each beam checks every online player.
     */
    private void tick() {
        beams.rebuild();
        for (Beam beam : beams.beams()) {
            beam.draw();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Beam.crosses compares coordinates only, so the world is checked here.
                if (player.getWorld().equals(beam.world()) && beam.ignites(player.getUniqueId())
                        && beam.crosses(player.getBoundingBox())) {
                    // Math.max keeps a longer existing burn. A player at 200 fire ticks stays at
                    // 200, while one at 20 goes up to 60.
                    player.setFireTicks(Math.max(player.getFireTicks(), FIRE_TICKS));
                }
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled runs after other handlers and only for placements that stand;
     * canBuild false is skipped too.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (block.getType() != Material.PURPLE_GLAZED_TERRACOTTA || !event.canBuild()) {
            return;
        }
        // add saves only when the stored entry changes, so re-registering an identical laser
        // writes nothing.
        registry.add(LaserBlock.of(block, event.getPlayer().getUniqueId()));
        event.getPlayer().sendActionBar(Component.text("激光器已登记", NamedTextColor.RED));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // Every uncancelled break is looked up whatever the block type, and the owner is ignored,
        // so anyone who breaks a laser unregisters it.
        LaserBlock laser = registry.get(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        if (laser != null) {
            registry.remove(laser);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Arguments are ignored; the text reports the clamped maxDistance and the live laser and
        // beam counts.
        sender.sendMessage("激光器：放置紫色带釉陶瓦即登记为你的激光器。同一高度、同一直线上相隔至少一格、"
                + "距离不超过 " + maxDistance + " 格且中间可通过的两台激光器之间形成红色光束。");
        sender.sendMessage("不属于两端放置者的玩家穿过光束会被点燃。已登记 " + registry.snapshot().size()
                + " 台激光器，当前 " + beams.beams().size() + " 道光束。");
        return true;
    }
}
