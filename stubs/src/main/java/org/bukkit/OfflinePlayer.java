/* Stand-in for the Paper API (stubs/, see README): a player known to the server by name. */
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
