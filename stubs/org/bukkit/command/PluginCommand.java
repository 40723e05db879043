// Stand-in for Bukkit's PluginCommand: a command of plugin.yml, answered by the executor the plug-in sets.
package org.bukkit.command;

public class PluginCommand extends Command {
	private CommandExecutor executor;

	public PluginCommand(String name, String usage) {
		super(name, usage);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/** A false answer sends the usage line, with <command> as the label typed. */
	public boolean execute(CommandSender sender, String label, String[] args) {
		boolean success = executor != null && executor.onCommand(sender, this, label, args);
		if (!success && !usage.isEmpty())
			sender.sendMessage(usage.replace("<command>", label));
		return success;
	}
}
