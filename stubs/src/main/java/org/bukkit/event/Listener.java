// Part of the stand-in for the Paper server: marker for classes holding event handlers.
package org.bukkit.event;

public interface Listener {
}
