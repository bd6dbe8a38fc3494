// Part of the stand-in for the Paper server: kinds of inventories and views.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING, WORKBENCH }
