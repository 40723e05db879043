/*
 * Plugin entry point; it keeps the shared state used by BackPack and the command and listener
 * classes. onEnable stores this plugin, the config, log and language in static fields; BackPack
 * reaches them through the static getters. It then turns the plugin off if no worlds or game modes
 * are configured. Otherwise it registers the listener and the three command names, and loads a
 * backpack for each online player who has permission. Backpacks are kept in a static map keyed by
 * player UUID. onDisable saves and removes the entries belonging to online players.
 */
package com.dradato.kpack;

import com.dradato.kpack.utilities.Config;
import com.dradato.kpack.utilities.Log;
import com.dradato.kpack.utilities.lang;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{

    private static Config Configuration;
    /**
     * The three maps are static and keyed by player UUID, so every class reaches the same
     * instances through the getters.
     */
    private final static Map<UUID, BackPack> list_Backpack = new HashMap<UUID, BackPack>();
    private final static Map<UUID, Integer> list_player_modify = new HashMap<UUID, Integer>();
    private final static Map<UUID, UUID> list_admin_modify = new HashMap<UUID, UUID>();

    private static lang language;
    private static Log log;
    private static JavaPlugin Plugin;
    private PlayerListener playerlistener;
    private OnCommand Command;
    private final static String version = "0.2.9";

    @Override
    public void onDisable()
    {

        for (Player player : this.getServer().getOnlinePlayers())
        {
            if (list_Backpack.containsKey(player.getUniqueId()))
            {
                BackPack backpack = list_Backpack.get(player.getUniqueId());
                backpack.save();
                list_player_modify.remove(player.getUniqueId());
                list_Backpack.remove(player.getUniqueId());
                Main.getLog().write(Main.getLang().getMessage("LOG.Save_DataItemFile", player.getName()));
            }
        }

    }

    @Override
    public void onEnable()
    {
        // Plugin must be assigned before any BackPack is built, since BackPack takes its data
        // folder from getThisPlugin.
        this.getServer().getPluginManager().registerEvents(this, this);
        Plugin = this;
        Configuration = new Config();
        log = new Log(false, this.getDataFolder());
        language = new lang();
        Command = new OnCommand();
        playerlistener = new PlayerListener();
        // If either list is empty, both checks still run and both log, and then onEnable returns
        // before any command or listener is registered.
        if (Configuration.getWorlds().isEmpty())
        {
            log.write(language.getMessage("LOG.World_Empty"));
            this.setEnabled(false);
        }
        if (Configuration.getGameMode().isEmpty())
        {
            log.write(language.getMessage("LOG.Gamemode_Empty"));
            this.setEnabled(false);
        }
        if (!this.isEnabled())
        {
            return;
        }

        if (!Configuration.getUseVault())
        {
            Main.getLog().write("You have to enable Vault in the Config file, if you want to use Economic function.");
        }

        this.getServer().getPluginManager().registerEvents(playerlistener, this);
        this.getCommand("kpack").setExecutor(Command);
        this.getCommand("backpack").setExecutor(Command);
        this.getCommand("kp").setExecutor(Command);
        for (Player player : this.getServer().getOnlinePlayers())
        {
            // A player counts as allowed with either permission node or operator status. Existing
            // map entries are kept, so a player is never loaded twice.
            if (player.hasPermission("kpack.use") || player.hasPermission("kpack.kpack.use") || player.isOp())
            {
                if (!Main.getListBackpack().containsKey(player.getUniqueId()))
                {
                    // The size 0 passed here only sets the field; loadInventory creates a new data
                    // file with size 9.
                    BackPack backpack = new BackPack(player, 0);
                    Main.getListBackpack().put(player.getUniqueId(), backpack);
                    backpack.loadInventory();
                    Main.getLog().write(Main.getLang().getMessage("LOG.Set_Inventory", player.getName()));
                }
            }
        }
    }

    /**
     * True only when the player is non-null, the world list is non-empty and it contains the
     * player's world name. The HumanEntity overload below does the same.
     */
    public static boolean isValidWorld(Player player)
    {
        if (player != null)
        {
            if (!Configuration.getWorlds().isEmpty())
            {
                if (Configuration.getWorlds().contains(player.getWorld().getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isValidGameMode(Player player)
    {
        if (player != null)
        {
            if (!Configuration.getGameMode().isEmpty())
            {
                // The mode is matched by its enum name, so the config must list entries such as
                // SURVIVAL exactly; contains is case-sensitive for a list of strings.
                if (Configuration.getGameMode().contains(player.getGameMode().toString()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isValidWorld(HumanEntity player)
    {
        if (player != null)
        {
            if (!Configuration.getWorlds().isEmpty())
            {
                if (Configuration.getWorlds().contains(player.getWorld().getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isValidGameMode(HumanEntity player)
    {
        if (player != null)
        {
            if (!Configuration.getGameMode().isEmpty())
            {
                if (Configuration.getGameMode().contains(player.getGameMode().toString()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static JavaPlugin getThisPlugin()
    {
        return Plugin;
    }

    public static Config getConf()
    {
        return Configuration;
    }

    public static Log getLog()
    {
        return log;
    }

    public static lang getLang()
    {
        return language;
    }

    public static Map<UUID, BackPack> getListBackpack()
    {
        return list_Backpack;
    }

    public static Map<UUID, UUID> getListAdminModify()
    {
        return list_admin_modify;
    }

    public static Map<UUID, Integer> getListPlayerModify()
    {
        return list_player_modify;
    }

    /**
     * Requires both UUID files; a player with only the size file counts as having no backpack.
     */
    public static boolean isBackpackExist(UUID uuid)
    {
        File playerFile = new File(getThisPlugin().getDataFolder() + "/data/", uuid + ".yml");
        File playerItemFile = new File(getThisPlugin().getDataFolder() + "/data/", uuid + "_ItemData.yml");
        if (playerFile.exists() && playerItemFile.exists())
        {
            return true;
        }
        return false;
    }

    public static String getVersion()
    {
        return Main.version;
    }

    /**
     * Ends in yellow, so any text that follows the prefix is shown in yellow.
     */
    public static String getPrefix()
    {
        return "[" + ChatColor.LIGHT_PURPLE + "Kpack" + ChatColor.WHITE + "] " + ChatColor.YELLOW;
    }

}
