// Part of the stand-in for the Paper server: keys of mob brain memories.
package org.bukkit.entity.memory;

import org.bukkit.Location;

public final class MemoryKey<T> {
    public static final MemoryKey<Location> HOME = new MemoryKey<>();
    public static final MemoryKey<Long> LAST_WOKEN = new MemoryKey<>();

    private MemoryKey() {}
}
