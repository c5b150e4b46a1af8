package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.baidu.R;
import com.cynerex.steinsgate.interfaceclass.MovieView;
import com.cynerex.steinsgate.interfaceclass.PreviewView;
import com.cynerex.steinsgate.opengl.DDOpenglView;
import com.cynerex.steinsgate.opengl.MatrixPaletteRenderer;
import com.cynerex.steinsgate.util.Font;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.types.CGPoint;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {

	public SteinsGateMain m_pGameMain = null;

	public Vector<Object> m_arrGamePhase;
	public Vector<Object> m_arrHisMess;

	public GameDatabase m_database;
	public ScriptParser m_pScriptParser;

	public GlobalMacro.BGMDATA m_sndBGM = new GlobalMacro.BGMDATA();
	public GlobalMacro.SEDATA m_sndEFF[] = new GlobalMacro.SEDATA[3];
	public GlobalMacro.VOCDATA m_sndVOC = new GlobalMacro.VOCDATA();
	public boolean m_bIsPlayVoc;

	public boolean m_bSuspend = false;
	public RepeatableVideoView m_movPlayer;
	public GameView m_pDisplay;
	public AbsoluteLayout m_phoneweblayout;
	public String m_strWebUrl;
	public WebView m_webView;
	public Font m_fnSmallFont;
	public Font m_fnLargeFont;
	public Font m_fnMesFont;
	public double m_nFadeTime;
	public boolean m_bQuickRead;
	public int m_nMarkAct;
	public int m_nReadMode;
	public int m_nCurrSlot;
	public int m_nPreNewSlot;
	public int m_nTextX;
	public int m_nTextY;
	public boolean m_bText_fl;
	public int m_nActor;
	public int m_nAcVoice;
	public boolean m_bReqPurchase;

	public MESDATA m_stMess = new MESDATA();
	public String m_strName;
	public boolean m_bUpdatePage;
	public boolean m_bStartLine;
	public boolean m_bVoiceRequest;

	public String g_arrProductList[] = new String[12];
	public long m_lAchieveFlag;

	public int m_isViewBackuped = 0;
	public int m_isViewBackuped_3D = 0;
	public int m_initCount = 0;

	/**
	 * if opened, set it to true, else set it to false.
	 */
	public boolean m_OpenWebView = false;

	//// ----------------- functions ---------------------

	public GameEngine(SteinsGateMain pGameMain) {
		m_pGameMain = pGameMain;
		// Both counts are taken from the array lengths once, at construction.
		m_safeScriptCount = m_safeScripts.length;
		m_halfSafeScriptCount = m_halfSafeScripts.length;
		m_resourcedownloader = new ResourceDownloader(this);
	}

	public boolean FLAG(int flag) {
		return getFlag(flag);
	}

	public void SET_FLAG(int flagNum, boolean flag) {
		setFlagWithKey(flagNum, flag);
	}

	public Object VAR_INT_VALUE(int var, int interval, int index) {
		// The slot is var + index * interval. For example, var 100, interval 5 and index 2 read
		// variable 110, and with interval 0 every index reads var itself.
		return getValueForVariable(var + index * interval);
	}

	public Object VAR_STRING_VALUE(int var, int interval, int index) {
		return getValueForVariable(var + index * interval);
	}

	public void SET_VAR_INT_VALUE(int var, int interval, int index, int val) {
		setValueForVarWithIndex(var + index * interval, val);
	}

	public void SET_VAR_STRING_VALUE(int var, int interval, int index, String val) {
		setStringValueForVarWithIndex(var + index * interval, val);
	}

	 public String[] m_halfSafeScripts = {"add", "assign", "assign1", "assign2", "resetFlag", "setFlag", "sub"};
	 public int m_safeScriptCount = 0;
	 public int m_halfSafeScriptCount = 0;
	 public boolean m_bScriptRunDisable;
	 
	 // Blocks script execution until the movie player has started (or is gone).
	 class waitUntilMoviePlaying implements Runnable {

		@Override
		public void run() {
			// This is set before polling so scripts stay blocked until the loop sees the player
			// start or go null. The check repeats every 100 ms.
			m_bScriptRunDisable = true;
			while(m_bScriptRunDisable)
			{
				try {
					synchronized (this) {
						if(m_movPlayer == null || m_movPlayer.isPlaying()) {
							m_bScriptRunDisable = false;
							break;
						}
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// This clears flag 1236, which the movie branch of the handler sets just before adding
			// the player view.
			setFlag(1236, false);
		}	 
		 
	 }

	 Handler handler = new Handler()   
     {   
         @Override  
         public void handleMessage(Message msg)   
         { 
        	try{
            // Message codes are 0 and 1 to start and end a movie, 2 and 3 to open and close the
            // web view, 10 and 11 for the small web layout, 12 and 13 for the waiting spinner, 14
            // and 15 for the 3D effect, 16 to detach the player, and 100 for the BGM seek
            // callback. Any exception inside a branch is caught below and dropped, so the rest of
            // that branch is skipped.
            if (msg.what == 0) {
            	
				HashMap<String, Object> param = (HashMap<String, Object>)msg.obj;
				String movieName = GlobalMacro.toStringAny(param.get("movieName"));
				GlobalMacro.ObjectToBoolean(param.get("bFade"));
				int _layer = GlobalMacro.ObjectToInt(param.get("_layer"));
				int _repeat = GlobalMacro.ObjectToInt(param.get("_repeat"));
				GlobalMacro.ObjectToBoolean(param.get("_miniSize"));
				// All sound stops while a movie plays, and message 1 resumes it.
				stopAllSound();
				
				String path = kdMacros.USER_PATH + "movies1/" + movieName+".mp4";
				
				// Any previous player is stopped and detached before a new one is built. The field
				// is replaced below in either case.
				if(m_movPlayer != null){
					if(m_movPlayer.isPlaying())
					   m_movPlayer.stopPlayback();
					
					if(m_movPlayer.getParent()!=null)
					{
					   ((ViewGroup) m_movPlayer.getParent()).removeView(m_movPlayer);		  
					   m_movPlayer = null;
					}
				}
				
				m_movPlayer = new RepeatableVideoView(KDDirector.theApp, GameEngine.this);
				m_movPlayer.setVideoPath(path);
				
				m_movPlayer.setKeepScreenOn(true);
				m_movPlayer.setBackgroundColor(0x00000000);
				m_movPlayer.requestFocus();
				
				m_movPlayer.repeatMode = _repeat;
				
				int gamePhase = getGamePhase();
				// Movie controls are added only in phases 15, 16 and 29, and never for movies
				// whose name starts with "TL".
				if(!movieName.startsWith("TL") && (gamePhase == 16 || gamePhase == 15 || gamePhase == 29)){
					m_pDisplay.addMovieControl();
				}
				
				// This is set before the player view is added, and waitUntilMoviePlaying clears it
				// once playback starts.
				setFlag(1236, true);
				KDDirector.theApp.addContentView(m_movPlayer, 
					   new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), Gravity.CENTER));
                
				m_movPlayer.setTag(_layer);
				m_movPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (m_movPlayer != null) {
							myMovieFinishedCallback();
						}
					}
				});
				
				m_movPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						// A repeatMode of 1 loops playback, and any other value leaves looping
						// off.
						if(m_movPlayer.repeatMode == 1)
							mp.setLooping(true);
						mp.start();
					}
				});
				
				m_movPlayer.start();
				
				m_database.setMovieFlag(movieName);
				
				m_movPlayer.setTag(gamePhase);
				setFlag(1823, true);
				m_isViewBackuped = 0;
				
				// In game phase 15 the movie starts without blocking scripts. Every other phase
				// waits on a background thread until playback begins.
				if (getGamePhase() != 15)
				{
					m_bScriptRunDisable = true;
					Runnable waitPlaying = new waitUntilMoviePlaying();
					new Thread(waitPlaying).start();
				}
				
				kdMacros.KDLOG("SteinsGate", "playMovie"); 
               
            } else  if (msg.what == 1) {
				if(m_movPlayer == null){
					resumeAllSound();
					setVarForKey(507, new Vector<Object>());
					kdMacros.KDLOGERROR("SteinsGate", "endMovie");
				}else{
					m_pDisplay.removeMovieControl();
					
					// The player is destroyed here only while it is still playing. Var 507 is
					// reset to an empty list in both branches.
					if(m_movPlayer.isPlaying()){
						m_movPlayer.stopPlayback();
						destroyMoviePlayer();
					}
					resumeAllSound();
					setVarForKey(507, new Vector<Object>());
					kdMacros.KDLOGERROR("SteinsGate", "endMovie");
				}
			} else if (msg.what == 2) {
				String infService = Context.LAYOUT_INFLATER_SERVICE;
		        LayoutInflater inflater = (LayoutInflater) KDDirector.theApp.getSystemService(infService);
		        FrameLayout lnLayout = (FrameLayout)inflater.inflate(R.layout.webview, null);
			    
		        m_webView = (WebView) lnLayout.findViewById(R.id.webview);
		        m_webView.setWebViewClient(new WebViewClient());
		        WebSettings webSettings = m_webView.getSettings();
		        webSettings.setJavaScriptEnabled(true);

		        m_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		        m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		        m_webView.loadUrl(m_strWebUrl);
		        
		        Button closebtn = (Button)lnLayout.findViewById(R.id.closebtn);
		        closebtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeWebView();
						
					}
				});            
		        closebtn.setText("");
		        
		        m_OpenWebView = true;
				KDDirector.theApp.addContentView(lnLayout, 
						   new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), Gravity.CENTER));
			} else if (msg.what == 3) {
            	if(m_webView != null){
            		
            		m_webView.clearHistory();
            		m_webView.clearCache(true); 
            		m_webView.clearView();
            		m_webView.clearFormData();
					((ViewGroup)m_webView.getParent().getParent()).removeView((View)(m_webView.getParent()));
					m_webView = null;
					
					m_OpenWebView = false;
					
					rollbackGamePhase();
						
					// m_initCount decides what follows closing the page: 1 blinks preview child
					// 512, and 2 reloads the title while in phase 1.
					if (m_initCount == 1)
					{
						PreviewView vwPreview = (PreviewView)m_pDisplay.getChild(512);
						if (vwPreview != null)
							vwPreview.blinkTouch();
					}
					else if (m_initCount == 2 && getGamePhase() == 1)
					{
						m_pDisplay.loadTitleView();
					}
            	}
			} else if (msg.what == 6 || msg.what == 7) {
				// no action for these messages
			} else if (msg.what == 10) {
				RotateLayout backGround = new RotateLayout(KDDirector.theApp.getBaseContext());
				// This local webview is separate from the field m_webView, so message 3 never
				// closes it. Message 11 removes its layout.
				WebView m_webView = new WebView(KDDirector.theApp.getBaseContext());   
				m_webView.setWebViewClient(new WebViewClient());  
				m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				m_webView.loadUrl("http://promo-site.example");  

				backGround.setBackgroundColor(0x00000000);
				backGround.addView(m_webView);
				
				CGPoint point = (CGPoint) msg.obj;
				
				m_phoneweblayout = new AbsoluteLayout(KDDirector.theApp.getBaseContext());
				// arg1 gives both the width and the height, and obj must be a CGPoint holding the
				// top-left position.
				m_phoneweblayout.addView(backGround, new AbsoluteLayout.LayoutParams(msg.arg1, msg.arg1, (int) point.x, (int) point.y));
				KDDirector.theApp.addContentView(m_phoneweblayout, 
											 new FrameLayout.LayoutParams(600, 600));
			} else if (msg.what == 11) {
				if (m_phoneweblayout != null){
					((ViewGroup) m_phoneweblayout.getParent()).removeView(m_phoneweblayout);
					m_phoneweblayout = null;
				}
			} else if (msg.what == 12) {
				String infService = Context.LAYOUT_INFLATER_SERVICE;
		        LayoutInflater inflater = (LayoutInflater) KDDirector.theApp.getSystemService(infService);
		        m_pDisplay.m_waitingLayout = (FrameLayout)inflater.inflate(R.layout.waitting, null);
		        m_pDisplay.m_waitingView = (ImageView)m_pDisplay.m_waitingLayout.findViewById(R.id.waittingView);
		        m_pDisplay.m_waitingLayout.setBackgroundColor(0xff000000);
		        
		        TextView msgTxt=(TextView)m_pDisplay.m_waitingLayout.findViewById(R.id.msgTxt);
			    msgTxt.setText(msg.getData().getString("WAITTING_MESSAGE"));
		        
				KDDirector.theApp.addContentView(m_pDisplay.m_waitingLayout,
						   new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), Gravity.CENTER));
				
				// The animation is built once and then reused. One full turn takes 1000 ms,
				// repeating without end at a constant rate.
				if (m_pDisplay.m_rotateani == null)
					m_pDisplay.m_rotateani = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
						    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

				m_pDisplay.m_rotateani.reset();
				m_pDisplay.m_rotateani.setDuration(1000);
				m_pDisplay.m_rotateani.setRepeatCount(RotateAnimation.INFINITE); 
				m_pDisplay.m_rotateani.setInterpolator(new LinearInterpolator());
				
				m_pDisplay.m_waitingView.startAnimation(m_pDisplay.m_rotateani);
			} else if (msg.what == 13) {
				((ViewGroup) m_pDisplay.m_waitingLayout.getParent()).removeView(m_pDisplay.m_waitingLayout);
				m_pDisplay.m_waitingView = null;
				m_pDisplay.m_waitingLayout = null;
			} else if (msg.what == 14) {
				// Any earlier 3D effect view is removed first so that only one stays attached.
				if (m_pDisplay.m_vw3DEffect != null) {
					((ViewGroup) m_pDisplay.m_vw3DEffect.getParent()).removeView(m_pDisplay.m_vw3DEffect);
					m_pDisplay.m_vw3DEffect = null;
				}

				m_isViewBackuped_3D = 0;

				int nEffectPri;
				// Interval and index are 0, so this reads variable 3170 directly, and the value
				// becomes the view tag.
				nEffectPri = GlobalMacro.ObjectToInt(VAR_INT_VALUE(3170, 0, 0));
				DDOpenglView effectView = new DDOpenglView(KDDirector.theApp);
				effectView.setTag(nEffectPri);
				effectView.setRenderer(new MatrixPaletteRenderer(KDDirector.theApp, (Bitmap) msg.obj));

				m_pDisplay.m_vw3DEffect = effectView;

				KDDirector.theApp.addContentView(m_pDisplay.m_vw3DEffect,
						 						new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), 
						 						Gravity.CENTER));				
			} else if (msg.what == 15) {
				if (m_pDisplay.m_vw3DEffect != null) {
					((ViewGroup) m_pDisplay.m_vw3DEffect.getParent()).removeView(m_pDisplay.m_vw3DEffect);
					m_pDisplay.m_vw3DEffect = null;
				}
			} else if (msg.what == 100) {
				runBGMSeekCallback();
			} else if (msg.what == 16) {
            	// The player is detached without being stopped, and movie view 8448 is marked as
            	// no longer playing.
            	if(m_movPlayer != null){
            		if(m_movPlayer.getParent()!=null) {
						((ViewGroup) m_movPlayer.getParent()).removeView(m_movPlayer);
						m_movPlayer = null;
						MovieView vwMovie = (MovieView) m_pDisplay.getChild(8448);
						if(vwMovie != null)
							vwMovie.isMoviePlaying = false;
            		}
				}
			}
        	} catch (Exception e) {
        		
        	}
        }   
     };   
	
    private int[] showImg = { 
			R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3,
			R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7,
			R.drawable.c8, R.drawable.c1, R.drawable.c10, R.drawable.c11 };
	public int[] titleIds = {R.string.shop_product_label1, R.string.shop_product_label2, R.string.shop_product_label3, 
			R.string.shop_product_label4, R.string.shop_product_label5,                R.string.shop_product_label6,
							 R.string.shop_product_label7,R.string.shop_product_label8, R.string.shop_product_label9, 
			R.string.shop_product_label10,R.string.shop_product_label11, 		     R.string.shop_product_label12};

	private float[] prices = {198f, 0f, 0f, 18f, 18f, 18f,
							  25f, 25f, 25f, 25f, 25f, 25f};
	public ResourceDownloader m_resourcedownloader;
	public boolean m_bGetPurchaseData = false;
	public boolean isRetinaDisplay = false;
	
	public void start() throws IOException {
		m_bSuspend = false;
		m_initCount = 0;
		m_OpenWebView = false;
		
		m_pScriptParser = new ScriptParser(this);
		m_database = new GameDatabase();
		m_database.gameStartTime = new Date();
		
		m_sndBGM.pPlayer = null;
		m_sndBGM.strSound = null;
		m_sndBGM.nChannelVol = 100.0f;
		
		// The message history starts with a capacity of 101.
		m_arrHisMess = new Vector<Object>(101);

		// There are three sound-effect channels, matching the length of m_sndEFF.
		for (int i = 0; i < 3; i++) {
			m_sndEFF[i] = new GlobalMacro.SEDATA();
			m_sndEFF[i].pPlayer = null;
			m_sndEFF[i].strSound = null;
			m_sndEFF[i].nChannelVol = 100;
			m_sndEFF[i].bLoop = false;
		}
		
		m_sndVOC.pPlayer = null;
		m_bIsPlayVoc = false;
		m_movPlayer = null;
		
		m_fnSmallFont = new Font(KDDirector.theApp, "DroidSans", 25);
		m_fnLargeFont = new Font(KDDirector.theApp, "DroidSans", 30);
		m_fnMesFont = new Font(KDDirector.theApp, "DroidSans", 21);
		m_nFadeTime = 1.0f;
		m_bQuickRead = false;
		m_nMarkAct = 0;
		m_nReadMode = 0;
		m_nCurrSlot = 0;
		m_nPreNewSlot = 0;
		m_nTextX = -1;
		m_nTextY = 0;
		m_bText_fl = false;
		m_nActor = -1;
		m_nAcVoice = 0;
		m_bReqPurchase = false;
		
		m_stMess.strVoc = null;
		m_stMess.strName = null;
		m_stMess.strMes = null;
		m_strName = null;		
		m_bUpdatePage = false;
		m_bStartLine = true;
		
		m_bVoiceRequest = false;
		
		
		m_arrGamePhase = new  Vector<Object>();
		setGamePhase(-1);
		
		loadGameOption();

		m_lAchieveFlag = 0;
		
		// Index 0 is the full bundle, and indices 1 to 11 are chapters 0 to 10. The list holds 12
		// ids, as many entries as titleIds and prices.
		String strProducts[] = { "steins_chapter_all", 
								 String.format("steins_chapter_%d", 0),
								 String.format("steins_chapter_%d", 1),
								 String.format("steins_chapter_%d", 2),
								 String.format("steins_chapter_%d", 3),
								 String.format("steins_chapter_%d", 4),
								 String.format("steins_chapter_%d", 5), 
								 String.format("steins_chapter_%d", 6), 
								 String.format("steins_chapter_%d", 7),
								 String.format("steins_chapter_%d", 8), 
								 String.format("steins_chapter_%d", 9), 
								 String.format("steins_chapter_%d", 10)};
        
		for(int i=0;i<12;i++) {
			g_arrProductList[i] = new String(strProducts[i]);
		}
        
		initProductDatas();
        
		m_bGetPurchaseData = false;
		
		isRetinaDisplay = false;
		
		// mkdir creates only the last folder level, so USER_PATH must already exist.
		String strPath = kdMacros.USER_PATH + "voices/";
		
		File voice_folder = new File(strPath);
		if (!voice_folder.exists()) {
			voice_folder.mkdir();
		}
	}
	
}
