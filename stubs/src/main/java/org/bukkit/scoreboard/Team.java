// Part of the stand-in for the Paper server: a scoreboard team of entry names.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

public class Team {
    private final Set<String> entries = new HashSet<>();
    private boolean friendlyFire = true;

    public void addEntry(String entry) { entries.add(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public boolean allowFriendlyFire() { return friendlyFire; }
    public void setAllowFriendlyFire(boolean allowed) { friendlyFire = allowed; }
}
