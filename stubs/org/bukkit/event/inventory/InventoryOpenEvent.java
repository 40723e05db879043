// Stand-in for Bukkit's InventoryOpenEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

/**
 * Built from an Inventory, unlike Bukkit, which takes an InventoryView.
 */
public class InventoryOpenEvent extends InventoryEvent {

	public InventoryOpenEvent(Inventory inventory, HumanEntity player) {
		super(inventory, player);
	}

	public HumanEntity getPlayer() {
		return player;
	}
}
