/*
 * Base class for the clock widgets. It reads the date_format attribute at construction, and after
 * inflation it records whether the layout gave it children. While attached, it rebuilds its
 * calendar and formatters on each time broadcast, then calls the subclass's updateTime. A subclass
 * fills its child fields, or, when there are none, adds one clock view through setClockView.
 * Because the calendar and formatters are rebuilt on every update, a time zone or locale change
 * shows up on the next update.
 */
package com.peldatia.locker.widget.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;

import com.peldatia.locker.widget.WidgetFrameLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A clock widget: either the layout gives it child views (fields), or it shows a single clock view.
 * updateTime() is called when attached and on every time tick, time change and time zone change.
 */
public abstract class Clock<T extends View> extends WidgetFrameLayout {
    private static final String ATTR_DATE_FORMAT = "date_format";

    private final String dateFormat;
    private boolean hasLayout;
    private T clockView;
    private Calendar calendar;
    private SimpleDateFormat themeLocaleDateFormat;
    private SimpleDateFormat defaultLocaleDateFormat;

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the locker's attribute namespace, and null when the layout does not set it.
        dateFormat = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_DATE_FORMAT);
        // The calendar and formatters exist from construction onward, before any attach.
        resetCalendar();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Counted right after inflation and before any setClockView, so a clock view added later
        // does not count as a layout.
        hasLayout = getChildCount() > 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on attach and unregistered on detach, so the two calls must stay paired:
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getContext().registerReceiver(timeReceiver, filter);
        // Refreshes at once, since ACTION_TIME_TICK arrives only once a minute.
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(timeReceiver);
    }

    // now, in the time zone and locale of the moment
    private void resetCalendar() {
        calendar = Calendar.getInstance();
        // An English formatter with an empty pattern, which formats nothing until a pattern is
        // applied.
        themeLocaleDateFormat = new SimpleDateFormat("", Locale.ENGLISH);
        defaultLocaleDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG);
    }

    private void update() {
        // Reset first, so updateTime reads the current time and not the time of the last update.
        resetCalendar();
        updateTime();
    }

    protected boolean hasLayout() {
        return hasLayout;
    }

    /**
     * Also adds the view as a child; hasLayout keeps the value set after inflation.
     */
    protected void setClockView(T view) {
        clockView = view;
        addView(view);
    }

    protected T getClockView() {
        return clockView;
    }

    protected Calendar getCalendar() {
        return calendar;
    }

    protected String getDateFormat() {
        return dateFormat;
    }

    /**
     * In English, the language of the theme's art.
     */
    protected SimpleDateFormat getThemeLocaleDateFormat() {
        return themeLocaleDateFormat;
    }

    /**
     * The device locale's long date format.
     */
    protected SimpleDateFormat getDefaultLocaleDateFormat() {
        return defaultLocaleDateFormat;
    }

    public abstract void updateTime();
}
