/*
 * Drives the plug-in end to end through a Console over a fresh temporary folder. start writes an
 * edited config.yml before the server comes up, and run feeds console lines and returns only what
 * was printed since the previous call. path, file and write reach the plug-in's data files,
 * turning {Name} into that player's offline UUID. Assertions check both printed output and files
 * on disk, and stop runs after each test to clear plug-in state held in statics, which would
 * otherwise carry into the next test in the same JVM.
 */
package com.dradato.kpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dradato.kpack.utilities.Dates;

import standin.Console;

/**
 * Each test starts the stand-in server in a new folder, with Kpack enabled by it, and types console lines.
 */
public class KpackTest {

	/**
	 * Each test gets its own empty folder as the server root; the plug-in's files live under
	 * plugins/Kpack inside it.
	 */
	@TempDir
	Path folder;
	/**
	 * Collects all server output; run drains it, so each run call sees only the lines its own
	 * commands printed.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Console console;

	/** Starts the server, with the default config.yml changed by each "from=>to" edit. */
	private String start(String... edits) throws Exception {
		// The \A delimiter makes next() return the whole packaged default config as one string.
		String config = new Scanner(getClass().getResourceAsStream("/config.yml"), "UTF-8").useDelimiter("\\A").next();
		// The limit -1 keeps an empty target, so an edit ending in "=>" deletes its text; for
		// example, "  - SURVIVAL\n  - ADVENTURE\n=>" empties the game-mode list.
		for (String edit : edits)
			config = config.replace(edit.split("=>")[0], edit.split("=>", -1)[1]);
		// Written before the Console starts the server, so the plug-in's enable reads the edited
		// file.
		write("config.yml", config);
		console = new Console(folder.toFile(), new PrintStream(out, true, "UTF-8"));
		// Returns the startup output, which holds the enabled or disabled line.
		return run();
	}

	/** Runs the lines and gives what they printed. */
	private String run(String... lines) {
		for (String line : lines)
			console.run(line);
		// Decoded as UTF-8 because messages carry § colour codes and accented French text.
		String printed = new String(out.toByteArray(), StandardCharsets.UTF_8);
		out.reset();
		return printed;
	}

