/*
 * Starts the eight feature modules as one plugin and refuses to run if any of the six legacy
 * standalone plugins is also loaded. On enable it builds the module list, copies each legacy data
 * folder into the matching module's folder, binds two commands to their modules, and then enables
 * the modules in list order. Each module is recorded in `started` before its `onEnable` runs, so
 * shutdown covers exactly the modules whose start was attempted, in reverse order. Any exception
 * during startup is logged and disables the plugin.
 */
package world.our.minecraft.luckygame;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import world.our.minecraft.backpacks.WearableBackpacksModule;
import world.our.minecraft.expandedcrafting.ExpandedCraftingModule;
import world.our.minecraft.housebuilder.HouseBuilderModule;
import world.our.minecraft.itemmultiplier.ItemMultiplierModule;
import world.our.minecraft.laserguard.LaserGuardModule;
import world.our.minecraft.passworddoor.PasswordDoorModule;
import world.our.minecraft.sofas.SofasModule;
import world.our.minecraft.wonderlever.WonderLeverModule;

public final class LuckyGamePlugin extends JavaPlugin {
    /**
     * The order matters: LEGACY[i] must name the same feature as modules.get(i) for the first six
     * modules, because migration pairs them by index.
     */
    private static final String[] LEGACY = {"ItemMultiplier", "LaserGuard", "PasswordDoor", "ExpandedCrafting",
            "WearableBackpacks", "WonderLever"};
    private final List<FeatureModule> modules = new ArrayList<>();
    /**
     * Only modules whose onEnable was attempted, in start order, so onDisable can stop them in
     * reverse.
     */
    private final List<FeatureModule> started = new ArrayList<>();

    @Override
    public void onEnable() {
        for (String name : LEGACY) {
            // A single legacy plugin still being loaded stops startup before any module is created
            // or any data is imported.
            if (getServer().getPluginManager().getPlugin(name) != null) {
                getLogger().severe("请停服移除旧 " + name + " JAR／Compose 挂载后再启动 LuckyGame；禁止同时加载。");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }
        // Clearing first stops a second enable on the same instance from adding every module
        // twice.
        modules.clear();
        modules.addAll(List.of(
                new ItemMultiplierModule(this),
                new LaserGuardModule(this),
                new PasswordDoorModule(this),
                new ExpandedCraftingModule(this),
                new WearableBackpacksModule(this),
                new WonderLeverModule(this),
                new SofasModule(this),
                new HouseBuilderModule(this)));
        try {
            // The first modules line up with LEGACY, so each legacy data folder maps to the module at the same index.
            for (int i = 0; i < LEGACY.length; i++) {
                FeatureModule module = modules.get(i);
                // The source folder sits next to this plugin's data folder and is named after the
                // legacy plugin; the call returns true only when it actually imported something.
                if (LegacyMigration.importIfAbsent(getDataFolder().toPath().getParent().resolve(LEGACY[i]),
                        module.getDataFolder().toPath())) {
                    getLogger().info("已导入 " + LEGACY[i] + " → LuckyGame/" + module.id());
                }
            }
            // Indices 4 and 5 are the backpack and wonder lever modules; requireNonNull throws if
            // the command is not declared, and the catch below turns that into a disabled plugin.
            bind("backpack", modules.get(4));
            bind("wonderlever", modules.get(5));
            for (FeatureModule module : modules) {
                // Adding before onEnable means a module that throws partway through still gets
                // onDisable and removeRecipes.
                started.add(module);
                module.onEnable();
            }
            getLogger().info("LuckyGame " + getPluginMeta().getVersion()
                    + " 已启用，六项功能统一加载；双人沙发与造屋机枪同步启用，共八项功能。");
        } catch (Exception failure) {
            getLogger().log(Level.SEVERE, "LuckyGame 启动失败；请保留旧数据并检查日志。", failure);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void bind(String name, FeatureModule module) {
        PluginCommand command = Objects.requireNonNull(getCommand(name));
        command.setExecutor(module);
        command.setTabCompleter(module);
    }

    /**
     * Returns the first module whose id matches; an unknown id throws NoSuchElementException
     * instead of returning null.
     */
    public FeatureModule feature(String id) {
        return modules.stream().filter(module -> module.id().equals(id)).findFirst().orElseThrow();
    }

    @Override
    public void onDisable() {
        // The finally block removes recipes even when saving throws, and a failure is only logged,
        // so the remaining modules are still stopped.
        for (int i = started.size() - 1; i >= 0; i--) {
            try { started.get(i).onDisable(); }
            catch (Exception failure) { getLogger().log(Level.SEVERE, "保存 " + started.get(i).id() + " 失败", failure); }
            finally { started.get(i).removeRecipes(); }
        }
        started.clear();
        // Cancelling tasks after the modules stop also catches tasks they scheduled while shutting
        // down.
        getServer().getScheduler().cancelTasks(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage("LuckyGame " + getPluginMeta().getVersion()
                + "：物品增倍器、激光器、密码门、扩展合成、旅行背包、彩虹拉杆、樱花木沙发、造屋机枪。");
        sender.sendMessage("命令：/im、/laser、/pd、/bp、/wl、/sofa、/housebuilder；八项功能和资源包统一版本。");
        return true;
    }
}
