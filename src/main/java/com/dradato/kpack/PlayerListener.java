/*
 * Keeps each player's backpack item tied to their BackPack entry in Main's shared map. Joining
 * loads the entry, quitting saves and removes it, and the other handlers recognise the item by
 * matching its material and case-insensitive display name against the registered stack.
 * Right-clicking the item in an allowed world and game mode with the use permission opens the
 * backpack. Dropping it, placing it or clicking it in another open inventory is cancelled, and
 * death strips it from the drops. Opening an inventory titled with the configured colour plus
 * Backpack flags the player in the player-modify map, and on close the map that holds them picks
 * the BackPack to save.
 */
package com.dradato.kpack;

import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Class d'ecoute des different evenements
 */
public class PlayerListener extends Thread implements Listener {

	/**
	 * Only the thread name is set here. Every handler below reads and writes Main's static maps
	 * rather than fields of this object.
	 */
	public PlayerListener() {
		super();
		this.setName("Kpack PlayerListener");
	}

	/**
	 * A player already in the backpack map keeps that entry unchanged. Otherwise a BackPack is
	 * created when one already exists for the UUID or when buying is not required, put into the
	 * map, and then filled by loadInventory.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event)
	// faire la list des backpack des joueur.
	{
		// si le joueur n'est pas deja chargé
		if (!Main.getListBackpack().containsKey(event.getPlayer().getUniqueId())) {
			// Si il a lancé son kpack
			if (Main.isBackpackExist(event.getPlayer().getUniqueId())) {
				BackPack backpack = new BackPack(event.getPlayer(), 0);
				Main.getListBackpack().put(event.getPlayer().getUniqueId(), backpack);
				backpack.loadInventory();
				Main.getLog().write(Main.getLang().getMessage("LOG.Set_Inventory", event.getPlayer().getName()));
			} else {
				// Si il a pas lancé le backpack
				if (!Main.getConf().IsNeedToBuy()) {
					BackPack backpack = new BackPack(event.getPlayer(), 0);
					Main.getListBackpack().put(event.getPlayer().getUniqueId(), backpack);
					backpack.loadInventory();
					Main.getLog().write(Main.getLang().getMessage("LOG.Set_Inventory", event.getPlayer().getName()));
				} else {
					// Reached only when buying is required and no backpack exists, so the player
					// gets no map entry and every other handler here ignores them.
					if (Main.getConf().IsNeedToBuy())
						Main.getLog().write(Main.getLang().getMessage("LOG.BackPack_Need_Buy", event.getPlayer().getName()));
				}
			}
		}
	}

	/**
	 * The backpack is stripped from the death drops when the player is an op or lacks both drop
	 * permissions. A non-op holding kpack.drop or kpack.kpack.drop keeps it in the drops.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDeathEvent(EntityDeathEvent event) {
		// Enleve l'item du backpack de l'inventaire
		if (event.getEntity().getType() == EntityType.PLAYER) {
			Player player = (Player) event.getEntity();
			if (Main.getListBackpack().containsKey(player.getUniqueId()))
				if (!(player.hasPermission("kpack.drop") || player.hasPermission("kpack.kpack.drop"))
						|| (player.isOp())) {
					// The index is walked by hand because matching stacks are removed from the
					// drops list in place.
					for (int i = 0; i < event.getDrops().size(); i++) {
						if (event.getDrops().get(i) != null) {
							ItemStack stack = event.getDrops().get(i);
							ItemStack backpack = Main.getListBackpack().get(player.getUniqueId()).getItemStack();
							// A match needs the same material as the registered stack and, below,
							// a display name equal to its name ignoring case. Lore and other meta
							// are not compared.
							if (backpack != null && stack.getType() == backpack.getType()) {
								if (stack.hasItemMeta()) {
									ItemMeta meta = stack.getItemMeta();
									if (meta.hasDisplayName() && meta.getDisplayName().equalsIgnoreCase(
											Main.getListBackpack().get(player.getUniqueId())
													.getItemStack().getItemMeta().getDisplayName())) {
										// remove(i--) steps back so the element that shifts into
										// slot i is checked next. With drops [a, pack, b],
										// removing index 1 sets i to 0, the loop raises it to 1,
										// and b is examined, so every matching stack is removed,
										// not just the first.
										event.getDrops().remove(i--);
										Main.getLog()
												.write(Main.getLang()
														.getMessage("LOG.Drop_BackPackl", player.getName()));
										player.sendMessage(ChatColor.RED + Main.getLang().getMessage("Drop_BackPack"));
									}
								}
							}
						}
					}
				}
		}
	}

	/**
	 * Only players who are not op and hold neither drop permission are checked; anyone else may
	 * drop the backpack freely.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
		// Empeche de jeter l'item du backpack
		if (!(event.getPlayer().hasPermission("kpack.drop")
				|| event.getPlayer().hasPermission("kpack.kpack.drop")) && !(event.getPlayer().isOp())) {
			// In an allowed world and game mode a matching drop is cancelled, which keeps the
			// stack in the inventory after the log line and red message.
			if (Main.isValidWorld(event.getPlayer())) {
				if (Main.isValidGameMode(event.getPlayer())) {
					if (Main.getListBackpack().containsKey(event.getPlayer().getUniqueId()))
						if (event.getItemDrop() != null) {
							Item stack = event.getItemDrop();
							ItemStack backpack = Main.getListBackpack().get(event.getPlayer().getUniqueId())
									.getItemStack();
							if (backpack != null) {
								if (stack.getItemStack().getType() == backpack.getType()) {
									if (stack.getItemStack().hasItemMeta()) {
										ItemMeta meta = stack.getItemStack().getItemMeta();
										if (meta.hasDisplayName() && meta.getDisplayName()
												.equalsIgnoreCase(Main.getListBackpack()
														.get(event.getPlayer().getUniqueId()).getItemStack()
														.getItemMeta().getDisplayName())) {
											Main.getLog().write(Main.getLang()
													.getMessage("LOG.Drop_BackPackl", event.getPlayer().getName()));
											event.getPlayer()
													.sendMessage(
															ChatColor.RED + Main.getLang().getMessage("Drop_BackPack"));
											event.setCancelled(true);
										}
									}
								}
							}
						}
				} else if (Main.getListBackpack().containsKey(event.getPlayer().getUniqueId()) && event.getItemDrop().getItemStack()
						.isSimilar(Main.getListBackpack().get(event.getPlayer().getUniqueId()).getItemStack())) {
					// In a disallowed game mode the drop is only logged and reported, not
					// cancelled, so the item leaves the inventory. Matching here uses isSimilar,
					// which compares the whole meta rather than only material and display name.
					Main.getLog().write(Main.getLang().getMessage("LOG.Drop_Backpack_badGameMode",
							event.getPlayer().getName(), event.getPlayer().getGameMode().name()));
					event.getPlayer().sendMessage(ChatColor.RED
							+ Main.getLang().getMessage("Backpack_drop_badGameMode", event.getPlayer().getGameMode().name()));
				}
			} else if (Main.getListBackpack().containsKey(event.getPlayer().getUniqueId()) && event.getItemDrop().getItemStack()
					.isSimilar(Main.getListBackpack().get(event.getPlayer().getUniqueId()).getItemStack())) {
				// A disallowed world is handled the same way: logged and reported, but the drop is
				// not cancelled.
				Main.getLog().write(Main.getLang().getMessage("LOG.Drop_Backpack_badWorld",
						event.getPlayer().getName(), event.getPlayer().getWorld().getName()));
				event.getPlayer().sendMessage(ChatColor.RED
						+ Main.getLang().getMessage("Backpack_drop_badWorld", event.getPlayer().getWorld().getName()));
			}
		}
	}

	/**
	 * Item identification runs before the world and game-mode checks, so their messages reach only
	 * players using their own backpack item, whatever the click type.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerInteractEvent(PlayerInteractEvent e)
	// permet l'ouverture de l'inventaire BackPack
	{
		Action action = e.getAction(); // Action effectue par le joueurs.
		ItemStack bp = e.getItem(); // Item utiliser par le joueur
		// The held item is compared only with this player's own registered stack.
		if (Main.getListBackpack().containsKey(e.getPlayer().getUniqueId())
				&& e.getItem() != null
				&& e.getAction() != null
				&& bp.getType().equals(Main.getListBackpack().get(e.getPlayer().getUniqueId()).getItemStack().getType())) {
			// item valide
			if (bp.hasItemMeta()) {
				ItemMeta meta = bp.getItemMeta();
				if (meta.hasDisplayName()
						&& meta.getDisplayName().equalsIgnoreCase(
								Main.getListBackpack().get(e.getPlayer().getUniqueId()).getItemStack()
										.getItemMeta().getDisplayName())) {
					// Item Backpack (ok)
					// verifie les Permission et ouvre le backpack
					if (Main.isValidWorld(e.getPlayer())) {
						if (Main.isValidGameMode(e.getPlayer())) {
							// Without kpack.kpack.use, kpack.use or op the interaction is ignored
							// silently, with no message or log.
							if ((e.getPlayer().hasPermission("kpack.kpack.use")
									|| e.getPlayer().hasPermission("kpack.use")
									|| e.getPlayer().isOp())) {
								// Only right clicks open the backpack; a left click with the item
								// does nothing here.
								if (action == Action.RIGHT_CLICK_BLOCK
										|| action == Action.RIGHT_CLICK_AIR) {
									BackPack backpack = Main.getListBackpack().get(e.getPlayer().getUniqueId());
									if (backpack != null) {
										backpack.OpenInventory();
									}
									// Cancelling stops the item's normal use, such as placing it,
									// and happens even if the map value is null.
									e.setCancelled(true);
								}
							}
						} else {
							Main.getLog().write(Main.getLang().getMessage("LOG.Open_Backpack_badGameMode",
									e.getPlayer().getName(), e.getPlayer().getGameMode().name()));
							e.getPlayer().sendMessage(ChatColor.RED + Main.getLang()
									.getMessage("Backpack_open_badGameMode", e.getPlayer().getGameMode().name()));
						}
					} else {
						Main.getLog().write(Main.getLang().getMessage("LOG.Open_Backpack_badWorld",
								e.getPlayer().getName(), e.getPlayer().getWorld().getName()));
						e.getPlayer().sendMessage(ChatColor.RED + Main.getLang()
								.getMessage("Backpack_Open_badWorld", e.getPlayer().getWorld().getName()));
					}
				}
			}
		}
	}

	/**
	 * Matches the stack from the event against the player's registered item by material and
	 * display name ignoring case.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onBlockPlaceEvent(BlockPlaceEvent e)
	// SI un joueur a un backpack et qu'il essaie de le placer au sol... (annonce et empeche)
	{
		if (e.getPlayer() != null && Main.getListBackpack().containsKey(e.getPlayer().getUniqueId())) {
			if (e.getPlayer().getItemInHand() != null) {
				ItemStack stack = e.getItemInHand();
				if (stack.getType() == Main.getListBackpack().get(e.getPlayer().getUniqueId())
						.getItemStack().getType()) {
					if (stack.hasItemMeta()) { // peut etre un backpack
						ItemMeta meta = stack.getItemMeta();
						// info du backpack
						if (meta.hasDisplayName() && meta.getDisplayName().equalsIgnoreCase(
								Main.getListBackpack().get(e.getPlayer().getUniqueId()).getItemStack()
										.getItemMeta().getDisplayName())) {
							// si c'est un backkpack...
							// Previent le joueur (console)
							Main.getLog().write(Main.getLang().getMessage("LOG.Place_Ground", e.getPlayer().getName()));
							e.getPlayer()
									.sendMessage(ChatColor.RED + Main.getLang().getMessage("Place_Ground_User"));
							// Both the event is cancelled and setBuild(false) marks the placement
							// as not allowed.
							e.setCancelled(true);
							e.setBuild(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Backpack inventories are recognised only by title: the configured colour followed by
	 * Backpack, compared ignoring case, so any inventory with that title is treated as one.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onInventoryOpen(InventoryOpenEvent e)
	// Verifie si c'est un BackPack
	{
		if (e.getInventory().getTitle()
				.equalsIgnoreCase(Main.getConf().getColor() + "Backpack")) {
			if (Main.isValidWorld(e.getPlayer())) {
				// A player in the backpack map who holds a use permission or is op is flagged with
				// value 1 in the player-modify map, unless the admin-modify map already holds
				// them. InventoryClose uses that flag to choose whose backpack to save, and
				// without permission nothing is recorded.
				if (Main.isValidGameMode(e.getPlayer())) {
					// C'est un BackPack
					if (Main.getListBackpack().containsKey(e.getPlayer().getUniqueId())
							&& (e.getPlayer().hasPermission("kpack.use") || e.getPlayer().hasPermission("kpack.kpack.use") || e
									.getPlayer().isOp())) {
						// si il a la permission pour ouvrir le backpack/ou qu'il est OP
						if (!Main.getListAdminModify().containsKey(e.getPlayer().getUniqueId())) {
							// si il ne modifie pas un admin
							Main.getListPlayerModify().put(e.getPlayer().getUniqueId(), 1);
							Main.getLog().write(
									Main.getLang().getMessage("LOG.Open_Backpack", e.getPlayer().getName()));
						}
					}
				} else {
					// World and game-mode rejections are logged and messaged, but the inventory
					// still opens because the event is not cancelled.
					Main.getLog().write(Main.getLang().getMessage("LOG.Open_Backpack_badGameMode",
							e.getPlayer().getName(), e.getPlayer().getGameMode().name()));
					Main.getThisPlugin().getServer().getPlayer(e.getPlayer().getUniqueId())
							.sendMessage(ChatColor.RED + Main.getLang().getMessage("Backpack_open_badGameMode",
									e.getPlayer().getGameMode().name()));
				}
			} else {
				Main.getLog().write(Main.getLang().getMessage("LOG.Open_Backpack_badWorld",
						e.getPlayer().getName(), e.getPlayer().getWorld().getName()));
				Main.getThisPlugin().getServer().getPlayer(e.getPlayer().getUniqueId())
						.sendMessage(ChatColor.RED + Main.getLang().getMessage("Backpack_Open_badWorld",
								e.getPlayer().getWorld().getName()));
			}
		}
	}

	/**
	 * The CRAFTING type is skipped, which is the view when a player has only their own inventory
	 * open, so the backpack can be moved there. In any other open inventory, including the
	 * backpack itself, clicking the item is cancelled.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onInventoryClick(InventoryClickEvent e) {
		// empeche de deplacer l'item du backpack dans un inventaire
		if (e.getInventory().getType() != InventoryType.CRAFTING && e.getWhoClicked() instanceof Player) {
			Player player = (Player) e.getWhoClicked();
			if (Main.getListBackpack().containsKey(player.getUniqueId())) {
				if (player.getItemInHand() != null) {
					// Only the clicked slot's item is checked; the stack on the cursor is not.
					if (e.getCurrentItem() != null) {
						ItemStack stack = e.getCurrentItem();
						if (stack.getType() == Main.getListBackpack().get(player.getUniqueId())
								.getItemStack().getType()) {
							if (stack.hasItemMeta()) {
								ItemMeta meta = stack.getItemMeta();
								if (meta.hasDisplayName() && meta.getDisplayName().equalsIgnoreCase(
										Main.getListBackpack().get(player.getUniqueId()).getItemStack()
												.getItemMeta().getDisplayName())) {
									// ne fais rien (evennement annulé)
									e.setCancelled(true);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Saving happens only in an allowed world and game mode, and only when the closing player has
	 * their own entry in the backpack map. Otherwise nothing is saved and any modify flag stays in
	 * place.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void InventoryClose(InventoryCloseEvent e)
	// Sauvergarde le contenu de l'inventaire fermé si c'est un kpack
	{
		if (e.getInventory().getTitle()
				.equalsIgnoreCase(Main.getConf().getColor() + "Backpack")) {
			// si c'est l'inventaire d'un BackPack
			if (Main.isValidWorld(e.getPlayer())) {
				if (Main.isValidGameMode(e.getPlayer())) {
					if (Main.getListBackpack().containsKey(e.getPlayer().getUniqueId())) {
						// si il contient la clé
						if (Main.getListPlayerModify().containsKey(e.getPlayer().getUniqueId())) {
							// si il modifie un backback (joueur uniquement)
							// sauvergarde le backpack (valeur deja bonne)
							BackPack bp = Main.getListBackpack().get(e.getPlayer().getUniqueId());
							// The flag is removed only after a successful save, so a null entry
							// leaves the player flagged.
							if (bp != null) {
								bp.save();
								Main.getListPlayerModify().remove(e.getPlayer().getUniqueId());
								Main.getLog().write(
										Main.getLang().getMessage("LOG.Close_Backpack", e.getPlayer().getName()));
							}
						} else if (Main.getListAdminModify().containsKey(e.getPlayer().getUniqueId())) {
							// si il modifie un backpack (admin)
							BackPack bp = Main.getListBackpack().get(
									Main.getListAdminModify().get(e.getPlayer().getUniqueId()));
							// The admin-modify value is used as the key into the backpack map, so
							// the edited player's backpack is saved rather than the admin's own.
							if (bp != null) {
								bp.save();
								Main.getListAdminModify().remove(e.getPlayer().getUniqueId());
								Main.getLog().write(
										Main.getLang().getMessage("LOG.Close_Backpack", e.getPlayer().getName()));
							}
						} else {
							// Si le joueur n'est pas dans les listes
							Main.getLog().write(
									"Force Save, No List with player named...,"
											+ Main.getLang().getMessage("Close_Backpack",
													e.getPlayer().getName()));
							// sauvegarde le backpack (Ne devrais pas arriver)
							BackPack bp = Main.getListBackpack().get(e.getPlayer().getUniqueId());
							// With neither flag, the player's own backpack is still saved.
							if (bp != null)
								bp.save();
						}
					}
				}
			}
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerQuit(PlayerQuitEvent e)
	// Permet de supprimer le joueur de la liste et de sauver ses items
	{
		// Only players with a use permission or op are saved and removed. For others the entry
		// stays in the map, so a later join skips loading because the key is already present.
		if ((e.getPlayer().hasPermission("kpack.use")
				|| e.getPlayer().hasPermission("kpack.kpack.use") || e.getPlayer().isOp())) {
			if (Main.getListBackpack().containsKey(e.getPlayer().getUniqueId())) {
				// il possede un backpack dans la liste
				BackPack backpack = Main.getListBackpack().get(e.getPlayer().getUniqueId());
				if (backpack != null) {
					backpack.save();
					// The entry is removed only after saving, and only when it was non-null.
					Main.getListBackpack().remove(e.getPlayer().getUniqueId());
				}
			}
		}
	}

}
