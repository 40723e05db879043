/*
 * Handles the player-only /kpack command. With no argument it opens the sender's backpack, after
 * world, game-mode, ownership and permission checks. Subcommands help, reload, get/retrieve, set,
 * see, expand and buy each check their own permissions. All backpacks live in the UUID-keyed map
 * held by Main; this class both keeps a reference to it and fetches it again through
 * Main.getListBackpack(). Sizes, pricing, the generic item and the Vault flag are read from the
 * config once, in the constructor.
 */
package com.dradato.kpack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

public class OnCommand extends Thread implements CommandExecutor {

	/**
	 * Owner UUID to backpack; the same map Main hands out, so new backpacks put there by buy are
	 * visible here.
	 */
	private Map<UUID, BackPack> List_backpack = null;
	/**
	 * Allowed sizes as strings in config order; set checks membership by exact string, and expand
	 * treats the next entry as the upgrade.
	 */
	private List<String> size = new ArrayList<String>();
	/**
	 * Price of a size is this times the size, e.g. 2.5 per size unit and size 18 gives 45.0.
	 */
	private double price_per_size = 0;
	private ItemStack Backpack_item = null;
	/**
	 * Static, so every instance shares the provider that setupEconomy found; stays null when Vault
	 * is off or no provider is registered.
	 */
	private static Economy economy = null;
	/**
	 * When false, expand grows the backpack for free and buy only writes a log line.
	 */
	private boolean Use_Vault = false;

	/**
	 * Stores the Vault economy in a static field. The result is false when no provider is
	 * registered; the constructor ignores it, and expand and buy then say the price is not met.
	 */
	private boolean setupEconomy() {
		final RegisteredServiceProvider<Economy> economyProvider = Main.getThisPlugin().getServer().getServicesManager()
				.getRegistration(Economy.class);
		if (economyProvider != null) {
			economy = economyProvider.getProvider();
		}
		return (economy != null);
	}

	/**
	 * Fields are assigned only here, so a later reload through the config object does not reassign
	 * them.
	 */
	public OnCommand() {
		this.setName("Kpack CommandListener");
		this.List_backpack = Main.getListBackpack();
		this.size = Main.getConf().getSize();
		this.price_per_size = Main.getConf().getpricepersize();
		this.Backpack_item = Main.getConf().getItem();
		this.Use_Vault = Main.getConf().getUseVault();
		if(Use_Vault) {
			setupEconomy();
		}
	}

