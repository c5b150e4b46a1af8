package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.app.Service;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.baidu.R;
import com.zalrinia.steinsgate.modify.ShopActivity;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import com.cynerex.steinsgate.appstoreclass.ProductData;
import com.cynerex.steinsgate.interfaceclass.PhoneAttachView;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {

	/**
	 * Each time the timer fires, the device vibrates for 1000 ms; the director it fetches is not
	 * used.
	 */
	public class vibrationCallback extends TimerTask {

		public void run() {
			KDDirector director = KDDirector.sharedDirector();
			Vibrator vibrator = (Vibrator) KDDirector.theApp.getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(1000L);
		}
	}

	/**
	 * This array is static, so every engine shares it, and each call to initProductDatas
	 * overwrites it.
	 */
	public static String[] titleStr = new String[12];
	public int m_nConTime;

	public GlobalMacro.BGMDATA m_sndBGM = new GlobalMacro.BGMDATA();
	public GlobalMacro.SEDATA m_sndEFF[] = new GlobalMacro.SEDATA[3];
	public GlobalMacro.VOCDATA m_sndVOC = new GlobalMacro.VOCDATA();

	public boolean m_bCommandRunning;

	public int m_needAssignType;

	public ScriptParser m_pScriptParser;

	public boolean m_bScriptRunDisable;

	public GameView m_pDisplay;

	public GameDatabase m_database;

	public ResourceDownloader m_resourcedownloader;

	public int m_nDownloadPhase;

	public RepeatableVideoView m_movPlayer;

	/**
	 * Entry i lines up with index i of showImg, prices, titleIds and g_arrProductList, so all of
	 * them must keep 12 entries.
	 */
	public ProductData[] m_arrProductData = new ProductData[12];

	public int m_nProductID = -1;

	public static class MESDATA {
		public String strName;
		public String strMes;
		public String strVoc;
		public int animateChara;
	}

	public String[] g_arrProductList = new String[12];

	public void purchase(Vector<Object> params) {
		int chaperNO = GlobalMacro.ObjectToInt(PARAM(params, 0));
		// The product id is recorded even for chapter 1, which is otherwise ignored here.
		m_nProductID = chaperNO;
		if (chaperNO != 1) {
			m_pScriptParser.setParserState();
			m_database.commitDataBase();
			saveGamePhase(49, true);
			// One product id covers every chapter, so the chapter number only decides which
			// package is checked.
			String strCom = "steins_chapter_all";
			m_strProductID = strCom;
			// When the purchase is missing, the shop opens. When it exists but the package fails
			// its check, a download is set up first. When both checks pass, nothing happens.
			if (!m_resourcedownloader.checkPurchase(m_strProductID)) {
				// / 游戏在运行时停止运行
				stopScript();
				setGamePhase(217);
				m_pDisplay.setReadModeMark(0);
				// / 画商店的起始框的画面
				ShowShopView(m_nProductID);
			} else if (!m_resourcedownloader.checkPkg(chaperNO)) {
				// These reset the downloader so that it checks the resources again before the
				// package is fetched.
				m_bPauseScriptRunningForDownload = true;
				m_bFreeDownload = true;
				m_resourcedownloader.m_bCheckResource = false;
				m_resourcedownloader.m_bCheckedReqPack = false;
				m_nDownloadPhase = 0;
				setGamePhase(217);
				// / 游戏在运行时停止运行
				stopScript();
				m_pDisplay.setReadModeMark(0);
				ShowShopView(m_nProductID);
			}
		}
	}

	class runScriptCallbackTimer extends TimerTask {
		GameEngine pEngine;

		public runScriptCallbackTimer(GameEngine pEngine) {
			super();
			this.pEngine = pEngine;
		}

		public void run() {
			pEngine.runScriptCallback();
		}
	}

	class runCommand implements Runnable {
		GameEngine pEngine;
		HashMap<String, Object> data;

		public runCommand(GameEngine pEngine, HashMap<String, Object> data) {
			super();
			this.pEngine = pEngine;
			this.data = data;
		}

		public void run() {
			// The selector must name a method declared on this class that takes exactly one
			// Vector. Renaming a script command method breaks the lookup, and the failure is only
			// logged.
			String selectorName = GlobalMacro.toStringAny(data.get("selector"));
			Vector<Object> params = (Vector<Object>) data.get("param");
			Class noparams[] = { Vector.class };
			Method method;
			try {
				// 按名字反射调用脚本命令
				method = pEngine.getClass().getDeclaredMethod(selectorName, noparams);
				method.invoke(pEngine, params);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			kdMacros.KDLOGERROR("SteinsGate", selectorName);

			// This is cleared after every attempt, including failed ones, so the command loop is
			// never left waiting.
			m_bCommandRunning = false;
		}
	}

	class audioPlayerDecodeErrorDidOccur implements MediaPlayer.OnErrorListener {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	}

	class audioPlayerDidFinishPlaying implements MediaPlayer.OnCompletionListener {

		public void onCompletion(MediaPlayer mp) {
			// 循环播放的音效重新开始播放
			if ((m_sndEFF[0].pPlayer == mp && m_sndEFF[0].bLoop)
					|| (m_sndEFF[1].pPlayer == mp && m_sndEFF[1].bLoop)
					|| (m_sndEFF[2].pPlayer == mp && m_sndEFF[2].bLoop)) {
				// A finished looping effect is reset and reopened from
				// USER_PATH/sounds/<name>.sdt. Stream type 3 is AudioManager.STREAM_MUSIC.
				try {
					mp.stop();
					mp.reset();
					String strPath = "";
					if (m_sndEFF[0].pPlayer == mp) {
						strPath = kdMacros.USER_PATH + "sounds/" + m_sndEFF[0].strSound + ".sdt";
					} else if (m_sndEFF[1].pPlayer == mp) {
						strPath = kdMacros.USER_PATH + "sounds/" + m_sndEFF[1].strSound + ".sdt";
					} else if (m_sndEFF[2].pPlayer == mp) {
						strPath = kdMacros.USER_PATH + "sounds/" + m_sndEFF[2].strSound + ".sdt";
					}
					FileInputStream fis = new FileInputStream(strPath);
					FileDescriptor fd = fis.getFD();
					mp.setAudioStreamType(3);
					mp.setDataSource(fd);
					mp.prepare();
					mp.start();
				} catch (Exception e) {
					Log.i("test", "onCompletion IOException=" + e.getMessage());
					e.printStackTrace();
				}
			}
			Log.i("test", "onCompletion");
			// Completions of the BGM player are ignored here. A looping effect that just restarted
			// still falls through and clears its variable.
			if (m_sndBGM.pPlayer != mp || m_sndBGM.pPlayer == null) {
				if (m_sndEFF[0].pPlayer == mp) {
					setVarForKey(501, new Vector<Object>());
				} else if (m_sndEFF[1].pPlayer == mp) {
					setVarForKey(502, new Vector<Object>());
				} else if (m_sndEFF[2].pPlayer == mp) {
					// Effect slot 2 clears two variables, while the other slots clear one.
					setVarForKey(503, new Vector<Object>());
					setVarForKey(504, new Vector<Object>());
				} else if (m_sndVOC.pPlayer == mp) {
					m_pDisplay.stopCHRAnimation();
					if (m_sndVOC != null && m_sndVOC.pPlayer != null) {
						m_sndVOC.pPlayer.release();
						m_sndVOC.pPlayer = null;
					}
					try {
						if (m_sndVOC.mVisualizer != null) {
							m_sndVOC.mVisualizer.setEnabled(false);
						}
					} catch (Exception e) {
						Log.i("test", "visualization");
					}
				}
			}
		}
	}

	class fadeVolumeCallBack implements Runnable {
		HashMap<String, Object> data;

		public fadeVolumeCallBack(HashMap<String, Object> data) {
			super();
			this.data = data;
		}

		public void run() {
			MediaPlayer player = (MediaPlayer) data.get("player");
			float fadeTime = GlobalMacro.ObjectToFloat(data.get("fadeTime"));
			float start = GlobalMacro.ObjectToFloat(data.get("start"));
			float target = GlobalMacro.ObjectToFloat(data.get("target"));
			// 分10步把音量从start变到target
			float interval = (target - start) / 10.0f;
			float volume = start;
			// When fadeTime is 0, the volume jumps straight to target.
			if (fadeTime != 0.0f) {
				for (int i = 0; i < 10; i++) {
					volume += interval;
					long sleepTime;
					synchronized (this) {
						player.setVolume(volume, volume);
						sleepTime = (long) (fadeTime / 60.0f / 10.0f);
					}
					try {
						// This sleeps on whichever thread runs the callback, so that thread is
						// blocked for the whole fade.
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					kdMacros.KDLOG("SteinsGate", "fadeVolumeCallBack");
				}
			}
			// Setting target exactly removes any float drift left by the ten steps.
			player.setVolume(target, target);
		}
	}

	class runBGMCommand extends Thread {
		String fileName;
		int lVolume;

		public runBGMCommand(String fileName, int lVolume) {
			super();
			this.fileName = fileName;
			this.lVolume = lVolume;
		}

		public void run() {
			// The BGM is loaded on its own thread so the caller does not wait for it.
			playBGM2(fileName, lVolume);
		}
	}

	class runBGMSeekCallbackTimer extends TimerTask {
		GameEngine pEngine;

		public runBGMSeekCallbackTimer(GameEngine pEngine) {
			super();
			this.pEngine = pEngine;
		}

		public void run() {
			Message msg = new Message();
			msg.what = 100;
			// The seek tick is passed to the handler as message 100 instead of being handled on
			// the timer thread.
			handler.sendMessage(msg);
		}
	}

	class waitUntilMoviePlaying implements Runnable {

		public void run() {
			// Script running stays disabled while this loop waits. The loop polls every 100 ms and
			// ends only once the player is null or playing.
			m_bScriptRunDisable = true;
			// 等待视频开始播放或者播放器被释放
			while (m_bScriptRunDisable) {
				try {
					synchronized (this) {
						if (m_movPlayer == null || m_movPlayer.isPlaying()) {
							m_bScriptRunDisable = false;
							break;
						}
					}
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			setFlag(1236, false);
		}
	}

	public void scriptVariableWillChange(Object varKey, Object value) {

	}

	public void scriptVariableChanded(Object varKey, Object value) {
		int key = GlobalMacro.ObjectToInt(varKey);

		// While m_needAssignType is -1 and the display keeps a change list, changes are only
		// queued there and not applied.
		if (m_needAssignType == -1 && m_pDisplay.m_changedVarArray != null) {
			m_pDisplay.m_changedVarArray.add(varKey);
		} else {
			switch (key) {
			case 430: {
				m_pDisplay.redrawDateView();
				break;
			}
			case 2305: // 清除对话框
			{
				m_pDisplay.clearTextPanel();
				break;
			}

			case 2329:
			case 2336:
			case 2343: {
				m_pDisplay.setMaskColor(key, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2330:
			case 2337:
			case 2344: {
				m_pDisplay.setMaskAlpha(key, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2331:
			case 2338:
			case 2345: {
				m_pDisplay.setMaskPri(key, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2354: {
				m_pDisplay.drawFeatheringLayer();
				break;
			}

			case 2408:
			case 2428:
			case 2448:
			case 2468:
			case 2488:
			case 2508:
			case 2528:
			case 2548: {

				// Layers are spaced 20 keys apart, giving eight slots. Example: (2448 - 2408) / 20
				// = 2.
				int bgNum = (key - 2408) / 20;
				m_pDisplay.redrawBG(bgNum);
				break;
			}
			case 2414:
			case 2434:
			case 2454:
			case 2474:
			case 2494:
			case 2514:
			case 2534:
			case 2554: {
				int bgNum = (key - 2414) / 20;
				m_pDisplay.loadMask(bgNum, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2610:
			case 2630:
			case 2650:
			case 2670:
			case 2690:
			case 2710:
			case 2730:
			case 2750: {
				int bgNum = (key - 2610) / 20;
				m_pDisplay.redrawCHA(bgNum);
				break;
			}
			case 2611:
			case 2631:
			case 2651:
			case 2671:
			case 2691:
			case 2711:
			case 2731:
			case 2751: {
				int chaNum = (key - 2611) / 20;
				m_pDisplay.loadPose(chaNum, GlobalMacro.ObjectToInt(value));
				// A pose change redraws at once, while a face change only loads.
				m_pDisplay.redrawCHA(chaNum);
				break;
			}
			case 2612:
			case 2632:
			case 2652:
			case 2672:
			case 2692:
			case 2712:
			case 2732:
			case 2752: {
				int chaNum = (key - 2612) / 20;
				m_pDisplay.loadFace(chaNum, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2613:
			case 2633:
			case 2653:
			case 2673:
			case 2693:
			case 2713:
			case 2733:
			case 2753: {

				int chaNum = (key - 2613) / 20;
				m_pDisplay.loadFace(chaNum, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2883: {
				m_pDisplay.setMoivePri(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2884: {
				m_pDisplay.setMoiveAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3270:
			case 3271: {
				m_pDisplay.drawCaptureLayer(false);
				break;
			}
				// / 特效层的优先顺序
			case 3272: {
				m_pDisplay.setSpecailEffectPRI(GlobalMacro.ObjectToInt(value));
				break;
			}
				// / 特效层的透明度
			case 3273: {
				m_pDisplay.setSpecailEffectAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3274: {
				m_pDisplay.setSpecailEffectSize(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3302: {
				m_pDisplay.setPhoneMode(GlobalMacro.ObjectToInt(value), true);
				break;
			}
			case 3312: {
				// The phone is redrawn with the current mode from variable 3302, and false passed
				// where 3302 itself passes true.
				m_pDisplay.setPhoneMode(GlobalMacro
						.ObjectToInt(getValueForVariable(3302)),
						false);
				break;
			}
			case 3313:
			case 3318: {
				m_pDisplay.setMailDispLine(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3334:
			case 3352: {
				m_pDisplay.setPhoneAttachAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3335: {
				m_pDisplay.setPhoneAttachPRI(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3336: {
				m_pDisplay.setPhoneAttachMode(PhoneAttachView.ATT_MODE_TEXT,
						GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3342: {
				m_pDisplay.setPhonePRI(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3351: {
				m_pDisplay.setPhoneMovieAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3353:
			case 3355: {
				m_pDisplay.setPhoneAttachMode(PhoneAttachView.ATT_MODE_CG,
						GlobalMacro.ObjectToInt(value));
				break;
			}
			default:
				break;
			}
		}

	}

	public void scriptFlagChanged(Object key, boolean value) {
		int keyInt = GlobalMacro.ObjectToInt(key);
		switch (keyInt) {
		/* 逗号显示命令 (TRUE ：显示,FALSE ：不显示 ) */
		case 1205: {
			// The flag means "show", so it is inverted for hideComma.
			m_pDisplay.hideComma(!value);
			break;
		}

		case 2400:
		case 2401:
		case 2402:
		case 2403:
		case 2404:
		case 2405:
		case 2406:
		case 2407: {
			// Flags 2400 to 2407 map to background slots 0 to 7.
			int bgNum = (keyInt - 2400);
			m_pDisplay.redrawBG(bgNum);
			break;
		}

		case 2410:
		case 2411:
		case 2412:
		case 2413:
		case 2414:
		case 2415:
		case 2416:
		case 2417: {

			// Flags 2410 to 2417 map to character slots 0 to 7.
			int chaNum = (keyInt - 2410);
			m_pDisplay.redrawCHA(chaNum);
			break;
		}

		/* 3D动画效果 */
		case 2470: {
			m_pDisplay.run3DEffect(value, 0);
			break;
		}

		case 2472: {
			if (value) {
				m_pDisplay.startSpecailEffect();
				break;
			}
			m_pDisplay.stopSpecailEffect();
			break;
		}

		case 2600: {
			m_pDisplay.openPhone(value);
			break;
		}

		// Flag 2604 stops vibration before redrawing; flag 2605 redraws first.
		case 2604: {
			if (!value) {
				stopVibration();
			}
			m_pDisplay.redrawDateView();
			break;
		}
		case 2605: {
			m_pDisplay.redrawDateView();
			if (!value) {
				stopVibration();
			}
			break;
		}

		case 2610: {
			m_pDisplay.changePhoneManualMode(value);
			break;
		}

			/*电话模式下自动运行脚本*/
		case 2611: {
			// The flag is cleared right after the run, so each switch to true triggers one run.
			if (value) {
				runScript();
				setOnlyFlag(2611, false);
			}
			break;
		}

			/*电话页面禁用与启用*/
		case 2612: {
            System.out.println("=========SF_Phone_Disable===========");
			m_pDisplay.disablePhoneTrigger(value);
			break;
		}

			/*本地时间的显示*/
		case 2616: {
			m_pDisplay.showDate(value);
			break;
		}
		case 2617: {
			m_pDisplay.redrawDateView();
			break;
		}

		/* 逗号显示类型命令 */
		case 2620: {
			m_pDisplay.changCommaType(value);
			break;
		}
		default:
			break;
		}
	}

	public String m_strProductID;

	public void initProductDatas() {

		for (int i = 0; i < 12; i++) {
			ProductData pData = new ProductData();
			pData.imgId = showImg[i];
			titleStr[i] = KDDirector.theApp.getString(titleIds[i]);
			pData.titleStr = titleStr[i];
			// A price of 0 leaves m_strPrice unset. Prices are truncated to whole numbers.
			if (prices[i] > 0) {
				pData.m_strPrice = String.valueOf((int) prices[i]);
			}

			m_arrProductData[i] = pData;
			// Index 0 uses the extract size, and every later index i reads gChapterPkgSize[i - 1].
			if (i == 0) {
				pData.fileSize = kdMacros.STR_MEMORY_SIZE(SteinsGateMain
						.calExtractSize());
			} else {
				pData.fileSize = kdMacros
						.STR_MEMORY_SIZE(GlobalMacro.gChapterPkgSize[i - 1]);
			}
		}

		MKStoreManager.sharedManager().initProductDatas();
	}

	public void serverConnect() {
		m_nConTime = 0;
		MKStoreManager.sharedManager().requestProductDatas();
	}

	public int getIndexProductID(String strProductID) {
		int i = 0;
		while (i < 12) {
			// Every entry must be non-null. The method returns -1 when no entry matches.
			if (g_arrProductList[i].equals(strProductID)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public int getBuyProduct() {

		// The result is the first product whose status is not 2, or 12 when all of them are 2.
		int nret = 12;
		for (int i = 0; i < 12; i++) {
			ProductData pData = m_arrProductData[i];
			if (pData.m_nBuyStatus != 2) {
				nret = i;
				break;
			}
		}
		return nret;
	}
	
	public boolean m_bFreeDownload = false;
	
	public void checkPurchase()
	{
		boolean bCheckPkgValid = false;
		// / 检查包描述文件是否有效
		bCheckPkgValid = m_resourcedownloader.checkPkg(0);
		if (bCheckPkgValid)
		{
			// Package 1 is checked only if package 0 passes; either failure leads to phase 8001
			// and message 11.
			bCheckPkgValid = m_resourcedownloader.checkPkg(1);
		}
		if (!bCheckPkgValid)
		{

			setGamePhase(8001);
			m_pDisplay.loadMessageView(11);
		}
	}
	public boolean m_bPauseScriptRunningForDownload = false;

	public boolean getBuyStatus(int index) {
		return true;
	}

	public void showMessage(int nType) {
	}

	public void buyProduct(int nIdx) {
	}

	public void downloadVoice(int nIdx) {
	}

	public void startDownLoad() {
	}

	public void writeDownLoad(Object pData) {
	}

	public void finishDownLoad() {
	}

	public boolean checkVoicePak(int nIdx) {
		// Example: nIdx 3 gives "voice03.pak". The pack counts only if it exists and its length
		// equals gResourceData[nIdx].
		File packFile = new File(kdMacros.USER_PATH + String.format("voice%02d.pak", nIdx));
		boolean bFlag = true;
		if (packFile != null && packFile.exists()) {
			long lSize = packFile.length();
			if (lSize != GlobalMacro.gResourceData[nIdx]) {
				bFlag = false;
			}
		} else {
			bFlag = false;
		}
		return bFlag;
	}

	private int[] showImg = { R.drawable.c0, R.drawable.c1, R.drawable.c2,
			R.drawable.c3, R.drawable.c4, R.drawable.c5, R.drawable.c6,
			R.drawable.c7, R.drawable.c8, R.drawable.c1, R.drawable.c10,
			R.drawable.c11 };

	private float[] prices = { 198f, 0f, 0f, 18f, 18f, 18f, 25f, 25f, 25f, 25f,
			25f, 25f };

	public boolean getAchievementInOffline(int index) {
		return true;
	}

	public void submitAchievement(int nNo) {

		boolean bFlag = GlobalMacro.ObjectToBoolean(m_database
				.getAchievementData(nNo, "Check"));
		// The new-achievement mark shows only the first time; the flag is set on every call.
		if (bFlag == false) {
			m_pDisplay.displayNewAchievementMark(GlobalMacro
					.toStringAny(m_database.getAchievementData(nNo,
							"Name")));
		}
		m_database.setAchievementFlag(nNo);

	}

	public boolean checkGCServer() {
		return true;
	}

	public int get5pbScoreFromServer() {
		int nRet = 0;

		return nRet;
	}

	public boolean set5pbScoreToServer(int nScore) {
		boolean nRet = true;
		return nRet;
	}

	public int getOwnScoreFromServer() {
		int nRet = 0;

		return nRet;
	}

	public boolean setOwnScoreToServer(int nScore, long lRank) {
		boolean nRet = true;
		return nRet;
	}

	public void ShowShopView(final int chaperPos) {
		// The view is built on the handler's thread as an 800 x 480 logical-size panel, converted
		// with lp2px and centred.
		handler.post(new Runnable() {
			public void run() {
				LayoutInflater inflater = (LayoutInflater) KDDirector.theApp
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				ShopActivity shopView = new ShopActivity(inflater, chaperPos);
				shopView.lnLayout.requestFocus();
				shopView.lnLayout.bringToFront();
				KDDirector.theApp.addContentView(shopView.lnLayout,
						new FrameLayout.LayoutParams(KDDirector
								.lp2px(800.0f, true), KDDirector.lp2px(
								480.0f, true), Gravity.CENTER));
			}
		});
	}

    public void ShowShopView() {
        ShowShopView(0);
    }

    public void HideShopView() {
    }
}
