// Stand-in for Bukkit's Server (the host program is not rebuilt): it loads the one plug-in that plugin.yml
// names, with its commands and permission defaults, and keeps the players, online or not, with their
// inventories. standin.Console drives it from a console.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	/** Every player seen, by lower-case name, so that a player's inventory is kept between visits. */
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final List<Player> online = new ArrayList<Player>();
	/** The plug-in's commands by name and by alias. */
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<String, String> permissionDefaults = new HashMap<String, String>();
	private JavaPlugin plugin;
	private String description;

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
	}

	/** Loads the plug-in that plugin.yml names, its commands and its permission defaults. */
	@SuppressWarnings("unchecked")
	public void load() throws ReflectiveOperationException {
		Map<String, Object> yml = (Map<String, Object>) new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		description = yml.get("name") + " v" + yml.get("version");
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).newInstance();
		plugin.init(this, new File(folder, "plugins/" + yml.get("name")));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.get("commands");
		for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
			Object usage = entry.getValue().get("usage");
			PluginCommand command = new PluginCommand(entry.getKey(), usage == null ? "" : usage.toString());
			commands.put(entry.getKey().toLowerCase(), command);
			List<String> aliases = (List<String>) entry.getValue().get("aliases");
			if (aliases != null)
				for (String alias : aliases)
					commands.put(alias.toLowerCase(), command);
		}
		Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.get("permissions");
		if (permissions != null)
			for (Map.Entry<String, Map<String, Object>> entry : permissions.entrySet())
				permissionDefaults.put(entry.getKey(), String.valueOf(entry.getValue().get("default")));
	}

	public void enable() {
		try {
			plugin.setEnabled(true);
		} catch (RuntimeException e) {
			out.println("Error occurred while enabling " + description + ": " + e);
		}
		out.println(description + (plugin.isEnabled() ? " enabled" : " disabled"));
	}

	public void disable() {
		if (plugin.isEnabled()) {
			plugin.setEnabled(false);
			out.println(description + " disabled");
		}
	}

	/** Runs a command line, without its slash, for the sender, as the plug-in's executor answers it. */
	public void dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null || !plugin.isEnabled())
			sender.sendMessage("Unknown command.");
		else
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/** The player of that name, online or not; a new one the first time. */
	public Player player(String name) {
		Player player = players.get(name.toLowerCase());
		if (player == null) {
			player = new Player(this, name);
			players.put(name.toLowerCase(), player);
		}
		return player;
	}

	public void join(Player player) {
		online.add(player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public void quit(Player player) {
		player.closeInventory();
		pluginManager.callEvent(new PlayerQuitEvent(player));
		online.remove(player);
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<Player>(online);
	}

	public Player getPlayer(UUID id) {
		for (Player player : online)
			if (player.getUniqueId().equals(id))
				return player;
		return null;
	}

	/** The online player of that name, ignoring case. */
	public Player getPlayer(String name) {
		for (Player player : online)
			if (player.getName().equalsIgnoreCase(name))
				return player;
		return null;
	}

	public Inventory createInventory(InventoryHolder holder, int size, String title) {
		return new Inventory(holder, size, title, InventoryType.CHEST);
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	/** The default of a permission in plugin.yml (true, false, op, not op), or null. */
	public String getPermissionDefault(String node) {
		return permissionDefaults.get(node);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public void print(String line) {
		out.println(line);
	}
}
