// Stand-in for Bukkit's ItemStack: a type, an amount and a meta; getItemMeta gives a copy and setItemMeta
// stores one.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
	private final Material type;
	private int amount;
	private ItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	/** By old numeric id; an unknown id gives a stack of no type, as in old Bukkit. */
	public ItemStack(int type) {
		this(Material.getMaterial(type));
	}

	public ItemStack(ItemStack stack) {
		this(stack.type, stack.amount);
		setItemMeta(stack.meta);
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public boolean hasItemMeta() {
		return meta != null;
	}

	public ItemMeta getItemMeta() {
		return meta == null ? new ItemMeta() : new ItemMeta(meta);
	}

	public void setItemMeta(ItemMeta meta) {
		this.meta = meta == null ? null : new ItemMeta(meta);
	}

	/** Same type and meta, whatever the amount. */
	public boolean isSimilar(ItemStack other) {
		return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ItemStack && isSimilar((ItemStack) other) && amount == ((ItemStack) other).amount;
	}

	@Override
	public int hashCode() {
		return String.valueOf(type).hashCode() * 31 + amount;
	}

	/**
	 * Unlike Bukkit's ItemStack{STONE x 2} form, this prints as 2 STONE, followed by the name and
	 * the lore.
	 */
	@Override
	public String toString() {
		ItemMeta shown = getItemMeta();
		return amount + " " + type + (shown.hasDisplayName() ? " \"" + shown.getDisplayName() + "\"" : "")
				+ (shown.getLore() != null ? " " + shown.getLore() : "");
	}

	/**
	 * Always writes the amount, with flat name and lore keys; Bukkit omits an amount of 1 and
	 * nests a meta object.
	 */
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", String.valueOf(type));
		map.put("amount", amount);
		if (meta != null && meta.hasDisplayName())
			map.put("name", meta.getDisplayName());
		if (meta != null && meta.getLore() != null)
			map.put("lore", meta.getLore());
		return map;
	}

	/**
	 * A map without an amount throws here; Bukkit defaults it to 1.
	 */
	@SuppressWarnings("unchecked")
	public static ItemStack deserialize(Map<?, ?> map) {
		ItemStack stack = new ItemStack(Material.getMaterial(String.valueOf(map.get("type"))), ((Number) map.get("amount")).intValue());
		if (map.containsKey("name") || map.containsKey("lore")) {
			ItemMeta meta = new ItemMeta();
			meta.setDisplayName((String) map.get("name"));
			meta.setLore((List<String>) map.get("lore"));
			stack.setItemMeta(meta);
		}
		return stack;
	}
}
