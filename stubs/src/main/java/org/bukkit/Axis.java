// Part of the stand-in for the Paper server: block axes.
package org.bukkit;

public enum Axis { X, Y, Z }
