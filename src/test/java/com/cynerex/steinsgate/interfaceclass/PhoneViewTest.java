/*
 * Brings each test to a new game at a message, with mails 0 and 3 received and the phone open. The
 * tests then work the phone through the methods its taps lead to: setMode,
 * didSelectRowAtIndexPath, mailView, phoneButton and drawDisplay. Results are read from the
 * phone's mode, the engine's flags and $W variables, and the bits of the database's mailFlag
 * array. args builds the string arguments that a script line gives the engine's commands.
 */
package com.cynerex.steinsgate.interfaceclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GameView;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.zalrinia.steinsgate.Launcher;
import com.zalrinia.steinsgate.SteinsGateMain;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.events.KDTouchDispatcher;
import org.kd.layers.KDScrollView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone as the player uses it (opened from its icon): mail boxes and flags, the reply rule,
 * the address book commands and an attachment opened from a mail. Mails of assets/gameconst.db:
 * 0 received with reply mail 1, 3 received with text attachment 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneViewTest {

	GameEngine engine;
	GameView display;
	/**
	 * Read after resetGameView, so it is the phone of the new screen.
	 */
	PhoneView phone;

	@Before
	public void openPhone() throws Exception {
		// touch handlers left by the views of an earlier test in this sandbox
		KDTouchDispatcher.sharedDispatcher().removeAllDelegates();
		Launcher.start();
		engine = SteinsGateMain.m_pEngine;
		// the start settles at the title (a resume may load quick slot 49 on the way)
		Launcher.waitFor(() -> engine.getGamePhase() == 1);
		Launcher.frames(20);
		display = engine.m_pDisplay;
		// a new game's screen (no title on it) and data (no mail, phone closed), at a message
		display.resetGameView();
		engine.m_database.initGameData();
		engine.setGamePhase(8);
		phone = display.phoneView;
		// Both mails are received before the phone opens, so the inbox lists them; mail 3 is row 0
		// and mail 0 is row 1.
		engine.setFlag_MailRecive(args("0"));
		engine.setFlag_MailRecive(args("3"));
		display.triggerPhone(display.m_phoneTrigger);
		// Forty frames let the phone finish opening before a test reads it.
		Launcher.frames(40);
	}

	/**
	 * Every value goes in as a String, as the words of a parsed line do.
	 */
	static Vector<Object> args(String... a) {
		Vector<Object> v = new Vector<Object>();
		for (String s : a)
			v.add(s);
		return v;
	}

	int var(int n) {
		return GlobalMacro.ObjectToInt(engine.getValueForVariable(n));
	}

	/** Opens row `row` of the inbox the way a tap on it does. */
	void readInboxRow(int row) {
		// Mode 3 lists the inbox, with rows counted from the top.
		phone.setMode(3);
		KDScrollView list = (KDScrollView) phone.displayView.getChild(PhoneView.SCROLL_TAG);
		// The scroll view keeps each row's data under SCROLL_ITEM_TAG + row, and passing that data
		// is what a tap on the row hands over.
		phone.didSelectRowAtIndexPath(list.getScrollData(PhoneView.SCROLL_ITEM_TAG + row));
	}

	@Test
	public void receivedMailsFillTheInboxAndReadingMarksThem() {
		// After the two mails arrive, 3309 reads 2 and 3308 reads 0; the reply test shows 3308
		// going to 1 once a mail is sent.
		assertTrue(engine.FLAG(2600) && engine.FLAG(2610));
		assertEquals(2, var(3309));
		assertEquals(0, var(3308));
		// Sets the trigger bit on mail 3 before it is read, which is what makes the script take
		// over below.
		engine.setFlag_MailTrigger(args("3"));
		// newest first: mail 3 (7/29) before mail 0 (7/28)
		readInboxRow(0);
		// Reading opens mode 5, stores the mail number in 3307 and sets bit 4 of that mail's flag
		// only; mail 0 is still unread, so its bit stays clear.
		assertEquals(5, phone.mode);
		assertEquals(3, var(3307));
		assertTrue((engine.m_database.mailFlag[3] & 4) != 0);
		assertEquals(0, engine.m_database.mailFlag[0] & 4);
		// a mail with the trigger bit hands the phone over to the script
		assertTrue(engine.FLAG(2606));
		assertFalse(engine.FLAG(2610));
	}

	@Test
	public void aReplyIsOfferedOnlyWhileTheMailAllowsOne() {
		// Row 1 is mail 0, the older one.
		readInboxRow(1);
		assertEquals(0, var(3307));
		// Part 0 is the marked part of the mail; while 3317 holds 999, no reply is offered.
		phone.mailView(null, 0);
		assertEquals("no reply flag: no reply", 999, var(3317));
		engine.setFlag_MailReply(args("0"));
		phone.mailView(null, -1);
		assertEquals("tap outside the marked part", 999, var(3317));
		phone.mailView(null, 0);
		// Once the reply flag is set, a tap on part 0 offers reply mail 1 through 3317 and moves
		// the phone to mode 19.
		assertEquals(1, var(3317));
		assertEquals(19, phone.mode);
		phone.phoneButton(null, 12310);		// reply: the draft
		phone.phoneButton(null, 12307);		// send
		phone.drawDisplay(24);				// sent
		// After sending, mail 0 has 0x10 set and 0x08 clear among its 0x18 bits, reply mail 1 gets
		// bit 1, and 3308 reads 1.
		assertEquals(0x10, engine.m_database.mailFlag[0] & 0x18);
		assertTrue((engine.m_database.mailFlag[1] & 1) != 0);
		assertEquals(1, var(3308));
		phone.drawDisplay(5);
		phone.mailView(null, 0);
		assertEquals("answered once", 999, var(3317));
	}

	/** A vibrating phone stops when the script clears its flag (2604). */
	@Test
	public void clearingTheVibrationFlagStopsTheVibration() {
		engine.playVib(1);
		assertTrue(engine.vibrationTimer != null);
		// The flag is set first, so that the next call is a change from true to false.
		engine.setFlag(2604, true);
		engine.setFlag(2604, false);
		assertTrue(engine.vibrationTimer == null);
	}

	@Test
	public void addressBookCommandsSetTheListedContacts() {
		// Resets all contacts first so that only 2, 1 and 0 are listed; PhoneInit then counts them
		// into 3320.
		engine.AddressBookResetAll(args());
		engine.AddressBookSet(args("2"));
		engine.AddressBookSet(args("1"));
		engine.AddressBookSet(args("0"));
		engine.PhoneInit(args());
		assertEquals(3, var(3320));
		// sorted by pronunciation: lin xiaoyu (0), su qing (2), zhou hao (1)
		engine.SET_VAR_INT_VALUE(3321, 0, 0, 1);
		engine.PhoneGetAdrMenuInfo(args());
		assertEquals(2, var(3322));
		engine.AddressBookReset(args("2"));
		engine.PhoneInit(args());
		engine.PhoneGetAdrMenuInfo(args());
		assertEquals(1, var(3322));
		assertEquals(2, var(3320));
		engine.SET_VAR_INT_VALUE(3321, 0, 0, -1);	// no contact chosen, as the book opens
		engine.PhoneGetAdrMenuInfo(args());
		// With no contact chosen, 3322 still reads 1 from the lookup before.
		assertEquals(1, var(3322));
		engine.AddressBookResetAll(args());
		engine.PhoneInit(args());
		assertEquals(0, var(3320));
	}

	/** The vibration test replaces the submenu and keeps the phone's screen in place. */
	@Test
	public void theVibrationTestStaysOnThePhoneScreen() {
		// From mode 18, row 1 opens the vibration test screen in mode 104, and button 12325 runs
		// the test.
		phone.setMode(18);
		KDScrollView list = (KDScrollView) phone.displayView.getChild(PhoneView.SCROLL_TAG);
		phone.didSelectRowAtIndexPath(list.getScrollData(PhoneView.SCROLL_ITEM_TAG + 1));
		assertEquals(104, phone.mode);
		phone.phoneButton(null, 12325);		// test
		// After the test the display view must still hang under the phone, with no child 1000 over
		// it.
		assertTrue(phone.displayView.getParent() == phone);
		assertTrue(phone.displayView.getChild(1000) == null);
	}

	@Test
	public void anAttachmentOpensFromItsMailAndTapsScrollItToItsEnd() throws Exception {
		readInboxRow(0);
		// Mail 3 is open; a tap outside the marked part still brings mode 19, where its attachment
		// can be opened.
		phone.mailView(null, -1);
		assertEquals(19, phone.mode);
		phone.phoneButton(null, 12298);		// open the attachment
		// The text attachment opens in phase 502.
		assertEquals(502, engine.getGamePhase());
		Launcher.tap(400, 240);
		assertEquals("one page on", 502, engine.getGamePhase());
		Launcher.tap(400, 240);
		assertTrue("closed after its end", engine.getGamePhase() != 502);
	}
}
