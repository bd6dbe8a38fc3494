/*
 * Drives the backpack through the shared plugin test harness. A backpack crafted from wool and
 * iron blocks is worn, damaged and repaired. It is then given to anvil, smithing and grindstone
 * events. Finally an old chestplate that carries only the backpack tag is upgraded on join. Events
 * are fired through call, and the helpers read the first armour modifier and the Damageable damage
 * straight from the item meta.
 */
package world.our.minecraft.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareResultEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.PluginTest;

/** Job 10: durability, repair, anvil/smithing/grindstone and upgrading on join. */
class BackpackDurabilityJobTest extends PluginTest {
    /**
     * Wool in the four corners and iron blocks in the other five cells; craft returns null when no
     * recipe matches.
     */
    private ItemStack craftBackpack(Player player) {
        return craft(player, grid("WIW/III/WIW", 'W', Material.WHITE_WOOL, 'I', Material.IRON_BLOCK));
    }

    /**
     * Reads only the first ARMOR modifier and throws if there is none, so it is used only on
     * backpacks.
     */
    private static double armour(ItemStack item) {
        return item.getItemMeta().getAttributeModifiers(Attribute.ARMOR).iterator().next().getAmount();
    }

    private static int damage(ItemStack item) {
        return ((Damageable) item.getItemMeta()).getDamage();
    }

    private ItemStack worn(Player player) {
        return player.getInventory().getChestplate();
    }

    @Test
    void damageWearsItOutAndTheRepairRecipeRestoresIt() {
        Player ann = join("Ann");
        ann.getInventory().setChestplate(craftBackpack(ann));
        // The damage event comes back cancelled, yet the wear is still written to the item: 100
        // damage leaves armour at 7.
        assertTrue(call(new PlayerItemDamageEvent(ann, worn(ann), 100)).isCancelled());
        assertEquals(100, damage(worn(ann)));
        assertEquals(7, armour(worn(ann)));
        // A further 1000 damage stops at 384 instead of reaching 1100, and armour and toughness
        // fall to 0 while the item stays worn.
        call(new PlayerItemDamageEvent(ann, worn(ann), 1000));
        assertEquals(384, damage(worn(ann)));
        assertEquals(0, armour(worn(ann)));
        assertEquals(0, worn(ann).getItemMeta().getAttributeModifiers(Attribute.ARMOR_TOUGHNESS).iterator().next().getAmount());

        // Stores 3 diamonds in the first slot so the test can show that repairing keeps the
        // contents.
        server.dispatchCommand(ann, "bp");
        ann.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        ann.closeInventory();
        // The repair recipe is the worn backpack surrounded by eight iron blocks; it resets damage
        // to 0 and armour to 7.
        ItemStack repaired = craft(ann, grid("III/IBI/III", 'I', Material.IRON_BLOCK, 'B', worn(ann)));
        assertEquals(0, damage(repaired));
        assertEquals(7, armour(repaired));
        ann.getInventory().setChestplate(repaired);
        server.dispatchCommand(ann, "bp");
        assertEquals(new ItemStack(Material.DIAMOND, 3), ann.getOpenInventory().getTopInventory().getItem(0));

        // An undamaged backpack and a plain leather chestplate are both refused by the repair
        // recipe.
        assertNull(craft(ann, grid("III/IBI/III", 'I', Material.IRON_BLOCK, 'B', repaired)));
        assertNull(craft(ann, grid("III/IBI/III", 'I', Material.IRON_BLOCK, 'B', Material.LEATHER_CHESTPLATE)));
    }

    @Test
    void anvilSmithingAndGrindstoneGiveNothingForIt() {
        ItemStack backpack = craftBackpack(join("Ann"));
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        bundle.editMeta(meta -> ((BundleMeta) meta).addItem(backpack));
        ItemStack plain = new ItemStack(Material.LEATHER_CHESTPLATE);
        // Each input goes into slot 0 of a 3-slot table with plain as the proposed result; the
        // result is cleared for a backpack and for a bundle holding one, and kept for the plain
        // chestplate.
        for (ItemStack input : new ItemStack[]{backpack, bundle, plain}) {
            Inventory table = new Inventory(null, 3, Component.text("table"));
            table.setItem(0, input);
            for (PrepareResultEvent event : List.of(new PrepareAnvilEvent(table, plain),
                    new PrepareSmithingEvent(table, plain), new PrepareGrindstoneEvent(table, plain))) {
                assertEquals(input == plain ? plain : null, call(event).getResult());
            }
        }
    }

    @Test
    void joiningUpgradesOldBackpacksAndShowsTheRecipes() {
        Player ann = join("Ann");
        assertTrue(ann.hasDiscoveredRecipe(new NamespacedKey("wearablebackpacks", "backpack")));
        assertTrue(ann.hasDiscoveredRecipe(new NamespacedKey("wearablebackpacks", "repair_backpack")));
        ItemStack old = new ItemStack(Material.LEATHER_CHESTPLATE);
        // The byte tag alone marks an old backpack; a second join event gives it armour 7 and the
        // same lore as a freshly crafted backpack.
        old.editMeta(meta -> meta.getPersistentDataContainer()
                .set(new NamespacedKey("wearablebackpacks", "backpack"), PersistentDataType.BYTE, (byte) 1));
        ann.getInventory().setItem(0, old);
        call(new PlayerJoinEvent(ann));

        assertEquals(7, armour(ann.getInventory().getItem(0)));
        assertEquals(craftBackpack(ann).getItemMeta().lore(), ann.getInventory().getItem(0).getItemMeta().lore());
    }
}
