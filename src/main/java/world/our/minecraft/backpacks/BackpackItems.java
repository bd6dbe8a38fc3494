/*
 * Builds and maintains the backpack item: a marked leather chestplate whose durability, armor
 * modifiers, model flag, lore and equip rules are all rewritten together by configure from a
 * single damage value. create, upgrade, wear and repaired each go through configure, which also
 * stamps format version 2, so upgrade can tell items already in the current format from older
 * ones. Identity rests on a byte marker in the persistent data container, with an optional UUID
 * string stored separately by assign. containsBackpack walks bundles and block-state containers so
 * callers can reject a backpack hidden inside another item.
 */
package world.our.minecraft.backpacks;

import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Container;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;

import world.our.minecraft.luckygame.FeatureModule;

public final class BackpackItems {
    /**
     * Used both as the item model and as the equipped model in configure.
     */
    public static final NamespacedKey MODEL = new NamespacedKey("ourworld", "backpack");
    public static final NamespacedKey VISUAL_MODEL = new NamespacedKey("ourworld", "backpack_visual");

    private final NamespacedKey marker;
    private final NamespacedKey idKey;
    private final NamespacedKey versionKey;
    /**
     * Fixed keys mean each configure call replaces the same two modifiers rather than stacking new
     * ones.
     */
    private final NamespacedKey armorKey = new NamespacedKey("ourworld", "backpack_armor");
    private final NamespacedKey toughnessKey = new NamespacedKey("ourworld", "backpack_toughness");

    /**
     * The marker, id and version keys come from the feature module, while the two armor keys use a
     * fixed namespace.
     */
    public BackpackItems(FeatureModule plugin) {
        marker = plugin.key("backpack");
        idKey = plugin.key("backpack_id");
        versionKey = plugin.key("backpack_version");
    }

    public ItemStack create() {
        var item = new ItemStack(Material.LEATHER_CHESTPLATE);
        var meta = (LeatherArmorMeta) item.getItemMeta();

        meta.displayName(Component.text("旅行背包", NamedTextColor.GOLD));
        meta.setColor(Color.fromRGB(0x805333));
        meta.addItemFlags(ItemFlag.HIDE_DYE);
        // isBackpack recognises only this marker, so it must be set before the item is handed out.
        meta.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
        // A new backpack starts at zero damage, and this call also writes the version stamp.
        configure(meta, 0);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns true only when the item was rewritten. Items at version 2 or later keep their damage
     * and only have an outdated second lore line swapped for the current opening hint. Anything
     * older is reconfigured at zero damage, which clears earlier wear on such items.
     */
    public boolean upgrade(ItemStack item) {
        if (!isBackpack(item)) {
            return false;
        }

        var meta = (LeatherArmorMeta) item.getItemMeta();
        var version = meta.getPersistentDataContainer().get(versionKey, PersistentDataType.INTEGER);
        if (version != null && version >= 2) {
            var lore = meta.lore();
            // Only an exact match of the old hint text is replaced; any other second line is left
            // untouched and false is returned.
            if (lore != null && lore.size() > 1 && lore.get(1).equals(Component.text("装备到胸甲槽，手持右键或 /bp 打开", NamedTextColor.GRAY))) {
                var updated = new ArrayList<>(lore);
                updated.set(1, openingHint());
                meta.lore(updated);
                item.setItemMeta(meta);
                return true;
            }
            return false;
        }

        configure(meta, 0);
        item.setItemMeta(meta);
        return true;
    }

    /**
     * Broken means damage has reached the cap, e.g. 384 of 384. Such an item still counts as a
     * backpack; configure only zeroes its armor.
     */
    public boolean broken(ItemStack item) {
        return isBackpack(item) && ((Damageable) item.getItemMeta()).getDamage() >= BackpackDurability.MAX;
    }

    public boolean damaged(ItemStack item) {
        return isBackpack(item) && ((Damageable) item.getItemMeta()).getDamage() > 0;
    }

    /**
     * upgrade runs first so an older item reaches the current format before damage is added, and
     * the meta is then re-read so the upgraded state is used. Example: damage 380 plus 10 is
     * capped at 384, which makes the item broken.
     */
    public void wear(ItemStack item, int amount) {
        upgrade(item);
        var meta = (LeatherArmorMeta) item.getItemMeta();
        var damage = BackpackDurability.wornDamage(((Damageable) meta).getDamage(), amount);

        configure(meta, damage);
        item.setItemMeta(meta);
    }

    /**
     * Works on a clone, so the original stack is not changed; the copy gets zero damage and full
     * armor again.
     */
    public ItemStack repaired(ItemStack original) {
        var repaired = original.clone();
        var meta = (LeatherArmorMeta) repaired.getItemMeta();

        configure(meta, 0);
        repaired.setItemMeta(meta);
        return repaired;
    }

    /**
     * Every state-dependent field is derived from damage here, so callers never set armor, flags
     * or lore separately. At or above the cap, armor and toughness drop to 0, the model flag
     * becomes true, the lore line turns red and damage on hurt is switched off.
     */
    private void configure(LeatherArmorMeta meta, int damage) {
        var broken = damage >= BackpackDurability.MAX;
        meta.setUnbreakable(false);
        meta.removeItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES);

        var durability = (Damageable) meta;
        durability.setMaxDamage(BackpackDurability.MAX);
        durability.setDamage(damage);

        // setAttributeModifiers replaces the whole map, so only these two chest-slot modifiers
        // remain.
        meta.setAttributeModifiers(ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attribute.ARMOR, new AttributeModifier(armorKey, broken ? 0 : BackpackDurability.ARMOR, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST))
                .put(Attribute.ARMOR_TOUGHNESS, new AttributeModifier(toughnessKey, broken ? 0 : BackpackDurability.TOUGHNESS, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST))
                .build());
        var modelData = meta.getCustomModelDataComponent();
        // The single model flag carries the broken state, so item models can switch on it.
        modelData.setFlags(List.of(broken));
        meta.setCustomModelDataComponent(modelData);

