/*
 * Builds an info screen with a background image, two hidden site buttons, a close button and
 * another image button. Each button press goes to the game engine as an event number equal to that
 * button's tag. initInfoView must be called before use: it sets the frame, stores the engine and
 * then builds the children through initLayout. The back key sends the same event as the close
 * button (3592). cleanup drops the engine reference and removes all children.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.otherclass.SGView;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

public class InfoView extends SGView {
	
	public GameEngine m_pEngine;
	
	/**
	 * Layout values are in logical points and are converted by lp2px when frames are set.
	 */
	public int SITE_POS_X = 57;
    public int SITE_POS_Y = 118;
    public int SITE_BTN_W = 97;
    public int SITE_BTN_H = 41;
    public int SITE_BTN_HS = 130;
    public int SITE_BTN_VS =  115;
    
    public int BTN_CLOSE = 11;
    
    public int GC_BTN_X = 691;
    public int GC_BTN_Y = 53;
    public int GC_BTN_W = 80;
    public int GC_BTN_H = 80;
    public int GC_BTN_VS = 59;
    
    public void initInfoView(GameEngine pEngine)
    {
    	this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
    	m_pEngine = pEngine;
    	this.setColor(kdColor3B.ccTRANSPARENT);
    	// The view's tag is 3584, and its buttons use tags from 3586 to 3592, which also serve as
    	// engine event numbers.
    	this.setTag(3584);
    	initLayout();
    }
    
    void initLayout()
    {
    	KDImageView ivBackGround = new KDImageView();
    	ivBackGround.initWithImage(KDImage.createImageWithFile("bgInfo"));
    	ivBackGround.setTag(100);
    	addSubview(ivBackGround);
		
    	KDButton button;
    	// The loop yields i = 0 and 1. Both are 97x41 buttons at x 57; the first sits at y 118 and
    	// the second 60 points lower, at y 178.
    	for(int i = 0; i < 2; i++)
    	{
    		button = new KDButton();
    		if(i == 0)
    			button.setFrame(KDDirector.lp2px(SITE_POS_X), KDDirector.lp2px(SITE_POS_Y), KDDirector.lp2px(SITE_BTN_W), KDDirector.lp2px(SITE_BTN_H));
    		else if(i == 1)
    			button.setFrame(KDDirector.lp2px(SITE_POS_X), KDDirector.lp2px(SITE_POS_Y + 60), KDDirector.lp2px(SITE_BTN_W), KDDirector.lp2px(SITE_BTN_H));
    		else if(i == 2)
    			button.setFrame(KDDirector.lp2px(SITE_POS_X), KDDirector.lp2px(SITE_POS_Y + SITE_BTN_VS), KDDirector.lp2px(SITE_BTN_W), KDDirector.lp2px(SITE_BTN_H));
    		else
    			button.setFrame(KDDirector.lp2px(SITE_POS_X  + SITE_BTN_HS), KDDirector.lp2px(SITE_POS_Y + SITE_BTN_VS), KDDirector.lp2px(SITE_BTN_W), KDDirector.lp2px(SITE_BTN_H));
    		
			button.setColor(kdColor3B.ccTRANSPARENT);
			// Image names come from the index: i = 0 gives "btnSite_01" for the normal state and
			// "btnsite_01_x" for the selected state.
			button.setImage(KDImage.createImageWithFile(String.format("btnSite_%02d", i+1)), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(String.format("btnsite_%02d_x", i+1)), KDButton.CotrolState.Selected);
			button.addTarget(this, "btnClick");
			// Site buttons are created hidden.
			button.setVisible(false);
			
			//按钮Tag从3586开始，每次自增1
			button.setTag(3586 + i);
			addSubview(button);
		}

		// This 80x80 button at (691, 53) sends event 3591 through btnClick.
		KDButton btnOFT = new KDButton();
		btnOFT.setImage(KDImage.createImageWithFile("btnOpenFeint"),KDButton.CotrolState.Normal);
		btnOFT.setColor(kdColor3B.ccTRANSPARENT);
		btnOFT.setImage(KDImage.createImageWithFile("btnopenfeint_x"),KDButton.CotrolState.Selected);
		btnOFT.setFrame(KDDirector.lp2px(GC_BTN_X), KDDirector.lp2px(GC_BTN_Y),KDDirector.lp2px(GC_BTN_W),KDDirector.lp2px(GC_BTN_H));
		btnOFT.setTag(3591);
		btnOFT.addTarget(this, "btnClick");

		KDButton button1 = new KDButton();
		// The close button spans x 642 to 800 and y 440 to 473, at the bottom right of the 800x480
		// frame.
		button1.setFrame(KDDirector.lp2px(642), KDDirector.lp2px(440), KDDirector.lp2px(158), KDDirector.lp2px(33));
		button1.setImage(KDImage.createImageWithFile("btnClose"), KDButton.CotrolState.Normal);
		button1.setImage(KDImage.createImageWithFile("btnClose_x"), KDButton.CotrolState.Selected);
		button1.addTarget(this, "btnClick");
		button1.setTag(3592);
		addSubview(button1);
    }
    
    /**
     * The sender's tag is passed straight to the engine: 3586 or 3587 for the site buttons, 3591
     * and 3592 for the other two.
     */
    public void btnClick(Object sender) {
        int index = ((KDView)sender).getTag();
        m_pEngine.eventProcess(index);
    }
    
	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event) {
		// The back key acts like the close button; the method returns false whichever key is
		// pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_pEngine.eventProcess(3592);
		}
		return false;
	}
    
    @Override
    public void cleanup()
    {
    	// Parent cleanup runs first; then the engine reference is cleared and every child is
    	// removed with cleanup.
    	super.cleanup();
    	m_pEngine = null;
    	removeAllChildren(true);
    }
}
