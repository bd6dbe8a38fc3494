// Part of the stand-in for the Paper server: player game modes.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
