/*
 * Draws an analog clock from drawable resources named in the view's custom XML attributes: a dial,
 * hour and minute hands, an optional second hand, and optional blurred shadows for each hand. Hour
 * and minute angles come from onTimeChanged, which runs on attach and on every time-tick,
 * time-change or time-zone broadcast. A background thread runs only when a second hand exists; it
 * updates the seconds and posts a redraw once per second. The changed flag, set by onTimeChanged
 * and onSizeChanged, tells onDraw to recompute drawable bounds around the view center before it
 * rotates each hand about that center. Attach and detach must pair up, since they register and
 * unregister the receiver and start and stop the thread.
 */
package com.peldatia.locker.widget.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.widget.WidgetView;

import java.util.TimeZone;

public class SimpleAnalogClock extends WidgetView {
    private static final String ATTR_NAME_HOUR_HAND = "hand_hour";
    private static final String ATTR_NAME_MIN_HAND = "hand_min";
    private static final String ATTR_NAME_SEC_HAND = "hand_sec";
    private static final String ATTR_NAME_DIAL = "dial";
    private static final String ATTR_NAME_SHADOW_RADIUS = "shadow_radius_dp";
    private static final String ATTR_NAME_SHADOW_COLOR = "shadow_color";

    /**
     * Offset, in camera units, that shifts each shadow away from its hand; onDraw uses it together
     * with a small z translation.
     */
    private static final int DISTANCE_SHADOW = 5;

    /**
     * Replaced on attach and on a time-zone broadcast; onTimeChanged reads the current wall time
     * from it.
     */
    private Time calendar;

    private Drawable dial;
    private Drawable hourHand;
    private Drawable minHand;
    private Drawable secHand;
    private int dialWidth;
    private int dialHeight;

    private boolean mAttached;
    /**
     * Set whenever the size or time changes; onDraw clears it and recomputes drawable bounds only
     * then, not on every frame.
     */
    private boolean changed;

    /**
     * Fractional positions: hour is 0..24 including minutes, and min is 0..60 including seconds.
     * sec holds whole seconds and is written by both onTimeChanged and the second-hand thread.
     */
    private float hour;
    private float min;
    private float sec;

    /**
     * Blur radius in pixels; at zero no shadow drawables are created and the three shadow fields
     * stay null.
     */
    private int shadowRadius;
    private int shadowColor;
    private ShadowDrawable hourHandShadow;
    private ShadowDrawable minHandShadow;
    private ShadowDrawable secHandShadow;

    private Camera camera;
    /**
     * Rebuilt from camera on each draw and applied before the rotation in drawShadow.
     */
    Matrix shadowDropMatrix = new Matrix();

    private Thread secondHandThread;
    private final Handler handler = new Handler();
    /**
     * Registered with handler, so onReceive runs on the thread that built the view; a time-zone
     * change rebuilds calendar with the new zone before the angles are recomputed.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                String tz = intent.getStringExtra("time-zone");
                calendar = new Time(TimeZone.getTimeZone(tz).getID());
            }

            // Every broadcast, including the per-minute tick, refreshes the hour and minute angles
            // and requests a redraw.
            onTimeChanged();
            invalidate();
        }
    };

    public SimpleAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads every resource from the custom attribute namespace; the hour hand, minute hand and
     * dial are required, the second hand is optional. When shadowRadius is above zero each hand
     * must be a BitmapDrawable, because ShadowDrawable takes its bitmap.
     */
    public SimpleAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources r = context.getResources();
        shadowRadius = resolveShadowRadius(context, attrs);
        shadowColor = resolveShadowColor(r, attrs);

