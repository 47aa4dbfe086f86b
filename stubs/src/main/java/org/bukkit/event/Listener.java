/* Stand-in for the Paper API (stubs/, see README): marks a class whose @EventHandler methods receive events. */
package org.bukkit.event;

public interface Listener {
}
