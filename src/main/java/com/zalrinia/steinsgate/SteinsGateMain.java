/*
 * Android entry activity. onCreate runs in a fixed order: full-screen window, KDDirector.theApp,
 * the user and save folders, preferences, the director surface, the engine start, then the
 * GameView wired to both engine and director, and last the resource check. After that, lifecycle
 * and key events are forwarded to the director. The engine, the login state and the last order
 * number are static so that other classes and worker threads can read them. Login and payment
 * calls show a waiting dialog that the back key cannot close; answerTo closes it when the service
 * replies.
 */
package com.zalrinia.steinsgate;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GameView;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.zalrinia.steinsgate.modify.GameUtils;
import com.zalrinia.steinsgate.service.PaymentService;

import java.io.IOException;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

/**
 * The program's start: sets up the user folders, the director and its drawing surface, the game
 * engine and its root view, and passes the activity's lifecycle and keys to the director. It
 * also hands login and payment on to the payment service.
 */
public class SteinsGateMain extends Activity {

	/**
	 * Settings kept between runs, e.g. "MAX_DOWNLOADED_CHAPTER_NO".
	 */
	public static final String PREFERENCES_NAME = "GamePrefs";

	/**
	 * Static so that code without the activity, such as ResponseHandler's worker thread, can reach
	 * the engine. It is null before onCreate and after onDestroy, so readers check it first.
	 */
	public static GameEngine m_pEngine = null;

	/**
	 * Whether the payment service has a user logged in, as last asked.
	 */
	public static boolean isLogin = false;

	/**
	 * Order number of the payment last handed to the service.
	 */
	public static String orderId = null;

	public SharedPreferences mySharedPreferences;
	public SharedPreferences.Editor editor;

	/**
	 * Shown while a login or a payment waits for the service's answer.
	 */
	public Dialog pJumpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, which KD_DIRECTOR_INIT
		// does below; requestWindowFeature throws if called after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The director, the image cache and the engine all reach the app through theApp.
		KDDirector.theApp = this;

		// Everything the game keeps lives under the app's files folder; saves (and the screen
		// captures the image cache reads back) under its "Save/" folder.
		kdMacros.USER_PATH = getFilesDir().getAbsolutePath() + "/";
		kdMacros.SAVE_PATH = kdMacros.USER_PATH + "Save/";
		kdMacros.CREATE_DIRECTORY(kdMacros.USER_PATH);
		kdMacros.CREATE_DIRECTORY(kdMacros.SAVE_PATH);

		mySharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// One editor is kept for the activity; its changes are saved only when commit or apply is
		// called on it.
		editor = mySharedPreferences.edit();

		// The drawing surface: attached to the director and made the content view. Its render
		// thread draws only once the surface exists, after onCreate has returned.
		kdMacros.KD_DIRECTOR_INIT(this);

		m_pEngine = new GameEngine(this);
		try {
			m_pEngine.start();
		} catch (IOException e) {
			// Without its database and options the engine cannot run.
			throw new RuntimeException("GameEngine start failed", e);
		}

		// The engine's display is set before the view builds its layers, which take the engine;
		// the view is the main view before it enables touch, so it registers behind the others.
		GameView gameView = new GameView();
		m_pEngine.m_pDisplay = gameView;
		KDDirector director = KDDirector.sharedDirector();
		director.setGameEngine(m_pEngine);
		director.runWithView(gameView);
		gameView.initWithGameEngine(m_pEngine);

