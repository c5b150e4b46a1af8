/*
 * Shows a full-screen product pager for chapter packages, where the user can buy a package,
 * download it and unpack it, then either return to the product list or resume the game script. The
 * constructor inflates the layout and shows the engine's product array. Page 0 stands for all
 * chapters, and page p stands for chapter package p-1. onClick leads to showBuy and pay, which
 * report back through mMaopaokeHandler, or straight to downLoad. Progress comes in through
 * ShopDownloadUIHandler, and extraction results come in through handler. destroy must run before
 * the view is dropped, because it stops the downloader and clears both handlers.
 */
package com.zalrinia.steinsgate.modify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.baidu.R;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import com.cynerex.steinsgate.appstoreclass.ProductData;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.cynerex.steinsgate.gameclass.ResourceDownloader;
import com.cynerex.steinsgate.purchase.Consts;
import com.cynerex.steinsgate.purchase.HTTPUtils;
import com.cynerex.steinsgate.purchase.ResponseHandler;
import com.peltavel.downloader.impl.DownloadUIHandler;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

public class ShopActivity implements View.OnClickListener{
	/**
	 * These static flags are shared with the rest of the game and tell it that the shop view is
	 * open, or that a purchase is waiting on login.
	 */
	public static boolean isShowShop=false;
	public static boolean isOnResume=false;
	public static boolean isPay=false;
	
