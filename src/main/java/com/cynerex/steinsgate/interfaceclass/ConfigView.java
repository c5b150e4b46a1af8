/*
 * Builds the config screen once from the engine's current values, then writes each change straight
 * back to the engine. initConfigView must run first because initLayout reads the engine. Sliders
 * report to sliderChanged and buttons to btnClick, and both act on the sender's tag. Each slider's
 * readout label is found at its tag + 100, and setSwitch redraws a switch button in place after
 * its engine field flips. One character slider serves every voice: m_nCharaIndex picks the
 * CHARA_KEYS entry it shows and writes, and showCharaVolume reloads the slider whenever the index
 * changes. Closing saves before handing 2562 to the engine.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDSliderView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.CGRect;
import org.kd.types.kdColor3B;

/**
 * Config screen (tag 0xA00, phase 4). Sliders set the BGM, SE and voice volumes, the text speed
 * and the voice volume of each character; switches set skipping while the phone is used, volume
 * adjusting while a voice plays, the tips notice, the sensor, the three auto-save points and the
 * screen mode. Values go straight into the engine; closing (2562) stores them with the engine's
 * saveSystemData, which puts them into the game options through saveGameOption. The screen mode
 * switch sends 2580 so that GameView lays the screen out again.
 */
public class ConfigView extends ModalView {

	/**
	 * Button tags identify the pressed control in btnClick; only 2562 and 2580 are also passed on
	 * to eventProcess.
	 */
	public static final int BTN_CLOSE			=	2562;
	public static final int BTN_PHONE_SKIP		=	2564;
	public static final int BTN_ADJUST_VOLUME	=	2565;
	public static final int BTN_TIPS_INFO		=	2566;
	public static final int BTN_SENSOR			=	2567;
	public static final int BTN_AUTOSAVE_SCENE	=	2568;
	public static final int BTN_AUTOSAVE_CALL	=	2569;
	public static final int BTN_AUTOSAVE_MAIL	=	2570;
	public static final int BTN_CHARA_PREV		=	2571;
	public static final int BTN_CHARA_NEXT		=	2572;
	public static final int BTN_SCREEN_MODE		=	2580;

	/**
	 * Slider tags are 2590 to 2594, so their readout labels are 2690 to 2694.
	 */
	public static final int SLIDER_BGM			=	2590;
	public static final int SLIDER_SE			=	2591;
	public static final int SLIDER_VOICE		=	2592;
	public static final int SLIDER_SPEED		=	2593;
	public static final int SLIDER_CHARA		=	2594;

	/**
	 * Layout in points. Sliders go in the left column and switches in the right column from x 420.
	 * Rows are 42 apart from y 70, so switch row 7 sits at 364.
	 */
	public static final int LEFT_X				=	30;
	public static final int LABEL_W				=	130;
	public static final int SLIDER_X			=	165;
	public static final int SLIDER_W			=	170;
	public static final int VALUE_X				=	340;
	public static final int RIGHT_X				=	420;
	public static final int SWITCH_X			=	660;
	public static final int SWITCH_W			=	90;
	public static final int ROW_Y				=	70;
	public static final int ROW_H				=	36;
	public static final int ROW_VS				=	42;

	/** Voice table keys, as the engine's default table has them. */
	private static final String[] CHARA_KEYS = {
		"OKA_", "MAY_", "DAR_", "CRS_", "MOE_", "RUK_", "FEI_", "SUZ_", "TEN_", "MAR_", "SDO_", "MAN_", "WOMAN"
	};

	public GameEngine m_pEngine;
	/**
	 * Index into CHARA_KEYS for the shared character slider. It wraps in both directions.
	 */
	public int m_nCharaIndex;
	public KDTextLabel m_lbCharaName;

