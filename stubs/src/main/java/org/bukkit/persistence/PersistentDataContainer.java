// Part of the stand-in for the Paper server: persistent data on items, entities and blocks.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemData;

public class PersistentDataContainer implements PersistentDataContainerView {
    private record Value(NamespacedKey key, PersistentDataType<?, ?> type, Object value) {}

    private final Map<String, Value> values = new TreeMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored here and reads back as null; Paper throws
        // IllegalArgumentException for a null value.
        values.put(key.toString(), new Value(key, type, type.type.cast(value)));
    }

    @Override
    public boolean has(NamespacedKey key, PersistentDataType<?, ?> type) {
        var stored = values.get(key.toString());
        return stored != null && stored.type == type;
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        var stored = values.get(key.toString());
        if (stored == null) return null;
        if (stored.type != type) throw new IllegalArgumentException("The value of " + key + " has another type");
        return type.type.cast(stored.value);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    // Stand-in only: a separate copy (values are immutable).
    public PersistentDataContainer copy() {
        var copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    // Stand-in only: byte form used by item serialization.
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (var value : values.values()) {
            ItemData.writeKey(out, value.key);
            out.writeByte(value.type.id);
            switch (value.value) {
                case Byte b -> out.writeByte(b);
                case Integer i -> out.writeInt(i);
                default -> out.writeUTF((String) value.value);
            }
        }
    }

    public static PersistentDataContainer read(DataInput in) throws IOException {
        var data = new PersistentDataContainer();
        for (int count = in.readInt(); count > 0; count--) {
            var key = ItemData.readKey(in);
            var type = PersistentDataType.ALL[in.readByte()];
            Object value = type == PersistentDataType.BYTE ? (Object) in.readByte()
                    : type == PersistentDataType.INTEGER ? (Object) in.readInt() : in.readUTF();
            data.values.put(key.toString(), new Value(key, type, value));
        }
        return data;
    }
}
