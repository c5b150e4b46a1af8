/*
 * Checks that chapter packages placed in a temporary user folder are unpacked by the network
 * manager and then counted as present. A packinfo.db copied from the app's assets makes
 * checkDownloadedResource list chapters 0 and 1 as missing. After ChapterPacker writes the
 * packages and startExtract runs on each chapter, the same check finds none missing and a script
 * file exists. The last step checks the room asked for when only chapter 1 is listed.
 */
package com.cynerex.steinsgate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.cynerex.steinsgate.gameclass.ResourceDownloader;
import com.zalrinia.steinsgate.Launcher;

import downloadserver.ChapterPacker;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kd.config.kdMacros;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The chapter packages the stand-in server hands out are unpacked by NetWorkManager.ExtractFile
 * into the user folder, in the forms the program reads, and then count as present against
 * packinfo.db.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnpackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chaptersUnpackIntoTheUserFolderAndCount() throws Exception {
		File user = tmp.newFolder("user");
		kdMacros.USER_PATH = user.getPath() + "/";
		new File(user, "constants").mkdirs();
		// packinfo.db must be in constants/ before the first check, because the counting is done
		// against it.
		InputStream db = RuntimeEnvironment.getApplication().getAssets().open("packinfo.db");
		Files.copy(db, new File(user, "constants/packinfo.db").toPath());
		db.close();
		ResourceDownloader rd = new ResourceDownloader(null);
		rd.checkDownloadedResource(1);
		// No chapter is unpacked yet, so both 0 and 1 are listed as needed.
		assertEquals(Arrays.asList(0, 1), rd.m_reqDownloadList);

		// the packages where the download leaves them, unpacked as the shop's download does
		ChapterPacker.packAll(new File("chapters"), new File("assets"), user);
		for (int id = 0; id < 2; id++) {
			List<Integer> answers = new ArrayList<Integer>();
			// The handler is on the main looper, which only the frames of Launcher.waitFor idle,
			// so answers fills in during the wait below.
			rd.m_pNetManager.startExtract(id, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					answers.add(msg.what);
				}
			});
			// Either 2 or 0 ends the wait, but only 2 passes the next assertion, whose message
			// names the chapter and every code heard.
			Launcher.waitFor(() -> answers.contains(2) || answers.contains(0));
			assertTrue("chapter " + id + ": " + answers, answers.contains(2));
		}
		rd.checkDownloadedResource(1);
		assertEquals(Arrays.asList(), rd.m_reqDownloadList);
		assertTrue(new File(user, "scripts/SG01_01.src").isFile());

		// the room asked for is that of the chapters still missing
		rd.m_reqDownloadList = new ArrayList<Integer>(Arrays.asList(1));
		// Worked value: with only chapter 1 listed, the expected size is its package size plus 50
		// × 1024 × 1024 = 52,428,800 bytes.
		assertEquals(GlobalMacro.gChapterPkgSize[1] + 50L * 1024 * 1024, rd.calRequestMemorySize());
	}
}
