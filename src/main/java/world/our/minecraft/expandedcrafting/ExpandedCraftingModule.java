/*
 * Loads shaped recipes from the module's config.yml, registers them with the server, and makes
 * them known to players who are online or join later; on disable it hides and removes them again.
 * Every definition is built and its key checked before any recipe is added. The keys of recipes
 * that were added are kept in registeredKeys, which discovery and onDisable both read.
 */
package world.our.minecraft.expandedcrafting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ShapedRecipe;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class ExpandedCraftingModule extends FeatureModule implements Listener {
    public ExpandedCraftingModule(LuckyGamePlugin owner) {
        super(owner, "expanded-crafting", "expandedcrafting");
    }

    /**
     * Insertion-ordered keys of the recipes this module added. Filled only in the add loop and
     * emptied on disable.
     */
    private final Set<NamespacedKey> registeredKeys = new LinkedHashSet<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            YamlConfiguration config = new YamlConfiguration();
            // Reads the file from the data folder into a new YamlConfiguration, so parse errors
            // surface here as exceptions instead of an empty config.
            config.load(new File(getDataFolder(), "config.yml"));

            List<ShapedRecipe> recipes = new ArrayList<>();
            for (RecipeDefinition definition : RecipeDefinition.readAll(config)) {
                NamespacedKey key = key(definition.id());
                // Throws on a key the server already knows, so an existing recipe is never
                // replaced. Because this runs for all definitions first, a clash stops startup
                // before anything is added.
                if (getServer().getRecipe(key) != null) {
                    throw new IllegalArgumentException("配方键已存在：" + key);
                }
                recipes.add(definition.createRecipe(key));
            }
            for (ShapedRecipe recipe : recipes) {
                // A false return from addRecipe is treated as failure. Keys are recorded only
                // after a successful add.
                if (!getServer().addRecipe(recipe, true)) {
                    throw new IllegalStateException("无法注册配方：" + recipe.getKey());
                }
                registeredKeys.add(recipe.getKey());
            }
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException | IllegalStateException exception) {
            getLogger().log(Level.SEVERE, "扩展合成加载失败，请检查 config.yml", exception);
            failStartup();
            return;
        }
        // The listener is registered only after loading succeeds, so joining players discover the
        // final key set.
        getServer().getPluginManager().registerEvents(this, owner());
        getServer().getOnlinePlayers().forEach(this::discoverRecipes);
        getLogger().info("扩展合成已启用，已注册 " + registeredKeys.size() + " 个配方");
    }

    @Override
    public void onDisable() {
        for (NamespacedKey key : registeredKeys) {
            // Each key is undiscovered for online players before the recipe itself is removed from
            // the server.
            getServer().getOnlinePlayers().forEach(player -> player.undiscoverRecipe(key));
            getServer().removeRecipe(key);
        }
        registeredKeys.clear();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        discoverRecipes(event.getPlayer());
    }

    private void discoverRecipes(Player player) {
        player.discoverRecipes(registeredKeys);
    }
}
