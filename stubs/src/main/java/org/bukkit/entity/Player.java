/* Stand-in for the Paper API (stubs/, see README): an online player with its connection address. */
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
    InetSocketAddress getAddress();
}
