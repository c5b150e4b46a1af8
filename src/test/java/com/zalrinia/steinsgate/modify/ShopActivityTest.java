/*
 * Runs the shop and store purchase flows end to end under Robolectric. PaymentService's login and
 * pay answers are fixed per test, and a local ShopServer serves the ads folder and records
 * purchase reports. title() brings every test to the main menu and leaves server and app in
 * fields. stop() must then close the shop, reset the answers, stop both and clear the property,
 * because these live on in static or JVM-wide state between tests. The Activity shop is driven
 * through its views and unlock(). The in-engine store is driven through screen taps and checks of
 * the engine's phase, display children and product data.
 */
package com.zalrinia.steinsgate.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.interfaceclass.MessageView;
import com.cynerex.steinsgate.interfaceclass.StoreView;
import com.zalrinia.steinsgate.Launcher;
import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.baidu.R;
import com.zalrinia.steinsgate.service.PaymentService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kd.layers.KDTextLabel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopActivityTest {
	/**
	 * Set by title(), which every test must call first: stop() uses server and app without a null
	 * check.
	 */
	ShopServer server;
	/**
	 * The launched SteinsGateMain; app.get() is the Activity whose views the shop tests look up by
	 * R.id.
	 */
	ActivityController<SteinsGateMain> app;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts the ads/report server on ads and the program, with the payment service's answers,
	 * up to the title's main menu.
	 */
	GameEngine title(File ads, boolean login, boolean pay) throws Exception {
		// The answers are static and hold until changed: unpaidChapterStaysLocked switches them
		// midway, and stop() sets both back to false.
		PaymentService.setAnswersForTest(login, pay);
		server = new ShopServer(ads);
		// start(0) takes any free port and returns the one bound; the base URL built from it is
		// set before the app is started.
		System.setProperty("shop.http.base", "http://127.0.0.1:" + server.start(0));
		app = Launcher.start();
		GameEngine engine = SteinsGateMain.m_pEngine;
		// Phase 1 is the title waiting for a touch; waitFor polls the condition until it holds.
		Launcher.waitFor(() -> engine.getGamePhase() == 1);
		Launcher.tap(400, 240);
		Launcher.frames(30);
		// Only a first start reaches phase 8001, the question whether to download the first
		// chapters; answering no there lets every test continue from the same main menu.
		if (engine.getGamePhase() == 8001)
			Launcher.tap(490, 307); // no download now
		Launcher.frames(20);
		return engine;
	}

	@After
	public void stop() {
		// findViewById gives null when the shop layout is not shown, as in the in-engine store
		// tests, so back is clicked only while the shop is open.
		View back = app.get().findViewById(R.id.backBtn);
		if (back != null)
			back.performClick(); // the shop closes and clears its flags
		PaymentService.setAnswersForTest(false, false);
		app.pause().stop().destroy();
		server.stop();
		System.clearProperty("shop.http.base");
	}

	/** On the shop's page, presses unlock (or download) and confirms in the dialog. */
	void unlock(int page) throws Exception {
		((ViewPager) app.get().findViewById(R.id.viewpager)).setCurrentItem(page);
		Launcher.frames(30);
		app.get().findViewById(R.id.unlockBtn).performClick();
		Launcher.frames(5);
		// The confirm button is found by its text in the latest dialog's view tree; if it is
		// absent, find returns null and the click throws, failing the test.
		View ok = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		ok.performClick();
		Launcher.frames(10);
	}

	/**
	 * Depth-first search for the first TextView whose text equals text exactly; Buttons match too,
	 * since Button extends TextView. A ViewGroup's children are searched in index order, and null
	 * means nothing matched.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** From the title's START / SHOP; unlocking without login or payment leaves it locked. */
	@Test
	public void unpaidChapterStaysLocked() throws Exception {
		// With the stubs/ads folder given to the server, the shop shows 12 pages, as checked
		// below.
		GameEngine engine = title(new File("stubs/ads"), false, false);
		Launcher.tap(700, 87);
		Launcher.frames(20);
		Launcher.tap(700, 147);
		Launcher.frames(20);
		assertEquals("全章节合集￥ 198", ((TextView) app.get().findViewById(R.id.titlelabel)).getText().toString());
		assertEquals(12, ((ViewPager) app.get().findViewById(R.id.viewpager)).getAdapter().getCount());

		// Page 3 is the product checked afterwards as m_arrProductData[3] and steins_chapter_2.
		unlock(3);
		// With login refused, the latest toast is the login failure. After login is allowed, the
		// same press ends at the payment failure instead.
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		PaymentService.setAnswersForTest(true, false);
		unlock(3);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		Launcher.frames(20);
		// Neither the engine's buy status nor MKStoreManager records a purchase, and the server
		// received no report.
		assertEquals(0, engine.m_arrProductData[3].m_nBuyStatus);
		assertFalse(MKStoreManager.isFeaturePurchased("steins_chapter_2"));
		assertTrue(server.reports().isEmpty());
	}

	/** Paid, the chapter is recorded and reported to the purchase server, and its download starts. */
	@Test
	public void paidChapterUnlocksAndIsReported() throws Exception {
		GameEngine engine = title(new File("stubs/ads"), true, true);
		// ShowShopView() opens the shop directly, without the title taps of
		// unpaidChapterStaysLocked.
		engine.ShowShopView();
		Launcher.frames(10);
		unlock(3);
		// Waits until the server holds at least one report, then checks that exactly one came.
		Launcher.waitFor(() -> !server.reports().isEmpty());
		assertEquals(1, server.reports().size());
		Map<String, String> report = server.reports().get(0);
		assertEquals("steins_chapter_2", report.get("productid"));
		assertEquals("0", report.get("purchasestate"));
		assertTrue(MKStoreManager.isFeaturePurchased("steins_chapter_2"));
		// showProLayout becoming visible is what this test takes as the chapter's download having
		// started.
		assertEquals(View.VISIBLE, app.get().findViewById(R.id.showProLayout).getVisibility());
	}

	/**
	 * The all-chapters pack with more ads than the shop has pages: the last ad page shows, and the
	 * download ends with a notice after the last chapter's package.
	 */
	@Test
	public void downloadAllWithManyAdsEndsAfterTheLastChapter() throws Exception {
		// Fourteen copies of one ad image, named ad01.png to ad14.png by %02d, give two more ads
		// than the 12 pages the shop has with stubs/ads.
		File ads = tmp.newFolder("ads");
		for (int i = 1; i <= 14; i++)
			Files.copy(new File("stubs/ads/ad1.png").toPath(), new File(ads, String.format("ad%02d.png", i)).toPath());
		GameEngine engine = title(ads, true, true);
		engine.ShowShopView();
		Launcher.frames(10);
		// Page 0 is the all-chapters pack; after its unlock the pager grows to 14 pages, one per
		// ad, which waitFor polls for.
		unlock(0);
		ViewPager pager = (ViewPager) app.get().findViewById(R.id.viewpager);
		Launcher.waitFor(() -> pager.getAdapter().getCount() == 14);
		pager.setCurrentItem(13);
		// The page label counts from 1, so item 13 shows 14/14.
		assertEquals("14/14", ((TextView) app.get().findViewById(R.id.pagelabel)).getText().toString());
		// the packages of chapters 2 to 10 come in, each ending in downOk
		ShopActivity shop = (ShopActivity) Shadows.shadowOf((View) app.get().findViewById(R.id.backBtn)).getOnClickListener();
		// Nine calls, one per chapter package from 2 to 10; after the ninth, the completion dialog
		// with the pack's name is expected.
		for (int chapter = 2; chapter <= 10; chapter++)
			shop.downOk();
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "全章节合集 下载完成") != null);
	}

	/**
	 * The title's store button connects and opens the in-engine store with the packs; a pack not
	 * bought asks to buy it, and unpaid it stays locked while the store asks to try again.
	 */
	@Test
	public void storeFromTitleKeepsUnpaidPackLocked() throws Exception {
		GameEngine engine = title(new File("stubs/ads"), false, false);
		// 58, 338 is the title's STORE button; the 60 frames cover connecting and opening the
		// store.
		Launcher.tap(58, 338); // STORE
		Launcher.frames(60);
		// The open store is phase 1004 with a StoreView at display child 0x3300;
		// storeOfflineAsksToRetry expects 1003 and no 0x3300 instead.
		assertEquals(1004, engine.getGamePhase());
		StoreView store = (StoreView) engine.m_pDisplay.getChild(0x3300);
		// The label at TITLE_TOP + 3 belongs to pack 3, the same product as the shop's page 3.
		assertEquals("第2章", ((KDTextLabel) store.getChild(StoreView.TITLE_TOP + 3)).getString());
		Launcher.tap(210, 272); // pack 3
		Launcher.frames(30);
		// The MessageView at 0x3400 is type 5 for the buy question. After yes with payment refused
		// it is type 8 and the phase is 1006. After no, the message is removed and the phase is
		// back to 1004.
		assertEquals(5, ((MessageView) engine.m_pDisplay.getChild(0x3400)).m_nType);
		Launcher.tap(310, 307); // yes: the payment service is asked
		Launcher.frames(60);
		assertEquals(1006, engine.getGamePhase());
		assertEquals(8, ((MessageView) engine.m_pDisplay.getChild(0x3400)).m_nType);
		// Buy status stays 0 when the pack is unpaid; storePaidPackUnlocks expects 2 once it is
		// paid.
		assertEquals(0, engine.m_arrProductData[3].m_nBuyStatus);
		Launcher.tap(490, 307); // no
		Launcher.frames(30);
		assertNull(engine.m_pDisplay.getChild(0x3400));
		assertEquals(1004, engine.getGamePhase());
	}

	/** Paid (set by the test), the store's purchase is recorded and the pack unlocks. */
	@Test
	public void storePaidPackUnlocks() throws Exception {
		GameEngine engine = title(new File("stubs/ads"), true, true);
		Launcher.tap(58, 338); // STORE
		Launcher.frames(60);
		Launcher.tap(210, 272); // pack 3
		Launcher.frames(30);
		Launcher.tap(310, 307); // yes
		Launcher.frames(60);
		// These are the same taps as in storeFromTitleKeepsUnpaidPackLocked, but with login and
		// payment allowed the store reaches phase 1007 instead of 1006.
		assertEquals(1007, engine.getGamePhase());
		assertEquals(2, engine.m_arrProductData[3].m_nBuyStatus);
		assertTrue(MKStoreManager.isFeaturePurchased("steins_chapter_2"));
	}

	/** Offline, the store's connection asks to try again instead of opening the store. */
	@Test
	public void storeOfflineAsksToRetry() throws Exception {
		GameEngine engine = title(new File("stubs/ads"), false, false);
		// Robolectric's ConnectivityManager then reports no active network.
		Shadows.shadowOf((ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Launcher.tap(58, 338); // STORE
		Launcher.frames(60);
		assertEquals(1003, engine.getGamePhase());
		// The store answers with a type 2 message, and no store node is added at 0x3300.
		assertEquals(2, ((MessageView) engine.m_pDisplay.getChild(0x3400)).m_nType);
		assertNull(engine.m_pDisplay.getChild(0x3300));
	}
}