	/**
	 * Returning false lets Bukkit show the command usage. Subcommands that do not match, or whose
	 * permission check fails, fall through to the final return false; for example, help without a
	 * use permission ends there.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] arg) {

		// Console and other non-player senders are refused, because every branch needs a UUID and
		// an inventory.
		if(!(sender instanceof Player)){
			sender.sendMessage("You must be a Player.");
			return false;
		}
		Player senderplayer = (Player) sender;
		UUID senderuuid = senderplayer.getUniqueId();

		if (cmd.getName().equalsIgnoreCase("kpack")) {

			// Bare /kpack: each failed check logs and messages the player, but the command still
			// returns true.
			if (arg.length < 1) {
				if (Main.isValidWorld(senderplayer)){
					if (Main.isValidGameMode(senderplayer)){
						// Ownership is checked before permission, so an owner without a use
						// permission gets no message at all.
						if(Main.getListBackpack().containsKey(senderuuid)){
							if (sender.hasPermission("kpack.kpack.use") || sender.hasPermission("kpack.use")) {
								BackPack backpack = this.List_backpack.get(senderuuid);
								if (backpack != null) {
									Inventory inventory = backpack.getInventory();
									senderplayer.openInventory(inventory);
								}
							}
						}
						else{
							// Without a backpack and with buying not required, nothing is sent.
							if (Main.getConf().IsNeedToBuy()){
								Main.getLog().write(
										Main.getLang().getMessage("LOG.BackPack_Need_Buy",senderplayer.getName()));
								Main.getThisPlugin().getServer().getPlayer(senderplayer.getUniqueId()).sendMessage(ChatColor.RED +
										Main.getLang().getMessage("BackPack_Need_Buy"));
							}
						}
					}
					else{
						Main.getLog().write(
								Main.getLang().getMessage("LOG.Open_Backpack_badGameMode",senderplayer.getName(),senderplayer.getGameMode().name())
								);
						Main.getThisPlugin().getServer().getPlayer(senderplayer.getUniqueId()).sendMessage(ChatColor.RED +
								Main.getLang().getMessage("Backpack_open_badGameMode", senderplayer.getGameMode().name()));
					}	
				}
				else{
					Main.getLog().write(
							Main.getLang().getMessage("LOG.Open_Backpack_badWorld",senderplayer.getName(),senderplayer.getWorld().getName())
							);
					Main.getThisPlugin().getServer().getPlayer(senderplayer.getUniqueId()).sendMessage(ChatColor.RED +
							Main.getLang().getMessage("Backpack_Open_badWorld", senderplayer.getWorld().getName()));
				}
				return true;
			}	


			// A second argument shows one topic only. Set and see need their own permissions, and
			// an unknown topic prints nothing but still returns true.
			if(arg[0].equalsIgnoreCase("help")){
				if (sender.hasPermission("kpack.use") || sender.hasPermission("kpack.kpack.use")){
					if(arg.length > 1){
						if(arg[1].equalsIgnoreCase("get")){
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Help_Get"));
						}
						else if(arg[1].equalsIgnoreCase("set") &&
								(sender.hasPermission("kpack.set") || sender.hasPermission("kpack.kpack.set"))){
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Help_Set"));
						}
						else if(arg[1].equalsIgnoreCase("see") &&
								(sender.hasPermission("kpack.admininventory") || sender.hasPermission("kpack.kpack.admininventory"))){
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Help_See"));
						}
						else if(arg[1].equalsIgnoreCase("expand")){
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Help_Expand"));
						}
					}
					else{
						sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Help_Get"));
						if (sender.hasPermission("kpack.set") || sender.hasPermission("kpack.kpack.set")){
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Help_Set"));
						}
						if(sender.hasPermission("kpack.admininventory") || sender.hasPermission("kpack.kpack.admininventory")){
							sender.sendMessage(Main.getPrefix() +  Main.getLang().getMessage("Help_See"));
						}
						sender.sendMessage(Main.getPrefix() +  Main.getLang().getMessage("Help_Expand"));

					}
					return true;
				}
			}
			else if ((arg[0].equalsIgnoreCase("reload")) && (sender.hasPermission("kpack.reload"))) {
				Main.getConf().reloadConfig();
				sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Reload_Config"));
				return true;
			}
			else if ((arg[0].equalsIgnoreCase("get") || arg[0].equalsIgnoreCase("retrieve"))) {

				// Both a use and a get permission are needed.
				if ((sender.hasPermission("kpack.use") || sender.hasPermission("kpack.kpack.use")) &&
						(sender.hasPermission("kpack.get") || sender.hasPermission("kpack.kpack.get"))) {
					if(Main.getListBackpack().containsKey(senderuuid)){
						Inventory inv = senderplayer.getInventory();
						if (inv != null) {
							ItemStack item = Main.getListBackpack().get(senderuuid).getItemStack();
							// If the player lacks their own backpack item, a plain config item is
							// removed from the inventory before the backpack item is added. That
							// item is given the display name "Backpack" when it has none, so it
							// can match a generic backpack.
							if (!inv.contains(item)) {
								ItemStack itemold = Main.getConf().getItem();
								ItemMeta metaold = itemold.getItemMeta();
								if(!metaold.hasDisplayName())
									metaold.setDisplayName("Backpack");
								itemold.setItemMeta(metaold);
								if (inv.contains(itemold)) {
									inv.removeItem(itemold);
								}
								Main.getLog().write(Main.getLang().getMessage("LOG.Create_Backpack") + sender.getName());
								sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Receive_BackPackc"));
								inv.addItem(item);
							} else{
								sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Already_BackPack"));
							}
						}
					}					
					else{
						if (Main.getConf().IsNeedToBuy()){
							Main.getLog().write(
									Main.getLang().getMessage("LOG.BackPack_Need_Buy",senderplayer.getName()));
							Main.getThisPlugin().getServer().getPlayer(senderplayer.getUniqueId()).sendMessage(ChatColor.RED +
									Main.getLang().getMessage("BackPack_Need_Buy"));
						}
					}
					return true;
				}
			}
			else if ((arg[0].equalsIgnoreCase("set")) && 
					(sender.hasPermission("kpack.set") || sender.hasPermission("kpack.kpack.set"))) {

				// Expects exactly set <player> <size>.
				if (arg.length < 3 || arg.length > 3) {
					return false;
				}
				// Looks the target up by name among online players. If the player is online but
				// has no backpack, nothing is sent and the command returns true.
				Player player = Main.getThisPlugin().getServer().getPlayer(arg[1]);
				if (player != null) {
					BackPack backpack = this.List_backpack.get(player.getUniqueId());
					if (backpack != null) {
						if (isInt(arg[2])) {

							// Compared as text, so "018" passes isInt but is rejected, because the
							// list holds "18".
							if (this.size.contains(arg[2])) {
								backpack.setSize(toInt(arg[2]));
								sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Set_Command_msg",player.getName(),arg[2]));

								Main.getLog().write(
										sender.getName() + Main.getLang().getMessage("LOG.Set_Command",sender.getName(), player.getName(),arg[2]));
								return true;
							}
							// Joins the allowed sizes with commas. For ["9","18","27"]: the first
							// pass gives "9,", the middle pass "9,18,", and the last pass, where i
							// equals 3, gives "9,18,27". An empty list leaves s null.
							String s = null;
							int i = 1;
							for (String List_size : this.size) {
								if (s == null) {
									s = List_size + (i < this.size.size() ? "," : "");
								} else if (i == this.size.size()) {
									s = s + List_size;
								} else {
									s = s + List_size + ",";
								}
								i++;
							}
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Size_Command",s));
						} else {
							sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Size_Number_Command"));
						}
					}
				} else{
					sender.sendMessage(Main.getPrefix() +  Main.getLang().getMessage("Size_Player_Command"));
				}
				return true;
			}
			else if ((arg[0].equalsIgnoreCase("see"))  && 
					(sender.hasPermission("kpack.admininventory") || sender.hasPermission("kpack.kpack.admininventory"))) {
				// Expects exactly see <player>; the backpack opens in the admin's view, not the
				// owner's.
				if (arg.length < 2 || arg.length > 2) {
					return false;
				}
				Player player = Main.getThisPlugin().getServer().getPlayer(arg[1]);
				if (player != null) {
					BackPack backpack = this.List_backpack.get(player.getUniqueId());
					if (backpack != null) {
						Inventory inventory = backpack.getInventory();
						// Keyed by the admin's UUID, so an admin tracks only the last backpack
						// opened with "see". Recorded before opening, so that the open event
						// does not take the admin for the owner.
						Main.getListAdminModify().put(senderuuid, player.getUniqueId());
						senderplayer.openInventory(inventory);
						Main.getLog().write(
								sender.getName() + Main.getLang().getMessage("LOG.See_Command",sender.getName(),player.getName()));
					}
				} else{
					sender.sendMessage(Main.getPrefix() +  Main.getLang().getMessage("Size_Player_Command"));
				}
				return true;
			}
			else if (arg[0].equalsIgnoreCase("expand") && 
					(sender.hasPermission("kpack.expand") || sender.hasPermission("kpack.kpack.expand"))) {
				if (arg.length < 1 || arg.length > 2) {
					return false;
				}
				int index;
				// For expand list, each line shows the price of that size. For example, "27" at
				// 2.0 per unit shows 54.0; a non-numeric entry shows 0.0, because toInt returns 0.
				if ((arg.length > 1 && arg[1].equalsIgnoreCase("list")) && this.size != null) {
					sender.sendMessage("[=======================]");
					for (String List_size : this.size) {
						double price_total = this.price_per_size * toInt(List_size);
						sender.sendMessage("[       " + List_size + Main.getLang().getMessage("Price_For","" + price_total)
								+ " " + Main.getConf().getCurrencyName());
					}
					sender.sendMessage("[=======================]");
					return true;
				}
				BackPack backpack = this.List_backpack.get(senderuuid);
				if (backpack != null) {
					int back_pack_size = backpack.getSize();
					// Finds the position of the current size in the list. If it is not found,
					// index ends equal to the list length.
					index = 0;
					for (String List_size : this.size) {
						if (toInt(List_size) == back_pack_size) {
							break;
						}
						index++;
					}
					if (index != -1) {
						if(Use_Vault){
							// With sizes 9,18,27 and current 18, index is 1 and the next size is
							// "27" at 27 times the unit price. At 27, or with an unmatched size,
							// the "biggest" message is sent.
							if (index < this.size.size() - 1) {
								String next_size = this.size.get(index+1);
								double price = this.price_per_size * toInt(next_size);
								// Balance and withdrawal go by player name. A null economy is
								// treated as not enough money, and the size changes only after the
								// withdrawal call.
								if (economy != null && economy.getBalance(sender.getName()) >= price) {
									economy.withdrawPlayer(sender.getName(), price);
									backpack.setSize(toInt(next_size));
									sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("BackPack_Expand",next_size,""+price) + 
											Main.getConf().getCurrencyName());
								}
								else{
									sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("BackPack_Expand_Money",
											""+price+ " " + Main.getConf().getCurrencyName()));
								}

							}
							else{
								sender.sendMessage(Main.getPrefix() +  Main.getLang().getMessage("BackPack_Expand_Bigest"));
							}
						}
						else{
							// Free expansion; at the last size nothing is sent.
							if (index < this.size.size() - 1) {
								String next_size = this.size.get(index+1);
								backpack.setSize(toInt(next_size));
								sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("BackPack_Expand_To",
										next_size));
							}
						}
					}
					else{
						String s = null;
						int i = 1;
						for (String List_size : this.size) {
							if (s == null) {
								s = List_size + (i < this.size.size() ? "," : "");
							} else if (i == this.size.size()) {
								s = s + List_size;
							} else {
								s = s + List_size + ",";
							}
							i++;
						}
						sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Size_Command",s));
					}
				}
				return true;
			}
			else if ((arg[0].equalsIgnoreCase("buy")) && Main.getConf().IsNeedToBuy() && 
					(sender.hasPermission("kpack.buy") || sender.hasPermission("kpack.kpack.buy") || sender.isOp())) {
				// Only the bare buy subcommand is accepted.
				if (arg.length < 1 || arg.length > 1) {
					return false;
				}
				if(!Main.getListBackpack().containsKey(senderuuid)){

					// Starts from the first configured size. A first entry of "0" or a non-numeric
					// one does nothing and still returns true.
					int back_pack_size = toInt(Main.getConf().getSize().get(0));
					if (back_pack_size != 0){
						if(Use_Vault){
							String next_size = this.size.get(0);
							double price = this.price_per_size * toInt(next_size);
							if (economy != null && economy.getBalance(sender.getName()) >= price) {
								economy.withdrawPlayer(sender.getName(), price);
								// The new backpack is stored in the shared map before its
								// inventory is loaded, so later lookups by UUID find it.
								BackPack backpack = new BackPack(senderplayer,toInt(next_size));
								Main.getListBackpack().put(senderuuid,backpack);
								backpack.loadInventory();
								Main.getLog().write(
										Main.getLang().getMessage("LOG.Set_Inventory",senderplayer.getName()));
								sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("BackPack_Buy",next_size,""+price) + 
										" " + Main.getConf().getCurrencyName());

								// After a purchase, the item is handed out the same way as in get,
								// but only the get permission or op status is required here, not a
								// use permission.
								if ((sender.hasPermission("kpack.get") || sender.hasPermission("kpack.kpack.get") || sender.isOp())) {
									if(Main.getListBackpack().containsKey(senderuuid)){
										Inventory inv = senderplayer.getInventory();
										if (inv != null) {
											ItemStack item = Main.getListBackpack().get(senderuuid).getItemStack();
											if (!inv.contains(item)) {
												ItemStack itemold = Main.getConf().getItem();
												ItemMeta metaold = itemold.getItemMeta();
												if(!metaold.hasDisplayName())
													metaold.setDisplayName("Backpack");
												itemold.setItemMeta(metaold);
												if (inv.contains(itemold)) {
													inv.removeItem(itemold);
												}
												Main.getLog().write(Main.getLang().getMessage("LOG.Create_Backpack") + sender.getName());
												sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Receive_BackPackc"));
												inv.addItem(item);
											} else{
												sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Already_BackPack"));
											}
										}
									}
								}
							}
							else{
								sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("BackPack_Buy_Money",
										""+price+ " " + Main.getConf().getCurrencyName()));
							}
						}else{
							// Without Vault, only the server log is written; the player receives
							// no reply.
							Main.getLog().write("You have to enable Vault in the Config file, if you want to use Economic function.");
						}
					}
				}
				else{
					sender.sendMessage(Main.getPrefix() + Main.getLang().getMessage("Already_BackPack"));
				}
				return true;
			}	
		}
		return false;
	}

	/**
	 * True only when the whole string parses as an int: "12a", "" and values beyond the int range
	 * give false.
	 */
	private boolean isInt(String string) {
		try {
			Integer.parseInt(string);

			return true;
		} catch (NumberFormatException e) {
		}
		return false;
	}

	/**
	 * Unparseable text becomes 0, which the callers treat as a size of 0.
	 */
	private int toInt(String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
		}
		return 0;
	}
}
