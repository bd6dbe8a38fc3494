// Part of the stand-in for the Paper server: entity poses.
package org.bukkit.entity;

public enum Pose { STANDING, SLEEPING }
