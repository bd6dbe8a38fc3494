// Part of the stand-in for the Paper server: the data an item carries besides type and amount.
package org.bukkit.inventory.meta;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Damageable, Cloneable {
    private static final Set<String> CONTAINERS = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "DISPENSER", "DROPPER", "HOPPER");

    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();
    private NamespacedKey itemModel;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private ImmutableListMultimap<Attribute, AttributeModifier> modifiers;
    private boolean unbreakable;
    private int damage;
    private int maxDamage = -1;
    private CustomModelDataComponent modelData = new CustomModelDataComponent();
    private EquippableComponent equippable;

    // Stand-in only: fresh meta of the kind the material's items have.
    public static ItemMeta of(Material type) {
        var name = type.name();
        if (name.startsWith("LEATHER_")) return new LeatherArmorMeta();
        if (name.endsWith("BUNDLE")) return new BundleMeta();
        // Only these containers get BlockStateMeta here; on Paper, every item of a block with a
        // block entity, such as a furnace or a sign, gets one.
        if (name.endsWith("SHULKER_BOX") || CONTAINERS.contains(name)) return new BlockStateMeta(type);
        // Every other material gets plain meta here, while Paper has other kinds, such as
        // PotionMeta for potions and BookMeta for written books.
        return new ItemMeta();
    }

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public void addItemFlags(ItemFlag... added) { flags.addAll(Arrays.asList(added)); }
    public void removeItemFlags(ItemFlag... removed) { Arrays.asList(removed).forEach(flags::remove); }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) {
        this.modifiers = modifiers == null ? null : ImmutableListMultimap.copyOf(modifiers);
    }

    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        // Meta whose modifiers are all for other attributes gives null here, where Paper gives an
        // empty collection.
        return modifiers == null || !modifiers.containsKey(attribute) ? null : modifiers.get(attribute);
    }

    public CustomModelDataComponent getCustomModelDataComponent() { return modelData.copy(); }
    public void setCustomModelDataComponent(CustomModelDataComponent component) { modelData = component.copy(); }

    public EquippableComponent getEquippable() {
        return equippable == null ? new EquippableComponent() : equippable.copy();
    }

    public void setEquippable(EquippableComponent component) {
        equippable = component == null ? null : component.copy();
    }

    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public void setMaxDamage(Integer maxDamage) { this.maxDamage = maxDamage == null ? -1 : maxDamage; }

    @Override
    public ItemMeta clone() {
        try {
            var copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    // Stand-in only: byte form used by item serialization and equality.
    public void write(DataOutput out) throws IOException {
        ItemData.writeText(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (var line : lore) ItemData.writeText(out, line);
        data.write(out);
        ItemData.writeKey(out, itemModel);
        out.writeInt(flags.size());
        for (var flag : flags) ItemData.writeConstant(out, flag);
        out.writeInt(modifiers == null ? -1 : modifiers.size());
        if (modifiers != null) {
            for (var entry : modifiers.entries()) {
                var modifier = entry.getValue();
                ItemData.writeConstant(out, entry.getKey());
                ItemData.writeKey(out, modifier.getKey());
                out.writeDouble(modifier.getAmount());
                ItemData.writeConstant(out, modifier.getOperation());
                ItemData.writeConstant(out, modifier.getSlotGroup());
            }
        }
        out.writeBoolean(unbreakable);
        out.writeInt(damage);
        out.writeInt(maxDamage);
        modelData.write(out);
        out.writeBoolean(equippable != null);
        if (equippable != null) equippable.write(out);
        writeMore(out);
    }

    public static ItemMeta read(Material type, DataInput in) throws IOException {
        var meta = of(type);
        meta.displayName = ItemData.readText(in);
        int lines = in.readInt();
        if (lines >= 0) {
            var lore = new ArrayList<Component>();
            for (int line = 0; line < lines; line++) lore.add(ItemData.readText(in));
            meta.lore = List.copyOf(lore);
        }
        meta.data = PersistentDataContainer.read(in);
        meta.itemModel = ItemData.readKey(in);
        for (int count = in.readInt(); count > 0; count--) meta.flags.add(ItemData.readConstant(in, ItemFlag.class));
        int count = in.readInt();
        if (count >= 0) {
            var modifiers = ImmutableListMultimap.<Attribute, AttributeModifier>builder();
            for (; count > 0; count--) {
                modifiers.put(ItemData.readConstant(in, Attribute.class), new AttributeModifier(ItemData.readKey(in), in.readDouble(),
                        ItemData.readConstant(in, AttributeModifier.Operation.class), ItemData.readConstant(in, EquipmentSlotGroup.class)));
            }
            meta.modifiers = modifiers.build();
        }
        meta.unbreakable = in.readBoolean();
        meta.damage = in.readInt();
        meta.maxDamage = in.readInt();
        meta.modelData = CustomModelDataComponent.read(in);
        if (in.readBoolean()) meta.equippable = EquippableComponent.read(in);
        meta.readMore(in);
        return meta;
    }

    protected void writeMore(DataOutput out) throws IOException {}

    protected void readMore(DataInput in) throws IOException {}

    private byte[] bytes() {
        var buffer = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(buffer));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return buffer.toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Arrays.equals(bytes(), meta.bytes());
    }

    @Override public int hashCode() { return Arrays.hashCode(bytes()); }
}
