package com.zalrinia.steinsgate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import downloadserver.ChapterPacker;
import downloadserver.DownloadServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.kd.base.KDDirector;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the program as its host would, with Robolectric as the host: builds SteinsGateMain, lends
 * the director a bitmap canvas of the screen's size (Robolectric's SurfaceHolder gives none),
 * drives its frames, applies the steps given in the system property "steps" (separated by ';'):
 * tap X Y, swipe X1 Y1 X2 Y2, longpress X Y, key BACK|MENU, wait N (frames), and after each step
 * writes the screen to target/screens/NN-step.png and prints the game phase and the message line.
 * Before that it packs the chapters (target/chapters) and starts the stand-in download server on a
 * free port of 127.0.0.1, where the downloads go (system property download.port); with
 * -Ddownload.server=off it starts none, and the downloads find nothing listening there.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		DownloadServer server = null;
		int port;
		if ("off".equals(System.getProperty("download.server"))) {
			ServerSocket free = new ServerSocket(0);
			port = free.getLocalPort();
			free.close();
			System.out.println("download server: off");
		} else {
			File packages = new File("target/chapters");
			ChapterPacker.packAll(new File("chapters"), new File("assets"), packages);
			server = new DownloadServer(packages);
			port = server.start(0);
			System.out.println("download server: 127.0.0.1:" + port);
		}
		System.setProperty("download.port", String.valueOf(port));
		Result result = JUnitCore.runClasses(Run.class);
		if (server != null) {
			server.stop();
		}
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static final int WIDTH = 800, HEIGHT = 480;
	static Bitmap screen;
	static Canvas canvas;

	/** Builds the Activity and lends the director a bitmap canvas of the screen's size. */
	public static ActivityController<SteinsGateMain> start() throws InterruptedException {
		// as on a device, external storage is mounted, with the host's free room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
		screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
		// The host's media player: every sound or movie plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ActivityController<SteinsGateMain> controller = Robolectric.buildActivity(SteinsGateMain.class).setup();
		KDDirector director = KDDirector.sharedDirector();
		director.onSurfaceCreated(canvas);
		director.onSurfaceChanged(canvas, WIDTH, HEIGHT);
		frames(10);
		return controller;
	}

	/** One frame: the looper's due work, then the director processes and draws on the lent canvas. */
	public static void frames(int n) throws InterruptedException {
		KDDirector director = KDDirector.sharedDirector();
		for (int i = 0; i < n; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			director.onProcess(canvas, false);
			director.onDrawFrame(canvas);
			Thread.sleep(10);
			// the main looper's clock goes on with the frame's time, as a device's does, so its
			// delayed messages come due
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		KDDirector.kdView_.onTouchEvent(ev);
	}

	public static void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(10);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		ActivityController<SteinsGateMain> controller;
		int shot;

		@Test
		public void run() throws Exception {
			controller = start();
			report("start");
			String steps = System.getProperty("steps", "");
			for (String step : steps.split(";")) {
				step = step.trim();
				if (step.length() == 0)
					continue;
				String[] w = step.split("\\s+");
				if (w[0].equals("tap")) {
					tap(num(w[1]), num(w[2]));
				} else if (w[0].equals("swipe")) {
					touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
					frames(1);
					touch(MotionEvent.ACTION_MOVE, (num(w[1]) + num(w[3])) / 2, (num(w[2]) + num(w[4])) / 2);
					touch(MotionEvent.ACTION_UP, num(w[3]), num(w[4]));
					frames(10);
				} else if (w[0].equals("longpress")) {
					touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
					frames(60);
					touch(MotionEvent.ACTION_UP, num(w[1]), num(w[2]));
					frames(10);
				} else if (w[0].equals("key")) {
					int code = w[1].equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					frames(1);
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
					frames(10);
				} else if (w[0].equals("wait")) {
					frames(Integer.parseInt(w[1]));
				} else {
					System.out.println("unknown step: " + step);
					continue;
				}
				report(step);
			}
			controller.pause().stop().destroy();
		}

		float num(String s) {
			return Float.parseFloat(s);
		}

		void report(String step) throws Exception {
			File dir = new File("target/screens");
			dir.mkdirs();
			String name = String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_"));
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			GameEngine engine = SteinsGateMain.m_pEngine;
			String line = engine.m_stMess == null ? null : engine.m_stMess.strMes;
			System.out.println("[" + step + "] phase=" + engine.getGamePhase() + " message=" + line
					+ " screen=target/screens/" + name);
		}
	}
}
