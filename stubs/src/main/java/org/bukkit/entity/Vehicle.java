// Part of the stand-in for the Paper server: a rideable non-living entity (minecart).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Vehicle extends Entity {
    public Vehicle(World world, Location location) { super(world, location, EntityType.MINECART); }
}
