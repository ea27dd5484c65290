package com.peldatia.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A widget of the locker's lock screen holding other views.
 * The locker hands it its setting items (the widget_* ids) as view tags.
 */
public class WidgetFrameLayout extends FrameLayout {
    public WidgetFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The value of the setting item, null where the locker set none.
     */
    public String getItemValue(int id) {
        return (String) getTag(id);
    }
}
