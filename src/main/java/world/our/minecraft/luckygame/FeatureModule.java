/*
 * The base of the eight feature modules that LuckyGamePlugin starts. Each module has an id, which
 * names its data folder under the plugin's folder and its bundled default config, and a namespace
 * for its keys and recipes; the six merged modules keep their old plugin's namespace so items made
 * before the merge keep working. Commands, scheduler, server and logger are the owner's. A module
 * is also the executor and tab completer that bind hands to its commands.
 */
package world.our.minecraft.luckygame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Recipe;

public abstract class FeatureModule implements CommandExecutor, TabCompleter {
    private final LuckyGamePlugin owner;
    private final String id;
    private final String namespace;
    private FileConfiguration config;

    protected FeatureModule(LuckyGamePlugin owner, String id, String namespace) {
        this.owner = owner;
        this.id = id;
        this.namespace = namespace;
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public LuckyGamePlugin owner() {
        return owner;
    }

    public String id() {
        return id;
    }

    public NamespacedKey key(String name) {
        return new NamespacedKey(namespace, name);
    }

    public File getDataFolder() {
        return new File(owner.getDataFolder(), id);
    }

    public Server getServer() {
        return owner.getServer();
    }

    public Logger getLogger() {
        return owner.getLogger();
    }

    public PluginCommand getCommand(String name) {
        return owner.getCommand(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }

    /**
     * Copies the bundled id/config.yml into the data folder only when no config is there yet.
     */
    public void saveDefaultConfig() {
        File target = new File(getDataFolder(), "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream bundled = owner.getResource(id + "/config.yml")) {
            if (bundled == null) {
                throw new IllegalStateException("缺少内置配置：" + id + "/config.yml");
            }
            Files.createDirectories(getDataFolder().toPath());
            Files.copy(bundled, target.toPath());
        } catch (IOException failure) {
            throw new IllegalStateException("无法写出默认配置：" + target, failure);
        }
    }

    /**
     * Removes every keyed recipe in this module's namespace; runs on stop even when onDisable
     * failed.
     */
    public void removeRecipes() {
        List<NamespacedKey> keys = new ArrayList<>();
        for (Iterator<Recipe> recipes = getServer().recipeIterator(); recipes.hasNext(); ) {
            if (recipes.next() instanceof Keyed keyed && keyed.getKey().getNamespace().equals(namespace)) {
                keys.add(keyed.getKey());
            }
        }
        keys.forEach(getServer()::removeRecipe);
    }

    /**
     * Throws, so LuckyGamePlugin's startup catch logs the failure and disables the plugin.
     */
    protected void failStartup() {
        throw new IllegalStateException(id + " 启动失败");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
