// Stand-in for Bukkit's JavaPlugin: its server, data folder, config.yml and enabled state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private File configFile;
	private FileConfiguration config;
	private boolean enabled;

	/** Called by the server that loads the plug-in. */
	public final void init(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.configFile = new File(dataFolder, "config.yml");
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/** Runs onEnable or onDisable on a change; disabling drops the plug-in's listeners. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled)
				onEnable();
			else {
				onDisable();
				server.getPluginManager().unregisterAll();
			}
		}
	}

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		return server.getPluginCommand(name);
	}

	public FileConfiguration getConfig() {
		if (config == null)
			reloadConfig();
		return config;
	}

	/** Reads config.yml into a new configuration object. */
	public void reloadConfig() {
		config = new YamlConfiguration();
		try {
			if (configFile.exists())
				config.load(configFile);
		} catch (IOException e) {
			server.print("Cannot load " + configFile + ": " + e);
		}
	}

	/** Writes the config.yml bundled with the plug-in when there is none yet. */
	public void saveDefaultConfig() {
		if (configFile.exists())
			return;
		dataFolder.mkdirs();
		try {
			Files.copy(getClass().getClassLoader().getResourceAsStream("config.yml"), configFile.toPath());
		} catch (IOException e) {
			server.print("Cannot save " + configFile + ": " + e);
		}
	}
}
