// Part of the stand-in for the Paper server: slot groups an attribute modifier applies in.
package org.bukkit.inventory;

public enum EquipmentSlotGroup { CHEST }
