// Part of the stand-in for the Paper server: entity attributes.
package org.bukkit.attribute;

public enum Attribute { ARMOR, ARMOR_TOUGHNESS }
