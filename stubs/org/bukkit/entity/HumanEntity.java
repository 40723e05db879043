// Stand-in for Bukkit's HumanEntity: name, UUID, world, game mode, operator status and permission grants, a
// 36-slot inventory with a held slot, and the inventory open in front of it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public abstract class HumanEntity implements Entity, CommandSender, InventoryHolder {
	protected final Server server;
	private final String name;
	private final UUID id;
	private final Inventory inventory = new Inventory(this, 36, "Inventory", InventoryType.PLAYER);
	private final Set<String> grants = new HashSet<String>();
	private World world = new World("world");
	private GameMode gameMode = GameMode.SURVIVAL;
	private boolean op;
	private int heldSlot;
	private Inventory open;

	/** The UUID comes from the name, as on a server in offline mode, so it is the same on every join. */
	protected HumanEntity(Server server, String name) {
		this.server = server;
		this.name = name;
		this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return id;
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	/** The held stack, or air. */
	public ItemStack getItemInHand() {
		ItemStack held = inventory.getItem(heldSlot);
		return held == null ? new ItemStack(Material.AIR) : held;
	}

	public int getHeldItemSlot() {
		return heldSlot;
	}

	public void setHeldItemSlot(int slot) {
		heldSlot = slot;
	}

	public World getWorld() {
		return world;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	@Override
	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void grant(String node) {
		grants.add(node);
	}

	/** A grant, else the default in plugin.yml, else operators only. */
	@Override
	public boolean hasPermission(String node) {
		if (grants.contains(node))
			return true;
		String fallback = server.getPermissionDefault(node);
		if (fallback == null)
			return op;
		return fallback.equals("true") || (fallback.equals("op") && op) || (fallback.equals("not op") && !op);
	}

	/** The inventory open in front of the player, or null. */
	public Inventory getOpenInventory() {
		return open;
	}

	/** Closes the open inventory first; opens unless InventoryOpenEvent is cancelled. */
	public void openInventory(Inventory inventory) {
		closeInventory();
		InventoryOpenEvent event = new InventoryOpenEvent(inventory, this);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) {
			open = inventory;
			server.print(name + " opens " + inventory.getTitle() + " (" + inventory.getSize() + " slots)");
		}
	}

	public void closeInventory() {
		if (open != null) {
			InventoryCloseEvent event = new InventoryCloseEvent(open, this);
			open = null;
			server.getPluginManager().callEvent(event);
			server.print(name + " closes " + event.getInventory().getTitle());
		}
	}
}
