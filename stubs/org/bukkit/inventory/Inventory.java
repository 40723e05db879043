// Stand-in for Bukkit's Inventory: numbered slots, each holding a stack or null.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
	private final InventoryHolder holder;
	private final ItemStack[] slots;
	private final String title;
	private final InventoryType type;

	public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
		this.holder = holder;
		this.slots = new ItemStack[size];
		this.title = title;
		this.type = type;
	}

	public int getSize() {
		return slots.length;
	}

	public ItemStack getItem(int slot) {
		return slots[slot];
	}

	public void setItem(int slot, ItemStack item) {
		slots[slot] = item;
	}

	public ItemStack[] getContents() {
		return slots.clone();
	}

	/** The first empty slot, or -1. */
	public int firstEmpty() {
		for (int i = 0; i < slots.length; i++)
			if (slots[i] == null)
				return i;
		return -1;
	}

	/** True when a slot holds a stack of the same type, meta and amount. */
	public boolean contains(ItemStack item) {
		for (ItemStack slot : slots)
			if (slot != null && slot.equals(item))
				return true;
		return false;
	}

	/** Each stack goes onto a similar stack that has room, else into the first empty slot, as a copy. */
	public void addItem(ItemStack... items) {
		for (ItemStack item : items) {
			int target = firstEmpty();
			for (int i = slots.length - 1; i >= 0; i--)
				if (slots[i] != null && slots[i].isSimilar(item) && slots[i].getAmount() + item.getAmount() <= 64)
					target = i;
			if (target >= 0 && slots[target] != null)
				slots[target].setAmount(slots[target].getAmount() + item.getAmount());
			else if (target >= 0)
				slots[target] = new ItemStack(item);
		}
	}

	/** Takes away, from the similar stacks, up to the amount of each stack given. */
	public void removeItem(ItemStack... items) {
		for (ItemStack item : items) {
			int left = item.getAmount();
			for (int i = 0; i < slots.length && left > 0; i++)
				if (slots[i] != null && slots[i].isSimilar(item)) {
					int taken = Math.min(left, slots[i].getAmount());
					left -= taken;
					slots[i].setAmount(slots[i].getAmount() - taken);
					if (slots[i].getAmount() == 0)
						slots[i] = null;
				}
		}
	}

	public InventoryHolder getHolder() {
		return holder;
	}

	public String getTitle() {
		return title;
	}

	public InventoryType getType() {
		return type;
	}
}
