/*
 * Builds one player's backpack: a display item, a chest-style inventory, and two YAML files under
 * data/ named by the player's UUID. One file holds Backpack.size and the other holds one slot.N
 * entry per filled slot. A constructor first moves any data still stored under the player's name
 * to the UUID files. loadInventory then creates or loads the size file, builds an inventory of
 * that size and fills it from the item file. The inventory stays null until loadInventory or
 * setSize runs, so call one of them before OpenInventory, save or getInventory. save writes the
 * slots back and can copy the item file into a dated backup folder.
 */
package com.dradato.kpack;

import com.dradato.kpack.utilities.Dates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds the files and loaded YAML for one player, plus the live inventory that save writes out.
 */
public class BackPack extends Thread
{
    private final OfflinePlayer player;
    /**
     * Static and shared by every backpack; nothing in this class reads or assigns it.
     */
    public static Permission permission = null;

    private final File playerFile;
    private final FileConfiguration ConfigPlayerFile;
    private final File playerItemFile;
    private final FileConfiguration ConfigPlayerItemFile;
    /**
     * Set by the constructors and setSize, but getSize and loadInventory read the size from
     * ConfigPlayerFile instead.
     */
    private int size;
    private Inventory inventory;
    private final ItemStack Backpack_item;

    public BackPack(Player player, int size)
    {
        super("Kpack - BackPack of " + player.getName());
        this.player = player;
        this.size = size;
        Inventory inv = player.getInventory();
        // The backpack item is a copy of the configured item with the colored name "Backpack" and
        // four lines of lore, the French text when the language setting is "francais".
        ItemStack item = new ItemStack(Main.getConf().getItem());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Main.getConf().getColor() + "Backpack");
        // Checks whether the name just set actually took; if it did not, the Set_Name message is
        // logged.
        if (!meta.hasDisplayName())
        {
            Main.getLog().write(Main.getLang().getMessage("Set_Name"));
        }

