/*
 * Boots the whole game under Robolectric on an 800x480 landscape mdpi screen and drives it through
 * Launcher. It waits for engine phase 1, taps, and runs 30 frames. It then checks that the title
 * node 0x200 shows its child 1024 and that the phase moved on to 2 or 8001.
 */
package com.zalrinia.steinsgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.nodes.KDNode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SteinsGateMainTest {

	/**
	 * The start reaches the title's "touch" phase, and a tap opens its main menu (the title
	 * phase, or on a first start the question whether to download the first chapters).
	 */
	@Test
	public void startReachesTitle() throws Exception {
		Launcher.start();
		Launcher.waitFor(() -> SteinsGateMain.m_pEngine.getGamePhase() == 1);
		// 400, 240 is the centre of the 800x480 screen that @Config sets.
		Launcher.tap(400, 240);
		Launcher.frames(30);
		KDNode title = SteinsGateMain.m_pEngine.m_pDisplay.getChild(0x200);
		assertTrue(title.getChild(1024).getVisible());
		int phase = SteinsGateMain.m_pEngine.getGamePhase();
		assertTrue("phase " + phase, phase == 2 || phase == 8001);
	}
}
