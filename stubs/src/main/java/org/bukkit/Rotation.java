// Part of the stand-in for the Paper server: item frame rotations.
package org.bukkit;

public enum Rotation { NONE, CLOCKWISE, FLIPPED, COUNTER_CLOCKWISE }
