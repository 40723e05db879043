/*
 * Reads the plugin's config.yml into public fields that the rest of the plugin reads through the
 * getters. The constructor writes the default file if none exists and then loads it. reloadConfig
 * rereads the file from disk and refreshes the same fields. The backpack item may be given as a
 * numeric id or a material name, and falls back to an ender chest only when the key is absent.
 */
package com.dradato.kpack;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Config {

	private final JavaPlugin thisPlugin;
	private FileConfiguration config;
	private FileConfiguration landDefault;
	private FileConfiguration worldConfig;
	public final static String GLOBAL = "_Global_";
	//General options
	public boolean debug = false;
	public String Lang = "english";
	public List<String> Size = null;
	public List<String> Worlds = null;
	public List<String> Gamemode = null;
	public ItemStack backpack_item = null;
	
	//Vault options
	public boolean UseVault = false;
	public double price_per_size = 0.0;	
	
	/**
	 * Main.getThisPlugin() must already return the running plugin, so this object has to be built
	 * after the plugin is initialised.
	 */
	public Config() {
		thisPlugin = Main.getThisPlugin();
		thisPlugin.saveDefaultConfig();
		this.config = thisPlugin.getConfig();
		getConfig();
	}

	public void reloadConfig() {
		thisPlugin.reloadConfig();
		config = thisPlugin.getConfig();
		getConfig();
	}
	//Get all settings from config and put them in class variables
	private void getConfig() {
		debug = 					config.getBoolean("general.debug");
		Worlds =					config.getStringList("general.worlds");
		Gamemode =					config.getStringList("general.gamemodes");
		UseVault = 					config.getBoolean("vault.use");
		Lang = 						config.getString("general.lang");
		ItemStack Backpack_item_test = null;
		// If the key is present but matches no material name, backpack_item keeps its previous
		// value, which is null on the first load.
		if(config.getString("general.backpack_item") != null){
			if(isInt(config.getString("general.backpack_item"))){
				Backpack_item_test = new ItemStack(Integer.parseInt(config.getString("general.backpack_item")));
				if(Backpack_item_test != null){
					backpack_item = Backpack_item_test;
				}
			}else{
				Material material = Material.getMaterial(config.getString("general.backpack_item"));
				Backpack_item_test = material != null ? new ItemStack(material) : null;
				if(Backpack_item_test != null){
					backpack_item = Backpack_item_test;
				}
			}
		}else{
			backpack_item = new ItemStack(Material.ENDER_CHEST);
		}
		
		Size = 						config.getStringList("general.size");
		// The price is only refreshed while Vault is enabled, so turning vault.use off on reload
		// leaves the old price in place.
		if(UseVault){
			price_per_size = 		config.getDouble("vault.price_per_size");
		}
	}

	public List<String> getWorlds(){
		return Worlds;
	}
	
	public List<String> getGameMode(){
		return Gamemode;
	}
	
	public ItemStack getItem(){
		return backpack_item;
	}
	
	public boolean getUseVault(){
		return UseVault;
	}
	
	public Double getpricepersize(){
		return price_per_size;
	}
	
	public boolean getDebug(){
		return debug;
	}
	
	public List<String> getSize() {
		return Size;
	}
	
	/**
	 * For example, "130" gives true and "ENDER_CHEST" gives false; numbers outside the int range
	 * also give false and go to the material lookup.
	 */
	private boolean isInt(String string) {
	    try {
	        Integer.parseInt(string);
	        return true;
	    } catch (NumberFormatException e) {
	        return false;
	    }
	}
}
