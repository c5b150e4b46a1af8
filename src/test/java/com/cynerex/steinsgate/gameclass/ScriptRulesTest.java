/*
 * Starts the program under Robolectric and, once the engine reaches phase 1, feeds it short
 * scripts through run, which loads the lines from memory under a new name, starts them and waits
 * until the engine stops running. Results are read back through w, which turns a $W variable into
 * an int, or from the engine's database, display, sound and thread fields. Some tests first write
 * a script or sound file into the user folder, so that the engine finds it by name. Each test gets
 * its own run of the program: start launches it in @Before, and end pauses, stops and destroys its
 * activity in @After.
 */
package com.cynerex.steinsgate.gameclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrinia.steinsgate.Launcher;
import com.zalrinia.steinsgate.SteinsGateMain;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.config.kdMacros;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;

/** The script rules (labels, call/end, If and expressions, flag and variable ranges), run by the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptRulesTest {

	/**
	 * Kept so that end can pause, stop and destroy the activity that start launched.
	 */
	ActivityController<SteinsGateMain> controller;
	/**
	 * Read from SteinsGateMain after the launch, so it is the engine of this test's run.
	 */
	GameEngine e;
	/**
	 * Counts the scripts loaded so far, so each run names its script T0, T1 and so on, and no two
	 * loads share a name.
	 */
	int scripts;

	@Before
	public void start() throws Exception {
		controller = Launcher.start();
		e = SteinsGateMain.m_pEngine;
		// Waiting for phase 1 lets start-up finish before a test loads its own script.
		Launcher.waitFor(() -> e.getGamePhase() == 1);
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}

	/** Runs the lines as a script of their own, on the engine's timer, until it stops. */
	void run(String... lines) throws Exception {
		// The lines go in as a Vector rather than a file, under the next T name.
		e.m_pScriptParser.loadScript("T" + scripts++, 0, new Vector<String>(Arrays.asList(lines)));
		e.runScript();
		// Returns only once the engine reports it has stopped, so the asserts after a run see the
		// state left by the last line the script reached.
		Launcher.waitFor(() -> !e.isRunning());
	}

	int w(int key) {
		// The asserts expect a variable that was never assigned to read 0 here.
		return GlobalMacro.ObjectToInt(e.getValueForVariable(key));
	}

	@Test
	public void labelsByNameAndRelative() throws Exception {
		// Trace: the jump lands on the first SKIP, so 301 stays 0 and 304 is set. The @@ loop adds
		// 1 to 300 and goes back while 300 is below 3, so it runs with 300 at 1, 2 and 3. Then @@f
		// passes the next @@ and lands on the one after it, skipping 302, and the script falls
		// through skip to set 303.
		run("#assign $W(300),0",
				"#jump Skip", // any case; the first of two SKIP labels
				"#assign $W(301),1",
				"#label SKIP",
				"#assign $W(304),1",
				"#label @@",
				"#add $W(300),1",
				"#If $W(300)<3,@b", // back to the nearest marker above
				"#If 1,@@f", // forward to the second marker below
				"#label @@",
				"#assign $W(302),1",
				"#label @@",
				"#label skip",
				"#assign $W(303),1");
		assertEquals("the loop ran three times", 3, w(300));
		assertEquals(0, w(301));
		assertEquals(0, w(302));
		assertEquals(1, w(303));
		assertEquals(1, w(304));
	}

	/** A script in the user folder whose label ENTRY runs the line and ends. */
	private static void writeScript(String name, String line) throws Exception {
		// The tests name the file in #call TSUB and [TTHR], so it goes under USER_PATH/scripts
		// with the .src ending; mkdirs makes the folder on first use.
		File sub = new File(kdMacros.USER_PATH + "scripts/" + name + ".src");
		sub.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(sub);
		// The first line is text before the label, so a call must land on ENTRY rather than run
		// from the top; the closing #end returns to the caller.
		out.write(("note\n#label ENTRY\n" + line + "\n#end\n").getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void callReturnsAfterItselfAndEndStops() throws Exception {
		// Trace: 300 is 1, the call sets 301 to 2 and returns, so 302 becomes 3. The call to a
		// missing label returns at once, so 303 is 1. The caller's own #end has no frame to return
		// to, so 304 stays 0 and the run stack ends empty.
		writeScript("TSUB", "#assign $W(301),$W(300)+1");
		run("#assign $W(300),1",
				"#call TSUB,entry",
				"#assign $W(302),$W(301)+1",
				"#call TSUB,NOWHERE", // an unknown label: back to the caller
				"#assign $W(303),1",
				"#end", // nothing to return to: the script stops
				"#assign $W(304),1");
		assertEquals(2, w(301));
		assertEquals(3, w(302));
		assertEquals(1, w(303));
		assertEquals(0, w(304));
		assertTrue(e.m_pScriptParser.scriptRunStack.isEmpty());
	}

	@Test
	public void ifFollowsTheExpressionRules() throws Exception {
		// Trace: flag 520 is set, so the first If jumps past 301; flag 521 is not set, so 302 is
		// assigned. The string compare is true and skips 303, while its != form is false, so 304
		// is assigned. The last line shows that an index may be an expression (300+24 is 324) and
		// that a comparison stores 1 into $T(5).
		run("#setFlag (520)",
				"#assign $W(324),\"SG01_01\"",
				"#If $F(520),A", "#assign $W(301),1", "#label A",
				"#If $F(521),B", "#assign $W(302),1", "#label B",
				"#If $W(324)==\"SG01_01\",C", "#assign $W(303),1", "#label C",
				"#If $W(324)!=\"SG01_01\",D", "#assign $W(304),1", "#label D",
				"#assign $T(5),$W(300+24)==\"SG01_01\"");
		assertEquals(0, w(301));
		assertEquals(1, w(302));
		assertEquals(0, w(303));
		assertEquals(1, w(304));
		assertEquals(1, GlobalMacro.ObjectToInt(e.m_threadVariables.get(5)));
		// no precedence: the right-most operator first, unless parentheses group
		assertEquals(8, GlobalMacro.ObjectToInt(e.evaluate("2*3+1")));
		assertEquals(7, GlobalMacro.ObjectToInt(e.evaluate("(2*3)+1")));
		// A leading minus belongs to the number, so this is (-2)+5 = 3 and not -(2+5).
		assertEquals(3, GlobalMacro.ObjectToInt(e.evaluate("-2+5")));
		// A minus between two numbers is the operator, not a sign of the 3.
		assertEquals(7, GlobalMacro.ObjectToInt(e.evaluate("10-3")));
		assertEquals(16, GlobalMacro.ObjectToInt(e.evaluate("0x10")));
		assertEquals("a division by zero keeps the left side", 7, GlobalMacro.ObjectToInt(e.evaluate("7/0")));
	}

	@Test
	public void flagsAndVariablesKeepTheirRanges() throws Exception {
		GameDatabase db = e.m_database;
		// The database keeps each range in its own table: system values in systemVariables and
		// systemFlags, game values in scriptVariables and scriptFlags.
		run("#assign $W(700),7", // system (600-999)
				"#assign $W(300),3", // game (300-599, 2300-3399)
				"#assign $W(100),1", // work (the rest)
				"#setFlag (900)", // system (800-1199, 3680-3999)
				"#setFlag (520)"); // game (400-799, 2400-3199)
		// The keys are the numbers as strings; a variable keeps its Integer, and a set flag holds
		// "YES".
		assertEquals(7, db.systemVariables.get("700"));
		assertEquals("YES", db.systemFlags.get("900"));
		assertEquals(3, db.scriptVariables.get("300"));
		assertEquals("YES", db.scriptFlags.get("520"));
		db.saveGameData(3, false);
		// Every range is changed after the save, so the load below shows which ranges the save
		// brings back.
		run("#assign $W(700),8", "#assign $W(300),4", "#assign $W(100),2", "#resetFlag (520)");
		assertTrue(db.loadGameData(3, false));
		assertEquals("a save holds the game range", 3, w(300));
		assertTrue(e.getFlag(520));
		assertEquals("work variables come back as 0", 0, w(100));
		assertEquals("system variables are no part of a save", 8, w(700));
		// After this, game variables read as null and game flags as false, while system variables
		// and flags keep their values.
		db.initGameData(); // a new game
		assertNull(e.getValueForVariable(300));
		assertFalse(e.getFlag(520));
		assertEquals(8, w(700));
		assertTrue(e.getFlag(900));
	}

	/** The time-leap counter runs back to its end time and then clears its flag; flag 2470 brings the 3D effect and takes it away. */
	@Test
	public void timeLeapCounterAnd3DEffectRunFromTheScript() throws Exception {
		run("#assign $W(3272),30", "#assign $W(3273),255", "#assign $W(3274),65536",
				"#TimeLeapInit 821,1805,821,1230,3,1", "#setFlag (2472)");
		assertTrue(e.m_pDisplay.m_specialEffect.isStarted);
		// The flag is cleared by the engine rather than by a script, so the test polls until the
		// counter clears it; the effect must have stopped by then.
		Launcher.waitFor(() -> !e.getFlag(2472));
		assertFalse(e.m_pDisplay.m_specialEffect.isStarted);
		// The value of 3170, set before the flag, turns up as the tag of the 3D effect view.
		run("#assign $W(3170),100", "#setFlag (2470)");
		Launcher.waitFor(() -> e.m_pDisplay.m_vw3DEffect != null);
		assertEquals(100, e.m_pDisplay.m_vw3DEffect.getTag());
		run("#resetFlag (2470)");
		// Polls frames until the view is gone after the flag is cleared.
		Launcher.waitFor(() -> e.m_pDisplay.m_vw3DEffect == null);
	}

	/** Blanks before an operand count once; an operator after a number ends it; a remainder by zero keeps the left side, as "/" does. */
	@Test
	public void expressionsSkipBlanksAndTakeARemainderByZero() throws Exception {
		// The blank before the operand 3 is skipped, which gives 5.
		assertEquals(5, GlobalMacro.ObjectToInt(e.evaluate("2+ 3")));
		assertEquals(1, GlobalMacro.ObjectToInt(e.evaluate("7%3")));
		// Each minus at the start or after an operator is read as a sign, so both sides are -2 and
		// the compare gives 1.
		assertEquals(1, GlobalMacro.ObjectToInt(e.evaluate("-2==-2")));
		run("#assign $W(300),7", "#assign $W(301),0");
		// Both sides come from variables here, so the zero divisor is only known during
		// evaluation; the result is still the left side, 7.
		assertEquals(7, GlobalMacro.ObjectToInt(e.evaluate("$W(300)%$W(301)")));
	}

	/** "[script]label" runs that label of that script on a thread of its own. */
	@Test
	public void subThreadRunsTheNamedScript() throws Exception {
		writeScript("TTHR", "#assign $W(305),1");
		// Polls because the thread's line may run after run has returned.
		run("#CreateThread 0,0,[TTHR]ENTRY");
		Launcher.waitFor(() -> w(305) == 1);
	}

	/** A one-letter label on the way of a relative jump; initBG clears the whole second block; a fade time of -1 fades over 16 frames. */
	@Test
	public void shortLabelsBGResetAndDefaultCharaFade() throws Exception {
		// @f goes to the next @@, past label A on the way, so 301 is skipped and 302 is set.
		run("#If 1,@f", "#label A", "#assign $W(301),1", "#label @@", "#assign $W(302),1");
		assertEquals(0, w(301));
		assertEquals(1, w(302));
		// 1203 is set to 5 just before, so reading 0 afterwards shows that the reset reached it.
		run("#assign $W(1203),5", "#initBG 0");
		assertEquals(0, w(1203));
		// With the default fade over 16 frames, the animation flag must still be on after three
		// frames.
		run("#assign $W(322),-1");
		e.m_pDisplay.charaFadeSub();
		Launcher.frames(3);
		assertTrue("the fade is still running", e.m_bAnimating);
	}

	/** Without a voice player the position reads 0; a clip that cannot be written out is missing. */
	@Test
	public void voiceWithoutPlayerOrFolder() throws Exception {
		// Called with no arguments and with no player; the position is written to variable 2172.
		e.getVoicePos(new Vector<Object>());
		assertEquals(0, w(2172));
		// The pak is sized from gResourceData[1] and gets text fields at fixed byte offsets; every
		// other byte stays zero.
		byte[] pak = new byte[(int) GlobalMacro.gResourceData[1]];
		String[][] fields = { { "0", "filemark" }, { "56", "1" }, { "64", "V1.m4a" }, { "96", "0" }, { "112", "4" } };
		for (String[] f : fields)
			System.arraycopy(f[1].getBytes("UTF-8"), 0, pak, Integer.parseInt(f[0]), f[1].length());
		FileOutputStream out = new FileOutputStream(kdMacros.USER_PATH + "voice01.pak");
		out.write(pak);
		out.close();
		// File.delete removes a folder only if it exists and is empty, so the true result proves
		// that the voices folder is gone before the extract.
		assertTrue(new File(kdMacros.USER_PATH + "voices").delete());
		run("#assign $W(324),\"SG01_01\"");
		assertNull(e.extractSound(2, "v1"));
	}

	/** An effect with a fade time starts quiet and fades in while the script goes on. */
	@Test
	public void effectFadesInBehindTheScript() throws Exception {
		// An empty .sdt file is enough for #playSE to find tse under sounds.
		File se = new File(kdMacros.USER_PATH + "sounds/tse.sdt");
		se.getParentFile().mkdirs();
		new FileOutputStream(se).close();
		run("#assign $W(1084),600", "#playSE 0,tse"); // ten seconds
		// m_nEFFVolum is a percent, so full player volume is that value over 100. For example, 80
		// gives 0.8, and the left volume right after the start must be below 0.4.
		float full = e.m_nEFFVolum / 100f;
		assertTrue(full > 0);
		assertTrue(Shadows.shadowOf(e.m_sndEFF[0].pPlayer).getLeftVolume() < full / 2);
	}

	/** A track that starts from the program's own sounds gives its file back once the player has it. */
	@Test
	public void aTrackPlayedFromTheSoundsHoldsNoFile() throws Exception {
		// Clears the recorded close-guard errors, so only resources opened from here on are
		// checked.
		ShadowCloseGuard.reset();
		e.playBGM2("ring01", -1);
		// Only a leak whose stack trace runs through playBGM2 fails the test; leaks from other
		// code are let through.
		for (Throwable open : ShadowCloseGuard.getErrors())
			assertFalse(Arrays.toString(open.getStackTrace()).contains("playBGM2"));
	}

}
