/*
 * Wires up the password door feature. Enabling creates and loads the registry, registers the
 * listener and the passworddoor command, adds the crafting recipe, closes loaded doors and starts
 * a timer that closes expired open doors. Disabling closes doors and saves the registry. The door
 * item is an iron door marked in its persistent data, which is how isDoorItem tells it apart from
 * ordinary iron doors.
 */
package world.our.minecraft.passworddoor;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import world.our.minecraft.luckygame.FeatureModule;
import world.our.minecraft.luckygame.LuckyGamePlugin;

public final class PasswordDoorModule extends FeatureModule {
    private DoorRegistry registry;
    private NamespacedKey doorItemKey;
    private NamespacedKey recipeKey;

    public PasswordDoorModule(LuckyGamePlugin owner) {
        super(owner, "password-door", "passworddoor");
    }

    @Override
    public void onEnable() {
        // The keys must exist before the listener or the recipe calls createDoorItem or
        // isDoorItem.
        doorItemKey = key("password_door_item");
        recipeKey = key("password_door_recipe");
        registry = new DoorRegistry(this);
        registry.load();
        PasswordDoorListener listener = new PasswordDoorListener(this, registry);
        getServer().getPluginManager().registerEvents(listener, owner());
        PasswordDoorCommand command = new PasswordDoorCommand(registry, listener);
        // Enabling fails if the command is not declared for the plugin.
        Objects.requireNonNull(getCommand("passworddoor")).setExecutor(command);
        Objects.requireNonNull(getCommand("passworddoor")).setTabCompleter(command);
        registerRecipe();
        Bukkit.getOnlinePlayers().forEach(this::showRecipe);
        // Loaded doors start closed once the module is enabled.
        registry.closeAllLoaded();
        // Both the initial delay and the period are 10 ticks, which is every half second at 20
        // ticks per second.
        Bukkit.getScheduler().runTaskTimer(owner(), registry::closeExpired, 10L, 10L);
        getLogger().info("密码门已启用，已加载 " + registry.all().size() + " 扇门");
    }

    @Override
    public void onDisable() {
        if (registry != null) {
            registry.closeAllLoaded();
            registry.save();
        }
    }

    ItemStack createDoorItem() {
        ItemStack item = new ItemStack(Material.IRON_DOOR);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("密码门", NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text("放下后右键设置或输入密码", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        // The value 1 is never read; isDoorItem checks only that the key is present with the BYTE
        // type.
        meta.getPersistentDataContainer().set(doorItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    boolean isDoorItem(ItemStack item) {
        // The hasItemMeta check comes first, so plain iron doors are rejected before getItemMeta
        // is called.
        return item.getType() == Material.IRON_DOOR && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(doorItemKey, PersistentDataType.BYTE);
    }

    void showRecipe(Player player) { player.discoverRecipe(recipeKey); }

    private void registerRecipe() {
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, createDoorItem());
        // Six iron blocks in two columns of three make one door item.
        recipe.shape("II", "II", "II");
        recipe.setIngredient('I', Material.IRON_BLOCK);
        getServer().addRecipe(recipe);
    }
}
