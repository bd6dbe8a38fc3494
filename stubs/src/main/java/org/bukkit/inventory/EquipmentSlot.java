// Part of the stand-in for the Paper server: equipment slots of a living entity.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, CHEST }
