/*
 * Runs a placeable rainbow lever item whose saved states let an index decide whether water, lava,
 * magma damage or villager sleep is blocked at a position. Startup validates the radius and loads
 * levers and held-back fluid positions from the store. It then registers the listener, command and
 * optional recipe, syncs every saved lever with its block, and starts repeating tasks. Lever
 * changes go through replace, which saves before keeping them and queues a fluid sweep when water
 * or lava is released. A per-tick task enforces villager sleep, drains sweeps and resumes held
 * fluids, and a slower task saves when dirty.
 */
package world.our.minecraft.wonderlever;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Switch;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class WonderLeverModule extends FeatureModule {
  /**
   * Pairs a villager with its LAST_WOKEN memory from before it was first kept awake; a null
   * previous value is written back as null on restore.
   */
  private record WakeMemory(Villager villager, Long previous) {}

  /**
   * Package-private so other classes in this package can query the lever states directly.
   */
  final LeverIndex index = new LeverIndex();
  /**
   * Positions of fluids whose flow was held back; the set drops duplicates, and insertion order
   * makes resumeFluids process the oldest first. It is persisted together with the index.
   */
  private final LinkedHashSet<BlockKey> pendingFluids = new LinkedHashSet<>();
  private final Map<UUID, Villager> villagers = new HashMap<>();
  /**
   * At most one entry per villager that is currently being kept awake; only the first recorded
   * value is kept.
   */
  private final Map<UUID, WakeMemory> wakeMemories = new HashMap<>();
  /**
   * Released regions waiting to be scanned for fluids, processed front to back by
   * sweepReleasedRegions.
   */
  private final ArrayDeque<FluidSweep> sweeps = new ArrayDeque<>();
  private LeverStore store;
  private NamespacedKey itemKey;
  private NamespacedKey recipeKey;
  private int radius;
  /**
   * True only between a successful startup and onDisable; blocks and sleepBlocked return false
   * while it is unset, so nothing is blocked before data is loaded.
   */
  private boolean ready;
  /**
   * Set when pendingFluids changes without being saved; the 200-tick task saves and clears it.
   */
  private boolean dirty;

  public WonderLeverModule(LuckyGamePlugin owner) {
    super(owner, "wonder-lever", "wonderlever");
  }

  @Override
  public void onEnable() {
    saveDefaultConfig();
    radius = getConfig().getInt("radius", 16);
    // A bad radius aborts before anything is loaded or registered, leaving ready false so
    // onDisable does nothing.
    if (radius < 1 || radius > 64) {
      getLogger().severe("radius 必须为 1–64；插件未启用。");
      failStartup();
      return;
    }
    itemKey = key("wonder_lever_item");
    recipeKey = key("wonder_lever_recipe");
    store = new LeverStore(getDataFolder());
    try {
      // Load fills the index and returns the pending fluid keys; on any failure startup stops and
      // the data file is not rewritten.
      pendingFluids.addAll(store.load(index));
    } catch (Exception exception) {
      getLogger().log(Level.SEVERE, "无法加载拉杆数据；保留原文件，插件未启用。", exception);
      failStartup();
      return;
    }
    // Set before the steps below because reconcile, replace and enforceSleep all read it.
    ready = true;
    getServer().getPluginManager().registerEvents(new LeverListener(this), owner());
    Objects.requireNonNull(getCommand("wonderlever")).setExecutor(this);
    Objects.requireNonNull(getCommand("wonderlever")).setTabCompleter(this);
    if (getConfig().getBoolean("recipe.enabled", true)) {
      registerRecipe();
    }
    for (World world : Bukkit.getWorlds()) {
      world.getEntitiesByClass(Villager.class).forEach(this::track);
    }
    // Levers whose block was broken in a loaded chunk are deleted here; levers in unloaded chunks
    // are left as they are.
    for (LeverState state : index.all()) {
      reconcile(state);
    }
    enforceSleep();
    // Covers players who were already online when the module started.
    Bukkit.getOnlinePlayers().forEach(player -> { refreshInventoryNames(player.getInventory()); discoverRecipe(player); });
    // Runs every tick after a one-tick delay: sleep enforcement, then sweeps that feed
    // pendingFluids, then the fluid resume batch.
    Bukkit.getScheduler().runTaskTimer(owner(), () -> { enforceSleep(); sweepReleasedRegions(); resumeFluids(); }, 1L, 1L);
    // Every 200 ticks, i.e. ten seconds at 20 ticks per second.
    Bukkit.getScheduler().runTaskTimer(owner(), () -> { if (dirty) save(); }, 200L, 200L);
    if (getConfig().getBoolean("particles.enabled", true)) {
      RainbowGlow glow = new RainbowGlow(index);
      Bukkit.getScheduler().runTaskTimer(owner(), () -> { if (ready) glow.render(Bukkit.getOnlinePlayers()); }, 1L, 5L);
    }
    getLogger().info("彩虹拉杆已启用，已加载 " + index.all().size() + " 根拉杆，新拉杆半径 " + radius + " 格。");
  }

  @Override
  public void onDisable() {
    // Skips cleanup when startup failed, since store and recipeKey may not be set.
    if (!ready) return;
    ready = false;
    for (WakeMemory memory : wakeMemories.values()) restoreWake(memory);
    wakeMemories.clear();
    save();
    Bukkit.removeRecipe(recipeKey);
  }

  public ItemStack createItem(int amount) {
    ItemStack item = new ItemStack(Material.LEVER, amount);
    item.editMeta(meta -> {
      meta.displayName(text("彩虹拉杆", NamedTextColor.LIGHT_PURPLE));
      meta.lore(List.of(text("放置后七色光点环绕", NamedTextColor.LIGHT_PURPLE), text("潜行右键切换四种模式", NamedTextColor.GRAY), text("普通右键：开启禁止，关闭允许", NamedTextColor.GRAY), text("每种模式独立保存开关状态", NamedTextColor.GRAY)));
      // isItem recognises the lever by this marker byte, not by name or lore.
      meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
    });
    return item;
  }

  public boolean isItem(ItemStack item) {
    return item != null && item.getType() == Material.LEVER && item.hasItemMeta()
        && Byte.valueOf((byte) 1).equals(item.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.BYTE));
  }

  /**
   * Changes only items whose display name equals the old component exactly, colour and italic
   * setting included; returns true so the caller writes the stack back.
   */
  public boolean renameLegacyItem(ItemStack item) {
    if (!isItem(item)) return false;
    ItemMeta meta = item.getItemMeta();
    if (!text("奇妙拉杆", NamedTextColor.LIGHT_PURPLE).equals(meta.displayName())) return false;
    meta.displayName(text("彩虹拉杆", NamedTextColor.LIGHT_PURPLE));
    item.setItemMeta(meta);
    return true;
  }

  void refreshInventoryNames(Inventory inventory) {
    for (int slot = 0; slot < inventory.getSize(); slot++) {
      ItemStack item = inventory.getItem(slot);
      if (renameLegacyItem(item)) inventory.setItem(slot, item);
    }
  }

  boolean allowed(Player player) { return player.hasPermission("wonderlever.use") || player.hasPermission("wonderlever.admin"); }
  /**
   * An owner still needs the use permission; an admin may manage any lever.
   */
  boolean manages(Player player, LeverState state) { return allowed(player) && (state.owner().equals(player.getUniqueId()) || player.hasPermission("wonderlever.admin")); }
  /**
   * The radius comes from the current config, so a later config change affects only newly placed
   * levers.
   */
  LeverState newState(Block block, Player owner) { return new LeverState(key(block), owner.getUniqueId(), radius, Rule.WATER, Set.of()); }

  /**
   * Compare-and-set on the index: before is the expected current state (null to insert) and after
   * the new one (null to remove). It fails when the index entry no longer equals before, and rolls
   * the index back if saving fails. Example: before blocks WATER and after blocks nothing, so
   * released is true and a sweep of the old region is queued to restart its water.
   */
  boolean replace(LeverState before, LeverState after) {
    BlockKey position = after == null ? before.key() : after.key();
    if (!Objects.equals(index.get(position), before)) return false;
    if (after == null) index.remove(before.key()); else index.put(after);
    if (!save()) {
      // roll back the index when the change could not be persisted
      if (before == null) index.remove(after.key()); else index.put(before);
      return false;
    }
    if (before != null && (released(before, after, Rule.WATER) || released(before, after, Rule.LAVA)))
      sweeps.addLast(new FluidSweep(before));
    // Applies any change to the villager sleep rule without waiting for the next tick.
    enforceSleep();
    return true;
  }

  /**
   * A removed lever counts as releasing every rule it blocked.
   */
  private boolean released(LeverState before, LeverState after, Rule rule) {
    return before.blocked().contains(rule) && (after == null || !after.blocked().contains(rule));
  }

  /**
   * Advances at most 512 positions per tick across all queued sweeps; positions outside the
   * sweep's shape are consumed without checking, and unloaded blocks are skipped rather than
   * queued.
   */
  private void sweepReleasedRegions() {
    for (int count = 0; count < 512 && !sweeps.isEmpty(); count++) {
      FluidSweep sweep = sweeps.getFirst();
      BlockKey position = sweep.next();
      if (sweep.contains(position)) {
        Block block = loadedBlock(position);
        if (block != null && fluidRule(block) != null) rememberFluid(block);
      }
      // An exhausted sweep is dropped and the remaining budget continues with the next one.
      if (!sweep.hasNext()) sweeps.removeFirst();
    }
  }

  void show(Player player, LeverState state) {
    // The lever shows as on when its selected rule is in the blocked set.
    player.sendMessage(text("[彩虹拉杆] 当前模式：" + state.selected().label()
        + "；拉杆" + (state.blocked().contains(state.selected()) ? "开启（禁止）" : "关闭（允许）")
        + "；半径 " + state.radius() + " 格。", NamedTextColor.LIGHT_PURPLE));
    player.sendMessage(text("水 " + status(state, Rule.WATER) + "｜岩浆 " + status(state, Rule.LAVA)
        + "｜岩浆块伤人 " + status(state, Rule.MAGMA_DAMAGE) + "｜村民睡床 " + status(state, Rule.VILLAGER_SLEEP), NamedTextColor.GRAY));
  }

  /**
   * Re-reads the state by key so a stale snapshot cannot set the wrong handle; the block is
   * written only when its powered flag differs.
   */
  void updateHandle(LeverState snapshot) {
    LeverState state = index.get(snapshot.key());
    if (state == null) return;
    Block block = loadedBlock(state.key());
    if (block == null || block.getType() != Material.LEVER || !(block.getBlockData() instanceof Switch lever)) return;
    boolean powered = state.blocked().contains(state.selected());
    if (lever.isPowered() != powered) {
      lever.setPowered(powered);
      block.setBlockData(lever, true);
    }
  }

  /**
   * Uses the current indexed state; a block that is loaded but no longer a lever removes the state
   * through replace, which also saves it and may queue a sweep.
   */
  void reconcile(LeverState snapshot) {
    LeverState state = index.get(snapshot.key());
    if (state == null) return;
    Block block = loadedBlock(state.key());
    if (block == null) return;
    if (block.getType() == Material.LEVER) updateHandle(state);
    else replace(state, null);
  }

  boolean blocks(Rule rule, Block block) { return ready && index.blocked(rule, key(block)); }
  /**
   * Flow is stopped when either the source or the destination position is blocked.
   */
  boolean blocksFlow(Rule rule, Block from, Block to) { return blocks(rule, from) || blocks(rule, to); }

  Rule fluidRule(Block block) {
    if (block.getType() == Material.LAVA) return Rule.LAVA;
    // Parsed as water, or a waterlogged block that is currently waterlogged.
    if (block.getType() == Material.WATER || block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) return Rule.WATER;
    return null;
  }
  void rememberFluid(Block block) { if (pendingFluids.add(key(block))) dirty = true; }

  /**
   * Takes up to the 64 oldest keys out of the set. Example: with 100 pending, 64 are handled now
   * and requeued ones go behind the other 36. Fluids that are gone are dropped and the rest get a
   * fluid tick, both marking the set dirty.
   */
  private void resumeFluids() {
    List<BlockKey> batch = new ArrayList<>(64);
    Iterator<BlockKey> iterator = pendingFluids.iterator();
    while (iterator.hasNext() && batch.size() < 64) { batch.add(iterator.next()); iterator.remove(); }
    // unloaded or still blocked fluids go back to the end of the queue
    for (BlockKey key : batch) {
      Block block = loadedBlock(key);
      if (block == null) { pendingFluids.add(key); continue; }
      Rule rule = fluidRule(block);
      if (rule == null) { dirty = true; continue; }
      if (blocks(rule, block)) { pendingFluids.add(key); continue; }
      dirty = true;
      block.fluidTick();
    }
  }

  void track(Villager villager) { villagers.put(villager.getUniqueId(), villager); }
  /**
   * Restores the wake memory too, so a villager that leaves tracking is not left with a forced
   * value.
   */
  void untrack(Villager villager) { villagers.remove(villager.getUniqueId()); WakeMemory old = wakeMemories.remove(villager.getUniqueId()); if (old != null) restoreWake(old); }

  /**
   * When no lever blocks villager sleep, every saved wake memory is restored and cleared.
   * Otherwise each tick a prohibited villager is woken and its LAST_WOKEN is set to one tick
   * before the current game time.
   */
  void enforceSleep() {
    boolean active = ready && index.hasRule(Rule.VILLAGER_SLEEP);
    if (!active) {
      for (WakeMemory memory : wakeMemories.values()) restoreWake(memory);
      wakeMemories.clear();
      return;
    }
    // Iterates a copy because untrack removes entries from the map.
    for (Villager villager : List.copyOf(villagers.values())) {
      if (!villager.isValid()) { untrack(villager); continue; }
      UUID id = villager.getUniqueId();
      Location home = villager.getMemory(MemoryKey.HOME);
      // Parsed as: sleeping at a blocked spot, or having a home whose bed is blocked.
      boolean prohibited = villager.isSleeping() && sleepBlocked(villager.getLocation()) || home != null && sleepBlocked(home);
      if (prohibited) {
        // keep the original wake time so it can be restored once sleeping is allowed again
        wakeMemories.putIfAbsent(id, new WakeMemory(villager, villager.getMemory(MemoryKey.LAST_WOKEN)));
        if (villager.isSleeping()) villager.wakeup();
        villager.setMemory(MemoryKey.LAST_WOKEN, villager.getWorld().getGameTime() - 1L);
      } else {
        WakeMemory old = wakeMemories.remove(id);
        if (old != null) restoreWake(old);
      }
    }
  }

  /**
   * Checks the position itself and, when it holds a bed in a loaded chunk, the other half too.
   * Example: a foot half at x=10 facing east has its partner at x=11; a head half checks the
   * opposite direction.
   */
  boolean sleepBlocked(Location location) {
    if (location.getWorld() == null) return false;
    BlockKey target = key(location);
    if (ready && index.blocked(Rule.VILLAGER_SLEEP, target)) return true;
    Block block = loadedBlock(target);
    if (block != null && block.getBlockData() instanceof Bed bed) {
      // also check the other half of the bed
      BlockFace direction = bed.getPart() == Bed.Part.FOOT ? bed.getFacing() : bed.getFacing().getOppositeFace();
      BlockKey partner = new BlockKey(target.world(), target.x() + direction.getModX(), target.y(), target.z() + direction.getModZ());
      return ready && index.blocked(Rule.VILLAGER_SLEEP, partner);
    }
    return false;
  }

  /**
   * A dead villager is skipped; a null previous value is written back as is.
   */
  private void restoreWake(WakeMemory memory) { if (!memory.villager().isDead()) memory.villager().setMemory(MemoryKey.LAST_WOKEN, memory.previous()); }

  private boolean save() {
    // Failure leaves dirty set, so the periodic task retries the save.
    try { store.save(index, pendingFluids); dirty = false; return true; }
    catch (IOException exception) { dirty = true; getLogger().log(Level.SEVERE, "无法保存彩虹拉杆数据", exception); return false; }
  }
  /**
   * getRecipe is null when the recipe was disabled in config and never registered.
   */
  void discoverRecipe(Player player) { if (allowed(player) && Bukkit.getRecipe(recipeKey) != null) player.discoverRecipe(recipeKey); }
  private void registerRecipe() {
    ShapedRecipe recipe = new ShapedRecipe(recipeKey, createItem(1));
    // Eight iron blocks surrounding one diamond.
    recipe.shape("III", "IDI", "III");
    recipe.setIngredient('I', Material.IRON_BLOCK);
    recipe.setIngredient('D', Material.DIAMOND);
    Bukkit.addRecipe(recipe);
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // A player looking at a lever within six blocks gets its status; anyone else gets the general
    // help line.
    if (args.length == 0 || args.length == 1 && args[0].equalsIgnoreCase("info")) {
      if (sender instanceof Player player) {
        Block target = player.getTargetBlockExact(6);
        LeverState state = target == null ? null : index.get(key(target));
        if (state != null) { show(player, state); return true; }
      }
      sender.sendMessage("彩虹拉杆：放置后七色光点环绕。潜行右键切换模式，普通右键开关；开启禁止，关闭允许。新拉杆半径 " + radius + " 格。");
      return true;
    }
    // Needs admin rights and an exact online name; the amount defaults to 1 and must be 1–64.
    if (args[0].equalsIgnoreCase("give") && args.length >= 2 && args.length <= 3) {
      if (!sender.hasPermission("wonderlever.admin")) { sender.sendMessage("只有管理员可以发放彩虹拉杆。"); return true; }
      Player target = Bukkit.getPlayerExact(args[1]);
      if (target == null) { sender.sendMessage("玩家必须在线；请使用在线玩家名称。"); return true; }
      int amount;
      try { amount = args.length == 3 ? Integer.parseInt(args[2]) : 1; }
      catch (NumberFormatException exception) { sender.sendMessage("数量必须是 1–64 的整数。"); return true; }
      if (amount < 1 || amount > 64) { sender.sendMessage("数量必须是 1–64 的整数。"); return true; }
      // Stacks that do not fit in the inventory are dropped at the player's feet.
      target.getInventory().addItem(createItem(amount)).values().forEach(item -> target.getWorld().dropItemNaturally(target.getLocation(), item));
      sender.sendMessage("已发放 " + amount + " 个彩虹拉杆给 " + target.getName() + "。");
      return true;
    }
    // Returning false lets Bukkit show the command usage.
    return false;
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    List<String> choices = args.length == 1 ? (sender.hasPermission("wonderlever.admin") ? List.of("info", "give") : List.of("info"))
        : args.length == 2 && args[0].equalsIgnoreCase("give") && sender.hasPermission("wonderlever.admin") ? Bukkit.getOnlinePlayers().stream().map(Player::getName).toList() : List.of();
    // Matching is case-insensitive on the argument being typed.
    String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
    return choices.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
  }

  static BlockKey key(Block block) { return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ()); }
  static BlockKey key(Location loc) { return new BlockKey(Objects.requireNonNull(loc.getWorld()).getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }
  /**
   * Returns null for a missing world, a y outside [minHeight, maxHeight) or an unloaded chunk, so
   * it never loads chunks. The arithmetic shift gives the chunk index, e.g. x=-1 yields chunk -1.
   */
  static Block loadedBlock(BlockKey key) {
    World world = Bukkit.getWorld(key.world());
    return world != null && key.y() >= world.getMinHeight() && key.y() < world.getMaxHeight() && world.isChunkLoaded(key.x() >> 4, key.z() >> 4)
        ? world.getBlockAt(key.x(), key.y(), key.z()) : null;
  }
  private String status(LeverState state, Rule rule) { return state.blocked().contains(rule) ? "禁止" : "允许"; }
  /**
   * Turns italics off because item names and lore are italic by default.
   */
  private Component text(String content, NamedTextColor color) { return Component.text(content, color).decoration(TextDecoration.ITALIC, false); }
}
