/*
 * Turns a special gun item into a tool for knocking out zombies or allowed PvP targets, and for
 * starting house construction on the top face of a block. Clicks and melee swings are turned into
 * ray-traced shots through trigger and shot. Burst loads schedule two follow-up shots, which a
 * per-tick timer fires later; the same timer also advances construction and draws previews.
 * Per-player cooldown and burst state live in two UUID-keyed maps, which are cleared on quit and
 * on disable. Admin commands hand out the gun and its ammunition.
 */
package world.our.minecraft.housebuilder;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class HouseBuilderModule extends FeatureModule implements Listener {
    /**
     * Holders of this permission can also use the gun, and only they may run the give and ammo
     * subcommands.
     */
    static final String ADMIN = "luckygame.housebuilder.admin";

    private static final String USE = "luckygame.housebuilder.use";
    /**
     * Applied through damage() so protections and events still apply; hit() then finishes off a
     * target whose health was only reduced.
     */
    static final double DAMAGE = 48;
    /**
     * Tick gap between burst shots, derived from the CLASSIC style's height plus 2.
     */
    static final int BURST_INTERVAL = HouseStyle.CLASSIC.height + 2;
    /**
     * Maximum ray-trace distance in blocks, and the length of the trail drawn for a miss.
     */
    private static final double RANGE = 20;
    /**
     * The only non-player entity types that hit() accepts.
     */
    private static final Set<EntityType> ZOMBIES = Set.of(
            EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.ZOMBIE_HORSE, EntityType.ZOMBIE_NAUTILUS, EntityType.GIANT);
    private static final Particle.DustOptions SHOT = new Particle.DustOptions(Color.fromRGB(163, 224, 78), 1.2F);

    /**
     * Server tick of each player's last accepted trigger, used for the 5-tick cooldown.
     */
    private final Map<UUID, Integer> lastTrigger = new HashMap<>();
    /**
     * Pending follow-up shots; while a player has an entry here, busy() reports them busy.
     */
    private final Map<UUID, Burst> bursts = new HashMap<>();
    final BuilderItems items;
    final BuilderWorkbench workbench;
    final BuilderDisplays displays;
    final HouseConstruction construction;

    /**
     * items is built first because the workbench needs it; displays and construction receive the
     * whole module.
     */
    public HouseBuilderModule(LuckyGamePlugin owner) {
        super(owner, "house-builder", "luckygame");
        items = new BuilderItems(owner);
        workbench = new BuilderWorkbench(items);
        displays = new BuilderDisplays(this);
        construction = new HouseConstruction(this);
    }

    @Override
    public void onEnable() {
        PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(this, owner());
        manager.registerEvents(workbench, owner());
        manager.registerEvents(displays, owner());
        getCommand("housebuilder").setExecutor(this);
        getCommand("housebuilder").setTabCompleter(this);
        getServer().getScheduler().runTaskTimer(owner(), this::tick, 1, 1);
    }

    @Override
    public void onDisable() {
        construction.shutdown();
        bursts.clear();
        lastTrigger.clear();
        for (Player player : getServer().getOnlinePlayers()) {
            if (usingWorkbench(player)) {
                player.closeInventory();
            }
        }
    }

    boolean allowed(Player player) {
        return player.hasPermission(USE) || player.hasPermission(ADMIN);
    }

    /**
     * A single block is checked as a 1×1 rectangle.
     */
    boolean spawnProtected(Player player, Block block) {
        return spawnProtected(player, block.getWorld(), block.getX(), block.getX(), block.getZ(), block.getZ());
    }

    /**
     * Reports no protection when the spawn radius is 0 or less, the player is an operator, the
     * server has no operators, or the world is not the first world. Otherwise it tests whether the
     * rectangle overlaps the square of half-width radius around spawn. With spawn at x=0 and
     * radius 16, maxX=-16 overlaps but maxX=-17 does not.
     */
    boolean spawnProtected(Player player, World world, int minX, int maxX, int minZ, int maxZ) {
        int radius = getServer().getSpawnRadius();
        if (radius <= 0 || player.isOp() || getServer().getOperators().isEmpty()
                || !world.equals(getServer().getWorlds().getFirst())) {
            return false;
        }
        Location spawn = world.getSpawnLocation();
        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();
        return minX <= x + radius && maxX >= x - radius && minZ <= z + radius && maxZ >= z - radius;
    }

    void notice(Player player, String message) {
        player.sendActionBar(BuilderItems.text(message, NamedTextColor.YELLOW));
    }

    /**
     * Runs at HIGHEST priority so it can respect denials set by other listeners; for clicks on a
     * block, it also respects the interacted-block result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        // Physical actions such as pressure plates and events without the gun pass through
        // untouched.
        if (event.getAction() == Action.PHYSICAL || items.read(event.getItem()) == null) {
            return;
        }
        if (event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        boolean air = event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_AIR;
        if (!air && event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        // The event is cancelled before the hand and permission checks, so vanilla use of the gun
        // item never happens, the off-hand copy of the event included.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        if (!canUse(player)) {
            return;
        }
        // The main-hand item is read again because event.getItem() can be the off-hand item.
        BuilderItems.Load load = items.read(player.getInventory().getItemInMainHand());
        if (load == null || busy(player) || usingWorkbench(player)) {
            return;
        }
        // Right-clicking air does nothing; a left click on a block that the ray trace does not
        // reach also does nothing.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            notice(player, displays.place(player, event.getClickedBlock(), event.getBlockFace(), load));
        } else if (event.getAction().isLeftClick()) {
            RayTraceResult target = aim(player);
            if (target == null && event.getAction() == Action.LEFT_CLICK_AIR) {
                workbench.open(player, load);
            } else if (target != null) {
                trigger(player, load, target);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAttack(PrePlayerAttackEntityEvent event) {
        Player player = event.getPlayer();
        BuilderItems.Load load = items.read(player.getInventory().getItemInMainHand());
        if (load == null) {
            return;
        }
        event.setCancelled(true);
        if (!canUse(player) || busy(player) || usingWorkbench(player)) {
            return;
        }
        RayTraceResult target = aim(player);
        if (target != null && event.getAttacked().equals(target.getHitEntity())) {
            trigger(player, load, target);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        if (items.read(event.getItemInHand()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (construction.reserved(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        bursts.remove(player);
        lastTrigger.remove(player);
    }

    /**
     * Only a missing permission produces a message; a wrong game mode or a dead player fails
     * silently, which matters because tick() calls this every tick during bursts.
     */
    private boolean canUse(Player player) {
        if (!allowed(player)) {
            notice(player, "你没有使用造屋机枪的权限。");
            return false;
        }
        return activeGameMode(player) && !player.isDead();
    }

    private static boolean activeGameMode(Player player) {
        return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.CREATIVE;
    }

    /**
     * The workbench is recognised by the holder type of the open top inventory.
     */
    private static boolean usingWorkbench(Player player) {
        return player.getOpenInventory().getTopInventory().getHolder() instanceof BuilderWorkbench.Menu;
    }

    private boolean busy(Player player) {
        return construction.active(player) || bursts.containsKey(player.getUniqueId());
    }

    /**
     * Ignores fluids and passable blocks and uses a 0.12 entity margin. Armor stands, the shooter,
     * dead entities, spectators and players the shooter cannot see are skipped, and the result is
     * null if nothing is within RANGE.
     */
    private RayTraceResult aim(Player player) {
        Location eye = player.getEyeLocation();
        return player.getWorld().rayTrace(eye, eye.getDirection(), RANGE, FluidCollisionMode.NEVER,
                true, 0.12, entity -> entity instanceof LivingEntity
                        && !(entity instanceof ArmorStand) && !entity.equals(player) && !entity.isDead()
                        && (!(entity instanceof Player target)
                        || target.getGameMode() != GameMode.SPECTATOR && player.canSee(target)));
    }

    /**
     * The timestamp is stored even when the gun is empty, so empty clicks are throttled too. With
     * a last trigger at tick 100, a click at 104 is ignored (4 < 5) and one at 105 is accepted.
     */
    private void trigger(Player player, BuilderItems.Load load, RayTraceResult target) {
        int now = Bukkit.getCurrentTick();
        UUID id = player.getUniqueId();
        Integer previous = lastTrigger.get(id);
        if (previous != null && now - previous < 5) {
            return;
        }
        lastTrigger.put(id, now);
        if (load.rounds() <= 0) {
            notice(player, "建造弹用完了。对着空气左键打开工作台装弹。");
            return;
        }
        if (load.burst()) {
            // The gun id and world are recorded so that tick() can drop the burst if the player
            // switches guns or worlds; 2 is the number of follow-up shots.
            bursts.put(id, new Burst(player, load.id(), player.getWorld().getUID(), now + BURST_INTERVAL, 2));
        }
        shot(player, load, target);
    }

    /**
     * A null target, which can only come from burst follow-ups, draws a full-length trail and does
     * nothing else.
     */
    private void shot(Player player, BuilderItems.Load load, RayTraceResult target) {
        if (target == null) {
            Location eye = player.getEyeLocation();
            traceEffect(player, eye.toVector().add(eye.getDirection().multiply(RANGE)));
            return;
        }
        traceEffect(player, target.getHitPosition());
        if (target.getHitEntity() instanceof LivingEntity victim) {
            if (hit(player, victim)) {
                ItemStack held = player.getInventory().getItemInMainHand();
                BuilderItems.Load current = items.read(held);
                // The spent load is written back only if the held item still reads as the same
                // load, so an item that was swapped or changed in the meantime is not overwritten.
                if (load.equals(current)) {
                    player.getInventory().setItemInMainHand(items.write(held, load.spent(false)));
                }
                notice(player, "一发击倒！");
            }
            return;
        }
        if (target.getHitBlock() != null && target.getHitBlockFace() == BlockFace.UP) {
            // start returns null on success, or a message explaining why it could not build.
            String blocked = construction.start(player, target.getHitBlock(), load);
            if (blocked != null) {
                notice(player, blocked);
            }
        } else {
            notice(player, "瞄准平地的上表面来盖房。");
        }
    }

    /**
     * Returns true only when the target ends up dead. Health plus absorption is compared before
     * and after the damage: no drop means the hit was cancelled or blocked, so it returns false. A
     * partial drop forces health to 0; for example, 20 health plus 4 absorption falling to 6
     * counts as landed.
     */
    boolean hit(Player shooter, LivingEntity target) {
        if (target instanceof Player player) {
            if (!shooter.getWorld().equals(player.getWorld()) || !player.getWorld().getPVP()
                    || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR
                    || protectedTeammate(shooter, player)) {
                notice(shooter, "这里的 PvP、队伍友伤或玩家状态不允许命中。");
                return false;
            }
        } else if (!ZOMBIES.contains(target.getType())) {
            notice(shooter, "建造弹可击倒僵尸和允许 PvP 的玩家。");
            return false;
        }

        double before = target.getHealth() + target.getAbsorptionAmount();
        target.damage(DAMAGE, shooter);
        if (target.isDead() || target.getHealth() <= 0) {
            return true;
        }
        if (target.getHealth() + target.getAbsorptionAmount() >= before) {
            return false;
        }
        // The hit landed but was reduced; finish the target off.
        target.setHealth(0.0);
        return target.isDead() || target.getHealth() <= 0.0;
    }

    /**
     * The team is looked up on the target's scoreboard, and both players must be entries of a team
     * that disallows friendly fire.
     */
    private static boolean protectedTeammate(Player shooter, Player target) {
        Team team = target.getScoreboard().getEntryTeam(target.getName());
        return team != null && !team.allowFriendlyFire() && team.hasEntry(shooter.getName());
    }

    /**
     * Ten dust particles are placed at 10% steps from just below the eye to the end point, the
     * last one exactly at the end; over a 20-block miss, that is a dot every 2 blocks.
     */
    private void traceEffect(Player player, Vector end) {
        Location eye = player.getEyeLocation().subtract(0, 0.17, 0);
        Vector start = eye.toVector();
        Vector step = end.clone().subtract(start).multiply(0.1);
        for (int i = 1; i <= 10; i++) {
            Location dot = start.clone().add(step.clone().multiply(i)).toLocation(player.getWorld());
            player.getWorld().spawnParticle(Particle.DUST, dot, 1, 0, 0, 0, 0, SHOT);
        }
        player.getWorld().playSound(eye, Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.65F, 1.55F);
    }

    private void tick() {
        // Construction advances before burst shots, so construction.active() already reflects this
        // tick.
        construction.tick();
        int now = Bukkit.getCurrentTick();
        // The loop runs over a copy so entries can be removed or replaced while iterating.
        for (Map.Entry<UUID, Burst> entry : List.copyOf(bursts.entrySet())) {
            Burst burst = entry.getValue();
            // Subtracting before comparing keeps the check correct even if the tick counter wraps.
            if (now - burst.nextTick() < 0) {
                continue;
            }
            Player player = burst.shooter();
            BuilderItems.Load load = items.read(player.getInventory().getItemInMainHand());
            // The burst is cancelled when the player is offline or unable to shoot, changed
            // worlds, holds a different gun or none, or has no rounds left.
            if (!player.isOnline() || !canUse(player) || !burst.world().equals(player.getWorld().getUID())
                    || load == null || !burst.gun().equals(load.id()) || load.rounds() == 0) {
                bursts.remove(entry.getKey(), burst);
                continue;
            }
            // While a house is building, the burst waits rather than being cancelled, so the next
            // shot is delayed until the build ends.
            if (construction.active(player)) {
                continue;
            }
            // remaining counts down: 2 is replaced by 1 with the next shot BURST_INTERVAL later,
            // and 1 is removed. Passing the old value to remove and replace changes only this
            // exact burst.
            if (burst.remaining() == 1) {
                bursts.remove(entry.getKey(), burst);
            } else {
                bursts.replace(entry.getKey(), burst,
                        new Burst(player, burst.gun(), burst.world(), now + BURST_INTERVAL, burst.remaining() - 1));
            }
            shot(player, load, aim(player));
        }
        // Previews refresh every 6 ticks, and only for idle, permitted players aiming at the top
        // face of a block.
        if (now % 6 != 0) {
            return;
        }
        for (Player player : getServer().getOnlinePlayers()) {
            if (activeGameMode(player) && allowed(player) && !busy(player) && !usingWorkbench(player)) {
                BuilderItems.Load load = items.read(player.getInventory().getItemInMainHand());
                if (load == null) {
                    continue;
                }
                RayTraceResult target = aim(player);
                if (target != null && target.getHitBlock() != null && target.getHitBlockFace() == BlockFace.UP) {
                    construction.preview(player, target.getHitBlock(), load.style());
                }
            }
        }
    }

    /**
     * nextTick is the server tick of the next shot; remaining is the number of follow-up shots
     * still owed.
     */
    private record Burst(Player shooter, UUID gun, UUID world, int nextTick, int remaining) {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args.length == 1 && args[0].equalsIgnoreCase("info")) {
            sender.sendMessage("手持造屋机枪，对空气左键装弹并选图纸，对地基中心左键盖房，右键摆放。");
            sender.sendMessage("光标为空时，在装弹工作台左键点已装建造弹，按 1 → 2 → 3 切换图纸。");
            sender.sendMessage("看工作台底排或物品提示确认地基尺寸。站在点阵外，入口会朝向你。");
            sender.sendMessage("建造弹可以一发击倒僵尸及允许 PvP 的玩家。");
            return true;
        }
        boolean kit = args[0].equalsIgnoreCase("give");
        if ((kit || args[0].equalsIgnoreCase("ammo")) && args.length >= 2 && args.length <= 3) {
            if (!sender.hasPermission(ADMIN)) {
                sender.sendMessage("你没有发放造屋机枪或建造弹的权限。");
                return true;
            }
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage("找不到该在线玩家。");
                return true;
            }
            int amount = args.length == 2 ? 16 : amount(args[2]);
            if (amount <= 0) {
                return false;
            }
            ItemStack rounds = items.ammunition(amount);
            var leftovers = kit
                    ? player.getInventory().addItem(items.builder(), rounds, new ItemStack(Material.GRASS_BLOCK))
                    : player.getInventory().addItem(rounds);
            leftovers.values().forEach(item -> player.getWorld()
                    .dropItemNaturally(player.getLocation(), item));
            sender.sendMessage("已发放" + (kit ? "造屋机枪、草块和 " : " ") + amount + " 颗建造弹给 " + player.getName() + "。");
            return true;
        }
        return false;
    }

    /**
     * 0 stands for both out-of-range and non-numeric input: "65" and "abc" both give 0, while "8"
     * gives 8.
     */
    private static int amount(String input) {
        try {
            int count = Integer.parseInt(input);
            return count >= 1 && count <= 64 ? count : 0;
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String[] actions = sender.hasPermission(ADMIN)
                    ? new String[]{"info", "give", "ammo"} : new String[]{"info"};
            return Arrays.stream(actions).filter(action -> action.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && sender.hasPermission(ADMIN)
                && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("ammo"))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.regionMatches(true, 0, args[1], 0, args[1].length())).toList();
        }
        return List.of();
    }
}
