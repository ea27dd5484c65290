/*
 * Holds one clock field's date_format attribute, read at construction from the locker's attribute
 * namespace, for the clock that owns the field.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A field (hour, minute, year, day ...) of a TextDigitClock or TextDateClock.
 */
public class TextClockField extends TextView {
    private static final String ATTR_DATE_FORMAT = "date_format";

    private final String dateFormat;

    public TextClockField(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Null when the layout gives no such attribute.
        dateFormat = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_DATE_FORMAT);
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
