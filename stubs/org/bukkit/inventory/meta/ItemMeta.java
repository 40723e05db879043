// Stand-in for Bukkit's ItemMeta: a display name and a lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain class here; Bukkit's ItemMeta is an interface, made by its item factory.
 */
public class ItemMeta {
	private String displayName;
	private List<String> lore;

	public ItemMeta() {
	}

	public ItemMeta(ItemMeta meta) {
		this.displayName = meta.displayName;
		setLore(meta.lore);
	}

	public boolean hasDisplayName() {
		return displayName != null;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<String> getLore() {
		return lore == null ? null : new ArrayList<String>(lore);
	}

	public void setLore(List<String> lore) {
		this.lore = lore == null ? null : new ArrayList<String>(lore);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ItemMeta && String.valueOf(displayName).equals(String.valueOf(((ItemMeta) other).displayName))
				&& String.valueOf(lore).equals(String.valueOf(((ItemMeta) other).lore));
	}

	@Override
	public int hashCode() {
		return String.valueOf(displayName).hashCode();
	}
}
