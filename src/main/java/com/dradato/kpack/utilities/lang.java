package com.dradato.kpack.utilities;

import com.dradato.kpack.Main;

import java.io.InputStream;
import java.util.Scanner;

import org.bukkit.configuration.file.YamlConfiguration;

public class lang {
	
	private final YamlConfiguration messages = new YamlConfiguration();

	/**
	 * Reads lang/<general.lang>.yml from the plugin's own files; a language with no file gets English.
	 */
	public lang() {
		InputStream stream = lang.class.getResourceAsStream("/lang/" + Main.getConf().getLang() + ".yml");
		if (stream == null)
			stream = lang.class.getResourceAsStream("/lang/english.yml");
		try (Scanner scanner = new Scanner(stream, "UTF-8")) {
			messages.loadFromString(scanner.useDelimiter("\\A").next());
		}
		catch (Exception e) {
			Main.getLog().write(e.toString());
		}
	}
	
	/**
	 * {0}, {1}... are the arguments in order; a placeholder with no argument is dropped. An unknown key
	 * is returned as it is.
	 */
	public String getMessage(String key, String... args){
		String message = messages.getString(key);
		if (message == null)
			return key;
		for (int i = 0; i < args.length; i++)
			message = message.replace("{" + i + "}", args[i]);
		return message.replaceAll("\\{\\d+\\}", "");
	}
}
