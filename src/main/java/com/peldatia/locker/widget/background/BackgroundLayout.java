/*
 * Switches its background between the drawable it was given and a blurred bitmap of that drawable.
 * showBlur keeps the drawable in original while the blurred copy shows, and showOriginal puts it
 * back. A non-null original marks the blurred state, so a repeated call of either method changes
 * nothing.
 */
package com.peldatia.locker.widget.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The lock screen's background: shows it as it is, or blurred.
 */
public class BackgroundLayout extends FrameLayout {
    /**
     * The background is drawn at 1/8 of each side: a 720×1280 view gives a 90×160 bitmap, which is
     * then scaled back up.
     */
    private static final int BLUR_SCALE = 8;

    private Drawable original;

    public BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a blurred copy of the background: drawn small, then scaled back up with filtering.
     */
    public void showBlur() {
        Drawable background = getBackground();
        // Returns while already blurred, when there is no background, or before layout has given
        // the view a size.
        if (original != null || background == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap small = Bitmap.createBitmap(Math.max(1, getWidth() / BLUR_SCALE), Math.max(1, getHeight() / BLUR_SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        // Scaling the canvas lets the drawable draw at the view's full bounds yet land in the
        // small bitmap.
        canvas.scale((float) small.getWidth() / getWidth(), (float) small.getHeight() / getHeight());
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
        original = background;
        setBackgroundDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(small, getWidth(), getHeight(), true)));
    }

    public void showOriginal() {
        if (original != null) {
            setBackgroundDrawable(original);
            original = null;
        }
    }
}
