package com.peldatia.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A widget of the locker's lock screen laid out relatively.
 * The locker hands it its setting items (the widget_* ids) as view tags.
 */
public class WidgetRelativeLayout extends RelativeLayout {
    public WidgetRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value of the setting item, def where the locker set none.
     */
    public String getItemValue(int id, String def) {
        String value = (String) getTag(id);
        return value != null ? value : def;
    }
}
