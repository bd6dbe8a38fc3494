/*
 * Builder items carry their whole state in persistent data: write stores a Load under
 * plugin-namespaced keys and rebuilds the name and lore from it, and read turns an item back into
 * a Load, or null when it is not a valid builder. Callers change a builder by reading it, making a
 * new Load with the record's copy methods and writing that back. Ammunition is a clay ball marked
 * with a byte flag, which isAmmunition checks.
 */
package world.our.minecraft.housebuilder;

import io.papermc.paper.persistence.PersistentDataContainerView;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import world.our.minecraft.luckygame.LuckyGamePlugin;

/** Creates and reads house builder and ammunition items, keeping their state in persistent data. */
final class BuilderItems {
    /**
     * The most rounds a builder holds: read rejects an item storing more, and the lore shows
     * rounds as n/64.
     */
    static final int CAPACITY = 64;
    static final Material BUILDER = Material.CARROT_ON_A_STICK;
    static final Material AMMO = Material.CLAY_BALL;
    /**
     * The model keys use the fixed ourworld namespace, while the data keys below are namespaced to
     * the plugin.
     */
    private static final NamespacedKey BUILDER_MODEL =
            new NamespacedKey("ourworld", "house_builder");
    static final NamespacedKey AMMO_MODEL = new NamespacedKey("ourworld", "building_round");

    private final NamespacedKey identity;
    private final NamespacedKey rounds;
    private final NamespacedKey grass;
    private final NamespacedKey burst;
    private final NamespacedKey ammunition;
    private final NamespacedKey houseStyle;

    BuilderItems(LuckyGamePlugin plugin) {
        this.identity = new NamespacedKey(plugin, "house_builder_id");
        this.rounds = new NamespacedKey(plugin, "building_rounds");
        this.grass = new NamespacedKey(plugin, "building_grass");
        this.burst = new NamespacedKey(plugin, "building_burst");
        this.ammunition = new NamespacedKey(plugin, "building_round");
        this.houseStyle = new NamespacedKey(plugin, "building_house_style");
    }

    /**
     * An immutable snapshot of one builder, and each with method returns a copy with one field
     * replaced. Record equality compares all five fields, and place relies on that.
     */
    record Load(UUID id, int rounds, boolean grass, boolean burst, HouseStyle style) {
        Load withRounds(int amount) { return new Load(id, amount, grass, burst, style); }
        Load withGrass(boolean loaded) { return new Load(id, rounds, loaded, burst, style); }
        Load withBurst(boolean selected) { return new Load(id, rounds, grass, selected, style); }
        Load withStyle(HouseStyle selected) { return new Load(id, rounds, grass, burst, selected); }
        /**
         * Uses one round and clears grass only when this shot used it: 5 rounds with grass becomes
         * 4 without grass after spent(true), and 4 still with grass after spent(false).
         */
        Load spent(boolean usedGrass) {
            return new Load(id, rounds - 1, grass && !usedGrass, burst, style);
        }
    }

    /**
     * A random id gives each builder its own identity. It starts with no rounds, no grass, single
     * shot and the CLASSIC style.
     */
    ItemStack builder() {
        return write(new ItemStack(BUILDER), new Load(UUID.randomUUID(), 0, false, false,
                HouseStyle.CLASSIC));
    }

    Load read(ItemStack item) {
        // Other materials and stacks of more than one are never read as builders.
        if (item == null || item.getType() != BUILDER || item.getAmount() != 1) return null;
        PersistentDataContainerView data = item.getPersistentDataContainer();
        String id = data.get(identity, PersistentDataType.STRING);
        if (id == null) return null;
        // A malformed UUID, or a value stored under another data type, raises
        // IllegalArgumentException, and the catch turns that into null.
        try {
            // A missing round count reads as zero, and a stored count outside 0 to 64 makes the
            // item unreadable.
            int amount = data.getOrDefault(rounds, PersistentDataType.INTEGER, 0);
            if (amount < 0 || amount > CAPACITY) return null;
            return new Load(UUID.fromString(id), amount, flag(data.get(grass, PersistentDataType.BYTE)),
                    flag(data.get(burst, PersistentDataType.BYTE)),
                    HouseStyle.fromId(data.get(houseStyle, PersistentDataType.STRING)));
        } catch (IllegalArgumentException invalidId) {
            return null;
        }
    }

    ItemStack write(ItemStack original, Load load) {
        // Works on a clone, so the given stack stays unchanged and the caller must use the
        // returned one.
        ItemStack item = original.clone();
        item.editMeta(meta -> {
            PersistentDataContainer data = meta.getPersistentDataContainer();
            // Every key is rewritten, so the result holds exactly the given Load. Booleans are
            // stored as bytes 1 or 0, matching flag.
            data.set(identity, PersistentDataType.STRING, load.id().toString());
            data.set(rounds, PersistentDataType.INTEGER, load.rounds());
            data.set(grass, PersistentDataType.BYTE, (byte) (load.grass() ? 1 : 0));
            data.set(burst, PersistentDataType.BYTE, (byte) (load.burst() ? 1 : 0));
            data.set(houseStyle, PersistentDataType.STRING, load.style().id);
            meta.setItemModel(BUILDER_MODEL);
            meta.displayName(text("造屋机枪", NamedTextColor.GREEN));
            // The lore is rebuilt from the Load each time. The first line gives the fire mode, the
            // rounds such as 12/64, and a grass note only when grass is loaded.
            meta.lore(List.of(
                    text((load.burst() ? "连发" : "单发") + " · 建造弹 "
                            + load.rounds() + "/" + CAPACITY
                            + (load.grass() ? " · 已装草块" : ""),
                            NamedTextColor.YELLOW),
                    text("图纸 · " + load.style().numberedTitle() + " " + load.style().footprint(),
                            NamedTextColor.GREEN),
                    text("对空气左键装弹或选图纸 · 对地面左键盖房 · 右键摆放",
                            NamedTextColor.GRAY)));
        });
        return item;
    }

    ItemStack ammunition(int amount) {
        ItemStack item = new ItemStack(AMMO, amount);
        item.editMeta(meta -> {
            meta.setItemModel(AMMO_MODEL);
            meta.displayName(text("建造弹", NamedTextColor.GREEN));
            meta.lore(List.of(text("一格大 · 前圆后平", NamedTextColor.GRAY)));
            // This flag, not the material alone, is what marks real ammunition.
            meta.getPersistentDataContainer().set(ammunition, PersistentDataType.BYTE, (byte) 1);
        });
        return item;
    }

    boolean isAmmunition(ItemStack item) {
        // Needs the clay ball material, a positive amount and a flag byte of exactly 1, so plain
        // clay balls never count.
        return item != null && item.getType() == AMMO && item.getAmount() > 0
                && flag(item.getPersistentDataContainer().get(ammunition, PersistentDataType.BYTE));
    }

    static Component text(String text, NamedTextColor color) {
        // Item names and lore show in italics by default, so italics are turned off here.
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    private static boolean flag(Byte value) {
        // A missing value reads as false, and only exactly 1 counts as true.
        return value != null && value == 1;
    }
}
