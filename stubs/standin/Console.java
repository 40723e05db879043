// Stand-in server program: the console of the stand-in Bukkit server of org.bukkit (the host program is not
// rebuilt). It loads and enables the plug-in that plugin.yml names, then reads one line at a time: players
// join, type commands and act, and what they are told is printed as "[to NAME] text". An in-memory economy,
// registered before the plug-in is enabled, plays the part of an economy plug-in behind Vault.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Console {
	private static final String VERBS = "join, quit, NAME /kpack ..., console /kpack ..., op, perm, gamemode, world, give, hold, inv, "
			+ "use, place, drop, click, close, view, die, money, reload, stop";
	private final PrintStream out;
	private final Server server;
	private final MemoryEconomy economy = new MemoryEconomy();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println("[to CONSOLE] " + message);
		}

		public String getName() {
			return "CONSOLE";
		}

		public boolean hasPermission(String node) {
			return true;
		}

		public boolean isOp() {
			return true;
		}
	};

	/** Starts the server in the folder: the plug-in's data goes to folder/plugins/NAME/. */
	public Console(File folder, PrintStream out) throws ReflectiveOperationException {
		this(folder, out, true);
	}

	/** Without withEconomy, no economy plug-in is there, so Vault has no provider to give. */
	public Console(File folder, PrintStream out, boolean withEconomy) throws ReflectiveOperationException {
		this.out = out;
		server = new Server(folder, out);
		if (withEconomy)
			server.getServicesManager().register(Economy.class, economy);
		server.load();
		server.enable();
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Console console = new Console(new File(args.length > 0 ? args[0] : "server"), out, !Arrays.asList(args).contains("noeconomy"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line = in.readLine();
		while (line != null && console.run(line))
			line = in.readLine();
		if (line == null)
			console.run("stop");
	}

	/** Runs one console line; false once the server has stopped. */
	public boolean run(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			if (words.length > 1 && words[1].startsWith("/")) {
				CommandSender sender = words[0].equalsIgnoreCase("console") ? console : online(words[0]);
				if (sender != null)
					server.dispatchCommand(sender, line.trim().substring(line.indexOf('/') + 1));
			} else if (words[0].equals("stop")) {
				server.disable();
				return false;
			} else if (words[0].equals("reload")) {
				server.disable();
				server.enable();
			} else if (words.length > 1)
				act(words[0], server.player(words[1]), Arrays.copyOfRange(words, 2, words.length));
			else if (!words[0].isEmpty())
				out.println("Lines: " + VERBS);
		} catch (RuntimeException e) {
			e.printStackTrace(out);
		}
		return true;
	}

	private void act(String verb, Player player, String[] args) {
		String name = player.getName();
		if (verb.equals("join")) {
			if (online(player))
				out.println(name + " is already online");
			else {
				server.join(player);
				out.println(name + " joined the game");
			}
		} else if (verb.equals("op")) {
			player.setOp(true);
			out.println(name + " is an operator");
		} else if (verb.equals("perm")) {
			player.grant(args[0]);
			out.println(name + " is granted " + args[0]);
		} else if (verb.equals("gamemode")) {
			player.setGameMode(GameMode.valueOf(args[0].toUpperCase()));
			out.println(name + " is in " + player.getGameMode());
		} else if (verb.equals("world")) {
			player.setWorld(new World(args[0]));
			out.println(name + " is in the world " + args[0]);
		} else if (verb.equals("money")) {
			if (args.length > 0)
				economy.set(name, Double.parseDouble(args[0]));
			out.println(name + " has " + economy.getBalance(name));
		} else if (verb.equals("give")) {
			player.getInventory().addItem(new ItemStack(Material.valueOf(args[0].toUpperCase()), args.length > 1 ? Integer.parseInt(args[1]) : 1));
			print(name + "'s inventory", player.getInventory(), player.getHeldItemSlot());
		} else if (verb.equals("hold")) {
			player.setHeldItemSlot(Integer.parseInt(args[0]));
			out.println(name + " holds " + (held(player) == null ? "nothing" : held(player)));
		} else if (verb.equals("inv"))
			print(name + "'s inventory", player.getInventory(), player.getHeldItemSlot());
		else if (verb.equals("view"))
			print(name + " views", player.getOpenInventory(), -1);
		else if (!online(player))
			out.println(name + " is not online");
		else
			play(verb, player, args);
	}

	/** What an online player does. */
	private void play(String verb, Player player, String[] args) {
		String name = player.getName();
		ItemStack held = held(player);
		if (verb.equals("quit")) {
			server.quit(player);
			out.println(name + " left the game");
		} else if (verb.equals("use")) {
			PlayerInteractEvent event = new PlayerInteractEvent(player, args.length > 0 ? Action.valueOf(args[0].toUpperCase()) : Action.RIGHT_CLICK_AIR, held);
			server.getPluginManager().callEvent(event);
			out.println(name + " uses " + (held == null ? "nothing" : held) + (event.isCancelled() ? " (cancelled)" : ""));
		} else if (held == null && (verb.equals("place") || verb.equals("drop")))
			out.println(name + " holds nothing");
		else if (verb.equals("place")) {
			BlockPlaceEvent event = new BlockPlaceEvent(player, held);
			server.getPluginManager().callEvent(event);
			if (event.isCancelled() || !event.canBuild())
				out.println(name + " cannot place " + held);
			else {
				// One item is used up in every game mode, where a real creative-mode player keeps
				// it.
				held.setAmount(held.getAmount() - 1);
				if (held.getAmount() == 0)
					player.getInventory().setItem(player.getHeldItemSlot(), null);
				out.println(name + " places " + held.getType());
			}
		} else if (verb.equals("drop")) {
			PlayerDropItemEvent event = new PlayerDropItemEvent(player, new Item(held));
			server.getPluginManager().callEvent(event);
			if (event.isCancelled())
				out.println(name + " keeps " + held);
			else {
				// The whole held stack goes at once, as with the real drop-stack key, not one item
				// as with a plain drop.
				player.getInventory().setItem(player.getHeldItemSlot(), null);
				out.println(name + " drops " + held);
			}
		} else if (verb.equals("click"))
			click(player, Integer.parseInt(args[0]));
		else if (verb.equals("close")) {
			if (player.getOpenInventory() == null)
				out.println(name + " has no inventory open");
			player.closeInventory();
		} else if (verb.equals("die")) {
			player.closeInventory();
			List<ItemStack> drops = new ArrayList<ItemStack>();
			for (int i = 0; i < player.getInventory().getSize(); i++) {
				if (player.getInventory().getItem(i) != null)
					drops.add(player.getInventory().getItem(i));
				player.getInventory().setItem(i, null);
			}
			// Fires a plain EntityDeathEvent, where Bukkit fires its subclass PlayerDeathEvent for
			// a player; the drops left in the list are only printed, never spawned.
			server.getPluginManager().callEvent(new EntityDeathEvent(player, drops));
			out.println(name + " died; drops: " + drops);
		} else
			out.println("Lines: " + VERBS);
	}

	/** A shift-click on a slot of the open view: its own slots first, then the player's. */
	private void click(Player player, int slot) {
		Inventory top = player.getOpenInventory();
		if (top == null) {
			out.println(player.getName() + " has no inventory open");
			return;
		}
		Inventory from = slot < top.getSize() ? top : player.getInventory();
		Inventory to = from == top ? player.getInventory() : top;
		int index = from == top ? slot : slot - top.getSize();
		ItemStack current = from.getItem(index);
		InventoryClickEvent event = new InventoryClickEvent(top, player, current);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled())
			out.println(player.getName() + "'s click is cancelled");
		else if (current != null && to.firstEmpty() >= 0) {
			// Moves the stack only when the target has an empty slot, where a real shift-click can
			// still merge it into a partly filled similar stack.
			to.addItem(current);
			from.setItem(index, null);
			out.println(player.getName() + " moves " + current + " to " + to.getTitle());
		}
	}

	private ItemStack held(Player player) {
		return player.getInventory().getItem(player.getHeldItemSlot());
	}

	private boolean online(Player player) {
		return server.getPlayer(player.getUniqueId()) != null;
	}

	private Player online(String name) {
		Player player = server.getPlayer(name);
		if (player == null)
			out.println(name + " is not online");
		return player;
	}

	private void print(String title, Inventory inventory, int held) {
		if (inventory == null) {
			out.println(title + " nothing");
			return;
		}
		out.println(title + " " + inventory.getTitle() + " (" + inventory.getSize() + " slots):");
		for (int i = 0; i < inventory.getSize(); i++)
			if (inventory.getItem(i) != null)
				out.println("  " + i + ": " + inventory.getItem(i) + (i == held ? " (held)" : ""));
	}

	/** Plays the part of an economy plug-in behind Vault: balances by player name, in memory, from 0. */
	private static class MemoryEconomy implements Economy {
		private final Map<String, Double> balances = new HashMap<String, Double>();

		public double getBalance(String playerName) {
			Double balance = balances.get(playerName.toLowerCase());
			return balance == null ? 0 : balance;
		}

		/**
		 * Withdraws with no check of funds, so a balance can go below 0, and gives back nothing,
		 * unlike Vault's withdrawPlayer, which returns an EconomyResponse.
		 */
		public void withdrawPlayer(String playerName, double amount) {
			set(playerName, getBalance(playerName) - amount);
		}

		void set(String playerName, double amount) {
			balances.put(playerName.toLowerCase(), amount);
		}
	}
}
