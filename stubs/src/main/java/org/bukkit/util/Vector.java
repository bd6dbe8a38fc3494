// Part of the stand-in for the Paper server: a mutable 3D vector.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector other) {
        x += other.x; y += other.y; z += other.z;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x; y -= other.y; z -= other.z;
        return this;
    }

    public Vector multiply(double factor) {
        x *= factor; y *= factor; z *= factor;
        return this;
    }

    public Vector crossProduct(Vector o) {
        double nx = y * o.z - z * o.y, ny = z * o.x - x * o.z, nz = x * o.y - y * o.x;
        x = nx; y = ny; z = nz;
        return this;
    }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    /**
     * This stub returns a zero-length vector unchanged, whereas Bukkit divides by the zero length
     * and gives NaN components.
     */
    public Vector normalize() {
        double length = length();
        return length == 0 ? this : multiply(1 / length);
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    /**
     * Unlike Bukkit's epsilon comparison, this is exact.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
