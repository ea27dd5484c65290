package com.peldatia.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A widget of the locker's lock screen drawn as a single view.
 */
public class WidgetView extends View {
    public WidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
