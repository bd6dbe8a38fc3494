/*
 * Checks the expanded crafting module against its config. The configured saddle and name tag
 * recipes are registered, discovered by online players and craftable. Disabling the plugin
 * unregisters and undiscovers them, and a restart brings them back. assertRefused writes a bad
 * config and restarts. It then expects the plugin to be disabled, the failure and its reason
 * logged, and no recipes left on the server.
 */
package world.our.minecraft.expandedcrafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.PluginTest;

class ExpandedCraftingJobTest extends PluginTest {
    private static final NamespacedKey SADDLE = new NamespacedKey("expandedcrafting", "saddle");
    private static final NamespacedKey NAME_TAG = new NamespacedKey("expandedcrafting", "name_tag");

    @Test
    void configRecipesAreRegisteredDiscoveredCraftableAndRemovedOnStop() {
        Player player = join("Alex");
        assertTrue(player.hasDiscoveredRecipe(SADDLE));
        assertTrue(player.hasDiscoveredRecipe(NAME_TAG));
        // A shaped grid with spaces as empty cells; the same array is crafted again after the
        // disable to show that it no longer matches.
        ItemStack[] saddle = grid("LLL/L L/I I", 'L', Material.LEATHER, 'I', Material.IRON_INGOT);
        assertEquals(new ItemStack(Material.SADDLE), craft(player, saddle));
        assertEquals(new ItemStack(Material.NAME_TAG), craft(player, grid("  S/ P /P  ", 'S', Material.STRING, 'P', Material.PAPER)));

        // Disabling has to remove the recipe from the server and from the player's discovered set.
        server.getPluginManager().disablePlugin(plugin);

        assertNull(server.getRecipe(SADDLE));
        assertNull(craft(player, saddle));
        assertFalse(player.hasDiscoveredRecipe(SADDLE));
        restart();
        assertTrue(player.hasDiscoveredRecipe(SADDLE), "players online at start see the recipes too");
    }

    @Test
    void brokenConfigIsLoggedAndStopsStartup() throws Exception {
        // One config names an unknown material and the other has rows of unequal length ("LL"
        // against "L").
        assertRefused("""
                recipes:
                  bad:
                    result: {material: NOT_A_THING}
                    shape: ["L"]
                    ingredients: {L: LEATHER}
                """, "未知或不可用的物品材料：NOT_A_THING");
        assertRefused("""
                recipes:
                  bad:
                    result: {material: SADDLE}
                    shape: ["LL", "L"]
                    ingredients: {L: LEATHER}
                """, "各行长度必须相同");
    }

    private void assertRefused(String config, String reason) throws Exception {
        Path file = root.resolve("plugins/LuckyGame/expanded-crafting/config.yml");
        Files.writeString(file, config);
        // Counts the existing log lines first so that only lines from this restart are searched.
        int logged = server.log().size();

        restart();

        assertFalse(plugin.isEnabled());
        assertTrue(server.log().subList(logged, server.log().size()).stream()
                .anyMatch(line -> line.contains("扩展合成加载失败") && line.contains(reason)), reason);
        // A refused startup leaves no recipe registered at all.
        assertFalse(server.recipeIterator().hasNext());
    }
}
