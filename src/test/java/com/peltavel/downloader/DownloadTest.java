/*
 * Exercises DownloadManager against a local DownloadServer that serves files from a temporary
 * folder, recording every UI state except progress in the shared states list. Before each test a
 * seeded 2500-byte test.pkg is written and the server's port is published in download.port. After
 * each test the manager, the server and the native loader are stopped. fetch drives a whole
 * download, blocks fakes finished blocks on disk so that only the join runs, and Holder can stall
 * a join's first progress report to test a repeated request.
 */
package com.peltavel.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;

import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.peltavel.downloader.impl.DownloadBlock;
import com.peltavel.downloader.impl.DownloadInfo;
import com.peltavel.downloader.impl.DownloadUIHandler;
import com.peltavel.downloader.impl.DownloaderService;
import com.zalrinia.steinsgate.Launcher;

import downloadserver.DownloadServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A package fetched in blocks from the stand-in download server through DownloadManager, the
 * native loader and its callbacks, then joined; a block that resumes; a package of size not known;
 * the download thread's delays; a join with a block missing, and one asked for again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

	static final String URL = "http://res.game.example/download.php?type=android&file=test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 2500 bytes in blocks of 1000 make three blocks, the last of 500, and the assertions below
	 * rely on that.
	 */
	byte[] payload = new byte[2500];
	File served, folder;
	DownloadServer server;
	DownloadManager mgr;
	List<Integer> states = new ArrayList<Integer>();

	@Before
	public void serve() throws Exception {
		// The fixed seed gives the same payload on every run, so a failing comparison repeats.
		new Random(5).nextBytes(payload);
		served = tmp.newFolder("served");
		folder = tmp.newFolder("user");
		Files.write(new File(served, "test.pkg").toPath(), payload);
		server = new DownloadServer(served);
		// Port 0 lets the server choose a free port, and start returns it. The system property
		// then hands it to the code under test.
		System.setProperty("download.port", String.valueOf(server.start(0)));
	}

	@After
	public void end() throws Exception {
		if (mgr != null) {
			mgr.stop();
		}
		server.stop();
		System.clearProperty("download.port");
		Thread.sleep(600);	// JniHelper.Exit ends the native loader 500 ms later
	}

	/** Fetches test.pkg (of the size given) in blocks of 1000 bytes, until the join (4) or a failure (3). */
	DownloadInfo fetch(long size) throws Exception {
		// Id 7 is also the id the join tests pass to startCatFile.
		DownloadInfo info = new DownloadInfo(7, URL, "test.pkg", size, 1000);
		mgr = new DownloadManager(Robolectric.setupActivity(Activity.class), folder.getPath() + "/");
		mgr.startDwonload(info, new DownloadUIHandler(Robolectric.setupActivity(Activity.class)) {
			@Override
			public void handleMessage(Message msg) {
				// Progress messages are dropped, so states holds only the start, end and failure
				// codes, in the order they came.
				if (msg.what != LOAD_PROCESSING) {
					states.add(msg.what);
				}
			}
		});
		// This fails the test if neither FILE_OK nor LOAD_FAIL arrives within waitFor's bound.
		Launcher.waitFor(() -> states.contains(DownloadUIHandler.FILE_OK) || states.contains(DownloadUIHandler.LOAD_FAIL));
		return info;
	}

	@Test
	public void blocksAreSplitFetchedAndJoined() throws Exception {
		DownloadInfo info = fetch(payload.length);
		DownloadBlock[] b = info.getBlock();
		// Worked split: blocks span 0–999, 1000–1999 and 2000–2499. Block 1 therefore ends at 1999
		// inclusive, and block 2 holds 2500 − 2000 = 500 bytes.
		assertEquals(3, b.length);
		assertEquals(1000, b[1].startpoint);
		assertEquals(1999, b[1].endpoint);
		assertEquals(500, b[2].blockSize);
		assertEquals(List.of(DownloadUIHandler.LOAD_START, DownloadUIHandler.LOAD_OK, DownloadUIHandler.FILE_OK), states);
		assertArrayEquals(payload, Files.readAllBytes(new File(folder, "test.pkg").toPath()));
		// test.pkg1 is block 1's file, and it must be gone once the blocks are joined.
		assertFalse(new File(folder, "test.pkg1").exists());
	}

	@Test
	public void aBlockResumesAfterTheBytesItHas() throws Exception {
		// 300 bytes of block 1 are on disk already, marked so that fetching them again would show
		byte[] part = new byte[300];
		Arrays.fill(part, (byte) 7);
		// Block 1's file holds 300 bytes of 7s, so a resumed fetch only needs to add bytes
		// 1300–1999 after them.
		Files.write(new File(folder, "test.pkg1").toPath(), part);
		fetch(payload.length);
		byte[] expect = payload.clone();
		// The expected file is the payload with bytes 1000–1299 replaced by the 7s. Fetching block
		// 1 from its start would put payload bytes there and fail the comparison.
		System.arraycopy(part, 0, expect, 1000, 300);
		assertArrayEquals(expect, Files.readAllBytes(new File(folder, "test.pkg").toPath()));
	}

	@Test
	public void aPackageOfSizeNotKnownComesWholeInOneBlock() throws Exception {
		// A size of 0 means the size is not known, so the whole file arrives as a single block.
		assertEquals(1, fetch(0).getBlock().length);
		assertArrayEquals(payload, Files.readAllBytes(new File(folder, "test.pkg").toPath()));
	}

	@Test
	public void theDownloadThreadWaitsTheDelayItIsGiven() throws Exception {
		mgr = new DownloadManager(Robolectric.setupActivity(Activity.class), folder.getPath() + "/");
		long now = SystemClock.uptimeMillis();
		// The message is due 50 ms after posting. Nothing advances the looper's clock before the
		// check, so the due time is exactly now + 50.
		mgr.m_pDownloadHandler.sendMessageDelayed(DownloadHandler.MSG_LOAD_EVENT_HANDLE, 7, 50);
		assertEquals(Duration.ofMillis(now + 50), Shadows.shadowOf(mgr.mThread.getLooper()).getNextScheduledTaskTime());
	}

	/** Puts test.pkg's blocks of 1000 bytes on disk, all but the one numbered missing, for a join. */
	DownloadInfo blocks(int missing, DownloadUIHandler ui) throws Exception {
		DownloadInfo info = new DownloadInfo(7, URL, "test.pkg", payload.length, 1000);
		for (DownloadBlock b : info.getBlock()) {
			if (b.index != missing) {
				// copyOfRange's end is exclusive, hence endpoint + 1 to include the block's last
				// byte.
				Files.write(new File(folder, b.saveFile).toPath(),
						Arrays.copyOfRange(payload, (int) b.startpoint, (int) b.endpoint + 1));
			}
		}
		mgr = new DownloadManager(Robolectric.setupActivity(Activity.class), folder.getPath() + "/");
		info.setCallback(ui);
		// Putting the info straight into the request list skips the download, so startCatFile(7)
		// has an entry to join.
		mgr.m_reqDownloadInfoList.add(info);
		return info;
	}

	/** Records the states; with holds 1 the first progress of a join holds it until it is cancelled. */
	class Holder extends DownloadUIHandler {
		/**
		 * This counts the holds still to make; with a count of 0 nothing is ever held.
		 */
		CountDownLatch held;

		Holder(int holds) {
			super(Robolectric.setupActivity(Activity.class));
			held = new CountDownLatch(holds);
		}

		@Override
		public void sendMessage(int event, int obj) {
			// Only the first call while the count is positive sleeps, for up to 20 s. An interrupt
			// ends the sleep early.
			if (held.getCount() > 0) {
				held.countDown();
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			states.add(msg.what);
		}
	}

	@Test
	public void aJoinWithABlockMissingFails() throws Exception {
		// Block 1 is left out and nothing is held, so FILE_FAIL must be the only state recorded.
		blocks(1, new Holder(0));
		mgr.startCatFile(7);
		Launcher.waitFor(() -> states.contains(DownloadUIHandler.FILE_FAIL));
		assertEquals(List.of(DownloadUIHandler.FILE_FAIL), states);
	}

	@Test
	public void aJoinAskedForAgainStartsOver() throws Exception {
		Holder ui = new Holder(1);
		// -1 matches no block index, so every block is on disk.
		DownloadInfo info = blocks(-1, ui);
		mgr.startCatFile(7);
		Launcher.waitFor(() -> ui.held.getCount() == 0);
		// The task of the held first join is kept so the second task can be told apart from it.
		AsyncTask<?, ?, ?> first = info.task;
		mgr.startCatFile(7);
		// This waits for a different task to finish. The single FILE_OK asserted below shows that
		// the first join reported no state.
		Launcher.waitFor(() -> {
			AsyncTask<?, ?, ?> task = info.task;
			return task != null && task != first && task.getStatus() == AsyncTask.Status.FINISHED;
		});
		assertEquals(List.of(DownloadUIHandler.FILE_OK), states);
		assertArrayEquals(payload, Files.readAllBytes(new File(folder, "test.pkg").toPath()));
	}

	@Test
	public void theServiceFetchesChapter00() throws Exception {
		byte[] chapter = new byte[GlobalMacro.gChapterPkgSize[0]];
		new Random(6).nextBytes(chapter);
		Files.write(new File(served, "chapter00.pkg").toPath(), chapter);
		// create() alone starts the service, which fetches chapter 0 from the port in
		// download.port.
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class).create();
		File got = new File(Environment.getExternalStorageDirectory(), "rel/chapter00.pkg");
		// The fetch counts as done once the file has its full length and the block file, named
		// with a trailing 0, is gone.
		Launcher.waitFor(() -> got.length() == chapter.length && !new File(got.getPath() + "0").exists());
		service.destroy();
		assertArrayEquals(chapter, Files.readAllBytes(got.toPath()));
	}
}
