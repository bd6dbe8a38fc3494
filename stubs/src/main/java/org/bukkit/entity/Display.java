// Part of the stand-in for the Paper server: a display entity (block display).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Display extends Entity {
    public Display(World world, Location location) { super(world, location, EntityType.BLOCK_DISPLAY); }
}
