/*
 * Robolectric tests that start the program, clear the title view and feed the engine a short
 * script of message lines, then drive skip, backlog and the game menu through engine events and
 * key presses while checking phases, history size and views. Each test starts its own activity
 * through play, and end tears it down, so play must run before anything reads e or controller.
 */
package com.cynerex.steinsgate.gameclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.cynerex.steinsgate.interfaceclass.CheckView;
import com.cynerex.steinsgate.interfaceclass.GameMenu;
import com.zalrinia.steinsgate.Launcher;
import com.zalrinia.steinsgate.SteinsGateMain;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Skip, backlog and game menu in play, on a small SG script run by the engine from the title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayControlsTest {

	ActivityController<SteinsGateMain> controller;
	/**
	 * The running engine, read from a static field of the main activity after start.
	 */
	GameEngine e;

	/**
	 * Starts the program, leaves the title as a new game does and runs the given lines until the
	 * first waits for a tap.
	 */
	void play(String... lines) throws Exception {
		controller = Launcher.start();
		e = SteinsGateMain.m_pEngine;
		Launcher.waitFor(() -> e.getGamePhase() == 1);
		// The view 0x200 is removed once phase 1 is reached, and the wait for it to be gone keeps
		// the script from starting while it is still on the display.
		e.m_pDisplay.removeView(0x200);
		Launcher.waitFor(() -> e.m_pDisplay.getChild(0x200) == null);
		// The given lines are loaded as the script's content instead of lines read from a file.
		e.m_pScriptParser.loadScript("SGT01", 0, new Vector<String>(Arrays.asList(lines)));
		e.runScript();
		// Phase 8 with the engine not running is the state in which a shown line waits for a tap.
		Launcher.waitFor(() -> e.getGamePhase() == 8 && !e.isRunning());
		Launcher.frames(40); // the text window's fade-in
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}

	/** The line is on screen and the script waits for a tap (or has ended). */
	void waitShown(String text) throws Exception {
		// Also compares the message text, so the test moves on only once that exact line is shown.
		Launcher.waitFor(() -> text.equals(e.m_stMess.strMes) && e.getGamePhase() == 8 && !e.isRunning());
	}

	void key(int code) throws Exception {
		// Both a down and an up are sent, as a real key press would send them.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Launcher.frames(40);
	}

	@Test
	public void skipRunsOverReadLinesOnly() throws Exception {
		play("#mes one", "#mes two", "#mes three", "#mes four");
		// After event 28673 the test expects the second line to be shown.
		e.eventProcess(28673);
		waitShown("two");
		e.eventProcess(28677);
		// before the script allows skipping (flag 3100) the swipe only moves on one line
		waitShown("three");
		// A read mode of 0 shows that no skip is still running after that swipe.
		assertEquals(0, e.m_nReadMode);
		e.setFlag(3100, true);
		e.m_pScriptParser.loadScript("SGT01", 0, null);
		e.eventProcess(28677);
		waitShown("four");
		assertEquals("skip ends at the first unread line", 0, e.m_nReadMode);
		assertEquals(7, e.m_arrHisMess.size());
	}

	@Test
	public void backlogKeepsTheLast102LinesAndClosesWithBack() throws Exception {
		String[] lines = new String[110];
		// 110 lines, more than the 102 the history keeps, so the oldest ones must be dropped.
		for (int i = 0; i < lines.length; i++)
			lines[i] = "#mes line " + i;
		play(lines);
		e.setFlag(3100, true);
		e.eventProcess(28676); // fast skip runs to the script's end
		waitShown("line 109");
		assertEquals(102, e.m_arrHisMess.size());
		assertEquals("line 8", ((GameEngine.MESDATA) e.m_arrHisMess.get(0)).strMes);
		e.eventProcess(28679); // the first swipe only ends the skip
		e.eventProcess(28679);
		Launcher.frames(40);
		// The view 0x1100 is open, and touches on the display are off while it is.
		assertNotNull(e.m_pDisplay.getChild(0x1100));
		assertFalse(e.m_pDisplay.isTouchEnabled());
		// Back must close that view and turn touches on the display on again.
		key(KeyEvent.KEYCODE_BACK);
		assertNull(e.m_pDisplay.getChild(0x1100));
		assertTrue(e.m_pDisplay.isTouchEnabled());
	}

	@Test
	public void gameMenuButtonsReachTheirScreens() throws Exception {
		play("#playBGM bgm04", "#mes one", "#mes two");
		key(KeyEvent.KEYCODE_MENU);
		// Phase 9 is the menu's phase; the loop below checks that Back returns to it after each
		// screen.
		assertEquals(9, e.getGamePhase());
		assertFalse("the menu pauses the music", e.m_sndBGM.pPlayer.isPlaying());
		GameMenu menu = (GameMenu) e.m_pDisplay.getChild(0x800);
		// Each pair is a menu button id and the phase its screen should put the engine in.
		int[][] screens = { { 2051, 23 }, { 2052, 6 }, { 2053, 5 }, { 2054, 4 }, { 2055, 20 }, { 2056, 3 } };
		for (int[] s : screens) {
			menu.btnClick(menu.getChild(s[0]));
			Launcher.frames(40);
			assertEquals("button " + s[0], s[1], e.getGamePhase());
			key(KeyEvent.KEYCODE_BACK);
			assertEquals("back from " + s[0], 9, e.getGamePhase());
		}
		// Quick save must advance the current slot by one and close the menu, after which the
		// music plays again.
		int slot = e.m_database.currentQSaveSlot;
		menu.btnClick(menu.getChild(2050));
		Launcher.frames(40);
		assertEquals("quick save closes the menu", 8, e.getGamePhase());
		assertTrue(e.m_sndBGM.pPlayer.isPlaying());
		assertEquals(slot + 1, e.m_database.currentQSaveSlot);

		key(KeyEvent.KEYCODE_MENU);
		// Button 2057 opens the confirm view 0xD00; its yes button must lead back to phase 1 with
		// the title view present and the menu gone.
		menu.btnClick(menu.getChild(2057));
		Launcher.frames(30);
		CheckView check = (CheckView) e.m_pDisplay.getChild(0xD00);
		check.btnAction(check.getChild(CheckView.BTN_YES));
		Launcher.waitFor(() -> e.getGamePhase() == 1 && e.m_pDisplay.getChild(0x200) != null);
		assertNull(e.m_pDisplay.getChild(0x800));
	}

	@Test
	public void gameMenuShownAgainKeepsItsWidth() throws Exception {
		play("#mes one", "#mes two");
		key(KeyEvent.KEYCODE_MENU);
		// Showing the menu again while it is displayed must leave its x scale at 1, within 0.01.
		e.m_pDisplay.showGameMenu(true); // the menu in place is shown again
		Launcher.frames(40);
		assertEquals(1.0f, e.m_pDisplay.getChild(0x800).getScaleX(), 0.01f);
	}
}
