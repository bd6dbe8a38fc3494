// Part of the stand-in for the Paper server: the value types of persistent data.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(0, Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(1, Integer.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(2, String.class);
    static final PersistentDataType<?, ?>[] ALL = {BYTE, INTEGER, STRING};

    final int id;
    final Class<C> type;

    private PersistentDataType(int id, Class<C> type) {
        this.id = id;
        this.type = type;
    }
}
