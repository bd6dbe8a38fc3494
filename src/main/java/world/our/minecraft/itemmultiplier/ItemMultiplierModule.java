/*
 * Sets up the item multiplier: a dispenser item tagged in its persistent data, a crafting recipe
 * for that item, a registry of placed machines, an event listener, a command and a repeating
 * processor task. The order in onEnable matters. The keys come first because createMachineItem and
 * the listener read them. The registry loads before the listener and chunk recovery use it. The
 * recipe is built before settings exist, so its item lore falls back to the config value.
 * reloadPlugin rebuilds the settings and restarts the processor, and onDisable cancels the
 * processor and saves the registry.
 */
package world.our.minecraft.itemmultiplier;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class ItemMultiplierModule extends FeatureModule {
    public ItemMultiplierModule(LuckyGamePlugin owner) {
        super(owner, "item-multiplier", "itemmultiplier");
    }

    /**
     * Italic is switched off because custom item names otherwise render in italics.
     */
    private static final Component MACHINE_NAME = Component.text("物品增倍器", NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false);

    /**
     * The four keys are null until onEnable assigns them.
     */
    private NamespacedKey machineItemKey;
    private NamespacedKey machineBlockKey;
    private NamespacedKey outputItemKey;
    private NamespacedKey recipeKey;
    private MachineRegistry registry;
    private MachineListener listener;
    private MultiplierSettings settings;
    private BukkitTask processorTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        machineItemKey = key("machine_item");
        machineBlockKey = key("machine_block");
        outputItemKey = key("machine_output");
        recipeKey = key("machine_recipe");
        registry = new MachineRegistry(this);
        // Loads the saved machine locations before anything queries or adds to the registry.
        registry.load();
        listener = new MachineListener(this, registry);
        getServer().getPluginManager().registerEvents(listener, owner());

        ItemMultiplierCommand command = new ItemMultiplierCommand(this);
        // Fails enabling with an exception if getCommand returns null, rather than running without
        // the command.
        Objects.requireNonNull(getCommand("itemmultiplier")).setExecutor(command);
        Objects.requireNonNull(getCommand("itemmultiplier")).setTabCompleter(command);

        // Runs before reloadPlugin, so the recipe result's lore reads the multiplier through
        // settingsMultiplierOrDefault.
        registerRecipe();
        recoverLoadedMachines();
        // Also starts the processor. settings must be set before the log line below reads
        // settings.multiplier().
        reloadPlugin();
        Bukkit.getOnlinePlayers().forEach(player -> player.discoverRecipe(recipeKey));
        getLogger().info("物品增倍器已启用：×" + settings.multiplier() + "，已登记 " + registry.size() + " 台");
    }

    @Override
    public void onDisable() {
        // Both fields are null if onEnable never reached them, hence the checks.
        if (processorTask != null) {
            processorTask.cancel();
        }
        if (registry != null) {
            registry.save();
        }
    }

    void reloadPlugin() {
        reloadConfig();
        settings = MultiplierSettings.from(this);
        // The old task is cancelled before a new one is scheduled, so repeated reloads leave only
        // one processor running.
        if (processorTask != null) {
            processorTask.cancel();
        }
        // runTaskTimer waits one period before the first run and then repeats; a period of 20
        // ticks runs about once per second.
        processorTask = new MachineProcessor(this, registry)
                .runTaskTimer(owner(), settings.scanPeriodTicks(), settings.scanPeriodTicks());
    }

    ItemStack createMachineItem() {
        ItemStack item = new ItemStack(Material.DISPENSER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(MACHINE_NAME);
        meta.lore(List.of(
                Component.text("背面投入，正面吐出", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.text("当前倍率 ×" + settingsMultiplierOrDefault(), NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false)
        ));
        // Only the marker's presence is checked, by isMachineItem; the value 1 carries no meaning.
        meta.getPersistentDataContainer().set(machineItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    boolean isMachineItem(ItemStack item) {
        // A renamed plain dispenser fails because the persistent-data marker is required, not the
        // display name.
        return item.getType() == Material.DISPENSER
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(machineItemKey, PersistentDataType.BYTE);
    }

    boolean isMachine(Block block) {
        // Checks the block key written on placement, which is separate from the item key.
        return block.getState() instanceof Dispenser dispenser
                && dispenser.getPersistentDataContainer().has(machineBlockKey, PersistentDataType.BYTE);
    }

    Component machineName() {
        return MACHINE_NAME;
    }

    NamespacedKey machineBlockKey() {
        return machineBlockKey;
    }

    NamespacedKey outputItemKey() {
        return outputItemKey;
    }

    MultiplierSettings settings() {
        return settings;
    }

    int machineCount() {
        return registry.size();
    }

    void showRecipeTo(Player player) {
        player.discoverRecipe(recipeKey);
    }

    private int settingsMultiplierOrDefault() {
        // Before settings are built, this reads multiplier from the config, with 2 as the default.
        return settings == null ? getConfig().getInt("multiplier", 2) : settings.multiplier();
    }

    private void registerRecipe() {
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, createMachineItem());
        // A 3×3 grid: obsidian in both outer columns (six) and a diamond in each middle slot
        // (three).
        recipe.shape("ODO", "ODO", "ODO");
        recipe.setIngredient('O', Material.OBSIDIAN);
        recipe.setIngredient('D', Material.DIAMOND);
        getServer().addRecipe(recipe);
    }

    /**
     * Scans the chunks already loaded at enable time. Chunks loaded later are handled by the
     * listener's chunk-load handler. The registry is saved once, and only if something was added.
     */
    private void recoverLoadedMachines() {
        boolean changed = false;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                changed |= listener.recoverMachines(List.of(chunk.getTileEntities()));
            }
        }
        if (changed) {
            registry.save();
        }
    }
}
