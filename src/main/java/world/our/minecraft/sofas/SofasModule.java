/*
 * Keeps a registry of two-seat cherry sofas, crafts and recognises the sofa item, decides where a
 * sofa may be placed and whether its blocks are still intact, and handles the sofa command. Sofas
 * load from the store at enable and are indexed twice: by anchor in sofas and by each of their
 * four positions in parts. register and forget write the whole new list to the store before
 * touching either map, so a failed save leaves memory unchanged. The listener and SofaSeats call
 * back into these checks; seats is created only after loading succeeds, and the ready flag tells
 * onDisable whether it exists.
 */
package world.our.minecraft.sofas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class SofasModule extends FeatureModule {
    /**
     * Keyed by anchor, one entry per sofa; insertion order is the order handed to the store on
     * each save.
     */
    private final Map<SofaPosition, Sofa> sofas = new LinkedHashMap<>();
    /**
     * Maps every one of a sofa's four positions to that sofa, so at() can find the sofa from any
     * of its blocks.
     */
    private final Map<SofaPosition, Sofa> parts = new HashMap<>();
    final Set<SofaPosition> removing = new HashSet<>();
    SofaSeats seats;
    private SofaStore store;
    private NamespacedKey itemKey;
    private NamespacedKey recipeKey;
    /**
     * True only while protectionAllows is firing its synthetic place events.
     */
    boolean protectionProbe;
    private boolean ready;

    public SofasModule(LuckyGamePlugin owner) {
        super(owner, "sofas", "luckygame");
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        itemKey = key("sofa_item");
        recipeKey = key("sofa");
        store = new SofaStore(getDataFolder());
        try {
            // A load failure aborts enabling before seats, the listener, the command or the recipe
            // are set up, and the stored data is left as it was.
            for (Sofa sofa : store.load()) {
                index(sofa);
            }
        } catch (Exception failure) {
            throw new IllegalStateException("无法读取沙发数据；原文件保留。", failure);
        }
        seats = new SofaSeats(this);
        // Set before the listener is registered, so onDisable shuts seats down only once they
        // exist.
        ready = true;
        getServer().getPluginManager().registerEvents(new SofaListener(this), owner());
        getCommand("sofa").setExecutor(this);
        getCommand("sofa").setTabCompleter(this);
        if (getConfig().getBoolean("recipe.enabled", true)) {
            // The result is a single tagged sofa item, so crafted sofas pass isItem.
            ShapedRecipe recipe = new ShapedRecipe(recipeKey, createItem(1));
            recipe.shape("P P", "PPP", "S S");
            recipe.setIngredient('P', Material.CHERRY_PLANKS);
            recipe.setIngredient('S', Material.STICK);
            if (!Bukkit.addRecipe(recipe)) {
                throw new IllegalStateException("沙发配方注册失败");
            }
        }
        // Removes orphaned seat entities already present in every loaded world before the periodic
        // tick starts.
        for (var world : Bukkit.getWorlds()) {
            seats.cleanOrphans(world.getEntities());
        }
        Bukkit.getOnlinePlayers().forEach(this::discoverRecipe);
        // Runs seats.tick every 10 ticks, starting 10 ticks after enabling.
        Bukkit.getScheduler().runTaskTimer(owner(), seats::tick, 10L, 10L);
        getLogger().info("双人樱花木沙发已启用，已登记 " + sofas.size() + " 组沙发。");
    }

    @Override
    public void onDisable() {
        if (ready) {
            seats.shutdown();
        }
        ready = false;
    }

    public ItemStack createItem(int count) {
        ItemStack item = new ItemStack(Material.CHERRY_STAIRS, count);
        item.editMeta(meta -> {
            meta.displayName(Component.text("樱花木沙发", NamedTextColor.LIGHT_PURPLE)
                .decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                Component.text("双人座 · 靠背和两侧扶手", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false),
                Component.text("放在平地，横向预留 4 格；右键坐下，潜行起身。", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)));
            // This marker byte is what isItem checks; a plain cherry stair lacks it and is not
            // treated as a sofa.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
        });
        return item;
    }

    public boolean isItem(ItemStack item) {
        return item != null && item.getType() == Material.CHERRY_STAIRS
            && item.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE);
    }

    public Collection<Sofa> all() {
        return List.copyOf(sofas.values());
    }

    Sofa at(Block block) {
        return parts.get(SofaPosition.of(block));
    }

    boolean protectedBlock(Block block) {
        // A block counts as protected if it is part of a sofa or sits directly under one, so the
        // floor beneath a sofa cannot be removed.
        return at(block) != null || at(block.getRelative(org.bukkit.block.BlockFace.UP)) != null;
    }

    boolean allowed(Player player) {
        return player.hasPermission("luckygame.sofa.use") || player.hasPermission("luckygame.sofa.admin");
    }

    boolean manages(Player player, Sofa sofa) {
        return player.getUniqueId().equals(sofa.owner()) || player.hasPermission("luckygame.sofa.admin");
    }

    void discoverRecipe(Player player) {
        if (allowed(player) && Bukkit.getRecipe(recipeKey) != null) {
            player.discoverRecipe(recipeKey);
        }
    }

    private void index(Sofa sofa) {
        sofas.put(sofa.anchor(), sofa);
        sofa.parts().forEach(part -> parts.put(part, sofa));
    }

    boolean register(Sofa sofa) {
        // Refuses any sofa that shares even one position with a registered sofa.
        if (sofa.parts().stream().anyMatch(parts::containsKey)) {
            return false;
        }
        List<Sofa> next = new ArrayList<>(sofas.values());
        next.add(sofa);
        // Persist first; only after the new list is stored does the sofa enter the in-memory
        // indexes.
        if (!save(next)) {
            return false;
        }
        index(sofa);
        return true;
    }

    boolean forget(Sofa sofa) {
        List<Sofa> next = new ArrayList<>(sofas.values());
        // Returns false for a sofa that is not registered, without saving.
        if (!next.remove(sofa)) {
            return false;
        }
        if (!save(next)) {
            return false;
        }
        // The two-argument remove deletes an entry only if it still maps to this exact sofa.
        sofas.remove(sofa.anchor(), sofa);
        sofa.parts().forEach(part -> parts.remove(part, sofa));
        return true;
    }

    private boolean save(Collection<Sofa> next) {
        try {
            store.save(next);
            return true;
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "保存沙发数据失败；本次操作已取消。", failure);
            return false;
        }
    }

    static Block loadedBlock(SofaPosition position) {
        World world = Bukkit.getWorld(position.world());
        // The height range is min inclusive, max exclusive, and the chunk must already be loaded,
        // so no chunk is loaded by this check; x >> 4 floors toward negative infinity, so x = -1
        // gives chunk -1 and x = 33 gives chunk 2.
        if (world == null
            || position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()
            || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return null;
        }
        return world.getBlockAt(position.x(), position.y(), position.z());
    }

    Location center(SofaPosition position) {
        Block block = loadedBlock(position);
        return block == null ? null : block.getLocation().add(0.5, 0.5, 0.5);
    }

    boolean clearAbove(Sofa sofa) {
        // Both seats need two loaded air blocks above them, at heights 1 and 2.
        for (int slot = 0; slot < 2; slot++) {
            for (int height = 1; height <= 2; height++) {
                Block block = loadedBlock(sofa.seat(slot).offset(org.bukkit.block.BlockFace.UP, height));
                if (block == null || !block.getType().isAir()) {
                    return false;
                }
            }
        }
        return true;
    }

    boolean canPlace(Sofa sofa) {
        if (!clearAbove(sofa)) {
            return false;
        }
        for (SofaPosition part : sofa.parts()) {
            Block block = loadedBlock(part);
            Block floor = loadedBlock(part.offset(org.bukkit.block.BlockFace.DOWN, 1));
            // Every part must be loaded, unclaimed, standing on a loaded full solid floor, and
            // centred inside the world border.
            if (block == null || parts.containsKey(part) || floor == null
                || !safeFloor(floor)
                || !block.getWorld().getWorldBorder().isInside(block.getLocation().add(0.5, 0.0, 0.5))) {
                return false;
            }
            // Only the anchor may already hold a block; the other three positions must be air.
            if (!part.equals(sofa.anchor()) && !block.getType().isAir()) {
                return false;
            }
            // Rejects the spot if any living entity overlaps the block's centre within just under
            // half a block in each direction.
            if (!block.getWorld().getNearbyLivingEntities(
                block.getLocation().add(0.5, 0.5, 0.5), 0.49, 0.49, 0.49).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    BlockData data(Sofa sofa, int part) {
        // Parts 1 and 2 are the two stair seats; parts 0 and 3 are the open trapdoor arms, turned
        // to face opposite ways along the right axis.
        if (part == 1 || part == 2) {
            Stairs stairs = (Stairs) Material.CHERRY_STAIRS.createBlockData();
            stairs.setFacing(sofa.front().getOppositeFace());
            stairs.setHalf(Bisected.Half.BOTTOM);
            stairs.setShape(Stairs.Shape.STRAIGHT);
            return stairs;
        }
        TrapDoor arm = (TrapDoor) Material.CHERRY_TRAPDOOR.createBlockData();
        arm.setFacing(part == 0 ? sofa.right().getOppositeFace() : sofa.right());
        arm.setHalf(Bisected.Half.BOTTOM);
        arm.setOpen(true);
        return arm;
    }

    boolean intact(Sofa sofa) {
        if (!sofas.containsKey(sofa.anchor())) {
            return false;
        }
        for (int part = 0; part < 4; part++) {
            Block block = loadedBlock(sofa.parts().get(part));
            // Requires an exact block-data match for all four parts, so a rotated stair or a
            // closed trapdoor counts as broken.
            if (block == null || !block.getBlockData().equals(data(sofa, part))) {
                return false;
            }
        }
        return true;
    }

    boolean protectionAllows(Sofa sofa, BlockPlaceEvent original) {
        protectionProbe = true;
        try {
            // Temporarily place each remaining part and fire a place event so protection plugins can veto it.
            for (int part = 0; part < 4; part++) {
                // Part 1 is skipped; only parts 0, 2 and 3 are placed and checked here.
                if (part == 1) {
                    continue;
                }
                Block block = loadedBlock(sofa.parts().get(part));
                var before = block.getState();
                try {
                    // Physics is off so the temporary block does not update its neighbours; the
                    // event reuses the original player, hand and build permission.
                    block.setBlockData(data(sofa, part), false);
                    BlockPlaceEvent probe = new BlockPlaceEvent(
                        block,
                        before,
                        block.getRelative(org.bukkit.block.BlockFace.DOWN),
                        new ItemStack(block.getType()),
                        original.getPlayer(),
                        original.canBuild(),
                        original.getHand());
                    Bukkit.getPluginManager().callEvent(probe);
                    if (probe.isCancelled() || !probe.canBuild()) {
                        return false;
                    }
                } finally {
                    // Always restores the earlier block state, even when a listener cancels or
                    // throws, again without physics.
                    before.update(true, false);
                }
            }
            return true;
        } finally {
            // Resets the flag even if a listener throws.
            protectionProbe = false;
        }
    }

    boolean breakAllowed(Sofa sofa, BlockBreakEvent original) {
        protectionProbe = true;
        try {
            // The whole sofa goes with one break, so every other part is put to the listeners as a
            // break of its own; one they refuse (a wonder lever hangs on it) keeps the sofa.
            for (SofaPosition part : sofa.parts()) {
                Block block = loadedBlock(part);
                if (block == null || block.equals(original.getBlock())) {
                    continue;
                }
                BlockBreakEvent probe = new BlockBreakEvent(block, original.getPlayer());
                Bukkit.getPluginManager().callEvent(probe);
                if (probe.isCancelled()) {
                    return false;
                }
            }
            return true;
        } finally {
            protectionProbe = false;
        }
    }

    static boolean safeFloor(Block block) {
        // A floor must be solid, not liquid, not one of the listed hazard blocks, and full height
        // on top: its bounding box must reach within 0.001 of the next block, so a bottom slab,
        // topping out at 0.5, fails.
        return block.getType().isSolid()
            && !Set.of(Material.MAGMA_BLOCK, Material.CACTUS,
                Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.POWDER_SNOW)
                .contains(block.getType())
            && !block.isLiquid()
            && block.getBoundingBox().getMaxY() >= block.getY() + 0.999;
    }

    static boolean safeExit(Location location) {
        World world = location.getWorld();
        // Y must leave room for the floor block below and two blocks of headroom below the build
        // limit.
        if (world == null
            || location.getY() < world.getMinHeight() + 1
            || location.getY() + 2d >= world.getMaxHeight()
            || !world.getWorldBorder().isInside(location)) {
            return false;
        }
        int baseY = location.getBlockY();
        final double radius = 0.30;
        // Checks every column the player's 0.30-wide footprint touches; at x = 10.8 it spans
        // floor(10.5) = 10 to floor(11.1) = 11, so two columns along x.
        for (int x = (int) Math.floor(location.getX() - radius);
             x <= (int) Math.floor(location.getX() + radius); x++) {
            for (int z = (int) Math.floor(location.getZ() - radius);
                 z <= (int) Math.floor(location.getZ() + radius); z++) {
                // An unloaded column is treated as unsafe rather than loaded.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    return false;
                }
                // Feet and head blocks must be air and the block below must pass safeFloor.
                if (!world.getBlockAt(x, baseY, z).getType().isAir()
                    || !world.getBlockAt(x, baseY + 1, z).getType().isAir()
                    || !safeFloor(world.getBlockAt(x, baseY - 1, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments or just info, prints the help and the number of registered sofas.
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("info"))) {
            sender.sendMessage("樱花木双人沙发：右键坐下，潜行起身；横向预留 4 格平地。"
                + "配方：樱花木板 P，木棍 S：P P / PPP / S S。");
            sender.sendMessage("只有放置者或管理员能拆除，整组只掉落 1 个沙发。"
                + "已登记 " + sofas.size() + " 组。");
            return true;
        }
        if (args[0].equalsIgnoreCase("give") && args.length >= 2 && args.length <= 3) {
            if (!sender.hasPermission("luckygame.sofa.admin")) {
                sender.sendMessage("你没有发放沙发的权限。");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("该玩家当前不在线。");
                return true;
            }
            int amount;
            try {
                // The amount defaults to 1; non-numbers and values outside 1 to 64 get the same
                // message.
                amount = args.length == 3 ? Integer.parseInt(args[2]) : 1;
            } catch (NumberFormatException failure) {
                sender.sendMessage("数量必须为 1–64。");
                return true;
            }
            if (amount < 1 || amount > 64) {
                sender.sendMessage("数量必须为 1–64。");
                return true;
            }
            // Items that do not fit in the inventory are dropped at the player's feet.
            var leftovers = target.getInventory().addItem(createItem(amount));
            leftovers.values().forEach(item -> target.getWorld()
                .dropItemNaturally(target.getLocation(), item));
            sender.sendMessage("已给 " + target.getName() + " 发放 " + amount + " 个樱花木沙发。");
            return true;
        }
        // Any other argument pattern returns false, so Bukkit shows the command's usage text.
        return false;
    }

    @Override
    public List<String> onTabComplete(
        CommandSender sender, Command command, String alias, String[] args
    ) {
        // The first argument offers give only to admins; the second argument after give lists
        // online player names, again only for admins; anything else gets no suggestions.
        List<String> options = args.length == 1 ? sender.hasPermission("luckygame.sofa.admin")
            ? List.of("info", "give") : List.of("info")
            : args.length == 2 && args[0].equalsIgnoreCase("give")
            && sender.hasPermission("luckygame.sofa.admin")
            ? Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()
            : List.of();
        // Matching is case-insensitive prefix matching on the last argument; with no arguments the
        // empty prefix keeps every option.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)).toList();
    }
}
