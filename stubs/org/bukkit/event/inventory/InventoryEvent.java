// Stand-in for Bukkit's InventoryEvent: an event about the inventory open in front of a player.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
	private final Inventory inventory;
	protected final HumanEntity player;

	protected InventoryEvent(Inventory inventory, HumanEntity player) {
		this.inventory = inventory;
		this.player = player;
	}

	public Inventory getInventory() {
		return inventory;
	}
}
