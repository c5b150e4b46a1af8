/*
 * Builds a modal question box entirely in code, with no layout file: a centered message above an
 * OK button and a cancel button of equal width. Callers set the texts and a ClickCallBack, then
 * show the dialog. Either button dismisses it first and then reports which one was pressed.
 */
package com.zalrinia.steinsgate.modify;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrinia.steinsgate.baidu.R;

/**
 * A small question dialog: a line of text with an OK button and a cancel button. The answer goes
 * to the ClickCallBack (true for OK) and closes the dialog. setCancelStr(null) leaves only OK.
 */
public class MeDialog extends Dialog implements View.OnClickListener {

	/**
	 * Receives the user's choice; yes is true only for the OK button.
	 */
	public interface ClickCallBack {
		void statusCallBack(boolean yes);
	}

	private TextView m_contentLabel;
	private Button m_okBtn, m_cancelBtn;
	private ClickCallBack m_callBack;

	public MeDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Neither the back key nor a touch outside closes the dialog, so a button press is the
		// only way out and the callback always gets an answer.
		setCancelable(false);

		// pad is 16 dp in pixels, e.g. 32 px at density 2.0. The box is at least 20 pads wide,
		// which is 640 px at that density.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.setMinimumWidth(20 * pad);
		root.setBackgroundColor(Color.rgb(40, 40, 48));

		m_contentLabel = new TextView(context);
		m_contentLabel.setTextColor(Color.WHITE);
		m_contentLabel.setTextSize(18);
		m_contentLabel.setGravity(Gravity.CENTER);
		m_contentLabel.setPadding(0, 0, 0, pad);
		// A default message that setContent replaces.
		m_contentLabel.setText("数据出错，要重试吗？");
		root.addView(m_contentLabel, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		m_okBtn = new Button(context);
		m_okBtn.setText(context.getString(R.string.me_ok));
		m_okBtn.setOnClickListener(this);
		m_cancelBtn = new Button(context);
		m_cancelBtn.setText(context.getString(R.string.me_cancel));
		m_cancelBtn.setOnClickListener(this);
		// Width 0 with weight 1 splits the row evenly between the two buttons. The cancel button
		// gets its own copy of these params.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		buttons.addView(m_okBtn, lp);
		buttons.addView(m_cancelBtn, new LinearLayout.LayoutParams(lp));
		root.addView(buttons, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	public void setContent(String content) {
		m_contentLabel.setText(content);
	}

	public void setOkStr(String str) {
		m_okBtn.setText(str);
	}

	/** null hides the cancel button. */
	public void setCancelStr(String str) {
		if (str == null) {
			// GONE, not INVISIBLE, so the OK button's weight then gives it the whole row.
			m_cancelBtn.setVisibility(View.GONE);
		} else {
			m_cancelBtn.setText(str);
			m_cancelBtn.setVisibility(View.VISIBLE);
		}
	}

	public void setClickCallBack(ClickCallBack callBack) {
		m_callBack = callBack;
	}

	@Override
	public void onClick(View v) {
		// Dismissed before the callback, so a callback that shows this dialog again is not undone
		// by the dismiss.
		dismiss();
		if (m_callBack != null) {
			m_callBack.statusCallBack(v == m_okBtn);
		}
	}
}
