/*
 * Shows the current time in one of two ways: as one TextView holding the whole time, or, with an
 * inflated layout, in separate hour, minute, divider and AM/PM fields. An empty format item
 * selects 12-hour mode with an am or pm marker, and any other value selects 24-hour mode, which
 * hides the marker. updateTime first sets the calendar to now, then formats each field from that
 * single instant.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;

import java.util.Calendar;

public class TextDigitClock extends Clock<TextView> {

    private TextClockField hour;
    private TextClockField minute;
    private TextClockField amPm;
    private TextClockField divider;
    private TextView textClockView;

    /**
     * Pieces for 12-hour mode; getFormat joins them into hh:mm, so 14:05 reads 02:05.
     */
    public enum ClockFieldDefaultType {
        HOUR("hh"),
        MINUTE("mm"),
        DIVIDER(":");

        private String value;

        ClockFieldDefaultType(String value) {
            this.value = value;
        }

        public static String getFormat() {
            return HOUR.getValue() + DIVIDER.getValue() + MINUTE.getValue();
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Pieces for 24-hour mode, joined into kk:mm; the divider is the same in both modes.
     */
    public enum ClockField24HourType {
        HOUR("kk"),
        MINUTE("mm"),
        DIVIDER(":");

        private String value;

        ClockField24HourType(String value) {
            this.value = value;
        }

        public static String getFormat() {
            return HOUR.getValue() + DIVIDER.getValue() + MINUTE.getValue();
        }

        public String getValue() {
            return value;
        }
    }

    public TextDigitClock(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Built from the same attributes so their styling applies when there is no layout; used
        // only in that case.
        textClockView = new TextView(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (hasLayout()) {
            hour = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_hour));
            minute = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_minute));
            divider = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_divider));
            amPm = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_am_pm));
        } else {
            setClockView(textClockView);
        }

    }

    @Override
    public void updateTime() {
        // Every field below reads this one instant, so the hour and minute cannot come from
        // different minutes.
        getCalendar().setTimeInMillis(System.currentTimeMillis());

        if (hasLayout()) {
            updateLayout();
        } else {
            updateTextView();
        }

    }

    private void updateLayout() {
        boolean defaultTimeFormat = isDefaultTimeFormat();

        if (hour != null)
            hour.setText(DateFormat.format(
                    defaultTimeFormat ? ClockFieldDefaultType.HOUR.getValue() : ClockField24HourType.HOUR.getValue(),
                    getCalendar()));

        if (minute != null)
            minute.setText(DateFormat.format(
                    defaultTimeFormat ? ClockFieldDefaultType.MINUTE.getValue() : ClockField24HourType.MINUTE.getValue(),
                    getCalendar()));

        if (divider != null)
            divider.setText(defaultTimeFormat ? ClockFieldDefaultType.DIVIDER.getValue() : ClockField24HourType.DIVIDER.getValue());

        // In 24-hour mode the marker is GONE, so it takes no layout space.
        if (amPm != null) {
            if (defaultTimeFormat) {
                amPm.setVisibility(View.VISIBLE);
                if (getCalendar().get(Calendar.AM_PM) == Calendar.AM) {
                    amPm.setText(" am");
                } else if (getCalendar().get(Calendar.AM_PM) == Calendar.PM) {
                    amPm.setText(" pm");
                }
            } else {
                amPm.setVisibility(View.GONE);
            }
        }
    }

    private void updateTextView(){
        TextView view = getClockView();
        boolean defaultTimeFormat = isDefaultTimeFormat();

        CharSequence clockChars =  DateFormat.format(
                defaultTimeFormat ? ClockFieldDefaultType.getFormat() : ClockField24HourType.getFormat(),
                getCalendar()
        );

        // Spans need a mutable spannable; the marker is appended and styled only in 12-hour mode.
        SpannableStringBuilder clockSpan = new SpannableStringBuilder(clockChars);

        if (defaultTimeFormat) {
            if (getCalendar().get(Calendar.AM_PM) == Calendar.AM) {
                clockSpan.append(" am");
            } else if (getCalendar().get(Calendar.AM_PM) == Calendar.PM) {
                clockSpan.append(" pm");
            }

            // Sizes come from the view's text size in pixels: at 40 px they are 10 and 60. The
            // 1.5x span is set before the superscript span and the quarter-size span after it; all
            // three cover the last three characters, which are exactly the appended marker, such
            // as " pm".
            int superScriptTextSize = (int) (view.getTextSize() / 4f);
            int superScriptPreTextSize = (int) (view.getTextSize() * 1.5);
            clockSpan.setSpan(
                    new AbsoluteSizeSpan(superScriptPreTextSize)
                    , clockSpan.length() - 3
                    , clockSpan.length()
                    , Spanned.SPAN_POINT_MARK
            );
            clockSpan.setSpan(
                    new SuperscriptSpan()
                    , clockSpan.length() - 3
                    , clockSpan.length()
                    , Spanned.SPAN_POINT_MARK
            );
            clockSpan.setSpan(
                    new AbsoluteSizeSpan(superScriptTextSize)
                    , clockSpan.length() - 3
                    , clockSpan.length()
                    , Spanned.SPAN_POINT_MARK
            );
        }

        view.setText(clockSpan);
    }

    /**
     * An empty or missing format item means 12-hour mode; any non-empty value switches to 24-hour
     * mode.
     */
    private boolean isDefaultTimeFormat() {
        return TextUtils.isEmpty(getItemValue(R.id.widget_text_digit_clock_format));
    }
}