        List<String> lore = new ArrayList<String>();
        if (Main.getConf().getLang().equalsIgnoreCase("francais"))
        {
            lore.add("Ce Sac a \u00e9t\u00e9 cr\u00e9e a partir");
            lore.add("de cuirs d'Endermans et");
            lore.add("d'un oeuf de l'Enderdragon.");
            lore.add("C'est ce qui le rend aussi polyvalent.");
        } else
        {
            lore.add("This bag was created");
            lore.add("from Endermans leather and");
            lore.add("of one Enderdragon Egg.");
            lore.add("That's is why this bag is multipurpose.");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        // Builds the form of the configured item that older backpacks carried, named "Backpack" if
        // it has no name. Any matching stack in the player's inventory is removed, so the player
        // is not left with a stale backpack item.
        ItemStack itemold = Main.getConf().getItem();
        ItemMeta metaold = itemold.getItemMeta();
        if (!metaold.hasDisplayName())
        {
            metaold.setDisplayName("Backpack");
        }
        itemold.setItemMeta(metaold);
        // isSimilar compares type and meta but not amount, so a stack of any size counts as a
        // match.
        if (hasSimilarItem(inv, itemold))
        {
            inv.removeItem(itemold);
        }

        Backpack_item = new ItemStack(item);
        this.ConfigPlayerFile = new YamlConfiguration();
        this.ConfigPlayerItemFile = new YamlConfiguration();

        // New-style data files are named by UUID: data/<uuid>.yml holds the size and
        // data/<uuid>_ItemData.yml holds the items.
        this.playerFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getUniqueId() + ".yml");
        this.playerItemFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getUniqueId() + "_ItemData.yml");
        // Neither UUID file exists yet. Name-keyed files in data/backup/old/ are renamed to the
        // UUID names, but only when both of them are present.
        if (!playerFile.exists() && !playerItemFile.exists())
        {
            File folderback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/");
            File oldplayerFile = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getName() + ".yml");
            File oldplayerItemFile = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getName() + "_ItemData.yml");
            if (!folderback.exists())
            {
                folderback.mkdirs();
            }
            if (oldplayerFile.exists() && oldplayerItemFile.exists())
            {
                Main.getLog().write("found Old Data,  Convertion !");
                // convertion old file to new file //
                Convertion(oldplayerFile, playerFile);
                Convertion(oldplayerItemFile, playerItemFile);
            }
        } else
        {
            File oldplayerFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getName() + ".yml");
            File oldplayerItemFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getName() + "_ItemData.yml");

            if (oldplayerFile.exists() && oldplayerItemFile.exists())
            {
                Main.getLog().write("found Old Data,  Convertion !");
                File folderback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/");
                File oldplayerFileback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getUniqueId() + ".yml.bak");
                File oldplayerItemFileback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getUniqueId() + "_ItemData.yml.bak");
                if (!folderback.exists())
                {
                    folderback.mkdirs();
                }
                // move current files to backup folder //
                Convertion(playerFile, oldplayerFileback);
                Convertion(playerItemFile, oldplayerItemFileback);

                // convertion old file to new file //
                Convertion(oldplayerFile, playerFile);
                Convertion(oldplayerItemFile, playerItemFile);
            }
        }
    }

    /**
     * Same file layout and migration as the Player constructor, with no inventory cleanup. The
     * player need not be online for the backpack to load; getPlayer returns null while they are not.
     */
    public BackPack(OfflinePlayer player, int size)
    {
        this.player = player;
        this.size = size;

        ItemStack item = new ItemStack(Main.getConf().getItem());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Main.getConf().getColor() + "Backpack");
        if (!meta.hasDisplayName())
        {
            Main.getLog().write(Main.getLang().getMessage("Set_Name"));
        }

        List<String> lore = new ArrayList<String>();
        if (Main.getConf().getLang().equalsIgnoreCase("francais"))
        {
            lore.add("Ce Sac a \u00e9t\u00e9 cr\u00e9e a partir");
            lore.add("de cuirs d'Endermans et");
            lore.add("d'un oeuf de l'Enderdragon.");
            lore.add("C'est ce qui le rend aussi polyvalent.");
        } else
        {
            lore.add("This bag was created");
            lore.add("from Endermans leather and");
            lore.add("of one Enderdragon Egg.");
            lore.add("That's is why this bag is multipurpose.");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);

        Backpack_item = new ItemStack(item);
        this.ConfigPlayerFile = new YamlConfiguration();
        this.ConfigPlayerItemFile = new YamlConfiguration();

        this.playerFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getUniqueId() + ".yml");
        this.playerItemFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getUniqueId() + "_ItemData.yml");
        if (!playerFile.exists() && !playerItemFile.exists())
        {
            File folderback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/");
            File oldplayerFile = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getName() + ".yml");
            File oldplayerItemFile = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getName() + "_ItemData.yml");
            if (!folderback.exists())
            {
                folderback.mkdirs();
            }
            if (oldplayerFile.exists() && oldplayerItemFile.exists())
            {
                Main.getLog().write("found Old Data,  Convertion !");
                // convertion old file to new file //
                Convertion(oldplayerFile, playerFile);
                Convertion(oldplayerItemFile, playerItemFile);
            }
        } else
        {
            File oldplayerFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getName() + ".yml");
            File oldplayerItemFile = new File(Main.getThisPlugin().getDataFolder() + "/data/", player.getName() + "_ItemData.yml");

            if (oldplayerFile.exists() && oldplayerItemFile.exists())
            {
                Main.getLog().write("found Old Data,  Convertion !");
                File folderback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/");
                File oldplayerFileback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getUniqueId() + ".yml.bak");
                File oldplayerItemFileback = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/old/", player.getUniqueId() + "_ItemData.yml.bak");
                if (!folderback.exists())
                {
                    folderback.mkdirs();
                }
                // move current files to backup folder //
                Convertion(playerFile, oldplayerFileback);
                Convertion(playerItemFile, oldplayerItemFileback);

                // convertion old file to new file //
                Convertion(oldplayerFile, playerFile);
                Convertion(oldplayerItemFile, playerItemFile);
            }
        }
    }

    /**
     * If data/<uuid>.yml is missing, creates it with Backpack.size set to the given size, saves it
     * and reloads it; otherwise it only loads the file. An IOException is logged rather than
     * thrown, so loadInventory always goes on and reads whatever size the config now holds.
     */
    private void construct(int size)
    {
        try
        {
            if (!playerFile.exists())
            {
                Main.getLog().write(Main.getLang().getMessage("LOG.Data_file_exist", player.getName()));
                playerFile.getParentFile().mkdirs();
                playerFile.createNewFile();
                Main.getLog().write(Main.getLang().getMessage("LOG.Create_Backpack", player.getName()));
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("size", size);
                ConfigPlayerFile.createSection("Backpack");
                ConfigPlayerFile.set("Backpack", data);
                saveYamls();
                loadYamls();
                Main.getLog().write(Main.getLang().getMessage("LOG.Receive_Backpack", player.getName()));

            } else
            {
                loadYamls();
                Main.getLog().write(Main.getLang().getMessage("LOG.Load_Backpack", player.getName()));

            }
        } catch (IOException e)
        {
            Main.getLog().write(e.toString());
        }
    }

    /**
     * save only persists the items; the size file is written by construct and setSize.
     */
    public void save()
    {
        saveItem();
    }

    /**
     * Writes every slot of the current inventory into the item YAML, then saves and reloads the
     * file. Creates the file first because saveItemYamls only writes to a file that already
     * exists.
     */
    private void saveItem()
    {

        if (!playerItemFile.exists())
        {
            Main.getLog().write(Main.getLang().getMessage("LOG.ItemData_Exist", player.getName()));
            playerItemFile.getParentFile().mkdirs();
            try
            {
                playerItemFile.createNewFile();
                Main.getLog().write(Main.getLang().getMessage("LOG.ItemData_Create"));
            } catch (IOException e)
            {
                Main.getLog().write(e.toString());
            }
        }
        int i = 0;
        int j = 0;
        for (ItemStack item : inventory.getContents())
        {
            // Empty slots are set to null, which in Bukkit's configuration removes the key, so the
            // file keeps only filled slots. Example: a 9-slot pack with 3 items logs 9 slots and 3
            // items, and stores 3 slot entries.
            ConfigPlayerItemFile.set("slot." + i, item);

            if (item != null)
            {
                j++;
            }
            i++;
        }

        Main.getLog().write(Main.getLang().getMessage("LOG.Slot_Save", i + "", j + "", player.getName()));
        saveItemYamls();
        loadItemYamls();
    }

    /**
     * Reloads the item file and puts slot.0 to slot.(size-1) into the inventory. Keys at or above
     * size are ignored but stay in the file: after shrinking from 27 to 9, slots 9 to 26 are no
     * longer loaded, and later saves only rewrite slots 0 to 8.
     */
    private void loadItem(int size)
    {
        loadItemYamls();
        int n = 0;
        for (int i = 0; i < size; i++)
        {
            if (ConfigPlayerItemFile.get("slot." + i) != null)
            {
                if (ConfigPlayerItemFile.getItemStack("slot." + i) != null)
                {
                    ItemStack itemstack = ConfigPlayerItemFile.getItemStack("slot." + i);
                    if (itemstack != null)
                    {
                        inventory.setItem(i, itemstack);
                        n++;
                    }
                }
            }
        }
        Main.getLog().write(Main.getLang().getMessage("LOG.Item_Load", player.getName(), n + ""));
    }

    /**
     * Only saves when the file already exists; construct creates it before the first call.
     */
    private void saveYamls()
    {
        try
        {
            if (playerFile.exists())
            {
                ConfigPlayerFile.save(playerFile);
                Main.getLog().write(Main.getLang().getMessage("LOG.Save_DataFile", player.getName()));
            }
        } catch (IOException e)
        {
            Main.getLog().write(e.toString());
        }
    }

    /**
     * Any load failure, such as malformed YAML, is logged, and the previous contents of
     * ConfigPlayerFile are kept.
     */
    private void loadYamls()
    {
        try
        {
            if (playerFile.exists())
            {
                ConfigPlayerFile.load(playerFile);
                Main.getLog().write(Main.getLang().getMessage("LOG.Load_DataFile", player.getName()));
            }
        } catch (Exception e)
        {
            Main.getLog().write(e.toString());
        }
    }

    /**
     * After saving, copies the item file to data/backup/<Dates.date()>/ when general.backup is on.
     * This happens only if no copy exists there yet, so there is one backup per distinct
     * Dates.date() value.
     */
    private void saveItemYamls()
    {
        try
        {
            if (playerItemFile.exists())
            {
                ConfigPlayerItemFile.save(playerItemFile);
                File file = new File(Main.getThisPlugin().getDataFolder() + "/data/backup/" + Dates.date() + "/", player.getUniqueId() + "_ItemData.yml");
                if (Main.getConf().useBackup() && !file.exists())
                {
                    file.getParentFile().mkdirs();
                    backup(playerItemFile, file);
                    Main.getLog().write(Main.getLang().getMessage("LOG.Backup", player.getName()));
                }
                Main.getLog().write(Main.getLang().getMessage("LOG.Save_DataItemFile", player.getName()));
            }
        } catch (IOException e)
        {
            Main.getLog().write(e.toString());
        }
    }

    private void loadItemYamls()
    {
        try
        {
            if (playerItemFile.exists())
            {
                ConfigPlayerItemFile.load(playerItemFile);
                Main.getLog().write(Main.getLang().getMessage("LOG.Load_DataItemFile", player.getName()));
            }
        } catch (Exception e)
        {
            Main.getLog().write(e.toString());
        }
    }

    /**
     * Returns the number of non-empty slots; no method in this file calls it.
     */
    private int countItems(Inventory inventory)
    {
        int count = 0;
        for (ItemStack contents : inventory.getContents())
        {

            if (contents != null)
            {
                count++;
            }

        }
        return count;
    }

    private boolean hasSimilarItem(Inventory inventory, ItemStack item)
    {
        for (ItemStack contents : inventory.getContents())
        {

            if (contents != null)
            {
                if (contents.isSimilar(item))
                {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Needs the player online, because the OfflinePlayer's getPlayer returns null otherwise. Needs
     * the inventory already loaded.
     */
    public void OpenInventory()
    {
        player.getPlayer().openInventory(inventory);
    }

    /**
     * Always passes 9 to construct, so a new data file starts at size 9, whatever size the
     * constructor was given. An existing file keeps its stored size.
     */
    public Inventory loadInventory()
    {
        try
        {
            construct(9);
        } catch (Exception e)
        {
            Main.getLog().write(e.toString());
        }
        int size = ConfigPlayerFile.getInt("Backpack.size");
        // On a reload the new inventory keeps the previous inventory's holder; the first load has
        // no holder.
        if (inventory != null)
        {
            inventory = Main.getThisPlugin().getServer().createInventory(inventory.getHolder(), size, Main.getConf().getColor() + "Backpack");
        } else
        {
            inventory = Main.getThisPlugin().getServer().createInventory(null, size, Main.getConf().getColor() + "Backpack");
        }

        loadItem(size);
        return inventory;
    }

    /**
     * Saves the current items before replacing the inventory, then writes the new size and refills
     * slots 0 to newsize-1 from the item file. A size of 0 is refused and returns false; any other
     * value goes straight to createInventory.
     */
    public boolean setSize(int newsize)
    {
        if (newsize != 0)
        {
            save();
            ConfigPlayerFile.set("Backpack.size", newsize);
            size = newsize;
            inventory = Main.getThisPlugin().getServer().createInventory(null, newsize, Main.getConf().getColor() + "Backpack");
            saveYamls();
            loadYamls();
            loadItem(this.size);
            Main.getLog().write(Main.getLang().getMessage("LOG.Set_Backpack", player.getName(), newsize + ""));
            return true;
        }
        return false;
    }

    /**
     * Copies the source into dest byte by byte in 1024-byte chunks, overwriting dest.
     */
    private static void backup(File source, File dest) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
        } finally
        {
            is.close();
            os.close();
        }
    }

    /**
     * Renames file to target only when the source exists and the target does not, so existing data
     * is never overwritten. Returns false when nothing moved, including a failed renameTo.
     */
    private boolean Convertion(File file, File target)
    {
        if (file.exists() && !target.exists())
        {
            if (file.renameTo(target))
            {
                return true;
            }
        }
        return false;
    }

    public Inventory getInventory()
    {
        return inventory;
    }

    public ItemStack getItemStack()
    {
        return Backpack_item;
    }

    public Player getPlayer()
    {
        return player.getPlayer();
    }

    /**
     * Reads the size saved in the YAML, not the size field.
     */
    public int getSize()
    {
        return ConfigPlayerFile.getInt("Backpack.size");
    }

}
