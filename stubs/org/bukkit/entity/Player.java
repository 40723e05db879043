// Stand-in for Bukkit's Player: what it is told is printed as "[to NAME] text".
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

public class Player extends HumanEntity implements OfflinePlayer {

	public Player(Server server, String name) {
		super(server, name);
	}

	/** The online player, or null while this one is not online. */
	public Player getPlayer() {
		return server.getPlayer(getUniqueId());
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + getName() + "] " + message);
	}

	@Override
	public EntityType getType() {
		return EntityType.PLAYER;
	}
}
