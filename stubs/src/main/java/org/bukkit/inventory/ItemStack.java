// Part of the stand-in for the Paper server: a stack of items with its meta.
package org.bukkit.inventory;

import io.papermc.paper.persistence.PersistentDataContainerView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(ItemMeta.of(type)); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? ItemMeta.of(type) : meta.clone();
    }

    /**
     * Always stores a copy of the meta and returns true, unlike Paper, which returns false when
     * the meta cannot be applied to the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        var edited = getItemMeta();
        if (edited == null) return false;
        editor.accept(edited);
        return setItemMeta(edited);
    }

    public void lore(List<? extends Component> lore) { editMeta(edited -> edited.lore(lore)); }

    public PersistentDataContainerView getPersistentDataContainer() {
        var current = getItemMeta();
        return current == null ? new PersistentDataContainer() : current.getPersistentDataContainer();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack item && amount == item.amount && isSimilar(item);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    @Override
    public ItemStack clone() {
        try {
            var copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", meta" : "") + "}"; }

    /**
     * Writes the material name, the amount, a meta flag and then the meta through
     * DataOutputStream, unlike Paper, which writes compressed NBT tagged with a data version, so
     * only deserializeBytes here reads these bytes back.
     */
    public byte[] serializeAsBytes() {
        var buffer = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(buffer)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(hasItemMeta());
            if (hasItemMeta()) meta.write(out);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return buffer.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            var item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) item.meta = ItemMeta.read(item.type, in);
            if (in.available() != 0) throw new IOException("Trailing bytes after the item");
            return item;
        } catch (IOException failure) {
            throw new IllegalArgumentException("Not a serialized item", failure);
        }
    }
}
