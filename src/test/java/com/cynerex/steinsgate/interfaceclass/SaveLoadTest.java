/*
 * Plays a small script written to the user folder, saves or quick-saves through the game menu and
 * the save/load screens, then restarts the program or loads a slot to check what comes back. Where
 * the screens show nothing, save files are read directly through loadDataFromFile. start, play and
 * restart each wait for phase 1, and start and restart read e again. Screens are found by fixed
 * display tags and slot buttons by event numbers: 2820 upward for load slots and 3076 upward for
 * save slots. end tears down whichever controller the last start or restart left.
 */
package com.cynerex.steinsgate.interfaceclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cynerex.steinsgate.gameclass.GameDatabase;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.zalrinia.steinsgate.Launcher;
import com.zalrinia.steinsgate.Restart;
import com.zalrinia.steinsgate.SteinsGateMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.config.kdMacros;
import org.kd.layers.KDSliderView;
import org.kd.layers.KDView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Save slots, quick saves and options, kept in the user folder across a restart of the program. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {

	/**
	 * Replaced on every restart, so end destroys the newest activity.
	 */
	ActivityController<SteinsGateMain> controller;
	GameEngine e;

	/** Starts the program and waits for the title. */
	void start() throws Exception {
		controller = Launcher.start();
		e = SteinsGateMain.m_pEngine;
		Launcher.waitFor(() -> e.getGamePhase() == 1);
	}

	void restart() throws Exception {
		// Restart.restart hands back a new controller, and the engine is read again after it.
		controller = Restart.restart(controller);
		e = SteinsGateMain.m_pEngine;
		Launcher.waitFor(() -> e.getGamePhase() == 1);
	}

	/** Leaves the title and plays a script of the user folder up to its line "one". */
	void play() throws Exception {
		start();
		File scripts = new File(kdMacros.USER_PATH + "scripts");
		scripts.mkdirs();
		// The script sets music, a picture, flags 2400 and 520 and $W(300) = 7 before its three
		// message lines; loadScript finds it by name when given a null line list.
		Files.write(new File(scripts, "SGT02.src").toPath(), Arrays.asList("#playBGM bgm04", "#initBG 0",
				"#loadBG 1,bgtitle", "#setFlag (2400)", "#setFlag (520)", "#assign $W(300),7", "#mes one", "#mes two",
				"#mes three"));
		// Removing view 0x200 and waiting until it is gone leaves the title before the script
		// starts.
		e.m_pDisplay.removeView(0x200);
		Launcher.waitFor(() -> e.m_pDisplay.getChild(0x200) == null);
		e.m_pScriptParser.loadScript("SGT02", 0, null);
		e.runScript();
		showsLine("one");
	}

	@After
	public void end() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	void showsLine(String line) throws Exception {
		// Waits for phase 8 with the wanted text in the message, then lets 40 frames pass before
		// the caller reads the screen.
		Launcher.waitFor(() -> e.getGamePhase() == 8 && e.m_stMess != null && line.equals(e.m_stMess.strMes));
		Launcher.frames(40);
	}

	void next(String line) throws Exception {
		// Sends event 28673 and waits for the given line, so each call moves one message on.
		e.eventProcess(28673);
		showsLine(line);
	}

	/** Opens the game menu (the event of the menu key) and presses one of its buttons. */
	void menu(int button) throws Exception {
		e.eventProcess(28675);
		Launcher.frames(40);
		// The game menu is the display's child 0x800; button is one of its child tags, such as
		// GameMenu.BTN_SAVE.
		GameMenu m = (GameMenu) e.m_pDisplay.getChild(0x800);
		m.btnClick(m.getChild(button));
		Launcher.frames(40);
	}

	/** Presses the slot with the given event in the open save/load screen, and yes on its check. */
	void pick(int event) throws Exception {
		// Events from 3076 up are save slots in screen 0xC00; lower events, from 2820, are load
		// slots in 0xB00.
		KDView slots = (KDView) e.m_pDisplay.getChild(event >= 3076 ? 0xC00 : 0xB00);
		((SaveLoadView) slots).btnClick(slots.getChild(event));
		Launcher.frames(30);
		CheckView check = (CheckView) e.m_pDisplay.getChild(0xD00);
		// A slot press opens the check screen 0xD00, and its yes button confirms the save or the
		// load.
		check.btnAction(check.getChild(CheckView.BTN_YES));
		Launcher.frames(30);
	}

	Object saved(String file, String table, String key) {
		Hashtable<String, Object> data = GameDatabase.loadDataFromFile(kdMacros.SAVE_PATH + file);
		// With a table name, the key is looked up in that nested table, such as ScriptVariables.
		return table == null ? data.get(key) : ((Hashtable<?, ?>) data.get(table)).get(key);
	}

	@Test
	public void slotSavedMidScriptLoadsAfterRestartWithLineFlagsPictureAndSound() throws Exception {
		play();
		next("two");
		// The picture is taken at line two, where the save happens, so it can be compared after
		// the load.
		Bitmap picture = e.m_pDisplay.getScreenImage(41).getBitmap();
		menu(GameMenu.BTN_SAVE);
		// Save slot 2 is event 3076 + 2 and is written as GS02.dat.
		pick(3076 + 2);
		assertNotNull("the slot shows its new save", e.m_pDisplay.getChild(0xC00).getChild(3076 + 2).getUserData());
		SaveLoadView save = (SaveLoadView) e.m_pDisplay.getChild(0xC00);
		// 0xC02 closes the save screen, and hiding the game menu then lets the script go on to
		// line three.
		save.btnClick(save.getChild(0xC02));
		Launcher.frames(40);
		e.m_pDisplay.showGameMenu(false);
		Launcher.frames(40);
		next("three");

		File gs02 = new File(kdMacros.SAVE_PATH + "GS02.dat");
		// Only the first half of GS02 is kept and is written as GS03 after the restart, so slot 3
		// holds a damaged save.
		byte[] half = Arrays.copyOf(Files.readAllBytes(gs02.toPath()), (int) gs02.length() / 2);
		restart();
		Files.write(new File(kdMacros.SAVE_PATH + "GS03.dat").toPath(), half);
		e.m_pDisplay.loadSaveLoadView(SaveLoadView.TYPE_LOAD);
		Launcher.frames(40);
		SaveLoadView slots = (SaveLoadView) e.m_pDisplay.getChild(0xB00);
		// Slot 0 is empty and slot 3 is damaged: neither shows save data, and pressing either
		// opens no check screen.
		for (int empty : new int[] { 2820, 2820 + 3 }) {
			assertNull("empty or damaged", slots.getChild(empty).getUserData());
			slots.btnClick(slots.getChild(empty));
			Launcher.frames(30);
			assertNull("an empty slot cannot be loaded", e.m_pDisplay.getChild(0xD00));
		}
		// Loading slot 2 must bring back the state at the save, not at line three: the line,
		// script name, flag, variable, picture and music.
		pick(2820 + 2);
		showsLine("two");
		assertEquals("SGT02", e.m_database.currentScriptName);
		assertTrue(e.getFlag(520));
		assertEquals(7, GlobalMacro.ObjectToInt(e.getValueForVariable(300)));
		assertTrue("same picture", picture.sameAs(e.m_pDisplay.getScreenImage(41).getBitmap()));
		assertEquals("bgm04", e.m_sndBGM.strSound);
		assertTrue(e.m_sndBGM.pPlayer.isPlaying());

		// Loading the damaged slot 3 fails and resets to a new game at MAIN00.
		assertFalse("a damaged slot starts a new game", e.m_database.loadGameData(3, false));
		assertEquals("MAIN00", e.m_database.currentScriptName);
	}

	@Test
	public void quickSavesRotateAndTheListLoadsTheNewestFirst() throws Exception {
		play();
		// quick saves 0..47 taken, each marked by variable 300
		for (int i = 0; i < GameDatabase.QUICK_SAVE_SLOT_COUNT; i++) {
			e.m_database.scriptVariables.put("300", i);
			e.m_database.saveGameData(i, true);
		}
		e.m_database.scriptVariables.put("300", 7);
		// Worked: with all 48 slots full and the next slot at 48, one quick save shifts each slot
		// down one, so QS00 now holds 1 and QS46 holds 47. The value 0 is dropped, the new save
		// with 7 becomes QS47, and the next slot stays at 48.
		e.m_database.currentQSaveSlot = GameDatabase.QUICK_SAVE_SLOT_COUNT;
		next("two");
		menu(GameMenu.BTN_QUICK_SAVE);
		assertEquals(8, e.getGamePhase());
		assertEquals(48, e.m_database.currentQSaveSlot);
		assertEquals("the oldest is dropped", 1, saved("QS00.dat", "ScriptVariables", "300"));
		assertEquals(47, saved("QS46.dat", "ScriptVariables", "300"));
		assertEquals(7, saved("QS47.dat", "ScriptVariables", "300"));

		next("three");
		menu(GameMenu.BTN_QUICK_LOAD);
		SaveLoadView list = (SaveLoadView) e.m_pDisplay.getChild(0xB00);
		// The newest, slot 47, sits at the first row's SLOT_Y, and slot 0 has no row among the
		// children.
		assertNull("slot 0 is last in the list", list.getChild(2820));
		assertEquals(SaveLoadView.SLOT_Y, (int) list.getChild(2820 + 47).getFrame().origin.y);
		// Loading slot 47 brings back line two, where the quick save was taken.
		pick(2820 + 47);
		showsLine("two");
	}

	@Test
	public void optionsSurviveRestart() throws Exception {
		start();
		e.m_pDisplay.loadConfigView();
		Launcher.frames(40);
		ConfigView config = (ConfigView) e.m_pDisplay.getChild(0xA00);
		int[][] sliders = { { ConfigView.SLIDER_BGM, 23 }, { ConfigView.SLIDER_SPEED, 56 } };
		for (int[] s : sliders) {
			KDSliderView slider = (KDSliderView) config.getChild(s[0]);
			slider.setValue(s[1]);
			// The view is told of each new value through sliderChanged.
			config.sliderChanged(slider);
		}
		// Moves the character slider on; the test expects its value 40 to come back as the volume
		// of MAY_0001.
		config.btnClick(config.getChild(ConfigView.BTN_CHARA_NEXT));
		KDSliderView chara = (KDSliderView) config.getChild(ConfigView.SLIDER_CHARA);
		chara.setValue(40);
		config.sliderChanged(chara);
		// Read before the toggle, so the check after the restart works whichever way the option
		// started.
		boolean autoSave = e.m_fAutoSaveForScene;
		config.btnClick(config.getChild(ConfigView.BTN_AUTOSAVE_SCENE));
		// Closing the view is the last step before the restart; every value is then expected back
		// from the user folder.
		config.btnClick(config.getChild(ConfigView.BTN_CLOSE));
		Launcher.frames(40);

		restart();
		assertEquals(23, e.m_nBGMVolum);
		assertEquals(56, e.m_messageSpeed);
		assertEquals(!autoSave, e.m_fAutoSaveForScene);
		assertEquals(40f, e.getVolume("MAY_0001"), 0);
		e.m_pDisplay.loadConfigView();
		Launcher.frames(40);
		config = (ConfigView) e.m_pDisplay.getChild(0xA00);
		// The reopened view must show the stored speed as well as the engine.
		assertEquals(56, ((KDSliderView) config.getChild(ConfigView.SLIDER_SPEED)).getValue());
	}

	@Test
	public void aSaveHoldingAForeignClassReadsAsNone() throws Exception {
		// The same file is written twice: first with java.lang and java.util types only, which
		// loads, then with a File inside, which makes the whole read return null.
		File file = File.createTempFile("save", ".dat");
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("currentLineNumber", 5);
		write(file, data);
		assertEquals(5, GameDatabase.loadDataFromFile(file.getPath()).get("currentLineNumber"));
		data.put("Icon", new File("x"));
		write(file, data);
		assertNull("a class outside java.lang and java.util", GameDatabase.loadDataFromFile(file.getPath()));
	}

	/**
	 * Writes one object with Java serialization, the form loadDataFromFile reads.
	 */
	static void write(File file, Object data) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(data);
		out.close();
	}

	/** A load keeps only its own contacts, and each rollback after it brings back its mail flags and run stack. */
	@Test
	public void loadAndRollbackRestoreContactsMailFlagsAndRunStack() throws Exception {
		start();
		GameDatabase db = e.m_database;
		// Contact 2 is in the save and contact 5 is set only afterwards, so the load must clear 5.
		db.addressBook[2] = true;
		db.saveGameData(4, false);
		db.addressBook[5] = true;
		assertTrue(db.loadGameData(4, false));
		assertTrue(db.addressBook[2]);
		assertFalse("a contact not in the save", db.addressBook[5]);
		// Each step pushes one entry before a rollback; after two steps the stack is back at its
		// depth after the load, so each rollback undoes its own push and mail flags.
		int depth = db.scriptRunStack.size();
		db.mailFlag[3] = 1;
		db.scriptRunStack.push("SGT02:5");
		db.rollBackDataBase();
		assertEquals(0, db.mailFlag[3]);
		db.scriptRunStack.push("SGT02:9");
		db.rollBackDataBase();
		assertEquals(depth, db.scriptRunStack.size());
	}
}