        meta.lore(List.of(
                Component.text("100 格容量 · 两页各 50 格", NamedTextColor.GRAY),
                openingHint(),
                Component.text(broken ? "耐久耗尽 · 防御暂停，储物仍可用" : "防御 7 点 · 盔甲韧性 1 点", broken ? NamedTextColor.RED : NamedTextColor.GRAY),
                Component.text("耐久 " + (BackpackDurability.MAX - damage) + "/" + BackpackDurability.MAX, NamedTextColor.GRAY),
                Component.text("工作台中央放背包，周围 8 个铁块修复", NamedTextColor.GRAY)));
        meta.setItemModel(MODEL);

        var equipment = meta.getEquippable();
        equipment.setSlot(EquipmentSlot.CHEST);
        equipment.setModel(MODEL);
        equipment.setAllowedEntities(EntityType.PLAYER);
        // Once broken, hits stop wearing the item further.
        equipment.setDamageOnHurt(!broken);
        equipment.setDispensable(false);
        equipment.setSwappable(false);
        meta.setEquippable(equipment);

        // upgrade checks for version 2 to skip a full reconfiguration.
        meta.getPersistentDataContainer().set(versionKey, PersistentDataType.INTEGER, 2);
    }

    private Component openingHint() {
        return Component.text("物品栏右键胸甲槽背包 · 蹲下＋切换主副手键", NamedTextColor.GRAY);
    }

    /**
     * Requires a leather chestplate with meta and marker byte 1. Comparing through
     * Byte.valueOf(...).equals means a missing marker (null) just yields false.
     */
    public boolean isBackpack(ItemStack item) {
        if (empty(item) || item.getType() != Material.LEATHER_CHESTPLATE || !item.hasItemMeta()) {
            return false;
        }
        return Byte.valueOf((byte) 1).equals(item.getItemMeta().getPersistentDataContainer().get(marker, PersistentDataType.BYTE));
    }

    /**
     * Null means either not a backpack or no id assigned yet. A stored string that is not a valid
     * UUID makes UUID.fromString throw.
     */
    public UUID id(ItemStack item) {
        if (!isBackpack(item)) {
            return null;
        }
        var text = item.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        return text == null ? null : UUID.fromString(text);
    }

    /**
     * Does not check isBackpack; any earlier id on the item is overwritten.
     */
    public void assign(ItemStack item, UUID id) {
        var meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
        item.setItemMeta(meta);
    }

    public boolean containsBackpack(ItemStack item) {
        return containsBackpack(item, 0);
    }

    /**
     * Recurses through bundle contents and block-state containers, adding one to depth per level.
     * Example: a backpack in a bundle inside a shulker box is found at depth 2. Block-state meta
     * without a container, and any other meta, yield false.
     */
    private boolean containsBackpack(ItemStack item, int depth) {
        if (empty(item)) {
            return false;
        }
        if (isBackpack(item)) {
            return true;
        }
        if (!item.hasItemMeta()) {
            return false;
        }

        // Beyond the nesting limit a container is treated as holding a backpack.
        var meta = item.getItemMeta();
        if (meta instanceof BundleMeta bundle) {
            // At depth 16 the bundle counts as holding a backpack even if it is empty.
            return depth >= 16 || bundle.getItems().stream().anyMatch(nested -> containsBackpack(nested, depth + 1));
        }
        if (meta instanceof BlockStateMeta block && block.getBlockState() instanceof Container container) {
            if (depth >= 16) {
                return true;
            }
            for (var nested : container.getInventory().getContents()) {
                if (containsBackpack(nested, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null, air and zero or negative stack sizes all count as empty.
     */
    public static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