	private Context mContext;
	public FrameLayout lnLayout;
	private Button backBtn,unlockBtn;
	private TextView titleLabel,pageLabel,infoLabel,showPercent;
	private LinearLayout showProLayout;
	private ProgressBar progress;
	private CustomViewPager viewPager;
	private NavigationPageAdapter pagerAdapter;
	private ProductData[] products;
	private ProductData currentData; 
	private String adUrl="http://ads.example/steinsgate_android.php";
	private String reDownloadStr="此章节已下载完成，如有损坏请重新下载";
	private String showDowninfo="解锁游戏内容,下载";
	private String showDowninfo2="数据包";
	private String showExtractinfo="正在解压";
	private boolean downloadAll=false;;
	/**
	 * Stays -1 until the first download. After that it is the index into the chapter package
	 * tables that the downloader, the extractor and the progress text all use.
	 */
	private int downloadID=-1;
	/**
	 * This is the pager index of the product page shown. clickPos keeps the page where a download
	 * began, so that extractBack can return to it after ad mode has replaced the pager contents.
	 */
	private int currentPostion=0;
	private int clickPos=0;
	/**
	 * Written by the ad fetch thread and read by the UI thread, so the field is volatile.
	 */
	private volatile ProductData showAdsPro[]=null;
	private boolean isHaveDownTask=false;
	private int chapterPos=0; 

	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread. Case 1 comes from the ad rotation thread, case 3 from the ad
			// fetch thread, and the other cases come from the extractor, which receives this
			// handler in FILE_OK.
			switch (msg.what) {
			case 0:
				extractBack(true);
				break;
			case 1:
				if(viewPager!=null&&isShowAd){  
					if(currentIndex<maxCount){
						currentIndex++;
					}else{
						currentIndex=0;
					}
					viewPager.setCurrentItem(currentIndex);
				}
				break; 
			case 2:
				// After extraction, the .pkg archive for the finished package is deleted.
				File temp2=new File(kdMacros.USER_PATH+GlobalMacro.gChapterPkgFilename[downloadID]+".pkg");
				if(temp2.exists()){
					temp2.delete();
				}
				String max_download_chapter_no=((SteinsGateMain)KDDirector.theApp).mySharedPreferences.getString("MAX_DOWNLOADED_CHAPTER_NO","");
				// The highest downloaded package number is stored as a string preference. It is
				// written when no value exists yet or when downloadID is higher. For example, a
				// stored "2" with downloadID 4 becomes "4".
				if(max_download_chapter_no.equals("")||Integer.valueOf(max_download_chapter_no)<downloadID){
					((SteinsGateMain)KDDirector.theApp).editor.putString("MAX_DOWNLOADED_CHAPTER_NO", downloadID+"");
					((SteinsGateMain)KDDirector.theApp).editor.commit();
				}
				downOk();
				break;
			case 3:
				if(pagerAdapter!=null){
					pagerAdapter.setProducts(showAdsPro);
					pagerAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(0);
				}
				break;
			case 4:
				int proValue=(Integer)msg.obj;
				progress.setProgress(proValue);
				showPercent.setText(proValue+"%");
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * isShowAd keeps the rotation thread looping. currentIndex and maxCount are the rotation
	 * cursor and the length of the current ad array.
	 */
	private boolean isShowAd=false;
	private int currentIndex=0;
	private int maxCount=0;
	public ShopActivity(){
		
	}
	@SuppressLint("InflateParams")
	public ShopActivity(LayoutInflater inflater,int chaper){
		mContext=inflater.getContext();
		GameEngine.m_bIsPasueByShowView=true;
		isShowShop=true;
		TalkingDataGA.onResume((Activity)mContext);
		MKStoreManager.sharedManager().initProductDatas();
		products=SteinsGateMain.m_pEngine.m_arrProductData;
		lnLayout= (FrameLayout) inflater.inflate(R.layout.shop_layout,null); 
		backBtn=(Button) lnLayout.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		unlockBtn=(Button) lnLayout.findViewById(R.id.unlockBtn);
		unlockBtn.setOnClickListener(this);
		titleLabel=(TextView)lnLayout.findViewById(R.id.titlelabel);
		pageLabel=(TextView)lnLayout.findViewById(R.id.pagelabel);
		infoLabel=(TextView)lnLayout.findViewById(R.id.showPackageInfo);
		showPercent=(TextView) lnLayout.findViewById(R.id.showPercent);
		showProLayout=(LinearLayout)lnLayout.findViewById(R.id.showProLayout);
		progress=(ProgressBar)lnLayout.findViewById(R.id.progress);
		viewPager=(CustomViewPager) lnLayout.findViewById(R.id.viewpager);
		viewPager.setPagingEnabled(true);
		this.chapterPos=chaper;
		GameUtils.Log("chapterPos:"+chapterPos);
		if(chapterPos>0&&chapterPos<((products.length)-1)){
			currentPostion=chapterPos+1;
			viewPager.setPagingEnabled(false);
		}
		// products[0] only fills the labels until a page is selected. Moving to currentPostion
		// replaces them through onPageSelected.
		currentData=products[0];
		infoLabel.setText(showDowninfo+currentData.fileSize+showDowninfo2);
		titleLabel.setText(getTitle(currentData)); 
		showDownBtnStatus();
		pagerAdapter=new NavigationPageAdapter(mContext,products);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int position){
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageSelected(int position) {
				// In ad mode the page count and title come from the ad array, and the product
				// position and info text are left unchanged. This is why extractBack can restore
				// the product view from clickPos.
				int total=products.length;
				if(isShowAd){
					total=showAdsPro.length;
					if(position>=total){
						return;
					}
					currentData=showAdsPro[position];
				}else{
					currentData=products[position];
					currentPostion=position;
					infoLabel.setText(showDowninfo+currentData.fileSize+showDowninfo2);
				}
				
				titleLabel.setText(getTitle(currentData));
				pageLabel.setText((position+1)+"/"+total);
				showDownBtnStatus();
				if(position-1>0&&position-1<products.length){
					if(products[position-1].m_nBuyStatus!=2){
						unlockBtn.setVisibility(View.INVISIBLE);
					}else{
						unlockBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentPostion);
		
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("Shop", "进入解锁界面");
		TalkingDataGA.onEvent("Shop",map);
		mShopDownloadUIHandler=new ShopDownloadUIHandler((Activity)mContext);
	}
	public String getTitle(ProductData cData){
		// The price is appended only when m_strPrice is non-null. Otherwise the plain title is
		// returned.
		return cData.m_strPrice!=null?(cData.titleStr+"￥ "+cData.m_strPrice):cData.titleStr;
	}
	private void showDownBtnStatus(){
		// A buy status of 2 shows a download button, or a redownload button when the download
		// status is also 2. Any other buy status shows the unlock button.
		if(currentData.m_nBuyStatus==2){
			if(currentData.m_nDownLoadStatus==2){
				unlockBtn.setBackgroundResource(R.drawable.button_redownload);
				infoLabel.setText(reDownloadStr);
			}else{
				unlockBtn.setBackgroundResource(R.drawable.button_download);
			}
		}else{
			unlockBtn.setBackgroundResource(R.drawable.button_unlock);
		}
	}
	/**
	 * When the shop was opened for a specific chapter and noChapterJump is true, the shop closes
	 * and the engine rolls back one game phase before rerunning its script. Otherwise the view
	 * goes back to the product list on clickPos. Setting isShowAd to false also ends the rotation
	 * thread.
	 */
	public void extractBack(boolean noChapterJump){
		ResourceDownloader.isJump=false;
		if((chapterPos>0&&noChapterJump)){
			destroy();
			SteinsGateMain.m_pEngine.rollbackGamePhase();
			SteinsGateMain.m_pEngine.runScript();
		}else{
			isShowAd=false;
			currentData=products[clickPos];
			currentPostion=clickPos;	
			MKStoreManager.sharedManager().initProductDatas();
			unlockBtn.setVisibility(View.VISIBLE);
			showDownBtnStatus();
			showProLayout.setVisibility(View.INVISIBLE);
			pagerAdapter.setProducts(SteinsGateMain.m_pEngine.m_arrProductData);
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(clickPos);
			infoLabel.setText(showDowninfo+currentData.fileSize+showDowninfo2);
			titleLabel.setText(getTitle(currentData));
			
			viewPager.setPagingEnabled(true);
			if(chapterPos>0&&noChapterJump){
				viewPager.setPagingEnabled(false);
			}
		}
	}
	/**
	 * Only works while ad mode is off. Two built-in images appear at once, a background thread
	 * swaps in the fetched list when it arrives, and a second thread advances the page every five
	 * seconds until isShowAd turns false.
	 */
	public void ShowAds(){
		if(!isShowAd){
			new Thread(){
				@Override
				public void run() {
					String value=HTTPUtils.HTTPGet(adUrl);
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(value);
						// Each element of the "data" array must have "img" and "url" strings. A
						// missing key throws JSONException, which is only printed, so the built-in
						// images stay.
						JSONArray jsonArray=jsonObj.optJSONArray("data");
						int len=jsonArray.length();
						// filled before it is shown: the pager reads showAdsPro meanwhile
						ProductData[] ads=new ProductData[len];
						for (int i = 0; i < len; i++) {
							ads[i]=new ProductData();
							ads[i].imgUrl=jsonArray.getJSONObject(i).getString("img");
							ads[i].linkUrl=jsonArray.getJSONObject(i).getString("url");
							ads[i].titleStr=currentData.titleStr;
						}
						showAdsPro=ads;
						maxCount=showAdsPro.length;
						if(handler!=null){
							handler.sendEmptyMessage(3);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
			isShowAd=true; 
			showAdsPro=new ProductData[2];
			showAdsPro[0]=new ProductData();
			showAdsPro[0].imgId=R.drawable.c2;
			showAdsPro[0].titleStr=currentData.titleStr;
			showAdsPro[1]=new ProductData();
			showAdsPro[1].imgId=R.drawable.c3;
			showAdsPro[1].titleStr=currentData.titleStr;
			maxCount=showAdsPro.length;
			unlockBtn.setVisibility(View.INVISIBLE);
			pagerAdapter.setProducts(showAdsPro);
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(0);
			// Swiping stays locked during ads, so only the timer moves the pages.
			viewPager.setPagingEnabled(false);
			new Thread(){
				@Override
				public void run() {
					while(isShowAd){
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(handler!=null){
							handler.sendEmptyMessage(1);
						}
					}
				}
			}.start();
		}
	}
	/**
	 * Clears and nulls both handlers so that queued messages cannot reach released views. The
	 * rotation and fetch threads check handler for null before they post.
	 */
	private void destroy(){
		GameEngine.m_bIsPasueByShowView=false;
		isShowShop=false;
		lnLayout.removeAllViews();
		lnLayout=null;
		isShowAd=false;
		SteinsGateMain.m_pEngine.m_resourcedownloader.m_pNetManager.stop();
		SteinsGateMain.m_pEngine.m_resourcedownloader.m_pNetManager.cancelExtractShop();
		handler.removeCallbacksAndMessages(null);
		handler=null;
		mMaopaokeHandler.removeCallbacksAndMessages(null);
		mMaopaokeHandler=null;
		pagerAdapter=null;
		System.gc();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			destroy();
			ResourceDownloader.isJump=false;
			SteinsGateMain.m_pEngine.m_pDisplay.loadTitleView();
			break;
		case R.id.unlockBtn:
			// With buy status 2 the package downloads: page 0 fetches every package in turn, and
			// another page fetches one package. Any other status opens the purchase dialog.
			if(currentData.m_nBuyStatus==2){
				clickPos=currentPostion;
				if(currentPostion==0){
					downloadAll=true;
					downloadID=1;
					downLoad();
					ShowAds();
				}else{
					downloadAll=false; 
					
					// An already downloaded package is fetched again only after the user confirms
					// in a dialog.
					if(currentData.m_nDownLoadStatus==2){
						MeDialog mdialog=new MeDialog(mContext);
						mdialog.setOkStr("确定");
						mdialog.setContent(reDownloadStr);
						mdialog.setClickCallBack(new MeDialog.ClickCallBack() {
							@Override
							public void statusCallBack(boolean yes) { 
								if(yes){
									downLoad();
									ShowAds();
								}
							}
						});
						mdialog.show();
					}else{
						downLoad();
						ShowAds();
					}
				}
			}else{
				showBuy();
			}
			break;
		}
	}
	public void downLoad(){
		isHaveDownTask=true;
		unlockBtn.setVisibility(View.INVISIBLE);
		showProLayout.setVisibility(View.VISIBLE);
		progress.setProgress(0);
		// In all-packages mode downloadID is incremented before the request. For example, onClick
		// sets it to 1, so the first request is for package 2. On a single page it is
		// currentPostion-1.
		if(downloadAll){
			downloadID++;
		}else{
			downloadID=currentPostion-1;
		} 
		SteinsGateMain.m_pEngine.m_resourcedownloader.m_pNetManager.downLoad(downloadID,mShopDownloadUIHandler);//开始下载
	}
	public void showBuy(){
		String notice="确定要购入";
		final   MeDialog mdialog=new MeDialog(mContext);
		mdialog.setOkStr("确定");
		mdialog.setCancelStr("取消");
		// Page 0 asks about all chapters, and page p asks about chapter p-1.
		if(currentPostion==0){
			notice+="全章吗?";
		}else{
			notice+="第"+(currentPostion-1)+"章吗?";
		}
		mdialog.setContent(notice);
		mdialog.setClickCallBack(new MeDialog.ClickCallBack() {
			@Override
			public void statusCallBack(boolean yes) {
				if(yes){
					// Nothing happens while the main activity already shows a dialog. Otherwise
					// isPay marks a pending payment. A logged-in user pays at once through message
					// 4. Anyone else gets the queue cleared and the login flow started through
					// message 6.
					if(!((SteinsGateMain)mContext).dialogIsShowing()){
						isPay=true;
						if(SteinsGateMain.isLogin)
							mMaopaokeHandler.sendEmptyMessage(4);
						else{
							mMaopaokeHandler.removeCallbacksAndMessages(null);
							mMaopaokeHandler.sendEmptyMessage(6);
						}
					}
				}
			}
		});
		mdialog.show();
	}
	/**
	 * Receives login and payment results from the main activity. Message 4 marks the user as
	 * logged in and starts a pending payment. Message 2 records the purchase and then starts the
	 * same download flow as onClick.
	 */
	private Handler mMaopaokeHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 0:
				Log.e("ShopActivity", "获取渠道成功");
				break;
			case 1:
				Log.e("ShopActivity", "获取渠道失败");
				break;
			case 2:
				TDGAVirtualCurrency.onChargeSuccess(SteinsGateMain.orderId);
				HashMap<String, Object> map2=new HashMap<String, Object>();
				map2.put("Shop", "支付成功");
				TalkingDataGA.onEvent("Shop",map2);
				Log.e("ShopActivity", "支付成功");
				long purchaseTime = new Date().getTime();
				String orderId = GameUtils.getOutTradeNo();
				// The purchase is recorded for the product at currentPostion with a newly
				// generated trade number and the current time.
				ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, 
						SteinsGateMain.m_pEngine.g_arrProductList[currentPostion], orderId, purchaseTime,"1");
				if(currentPostion==0){
					downloadAll=true; 
					downloadID=1;
					downLoad();
					ShowAds();
				}else{
					downloadAll=false; 
					ShowAds();
					downLoad();
				}
				break;
			case 3:
				HashMap<String, Object> map=new HashMap<String, Object>();
				map.put("Shop", "支付失败");
				TalkingDataGA.onEvent("Shop",map);
				Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
				Log.e("ShopActivity", "失败"); 
				break;
			case 4:
				SteinsGateMain activity=((SteinsGateMain)mContext);
				activity.isLogin=true;
				if(isPay){
					isPay=false;
					pay(currentData.titleStr,currentData.m_strPrice,currentData.m_strTitle);
				}
				break;
			case 5:
				Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				if(((SteinsGateMain)mContext).pJumpDialog != null && ((SteinsGateMain)mContext).pJumpDialog.isShowing()){
					((SteinsGateMain)mContext).pJumpDialog.dismiss();
				}
				((SteinsGateMain)mContext).LoginByBaidu(mMaopaokeHandler);
				break;
			} 
		}
	}; 
	private void pay(String subject, String price,String info) {
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("pay", "支付");
		TalkingDataGA.onEvent("Shop",map);
		((SteinsGateMain)mContext).PayByBaidu(subject,price,mMaopaokeHandler); //开启支付页面
		// The price string must parse as an integer, or parseInt throws after the payment page has
		// already opened.
		TDGAVirtualCurrency.onChargeRequest(SteinsGateMain.orderId,subject, Integer.parseInt(price), "CNY",Integer.parseInt(price), BaseApplication.channel);
	}
	private ShopDownloadUIHandler mShopDownloadUIHandler=null;
	public void fileError(){
		MeDialog mdialog=new MeDialog(mContext);
		mdialog.setClickCallBack(new MeDialog.ClickCallBack() {
			@Override
			public void statusCallBack(boolean yes) {
				if(yes){
					// On retry in all-packages mode the id is stepped back so that the increment
					// in downLoad lands on the same package again, for example 4 to 3 and back to
					// 4. Declining returns to the product list through extractBack(false).
					downloadID=downloadAll?(downloadID-1):downloadID;
					downLoad();
				}else{
					extractBack(false);
				}
			}
		});
		mdialog.show();
	}
	public void downOk(){
		boolean keepdownload=false;
		if(downloadAll){
			// All-packages mode keeps chaining while downloadID is below the last table index. For
			// example, with 6 package sizes it continues until package 5 is done. Then it shows
			// the completion dialog once.
			if(downloadID<GlobalMacro.gChapterPkgSize.length-1){
				keepdownload=true;
			}else{
				downloadAll=false;
			}
		}
		if(keepdownload){
			downLoad();
		}else{
			MeDialog mdialog=new MeDialog(mContext);
			mdialog.setOkStr("确定");
			mdialog.setContent(currentData.titleStr+" 下载完成");
			mdialog.setCancelStr(null);
			mdialog.setClickCallBack(new MeDialog.ClickCallBack() {
				@Override
				public void statusCallBack(boolean yes) {
					if(yes){
						extractBack(true);
					}
				}
			});
			mdialog.show();
		}
	}
	class ShopDownloadUIHandler extends DownloadUIHandler{

		public ShopDownloadUIHandler(Activity mContext) {
			super(mContext);
		}
		public void handleMessage(Message msg) 
		{ 
			String tPercent;
			switch(msg.what)
			{
			// Runs on the UI thread and updates the info label, progress bar and byte counter for
			// the current downloadID.
			case LOAD_START: // download started
				System.out.println("开始下载");
				infoLabel.setText("正在下载文件 "+currentData.titleStr);
				break;
				
			case LOAD_OK: // download finished
		        GameUtils.Log("LOAD_OK");
		        infoLabel.setText("正在验证文件 "+currentData.titleStr);
		        break;
		        
			case LOAD_FAIL:
				fileError();
				break;
		        
			// A verified file starts extraction for downloadID, which reports back to the outer
			// handler.
			case FILE_OK: // file verified
				isHaveDownTask=false;
				// no extraction while the engine is in download phase 2005
				if(SteinsGateMain.m_pEngine.m_nDownloadPhase!=2005)
				{
					infoLabel.setText(showExtractinfo+currentData.titleStr);
					SteinsGateMain.m_pEngine.m_resourcedownloader.m_pNetManager.startExtract(downloadID,ShopActivity.this.handler);
	                GameUtils.Log("FILE_OK"+downloadID);
				}
				break;
		        
			case FILE_FAIL: // file verification failed
				GameUtils.Log(" DownloadUIHandler.FILE_FAIL");
				isHaveDownTask=false;
		        GameUtils.Log("FILE_FAIL");
		        fileError();
				break;
			case LOAD_PROCESSING: // progress update, msg.obj holds the percentage
				int p=Integer.parseInt(msg.obj.toString());
				progress.setProgress((p));
				// Bytes are estimated from the package size and the percentage. For example, a
				// size of 200 MB at 25 shows 50 MB / 200 MB.
				tPercent=kdMacros.STR_MEMORY_SIZE((long) (GlobalMacro.gChapterPkgSize[downloadID]*(p/100.0f)))+" / "+kdMacros.STR_MEMORY_SIZE(GlobalMacro.gChapterPkgSize[downloadID]);
				showPercent.setText(tPercent);
				GameUtils.Log("DownloadUIHandler:"+tPercent);
				break;
			}
		}
	}
}