	/** A path in the plug-in's folder, where {Name} stands for Name's UUID. */
	private Path path(String path) {
		// Same derivation as the player entity, UUID.nameUUIDFromBytes of "OfflinePlayer:" plus
		// the name, so these paths match the plug-in's UUID-named data files.
		for (String name : new String[] { "Steve", "Alex", "Bob" })
			path = path.replace("{" + name + "}", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
		return folder.resolve("plugins/Kpack/" + path);
	}

	/** A file's text, "" when it does not exist. */
	private String file(String path) throws Exception {
		// A missing file reads as "", so assertEquals("", ...) checks that a file was never
		// written.
		return Files.exists(path(path)) ? new String(Files.readAllBytes(path(path)), StandardCharsets.UTF_8) : "";
	}

	private void write(String path, String contents) throws Exception {
		// Creates parent folders so files such as data/backup/old/Steve.yml can be seeded before
		// the plug-in makes them.
		Files.createDirectories(path(path).getParent());
		Files.write(path(path), contents.getBytes(StandardCharsets.UTF_8));
	}

	/** Stops the server; the plug-in's static lists and economy are emptied as a new server process would find them. */
	@AfterEach
	public void stop() throws ReflectiveOperationException {
		// Stopping first lets the plug-in's disable run while its lists are still filled.
		run("stop");
		// These collections outlive the Console; without clearing them, one test's loaded
		// backpacks would leak into the next.
		Main.getListAdminModify().clear();
		Main.getListPlayerModify().clear();
		Main.getListBackpack().clear();
		// OnCommand holds the economy in a private static field; setting it to null by reflection
		// makes the next server start with no economy hooked.
		Field economy = OnCommand.class.getDeclaredField("economy");
		economy.setAccessible(true);
		economy.set(null, null);
	}

	@Test
	public void enableWritesConfigAndLogAndLoadsOnlinePlayersOnReload() throws Exception {
		// Built without start, so no config.yml exists yet and the plug-in must write its
		// defaults.
		console = new Console(folder.toFile(), new PrintStream(out, true, "UTF-8"));
		assertTrue(run().contains("Kpack v0.2.9 enabled"));
		assertTrue(file("config.yml").contains("backpack_item: ENDER_CHEST"));
		assertTrue(file("Kpack.log").contains("enable Vault"));
		// reload re-enables while Steve is already online, so his backpack must load without a new
		// join.
		assertTrue(run("join Steve", "reload", "Steve /kpack").contains("Steve opens §6Backpack (9 slots)"));
	}

	@Test
	public void emptyWorldOrGameModeListDisables() throws Exception {
		// Deleting the three world entries leaves general.worlds empty, which makes enable fail.
		assertTrue(start("  - world\n  - world_nether\n  - world_the_end\n=>").contains("Kpack v0.2.9 disabled"));
		assertTrue(file("Kpack.log").contains("general.worlds is empty"));
		// Stopping mid-test lets start build a new server on the same folder; the earlier
		// Kpack.log stays.
		run("stop");
		assertTrue(start("  - SURVIVAL\n  - ADVENTURE\n=>").contains("Kpack v0.2.9 disabled"));
		assertTrue(file("Kpack.log").contains("general.gamemodes is empty"));
	}

	@Test
	public void disableSavesOpenBackpacks() throws Exception {
		start();
		// The backpack is not closed before stop, so the item file can only come from disable's
		// save.
		run("join Steve", "Steve /kpack", "give Steve DIAMOND 3", "click Steve 9", "stop");
		assertTrue(file("data/{Steve}_ItemData.yml").contains("type: DIAMOND"));
	}

	@Test
	public void joinCreatesBackpackUnlessItMustBeBought() throws Exception {
		// With needtobuy and use both true, joining creates no data file and /kpack refuses.
		start("needtobuy: false=>needtobuy: true", "use: false=>use: true");
		assertTrue(run("join Bob", "Bob /kpack").contains("[to Bob] §cYou have to buy a backpack first"));
		assertEquals("", file("data/{Bob}.yml"));
		assertTrue(file("Kpack.log").contains("Bob has no backpack and must buy one"));
		run("stop");
		start();
		run("join Steve");
		assertTrue(file("data/{Steve}.yml").contains("size: 9"));
	}

	@Test
	public void nameKeyedFilesMoveOntoUuidFiles() throws Exception {
		start();
		write("data/backup/old/Steve.yml", "Backpack:\n  size: 18\n");
		write("data/backup/old/Steve_ItemData.yml", "slot: {}\n");
		// Only name-keyed files exist, under backup/old, and they are picked up at 18 slots.
		assertTrue(run("join Steve", "Steve /kpack").contains("(18 slots)"));
		run("quit Steve");
		write("data/Steve.yml", "Backpack:\n  size: 27\n");
		write("data/Steve_ItemData.yml", "slot: {}\n");
		// Name-keyed files in data take over at 27 slots, and the UUID file they replace is kept
		// as a .bak holding the former 18.
		assertTrue(run("join Steve", "Steve /kpack").contains("(27 slots)"));
		assertTrue(file("data/backup/old/{Steve}.yml.bak").contains("size: 18"));
	}

	@Test
	public void kpackOpensOwnBackpack() throws Exception {
		start();
		assertTrue(run("join Steve", "Steve /backpack").contains("Steve opens §6Backpack (9 slots)"));
	}

	@Test
	public void wrongWorldOrGameModeIsRefused() throws Exception {
		start();
		// Slot 0 holds the backpack item from get; slot 1 holds the diamond now in hand.
		run("join Alex", "Alex /kpack get", "world Alex mine", "give Alex DIAMOND", "hold Alex 1");
		// Dropping a plain item in a refused world gives no backpack message; holding slot 0 again
		// makes the next checks concern the backpack item.
		assertFalse(run("drop Alex", "hold Alex 0").contains("Backpacks do not work"));
		assertTrue(run("Alex /kpack").contains("§cYou cannot open a backpack in the world mine."));
		assertTrue(run("use Alex").contains("§cYou cannot open a backpack in the world mine."));
		assertTrue(run("drop Alex").contains("§cBackpacks do not work in the world mine."));
		// Back in an allowed world the item is fetched again, then CREATIVE exercises the
		// game-mode check.
		run("world Alex world", "Alex /kpack get", "gamemode Alex CREATIVE");
		assertTrue(run("Alex /kpack").contains("§cYou cannot open a backpack in CREATIVE mode."));
		assertTrue(run("drop Alex").contains("§cBackpacks do not work in CREATIVE mode."));
		assertFalse(run("view Alex").contains("Backpack"));
	}

	@Test
	public void helpShowsLinesByPermission() throws Exception {
		start();
		String steve = run("join Steve", "Steve /kpack help");
		assertTrue(steve.contains("/kpack get: ") && steve.contains("/kpack expand [list]: "));
		// Admin-only lines are hidden from a player without operator status; op gives Admin the
		// operator defaults of plugin.yml.
		assertFalse(steve.contains("/kpack set ") || steve.contains("/kpack see "));
		String admin = run("op Admin", "join Admin", "Admin /kpack help");
		assertTrue(admin.contains("/kpack set <player> <size>: ") && admin.contains("/kpack see <player>: "));
		// Naming a topic after help still shows that command's line.
		assertTrue(run("Admin /kpack help see").contains("/kpack see <player>: "));
	}

	@Test
	public void getGivesTheItemOnce() throws Exception {
		start();
		assertTrue(run("join Alex", "Alex /kp get").contains("Here is your backpack."));
		assertTrue(run("inv Alex").contains("0: 1 ENDER_CHEST \"§6Backpack\" [This bag was created, from Endermans leather and,"));
		// A second request, here through retrieve, is refused because the item is already in the
		// inventory.
		assertTrue(run("Alex /kpack retrieve").contains("You already have your backpack."));
	}

	@Test
	public void setChangesSizeOrSaysWhy() throws Exception {
		start();
		run("join Steve", "op Admin", "join Admin");
		assertTrue(run("Admin /kpack set Steve 27").contains("The backpack of Steve now has 27 slots."));
		assertTrue(file("data/{Steve}.yml").contains("size: 27"));
		assertTrue(run("Admin /kpack set Steve abc").contains("The size must be a number."));
		// Sizes must be multiples of 9 from 9 to 54, so 10 is rejected with that list.
		assertTrue(run("Admin /kpack set Steve 10").contains("The size must be one of 9,18,27,36,45,54"));
		assertTrue(run("Admin /kpack set Nobody 9").contains("That player is not online."));
		// A non-operator gets the usage text instead of a change.
		assertTrue(run("Steve /kpack set Steve 9").contains("/kpack [help|"));
	}

	@Test
	public void seeOpensAnotherBackpackAndClosingSavesThatOne() throws Exception {
		start();
		run("join Steve", "op Admin", "join Admin");
		assertTrue(run("Admin /kpack see Steve").contains("Admin opens §6Backpack (9 slots)"));
		run("give Admin DIAMOND 2", "click Admin 9", "close Admin");
		// Closing saves the viewed backpack to Steve's file, not to Admin's.
		assertTrue(file("data/{Steve}_ItemData.yml").contains("type: DIAMOND"));
	}

	@Test
	public void expandGrowsFreeWithoutVault() throws Exception {
		start();
		run("join Steve");
		// With no economy hooked, the listed price is 0.0 and expand raises 9 to 18 for free.
		assertTrue(run("Steve /kpack expand list").contains("[       18 slots for 0.0 $"));
		assertTrue(run("Steve /kpack expand").contains("Your backpack now has 18 slots."));
		assertTrue(file("data/{Steve}.yml").contains("size: 18"));
	}

	@Test
	public void expandAndBuyChargeTheEconomy() throws Exception {
		start("needtobuy: false=>needtobuy: true", "use: false=>use: true");
		assertTrue(run("join Bob", "Bob /kpack buy").contains("You need 4.5 $ to buy a backpack."));
		String bought = run("money Bob 100", "Bob /kpack buy", "money Bob", "inv Bob");
		// Balances trace the prices: 100 − 4.5 = 95.5 after buying, then 95.5 − 9.0 = 86.5 after
		// growing from 9 to 18.
		assertTrue(bought.contains("You bought a backpack of 9 slots for 4.5 $") && bought.contains("Bob has 95.5"));
		assertTrue(bought.contains("0: 1 ENDER_CHEST \"§6Backpack\""));
		assertTrue(run("Bob /kpack expand", "money Bob").contains("Bob has 86.5"));
		// Growing from 18 to 27 asks 13.5, which is 4.5 for each nine slots of the new size.
		assertTrue(run("money Bob 0", "Bob /kpack expand").contains("You need 13.5 $ to expand your backpack."));
		// Four expansions take Bob from 18 to 27, 36, 45 and 54, so the next one is refused.
		run("money Bob 1000", "Bob /kpack expand", "Bob /kpack expand", "Bob /kpack expand", "Bob /kpack expand");
		assertTrue(run("Bob /kpack expand").contains("Your backpack already has the largest size."));
		// Calling stop directly clears the statics and economy before Bob's file is reset to 9
		// slots and a new server starts.
		stop();
		write("data/{Bob}.yml", "Backpack:\n  size: 9\n");
		console = new Console(folder.toFile(), new PrintStream(out, true, "UTF-8"), false);
		// The reset 9-slot backpack asks 9.0 again, and new player Steve must still buy, so prices
		// and needtobuy hold after a restart.
		assertTrue(run("join Bob", "Bob /kpack expand").contains("You need 9.0 $ to expand your backpack."));
		assertTrue(run("join Steve", "Steve /kpack buy").contains("You need 4.5 $ to buy a backpack."));
	}

	@Test
	public void reloadRereadsConfig() throws Exception {
		start();
		run("op Admin", "join Admin", "join Steve", "world Steve mine");
		// Only the file on disk changes here; the running plug-in sees it after /kpack reload.
		write("config.yml", file("config.yml").replace("  - world\n", "  - mine\n"));
		assertTrue(run("Admin /kpack reload").contains("The configuration is reloaded."));
		// Steve was left in mine, which the reloaded config now allows.
		assertTrue(run("Steve /kpack").contains("Steve opens"));
	}

	@Test
	public void rightClickOpensLeftClickPasses() throws Exception {
		start();
		run("join Alex", "Alex /kpack get");
		// A left click with the item does not open the backpack; the plain use below does.
		assertFalse(run("use Alex LEFT_CLICK_AIR").contains("opens"));
		assertTrue(run("use Alex").contains("Alex opens §6Backpack"));
	}

	@Test
	public void backpackItemCannotBePlacedMovedDroppedOrLostOnDeath() throws Exception {
		start();
		run("join Alex", "Alex /kpack get", "give Alex DIAMOND");
		assertTrue(run("place Alex").contains("[to Alex] §cYou cannot place your backpack."));
		// The click made with the backpack open is cancelled, so the item cannot be moved.
		assertTrue(run("Alex /kpack", "click Alex 9").contains("Alex's click is cancelled"));
		assertTrue(run("close Alex", "drop Alex").contains("Alex keeps 1 ENDER_CHEST"));
		String died = run("die Alex");
		// On death only the diamond drops; the backpack item is kept.
		assertTrue(died.contains("drops: [1 DIAMOND]") && died.contains("§cYour backpack stays with you."));
	}

	@Test
	public void closingSavesWithDailyBackupWhenOn() throws Exception {
		start();
		run("join Steve", "Steve /kpack", "give Steve DIAMOND 3", "click Steve 9", "close Steve");
		assertTrue(file("data/{Steve}_ItemData.yml").contains("amount: 3"));
		// Closing also copies the item file under backup, in a folder named by Dates.date().
		assertTrue(file("data/backup/" + Dates.date() + "/{Steve}_ItemData.yml").contains("amount: 3"));
		run("stop");
		start("backup: true=>backup: false");
		run("join Alex", "Alex /kpack", "close Alex");
		assertTrue(file("data/{Alex}_ItemData.yml").contains("slot"));
		// With backup off, no dated copy exists, so file() gives "".
		assertEquals("", file("data/backup/" + Dates.date() + "/{Alex}_ItemData.yml"));
	}

	@Test
	public void quitSavesAndUnloads() throws Exception {
		start();
		// Steve quits while Admin still has his backpack open; quit must save it anyway.
		run("join Steve", "op Admin", "join Admin", "Admin /kpack see Steve", "give Admin DIAMOND 2", "click Admin 9", "quit Steve");
		assertTrue(file("data/{Steve}_ItemData.yml").contains("type: DIAMOND"));
		// The file is edited after the quit.
		write("data/{Steve}.yml", "Backpack:\n  size: 18\n");
		// Seeing 18 slots on rejoin shows quit unloaded the cached 9-slot backpack rather than
		// keeping it.
		assertTrue(run("close Admin", "join Steve", "Steve /kpack").contains("(18 slots)"));
	}

	@Test
	public void rejoinKeepsTheItem() throws Exception {
		start();
		run("join Alex", "Alex /kpack get", "quit Alex", "join Alex");
		// The item survives quit and join because the server keeps each player's inventory by
		// name.
		assertTrue(run("inv Alex").contains("ENDER_CHEST \"§6Backpack\""));
	}

	@Test
	public void configuredItemAndColour() throws Exception {
		// '54' is an old numeric id and resolves to CHEST, and red becomes §c.
		start("backpack_item: ENDER_CHEST=>backpack_item: '54'", "backpack_colorname: GOLD=>backpack_colorname: red");
		assertTrue(run("join Alex", "Alex /kpack get", "inv Alex").contains("0: 1 CHEST \"§cBackpack\""));
		run("stop");
		start("backpack_item: ENDER_CHEST=>backpack_item: DIAMOND");
		assertTrue(run("join Steve", "Steve /kpack get", "inv Steve").contains("0: 1 DIAMOND \"§6Backpack\""));
		run("stop");
		// An unknown material name such as NOPE falls back to ENDER_CHEST.
		start("backpack_item: ENDER_CHEST=>backpack_item: NOPE");
		assertTrue(run("join Bob", "Bob /kpack get", "inv Bob").contains("0: 1 ENDER_CHEST \"§6Backpack\""));
	}

	@Test
	public void frenchMessagesLoreAndLog() throws Exception {
		// francais selects the French language file for messages, item lore and log lines.
		start("lang: english=>lang: francais");
		run("join Alex", "op Admin", "join Admin");
		assertTrue(run("Admin /kpack set Alex 27").contains("Le sac de Alex a maintenant 27 places."));
		assertTrue(run("Alex /kpack get", "inv Alex").contains("[Ce Sac a été crée a partir, de cuirs d'Endermans et,"));
		assertTrue(file("Kpack.log").contains("Sac de Alex prêt"));
		assertTrue(file("Kpack.log").contains("] Sac créé pour Alex"));
	}

	@Test
	public void consoleIsNotAPlayer() throws Exception {
		start();
		// The console sender is refused before any backpack work is done.
		assertTrue(run("console /kpack").contains("[to CONSOLE] You must be a Player."));
	}
}