	public void initConfigView(GameEngine pEngine)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccc3(24, 24, 40));
		setTag(0xA00);
		m_pEngine = pEngine;
		// Set before initLayout, which ends its character section with showCharaVolume.
		m_nCharaIndex = 0;
		initLayout();
		setIsTouchEnabled(true);
	}

	void initLayout()
	{
		KDTextLabel lbTitle = createLabel(LEFT_X, 14, 300, 40, 28.0f, KDTextLabel.TextAlignment.LEFT);
		lbTitle.setString("设置");
		addSubview(lbTitle);

		// volumes and text speed on the left
		addSliderRow(0, "BGM音量", SLIDER_BGM, m_pEngine.m_nBGMVolum);
		addSliderRow(1, "效果音量", SLIDER_SE, m_pEngine.m_nEFFVolum);
		addSliderRow(2, "语音音量", SLIDER_VOICE, m_pEngine.m_nVOCVolum);
		addSliderRow(3, "文字速度", SLIDER_SPEED, m_pEngine.m_messageSpeed);

		// Left row 4 stays empty; the character section uses rows 5 and 6.
		KDTextLabel lbChara = createLabel(LEFT_X, rowY(5), 300, ROW_H, 20.0f, KDTextLabel.TextAlignment.LEFT);
		lbChara.setString("角色语音音量");
		addSubview(lbChara);

		ScreenParts.addButton(this, "btnClick", "cfg_prev", BTN_CHARA_PREV, LEFT_X, rowY(6), 34, ROW_H);
		m_lbCharaName = createLabel(LEFT_X + 34, rowY(6), 62, ROW_H, 20.0f, KDTextLabel.TextAlignment.CENTER);
		addSubview(m_lbCharaName);
		ScreenParts.addButton(this, "btnClick", "cfg_next", BTN_CHARA_NEXT, LEFT_X + 96, rowY(6), 34, ROW_H);
		// Created at 0 and given its real value by showCharaVolume on the next line. The slider
		// and its readout must already exist, because showCharaVolume looks both up by tag.
		addSlider(SLIDER_CHARA, rowY(6), 0);
		showCharaVolume();

		// switches on the right
		addSwitchRow(0, "通话中可快进", BTN_PHONE_SKIP, m_pEngine.m_fPhoneTrigger);
		addSwitchRow(1, "语音时降低音量", BTN_ADJUST_VOLUME, m_pEngine.m_fAdjustVolume);
		addSwitchRow(2, "显示TIPS通知", BTN_TIPS_INFO, m_pEngine.m_fTipsInfo);
		addSwitchRow(3, "感应器", BTN_SENSOR, m_pEngine.m_fSensorDetect);
		addSwitchRow(4, "自动存档：场景", BTN_AUTOSAVE_SCENE, m_pEngine.m_fAutoSaveForScene);
		addSwitchRow(5, "自动存档：来电", BTN_AUTOSAVE_CALL, m_pEngine.m_fAutoSaveForPhoneCall);
		addSwitchRow(6, "自动存档：新邮件", BTN_AUTOSAVE_MAIL, m_pEngine.m_fAutoSaveForNewMail);
		// Screen mode is stored as an int: 1 shows the switch on, and any other value shows it
		// off.
		addSwitchRow(7, "画面缩放", BTN_SCREEN_MODE, m_pEngine.m_nScreenMode == 1);

		ScreenParts.addButton(this, "btnClick", "scr_close", BTN_CLOSE, 640, 428, 140, 44);
	}

	private int rowY(int nRow)
	{
		// For example, row 3 gives 70 + 3 × 42 = 196.
		return ROW_Y + nRow * ROW_VS;
	}

	private KDTextLabel createLabel(int x, int y, int w, int h, float fSize, KDTextLabel.TextAlignment alignment)
	{
		KDTextLabel label = new KDTextLabel();
		label.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		label.setFont("DroidSans", fSize);
		label.setTextColor(kdColor3B.ccWHITE);
		label.setTextAlignment(alignment);
		return label;
	}

	private void addSliderRow(int nRow, String strName, int nTag, int nValue)
	{
		KDTextLabel lbName = createLabel(LEFT_X, rowY(nRow), LABEL_W, ROW_H, 20.0f, KDTextLabel.TextAlignment.LEFT);
		lbName.setString(strName);
		addSubview(lbName);
		addSlider(nTag, rowY(nRow), nValue);
	}

	/**
	 * A slider from 0 to 100 with its value shown to the right of it; the value label's tag is
	 * the slider's tag + 100.
	 */
	private void addSlider(int nTag, int y, int nValue)
	{
		KDSliderView slider = new KDSliderView();
		slider.setFrame(KDDirector.lp2px(SLIDER_X), KDDirector.lp2px(y), KDDirector.lp2px(SLIDER_W), KDDirector.lp2px(ROW_H));
		slider.setMinimumTrackImage(KDImage.createImageWithFile("cfg_track_min"));
		slider.setMaximumTrackImage(KDImage.createImageWithFile("cfg_track_max"));
		slider.setThumbImage(KDImage.createImageWithFile("cfg_thumb"));
		slider.setMinimumValue(0);
		slider.setMaximumValue(100);
		// The readout below takes getValue rather than nValue, so it shows whatever the slider
		// reports after setValue.
		slider.setValue(nValue);
		slider.addTarget(this, "sliderChanged");
		slider.setTag(nTag);
		addSubview(slider);

		KDTextLabel lbValue = createLabel(VALUE_X, y, 60, ROW_H, 20.0f, KDTextLabel.TextAlignment.RIGHT);
		lbValue.setString(String.valueOf(slider.getValue()));
		// sliderChanged and showCharaVolume find this readout through tag + 100.
		lbValue.setTag(nTag + 100);
		addSubview(lbValue);
	}

	private void addSwitchRow(int nRow, String strName, int nTag, boolean bOn)
	{
		KDTextLabel lbName = createLabel(RIGHT_X, rowY(nRow), SWITCH_X - RIGHT_X, ROW_H, 20.0f, KDTextLabel.TextAlignment.LEFT);
		lbName.setString(strName);
		addSubview(lbName);

		// The switch's state exists only as its image name; the engine field is what btnClick
		// flips and reads.
		ScreenParts.addButton(this, "btnClick", bOn ? "cfg_on" : "cfg_off", nTag, SWITCH_X, rowY(nRow), SWITCH_W, ROW_H);
	}

	private void setSwitch(int nTag, boolean bOn)
	{
		// If no child has this tag, the switch is left as it is.
		KDButton button = (KDButton) getChild(nTag);
		if (button != null)
		{
			String strImage = bOn ? "cfg_on" : "cfg_off";
			// setImage takes the image's size, so the frame is put back afterwards
			CGRect frame = button.getFrame();
			// Normal and Selected images follow the name_x pairing used for all buttons.
			button.setImage(KDImage.createImageWithFile(strImage), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(strImage + "_x"), KDButton.CotrolState.Selected);
			button.setFrame(frame);
		}
	}

	private void showCharaVolume()
	{
		String strKey = CHARA_KEYS[m_nCharaIndex];
		// For example, "OKA_" is shown as "OKA", and "WOMAN" is shown unchanged.
		m_lbCharaName.setString(strKey.replace("_", ""));

		// Falls back to 100 when there is no table or no entry for this key. A stored value goes
		// through ObjectToFloat and is truncated to an int.
		int nVolume = 100;
		if (m_pEngine.volumeTable != null && m_pEngine.volumeTable.get(strKey) != null)
		{
			nVolume = (int) GlobalMacro.ObjectToFloat(m_pEngine.volumeTable.get(strKey));
		}
		// The slider and readout are assumed to exist; initLayout adds them before the first call.
		KDSliderView slider = (KDSliderView) getChild(SLIDER_CHARA);
		slider.setValue(nVolume);
		((KDTextLabel) getChild(SLIDER_CHARA + 100)).setString(String.valueOf(slider.getValue()));
	}

	public void sliderChanged(Object sender)
	{
		KDSliderView slider = (KDSliderView) sender;
		int nValue = slider.getValue();
		switch (slider.getTag()) {
			case SLIDER_BGM:
				// Volume channels 0, 1 and 2 match the BGM, SE and voice sliders.
				m_pEngine.setGlobalVolum(0, nValue);
				break;
			case SLIDER_SE:
				m_pEngine.setGlobalVolum(1, nValue);
				break;
			case SLIDER_VOICE:
				m_pEngine.setGlobalVolum(2, nValue);
				break;
			case SLIDER_SPEED:
				// Text speed is written to the field with no engine call.
				m_pEngine.m_messageSpeed = nValue;
				break;
			case SLIDER_CHARA:
				// Without a volume table the value is not stored, but the readout below is still
				// updated.
				if (m_pEngine.volumeTable != null)
				{
					m_pEngine.setVolume(nValue, CHARA_KEYS[m_nCharaIndex]);
				}
				break;
			default:
				// Unknown tags return before the readout update.
				return;
		}
		KDTextLabel lbValue = (KDTextLabel) getChild(slider.getTag() + 100);
		if (lbValue != null)
		{
			lbValue.setString(String.valueOf(nValue));
		}
	}

	public void btnClick(Object sender)
	{
		// Presses are ignored after cleanup or while the engine animates. The back key reaches
		// closeConfig without this check.
		if (m_pEngine == null || m_pEngine.m_bAnimating)
		{
			return;
		}
		int nTag = ((KDView) sender).getTag();
		switch (nTag) {
			case BTN_PHONE_SKIP:
				m_pEngine.m_fPhoneTrigger = !m_pEngine.m_fPhoneTrigger;
				// the script reads this option through flag 3998, as loadGameOption sets it
				m_pEngine.setFlag(3998, m_pEngine.m_fPhoneTrigger);
				setSwitch(nTag, m_pEngine.m_fPhoneTrigger);
				break;
			case BTN_ADJUST_VOLUME:
				m_pEngine.m_fAdjustVolume = !m_pEngine.m_fAdjustVolume;
				setSwitch(nTag, m_pEngine.m_fAdjustVolume);
				break;
			case BTN_TIPS_INFO:
				m_pEngine.m_fTipsInfo = !m_pEngine.m_fTipsInfo;
				setSwitch(nTag, m_pEngine.m_fTipsInfo);
				break;
			case BTN_SENSOR:
				m_pEngine.m_fSensorDetect = !m_pEngine.m_fSensorDetect;
				setSwitch(nTag, m_pEngine.m_fSensorDetect);
				break;
			case BTN_AUTOSAVE_SCENE:
				m_pEngine.m_fAutoSaveForScene = !m_pEngine.m_fAutoSaveForScene;
				setSwitch(nTag, m_pEngine.m_fAutoSaveForScene);
				break;
			case BTN_AUTOSAVE_CALL:
				m_pEngine.m_fAutoSaveForPhoneCall = !m_pEngine.m_fAutoSaveForPhoneCall;
				setSwitch(nTag, m_pEngine.m_fAutoSaveForPhoneCall);
				break;
			case BTN_AUTOSAVE_MAIL:
				m_pEngine.m_fAutoSaveForNewMail = !m_pEngine.m_fAutoSaveForNewMail;
				setSwitch(nTag, m_pEngine.m_fAutoSaveForNewMail);
				break;
			case BTN_CHARA_PREV:
				// Adding length - 1 before the modulo keeps the index non-negative: with 13 keys,
				// index 0 goes to 12.
				m_nCharaIndex = (m_nCharaIndex + CHARA_KEYS.length - 1) % CHARA_KEYS.length;
				showCharaVolume();
				break;
			case BTN_CHARA_NEXT:
				m_nCharaIndex = (m_nCharaIndex + 1) % CHARA_KEYS.length;
				showCharaVolume();
				break;
			case BTN_SCREEN_MODE:
				// Flips between 1 and 0; any other stored value becomes 1.
				m_pEngine.m_nScreenMode = (m_pEngine.m_nScreenMode == 1) ? 0 : 1;
				// The director switches mode first, then the switch is redrawn, and only then does
				// 2580 reach the engine.
				KDDirector.sharedDirector().setScreenMode(m_pEngine.m_nScreenMode);
				setSwitch(nTag, m_pEngine.m_nScreenMode == 1);
				m_pEngine.eventProcess(nTag);
				break;
			case BTN_CLOSE:
				closeConfig();
				break;
			default:
				break;
		}
	}

	private void closeConfig()
	{
		// Saving comes before the close event, so the values are stored before the engine handles
		// the close.
		m_pEngine.saveSystemData();
		m_pEngine.eventProcess(BTN_CLOSE);
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeConfig();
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
