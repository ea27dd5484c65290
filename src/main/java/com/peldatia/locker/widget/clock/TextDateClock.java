/*
 * Shows the date in one of two ways, chosen by hasLayout: as one TextView filled from a single
 * pattern, or as separate year, month, day and weekday fields in an inflated layout, each with its
 * own pattern. updateTime picks the path, and each pattern is the field's own or else a built-in
 * default. parseDate formats the calendar with one of two formatters, depending on the format-type
 * item. In the second mode a day suffix for Chinese, Japanese or Korean may be added after the day
 * letter.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;

import java.util.Locale;

public class TextDateClock extends Clock<TextView> {
    private static final String TAG = "TextDateClock";

    private static final String THEME_DEFAULT_TYPE = "theme.default";
    private static final String SYSTEM_DEFAULT_TYPE = "system.default";

    private TextClockField year;
    private TextClockField month;
    private TextClockField day;
    private TextClockField week;
    private TextView textClockView;

    /**
     * Fallback pattern for each layout field that has none: full year, full month name, unpadded
     * day and full weekday name.
     */
    public enum DateFieldDefaultType {
        YEAR("yyyy"),
        MONTH("MMMM"),
        DAY("d"),
        WEEK("EEEE");

        private String value;

        DateFieldDefaultType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Suffix added after the day in patterns, keyed by the language code from Locale.getLanguage;
     * valueOf on any other language fails, and the pattern is then left unchanged.
     */
    public enum DayFieldLanguageType {
        zh("日"),   // Chinese : 日
        ja("日"),   // Japanese : 日
        ko("일");   // Korean : 일

        private String value;

        DayFieldLanguageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public TextDateClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from the same attributes, so their text styling applies when there is no layout.
        textClockView = new TextView(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(hasLayout()) {
            year = (TextClockField)findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_year));
            month = (TextClockField)findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_month));
            day = (TextClockField)findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_day));
            week = (TextClockField)findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_week));
            // In layout mode the fallback TextView is dropped and never used.
            textClockView = null;
        } else {
            setClockView(textClockView);
        }
    }

    @Override
    public void updateTime() {
        if (hasLayout()) {
            updateLayout();
        }else{
            updateTextView();
        }
    }

    private void updateLayout(){
        if (year != null) {
            String yearFormat = TextUtils.isEmpty(year.getDateFormat()) ? DateFieldDefaultType.YEAR.getValue() : year.getDateFormat();
            year.setText(parseDate(yearFormat));
        }

        if (month != null) {
            String monthFormat = TextUtils.isEmpty(month.getDateFormat()) ? DateFieldDefaultType.MONTH.getValue() : month.getDateFormat();
            month.setText(parseDate(monthFormat));
        }

        if (day != null) {
            String dayFormat = TextUtils.isEmpty(day.getDateFormat()) ? DateFieldDefaultType.DAY.getValue() : day.getDateFormat();
            day.setText(parseDate(dayFormat));
        }

        if (week != null) {
            String weekFormat = TextUtils.isEmpty(week.getDateFormat()) ? DateFieldDefaultType.WEEK.getValue() : week.getDateFormat();
            week.setText(parseDate(weekFormat));
        }
    }

    private void updateTextView() {
        TextView view = getClockView();
        String dateFormat = TextUtils.isEmpty(getDateFormat()) ? makeDefaultDatePattern() : getDateFormat();
        view.setText(parseDate(dateFormat));
    }

    private String getFormatType(){
        return getItemValue(R.id.widget_date_clock_format);
    }

    private CharSequence parseDate(final String pDateFormat){
        // Starts empty, so when the formatter rejects a pattern the field ends up blank after the
        // exception is logged.
        CharSequence dateChars = new StringBuilder();

        try{
            // An empty format-type item sends the pattern unchanged to the theme-locale formatter;
            // otherwise the pattern gets the day suffix and goes to the default-locale formatter.
            if(TextUtils.isEmpty(getFormatType())){
                getThemeLocaleDateFormat().applyLocalizedPattern(pDateFormat);
                dateChars = getThemeLocaleDateFormat().format(getCalendar().getTime());
            }else{
                String dateFormat = makeLocalizedPattern(pDateFormat);
                getDefaultLocaleDateFormat().applyLocalizedPattern(dateFormat);
                dateChars = getDefaultLocaleDateFormat().format(getCalendar().getTime());
            }
        }catch (IllegalArgumentException e){
            Log.d(TAG,e.getLocalizedMessage());
        }
        return dateChars;
    }

    private String makeLocalizedPattern(final String pDateFormat){
        String dateFormatResult = pDateFormat;

        // Example with language ko: MMMM d becomes MMMM d%s and then MMMM d일. When dd is present
        // only dd gets the suffix; a language outside the enum leaves the pattern as given.
        if(pDateFormat.lastIndexOf("d") != -1){
            StringBuilder dateFormat = new StringBuilder();
            String lang = Locale.getDefault().getLanguage();

            try{
                if(dateFormatResult.indexOf("dd") != -1){
                    dateFormat.append(pDateFormat.replaceAll("dd","dd%s"));
                }else if(dateFormatResult.indexOf("d") != -1){
                    dateFormat.append(pDateFormat.replaceAll("d", "d%s"));
                }

                String value = DayFieldLanguageType.valueOf(lang).getValue();
                dateFormatResult = String.format(dateFormat.toString(), value);
            } catch (IllegalArgumentException e) {
            }
        }
        return dateFormatResult;
    }

    /**
     * Takes the default-locale pattern and adds a full weekday if it has none: after a pattern
     * starting with y or Y, otherwise in front, so MMM d, y becomes EEEE, MMM d, y. substring(0,1)
     * requires the pattern to be non-empty.
     */
    private String makeDefaultDatePattern(){
        StringBuilder pattern = new StringBuilder();
        pattern.append(getDefaultLocaleDateFormat().toLocalizedPattern());
        if(pattern.indexOf("EEEE") == -1){
            if(pattern.substring(0,1).equalsIgnoreCase("y")){
                pattern.append(" EEEE");
            }else{
                pattern.insert(0,"EEEE, ");
            }
        }
        return pattern.toString();
    }
}
