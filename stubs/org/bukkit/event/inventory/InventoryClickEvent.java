// Stand-in for Bukkit's InventoryClickEvent: a click on a slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
	private final ItemStack currentItem;

	public InventoryClickEvent(Inventory inventory, HumanEntity whoClicked, ItemStack currentItem) {
		super(inventory, whoClicked);
		this.currentItem = currentItem;
	}

	public HumanEntity getWhoClicked() {
		return player;
	}

	public ItemStack getCurrentItem() {
		return currentItem;
	}
}
