// Part of the stand-in for the Paper server: an armor stand (used as an invisible seat).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class ArmorStand extends LivingEntity {
    private boolean visible = true, marker, basePlate = true;

    public ArmorStand(World world, Location location) { super(world, location, EntityType.ARMOR_STAND); }

    public void setVisible(boolean visible) { this.visible = visible; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }

    // A marker has no box.
    @Override
    public BoundingBox getBoundingBox() {
        Location at = getLocation();
        return marker ? new BoundingBox(at.getX(), at.getY(), at.getZ(), at.getX(), at.getY(), at.getZ()) : super.getBoundingBox();
    }
}
