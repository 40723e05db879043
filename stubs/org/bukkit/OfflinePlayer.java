// Stand-in for Bukkit's OfflinePlayer.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
	/** The online player, or null. */
	Player getPlayer();

	UUID getUniqueId();

	String getName();
}
