/*
 * Builds the backpack feature at enable time in a fixed order: item helper, a file store in the
 * module's "backpacks" folder, the session manager, then the two recipes. Only after both recipes
 * are accepted does it register the listener and start the manager's timer. Players already online
 * at that point get their carried backpacks upgraded and both recipes unlocked. A store folder
 * that cannot be created, or a recipe the server rejects, throws out of onEnable. /backpack opens
 * whichever backpack the manager finds on the sender.
 */
package world.our.minecraft.backpacks;

import java.io.File;
import java.io.IOException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

/** Wires up the wearable backpacks: items, file store, sessions, recipes, listener and /backpack. */
public final class WearableBackpacksModule extends FeatureModule {
    /**
     * Assigned only in onEnable, so they stay null if enabling throws first; onDisable checks
     * manager for that reason.
     */
    private BackpackItems items;
    private BackpackManager manager;
    private BackpackRecipes recipes;

    public WearableBackpacksModule(LuckyGamePlugin owner) {
        super(owner, "wearable-backpacks", "wearablebackpacks");
    }

    @Override
    public void onEnable() {
        items = new BackpackItems(this);
        BackpackStore store;
        // The store constructor creates its folder, so an IOException here aborts enabling instead
        // of leaving a manager with no usable store.
        try {
            store = new BackpackStore(new File(getDataFolder(), "backpacks").toPath());
        } catch (IOException failure) {
            throw new IllegalStateException("无法创建背包数据目录", failure);
        }
        manager = new BackpackManager(this, items, store);
        recipes = new BackpackRecipes(this, items);
        // addRecipe returns false when the server refuses a recipe; with the short-circuit, a
        // refused creation recipe means repair is never attempted.
        if (!getServer().addRecipe(recipes.creation()) || !getServer().addRecipe(recipes.repair())) {
            throw new IllegalStateException("背包配方注册失败");
        }
        getServer().getPluginManager().registerEvents(new BackpackListener(this, items, manager, recipes), owner());
        // Every second, closes sessions whose backpack left the player and retries failed saves.
        getServer().getScheduler().runTaskTimer(owner(), manager::tick, 20L, 20L);
        // Same steps the listener's handlers are expected to cover for later joins, applied here
        // to players who are already online.
        for (Player player : getServer().getOnlinePlayers()) {
            upgradeInventory(player);
            discover(player);
        }
        getLogger().info("旅行背包已启用。");
    }

    @Override
    public void onDisable() {
        if (manager != null) {
            manager.shutdown();
        }
    }

    /**
     * items.upgrade reports whether it changed the stack; only those slots are written back with
     * setItem, and unchanged slots are left alone.
     */
    void upgradeInventory(Player player) {
        var inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (items.upgrade(contents[slot])) {
                inventory.setItem(slot, contents[slot]);
            }
        }
    }

    void discover(Player player) {
        player.discoverRecipe(recipes.creationKey);
        player.discoverRecipe(recipes.repairKey);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even for non-players keeps the server from printing the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("该命令只能由玩家使用。");
            return true;
        }
        int slot = manager.find(player);
        // A negative slot means find located no equipped or held backpack.
        if (slot < 0) {
            BackpackManager.message(player, "请装备或手持一个背包。");
            return true;
        }
        manager.open(player, slot);
        return true;
    }
}
