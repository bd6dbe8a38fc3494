// Part of the stand-in for the Paper server: base of all events.
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }
}
