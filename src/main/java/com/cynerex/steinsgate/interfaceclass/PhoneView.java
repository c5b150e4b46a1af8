package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Display;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.cynerex.steinsgate.gameclass.Layout;
import com.cynerex.steinsgate.otherclass.PhoneButton;
import com.cynerex.steinsgate.otherclass.UIViewDraw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.kd.actions.interval.KDFadeTo;
import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDScrollView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

public class PhoneView extends UIViewDraw implements 
PhoneButton.PhoneButtonDelegate,
PhoneMailView.PhoneMailViewDelegate
{
	/**
	 * Set to true when mode 116 opens the web view; close and the back button check it to remove
	 * that view. Being static, the value is shared by every PhoneView instance.
	 */
	public static boolean m_bWebViewShow = false;
	
	/**
	 * Tag given to the PhoneContentView list in the list modes, so didSelectRowAtIndexPath can
	 * find it again with displayView.getChild.
	 */
	public static final int SCROLL_TAG = 10000;
	/**
	 * Base tag for list rows: row i gets tag i + 10001, and the row index is recovered by
	 * subtracting this value (row 3 has tag 10004).
	 */
	public static final int SCROLL_ITEM_TAG = 10001;
	/**
	 * Current screen number. drawPhoneDisplay, getBackgroundImage, numberOfRowsInSection and the
	 * tap handlers all switch on it, and a successful draw copies it into script variable 3302.
	 */
	public int mode;
	/**
	 * Full-frame view showing the phone body. close acts only while it holds an image, and
	 * phoneCloseDelay clears that image, so its image doubles as the "phone is open" marker.
	 */
	public KDImageView m_vwAnimation;
	/**
	 * The phone's screen area at (32, 67) with size 200x250; every mode replaces or adds to its
	 * children and image.
	 */
	public KDImageView displayView;
	public KDImageView subDisplay;
	public KDImageView topView;
	public KDButton pickOutPhone;
	public KDButton selectedCell;
	/**
	 * Mails with type 1 or any type other than 0 and 2, filled by PhoneInit and sorted newest
	 * first by mailBoxSort.
	 */
	public Vector<Object> sendMailBox;
	/**
	 * Mails with type 0 or 2, filled by PhoneInit and sorted newest first; also scanned to decide
	 * whether the unread-mail mark is drawn.
	 */
	public Vector<Object> receiveMailBox;
	/**
	 * Address entries whose slot is enabled in the database, sorted by their "pronunciation"
	 * string.
	 */
	public Vector<Object> addressBook;
	public PhoneButton cancelButton;
	/**
	 * Ring entries that are unlocked; mode 115 can append an entry when an attached melody is
	 * played.
	 */
	public Vector<Object> ringTable;
	public Vector<Object> wallpaperTable;
	/**
	 * Modes to return to: setMode pushes the previous mode, restoreMode pops the last one.
	 */
	public Vector<Object> stateStack;
	public GameEngine m_pEngine;
	public KDTextLabel musicClock;
	/**
	 * Seconds elapsed in the music player; reset to 0 when modes 107, 109 or 115 are drawn and
	 * advanced by musicTimerProc.
	 */
	public float musicClockStartTime;
	/**
	 * Position in the current mail attachment's "data" list of the melody being played in mode
	 * 115; set to 0 when a music attachment is opened and advanced by the confirm button.
	 */
	public int nCurrentAttach;
	
	/**
	 * Builds the view tree and empty lists, keeps the engine and returns this view. The lists are
	 * replaced again by PhoneInit each time open runs.
	 */
	public Object initWithEngine(GameEngine pEngine, CGRect frame)
	{
		setFrame(frame);
		
		m_vwAnimation = new KDImageView();
		
		// The animation view covers the whole frame, so the frame must be set before this line
		// reads getFrame().
		m_vwAnimation.setFrame(0.0f, 0.0f, getFrame().size.width, getFrame().size.height);
		addSubview(m_vwAnimation);
		// 画面
		displayView = new KDImageView();
		
		displayView.setFrame(CGRect.make(32, 67, 200, 250));
		addSubview(displayView);
		displayView.setVisible( false );
		
		// cancel button
		cancelButton = new PhoneButton();
		
		// Same position as the type 0 layout in open; open moves it for types 1 to 4.
		cancelButton.initWithFrame(CGRect.make(32, 88, 50, 25));
		KDImage cancelImage = KDImage.createImageWithFile("cancel");
		cancelButton.setImage(cancelImage, KDButton.CotrolState.Normal);
		addSubview( cancelButton );
		
		// Tag 12308 is the event phoneButton treats as "back".
		cancelButton.setTag( 12308 );
		cancelButton.delegate = this;
		cancelButton.setVisible(true);
		
		stateStack = new Vector<Object>();
		sendMailBox = new Vector<Object>();
		receiveMailBox = new Vector<Object>();
		addressBook = new Vector<Object>();
		ringTable = new Vector<Object>();
		wallpaperTable = new Vector<Object>();
		
		// Must be assigned before setInteractionEnable below, because that method reads
		// m_pEngine.m_pDisplay.
		m_pEngine = pEngine;
		
		this.setInteractionEnable(true);
		
		return this;
	}
	/**
	 * Reads the "ID" entry of an address record as an int; used to ask the database whether that
	 * contact can be called or mailed.
	 */
	public int getAddressID(Hashtable<String, Object> addressData)
	{
		return GlobalMacro.ObjectToInt(addressData.get("ID"));
	}
	public String getAddressName(Hashtable<String, Object> addressData)
	{
		return GlobalMacro.toStringAny(addressData.get("Name"));
	}
	public String getAddressPhoneNumber(Hashtable<String, Object> addressData)
	{
		return GlobalMacro.toStringAny(addressData.get("PhoneNumber"));
	}
	/**
	 * Switches screen without pushing history and then lets the script run again; openDidStop and
	 * sendingDidStop use it to finish a timed transition that had paused the script.
	 */
	public void drawDisplay(int _mode)
	{
		setModeWithOutSaveState(_mode);
		
		m_pEngine.m_bScriptRunDisable = false;
	}
	
	@Override
	public Bitmap capture()
	{
		// The 800x480 logical size is converted to device pixels before the bitmap is allocated,
		// and the whole view is drawn into it.
		Bitmap tmpBitmap = Bitmap.createBitmap(KDDirector.lp2px(800), KDDirector.lp2px(480), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmpBitmap);
		draw( canvas );
		return tmpBitmap;
	}
	
	/**
	 * Shows the phone: enables the cancel button, rebuilds the lists, starts the skin's opening
	 * animation and schedules openDidStop, which draws the first screen after 0.2 s.
	 */
	public void open()
	{
		cancelButton.setIsTouchEnabled(true);
		// Engine flag 1600 is cleared whenever the phone opens.
		if( m_pEngine.FLAG( 1600 ) ) m_pEngine.SET_FLAG( 1600, false );
		
		displayView.setVisible( false );
		cancelButton.setVisible(false);
		
		/* 电话机初始化 */
		PhoneInit();
		// The history is cleared on each open, so pressing back on the first screen falls through
		// restoreMode to mode 0.
		stateStack = new Vector<Object>();
		
		// Variable 3356 selects the phone skin: 0 plays a frame animation, 1 to 4 fade in a single
		// image, and any other value leaves the body image unchanged.
		int phoneType	= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) );
		
		switch( phoneType )
		{
			case 0:
			{
				m_vwAnimation.stopAnimating();
				m_vwAnimation.removeAnimationImage();
				m_vwAnimation.setOpacity( 0xff );
				
				displayView.setFrame(CGRect.make(32, 67, 200, 250));
				cancelButton.setFrame( CGRect.make(32, 88, 50, 25) );
				// Frames "phone01" to "phone04" (the %02d format pads to two digits) play once
				// over 0.2 s, matching the openDidStop delay.
				for( int i=1; i<=4; i++)
				{
					m_vwAnimation.addAnimationImages(String.format("phone%02d", i), "icons");
				}
				
				m_vwAnimation.setImage( KDImage.createImageWithFile("phone00") );
				m_vwAnimation.setAnimationRepeatCount(1); 				// 1回
				m_vwAnimation.setAnimationDuration(0.2f); 				// 0.2
				m_vwAnimation.startAnimating();

			}
			break;
			
			case 1:
			case 2:
			case 3: 
			case 4:
			{	
				// 淡入打开
				displayView.setFrame(CGRect.make(33, 67, 200, 250));
				cancelButton.setFrame( CGRect.make(33, 86, 50, 25) );
			
				// The body image name is "phone" followed by ten times the skin number, e.g. skin
				// 3 loads "phone30".
				m_vwAnimation.initWithImage(KDImage.createImageWithFile(String.format("phone%d", phoneType * 10)));
				m_vwAnimation.setOpacity( 0 );
				KDFadeTo fadeTo = KDFadeTo.action(0.2f, 255);
				m_vwAnimation.runAction(fadeTo);
				
				// The script is paused during the fade; drawDisplay, run by openDidStop after
				// 0.2 s, resumes it.
				m_pEngine.m_bScriptRunDisable = true;
			}
			break;
			
			default:
				break;
		}

		// Empties the number text that mode 23 shows from string variable 2250.
		m_pEngine.SET_VAR_STRING_VALUE(2250, 0, 0, "" );	
		
		// After 0.2 s, the length of both opening animations, openDidStop draws the saved screen.
		schedule( "openDidStop", 0.2f);
	}
	
	/**
	 * Runs once per open because it unschedules itself first. It draws the mode held in variable
	 * 3302, which is the last mode drawn before the previous close, or 0 if close reset it.
	 */
	public void openDidStop( float sender )
	{
		unschedule ( "openDidStop");
		drawDisplay( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3302, 0, 0) ));
	}
	
	/**
	 * Hides the phone. Music in modes 107, 109 and 115 is stopped and the game BGM from variable
	 * 500 restored, vibration in modes 111 and 113 is stopped, and the web view is removed; then
	 * the opening animation is reversed and the view is removed at once or after 0.2 s.
	 */
	public void	close()
	{
		// 关闭电话的动作
		if( m_vwAnimation.getImage() != null)
		{
			if( mode == 109 || mode == 107 || mode == 115 )
			{
				unschedule( "musicTimerProc" );
				m_pEngine.playBGM( (Vector)m_pEngine.getValueForVariable(500) );
			}
			if( mode == 111 || mode == 113 )	// バイブレーター設定
			{
				m_pEngine.stopVibration();
			}
			if( m_bWebViewShow == true )
			{
				m_pEngine.removePhoneWebView();
			}
			int phoneType	= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) );
			switch( phoneType )
			{
				case 0:
				{
					m_vwAnimation.stopAnimating();
					m_vwAnimation.removeAnimationImage();			
					
					// Same frames as open, added in reverse order (04 down to 01) so the phone
					// slides shut.
					for( int i=4; i>0; i--)
					{
						m_vwAnimation.addAnimationImages(String.format("phone%02d", i), "icons");
					}
					m_vwAnimation.setAnimationRepeatCount(1); 				// 1回
					m_vwAnimation.setAnimationDuration(0.2f); 				// 0.2
					m_vwAnimation.startAnimating();
				}
				break;
				
				case 1:
				case 2:
				case 3: 
				case 4:
				{
					m_vwAnimation.setOpacity( 0xff );
					KDFadeTo fadeTo = KDFadeTo.action(0.2f, 0x0);
					m_vwAnimation.runAction(fadeTo);
				}
				break;
				
				default:
					break;
			}
			
			displayView.setVisible( false );
			cancelButton.setVisible( false );
			// The saved screen goes back to 0 so the next open starts on mode 0; when closing from
			// mode 22 the value is kept, so reopening redraws the send-mail screen.
			if( mode != 22 )	m_pEngine.SET_VAR_INT_VALUE(3302, 0, 0, 0);
			// 如果没有正在动画,直接清除
			if( isRunning() == false )
			{
				// With no animation running there is nothing to wait for, so the view is removed
				// straight away.
				phoneCloseDelay();
			}
			else
			{
				// While the animation plays the script is held, and closeDidStop finishes the
				// close 0.2 s later, the length of both closing animations.
				m_pEngine.m_bScriptRunDisable = true;
				schedule("closeDidStop", 0.2f );
			}
			
		}
	}
	public void closeDidStop( float sender )
	{
		unschedule( "closeDidStop");
		phoneCloseDelay();
	}
	/**
	 * Final step of a close. Clearing the body image makes later close calls do nothing until open
	 * runs again; the view leaves its parent without cleanup, the display redraws its feathering
	 * layer and the script is resumed.
	 */
	public void phoneCloseDelay()
	{
		m_vwAnimation.setImage(null);
		cancelButton.setIsTouchEnabled(false);
		removeFromParentAndCleanup( false);
		m_pEngine.m_pDisplay.drawFeatheringLayer();
		m_pEngine.m_bScriptRunDisable = false;
	}
	
	public void DrawCanvas(Bitmap bitmap)
	{
		
	}
	
	public void completeCall()
	{
		
	}
	
	/**
	 * Turns the page (3305) and in-page cursor (3306) into an absolute mail index, e.g. page 1 and
	 * cursor 3 give 13. For a valid index it writes the page count to 3304, rounded up (23 mails
	 * give (23+9)/10 = 3 pages), and the mail's ID to 3307; out-of-range indexes write nothing.
	 */
	public void phoneGetMailInfo()
	{
		int nMailType 	= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3303, 0, 0));
		int pageCur     = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3305, 0, 0));
		int mailCur     = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3306, 0, 0));
		
		// Variable 3303 selects the box: 0 reads the received box, any other value the sent box.
		if( nMailType == 0 )
		{	// 收件箱
			int nMailIndex	= pageCur * 10 + mailCur;
			int nMailPageCnt= ((receiveMailBox.size() + 10)-1) / 10;
			if( nMailIndex < receiveMailBox.size() )
			{
				Hashtable<String, Object> mail = (Hashtable<String, Object>) receiveMailBox.get( nMailIndex );
				m_pEngine.SET_VAR_INT_VALUE(3304, 0, 0, nMailPageCnt);
				m_pEngine.SET_VAR_INT_VALUE(3307, 0, 0,  PhoneMailView.MailData.getMailID(mail));
			}
			
		}
		else
		{	// 发信箱
			int nMailIndex	= pageCur * 10 + mailCur;
			int nMailPageCnt= ((sendMailBox.size() + 10)-1) / 10;
			if( nMailIndex < sendMailBox.size() )
			{
				Hashtable<String, Object> mail = (Hashtable<String, Object>) sendMailBox.get( nMailIndex );
				m_pEngine.SET_VAR_INT_VALUE(3304, 0, 0, nMailPageCnt);
				m_pEngine.SET_VAR_INT_VALUE(3307, 0, 0,  PhoneMailView.MailData.getMailID(mail));
			}
		}
	}
	
	/**
	 * Writes the ID of the address under cursor 3321 to 3322 when the cursor lies inside the list
	 * (so -1 writes nothing), and always writes the list size to 3320.
	 */
	public void phoneGetAdrMenuInfo()
	{
		int nCur =  GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3321, 0, 0));
		if( nCur >= 0 && nCur < addressBook.size() )
		{
			Hashtable<String, Object> addressData = (Hashtable<String, Object>) addressBook.get( nCur );
			m_pEngine.SET_VAR_INT_VALUE(3322, 0, 0,getAddressID(addressData));
		}
		m_pEngine.SET_VAR_INT_VALUE(3320, 0, 0, addressBook.size());
	}
	
	/**
	 * Counts how many lines mail 3307 takes by laying it out in an off-screen PhoneMailView with
	 * layout 5, the one mode 5 uses; the view is never added to the screen. The count goes to
	 * 3314, or 3 when the ID is outside 0 to 645.
	 */
	public void phoneSetMailViewInfo()
	{
		int nMailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0));
		if( nMailID >= 0 && nMailID < 646)
		{
			Hashtable<String, Object> mail = m_pEngine.m_database.getMail( nMailID );
			PhoneMailView.MailData.getMailContent( mail );
			PhoneMailView contentView = new PhoneMailView();
			contentView.initWithFrame(Layout.PHONE_DISPLAY_CLIENT_BOUNDS, 5, m_pEngine);
			int nLineCount = contentView.setMailData( mail );
			m_pEngine.SET_VAR_INT_VALUE(3314, 0, 0, nLineCount);
		}
		else
		{
			m_pEngine.SET_VAR_INT_VALUE(3314, 0, 0, 3);
		}
	}
	
	/**
	 * Same measurement for the reply mail in 3317 using layout 22, stored in 3319, with 2 as the
	 * fallback count. When mode 22 is already showing it is redrawn; setMode does not push 22 onto
	 * the history because the old mode is also 22.
	 */
	public void phoneSetMailViewInfo2()
	{
		int nMailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3317, 0, 0));
		if( nMailID >= 0 && nMailID < 646)
		{
			Hashtable<String, Object> mail = m_pEngine.m_database.getMail( nMailID );
			PhoneMailView.MailData.getMailContent( mail );
			PhoneMailView contentView = new PhoneMailView();
			contentView.initWithFrame(Layout.PHONE_DISPLAY_CLIENT_BOUNDS, 22, m_pEngine);
			int nLineCount = contentView.setMailData( mail );
			m_pEngine.SET_VAR_INT_VALUE(3319, 0, 0, nLineCount);
		}
		else
		{
			m_pEngine.SET_VAR_INT_VALUE(3319, 0, 0, 2);
		}
		
		if( mode == 22 )	// センドメール
		{
			setMode(22);
		}
	}

	/**
	 * Rebuilds all five lists from the database and publishes the sent, received and address
	 * counts to variables 3308, 3309 and 3320. open calls it before the first screen, and mode 24
	 * calls it again so a just-sent mail appears in its box.
	 */
	public void PhoneInit()
	{
		sendMailBox = new Vector<Object>();
		receiveMailBox = new Vector<Object>();
		addressBook = new Vector<Object>();
		ringTable = new Vector<Object>();
		wallpaperTable = new Vector<Object>();
		byte[] mailStatus = m_pEngine.m_database.mailFlag;
		
		Vector<Object> MailBox = m_pEngine.m_database.getMailBox();
		for( int iMail=0; iMail<MailBox.size(); iMail++)
		{
			// Bit 0x1 of a mail's status byte must be set for the mail to appear; the status array
			// is indexed by the mail's position in getMailBox().
			if( GlobalMacro.intToBoolean( mailStatus[iMail] & 1 ) )
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> mail = (Hashtable<String, Object>) MailBox.get( iMail );
				
				int mailType = PhoneMailView.MailData.getMailType( mail );
				// Types 0 and 2 count as received; every other type goes to the sent box.
				if( mailType != 0 && mailType != 2 )
				{	// 送信メール箱
					sendMailBox.add( mail );
				}
				else
				{	// 受信メール箱
					receiveMailBox.add( mail );
				}
			}
		}
		// Both boxes are ordered newest first, so position 0 is the newest mail; the list screens
		// and paging by 10 rely on this order.
		Collections.sort( receiveMailBox , new mailBoxSort() );
		Collections.sort( sendMailBox , new mailBoxSort() );
		
		// The address book has 13 fixed slots, and a slot is listed only when its entry in the
		// database's addressBook array is true.
		for( int iAddress=0; iAddress<13; iAddress++)
		{
			if( m_pEngine.m_database.addressBook[ iAddress ] )
			{
				Hashtable<String, Object> addressData = m_pEngine.m_database.getAddress( iAddress );
				addressBook.add( addressData );
			}
		}
		Collections.sort(addressBook, new addressBookSort());
		
		m_pEngine.SET_VAR_INT_VALUE(3308,0, 0, sendMailBox.size() );
		m_pEngine.SET_VAR_INT_VALUE(3309, 0, 0, receiveMailBox.size());
		m_pEngine.SET_VAR_INT_VALUE(3320, 0, 0, addressBook.size());
		
		// 着メロ
		List<Object> ringDataTable	= m_pEngine.m_database.phoneRingData;
		for(int iRing=0; iRing<ringDataTable.size(); iRing++ )
		{
			@SuppressWarnings("unchecked")
			HashMap<String,Object> ringData = (HashMap<String, Object>) ringDataTable.get(iRing);
			// An entry whose "flag" is 0 is available from the start; otherwise the engine flag
			// with that number must be set for the entry to be listed.
			int flag = GlobalMacro.ObjectToInt(ringData.get("flag"));
			if( flag == 0 )
			{
				ringTable.add( ringData );
			}
			else if( m_pEngine.FLAG(flag) )
			{
				ringTable.add( ringData );
			}
		}

		// 壁紙
		List<Object> wallTable	= m_pEngine.m_database.phoneWallData;
		
		for(int iWall=0; iWall<wallTable.size(); iWall++ )
		{
			@SuppressWarnings("unchecked")
			HashMap<String,Object> wallData = (HashMap<String, Object>) wallTable.get(iWall);
			int flag = GlobalMacro.ObjectToInt(wallData.get("flag"));
			if( flag == 0 )
			{
				wallpaperTable.add( wallData );
			}
			else if( m_pEngine.FLAG(flag) )
			{
				wallpaperTable.add( wallData );
			}
		}
	}
	
	/**
	 * Renders the static backdrop of the current mode into a 200x250 bitmap: the mode's own
	 * layers, then the status bar and the unread-mail mark on top. The inherited paint_ keeps its
	 * colour and size between draws, so each branch sets them before drawing text. Mode 99 returns
	 * null.
	 */
	public KDImage getBackgroundImage()
	{
		Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmpBitmap);
		Bitmap originBitmap;
		
		switch(mode)
		{
			case 0:
			{
				// String variable 993 names the wallpaper image; the wallpaper "set" button writes
				// it.
				String backImage = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE(993, 0, 0));
				originBitmap = KDImage.createImageWithFile(backImage).getBitmap();	// 壁紙
				
				canvas.drawBitmap(originBitmap, 0, 0, paint_);
				
				// Engine flag 2604 adds the message panel at y 85 with the "new mail received"
				// text, red except on skins 1 and 4, where it is white.
				if( m_pEngine.FLAG( 2604 ) )
				{
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
					{
						originBitmap = KDImage.createImageWithFile(String.format("message%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap();
					}
					else
					{
						originBitmap = KDImage.createImageWithFile("message").getBitmap();
					}
					
					canvas.drawBitmap(originBitmap, 0, 85, paint_);

					paint_.setColor(Color.RED);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						paint_.setColor(Color.WHITE);
					}
					paint_.setTextSize(15);
					
					canvas.drawText("收到新邮件", 13, 150, paint_ );
				}
				
				// Engine flag 2605 repaints the wallpaper over everything drawn so far, then the
				// incoming panel (full-height at (0,0) on skins 1 to 4, at y 85 on skin 0) and the
				// caller's name and number from the address whose ID is in variable 3311.
				if( m_pEngine.FLAG( 2605 ) )
				{
					originBitmap = KDImage.createImageWithFile( backImage ).getBitmap();
					canvas.drawBitmap(originBitmap, 0, 0, paint_);
					
					paint_.setColor(Color.RED);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
					{
						originBitmap = KDImage.createImageWithFile(String.format("message%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap();
						canvas.drawBitmap(originBitmap, 0, 0, paint_);		// 着信画面
					}
					else
					{
						originBitmap = KDImage.createImageWithFile("message").getBitmap();
						canvas.drawBitmap(originBitmap, 0, 85, paint_);
					}
					
					int ringID						= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3311, 0, 0));
					Hashtable<String, Object> addressData	= m_pEngine.m_database.getAddress( ringID );
		
					paint_.setTextSize(21);
					canvas.drawText("收件中", Layout.PHONE_RECT1.origin.x, Layout.PHONE_RECT1.origin.y, paint_ );
					
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						paint_.setColor(Color.WHITE);
					}
					else
					{
						paint_.setColor(Color.BLACK);
					}
					paint_.setTextSize( 16 );
					canvas.drawText( getAddressName(addressData),  Layout.PHONE_RECT2.origin.x, Layout.PHONE_RECT2.origin.y, paint_ );
					
					paint_.setTextSize( 14 );
					canvas.drawText( getAddressPhoneNumber( addressData ), Layout.PHONE_RECT3.origin.x , Layout.PHONE_RECT3.origin.y , paint_ );					
				}
			}
			break;
				
			case 1:
				originBitmap = KDImage.createImageWithFile("mail_menu").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				originBitmap = KDImage.createImageWithFile("header_mail").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_);

				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("邮件", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 2:
			case 3:
			{
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_mail").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_);
				paint_.setTextSize( 16 );		//title
				if( mode == 2 )
				{
					canvas.drawText("发件箱", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				}
				else
				{
					canvas.drawText("收件箱", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				}
				// Modes 2 and 3 share this branch: the title shows which box it is and the
				// empty-box notice counts the box that mode lists.
				int nMailCount;
				if( mode == 3 )
					nMailCount = receiveMailBox.size();
				else
					nMailCount = sendMailBox.size();
				
				// 没有邮件时显示提示框
				if( nMailCount <= 0 )
				{
					// An empty box draws a submenu frame with "no mail"; the frame image is also
					// chosen by skin number times ten.
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
					{
						originBitmap = KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap();
					}
					else
					{
						originBitmap = KDImage.createImageWithFile("phone_submenu").getBitmap();
					}
					
					canvas.drawBitmap(originBitmap, 20, 85, paint_ );			// 框
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						paint_.setColor(Color.WHITE);
					}
					else
					{
						paint_.setColor( Color.BLACK );
					}
					
					paint_.setTextSize( 16 );
					canvas.drawText("没有邮件", Layout.PHONE_RECT5.origin.x, Layout.PHONE_RECT5.origin.y+20, paint_ );
				}
			}
			break;
				
			case 4:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_mail").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("已发邮件", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 5:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_mail").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_);
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("已收邮件", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;

			case 6:
				/* 画面的底色 */
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_address").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("通讯录", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 10:
			{
				// The calling screen shows the contact whose ID is in 3311, the same variable the
				// incoming screen uses.
				int ringID						= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3311, 0, 0));
				Hashtable<String, Object> addressData	= m_pEngine.m_database.getAddress( ringID );

				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 21 );
				canvas.drawText("呼叫中", 68, 120, paint_ );
				
				paint_.setTextSize(20);
				canvas.drawText(getAddressName( addressData ), 40, 180, paint_ );
				
				paint_.setTextSize(24);
				canvas.drawText(getAddressPhoneNumber( addressData ), 30, 210, paint_ );
			}
			break;
				
			case 11:
			case 23:
				/* only voice */
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 30 );
				canvas.drawText("Voice Only", 30, 120, paint_ );
				break;
				
			case 12:
				/* 画面的底色 */
				paint_.setColor( Color.BLACK );
				break;
				
			case 13:
				originBitmap = KDImage.createImageWithFile("setting_menu").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_);
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("设置", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 14:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("更改壁纸", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 15:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("来电铃声设定", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 16:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("来件铃声设定", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 17:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
			
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setTextSize( 16 );		//title
				canvas.drawText("设定来电时的振动", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 18:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
								
				paint_.setTextSize( 16 );		//title
				canvas.drawText("设定来件时的振动", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 20:
				originBitmap = KDImage.createImageWithFile("phone_menu").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 41, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_menu").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("菜单", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 22:
				paint_.setColor( Color.WHITE );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_mail").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setTextSize( 16 );		//title
				canvas.drawText("发送邮件", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 25:
				paint_.setColor(Color.WHITE);
				paint_.setTextSize(21);
				canvas.drawText("收件中", 68, 120, paint_ );
				break;
				
			// Returning here also skips the status bar; drawPhoneDisplay's own mode 99 branch does
			// not ask for a background.
			case 99:
				return null;
				
			case 105:	// 壁纸的预览
			{
				int wallIndex 		= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3344, 0, 0));
				// Variable 3344 is the row chosen in the wallpaper list and indexes wallpaperTable
				// directly.
				HashMap<String,Object> wallData = (HashMap<String, Object>) wallpaperTable.get( wallIndex );
				String wallImageName = GlobalMacro.toStringAny(wallData.get("image"));
				canvas.drawBitmap( KDImage.createImageWithFile(wallImageName).getBitmap(), 0, 20, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );

				paint_.setColor(Color.WHITE);
				paint_.setTextSize( 16 );		//title
				canvas.drawText("预览", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
			}
			break;
				
			case 107:
			case 109:
				paint_.setTextSize( 23 );
				paint_.setColor( Color.WHITE );
				canvas.drawText("Music Player", 34, 110, paint_);
				
				originBitmap = KDImage.createImageWithFile("media_circle").getBitmap();
				canvas.drawBitmap(originBitmap, 40, 200, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setTextSize( 16 );
				canvas.drawText("试听", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 115:
				
				paint_.setTextSize( 23 );
				canvas.drawText("Music Player", 34, 110, paint_);
				
				originBitmap = KDImage.createImageWithFile("media_circle").getBitmap();
				canvas.drawBitmap(originBitmap, 40, 200, paint_ );
								
				originBitmap = KDImage.createImageWithFile("header_setting").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setTextSize( 16 );
				canvas.drawText("附件", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
				
			case 116:
				
				paint_.setColor( Color.GRAY );
				canvas.drawRect(0, 0, 200, 250, paint_ );
				
				originBitmap = KDImage.createImageWithFile("header_network").getBitmap();
				canvas.drawBitmap(originBitmap, 0, 20, paint_ );
				
				paint_.setTextSize( 16 );
				paint_.setColor( Color.WHITE );
				canvas.drawText("网络", Layout.PHONE_RECT4.origin.x, Layout.PHONE_RECT4.origin.y, paint_ );
				break;
			default:
				break;
		}
		
		// The status bar is drawn after every mode's content, at (0,0), so it sits on top; skins 1
		// to 4 add a second bar image named with the skin number times ten.
		originBitmap = KDImage.createImageWithFile("status_bar1").getBitmap();
		canvas.drawBitmap(originBitmap, 0, 0, paint_);
		
		if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
		{
			originBitmap = KDImage.createImageWithFile(String.format("status_bar1%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap();
			canvas.drawBitmap(originBitmap, 0, 0, paint_);		// bar
		}
		// 有未读邮件时显示标记
		for(int i=0; i<receiveMailBox.size(); i++)
		{
			// The mark is drawn once if any received mail lacks bit 4, the read bit that mode 5
			// sets when a mail is opened; the loop stops at the first unread mail.
			Hashtable<String, Object> mail = (Hashtable<String, Object>) receiveMailBox.get( i );
			int mailID		= PhoneMailView.MailData.getMailID( mail );
			if( GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[ mailID ] & 4 ) == false )
			{
				originBitmap = KDImage.createImageWithFile("mark_mail").getBitmap();
				canvas.drawBitmap(originBitmap, 145, 2, paint_ );
				break;
			}
		}
		// Wraps a 200x250 copy taken from the bitmap's origin as a KDImage for the caller.
		return KDImage.createImageWithBitmap( Bitmap.createBitmap( tmpBitmap, KDDirector.lp2px(0), KDDirector.lp2px(0), 200, 250  ) );
	}
	
	/**
	 * Rebuilds displayView for the current mode and then stores the mode in variable 3302. It
	 * returns false only from mode 39 when neither engine flag 2603 nor 2602 is set; in that case
	 * 3302 is left unchanged and the calling setMode variant restores the previous mode.
	 */
	public	boolean	drawPhoneDisplay()
	{
		/* 根据当前的mode绘制前景 */
		switch( mode )
		{
			// The idle screen is one full-size button whose tap runs touchBegan, which acts as the
			// confirm button (event 12307).
			case 0:
			{
				KDButton pButton = new KDButton();
				pButton.setFrame( CGRect.make(0, 0,200,250) );
				pButton.setImage( getBackgroundImage(), KDButton.CotrolState.Normal );
				pButton.addTarget(this, "touchBegan");
				displayView.removeAllChildren( true );
				displayView.addSubview( pButton );
				
				displayView.setVisible(true);
				KDImageView aniView = null;
				// New mail (flag 2604) adds a two-frame blinking icon; an incoming call (flag
				// 2605) removes that icon and shows a ringing icon instead.
				if( m_pEngine.FLAG( 2604 ) )
				{
					/* 有新邮件 */
					aniView = new KDImageView();
					aniView.setFrame( Layout.PHONE_RECT7);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
					{
						aniView.addAnimationImages(String.format("receive_mail1%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10), "icons");
						aniView.addAnimationImages(String.format("receive_mail2%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10), "icons");
					}
					else
					{
						aniView.addAnimationImages("receive_mail1", "icons");
						aniView.addAnimationImages("receive_mail2", "icons");
					}
					
					aniView.setAnimationDuration(1.0f);
					displayView.addSubview( aniView );
					aniView.startAnimating();
				}
				if( m_pEngine.FLAG( 2605 ) )
				{
					/* 有电话进来 */
					if( aniView != null )
					{
						aniView.stopAnimating();
						aniView.removeFromParentAndCleanup(true);
					}

					KDImageView ringAniView = new KDImageView();
					ringAniView.setFrame( Layout.PHONE_RECT8 );
					ringAniView.addAnimationImages("ringIcon_1", "icons");
					ringAniView.addAnimationImages("ringIcon_2", "icons");

					ringAniView.setAnimationDuration(1.0f);
					displayView.addSubview( ringAniView );
					ringAniView.startAnimating();
				}
				
				cancelButton.setVisible(false);
				
				break;
			}
			// Mail menu with the received-box (tag 12290) and sent-box (tag 12291) buttons.
			case 1:
			{
				displayView.initWithImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				// Variable 3303 is the menu cursor: 0 marks the received box, 1 the sent box and
				// -1, set by the main-menu mail button, marks neither.
				int mailMenuCur = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3303,0, 0));
				
				// 收件箱
				PhoneButton revBox = new PhoneButton();
				revBox.initWithFrame(Layout.PHONE_RECT11);
				revBox.setButtonTitle("收件箱", KDButton.CotrolState.Normal);
				// The cursor is drawn in red and selected only while flag 2610 is clear; with flag
				// 2610 set both titles stay black.
				if( mailMenuCur == 0 && m_pEngine.FLAG( 2610 ) == false )
				{
					revBox.setTitleColor(kdColor3B.ccRED, KDButton.CotrolState.Normal);
				}
				else
				{
					revBox.setTitleColor(kdColor3B.ccBLACK, KDButton.CotrolState.Normal);
				}
				revBox.setTag( 12290 );
				revBox.delegate = this;
				displayView.addSubview( revBox );
				
				// 发件箱
				PhoneButton sendBox = new PhoneButton();
				sendBox.initWithFrame(Layout.PHONE_RECT12);
				sendBox.setButtonTitle("发件箱", KDButton.CotrolState.Normal);
				if( mailMenuCur == 1 && m_pEngine.FLAG( 2610 ) == false )
				{
					sendBox.setTitleColor(kdColor3B.ccRED, KDButton.CotrolState.Normal);
				}
				else
				{
					sendBox.setTitleColor(kdColor3B.ccBLACK, KDButton.CotrolState.Normal);
				}
				sendBox.setTag( 12291 );
				sendBox.delegate = this;
				displayView.addSubview( sendBox );
				
				KDTextLabel comment = new KDTextLabel();
				comment.setFrame(Layout.PHONE_RECT13);
				comment.setFont("DroidSans", 8.0f);
				comment.setTextColor(kdColor3B.ccWHITE);
				comment.setColor( kdColor3B.ccTRANSPARENT );
				comment.setTag( 12292 );
				displayView.addSubview( comment );
				
				if( m_pEngine.FLAG( 2610 ) == false )
				{
					if( mailMenuCur == 0 )
					{
						revBox.setSelected(true);
						comment.text = "打开收件箱";
					}
					else if( mailMenuCur == 1 )
					{
						sendBox.setSelected(true);
						comment.text = "打开发件箱";
					}
				}
				
			}
			break;
				
			// All list screens share one scroll view tagged SCROLL_TAG, whose rows are built by
			// drawDisplayView from numberOfRowsInSection and drawTableCell.
			case 2:		// 送信メール箱
			case 3:		// 受信メール
			case 6:		// アドレス帳
			case 14:	// 壁纸
			case 15:
			case 16:
			case 17:
			case 18:
			{
				displayView.initWithImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				PhoneContentView contentView = new PhoneContentView();
				contentView.initWithMode(mode);
				contentView.setTag( SCROLL_TAG );
				contentView.setFrame(Layout.PHONE_DISPLAY_CLIENT_FRAME);
				drawDisplayView(contentView);
				
				contentView.setBarOffset(0);
				displayView.addSubview(contentView);
				if( mode == 3 )
				{
					// Opening either box clears engine flags 2604 and 2617.
					m_pEngine.SET_FLAG(2604, false);
					m_pEngine.SET_FLAG(2617, false);
					int pagecur =  GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3305, 0, 0 ));
					int curInPage =  GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3306, 0, 0));
					// Page and cursor give the absolute index of the remembered mail, e.g. page 2
					// and cursor 4 give row 24.
					int mailIndex = pagecur * 10 + curInPage;
					if( mailIndex < receiveMailBox.size() )
					{
						// Near the end of the box the target row is pulled back so the last rows
						// still fill the view: with 25 mails, index 22 becomes 15. The row is
						// looked up by tag, and a missing row leaves the scroll offset unchanged.
						if( mailIndex >= ( receiveMailBox.size() - 10 ) )
						{
							mailIndex = receiveMailBox.size() - 10;
						}
						KDView rowView = (KDView) contentView.getScrollData( mailIndex+SCROLL_ITEM_TAG );
						if( rowView != null ) {
							contentView.setScrollContentOffset( CGPoint.make( rowView.getPosition().x, rowView.getPosition().y ) );
						}
					}
				}
				if( mode == 2 )
				{
					m_pEngine.SET_FLAG(2604, false);
					m_pEngine.SET_FLAG(2617, false);
					int pagecur =  GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3305, 0, 0 ));
					int curInPage =  GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3306, 0, 0));
					int mailIndex = pagecur * 10 + curInPage;
					if( mailIndex < sendMailBox.size() )
					{
						if( mailIndex >= ( sendMailBox.size() - 10 ) )
						{
							mailIndex = sendMailBox.size() - 10;
						}
						KDView rowView = (KDView) contentView.getScrollData( mailIndex+SCROLL_ITEM_TAG );
						if( rowView != null ) {
							contentView.setScrollContentOffset( CGPoint.make( rowView.getPosition().x, rowView.getPosition().y ) );
						}
					}
				}
			}
			break;
			
			// Shows the sent mail whose ID is in 3307 inside a scroll view and stores its line
			// count in 3314. The previous and next buttons carry the mail record in userInfo so
			// phoneButton can find its position in sendMailBox.
			case 4:		// 送信メール読取
			{
				displayView.initWithImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				KDScrollView mailContentView = new KDScrollView();
				mailContentView.setFrame(Layout.PHONE_DISPLAY_CLIENT_FRAME);

				Hashtable<String, Object> mailData = m_pEngine.m_database.getMail(GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0)));
				PhoneMailView contentView = new PhoneMailView();
				contentView.initWithFrame(Layout.PHONE_DISPLAY_CLIENT_BOUNDS, 4, m_pEngine );
				int nLine = contentView.setMailData( mailData );
				m_pEngine.SET_VAR_INT_VALUE(3314, 0, 0, nLine);
				contentView.delegate = this;
				mailContentView.addScrollData(contentView);					
				mailContentView.setScrollContentSize(CGSize.make(contentView.getFrame().size.width, contentView.getFrame().size.height));
				
				displayView.addSubview(mailContentView);
				
				PhoneButton btnPrevMail = new PhoneButton();
				btnPrevMail.initWithFrame( Layout.PHONE_RECT60 );
				btnPrevMail.setImage(KDImage.createImageWithFile("next1"), KDButton.CotrolState.Normal );
				btnPrevMail.setImage(KDImage.createImageWithFile("next1_d"), KDButton.CotrolState.Disabled);
				btnPrevMail.setTag( 12316 );
				btnPrevMail.delegate = this;
				btnPrevMail.userInfo = mailData;
				displayView.addSubview(btnPrevMail);
				
				PhoneButton btnNextMail = new PhoneButton();
				btnNextMail.initWithFrame(Layout.PHONE_RECT61);
				btnNextMail.setImage(KDImage.createImageWithFile("next2"), KDButton.CotrolState.Normal );
				btnNextMail.setImage(KDImage.createImageWithFile("next2_d"), KDButton.CotrolState.Disabled);
				btnNextMail.setTag( 12315 );
				btnNextMail.delegate = this;
				btnNextMail.userInfo = mailData;
				displayView.addSubview(btnNextMail);
				
				btnPrevMail.setEnabled(true);
				btnNextMail.setEnabled(true);
				
				// The previous button is disabled when this mail matches the first entry of the
				// sent box by both Subject and Content, and the next button when it matches the
				// last entry.
				Hashtable<String,Object> firstMail = (Hashtable<String, Object>) sendMailBox.get(0);
				if( firstMail.get("Subject").equals(mailData.get("Subject")) &&
					firstMail.get("Content").equals(mailData.get("Content")) )
				{
					btnPrevMail.setEnabled(false);
				}
				
				Hashtable<String,Object> lastMail = (Hashtable<String, Object>) sendMailBox.lastElement();
				if( lastMail.get("Subject").equals(mailData.get("Subject")) &&
					lastMail.get("Content").equals(mailData.get("Content")) )
				{
					btnNextMail.setEnabled(false);
				}					
			}
			break;
			
			// Opens the received mail whose ID is in 3307. Opening it sets read bit 4 and
			// refreshes the unread state in the database before the screen is drawn.
			case 5:		// 受信メール表示
			{
				Hashtable<String, Object> mailData = m_pEngine.m_database.getMail(GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0)));

				int mailID = PhoneMailView.MailData.getMailID( mailData );
				m_pEngine.m_database.mailFlag[ mailID ] |= 4;	// 既読状態にする
				m_pEngine.m_database.setUnreadMail( m_pEngine, mailID );

				// A mail with bit 2 set turns on flag 2606 and clears flag 2610, the flag that all
				// tap handlers require, so further taps are ignored after it opens.
				if( GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[ mailID ] & 2 ) )
				{
					m_pEngine.SET_FLAG(2606, true );
					m_pEngine.SET_FLAG(2610, false );
				}

				// Flags 2604 and 2617 are cleared as in the list screens.
				m_pEngine.SET_FLAG(2604	, false );
				m_pEngine.SET_FLAG(2617	, false );

				displayView.initWithImage( getBackgroundImage() );
				displayView.removeAllChildren( true );

				KDScrollView mailContentView = new KDScrollView();
				mailContentView.setFrame(Layout.PHONE_DISPLAY_CLIENT_FRAME);
				
				PhoneMailView contentView = new PhoneMailView();
				contentView.initWithFrame(Layout.PHONE_DISPLAY_CLIENT_BOUNDS, 5, m_pEngine );
				
				// Bit 8 lets the mail view offer reply choices; mailView checks the same bit
				// together with bit 0x10.
				if( GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[mailID] & 8 ) )
				{
					contentView.addressEnable = true;
				}
				
				int nLine = contentView.setMailData( mailData );
				m_pEngine.SET_VAR_INT_VALUE( 3314, 0, 0, nLine );
				contentView.delegate = this;
				mailContentView.addScrollData(contentView);
				mailContentView.setScrollContentSize(CGSize.make(contentView.getFrame().size.width, contentView.getFrame().size.height));
				displayView.addSubview(mailContentView);
				
				{	// 滚动到上次显示的行
					// Variable 3313 holds the first shown line; the offset is that count times the
					// view's line height. The list and paging handlers reset it to 0.
					int dispLine =  GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3313, 0, 0));
					mailContentView.setScrollContentOffset(CGPoint.make(0, contentView.getLineHeigth() * dispLine ));
				}
				
				PhoneButton btnPrevMail = new PhoneButton();
				btnPrevMail.initWithFrame( Layout.PHONE_RECT60 );
				btnPrevMail.setImage(KDImage.createImageWithFile("next1"), KDButton.CotrolState.Normal );
				btnPrevMail.setImage(KDImage.createImageWithFile("next1_d"), KDButton.CotrolState.Disabled);
				btnPrevMail.setTag( 12314 );
				btnPrevMail.delegate = this;
				btnPrevMail.userInfo = mailData;
				displayView.addSubview(btnPrevMail);
				
				PhoneButton btnNextMail = new PhoneButton();
				btnNextMail.initWithFrame(Layout.PHONE_RECT61);
				btnNextMail.setImage(KDImage.createImageWithFile("next2"), KDButton.CotrolState.Normal );
				btnNextMail.setImage(KDImage.createImageWithFile("next2_d"), KDButton.CotrolState.Disabled);
				btnNextMail.setTag( 12313 );
				btnNextMail.delegate = this;
				btnNextMail.userInfo = mailData;
				displayView.addSubview(btnNextMail);
				
				btnPrevMail.setEnabled(true);
				btnNextMail.setEnabled(true);
				
				Hashtable<String, Object> firstMail = (Hashtable<String, Object>) receiveMailBox.get(0);
				if( firstMail.get("Subject").equals(mailData.get("Subject")) &&
					firstMail.get("Content").equals(mailData.get("Content")) )
				{
					btnPrevMail.setEnabled(false);
				}
				
				Hashtable<String, Object> lastMail = (Hashtable<String, Object>) receiveMailBox.lastElement();
				if( lastMail.get("Subject").equals(mailData.get("Subject")) &&
					lastMail.get("Content").equals(mailData.get("Content")) )
				{
					btnNextMail.setEnabled(false);
				}
				
				// The achievements are submitted only while flag 2610 is still set, so a mail with
				// bit 2 set, which cleared 2610 above, submits none.
				if( m_pEngine.FLAG( 2610 ) )
				{		
					m_pEngine.submitAchievement( 24 );
					
					switch( mailID )
					{
					case 321:
						m_pEngine.submitAchievement( 35 );
						break;
					case 334:
						m_pEngine.submitAchievement( 12 );
						break;
					case 447:
						m_pEngine.submitAchievement( 36 );
						break;
					case 498:
						m_pEngine.submitAchievement( 38 );
						break;
					case 556:
						m_pEngine.submitAchievement( 37 );
						break;
					case 624:
						m_pEngine.submitAchievement( 39 );
						break;
					default:
						break;
					}
				}
			}
			break;	
				
			// Sending screen. It does not clear displayView, so the panel, text and two-frame
			// animation are added over the screen that was showing.
			case 9:		// メール送信中
			{
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(0.0f, 0.0f, 200.0f, 250.0f));
				
				Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpBitmap);

				paint_.setColor(Color.RED);

				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					canvas.drawBitmap(KDImage.createImageWithFile(String.format("message%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap(), 0, 85, paint_);
				}
				else
				{
					canvas.drawBitmap(KDImage.createImageWithFile("message").getBitmap(), 0, 85, paint_);
				}

				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					paint_.setColor(Color.WHITE);
				}

				canvas.drawText("正在发送邮件", Layout.PHONE_RECT16.origin.x, Layout.PHONE_RECT16.origin.y, paint_ );

				subMenu.initWithImage(KDImage.createImageWithBitmap(tmpBitmap));
				
				KDImageView aniView = new KDImageView();
				aniView.setFrame( Layout.PHONE_RECT17);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					aniView.addAnimationImages(String.format("receive_mail1%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10), "icons");
					aniView.addAnimationImages(String.format("receive_mail2%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10), "icons");
				}
				else
				{
					aniView.addAnimationImages("receive_mail1", "icons");
					aniView.addAnimationImages("receive_mail2", "icons");
				}
				subMenu.addSubview( aniView );
				
				aniView.setAnimationDuration(1.0f);
				aniView.startAnimating();
				
				displayView.addSubview( subMenu );

				// With flag 2610 set, sendingDidStop moves to mode 24 after 1.5 s; phoneButton and
				// mailView ignore taps while mode 9 is showing.
				if( m_pEngine.FLAG( 2610 ) )
				{
					schedule( "sendingDidStop",1.5f);
				}

				byte[] mailFlag = m_pEngine.m_database.mailFlag;
				int mailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0));
				// ID 0xffff is skipped before it is used as an index into the status array.
				if( mailID != 0xffff && GlobalMacro.intToBoolean( mailFlag[mailID] & 2 ) )
				{
					m_pEngine.SET_FLAG(2606, true);	// 自动发送开启
				}

				// While the database's random-mail feature is active, the variable at 3325 plus
				// the account number is checked; when it names the mail now answered, it is
				// replaced by the first reply of the mail being sent (3317). The value 999 in
				// either place skips the update.
				if( m_pEngine.m_database.randomMailActive )
				{
					int rmID = m_pEngine.m_database.randomMailAccount;
					int rndMail = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(rmID + 3325, 0, 0));
					if( mailID == rndMail && rmID != 999 && rndMail != 999 )
					{
						int nSendMailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3317, 0, 0));
						Hashtable<String, Object> sendmailData	= m_pEngine.m_database.getMail( nSendMailID );
						m_pEngine.SET_VAR_INT_VALUE(rmID + 3325, 0, 0, PhoneMailView.MailData.getMailReply( sendmailData, 0 ) );
					}
				}
			}
			break;
				
			case 10:		// 呼叫中
			{
				displayView.initWithImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				KDImageView ringAnimation = new KDImageView();
				ringAnimation.setFrame(Layout.PHONE_RECT18);
				for( int i=1; i<=7; i++)
				{					
					ringAnimation.addAnimationImages("phone_busy_0" + i, "icons");
				}
				ringAnimation.setAnimationDuration(0.5f); 			// 0.5
				
				displayView.addSubview( ringAnimation );
				ringAnimation.startAnimating();
				cancelButton.setVisible(false);
			}
			break;
			
			case 11:		// 音声のみ
			{
				displayView.initWithImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				cancelButton.setVisible(false);
			}
			break;
			
			// Status bar over a screen capture: the bar and unread mark are drawn into their own
			// view, the background becomes displayView's image, and capturePhoneDisplay may then
			// replace that image with part of the game screen.
			case 12:		// 状态栏与画面截图
			{
				displayView.removeAllChildren( true );
				
				Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpBitmap);
				
				KDImage stbImage = KDImage.createImageWithFile("status_bar1");
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					stbImage = KDImage.createImageWithFile(String.format("status_bar1%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10));
				}
				canvas.drawBitmap(stbImage.getBitmap(), 0, 0, paint_);
				
				for(int i=0; i<receiveMailBox.size(); i++)
				{
					Hashtable<String, Object> mail = (Hashtable<String, Object>) receiveMailBox.get( i );
					int mailID		= PhoneMailView.MailData.getMailID( mail );
					if( GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[ mailID ] & 4 ) == false )
					{
						canvas.drawBitmap(KDImage.createImageWithFile("mark_mail").getBitmap(), 145, 2, paint_ );
						break;
					}
				}
				
				KDImageView statusBarView = new KDImageView();
				statusBarView.initWithImage( KDImage.createImageWithBitmap(tmpBitmap) );
				displayView.addSubview( statusBarView );
				displayView.setImage( getBackgroundImage() );
				cancelButton.setVisible(false);
				// The capture only happens when variable 3302 already reads 12, as when
				// openDidStop redraws a saved mode 12, because this method writes 3302 after its
				// switch.
				capturePhoneDisplay();
			}
			break;
			
			// Settings menu with wallpaper, call-ring and mail-ring buttons (tags 12301 to 12303).
			case 13:		// 設定メニュー
			{
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				int mailMenuCur = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3343, 0, 0));
				
				PhoneButton wallbtn = new PhoneButton();
				wallbtn.initWithFrame(Layout.PHONE_RECT19);
				wallbtn.setButtonTitle("更改壁纸", KDButton.CotrolState.Normal);
				wallbtn.setTag( 12301 );
				wallbtn.delegate = this;
				displayView.addSubview( wallbtn );
				
				PhoneButton voiceRing = new PhoneButton();
				voiceRing.initWithFrame(Layout.PHONE_RECT20);
				voiceRing.setButtonTitle("来电铃声设定", KDButton.CotrolState.Normal);
				voiceRing.setTag( 12302 );
				voiceRing.delegate = this;
				displayView.addSubview( voiceRing );
				
				PhoneButton mailRing = new PhoneButton();
				mailRing.initWithFrame(Layout.PHONE_RECT21);
				mailRing.setButtonTitle("来件铃声设定", KDButton.CotrolState.Normal);
				mailRing.setTag( 12303 );
				mailRing.delegate = this;
				displayView.addSubview( mailRing );
				
				KDTextLabel comment = new KDTextLabel();
				comment.setColor( kdColor3B.ccTRANSPARENT );
				comment.setFrame(Layout.PHONE_RECT24);
				comment.setFont("DroidSans", 16.0f);
				comment.setTextColor(kdColor3B.ccWHITE);
				comment.setTag( 12306 );
				
				// The hint under the buttons follows cursor 3343 for values 0 to 4; -1, set by the
				// main-menu settings button, adds no hint.
				switch( mailMenuCur )
				{
				case 0:
					comment.text = "更改壁纸";
					displayView.addSubview( comment );
					break;
				case 1:
					comment.text = "设定来电铃声";
					displayView.addSubview( comment );
					break;
				case 2:
					comment.text = "设定来件铃声";
					displayView.addSubview( comment );
					break;
				case 3:
					comment.text = "设定来电时的振动模式";
					displayView.addSubview( comment );
					break;
				case 4:
					comment.text = "设定来件时的振动模式";
					displayView.addSubview( comment );
					break;
				default:
					break;
				}
			}
			break;
				
			// Reply/attachment popup for the mail in 3307. Its bitmap is drawn at (15, 100) and
			// the whole popup view is shifted up 20 points.
			case 19:		// 回信/附件菜单
			{
				int cursor = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3316, 0, 0));
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(0.0f, -20.0f, 200.0f, 250.0f));
				
				Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpBitmap); 
				
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					canvas.drawBitmap(KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap(), 15, 100, paint_ );
				}
				else
				{
					canvas.drawBitmap(KDImage.createImageWithFile("phone_submenu").getBitmap(), 15, 100, paint_ );
				}
				
				int currentMail = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0) );
				int sendMail = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3317, 0, 0));
				Hashtable<String, Object> mailData	= m_pEngine.m_database.getMail( currentMail );
				int attach = PhoneMailView.MailData.getMailAttach( mailData );
				
				// 999 stands for "no reply"; a reply is looked up only when the mail's bit 8 is
				// set.
				int reply = 999;
				if( GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[currentMail] & 8 ) )	// アドレス開いている場合
				{
					reply = PhoneMailView.MailData.getMailReply( mailData, 0 );
				}

				PhoneButton btn = null;
				// The reply button also needs a reply mail in 3317; mailView writes 999 there when
				// the tap did not choose a reply line.
				if( reply != 999 && sendMail != 999 )
				{
					btn = new PhoneButton();
					btn.initWithFrame( CGRect.make(30.0f, 120.0f, 100, 30));
					btn.setButtonTitle("回信", KDButton.CotrolState.Normal);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
					}
					if( m_pEngine.FLAG( 2610 ) )
					{
						btn.setSelected(false);
					}
					else if( cursor == 0 )
					{
						btn.setSelected(true);
					}
					
					subMenu.addSubview(btn);
					btn.setTag( 12310 );
					btn.delegate = this;
				}
				
				// The attachment button takes the lower slot when a reply button exists and the
				// upper slot otherwise.
				if( attach != 999 )	// 添付あり
				{	
					PhoneButton attachBtn;
					if( btn != null ) {
						attachBtn = new PhoneButton();
						attachBtn.initWithFrame( Layout.PHONE_RECT25 );
					}
					else {
						attachBtn = new PhoneButton();
						attachBtn.initWithFrame( Layout.PHONE_RECT26);
					}
					attachBtn.setButtonTitle("打开附件", KDButton.CotrolState.Normal);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						attachBtn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
					}
					// Cursor 3316 counts buttons from the top: with no reply button, cursor 0
					// selects the attachment; with one, cursor 1 does. Nothing is selected while
					// flag 2610 is set.
					if( m_pEngine.FLAG( 2610 ) )
					{
						attachBtn.setSelected(false);
					}
					else if( cursor == 0 && reply == 999
						||	 cursor == 1 && reply != 999 )
					{
						attachBtn.setSelected(true);
					}
					attachBtn.delegate = this;
					subMenu.addSubview(attachBtn);
					attachBtn.setTag( 12298 );
				}
				
				KDImage bgSubmenu = KDImage.createImageWithBitmap(tmpBitmap);
				subMenu.setImage( bgSubmenu );
				
				displayView.addSubview( subMenu );
			}
			break;
			
			// Main menu with four image buttons, tags 12294 to 12297, each showing its "on" image
			// when selected.
			case 20:		// メインメニュー
			{
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				// Variable 3312 picks the selected button 0 to 3; -1, written by the idle screen's
				// confirm, selects none.
				int nSelected = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3312, 0, 0));
				
				PhoneButton mailBtn = new PhoneButton();
				mailBtn.initWithFrame(Layout.PHONE_RECT28);
				KDImage onImage = KDImage.createImageWithFile("mail_on");
				KDImage offImage = KDImage.createImageWithFile("mail_off");
				if( nSelected == 0 )
					mailBtn.setSelected(true);
				else
					mailBtn.setSelected(false);
				mailBtn.setImage(offImage, KDButton.CotrolState.Normal);
				mailBtn.setImage(onImage, KDButton.CotrolState.Selected);
				mailBtn.setTag( 12294 );
				mailBtn.delegate = this;
				displayView.addSubview( mailBtn );
				
				PhoneButton addressBtn = new PhoneButton();
				addressBtn.initWithFrame(Layout.PHONE_RECT29);
				onImage = KDImage.createImageWithFile("address_on");
				offImage = KDImage.createImageWithFile("address_off");
				if( nSelected == 1 )
					addressBtn.setSelected(true);
				else
					addressBtn.setSelected(false);
				addressBtn.setImage(offImage, KDButton.CotrolState.Normal);
				addressBtn.setImage(onImage, KDButton.CotrolState.Selected);
				addressBtn.setTag( 12295 );
				addressBtn.delegate = this;
				displayView.addSubview( addressBtn );
				
				PhoneButton iModeBtn = new PhoneButton();
				iModeBtn.initWithFrame(Layout.PHONE_RECT30);
				onImage = KDImage.createImageWithFile("imode_on");
				offImage = KDImage.createImageWithFile("imode_off");
				if( nSelected == 2 )
					iModeBtn.setSelected(true);
				else
					iModeBtn.setSelected(false);
				iModeBtn.setImage(offImage, KDButton.CotrolState.Normal);
				iModeBtn.setImage(onImage, KDButton.CotrolState.Selected);
				iModeBtn.setTag( 12296 );
				iModeBtn.delegate = this;
				displayView.addSubview( iModeBtn );
				
				PhoneButton settingBtn = new PhoneButton();
				settingBtn.initWithFrame(Layout.PHONE_RECT31);
				onImage = KDImage.createImageWithFile("setting_on");
				offImage = KDImage.createImageWithFile("setting_off");
				if( nSelected == 3 )
					settingBtn.setSelected(true);
				else
					settingBtn.setSelected(false);
				settingBtn.setImage(offImage, KDButton.CotrolState.Normal);
				settingBtn.setImage(onImage, KDButton.CotrolState.Selected);
				settingBtn.setTag( 12297 );
				settingBtn.delegate = this;
				displayView.addSubview( settingBtn );
			}
			break;
			
			// Shows the mail being sent or replied with (ID in 3317). A button from y 45 to the
			// bottom sends taps to touchBegan, so a tap confirms the send.
			case 22:		// 送信メール表示
			{
				KDButton pButton = new KDButton();
				pButton.setFrame( CGRect.make(0, 45,200,250) );
				pButton.addTarget(this, "touchBegan");
				
				displayView.removeAllChildren( true );
				displayView.addSubview( pButton );
				
				displayView.setImage(getBackgroundImage());
				
				KDScrollView mailContentView = new KDScrollView();
				mailContentView.setFrame(Layout.PHONE_DISPLAY_CLIENT_FRAME);
				
				int mailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3317, 0, 0));
				Hashtable<String, Object> mailData = m_pEngine.m_database.getMail( mailID );
				byte[] mailFlag = m_pEngine.m_database.mailFlag;
				// Marks that mail read (bit 4) unless its ID is 0xffff, then refreshes the unread
				// state.
				if( mailID != 0xffff ) mailFlag[ mailID ] |= 4;
				m_pEngine.m_database.setUnreadMail( m_pEngine, mailID );
				
				PhoneMailView contentView = new PhoneMailView();
				contentView.initWithFrame(Layout.PHONE_DISPLAY_CLIENT_BOUNDS, 22, m_pEngine );
				contentView.setMailData( mailData );
				
				int nLine = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3318, 0, 0));
				contentView.delegate = this;
				mailContentView.addScrollData(contentView);
				// A negative saved line (variable 3318) is treated as 0 before it becomes the
				// scroll offset; the reply button writes 0 there.
				if( nLine < 0 ) nLine = 0;
				mailContentView.setScrollContentSize(CGSize.make(contentView.getFrame().size.width, contentView.getFrame().size.height));
				mailContentView.setScrollContentOffset(CGPoint.make(0, contentView.getLineHeigth() * nLine ));
				displayView.addSubview(mailContentView);
				
				m_pEngine.submitAchievement( 25 );
			}
			break;
			
			// Shows the number text held in string variable 2250, right-aligned in a large font.
			case 23:		// 番号表示
			{
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				KDTextLabel label = new KDTextLabel();
				label.setFrame(Layout.PHONE_RECT32);
				label.text = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE(2250, 0, 0));
				label.setTextColor( kdColor3B.ccWHITE );
				label.setFont("DroidSans", 36);
				label.setTextAlignment(KDTextLabel.TextAlignment.RIGHT);
				displayView.addSubview( label );
				cancelButton.setVisible(false);
			}
			break;
			
			// Sending finished. The sound plays only with flag 2610 set; the "mail sent" panel is
			// drawn, the answered mail's status is updated and the lists are rebuilt.
			case 24:		// メール送信完了
			{
				if( m_pEngine.FLAG( 2610 ) )
				{
					m_pEngine.playEFF("SGSE164", 100, 2, false);
				}
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(0.0f, 0.0f, 200.0f, 250.0f));
				
				Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpBitmap);
				
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					canvas.drawBitmap(KDImage.createImageWithFile(String.format("message%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap(), 0, 85, paint_);
				}
				else
				{
					canvas.drawBitmap(KDImage.createImageWithFile("message").getBitmap(), 0, 85, paint_);
				}
				
				paint_.setColor(Color.RED);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					paint_.setColor(Color.WHITE);
				}
				canvas.drawText("邮件已发送", Layout.PHONE_RECT33.origin.x, Layout.PHONE_RECT33.origin.y, paint_ );
				
				KDImage bgSubmenu = KDImage.createImageWithBitmap(tmpBitmap);
				subMenu.setImage( bgSubmenu );
				displayView.addSubview( subMenu );
				
				byte[] mailFlag = m_pEngine.m_database.mailFlag;
				int mailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0));
				// When the answered mail (3307) has bit 8 set, it gains the replied bit 0x10 and
				// loses bit 8, e.g. 0x0D becomes 0x15, and the sent mail (3317) gains bit 0x1 so
				// PhoneInit below lists it.
				if( mailID != 0xffff && GlobalMacro.intToBoolean( mailFlag[mailID] & 8 ) )
				{	// 已回信
					mailFlag[mailID] |= 0x10;
					mailFlag[mailID] &= ~8;
					int sendMailNo = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3317, 0, 0));
					mailFlag[sendMailNo] |= 1;
				}
				// After the unread state is recomputed, flags 2602 and 2620 are cleared and 2615
				// is set.
				m_pEngine.m_database.setUnreadAllMail( m_pEngine );
				m_pEngine.setFlag( 2602, false );
				m_pEngine.setFlag( 2620, false );
				m_pEngine.setFlag( 2615, true );
				// Rebuilding here puts the newly visible mail into its box and refreshes the
				// published counts.
				PhoneInit();
			}
			break;
			
			case 25:		// 着信中
			{
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				KDImageView ringAnimation = new KDImageView();
				ringAnimation.setFrame(Layout.PHONE_RECT34);
				for( int i=1; i<=7; i++)
				{					
					ringAnimation.addAnimationImages("phone_busy_0" + i, "icons");
				}
				ringAnimation.setAnimationDuration(0.5f); 			// 0.5
				
				displayView.addSubview( ringAnimation );
				ringAnimation.startAnimating();
				cancelButton.setVisible(false);
			}
			break;
			
			case 26:		// 受信中の背景
			{
				displayView.setImage(getBackgroundImage());
				displayView.removeAllChildren( true );
				cancelButton.setVisible(false);
			}
			break;
			
			// Send/save popup with buttons tagged 12312 (send) and 12311 (save); cursor 3347 picks
			// the selected one while flag 2610 is clear.
			case 34:		// 发送/保存菜单
			{
				int cursor = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3347, 0, 0));
				KDImageView subMenu = new KDImageView();
				
				Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpBitmap);
				
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					canvas.drawBitmap(KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap(), 15, 100, paint_ );
				}
				else
				{
					canvas.drawBitmap(KDImage.createImageWithFile("phone_submenu").getBitmap(), 15, 100, paint_ );
				}
				KDImage bgSubmenu = KDImage.createImageWithBitmap(tmpBitmap);
				subMenu.initWithImage( bgSubmenu );
				
				PhoneButton btn = new PhoneButton();
				btn.initWithFrame( Layout.PHONE_RECT35 );
				btn.setButtonTitle("发送", KDButton.CotrolState.Normal);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
				}
				if( m_pEngine.FLAG( 2610 ) )
				{
					btn.setSelected(false);
				}
				else if( cursor == 0 )
				{
					btn.setSelected(true);
				}
				subMenu.addSubview(btn);
				btn.setTag( 12312 );
				btn.delegate = this;
				
				btn = new PhoneButton();
				btn.initWithFrame( Layout.PHONE_RECT36 );
				btn.setButtonTitle("保存", KDButton.CotrolState.Normal);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
				}
				if( m_pEngine.FLAG( 2610 ) )
				{
					btn.setSelected(false);
				}
				else if( cursor == 1 )
				{
					btn.setSelected(true);
				}
				subMenu.addSubview(btn);
				btn.setTag( 12311 );
				btn.delegate = this;
				
				displayView.addSubview( subMenu );
			}
			break;
			
			// Address popup offering a call (flag 2603) and/or a mail (flag 2602).
			case 39:		// 通讯录子菜单
			{
				// With neither option available the method returns false, so setMode keeps the
				// address list and does not push history.
				if( m_pEngine.FLAG( 2603 ) == false && m_pEngine.FLAG( 2602 ) == false )
				{
					return false;
				}
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(0.0f, 0.0f, 200.0f, 250.0f));
				
				Bitmap tmpBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpBitmap);
				
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					canvas.drawBitmap(KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10)).getBitmap(), 15, 100, paint_ );
				}
				else
				{
					canvas.drawBitmap(KDImage.createImageWithFile("phone_submenu").getBitmap(), 15, 100, paint_ );
				}
				KDImage bgSubmenu = KDImage.createImageWithBitmap(tmpBitmap);
				subMenu.setImage( bgSubmenu );
				
				int i = 0;
				PhoneButton btn;
				// Counter i is 1 when the call button exists, so PHONE_RECT38(i) places the mail
				// button below it, or in the top slot when it is the only option.
				if( m_pEngine.FLAG( 2603 ) )
				{
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT37 );
					btn.setButtonTitle("拨打电话", KDButton.CotrolState.Normal);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
					}
					if( m_pEngine.FLAG( 2610 ) )
					{
						btn.setSelected(false);
					}
					else
					{
						btn.setSelected(true);
					}
					btn.setTag( 12299 );
					btn.delegate = this;
					subMenu.addSubview(btn);
					i++;
				}
				if( m_pEngine.FLAG( 2602 ) )
				{
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT38(i) );
					btn.setButtonTitle("发送邮件", KDButton.CotrolState.Normal);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
					}
					if( m_pEngine.FLAG( 2610 ) )
					{
						btn.setSelected(false);
					}
					else
					{
						btn.setSelected(true);
					}
					btn.setTag( 12300 );
					btn.delegate = this;
					subMenu.addSubview(btn);
				}
				displayView.addSubview( subMenu );
			}
			break;
			
			// Empties the screen and hides the cancel button; getBackgroundImage returns null for
			// this mode and is not called here.
			case 99:
				cancelButton.setVisible(false);
				displayView.removeAllChildren( true );
				break;
			
			// Wallpaper popup at (15, 90), tagged 1000, with preview (12317) and set (12318)
			// buttons.
			case 100:		// 壁纸 预览/设定
			{
				KDImage submenuImage = KDImage.createImageWithFile("phone_submenu");
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					submenuImage = KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10));
				}
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(15.0f, 90.0f, submenuImage.getImageSize().width, submenuImage.getImageSize().height));
				subMenu.setImage( submenuImage );
				subMenu.setTag(1000);
				
				PhoneButton btn = new PhoneButton();
				btn.initWithFrame( Layout.PHONE_RECT39 );
				btn.setButtonTitle("预览", KDButton.CotrolState.Normal);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
				}
				btn.setTag( 12317 );
				btn.delegate = this;
				subMenu.addSubview(btn);
				
				PhoneButton setBtn = new PhoneButton();
				setBtn.initWithFrame( Layout.PHONE_RECT40 );
				setBtn.setButtonTitle("设定", KDButton.CotrolState.Normal);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					setBtn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
				}
				setBtn.setTag( 12318 );
				setBtn.delegate = this;
				subMenu.addSubview(setBtn);
				
				displayView.addSubview( subMenu );
			}
			break;
			
			// Ringtone popup. When the chosen row in 3344 is 0 only a "set" button appears in the
			// upper slot; otherwise a preview button takes that slot and "set" moves below it.
			case 101:
			case 102:		// 铃声 试听/设定
			{
				KDImage submenuImage = KDImage.createImageWithFile("phone_submenu");
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					submenuImage = KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10));
				}
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(15.0f, 90.0f, submenuImage.getImageSize().width, submenuImage.getImageSize().height));
				subMenu.setImage( submenuImage );
				subMenu.setTag(1000);
				
				PhoneButton btn;
				if( GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) ) == 0 )
				{
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT41 );
				}
				else
				{					
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT41 );
					btn.setButtonTitle("试听", KDButton.CotrolState.Normal);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
					}
					
					// Mode 101 (call ring) uses tags 12319 and 12320, mode 102 (mail ring) 12321
					// and 12322.
					if( mode == 101 )
					{
						btn.setTag( 12319 );
					}
					else
					{
						btn.setTag( 12321 );
					}
					btn.delegate = this;

					subMenu.addSubview(btn);
					
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT42 );
				}
				
				btn.setButtonTitle("设定", KDButton.CotrolState.Normal);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
				}
				
				if( mode == 101 )
				{
					btn.setTag( 12320 );
				}
				else
				{
					btn.setTag( 12322 );
				}
				btn.delegate = this;

				subMenu.addSubview(btn);
				displayView.addSubview( subMenu );
			}
			break;
			
			// Vibration popup built the same way: row 0 (shown as "OFF" in the list) gets only the
			// "set" button. Mode 103 uses tags 12323 and 12324, mode 104 tags 12325 and 12326.
			case 103:
			case 104:		// 振动 确认/设定
			{
				KDImage submenuImage = KDImage.createImageWithFile("phone_submenu");
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					submenuImage = KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10));
				}
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(15.0f, 90.0f, submenuImage.getImageSize().width, submenuImage.getImageSize().height));
				subMenu.setImage( submenuImage );
				subMenu.setTag(1000);
				
				PhoneButton btn;
				// This popup is tagged 1000 so modes 111 and 113 can remove it when the test
				// starts.
				if( GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) ) == 0 )
				{
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT43 );
				}
				else
				{					
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT44 );
					btn.setButtonTitle("震动确认", KDButton.CotrolState.Normal);
					if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
					|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
					{
						btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
					}
					
					if( mode == 103 )
					{
						btn.setTag( 12323 );
					}
					else
					{
						btn.setTag( 12325 );
					}
					btn.delegate = this;

					subMenu.addSubview(btn);
					
					btn = new PhoneButton();
					btn.initWithFrame( Layout.PHONE_RECT45 );
				}
				
				btn.setButtonTitle("设定", KDButton.CotrolState.Normal);
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					btn.setTitleColor( kdColor3B.ccWHITE, KDButton.CotrolState.Normal );
				}
				
				if( mode == 103 )
				{
					btn.setTag( 12324 );
				}
				else
				{
					btn.setTag( 12326 );
				}
				btn.delegate = this;

				subMenu.addSubview(btn);
				displayView.addSubview( subMenu );
			}
			break;
	
			// Full-screen preview: the background for mode 105 draws the wallpaper chosen in 3344.
			case 105:		// 壁纸预览
			{
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				
				PhoneButton emptyButton = new PhoneButton();
				emptyButton.initWithFrame( CGRect.make(0.0f, 0.0f, 0.0f, 0.0f));
				
				displayView.addSubview( emptyButton );
			}
			break;
			
			// Confirmation popup after a setting is changed; the text depends on which setting
			// mode 106 to 114 is shown.
			case 106:
			case 108:
			case 110:
			case 112:
			case 114:		// 设定完成
			{
				displayView.setTag( 1000 );
				
				KDImage submenuImage = KDImage.createImageWithFile("phone_submenu");
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					submenuImage = KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10));
				}
				
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(16.0f, 90.0f, submenuImage.getImageSize().width, submenuImage.getImageSize().height));
				subMenu.setImage( submenuImage );
				
				KDTextLabel label = new KDTextLabel();
				label.setFrame(Layout.PHONE_RECT49);
				label.setTextColor( kdColor3B.ccBLACK );
				label.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
				label.setLineBreak( true );
				label.setFont("DroidSans", 16);
				
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 1
				|| GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) == 4)
				{
					label.setTextColor( kdColor3B.ccWHITE );
				}
				
				if( mode == 108 )
					label.text = "已更改来电铃声";
				else if( mode == 110 )
					label.text = "已更改来件铃声";
				else if( mode == 106 )
					label.text = "已更改壁纸";
				else if( mode == 112 )
					label.text = "已更改\n来电时\n振动模式";
				else if( mode == 114 )
					label.text = "更改了收到邮\n件时候的震动\n模式";
					
				subMenu.addSubview(label);
				displayView.addSubview( subMenu );
			}
			break;
				
			// Preview of the ring chosen in 3344: mode 109 plays its "MailRing" entry and mode 107
			// its "PhoneRing" entry as BGM, with an animation and a clock starting at 00:00:00.
			case 107:
			case 109:		// 铃声试听
			{
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				// The clock restarts from 0 each time this screen is drawn.
				musicClockStartTime = 0.0f;
				KDImageView ringAnimation = new KDImageView();
				ringAnimation.setFrame(Layout.PHONE_RECT46);
				for( int i=1; i<=7; i++)
				{					
					ringAnimation.addAnimationImages("phone_busy1_0" + i, "icons");
				}
				ringAnimation.setAnimationDuration(0.5f); 			// 0.5
				
				displayView.addSubview( ringAnimation );
				ringAnimation.startAnimating();
				
				musicClock = new KDTextLabel();
				musicClock.setFrame( Layout.PHONE_RECT48 );
				musicClock.setTextColor(kdColor3B.ccWHITE);
				musicClock.setTextAlignment( KDTextLabel.TextAlignment.LEFT );
				musicClock.setFont("DroidSans", 32);
				musicClock.text = "00:00:00";
				
				displayView.addSubview(musicClock);
				
				int melodyIndex 			= GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) );
				HashMap<String,Object> melodyData = (HashMap<String, Object>) ringTable.get( melodyIndex );
				
				String melodyName;
				if( mode == 109 )
					melodyName = GlobalMacro.toStringAny(melodyData.get("MailRing"));
				else
					melodyName = GlobalMacro.toStringAny(melodyData.get("PhoneRing"));
				
				m_pEngine.playBGM( melodyName, 100);
				// Unscheduling first keeps only one one-second timer running when the screen is
				// redrawn; back and close unschedule it and restore the game BGM.
				unschedule("musicTimerProc" );
				schedule( "musicTimerProc" , 1.0f);
			}
			break;

			case 111:
			case 113:		// 振动测试
			{
				// Removes the child tagged 1000 before the test popup is added.
				displayView.removeChild( 1000, true );
				
				KDImage submenuImage = KDImage.createImageWithFile("phone_submenu");
				if( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) != 0 )
				{
					submenuImage = KDImage.createImageWithFile(String.format("phone_submenu%d", GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3356, 0, 0) ) * 10));
				}
				KDImageView subMenu = new KDImageView();
				subMenu.setFrame(CGRect.make(16.0f, 90.0f, submenuImage.getImageSize().width, submenuImage.getImageSize().height));
				subMenu.setImage( submenuImage );

				KDTextLabel label = new KDTextLabel();
				label.setFrame(Layout.PHONE_RECT50);
				label.setTextColor( kdColor3B.ccBLACK );
				label.setFont("DroidSans", 20);
				label.text = "振动测试";
				subMenu.addSubview(label);
				displayView.addSubview( subMenu );

				// The vibration pattern is the row chosen in 3344; back and close stop it.
				int vibType	= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ));
				m_pEngine.playVib( vibType );
			}
			break;
				
			// Plays one melody from the current mail's music attachment, with the same animation
			// and clock as the ring preview.
			case 115:		// 附件音乐播放
			{
				KDButton pButton = new KDButton();
				pButton.setFrame( CGRect.make(0, 0,200,250) );
				pButton.setImage( getBackgroundImage(), KDButton.CotrolState.Normal );
				pButton.addTarget(this, "touchBegan");
				
				displayView.setImage( getBackgroundImage() );
				displayView.removeAllChildren( true );
				displayView.addSubview( pButton );
				
				musicClockStartTime = 0.0f;
				KDImageView ringAnimation = new KDImageView();
				ringAnimation.setFrame(Layout.PHONE_RECT46);
				for( int i=1; i<=7; i++)
				{					
					ringAnimation.addAnimationImages("phone_busy1_0" + i, "icons");
				}
				ringAnimation.setAnimationDuration(0.5f); 			// 0.5
				
				displayView.addSubview( ringAnimation );
				ringAnimation.startAnimating();

				musicClock = new KDTextLabel();
				musicClock.setFrame(Layout.PHONE_RECT48);
				musicClock.setTextAlignment( KDTextLabel.TextAlignment.LEFT );
				musicClock.setTextColor( kdColor3B.ccWHITE );
				musicClock.setFont("DBLCDTempBlack", 32);
				musicClock.text = "00:00:00";
				
				displayView.addSubview(musicClock);
				
				int currentMail = GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3307, 0, 0 ) );
				Hashtable<String, Object> mailData	= m_pEngine.m_database.getMail( currentMail );
				int attach = PhoneMailView.MailData.getMailAttach( mailData );
				Hashtable<String, Object> attachData = m_pEngine.m_database.getAttach(attach);
				
				@SuppressWarnings("unchecked")
				ArrayList<Object> attachContent = (ArrayList<Object>) attachData.get("data");
				// The attachment's "data" list holds ring numbers; entry nCurrentAttach indexes
				// the database's phoneRingData.
				int nMusicNum = GlobalMacro.ObjectToInt(attachContent.get(nCurrentAttach));
				
				@SuppressWarnings("unchecked")
				HashMap<String,Object> ringData = (HashMap<String, Object>) m_pEngine.m_database.phoneRingData.get(nMusicNum);
				
				// Playing a melody sets the engine flag named in its "flag" entry, so PhoneInit
				// lists it from then on.
				int ringFlag = GlobalMacro.ObjectToInt(ringData.get("flag"));
				m_pEngine.SET_FLAG(ringFlag, true);
				
				String melodyName;
				melodyName = GlobalMacro.toStringAny(ringData.get("PhoneRing"));

				// The entry is also added to the current ring list if missing, and achievement 32
				// is submitted once that list holds 12 entries.
				if( ringTable.contains( ringData ) == false )
					ringTable.add( ringData );
				
				if( ringTable.size() == 12 ) {
					m_pEngine.submitAchievement( 32 );
				}	
				
				m_pEngine.playBGM( melodyName, 100);
				unschedule("musicTimerProc" );
				schedule( "musicTimerProc" , 1.0f);
			}
			break;
				
			// Web screen: the engine shows its phone web view beside the screen area.
			case 116:	// WEBブラウザ
			{	
				// The anchor is 2 points right of displayView's right edge and 50 points below its
				// position, converted to world coordinates.
				CGPoint worldPoint = convertToWorldSpace(displayView.getPosition().x + displayView.getContentSize().width + 2, displayView.getPosition().y + 50);
				Display display = KDDirector.theApp.getWindowManager().getDefaultDisplay(); 
				int height = display.getHeight();

				displayView.removeAllChildren( true );
				displayView.setImage( getBackgroundImage() );

				// Width scales the 200-point screen by the device height over 480 and by 1.56,
				// e.g. a 720-pixel height gives 200 × 1.5 × 1.56 = 468.
				m_pEngine.loadPhoneWebView( worldPoint , (int) (displayView.getContentSize().width * height/480.0f * 1.56f) );
				m_bWebViewShow = true;
			}
			break;
				
			default:
				
				break;
		}
		// Reached only after a successful draw; open later draws the mode stored here.
		m_pEngine.setOnlyVarValue( 3302, mode );
		return true;
	}
	
	/**
	 * Runs 1.5 s after mode 9 was drawn with flag 2610 set. drawDisplay shows mode 24 without
	 * pushing history and lets the script run.
	 */
	public void sendingDidStop( float interval )
	{
		unschedule( "sendingDidStop" );
		drawDisplay(24);
	}
	
	/**
	 * Goes back one screen: pops the newest saved mode, or uses 0 when the history is empty, and
	 * redraws only when flag 2600 is set. The draw result is not checked, so a mode whose draw
	 * fails stays current.
	 */
	public void restoreMode()
	{
		if( stateStack.size() > 0 )
		{
			mode = GlobalMacro.ObjectToInt(stateStack.lastElement());
			stateStack.remove( stateStack.size()-1 );
		}
		else
		{
			mode = 0;
		}
		if( m_pEngine.FLAG( 2600 ) )
		{
			cancelButton.setVisible(true);
			displayView.setVisible(true);
			drawPhoneDisplay();
		}
	}
	
	/**
	 * Changes screen and records the previous one. It redraws only when flag 2600 is set;
	 * otherwise only mode changes. The old mode is pushed only if the draw succeeded, flag 2610 is
	 * set and the old mode is not 22, e.g. main menu 20 to mail menu 1 pushes 20, and back returns
	 * to 20. A failed draw restores the old mode.
	 */
	public void setMode( int _mode)
	{
		int oldMode = mode;
		mode = _mode;
		
		if( m_pEngine.FLAG( 2600 ) )
		{
			cancelButton.setVisible(true);
			displayView.setVisible(true);
			if( drawPhoneDisplay() )
			{
				// 记录旧模式以便返回
				if( m_pEngine.FLAG( 2610 ) && oldMode != 22 )
				{
					stateStack.add( oldMode );
				}
			}
			else
			{
				mode = oldMode;
			}
		}
	}
	
	/**
	 * Replaces the current screen without touching the history, so back skips it; used for
	 * next/previous mail, popup actions and confirmation screens.
	 */
	public void setModeWithOutSaveState( int _mode )
	{
		int oldMode = mode;
		mode = _mode;
		
		if( m_pEngine.FLAG( 2600 ) )
		{
			cancelButton.setVisible(true);
			displayView.setVisible(true);
			if( drawPhoneDisplay() == false )
			{
				mode = oldMode;
			}
		}
	}
	
	/**
	 * Handles PhoneButton presses and the confirm events sent by touchBegan and mailAttach. Each
	 * case writes the script variables the next screen reads and then changes mode; the event is
	 * the button's tag.
	 */
	@Override
	public void phoneButton(PhoneButton sender, int event) 
	{
		// Every button is ignored unless flag 2610 is set. Buttons are also ignored while mode 9
		// (sending) is shown, so input cannot cut into sending before sendingDidStop moves on to
		// mode 24.
		if( m_pEngine.FLAG( 2610 ) && mode != 9 )
		{
			switch( event )
			{
			// Opening a box sets box type 3303 and resets page 3305 and cursor 3306 to the first
			// mail.
			case 12290:		// 收件箱
				m_pEngine.SET_VAR_INT_VALUE(3303, 0, 0, 0 );
				m_pEngine.SET_VAR_INT_VALUE( 3306 , 0, 0, 0 );
				m_pEngine.SET_VAR_INT_VALUE( 3305 , 0, 0, 0 );

				setMode( 3 );
				m_pEngine.SET_FLAG( 2604, false );
				break;
			case 12291:		// 发件箱
				m_pEngine.SET_VAR_INT_VALUE(3303, 0, 0, 1 );
				m_pEngine.SET_VAR_INT_VALUE( 3306 , 0, 0, 0 );
				m_pEngine.SET_VAR_INT_VALUE( 3305 , 0, 0, 0 );
		    	setMode( 2 );						
				break;
			case 12294:
				// Writing -1 to a menu cursor shows the next menu with nothing preselected.
				m_pEngine.SET_VAR_INT_VALUE( 3303, 0, 0, -1 );
				setMode( 1 );
				break;
			case 12295:
				m_pEngine.SET_VAR_INT_VALUE( 3321, 0, 0, -1 );
				setMode( 6 );
				break;
			case 12296:
				setMode( 116 );
				break;
			case 12297:
				m_pEngine.SET_VAR_INT_VALUE( 3343, 0, 0, -1 );
				setMode( 13 );
				break;
				
			// Opens the current mail's attachment: types 0, 1, 3 and 4 pass it to the display's
			// attachment view under game phase 502; type 2 plays music in mode 115, starting from
			// its first entry.
			case 12298:		// 添付開く
			{
				int currentMail = GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3307, 0, 0 ) );
				Hashtable<String, Object> mailData	= m_pEngine.m_database.getMail( currentMail );
				int attach = PhoneMailView.MailData.getMailAttach( mailData );
				Hashtable<String, Object> attachData = m_pEngine.m_database.getAttach(attach);
				int attachType = GlobalMacro.ObjectToInt(attachData.get("type"));
				
				switch( attachType )
				{
				case 0:
				case 1:
				case 3:
				case 4:
					m_pEngine.setGamePhase( 502 );
					m_pEngine.m_pDisplay.setPhoneAttachMode( PhoneAttachView.ATT_MODE_MAMUAL, attach );
					break;
					
				case 2:		// 音楽
					nCurrentAttach = 0;
					setModeWithOutSaveState( 115 );
					break;
					
				default:
					break;
				}
			}
			break;
			
			// Call and mail choices from the address popup hand control to the script: both clear
			// flag 2610, which turns phone input off, and set 2611. A call sets 2614 and 2609; a
			// mail sets 2615 and clears 2609.
			case 12299:
				m_pEngine.SET_FLAG( 2614, true );
				m_pEngine.SET_FLAG( 2610, false );
				m_pEngine.SET_FLAG( 2611, true );
				m_pEngine.SET_FLAG( 2609, true );
				break;
			case 12300:
				m_pEngine.SET_FLAG( 2615, true );
				m_pEngine.SET_FLAG( 2610, false );
				m_pEngine.SET_FLAG( 2611, true );
				m_pEngine.SET_FLAG( 2609, false );
				break;

			case 12301:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, -1 );
				setMode( 14 );
				break;
			case 12302:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, -1 );
				setMode( 15 );
				break;
			case 12303:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, -1 );
				setMode( 16 );
				break;
			case 12304:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, -1 );
				setMode( 17 );
				break;
			case 12305:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, -1 );
				setMode( 18 );
				break;
				
			// Confirm. On the idle screen it opens the main menu; with new mail it walks on
			// through the mail menu to the received box, so history becomes [0, 20, 1] and back
			// returns through 1, 20 and 0.
			case 12307:		// 决定
				if( mode == 0 )
				{
					m_pEngine.SET_VAR_INT_VALUE( 3312, 0, 0, -1 );
					setMode( 20 );
					if( m_pEngine.FLAG( 2604 ) )
					{	// 有新邮件时直接打开收件箱
						m_pEngine.SET_VAR_INT_VALUE( 3312, 0, 0, 0 );
						m_pEngine.SET_VAR_INT_VALUE( 3303, 0, 0, 0 );
						setMode( 1 );
						m_pEngine.SET_VAR_INT_VALUE( 3303, 0, 0, 0 );
						m_pEngine.SET_VAR_INT_VALUE( 3306, 0, 0, 0 );
						m_pEngine.SET_VAR_INT_VALUE( 3305, 0, 0, 0 );
						setMode( 3 );
						m_pEngine.removeSound( 1, 2 );
						m_pEngine.stopVibration();
					}
					// An incoming call is answered by handing control to the script through flags,
					// after the main menu has already been drawn.
					if( m_pEngine.FLAG( 2605 ) )
					{	// 接听来电
						m_pEngine.SET_FLAG( 2605, false );
						m_pEngine.SET_FLAG( 2607, true );
						m_pEngine.SET_FLAG( 2610, false );
						m_pEngine.SET_FLAG( 2611, true );
						m_pEngine.SET_FLAG( 2609, false );
					}
				}
				else if( mode == 22 )
				{
					// When engine flags 449 and 451 are both set the send is handed to the script;
					// otherwise mode 9 starts the sending sequence and 22 is not pushed.
					if( m_pEngine.getFlag( 449 ) && m_pEngine.getFlag( 451 ) )
					{
						m_pEngine.setFlag( 2610, false );
						m_pEngine.setFlag( 2615, true );
						m_pEngine.runScript();
					}
					else
					{
						setMode( 9 );
					}
				}
				else if( mode == 24 )
				{
					restoreMode();
				}
				else if( mode == 115 )
				{	// 次のメロディ
					// Moves to the next melody of the attachment; at the end of the list nothing
					// changes.
					nCurrentAttach++;
					int currentMail = GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3307, 0, 0 ) );
					Hashtable<String, Object> mailData	= m_pEngine.m_database.getMail( currentMail );
					int attach = PhoneMailView.MailData.getMailAttach( mailData );
					Hashtable<String, Object> attachData = m_pEngine.m_database.getAttach(attach);
					
					@SuppressWarnings("unchecked")
					ArrayList<Object> attachContent = (ArrayList<Object>) attachData.get("data");
					
					if( nCurrentAttach < attachContent.size() )
					{
						setModeWithOutSaveState( 115 );
					}
				}
				break;
				
			// Back. Music and vibration tests are stopped first. On the mode 24 screen back does
			// nothing, so only confirm leaves it.
			case 12308:			// 返回
				if( mode == 109
				||	mode == 107
				||	mode == 115 ) {
					unschedule( "musicTimerProc" );
					m_pEngine.playBGM( (Vector) m_pEngine.getValueForVariable(500) );
				}
				if( mode == 111
				||	mode == 113 ) {
					m_pEngine.stopVibration();
				}
				if( mode != 24 )
				{
					if( m_bWebViewShow )
					{
						m_pEngine.removePhoneWebView();
					}
					restoreMode();
				}
				break;
				
			case 12310:		// 回信
				// Resets the reply view's saved line before mode 22 is drawn.
				m_pEngine.setOnlyVarValue( 3318, 0 );
				setModeWithOutSaveState( 22 );
				break;
				
			case 12312:		// 发送
				setModeWithOutSaveState( 9 );
				break;
				
			// Next received mail: the loop starts at 1 and adds 1 for each mail before the current
			// one, ending at position + 1, e.g. position 9 gives index 10, page 1 and cursor 0. If
			// the mail is not found, the index is the box size + 1 and phoneGetMailInfo leaves
			// 3307 unchanged.
			case 12313:		// 下一封收件
			{
				Hashtable<String, Object> currentMail = (Hashtable<String, Object>)sender.userInfo;
				int index = 1;
				for(int i=0; i<receiveMailBox.size(); i++)
				{
					Hashtable<String,Object> mail = (Hashtable<String,Object>)receiveMailBox.get(i);
					if( PhoneMailView.MailData.getMailID(mail) == PhoneMailView.MailData.getMailID( currentMail ) )
					{
						break;
					}
					index++;
				}
				m_pEngine.SET_VAR_INT_VALUE( 3305 , 0, 0, index / 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3306 , 0, 0, index % 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3313, 0, 0, 0 );
			
				// phoneGetMailInfo reads box type 3303, so the next mail is taken from the box
				// that variable names.
				phoneGetMailInfo();
				setModeWithOutSaveState( 5 );
			}
			break;
			
			// Previous received mail: starting at -1 yields position - 1, e.g. position 10 gives
			// 9, page 0 and cursor 9.
			case 12314:		// 上一封收件
			{
				Hashtable<String, Object> currentMail = (Hashtable<String, Object>)sender.userInfo;
				int index = -1;
				for(int i=0; i<receiveMailBox.size(); i++)
				{
					Hashtable<String,Object> mail = (Hashtable<String,Object>)receiveMailBox.get(i);
					if( PhoneMailView.MailData.getMailID(mail) == PhoneMailView.MailData.getMailID( currentMail ) )
					{
						break;
					}
					index++;
				}
				m_pEngine.SET_VAR_INT_VALUE( 3305 , 0, 0, index / 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3306 , 0, 0, index % 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3313, 0, 0, 0 );
			
				phoneGetMailInfo();
				setModeWithOutSaveState( 5 );
			}
			break;
			
			// Same position arithmetic in the sent box; phoneSetMailViewInfo then measures the new
			// mail before mode 4 is drawn.
			case 12315:		// 下一封发件
			{
				Hashtable<String, Object> currentMail = (Hashtable<String, Object>)sender.userInfo;
				int index = 1;
				for(int i=0; i<sendMailBox.size(); i++)
				{
					Hashtable<String,Object> mail = (Hashtable<String,Object>)sendMailBox.get(i);
					if( PhoneMailView.MailData.getMailID(mail) == PhoneMailView.MailData.getMailID( currentMail ) )
					{
						break;
					}
					index++;
				}
				m_pEngine.SET_VAR_INT_VALUE( 3305 , 0, 0, index / 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3306 , 0, 0, index % 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3313, 0, 0, 0 );
			
				phoneGetMailInfo();
				phoneSetMailViewInfo();
				setModeWithOutSaveState( 4 );
			}
			break;
			
			case 12316:		// 上一封发件
			{
				Hashtable<String, Object> currentMail = (Hashtable<String, Object>)sender.userInfo;
				int index = -1;
				for(int i=0; i<sendMailBox.size(); i++)
				{
					Hashtable<String,Object> mail = (Hashtable<String,Object>)sendMailBox.get(i);
					if( PhoneMailView.MailData.getMailID(mail) == PhoneMailView.MailData.getMailID( currentMail ) )
					{
						break;
					}
					index++;
				}
				m_pEngine.SET_VAR_INT_VALUE( 3305 , 0, 0, index / 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3306 , 0, 0, index % 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3313, 0, 0, 0 );
			
				phoneGetMailInfo();
				phoneSetMailViewInfo();
				setModeWithOutSaveState( 4 );
			}
			break;
			
			case 12317:		// 壁纸预览
				setModeWithOutSaveState( 105 );
				break;
				
			// Stores the chosen wallpaper's image name in 993 and submits achievement 27 only when
			// it differs from the current one.
			case 12318:		// 壁纸设定
			{
				int wallIndex 		= GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3344, 0, 0));
				HashMap<String,Object> wallData = (HashMap<String, Object>) wallpaperTable.get( wallIndex );
				String wallImageName = GlobalMacro.toStringAny(wallData.get("image"));
				String oldWallImageName = GlobalMacro.toStringAny( m_pEngine.VAR_STRING_VALUE( 993, 0, 0 ));
				if( oldWallImageName.equals( wallImageName ) == false )
				{
					m_pEngine.SET_VAR_STRING_VALUE( 993, 0, 0, wallImageName );
					m_pEngine.submitAchievement( 27 );
				}
				setModeWithOutSaveState( 106 );
			}
			break;
			
			case 12319:		// 来电铃声试听
				setModeWithOutSaveState( 107 );
				break;
				
			// Stores the chosen row's "PhoneRing" name in 994, submitting achievement 28 only when
			// it changes.
			case 12320:		// 来电铃声设定
			{
				int melodyIndex				= GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) );
				HashMap<String,Object> melodyData = (HashMap<String, Object>) ringTable.get(melodyIndex);
				String melodyName = GlobalMacro.toStringAny(melodyData.get("PhoneRing"));
				String oldMelodyName = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE( 994, 0, 0 ));
				if( oldMelodyName.equals( melodyName ) == false )
				{
					m_pEngine.SET_VAR_STRING_VALUE( 994, 0, 0, melodyName );
					m_pEngine.submitAchievement( 28 );
				}
				setModeWithOutSaveState( 108 );
			}
			break;
			
			case 12321:		// 来件铃声试听
				setModeWithOutSaveState( 109 );
				break;

			// Mail ring uses the row's "MailRing" name and string variable 996.
			case 12322:		// 来件铃声设定
			{
				int melodyIndex				= GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) );
				HashMap<String,Object> melodyData = (HashMap<String, Object>) ringTable.get(melodyIndex);
				String melodyName = GlobalMacro.toStringAny(melodyData.get("MailRing"));
				String oldMelodyName = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE( 996, 0, 0 ));
				if( oldMelodyName.equals( melodyName ) == false )
				{
					m_pEngine.SET_VAR_STRING_VALUE( 996, 0, 0, melodyName );
					m_pEngine.submitAchievement( 28 );
				}
				setModeWithOutSaveState( 110 );
			}
			break;
			
			case 12323:		// 来电振动测试
				setModeWithOutSaveState( 111 );
				break;
			
			// The vibration choice is saved as a row number in 995; drawTableCell compares rows
			// with it to mark the current setting.
			case 12324:		// 来电振动设定
			{
				int vibIndex = GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) );
				m_pEngine.SET_VAR_INT_VALUE( 995, 0, 0, vibIndex );
				setModeWithOutSaveState( 112 );
			}
			break;
			
			case 12325:		// 来件振动测试
				setModeWithOutSaveState( 113 );
				break;
			
			// Mail vibration is saved in 997.
			case 12326:		// 来件振动设定
			{
				int vibIndex = GlobalMacro.ObjectToInt( m_pEngine.VAR_INT_VALUE( 3344, 0, 0 ) );
				m_pEngine.SET_VAR_INT_VALUE( 997, 0, 0, vibIndex );
				setModeWithOutSaveState( 114 );
			}
			break;
				
			default:
				
				break;
			}
		}
	}
	
	/**
	 * Fades the display's phone trigger fully in (true) or out (false) over 2 s; does nothing
	 * while that trigger is null.
	 */
	public void	setInteractionEnable(boolean bEnable)
	{
		if( m_pEngine.m_pDisplay.m_phoneTrigger != null )
		{
			if( bEnable )
			{
				KDFadeTo fadeTo = KDFadeTo.action(2.0f, 255);
				m_pEngine.m_pDisplay.m_phoneTrigger.runAction(fadeTo);
			}
			else
			{
				KDFadeTo fadeTo = KDFadeTo.action(2.0f, 0x0);
				m_pEngine.m_pDisplay.m_phoneTrigger.runAction(fadeTo);
			}
		}
	}

	/**
	 * Called by a PhoneMailView when a line is chosen; index is the chosen reply line, -1 for
	 * none. In mode 5 a reply can be picked only while the mail has bit 8 and not yet bit 0x10;
	 * otherwise 3317 becomes 999 and the popup opens only for an attachment.
	 */
	@Override
	public void mailView(PhoneMailView _view, int index) {
		if( m_pEngine.FLAG( 2610 ) && mode != 9 )
		{
			if( mode == 5 )
			{
				int mailID = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3307, 0, 0));
				Hashtable<String, Object> mailData = m_pEngine.m_database.getMail( mailID );
				
				if( GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[mailID] & 8 ) &&
					GlobalMacro.intToBoolean( m_pEngine.m_database.mailFlag[mailID] & 0x10 ) == false &&
					index != -1 )
				{
					int replyMail = PhoneMailView.MailData.getMailReply( mailData, index );
					
					m_pEngine.SET_VAR_INT_VALUE(3317, 0, 0, replyMail);
					phoneSetMailViewInfo2();
					setMode( 19 );
				}
				else
				{
					m_pEngine.SET_VAR_INT_VALUE(3317, 0, 0, 999);
					int attach = PhoneMailView.MailData.getMailAttach( mailData );
					if( attach != 999 )
					{
						setMode( 19 );
					}
				}
			}
			else if( mode == 22 )
			{
				// In mode 22 a tap acts like confirm, and achievement 25 is submitted whether the
				// script takes over or mode 9 starts.
				if( m_pEngine.getFlag( 449 ) && m_pEngine.getFlag( 451 ) )
				{
					m_pEngine.setFlag( 2610, false );
					m_pEngine.setFlag( 2615, true );
					m_pEngine.runScript();
				}
				else
				{
					setModeWithOutSaveState( 9 );
				}
				m_pEngine.submitAchievement( 25 );
			}
		}
	}
	
	/**
	 * Refills a list view with one button per row, stacked at y = height × i, e.g. row 3 of the
	 * wallpaper list sits at y 105. Row height is 20, or 35 in mode 14 so thumbnails fit; content
	 * height is rows × height.
	 */
	public void drawDisplayView( KDScrollView scrollView )
	{
		if( scrollView == null ) return;
		
		scrollView.removeScrollData();
		
		int rows = numberOfRowsInSection();
		int height = 20;
		if( this.mode == 14 )
			height = 35;
		
		for( int i=0; i<rows; i++ )
		{
			KDButton drawButton = drawTableCell(i, (int)scrollView.getFrame().size.width, height );
			drawButton.setFrame( CGRect.make(0.0f, height * i+0, (int)scrollView.getFrame().size.width, height) );
			drawButton.setTag( i + SCROLL_ITEM_TAG );
			drawButton.addTarget(this, "didSelectRowAtIndexPath");
			scrollView.addScrollData( drawButton );
		}

		scrollView.setScrollContentSize( CGSize.make( scrollView.getFrame().size.width, rows * height ) );
	}
	
	/**
	 * Row count of the current list mode; the vibration lists always have 4 rows (OFF and three
	 * types), and modes without a list give 0.
	 */
	public int numberOfRowsInSection()
	{
		int nRowCount = 0;
		switch( mode )
		{
		case 2:
			nRowCount = sendMailBox.size();
			break;
		case 3:
			nRowCount = receiveMailBox.size();
			break;
		case 6:
			nRowCount = addressBook.size();
			break;
		case 14:
			nRowCount = wallpaperTable.size();
			break;
		case 15:
		case 16:
			nRowCount = ringTable.size();
			break;
		case 17:
		case 18:
			nRowCount = 4;
			break;
		default:
			break;
		}
		return nRowCount;
	}
	
	/**
	 * Builds one list row as a button with two bitmaps: a transparent normal image and an orange
	 * selected image, drawn with the same icon and text. It returns null when the current mode has
	 * no rows; drawDisplayView asks for rows only when the count is above 0.
	 */
	public KDButton drawTableCell(int index, int width, int height)
	{
		int nRowCount = numberOfRowsInSection();
		KDButton cell;
		if( nRowCount < 1 ) 
		{
			cell = null;
		}
		else {
			cell = new KDButton();
			String cellTitle;
			
			Bitmap NormalBitmap = Bitmap.createBitmap(KDDirector.lp2px(width), KDDirector.lp2px(height), Bitmap.Config.ARGB_8888);
			Canvas NormalCanvas = new Canvas(NormalBitmap);
			
			Bitmap SelBitmap = Bitmap.createBitmap(KDDirector.lp2px(width), KDDirector.lp2px(height), Bitmap.Config.ARGB_8888);
			Canvas SelCanvas = new Canvas(SelBitmap);
			
			switch( mode )
			{
			case 2:	// 送信メール箱
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object>mailData = (Hashtable<String, Object>) sendMailBox.get(index);
				 
				int attach = PhoneMailView.MailData.getMailAttach( mailData );
				if( attach == 999 )
				{	// 添付無し
					cellTitle = String.format("%s  %s", PhoneMailView.MailData.getMailDate( mailData ), PhoneMailView.MailData.getMailFromTo(mailData) );
				}
				else
				{
					// A mail with an attachment gets a marker between its date and sender instead
					// of two spaces.
					cellTitle = String.format("%s ₪ %s", PhoneMailView.MailData.getMailDate( mailData ), PhoneMailView.MailData.getMailFromTo(mailData) );
				}

				SelCanvas.drawColor( Color.rgb(0xfb,0xb7,0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );
				
				// A mail row starts selected when its index equals page × 10 + cursor, the same
				// index phoneGetMailInfo uses.
				if( index == ( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3306, 0, 0 )) + GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3305, 0, 0 )) * 10) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				Bitmap icon = KDImage.createImageWithFile("mail_icon").getBitmap();
				paint_.setColor( Color.BLACK );
				paint_.setTextSize( 15 );
				SelCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
				SelCanvas.drawText( cellTitle, icon.getWidth() + 5, 15, paint_ );
				NormalCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
				NormalCanvas.drawText( cellTitle, icon.getWidth() + 5, 15, paint_ );
				
				// Achievement 23 is submitted for each sent-mail row drawn while flag 2610 is set.
				if( m_pEngine.FLAG( 2610 ) )
					m_pEngine.submitAchievement( 23 );	
			}
				break;
			case 3:		// 受信メール箱
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object>mailData = (Hashtable<String, Object>) receiveMailBox.get(index);
				
				int attach = PhoneMailView.MailData.getMailAttach( mailData );
				if( attach == 999 )
				{	// 添付無し
					cellTitle = String.format("%s  %s", PhoneMailView.MailData.getMailDate( mailData ), PhoneMailView.MailData.getMailFromTo(mailData) );
				}
				else
				{
					cellTitle = String.format("%s ₪ %s", PhoneMailView.MailData.getMailDate( mailData ), PhoneMailView.MailData.getMailFromTo(mailData) );
				}
				
				if( index == ( GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3306, 0, 0 )) + GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3305, 0, 0 )) * 10) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );
				
				Bitmap icon;
				byte[] mailFlag = m_pEngine.m_database.mailFlag;
				int mailID = PhoneMailView.MailData.getMailID( mailData );
				// The icon shows the strongest state: replied (bit 0x10), then read (bit 4), then
				// unread.
				if( GlobalMacro.intToBoolean( mailFlag[mailID] & 0x10 ) )	// 返信済み
				{
					icon = KDImage.createImageWithFile("mail_icon2").getBitmap();
					SelCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
					NormalCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
				}
				else if( GlobalMacro.intToBoolean( mailFlag[mailID] & 4 ) )	// 既読状態
				{
					icon = KDImage.createImageWithFile("mail_icon1").getBitmap();
					SelCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
					NormalCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
				}
				else
				{
					icon = KDImage.createImageWithFile("mail_icon").getBitmap();
					SelCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
					NormalCanvas.drawBitmap(icon, 0, (height - icon.getHeight())/2, paint_ );
				}
				paint_.setTextSize( 15 );
				paint_.setColor( Color.BLACK );
				SelCanvas.drawText( cellTitle, icon.getWidth() + 5, 15 , paint_);
				NormalCanvas.drawText( cellTitle, icon.getWidth() + 5, 15, paint_ );
			}
			break;
				
			case 6:		// アドレス帳メニュー
			case 39:
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> addressData = (Hashtable<String, Object>) addressBook.get(index);

				cellTitle = getAddressName( addressData );
				
				if( index == GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3321, 0, 0 )) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}

				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );
				
				paint_.setTextSize( 15 );
				paint_.setColor( Color.BLACK );
				SelCanvas.drawText( cellTitle, 0, 15, paint_ );
				NormalCanvas.drawText( cellTitle, 0, 15, paint_ );
			}
				break;
				
			case 14:		// 壁紙メニュー
			case 100:
			{
				@SuppressWarnings("unchecked")
				HashMap<String,Object>	wallData = (HashMap<String, Object>) wallpaperTable.get(index);
				
				if( index == GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3344, 0, 0 )) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );
				Bitmap icon;
				
				paint_.setColor( Color.BLACK );
				// The thumbnail is scaled to height × height, 35 × 35 in mode 14, and recycled
				// once both images contain it.
				icon = Bitmap.createScaledBitmap(KDImage.createImageWithFile(GlobalMacro.toStringAny(wallData.get("image"))).getBitmap(), height, height, true);
				SelCanvas.drawBitmap(icon, 0, 0, paint_ );
				SelCanvas.drawText( GlobalMacro.toStringAny(wallData.get("name")), height + 7, 26, paint_ );
				paint_.setTextSize( 16 );
				NormalCanvas.drawBitmap(icon, 0, 0, paint_ );
				NormalCanvas.drawText( GlobalMacro.toStringAny(wallData.get("name")), height + 7, 26, paint_ );
				icon.recycle();
			}
				break;

			case 15:		// 来电铃声
			case 101:
			{
				@SuppressWarnings("unchecked")
				HashMap<String,Object>	ringData = (HashMap<String, Object>) ringTable.get(index);
				
				String currentBGM;	// 当前设定中的铃声
				currentBGM = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE( 994, 0, 0 )) ;
					
				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );

				KDImage iconImage = KDImage.createImageWithFile("iconRing_01");
				// Only the ring currently set (variable 994) gets an icon, with a different image
				// on row 0; the text is offset by the icon's width either way.
				if( currentBGM.equals( ringData.get("PhoneRing")) )
				{
					 if( index == 0 )
						iconImage = KDImage.createImageWithFile("iconRing_02");
					 
					 SelCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
					 NormalCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
				}
				if( index == GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3344, 0, 0 )) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				paint_.setColor( Color.BLACK );
				paint_.setTextSize( 15 );
				SelCanvas.drawText(GlobalMacro.toStringAny(ringData.get("name")), iconImage.getImageSize().width+5, 15, paint_ );
				NormalCanvas.drawText(GlobalMacro.toStringAny(ringData.get("name")), iconImage.getImageSize().width+5, 15, paint_ );
				
				KDImage.release(iconImage);
			}
				break;
				
			case 16:		// 来件铃声
			case 102:
			{
				@SuppressWarnings("unchecked")
				HashMap<String,Object>	ringData = (HashMap<String, Object>) ringTable.get(index);
				
				String currentBGM;	// 当前设定中的铃声
				currentBGM = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE( 996, 0, 0 )) ;
					
				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );

				KDImage iconImage = KDImage.createImageWithFile("iconRing_01");
				if( currentBGM.equals( ringData.get("MailRing")) )
				{
					 if( index == 0 )
						iconImage = KDImage.createImageWithFile("iconRing_02");
					 
					 SelCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
					 NormalCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
				}
				if( index == GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3344, 0, 0 )) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				paint_.setTextSize( 15 );
				paint_.setColor( Color.BLACK );
				SelCanvas.drawText(GlobalMacro.toStringAny(ringData.get("name")), iconImage.getImageSize().width+5, 15, paint_ );
				NormalCanvas.drawText(GlobalMacro.toStringAny(ringData.get("name")), iconImage.getImageSize().width+5, 15, paint_ );
				
				KDImage.release(iconImage);
			}
				break;
				
			case 17:		// 来电振动
			case 103:
			{
				int currentVib = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(995, 0, 0));
				String cellVib;
				 
				// Row 0 reads "OFF" and row n reads "type n".
				if( index == 0 )
					cellVib = "OFF";	// 关闭振动
				else
					cellVib = String.format("类型%d", index);
				
				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );
				KDImage iconImage = KDImage.createImageWithFile("iconRing_01");
				// The current setting (variable 995) gets an icon, with a different image on row
				// 0.
				if( currentVib == index )
				{
					if( index == 0 )
						iconImage = KDImage.createImageWithFile("iconRing_02");

					SelCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
					NormalCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
				}
				
				if( index == GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3344, 0, 0 )) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				paint_.setTextSize( 15 );
				paint_.setColor( Color.BLACK );
				SelCanvas.drawText(cellVib, iconImage.getImageSize().width+5, 15, paint_ );
				NormalCanvas.drawText(cellVib, iconImage.getImageSize().width+5, 15, paint_ );
				
				KDImage.release(iconImage);
			}
				break;
			
			case 18:		// 来件振动
			case 104:
			{
				// Mail vibration reads its current setting from 997.
				int currentVib = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(997, 0, 0));
				String cellVib;
				
				if( index == 0 )
					cellVib = "OFF";
				else
					cellVib = String.format("类型%d", index);
				
				SelCanvas.drawColor( Color.rgb(0xfb, 0xb7, 0x6f) );
				NormalCanvas.drawColor( Color.TRANSPARENT );
				
				KDImage iconImage = KDImage.createImageWithFile("iconRing_01");
				if( currentVib == index )
				{
					if( index == 0 )
						iconImage = KDImage.createImageWithFile("iconRing_02");
					
					SelCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
					NormalCanvas.drawBitmap(iconImage.getBitmap(), 0, (height-iconImage.getImageSize().height)/2.0f, paint_);
				}
				
				if( index == GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE( 3344, 0, 0 )) ) {
					cell.setSelected(true);
				}
				else {
					cell.setSelected(false);
				}
				
				paint_.setTextSize( 15 );
				paint_.setColor( Color.BLACK );
				SelCanvas.drawText(cellVib, iconImage.getImageSize().width+5.0f, 15, paint_ );
				NormalCanvas.drawText(cellVib, iconImage.getImageSize().width+5.0f, 15, paint_ );
				
				KDImage.release(iconImage);
			}
				break;
				
			default:
				break;
			}
			
			KDImage NormalImage = KDImage.createImageWithBitmap(NormalBitmap);
			cell.setImage(NormalImage, KDButton.CotrolState.Normal);
			KDImage SelImage = KDImage.createImageWithBitmap(SelBitmap);
			cell.setImage(SelImage, KDButton.CotrolState.Selected);
			
		}
		
		return cell;
	}
	
	/**
	 * Timer callback for the music clock: adds the elapsed interval and shows whole seconds as
	 * hh:mm:ss, e.g. 3725 s gives 01:02:05.
	 */
	public void musicTimerProc(float sender)
	{		
		musicClockStartTime += sender;
		
		int seconds = (int)musicClockStartTime;
		musicClock.text = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600)/60, seconds % 60);
	}
	
	/**
	 * Handles a list row tap while flag 2610 is set: clears every row's highlight, gets the row
	 * index from the tag and stores it where the next screen reads it. Mail rows split the index
	 * into page and cursor (row 13 gives page 1, cursor 3) and open the mail.
	 */
	public void didSelectRowAtIndexPath( Object sender )
	{
		if( m_pEngine.FLAG( 2610 ) )
		{
			KDScrollView scoll = (KDScrollView) displayView.getChild( SCROLL_TAG );
			// 取消所有行的选中状态
			for( int i=0; scoll != null && scoll.getScrollData( i + SCROLL_ITEM_TAG ) != null; i++ )
			{
				((KDButton) scoll.getScrollData( i + SCROLL_ITEM_TAG )).setSelected(false);
			}
			
			int index = ((KDButton) sender).getTag() - SCROLL_ITEM_TAG;
			switch( mode )
			{
			case 2:
				m_pEngine.SET_VAR_INT_VALUE( 3305, 0, 0, index / 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3306, 0, 0, index % 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3313, 0, 0, 0 );
				phoneGetMailInfo();
				phoneSetMailViewInfo();
				setMode( 4 );
				break;
			case 3:
				m_pEngine.SET_VAR_INT_VALUE( 3305, 0, 0, index / 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3306, 0, 0, index % 10 );
				m_pEngine.SET_VAR_INT_VALUE( 3313, 0, 0, 0 );
				phoneGetMailInfo();
				setMode( 5 );
				break;
			// An address opens the popup only when the database allows a call or a mail to it; the
			// list is redrawn first so the new selection is highlighted.
			case 6:
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> addressData = (Hashtable<String, Object>) addressBook.get(index);
				int addressID = getAddressID( addressData );
				m_pEngine.SET_VAR_INT_VALUE( 3321, 0, 0, index );
				phoneGetAdrMenuInfo();
				drawDisplayView( scoll );
				if( m_pEngine.m_database.isActiveAddressToCall( addressID )
				||	m_pEngine.m_database.isActiveAddressToSendMail( addressID ) )
				{
					setMode( 39 );
				}
			}
			break;
			// Settings lists store the row in 3344, redraw so the highlight follows, and open the
			// matching popup mode 100 to 104.
			case 14:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, index );
				drawDisplayView( scoll );
				setMode( 100 );
				break;
			case 15:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, index );
				drawDisplayView( scoll );
				setMode( 101 );
				break;
			case 16:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, index );
				drawDisplayView( scoll );
				setMode( 102 );
				break;
			case 17:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, index );
				drawDisplayView( scoll );
				setMode( 103 );
				break;
			case 18:
				m_pEngine.SET_VAR_INT_VALUE( 3344, 0, 0, index );
				drawDisplayView( scoll );
				setMode( 104 );
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * In mode 12, with flag 2600 set, replaces the screen image with the 200x250 region at (70,
	 * 40) of the display's screen image, taken at the priority stored in variable 3300.
	 */
	public void capturePhoneDisplay()
	{
		if( m_pEngine.FLAG( 2600 ) && GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3302, 0, 0) ) == 12 )
		{
			int effectPri = (Integer) m_pEngine.VAR_INT_VALUE(3300, 0, 0);
			Bitmap screenCut = Bitmap.createBitmap( m_pEngine.m_pDisplay.getScreenImage( effectPri ).getBitmap(), 70, 40, 200, 250 );

			displayView.setImage( KDImage.createImageWithBitmap(screenCut) );
		}
	}
	
	/**
	 * Treated as a confirm press, which in mode 115 plays the next melody.
	 */
	@Override
	public void mailAttach(PhoneMailView _view)
	{
		phoneButton(null, 12307);
	}
	
	/**
	 * Target of the full-screen buttons in modes 0, 22 and 115; needs flags 2600 and 2610 and then
	 * acts as confirm, which phoneButton checks again.
	 */
	public void touchBegan( Object event )
	{
		if( m_pEngine.FLAG( 2600 ) && m_pEngine.FLAG( 2610 ) )
		{
			phoneButton(null, 12307);
		}
	}
	
	public void phoneSDreset()
	{
	}
    
	/**
	 * Orders address records by their "pronunciation" strings with String.compareTo.
	 */
	class addressBookSort implements Comparator<Object>
	{
		@Override
		public int compare(Object arg0, Object arg1) {
			Hashtable<String,Object>	address1 = (Hashtable<String, Object>) arg0;
			Hashtable<String,Object>	address2 = (Hashtable<String, Object>) arg1;
			
			String name1 = GlobalMacro.toStringAny(address1.get("pronunciation"));
			
			String name2 = GlobalMacro.toStringAny(address2.get("pronunciation"));
			return name1.compareTo(name2);
		}
		
	}
	
	/**
	 * Orders mails newest first by a date-time key built from MetaData entries 2 (date) and 3
	 * (time); equal keys put the lower MetaData[0] id first.
	 */
	class mailBoxSort implements Comparator<Object>
	{
		@Override
		public int compare(Object arg0, Object arg1) {
			Hashtable<String,Object> mail1 = (Hashtable<String, Object>) arg0;
			Hashtable<String,Object> mail2 = (Hashtable<String, Object>) arg1;
			
			String[] metaData1 = (String[]) mail1.get("MetaData");
			
			int nDate1 = GlobalMacro.ObjectToInt(metaData1[2]);
			int nTime1 = GlobalMacro.ObjectToInt(metaData1[3]);
			// The key is date × 10000 + time, e.g. date 123 and time 456 give 1230456; the long
			// cast comes before the multiply because an eight-digit date × 10000 would pass
			// Integer.MAX_VALUE.
			long dataTime1 = (long) nDate1 * 10000 + nTime1;
	
			String[] metaData2 = (String[]) mail2.get("MetaData");
			
			int nDate2 = GlobalMacro.ObjectToInt(metaData2[2]);
			int	nTime2 = GlobalMacro.ObjectToInt(metaData2[3]);
			long dataTime2 = (long) nDate2 * 10000 + nTime2;
			
			// 新しい順、同時刻はメタidで判断
			int ret;
			// A larger key means a newer mail, so it returns -1 and sorts first.
			if( dataTime1 > dataTime2 )
				ret = -1;
			else if( dataTime1 < dataTime2 )
				ret = 1;
			else
			{
				int id1 = GlobalMacro.ObjectToInt(metaData1[0]);
				int id2	= GlobalMacro.ObjectToInt(metaData2[0]);
				if( id1 > id2 ) 
					ret = 1;
				else
					ret = -1;
			}
			return ret;

		}
		
	}
}
