// Part of the stand-in for the Paper server: how ray traces treat fluids (here: never hit).
package org.bukkit;

public enum FluidCollisionMode { NEVER }