		// This runs last, once the engine and the view are in place, because it only resets the
		// engine's download flags.
		startDownloadAndGame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		KDDirector.sharedDirector().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		KDDirector.sharedDirector().onResume();
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed first so that no dialog window outlives the activity.
		dismissJumpDialog();
		// A download still running would outlive the activity.
		if (m_pEngine != null && m_pEngine.m_resourcedownloader != null) {
			m_pEngine.m_resourcedownloader.stop();
		}
		kdMacros.KD_DIRECTOR_END();
		// Cleared last, so worker threads that check m_pEngine from now on skip their work.
		m_pEngine = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The director returns true when a view took the key; otherwise Activity's own key
		// handling runs.
		if (KDDirector.sharedDirector().onKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KDDirector.sharedDirector().onKeyUp(event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Bytes of the whole game, all chapter packages together: the size shown for the product
	 * that unlocks every chapter.
	 */
	public static long calExtractSize() {
		// The total is summed in a long, so it cannot wrap past the int range; an empty table
		// gives 0.
		long size = 0;
		for (int i = 0; i < GlobalMacro.gChapterPkgSize.length; i++) {
			size += GlobalMacro.gChapterPkgSize[i];
		}
		return size;
	}

	/**
	 * (Re)starts the engine's resource check: it downloads and unpacks the chapters that are
	 * missing and then starts the game (download phase 0 of GameEngine.innerThread).
	 */
	public void startDownloadAndGame() {
		// There is nothing to restart once onDestroy has cleared the engine. The steps below
		// expect m_resourcedownloader to exist whenever the engine does.
		if (m_pEngine == null) {
			return;
		}
		m_pEngine.m_resourcedownloader.m_bCheckResource = false;
		m_pEngine.m_resourcedownloader.m_bCheckedReqPack = false;
		m_pEngine.m_nDownloadPhase = 0;
	}

	public boolean dialogIsShowing() {
		return pJumpDialog != null && pJumpDialog.isShowing();
	}

	/**
	 * Asks the payment service whether a user is logged in, and remembers it in isLogin.
	 */
	public boolean isLoginByBaidu() {
		// The answer is also stored in the static isLogin, so other code can read it without
		// asking the service again.
		isLogin = PaymentService.isLoggedIn();
		return isLogin;
	}

	/**
	 * Hands the login to the payment service; its answer (4 logged in, 5 failed) goes to
	 * handler once the waiting dialog is closed.
	 */
	public void LoginByBaidu(Handler handler) {
		showJumpDialog("正在登录...");
		PaymentService.login(this, answerTo(handler));
	}

	/**
	 * Hands a payment to the payment service under a new order number; its answer (2 paid, 3
	 * failed) goes to handler once the waiting dialog is closed.
	 */
	public void PayByBaidu(String subject, String price, Handler handler) {
		// Each call replaces the static orderId with a new number, so only the latest payment's
		// number is kept.
		orderId = GameUtils.getOutTradeNo();
		showJumpDialog("正在跳转支付...");
		PaymentService.pay(this, subject, price, answerTo(handler));
	}

	/**
	 * A handler on the main thread that closes the waiting dialog, notes the login state and
	 * passes a copy of the service's answer on to target.
	 */
	private Handler answerTo(final Handler target) {
		// Bound to the main looper, so the dialog is closed on the UI thread whichever thread the
		// service answers from.
		return new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				dismissJumpDialog();
				isLogin = PaymentService.isLoggedIn();
				if (target != null) {
					// msg is recycled by its looper after handleMessage returns and cannot be sent
					// again, so target gets a copy of its fields.
					Message copy = Message.obtain();
					copy.copyFrom(msg);
					target.sendMessage(copy);
				}
			}
		};
	}

	private void showJumpDialog(String message) {
		// Any earlier dialog is closed first, so at most one is showing and pJumpDialog always
		// refers to it.
		dismissJumpDialog();
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		// Not cancelable, so the back key cannot close it; only the service's answer does.
		dialog.setCancelable(false);
		pJumpDialog = dialog;
		pJumpDialog.show();
	}

	private void dismissJumpDialog() {
		if (pJumpDialog != null) {
			if (pJumpDialog.isShowing()) {
				pJumpDialog.dismiss();
			}
			// The reference is cleared even when the dialog was already hidden, so dialogIsShowing
			// reports false and the next show starts fresh.
			pJumpDialog = null;
		}
	}
}
