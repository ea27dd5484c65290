/*
 * Shows the system's formatted next-alarm string and hides the view when that string is empty.
 * Outside edit mode, init sets the alarm content URI and then runs the parent setup. query reads
 * the setting and calls updateView, which rebuilds the text and drawables from nextAlarmText.
 */
package com.peldatia.locker.widget.notify;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Alarm widget
 *
 */
public class Alarm extends Notify {
	private static final String TAG = Alarm.class.getSimpleName();
	private String nextAlarmText;
	private static final Uri ALRAM_URI = Uri.parse("content://com.android.alarmclock/alarm");
	
	public Alarm(Context context) {
		super(context);
		init(context, null);
	}
	
	public Alarm(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	@Override
	protected void init(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			setContentUri(ALRAM_URI);
			super.init(context, attrs);
		}
	}
	
	@Override
	void query() {
		nextAlarmText = Settings.System.getString(this.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		updateView();
	}
	
	@Override
	public void updateView() {
		// Text and drawables are cleared first so nothing from an earlier alarm remains when the
		// new string is empty or ignored.
		setText("");
		setCompoundDrawables(null, null, null, null);
		if (!TextUtils.isEmpty(nextAlarmText)) {
			setVisibility(VISIBLE);
			// When ignored() is true the view stays visible with its drawables but no text.
			if (!ignored()) {
				setTextWithPrefix(nextAlarmText);
			}
			if (getDrawables() != null) 
				setCompoundDrawables(getDrawables()[0], getDrawables()[1], getDrawables()[2], getDrawables()[3]);
		} else {
			setVisibility(GONE);
		}
	}
}
