// Stand-in for Bukkit's Material: a few materials with their old numeric ids.
package org.bukkit;

public enum Material {
	AIR(0), CHEST(54), ENDER_CHEST(130), DIAMOND(264);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	/** The exact constant name, or null. */
	public static Material getMaterial(String name) {
		for (Material material : values())
			if (material.name().equals(name))
				return material;
		return null;
	}

	public static Material getMaterial(int id) {
		for (Material material : values())
			if (material.id == id)
				return material;
		return null;
	}
}
