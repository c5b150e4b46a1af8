/*
 * Builds a static help page once: a title, a two-column table of controls and actions, and a close
 * button. Table rows come from a local array of pairs and are drawn from y 80, 36 points apart, so
 * nine rows end at 80 + 8 × 36 + 32 = 400, above the close button at 428. The close button is the
 * only interactive part. btnClick forwards its tag to the engine, and the back key sends the same
 * event without the animation check.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Help screen (tag 0x900, phase 3) listing the play controls that GameView reads from touches
 * and keys. Its close button and the back key send 2306, which makes the engine remove it.
 */
public class HelpView extends ModalView {

	public static final int BTN_CLOSE			=	2306;

	public GameEngine m_pEngine;

	public void initHelpView(GameEngine pEngine)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccc3(16, 28, 44));
		setTag(0x900);
		m_pEngine = pEngine;
		initLayout();
		setIsTouchEnabled(true);
	}

	void initLayout()
	{
		KDTextLabel lbTitle = new KDTextLabel();
		lbTitle.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(20), KDDirector.lp2px(800), KDDirector.lp2px(40));
		lbTitle.setFont("DroidSans", 28.0f);
		lbTitle.setTextColor(kdColor3B.ccWHITE);
		lbTitle.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		lbTitle.setString("操作说明");
		addSubview(lbTitle);

		// Each entry is {control, action}. A tenth row would start at 404 and end at 436,
		// overlapping the close button at 428.
		String[][] controls = {
				{ "轻触画面", "显示下一句" },
				{ "长按画面", "自动播放" },
				{ "向右滑动", "快进" },
				{ "向左滑动", "高速快进" },
				{ "向上滑动", "隐藏文字框" },
				{ "向下滑动", "查看历史记录" },
				{ "两指轻触 / 菜单键", "打开游戏菜单" },
				{ "右上角的手机图标", "打开手机" },
				{ "返回键", "关闭当前画面" },
		};

		for (int i = 0; i < controls.length; i++)
		{
			// Row i starts at 80 + 36 × i, so each 32-point label leaves a 4-point gap to the next
			// row.
			int y = 80 + i * 36;

			KDTextLabel lbControl = new KDTextLabel();
			lbControl.setFrame(KDDirector.lp2px(120), KDDirector.lp2px(y), KDDirector.lp2px(260), KDDirector.lp2px(32));
			lbControl.setFont("DroidSans", 20.0f);
			// Control names are drawn in a warm yellow, and actions in white.
			lbControl.setTextColor(kdColor3B.ccc3(255, 220, 120));
			lbControl.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
			lbControl.setString(controls[i][0]);
			addSubview(lbControl);

			KDTextLabel lbAction = new KDTextLabel();
			lbAction.setFrame(KDDirector.lp2px(400), KDDirector.lp2px(y), KDDirector.lp2px(300), KDDirector.lp2px(32));
			lbAction.setFont("DroidSans", 20.0f);
			lbAction.setTextColor(kdColor3B.ccWHITE);
			lbAction.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
			lbAction.setString(controls[i][1]);
			addSubview(lbAction);
		}

		KDButton btnClose = new KDButton();
		btnClose.setImage(KDImage.createImageWithFile("scr_close"), KDButton.CotrolState.Normal);
		btnClose.setImage(KDImage.createImageWithFile("scr_close_x"), KDButton.CotrolState.Selected);
		btnClose.setFrame(KDDirector.lp2px(640), KDDirector.lp2px(428), KDDirector.lp2px(140), KDDirector.lp2px(44));
		btnClose.addTarget(this, "btnClick");
		btnClose.setTag(BTN_CLOSE);
		addSubview(btnClose);
	}

	public void btnClick(Object sender)
	{
		// Ignored after cleanup or during an engine animation.
		if (m_pEngine == null || m_pEngine.m_bAnimating)
		{
			return;
		}
		m_pEngine.eventProcess(((KDView) sender).getTag());
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_pEngine.eventProcess(BTN_CLOSE);
		}
		return false;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		m_pEngine = null;
		removeAllChildren(true);
	}
}
