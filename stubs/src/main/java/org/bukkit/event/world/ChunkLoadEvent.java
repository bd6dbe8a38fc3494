// Part of the stand-in for the Paper server: a chunk has been loaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkLoadEvent extends ChunkEvent {
    public ChunkLoadEvent(Chunk chunk) { super(chunk); }
}
