// Part of the stand-in for the Paper server: things identified by a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
