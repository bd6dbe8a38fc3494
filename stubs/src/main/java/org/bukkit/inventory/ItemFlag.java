// Part of the stand-in for the Paper server: item tooltip flags.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DYE
}
