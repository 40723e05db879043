/*
 * Loads the plugin's config file through Bukkit and caches each setting in fields that the getters
 * return. The constructor and reloadConfig both take the plugin's current FileConfiguration and
 * then call getConfig, which reads every key again into the fields. Vault price, currency and
 * need-to-buy are read only while vault.use is true; otherwise they keep their earlier values or
 * the field defaults.
 */
package com.dradato.kpack.utilities;

import com.dradato.kpack.Main;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Config extends Thread {
	
	//Constant
	public final static String GLOBAL = "_Global_";
	//Private
	private final JavaPlugin thisPlugin;
	private FileConfiguration config;
	private FileConfiguration landDefault;
	private FileConfiguration worldConfig;
	//General
	private boolean debug = false;
	private String Lang = "english";
	private List<String> Size = null;
	private List<String> Worlds = null;
	private List<String> Gamemode = null;
	private ItemStack backpack_item = null;
	//Vault
	private boolean UseVault = false;
	private double price_per_size = 0;
	private boolean backup = true;
	private String currency_name = "$";
	private ChatColor textcolor = ChatColor.GOLD;
	private boolean needtobuy = false;

	public Config() {
		setName("Kpack Config");
		thisPlugin = Main.getThisPlugin();
		// Writes the bundled default file only when none exists yet, so the reads below have keys
		// to find.
		thisPlugin.saveDefaultConfig();
		config = thisPlugin.getConfig();
		getConfig();		
	}
	
	public void reloadConfig(){
		// The plugin's FileConfiguration has to be fetched again after reloading, or the old
		// object would still be read.
		thisPlugin.reloadConfig();
		config = thisPlugin.getConfig();
		getConfig();
	}
	
	private void getConfig(){
		debug = config.getBoolean("general.debug");
		Worlds = config.getStringList("general.worlds");
		Gamemode = config.getStringList("general.gamemodes");
		UseVault = config.getBoolean("vault.use");
		backup = config.getBoolean("general.backup");
		Lang = config.getString("general.lang");
		
		// Compares case-insensitively with enum names, so "dark_red" selects DARK_RED; an empty or
		// unmatched value leaves textcolor as it was, GOLD at first.
		if (config.getString("general.backpack_colorname")!=null&&!config.getString("general.backpack_colorname").equalsIgnoreCase(""))
			for (ChatColor color : ChatColor.values())
				if (config.getString("general.backpack_colorname").equalsIgnoreCase(color.name()))
				{
					textcolor = color;
					break;
				}
		
		// A numeric value such as "130" goes to the numeric ItemStack constructor; any other text
		// is looked up as a Material name. An unknown name or a missing key gives an ender chest.
		if (config.getString("general.backpack_item")!=null)
		{
			ItemStack Backpack_item_test = null;
			if (isInt(config.getString("general.backpack_item")))
			{
				Backpack_item_test = new ItemStack(Integer.parseInt(config.getString("general.backpack_item")));
				if (Backpack_item_test != null)
					backpack_item = Backpack_item_test;
				else backpack_item = new ItemStack(Material.ENDER_CHEST);
			}
			else {
				// Unknown material names fall back to the ender chest
				Material material = Material.getMaterial(config.getString("general.backpack_item"));
				Backpack_item_test = material != null ? new ItemStack(material) : null;
				if (Backpack_item_test != null)
					backpack_item = Backpack_item_test;
				else backpack_item = new ItemStack(Material.ENDER_CHEST);
			}
		}
		else backpack_item = new ItemStack(Material.ENDER_CHEST);
		
		Size = config.getStringList("general.size");
		
		// With vault.use false these fields are not touched, so a reload that turns Vault off
		// keeps the previous price and currency.
		if (UseVault){
			price_per_size = config.getDouble("vault.price_per_size");
			currency_name = config.getString("vault.currency_name");
			needtobuy = config.getBoolean("vault.needtobuy");
		}
	}

	public List<String> getWorlds(){
		return Worlds;
	}

	public List<String> getGameMode(){
		return Gamemode;
	}

	public ItemStack getItem() {
		return backpack_item;
	}

	public boolean useBackup() {
		return backup;
	}
	
	public boolean getUseVault(){
		return UseVault;
	}
	
	public Double getpricepersize(){
		return price_per_size;
	}
	
	public String getCurrencyName(){
		return currency_name;
	}
	
	public boolean getDebug(){
		return debug;
	}
	
	public List<String> getSize(){
		return Size;
	}
	
	public ChatColor getColor(){
		return textcolor;
	}
	
	public String getLang(){
		return Lang;
	}
	
	public boolean IsNeedToBuy(){
		return needtobuy;
	}
	
	/**
	 * True only if the whole string parses as a 32-bit int, so "12a" or "99999999999" return false
	 * and are treated as material names.
	 */
	private boolean isInt(String string)
	{
	    try{Integer.parseInt(string);}
	    catch(NumberFormatException e){return false;}
	    return true;
	}
													
}
