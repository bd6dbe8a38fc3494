// Part of the stand-in for the Paper server: sounds.
package org.bukkit;

public enum Sound { BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_AMETHYST_BLOCK_HIT }
