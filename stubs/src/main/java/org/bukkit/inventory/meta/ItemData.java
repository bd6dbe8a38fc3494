// Part of the stand-in for the Paper server: byte helpers shared by item serialization.
package org.bukkit.inventory.meta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class ItemData {
    private ItemData() {}

    public static void writeText(DataOutput out, Component text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) out.writeUTF(GsonComponentSerializer.gson().serialize(text));
    }

    public static Component readText(DataInput in) throws IOException {
        return in.readBoolean() ? GsonComponentSerializer.gson().deserialize(in.readUTF()) : null;
    }

    public static void writeKey(DataOutput out, NamespacedKey key) throws IOException {
        out.writeUTF(key == null ? "" : key.toString());
    }

    public static NamespacedKey readKey(DataInput in) throws IOException {
        var parts = in.readUTF().split(":", 2);
        return parts.length < 2 ? null : new NamespacedKey(parts[0], parts[1]);
    }

    // Empty slots (null or air) are written as -1.
    public static void writeItem(DataOutput out, ItemStack item) throws IOException {
        if (item == null || item.isEmpty()) {
            out.writeInt(-1);
            return;
        }
        var bytes = item.serializeAsBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static ItemStack readItem(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) return null;
        var bytes = new byte[length];
        in.readFully(bytes);
        return ItemStack.deserializeBytes(bytes);
    }

    public static void writeConstant(DataOutput out, Enum<?> constant) throws IOException {
        out.writeUTF(constant.name());
    }

    public static <T extends Enum<T>> T readConstant(DataInput in, Class<T> type) throws IOException {
        return Enum.valueOf(type, in.readUTF());
    }
}