        hourHand = r.getDrawable(attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_HOUR_HAND, 0));
        initHandDrawable(hourHand);
        minHand = r.getDrawable(attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_MIN_HAND, 0));
        initHandDrawable(minHand);
        if (shadowRadius > 0) {
            hourHandShadow = new ShadowDrawable(r, (BitmapDrawable) hourHand, shadowRadius, shadowColor);
            minHandShadow = new ShadowDrawable(r, (BitmapDrawable) minHand, shadowRadius, shadowColor);
        }

        // A missing second-hand attribute yields 0, which leaves secHand null; later code checks
        // that null to skip the hand, its shadow and the ticking thread.
        int secRes = attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SEC_HAND, 0);
        if (secRes != 0) {
            secHand = r.getDrawable(secRes);
        }
        if (secHand != null) {
            initHandDrawable(secHand);
            if (shadowRadius > 0) {
                secHandShadow = new ShadowDrawable(r, (BitmapDrawable) secHand, shadowRadius, shadowColor);
            }
        }

        dial = r.getDrawable(attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_DIAL, 0));

        // allocate calendar object
        calendar = new Time();

        // The intrinsic dial size is the preferred size that onMeasure scales down from.
        dialWidth = dial.getIntrinsicWidth();
        dialHeight = dial.getIntrinsicHeight();

        // Layer types exist only from API 11 on; from there this view is rendered in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        camera = new Camera();
    }

    private int resolveShadowRadius(Context context, AttributeSet attrs) {
        // The attribute is given in dp and converted to pixels; when it is absent the value is 0,
        // which means no shadows.
        int shadowRadius = attrs.getAttributeIntValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SHADOW_RADIUS, 0);
        shadowRadius = DisplayUtils.dpToPx(context, shadowRadius);
        return shadowRadius;
    }

    private int resolveShadowColor(Resources res, AttributeSet attrs) {
        String shadowColorValue = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SHADOW_COLOR);
        // Color.parseColor throws IllegalArgumentException for an unrecognized color string.
        return Color.parseColor(shadowColorValue);
    }

    /**
     * Only BitmapDrawable hands get smoothing; bitmap filtering matters because the hands are
     * always drawn rotated.
     */
    private static void initHandDrawable(Drawable hand) {
        if (hand instanceof BitmapDrawable) {
            BitmapDrawable bitimapHandDrawable = (BitmapDrawable) hand;
            bitimapHandDrawable.setAntiAlias(true);
            bitimapHandDrawable.setDither(true);
            bitimapHandDrawable.setFilterBitmap(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh Time on every attach uses the default zone, replacing any zone picked up from an
        // earlier time-zone broadcast.
        calendar = new Time();
        calendar.setToNow();

        // mAttached prevents registering the receiver or starting the thread twice;
        // onDetachedFromWindow clears it.
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

            getContext().registerReceiver(mIntentReceiver, filter, null, handler);

            if (secHand != null) {
                // The thread waits on its own monitor for one second between updates and exits
                // when interrupted, either at the loop check or during the wait.
                secondHandThread = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            // Seconds come from epoch milliseconds: 1,000,123,456 ms gives
                            // 1,000,123 s, and 1,000,123 % 60 = 43. At second 0 no redraw is
                            // posted from here.
                            sec = (System.currentTimeMillis() / 1000L) % 60L;
                            if (sec > 0) {
                                // postInvalidate is used because this runs off the UI thread.
                                postInvalidate();
                            }

                            try {
                                synchronized (this) {
                                    this.wait(1 * 1000);
                                }
                            } catch (InterruptedException ie) {
                                break;
                            }
                        }
                    }
                };

                secondHandThread.start();
            }
        }

        onTimeChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            getContext().unregisterReceiver(mIntentReceiver);
            mAttached = false;
            // Interrupting ends the loop; clearing the field lets the next attach start a new
            // thread.
            if (secondHandThread != null) {
                secondHandThread.interrupt();
                secondHandThread = null;
            }
        }
    }

    /**
     * Scales the dial size down, never up, to fit any bounded width or height, and keeps the
     * aspect ratio by using the smaller factor. For a 400x400 dial with an exact width of 200 and
     * an at-most height of 600, hScale is 0.5, vScale stays 1, and the view measures 200x200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        float hScale = 1.0f;
        float vScale = 1.0f;

        if ((widthMode != MeasureSpec.UNSPECIFIED) && (widthSize < dialWidth)) {
            hScale = (float) widthSize / (float) dialWidth;
        }

        if ((heightMode != MeasureSpec.UNSPECIFIED) && (heightSize < dialHeight)) {
            vScale = (float) heightSize / (float) dialHeight;
        }

        float scale = Math.min(hScale, vScale);

        setMeasuredDimension(resolveSize((int) (dialWidth * scale), widthMeasureSpec), resolveSize(
                (int) (dialHeight * scale), heightMeasureSpec));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces onDraw to recenter the dial and hands for the new size.
        changed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Snapshot the flag and clear it, so later draws skip the bounds work until the next size
        // or time change.
        boolean changed = this.changed;
        if (changed) {
            this.changed = false;
        }

        // View size from its layout edges; x, y is its center, the pivot for every hand.
        int availableWidth = getRight() - getLeft();
        int availableHeight = getBottom() - getTop();

        float x = availableWidth / 2f;
        float y = availableHeight / 2f;

        float w = dial.getIntrinsicWidth();
        float h = dial.getIntrinsicHeight();

        boolean scaled = false;

        // Only shrinks: if the view is smaller than the dial in either direction, the whole canvas
        // is scaled about the center by the smaller ratio, so bounds based on intrinsic size still
        // fit; the restore at the end pairs with this save.
        if (availableWidth < w || availableHeight < h) {
            scaled = true;
            float scale = Math.min((float) availableWidth / (float) w, (float) availableHeight / (float) h);
            canvas.save();
            canvas.scale(scale, scale, x, y);
        }

        if (changed) {
            // Dial bounds are its intrinsic size centered on x, y.
            dial.setBounds((int) (x - (w / 2)), (int) (y - (h / 2)), (int) ((w / 2) + x), (int) ((h / 2) + y));
        }
        dial.draw(canvas);

        if (changed) {
            // boundHand ignores null, so absent shadows are skipped here.
            boundHand(hourHand, x, y);
            boundHand(hourHandShadow, x, y);
            boundHand(minHand, x, y);
            boundHand(minHandShadow, x, y);
            if (secHand != null) {
                boundHand(secHand, x, y);
                boundHand(secHandShadow, x, y);
            }
        }

        // The camera turns the fixed shadow offset into a matrix; save and restore leave the
        // camera's own state unchanged for the next frame.
        camera.save();
        camera.translate(DISTANCE_SHADOW, -DISTANCE_SHADOW, 1); // offset the shadow from the hands
        camera.getMatrix(shadowDropMatrix);
        camera.restore();

        // All shadows are drawn before any hand, so no shadow covers a hand; the hands follow in
        // hour, minute, second order, leaving the second hand on top.
        if (shadowRadius > 0) {
            if (secHand != null) {
                // Angles: hour is a 24-hour value divided by 12, so 15:30 gives 15.5 / 12 * 360 =
                // 465 degrees, the same as 105; a min of 30 gives 180.
                drawShadow(canvas, secHandShadow, shadowDropMatrix, sec / 60.0f * 360.0f, x, y);
            }
            drawShadow(canvas, minHandShadow, shadowDropMatrix, min / 60.0f * 360.0f, x, y);
            drawShadow(canvas, hourHandShadow, shadowDropMatrix, hour / 12.0f * 360.0f, x, y);
        }
        drawHand(canvas, hourHand, hour / 12.0f * 360.0f, x, y);
        drawHand(canvas, minHand, min / 60.0f * 360.0f, x, y);
        if (secHand != null) {
            drawHand(canvas, secHand, sec / 60.0f * 360.0f, x, y);
        }

        if (scaled) {
            canvas.restore();
        }
    }

    private void drawHand(Canvas canvas, Drawable handDrawable, float degree, float x, float y) {
        canvas.save();
        canvas.rotate(degree, x, y);
        handDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * The offset matrix is concatenated before the rotation, so each shadow turns with its hand
     * and is then shifted in the same screen direction at any angle.
     */
    private void drawShadow(Canvas canvas, Drawable handDrawable, Matrix matrix, float degree, float x, float y) {
        canvas.save();
        canvas.concat(matrix);
        canvas.rotate(degree, x, y);
        handDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Centers a drawable of its intrinsic size on x, y; because rotation uses the same point, hand
     * images need their pivot at the image center. A shadow bitmap is padded by the radius on
     * every side but centered the same way, so it lines up with its hand.
     */
    private void boundHand(Drawable handDrawable, float x, float y) {
        if (handDrawable != null) {
            float w = handDrawable.getIntrinsicWidth();
            float h = handDrawable.getIntrinsicHeight();

            handDrawable.setBounds((int) (x - (w / 2)), (int) (y - (h / 2)), (int) ((w / 2) + x), (int) ((h / 2) + y));
        }
    }

    /**
     * Folds lower units into higher ones so the hands move between ticks: 10:45:30 gives min 45.5
     * and hour 10 + 45.5 / 60, about 10.758.
     */
    private void onTimeChanged() {
        calendar.setToNow();
        int hour24 = calendar.hour;
        int minute = calendar.minute;
        int second = calendar.second;

        min = minute + second / 60.0f;
        hour = hour24 + min / 60.0f;
        sec = second;
        changed = true;
    }

    /**
     * Bitmap of a hand's blurred alpha mask, padded by the radius on every side so the blur is not
     * clipped.
     */
    static class ShadowDrawable extends BitmapDrawable {
        public ShadowDrawable(Resources res, BitmapDrawable orgDrawable, int shadowRadius, int shadowColor) {
            super(res, getShadowBitmap(orgDrawable.getBitmap(), shadowRadius, shadowColor));

            setAntiAlias(true);
            setDither(true);
            setFilterBitmap(true);
        }

        private static Bitmap getShadowBitmap(Bitmap orgBmp, int shadowRadius, int color) {
            Bitmap shadowBmp = Bitmap.createBitmap(orgBmp.getWidth() + shadowRadius * 2, orgBmp.getHeight() + shadowRadius * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shadowBmp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor("#999999"));
            paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
            // extractAlpha keeps only the hand's shape; the paint's color and blur mask filter
            // give the shadow its tone and softness, and the radius offset places the shape in the
            // middle of the padding.
            canvas.drawBitmap(orgBmp.extractAlpha(), shadowRadius, shadowRadius, paint);
            return shadowBmp;
        }
    }

}
