/*
 * Runs the whole program under Robolectric through Launcher to test the first-start download. The
 * question for the first chapters is reached and answered, and the outcome is read from the game
 * phase and the display's children. serve packs the chapters into a temporary folder and serves
 * them on a free port given in download.port. One test instead leaves that port with nothing
 * listening, and another fetches, deletes and fetches again a store voice pack. After each test
 * the activity is torn down before the server stops.
 */
package com.zalrinia.steinsgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.interfaceclass.AlertView;

import downloadserver.ChapterPacker;
import downloadserver.DownloadServer;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kd.config.kdMacros;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * First start: the title asks for the first chapters (message 11); YES fetches chapters 0 and 1
 * from the download server with the progress view showing and unpacks them, and a new game then
 * starts. With the server down the network-error alert shows instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadRunTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DownloadServer server;
	ActivityController<SteinsGateMain> controller;
	GameEngine e;

	@After
	public void end() throws Exception {
		controller.pause().stop().destroy();
		if (server != null) {
			server.stop();
		}
		System.clearProperty("download.port");
		Thread.sleep(600);	// JniHelper.Exit ends the native loader 500 ms later
	}

	/** Starts the program up to the question for the first chapters. */
	void startToQuestion() throws Exception {
		controller = Launcher.start();
		e = SteinsGateMain.m_pEngine;
		// Phase 1 must be reached before the tap at the screen's centre (400, 240), which leads on
		// to phase 8001.
		Launcher.waitFor(() -> e.getGamePhase() == 1);
		Launcher.tap(400, 240);
		Launcher.waitFor(() -> e.getGamePhase() == 8001);
		Launcher.frames(30);	// the question pops up
	}

	/** Starts the program and answers YES to the question for the first chapters. */
	void startAndAgree() throws Exception {
		startToQuestion();
		Launcher.tap(310, 307);
		// The phase can be checked at once, because tap has already run twelve frames after the
		// press.
		assertEquals(217, e.getGamePhase());
	}

	void serve() throws Exception {
		File packages = tmp.newFolder();
		ChapterPacker.packAll(new File("chapters"), new File("assets"), packages);
		server = new DownloadServer(packages);
		System.setProperty("download.port", String.valueOf(server.start(0)));
	}

	@Test
	public void chaptersAreFetchedAndUnpackedThenANewGameStarts() throws Exception {
		serve();
		startAndAgree();
		// The child 0x3600 must first appear and then be gone with the phase at 2. Waiting for
		// both, in order, shows that the download actually ran.
		Launcher.waitFor(() -> e.m_pDisplay.getChild(0x3600) != null);
		Launcher.waitFor(() -> e.m_pDisplay.getChild(0x3600) == null && e.getGamePhase() == 2);
		// Both chapter packages count as present, and an unpacked image is in the user folder.
		assertTrue(e.m_resourcedownloader.checkPkg(0) && e.m_resourcedownloader.checkPkg(1));
		assertTrue(new File(kdMacros.USER_PATH, "images/cha_nell.sdt").isFile());
		Launcher.tap(700, 88);	// START, then NEW
		Launcher.frames(20);
		Launcher.tap(700, 88);
		Launcher.waitFor(() -> e.getGamePhase() == 8 && e.m_stMess != null);
	}

	/** The title's store fetches a free product's voice pack from the server, and again after a delete. */
	@Test
	public void theStoreFetchesAVoicePack() throws Exception {
		serve();
		startToQuestion();
		// This declines the download, so the title stays without chapters.
		Launcher.tap(490, 307);	// no chapters now
		Launcher.frames(20);
		Launcher.tap(58, 338);	// STORE
		Launcher.waitFor(() -> e.getGamePhase() == 1004);
		Launcher.frames(30);
		Launcher.tap(210, 152);	// product 1 (free): download its pack
		Launcher.frames(30);
		Launcher.tap(310, 307);
		Launcher.waitFor(() -> e.getGamePhase() == 1011);
		assertTrue(e.checkVoicePak(1));
		// deleted and fetched again, through the same loader entry
		Launcher.frames(30);	// the message pops up
		Launcher.tap(400, 307);	// OK
		Launcher.frames(40);
		Launcher.tap(210, 152);	// installed: delete it
		Launcher.frames(30);
		Launcher.tap(310, 307);
		// Deleting returns to phase 1004 with the pack gone. The same tap point then fetches the
		// pack again.
		Launcher.waitFor(() -> !e.checkVoicePak(1) && e.getGamePhase() == 1004);
		Launcher.frames(60);
		Launcher.tap(210, 152);
		Launcher.frames(30);
		Launcher.tap(310, 307);
		Launcher.waitFor(() -> e.getGamePhase() == 1011);
		assertTrue(e.checkVoicePak(1));
	}

	@Test
	public void aServerThatIsDownShowsTheNetworkErrorAlert() throws Exception {
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the download's connection fails.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("download.port", String.valueOf(free.getLocalPort()));
		free.close();
		startAndAgree();
		Launcher.waitFor(() -> e.m_pDisplay.getChild(0x3500) != null);
		// In this case the alert child 0x3500 carries type 6.
		assertEquals(6, ((AlertView) e.m_pDisplay.getChild(0x3500)).m_nType);
	}
}
