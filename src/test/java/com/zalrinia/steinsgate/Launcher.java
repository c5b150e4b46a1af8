/*
 * Lets tests and a command-line run drive the program frame by frame in Robolectric. start mounts
 * external storage, builds SteinsGateMain and lends the director an 800×480 bitmap canvas. frames
 * then idles the main looper, runs a director frame, sleeps, advances the looper's clock by 17 ms,
 * and ends movies that would end on a device. touch and tap route input to a dialog, the
 * activity's views or the director's view, depending on what overlays finds on top. main starts
 * the download and shop servers, runs Run's steps and exits with the JUnit result.
 */
package com.zalrinia.steinsgate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.RepeatableVideoView;
import com.cynerex.steinsgate.opengl.DDOpenglView;
import com.cynerex.steinsgate.opengl.MatrixPaletteRenderer;

import downloadserver.ChapterPacker;
import downloadserver.DownloadServer;
import shopserver.ShopServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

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
		// With the server off, a free port is taken and released at once, so the downloads connect
		// to a port where nothing listens.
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
		// the shop's ads and purchase-report servers (purchase.HTTPUtils goes to this base)
		ShopServer shop = new ShopServer(new File("stubs/ads"));
		// Both servers' addresses reach the program only through system properties, so they are
		// set before Run is started in this same JVM.
		System.setProperty("shop.http.base", "http://127.0.0.1:" + shop.start(0));
		System.out.println("shop server: " + System.getProperty("shop.http.base"));
		Result result = JUnitCore.runClasses(Run.class);
		shop.stop();
		if (server != null) {
			server.stop();
		}
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		// The exit code is 0 only when every test passed. The servers have already been stopped at
		// this point.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static final int WIDTH = 800, HEIGHT = 480;
	/**
	 * screen and canvas are shared: start creates them, the director draws on canvas during
	 * frames, and report copies screen.
	 */
	static Bitmap screen;
	static Canvas canvas;

	/** Builds the Activity and lends the director a bitmap canvas of the screen's size. */
	public static ActivityController<SteinsGateMain> start() throws InterruptedException {
		// as on a device, external storage is mounted, with the host's free room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Free blocks are the host's usable space in units of ShadowStatFs.BLOCK_SIZE, capped at
		// Integer.MAX_VALUE so that a large disk still fits the int.
		int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
		screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
		// The host's media player: every sound or movie plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// setup() brings the activity up to resumed before the director is given its surface.
		ActivityController<SteinsGateMain> controller = Robolectric.buildActivity(SteinsGateMain.class).setup();
		KDDirector director = KDDirector.sharedDirector();
		// The director receives the bitmap canvas as its surface, first created and then sized to
		// 800×480.
		director.onSurfaceCreated(canvas);
		director.onSurfaceChanged(canvas, WIDTH, HEIGHT);
		// Ten frames let the program's first due work run before the caller acts.
		frames(10);
		return controller;
	}

	/** One frame: the looper's due work, then the director processes and draws on the lent canvas. */
	public static void frames(int n) throws InterruptedException {
		KDDirector director = KDDirector.sharedDirector();
		for (int i = 0; i < n; i++) {
			// Due messages run first, so the frame sees their results.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// Until the engine exists, only the looper is driven.
			if (SteinsGateMain.m_pEngine != null) {
				director.onProcess(canvas, false);
				director.onDrawFrame(canvas);
			}
			// a frame of 60 per second: the director then has no time left to sleep away (its
			// SystemClock.sleep would move the looper's clock on without the time passing)
			Thread.sleep(17);
			// the main looper's clock goes on with the frame's time, as a device's does, so its
			// delayed messages come due
			ShadowSystemClock.advanceBy(Duration.ofMillis(17));
			hostVideo();
		}
		// A last idle runs the messages that came due with the final clock advance.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs frames (with no program, only the looper's) until done holds; fails when it does not. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This runs up to 300 rounds of five frames, about 300 × 5 × 17 = 25,500 ms of looper
		// time. The assertion after the loop fails the test if done still does not hold.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			frames(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * This holds the uptime when the playing movie was first seen, or 0 while no movie is tracked.
	 */
	static long movieStarted;

	/** The host's video player: a movie that is not looped ends two seconds after it started. */
	static void hostVideo() {
		GameEngine engine = SteinsGateMain.m_pEngine;
		RepeatableVideoView movie = engine == null ? null : engine.m_movPlayer;
		if (movie == null || !movie.isPlaying()) {
			movieStarted = 0;
			return;
		}
		long now = SystemClock.uptimeMillis();
		// The first frame that sees a movie playing starts its two seconds. At 17 ms a frame, the
		// end comes about 118 frames later.
		if (movieStarted == 0) {
			movieStarted = now;
		} else if (now - movieStarted >= 2000 && movie.repeatMode != 1) {
			movieStarted = 0;
			// The completion listener is read before stopPlayback and called after it, with null
			// as the player.
			MediaPlayer.OnCompletionListener done = Shadows.shadowOf(movie).getOnCompletionListener();
			movie.stopPlayback();
			if (done != null)
				done.onCompletion(null);
		}
	}

	/**
	 * Android views over the director's surface, bottom first: the content views added after it
	 * (e.g. the shop panel; an emptied one left behind does not count, nor a surface of its own: a
	 * movie, the 3D effect), then a showing dialog's window, centred as a device places it.
	 */
	static java.util.List<View> overlays() {
		java.util.List<View> views = new java.util.ArrayList<View>();
		ViewGroup content = ((Activity) KDDirector.theApp).findViewById(android.R.id.content);
		for (int i = 0; content != null && i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE && !(v instanceof android.view.SurfaceView)
					&& !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 0))
				views.add(v);
		}
		// Only the latest dialog is checked. Its decor view is added last, so it counts as the top
		// overlay.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			views.add(d.getWindow().getDecorView());
		return views;
	}

	static float[] origin(View v) {
		// A view with a ViewGroup parent keeps its laid-out position. A parentless window is
		// centred instead: for example, a 400×200 window on 800×480 starts at (200, 140).
		if (v.getParent() instanceof ViewGroup)
			return new float[] { v.getLeft(), v.getTop() };
		return new float[] { (WIDTH - v.getWidth()) / 2, (HEIGHT - v.getHeight()) / 2 };
	}

	/**
	 * A touch goes to a showing dialog, else through the activity's views when there are
	 * overlays, else straight to the director's surface.
	 */
	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		java.util.List<View> views = overlays();
		// The last overlay in the list is the topmost one.
		View top = views.isEmpty() ? null : views.get(views.size() - 1);
		// Coordinates are left as given for the director's view and for content views, which the
		// activity dispatches itself. Only a dialog window's touch is shifted by its centred
		// origin.
		float[] o = top == null || top.getParent() instanceof ViewGroup ? new float[2] : origin(top);
		MotionEvent ev = MotionEvent.obtain(now, now, action, x - o[0], y - o[1], 0);
		if (top == null)
			KDDirector.kdView_.onTouchEvent(ev);
		else if (top.getParent() instanceof ViewGroup)
			((Activity) KDDirector.theApp).dispatchTouchEvent(ev);
		else
			top.dispatchTouchEvent(ev);
	}

	public static void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Two frames (34 ms) pass between press and release, and ten more let the tap's result
		// show.
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(10);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		/**
		 * A restart step replaces this controller, so later steps and the final teardown use the
		 * new activity.
		 */
		ActivityController<SteinsGateMain> controller;
		/**
		 * shot numbers the screenshots, and toasts is the toast count already printed.
		 */
		int shot, toasts;

		@Test
		public void run() throws Exception {
			controller = start();
			report("start");
			// With no steps given, only the start screen is reported.
			String steps = System.getProperty("steps", "");
			for (String step : steps.split(";")) {
				step = step.trim();
				if (step.length() == 0)
					continue;
				String[] w = step.split("\\s+");
				if (w[0].equals("tap")) {
					tap(num(w[1]), num(w[2]));
				} else if (w[0].equals("swipe") && !overlays().isEmpty()) {
					// over an Android view (a pager) the finger moves in five steps of 50 ms
					touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
					// Worked example: "swipe 100 200 600 200" moves the finger to x = 200, 300,
					// 400, 500 and 600, five frames apart.
					for (int k = 1; k <= 5; k++) {
						frames(5);
						touch(MotionEvent.ACTION_MOVE, num(w[1]) + (num(w[3]) - num(w[1])) * k / 5, num(w[2]) + (num(w[4]) - num(w[2])) * k / 5);
					}
					touch(MotionEvent.ACTION_UP, num(w[3]), num(w[4]));
					frames(10);
				} else if (w[0].equals("swipe")) {
					touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
					// a finger's swipe takes a quarter second (GameView reads a release within
					// 200 ms of the press as a tap)
					frames(15);
					touch(MotionEvent.ACTION_MOVE, (num(w[1]) + num(w[3])) / 2, (num(w[2]) + num(w[4])) / 2);
					touch(MotionEvent.ACTION_UP, num(w[3]), num(w[4]));
					frames(10);
				} else if (w[0].equals("longpress")) {
					touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
					// held past GameView's 1.5 s long-press time on the looper's clock
					frames(100);
					// When the finger lifts, 100 × 17 = 1,700 ms have passed on the looper's
					// clock.
					touch(MotionEvent.ACTION_UP, num(w[1]), num(w[2]));
					frames(10);
				} else if (w[0].equals("key")) {
					// Any key name other than MENU sends BACK.
					int code = w[1].equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					frames(1);
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
					frames(10);
				} else if (w[0].equals("restart")) {
					controller = Restart.restart(controller);
				} else if (w[0].equals("wait")) {
					frames(Integer.parseInt(w[1]));
				} else {
					// An unknown step is printed and skipped, with no screenshot taken.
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
			// For example, the first step after start, "tap 400 240", is saved as
			// 01-tap_400_240.png, because the start report takes 00.
			String name = String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_"));
			// the screen, the 3D effect's surface over it as a device stacks them (its captured
			// picture, without the sway), and the Android views over that; a new toast is printed
			GameEngine engine = SteinsGateMain.m_pEngine;
			// Drawing on a copy keeps the overlays off the canvas the director goes on using.
			Bitmap shot = screen.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(shot);
			DDOpenglView effect = engine.m_pDisplay.m_vw3DEffect;
			if (effect != null)
				c.drawBitmap(((MatrixPaletteRenderer) effect.getRenderer()).getEffectBitmap(), 0, 0, null);
			for (View v : overlays()) {
				float[] o = origin(v);
				c.save();
				// Each overlay is drawn at its origin, and save/restore stops one translation from
				// adding to the next.
				c.translate(o[0], o[1]);
				v.draw(c);
				c.restore();
			}
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String line = engine.m_stMess == null ? null : engine.m_stMess.strMes;
			// A toast is printed only when the count grew since the last report, and the new count
			// is then remembered.
			String toast = ShadowToast.shownToastCount() > toasts ? " toast=" + ShadowToast.getTextOfLatestToast() : "";
			toasts = ShadowToast.shownToastCount();
			System.out.println("[" + step + "] phase=" + engine.getGamePhase() + " message=" + line + toast
					+ " screen=target/screens/" + name);
			// the sound files whose players are playing now
			MediaPlayer voc = engine.m_sndVOC.pPlayer;
			String se = "";
			for (int i = 0; i < engine.m_sndEFF.length; i++)
				se += playing(engine.m_sndEFF[i].pPlayer) ? engine.m_sndEFF[i].strSound + " " : "";
			System.out.println("    bgm=" + (playing(engine.m_sndBGM.pPlayer) ? engine.m_sndBGM.strSound : "-")
					+ " se=" + (se.length() == 0 ? "-" : se.trim())
					+ " voice=" + (playing(voc) ? engine.m_stMess.strVoc + "@" + Shadows.shadowOf(voc).getLeftVolume() : "-")
					+ " readMode=" + engine.m_nReadMode
					+ " movie=" + (engine.m_movPlayer == null ? "-" : engine.m_movPlayer.isPlaying() ? "playing" : "stopped")
					+ " 3d=" + (effect == null ? "-" : "shown"));
		}

		boolean playing(MediaPlayer player) {
			try {
				return player != null && player.isPlaying();
			} catch (IllegalStateException e) {
				return false; // released by the script's thread meanwhile
			}
		}
	}
}
