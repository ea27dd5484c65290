/*
 * Adds nothing to BackgroundLayout and keeps its blur switching under its own type.
 */
package com.peldatia.locker.widget.background;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wallpaper of DragUnlockLayout.
 */
public class Wallpaper extends BackgroundLayout {
    public Wallpaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
