/*
 * Drives the title menu with taps at fixed points of the 800x480 layout, and releases items by
 * calling engine commands through script. script splits a line with the script parser and invokes
 * the engine method of that name by reflection. Views are found by tag among the display's
 * children. The tests check enabled states, labels and database Check values, and the game phase
 * tells which screen is open. title must run first, since it sets engine and leaves the program at
 * phase 2.
 */
package com.cynerex.steinsgate.interfaceclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameDatabase;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.zalrinia.steinsgate.Launcher;
import com.zalrinia.steinsgate.SteinsGateMain;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDNode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The title's EXTRA screens show what the script has released, and the release percent of the CG
 * album submits its achievements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest {

	/**
	 * Set by title, and null until a test calls it.
	 */
	GameEngine engine;

	/** Starts the program and opens the title menu (a first start's download question: NO). */
	void title() throws Exception {
		Launcher.start();
		engine = SteinsGateMain.m_pEngine;
		Launcher.waitFor(() -> engine.getGamePhase() == 1);
		// The first tap leaves the start screen, and 30 frames give the next screen time to appear
		// before the phase is read.
		Launcher.tap(400, 240);
		Launcher.frames(30);
		// Without the tap on NO, a first start would stay at 8001 and never reach phase 2.
		if (engine.getGamePhase() == 8001) {
			Launcher.tap(490, 307);
			Launcher.frames(30);
		}
		assertEquals(2, engine.getGamePhase());
	}

	/** One script line, dispatched as the engine does: "#name a,b" calls name(["a","b"]). */
	void script(String line) throws Exception {
		Vector<String> words = engine.m_pScriptParser.parseCommand(line);
		// The first word is the command with its leading #, which substring drops; the remaining
		// words stay in the Vector as the arguments.
		String name = words.remove(0).substring(1);
		// Only a declared method taking one Vector matches, so a command with no such method makes
		// getDeclaredMethod throw and the test fail.
		GameEngine.class.getDeclaredMethod(name, Vector.class).invoke(engine, words);
	}

	/** Taps, then gives the fade time to end. */
	void tap(int x, int y) throws Exception {
		Launcher.tap(x, y);
		Launcher.frames(60);
	}

	KDNode view(int tag) {
		// Gives null when no child has that tag, which the tests use to check that a screen has
		// closed.
		return engine.m_pDisplay.getChild(tag);
	}

	@Test
	public void extrasShowWhatTheScriptReleased() throws Exception {
		title();
		tap(700, 207);	// EXTRA: the CG room stays closed until flag 860
		// Walks from the EXTRA screen down to the CG room button.
		assertFalse(((KDView) view(0x200).getChild(1536).getChild(517)).isEnabled());
		tap(700, 310);	// BACK
		// Releases CG 0 and tip 0 and sets flags 860 and 864 while the title is shown, before
		// EXTRA is opened again.
		script("#setEVFlag 0");
		script("#setDic 0");
		script("#setFlag (860)");
		script("#setFlag (864)");

		tap(700, 207);
		tap(700, 92);	// CG album: the first CG released, the second locked
		assertEquals(14, engine.getGamePhase());
		// THUMB_TOP + i is the tag of the thumbnail for CG i.
		assertTrue(((KDView) view(0x1500).getChild(AlbumPage.THUMB_TOP)).isEnabled());
		assertFalse(((KDView) view(0x1500).getChild(AlbumPage.THUMB_TOP + 1)).isEnabled());
		tap(120, 115);	// the CG over the screen; a tap closes it
		assertNotNull(view(0x1600));
		tap(400, 240);
		assertNull(view(0x1600));
		((KDView) view(0x1500)).kdKeyDown(KeyEvent.KEYCODE_BACK, null);	// BACK closes the album
		Launcher.frames(60);
		assertNull(view(0x1500));
		assertEquals(2, engine.getGamePhase());

		tap(700, 218);	// TIPS: the released tip is new until it is read
		KDNode tips = view(0x2600);
		assertNotNull(tips.getChild(TipsView.MARK_TOP));
		// Only tip 0 was released, so the row after it is disabled.
		assertFalse(((KDView) tips.getChild(TipsView.ROW_TOP + 1)).isEnabled());
		tap(190, 84);
		assertEquals(engine.m_database.getTipsData(0, "Name"), ((KDTextLabel) tips.getChild(TipsView.LBL_NAME)).getString());
		assertNull(tips.getChild(TipsView.MARK_TOP));
		// Reading a tip turns its Check value to "2", and its new mark is removed at the same
		// time.
		assertEquals("2", engine.m_database.getTipsData(0, "Check"));
		// Returns to the EXTRA screen, where the music screen is opened next.
		tap(720, 456);

		tap(700, 134);	// music: the title's track (played at the title) plays; one not yet heard is locked
		assertFalse(((KDView) view(0x1700).getChild(MusicView.ROW_TOP + 1)).isEnabled());
		tap(200, 90);
		// bgm04 was played at the title, so it is the released track.
		assertEquals("bgm04", engine.m_sndBGM.strSound);
		assertTrue(engine.m_sndBGM.pPlayer.isPlaying());
		tap(720, 456);
		assertNull(view(0x1700));
		assertEquals(2, engine.getGamePhase());
	}

	@Test
	public void cgReleasePercentSubmitsItsAchievement() throws Exception {
		title();
		GameDatabase db = engine.m_database;
		for (int i = 0; i < 26; i++)
			script("#setEVFlag " + i);
		// 26 of 106 CGs is about 24.5 %, just under 25 %, so achievement 19 is still unchecked.
		assertEquals(26 * 100f / 106, db.getEVReleasePercent(), 0.001f);
		assertEquals("0", db.getAchievementData(19, "Check"));
		script("#setEVFlag 26");	// 27 of 106: past 25 %
		assertEquals("1", db.getAchievementData(19, "Check"));
		// Achievement 20 stays at "0", so this call checked only the step that was passed.
		assertEquals("0", db.getAchievementData(20, "Check"));
		script("#setEVFlag 26");	// the same CG again counts once
		assertEquals(27, db.getEVReleaseCount());
	}
}
