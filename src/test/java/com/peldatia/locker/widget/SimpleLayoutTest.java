/*
 * Robolectric tests of simple_layout, shown by LockerExample into a bare Activity with a listener
 * that records each lock event as a string in order. They drive the layout with touch events and
 * forced lock calls and check scroll, dim and background swaps. They check the analog clock's hand
 * angles, sizing and second-hand thread lifecycle, and the text clocks against now(). They also
 * check that the background blurs and comes back. The setup waits out the last two seconds of a
 * minute so the clock text and now() agree.
 */
package com.peldatia.locker.widget;

import static com.peldatia.locker.example.LockerExample.find;
import static com.peldatia.locker.example.LockerExample.idle;
import static com.peldatia.locker.example.LockerExample.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.example.LockerExample;
import com.peldatia.locker.widget.background.BackgroundLayout;
import com.peldatia.locker.widget.clock.SimpleAnalogClock;
import com.peldatia.locker.widget.clock.TextDateClock;
import com.peldatia.locker.widget.clock.TextDigitClock;
import com.peldatia.locker.widget.unlock.UnlockLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SimpleLayoutTest {
    private final LockerExample.LockStatePrinter listener = new LockerExample.LockStatePrinter();
    private Activity locker;
    private UnlockLayout layout;

    @Before
    public void showSimpleLayout() throws Exception {
        // currentTimeMillis % 60000 is milliseconds into the minute; the loop sleeps in 100 ms
        // steps until that is under 58000.
        while (System.currentTimeMillis() % 60000 > 58000) {
            Thread.sleep(100); // the test reads the clock again: not across a minute's end
        }
        locker = Robolectric.setupActivity(Activity.class);
        layout = LockerExample.show(locker, R.layout.simple_layout, listener);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    private View controller() {
        return layout.findViewById(R.id.unlock_controller);
    }

    private Drawable background() {
        return layout.findViewById(R.id.unlock_background).getBackground();
    }

    /**
     * A down, a move and an up; only the down's timing argument and the distance vary between
     * callers, and flingUnlocksAndShortDragLocks shows those deciding lock against unlock.
     */
    private void drag(float fromX, float fromY, float toX, float toY, long millis) {
        touch(layout, MotionEvent.ACTION_DOWN, fromX, fromY, millis);
        touch(layout, MotionEvent.ACTION_MOVE, toX, toY, 16);
        touch(layout, MotionEvent.ACTION_UP, toX, toY, 1000);
    }

    @Test
    public void dragPastAThirdUnlocks() {
        Drawable original = background();
        touch(layout, MotionEvent.ACTION_DOWN, 10, 100, 16);
        touch(layout, MotionEvent.ACTION_MOVE, 10 + layout.getWidth() / 2, 100, 1000);
        // 0x99 is 153, so half the full dim is 76; a delta of 2 accepts 74 to 78.
        assertEquals(0x99 / 2, controller().getBackground().getAlpha(), 2); // the dim follows the scroll
        touch(layout, MotionEvent.ACTION_UP, 10 + layout.getWidth() / 2, 100, 1000);
        assertEquals(Arrays.asList("onStartUnlocking", "onUnlocked"), listener.events);
        // Unlocked means the controller is scrolled one full width to the left.
        assertEquals(-layout.getWidth(), controller().getScrollX());
        // The background drawable is swapped while unlocked, and the same instance must return on
        // lock.
        assertNotSame(original, background());

        // forceLock animates back; idling 1000 ms lets it finish and report onLocked.
        layout.forceLock();
        idle(layout, 1000);
        assertEquals("onLocked", listener.events.get(listener.events.size() - 1));
        assertEquals(0, controller().getScrollX());
        assertSame(original, background());

        touch(layout, MotionEvent.ACTION_DOWN, 10, 100, 16);
        touch(layout, MotionEvent.ACTION_MOVE, 10 + layout.getWidth(), 100, 1000); // all the way: on release no way is left to scroll
        touch(layout, MotionEvent.ACTION_UP, 10 + layout.getWidth(), 100, 1000);
        assertEquals("onUnlocked", listener.events.get(listener.events.size() - 1));
    }

    /** Inflates the layout as the locker does, with a plain FrameLayout in place of the view of that id. */
    static View inflateWithout(Context context, int layoutId, final int id) {
        // Cloning gives a separate inflater, so the factory does not touch the context's own
        // inflater, which may already have a factory set.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // The view whose android:id resource equals id becomes a bare FrameLayout; null
                // for every other view lets the inflater build it as usual.
                return attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0) == id ? new FrameLayout(context) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        // A null root means the top view's XML layout parameters are not applied.
        return inflater.inflate(layoutId, null);
    }

    @Test
    public void layoutWithoutASecurityViewDraws() {
        // With the security view replaced, getSecureInput must be null and drawing must not throw.
        UnlockLayout withoutSecurity = (UnlockLayout) inflateWithout(locker, R.layout.simple_layout, R.id.unlock_security);
        assertNull(withoutSecurity.getSecureInput());
        withoutSecurity.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void flingUnlocksAndShortDragLocks() {
        drag(10, 100, 50, 100, 1000);
        // A 40 px drag starts unlocking, then falls back through locking to locked, and the scroll
        // returns to 0.
        assertEquals(Arrays.asList("onStartUnlocking", "onStartLocking", "onLocked"), listener.events);
        assertEquals(0, controller().getScrollX());

        drag(10, 100, 70, 100, 16);
        assertEquals("onUnlocked", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void shortcutDraggedUpUnlocksWithIt() {
        ViewGroup shortcuts = (ViewGroup) layout.findViewById(R.id.unlock_shortcut_group);
        // The layout defines one shortcut, the call icon.
        assertEquals(1, shortcuts.getChildCount());
        ImageView icon = (ImageView) shortcuts.getChildAt(0);
        assertEquals(R.drawable.ic_call, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The icon's centre in layout coordinates is the group's offset plus the icon's offset
        // within the group.
        int x = shortcuts.getLeft() + icon.getLeft() + icon.getWidth() / 2;
        int y = shortcuts.getTop() + icon.getTop() + icon.getHeight() / 2;
        // Dragging the icon up by half the layout height unlocks with it and reports its index, 0.
        drag(x, y, x, y - layout.getHeight() / 2, 1000);
        assertEquals(Arrays.asList("onStartUnlocking", "onUnlockedWithIcon 0"), listener.events);

        // reset must return to locked and bring the vertical scroll back to 0.
        layout.reset();
        idle(layout, 1000);
        assertEquals("onLocked", listener.events.get(listener.events.size() - 1));
        assertEquals(0, controller().getScrollY());
    }

    /** Records the angles the hands are drawn at. */
    private static class AngleCanvas extends Canvas {
        final List<Float> angles = new ArrayList<Float>();

        AngleCanvas() {
            super(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            angles.add(degrees);
            super.rotate(degrees);
        }
    }

    /**
     * The time-zone extra goes with the broadcast, and idling runs the clock's receiver before the
     * hands are drawn.
     */
    private void assertHands(SimpleAnalogClock clock, String intent, String zone, float hourAngle, float minuteAngle) {
        locker.sendBroadcast(new Intent(intent).putExtra("time-zone", zone));
        idle(layout, 0);
        AngleCanvas canvas = new AngleCanvas();
        clock.draw(canvas);
        // each twice: the shadow, then the hand
        assertEquals(2, drawnAt(canvas.angles, hourAngle));
        assertEquals(2, drawnAt(canvas.angles, minuteAngle));
    }

    // how many hands are drawn at the angle, give or take the few seconds the test takes
    private static int drawnAt(List<Float> angles, float angle) {
        int count = 0;
        for (float drawn : angles) {
            count += Math.abs(drawn - angle) < 0.5f ? 1 : 0;
        }
        return count;
    }

    @Test
    public void analogClockHandsFollowTheTime() {
        SimpleAnalogClock clock = find(layout, SimpleAnalogClock.class);
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.set(2026, Calendar.DECEMBER, 10, 15, 7, 30);
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis()); // Robolectric's clock, which android.text.format.Time reads
        // 453.75 is 15 h × 30 plus 7.5 min × 0.5, with no wrap at 360; 45 is 7.5 min × 6.
        assertHands(clock, Intent.ACTION_TIMEZONE_CHANGED, "UTC", 453.75f, 45f); // 15:07:30
        // Kolkata adds 5:30: 20 × 30 + 37.5 × 0.5 = 618.75, and 37.5 × 6 = 225.
        assertHands(clock, Intent.ACTION_TIMEZONE_CHANGED, "Asia/Kolkata", 618.75f, 225f); // 20:37:30
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis() + 60000);
        // One minute on, the minute hand moves 6° to 231 and the hour hand moves half a degree,
        // within drawnAt's tolerance.
        assertHands(clock, Intent.ACTION_TIME_TICK, null, 619.5f, 231f); // 20:38:30

        // With at most 32 wide and 48 high, the clock measures a 32 by 32 square.
        clock.measure(View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.AT_MOST));
        assertEquals(Arrays.asList(32, 32), Arrays.asList(clock.getMeasuredWidth(), clock.getMeasuredHeight()));
    }

    /**
     * Threads of SimpleAnalogClock's own nested or anonymous classes have names starting with its
     * class name.
     */
    private static List<Thread> secondHands() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(SimpleAnalogClock.class.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void secondHandRunsOnlyWhileAttached() throws Exception {
        // Threads already alive, from the setup's layout or earlier tests, are subtracted, so only
        // the new clock's thread is counted.
        List<Thread> others = secondHands();
        Activity another = Robolectric.setupActivity(Activity.class);
        LockerExample.show(another, R.layout.simple_layout, listener);
        List<Thread> running = secondHands();
        running.removeAll(others);
        assertEquals(1, running.size());

        // Replacing the content detaches the clock, and its thread must end within two seconds.
        another.setContentView(new View(another));
        running.get(0).join(2000);
        assertFalse(running.get(0).isAlive());

        // off and on again at once, a hundred times: no second hand's thread dies of it
        final List<Throwable> deaths = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that kills a thread during the loop is collected here; the old handler is
        // restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                deaths.add(e);
            }
        });
        SimpleAnalogClock clock = find(layout, SimpleAnalogClock.class);
        ViewGroup parent = (ViewGroup) clock.getParent();
        // Each remove and add detaches and reattaches the clock, putting it back at index 0.
        for (int i = 0; i < 100; i++) {
            parent.removeView(clock);
            parent.addView(clock, 0);
        }
        // Left detached at the end, every new clock thread should stop; each gets two seconds to
        // do so.
        parent.removeView(clock);
        running = secondHands();
        running.removeAll(others);
        for (Thread thread : running) {
            thread.join(2000);
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Comparing with an empty list makes a failure print the collected exceptions.
        assertEquals(new ArrayList<Throwable>(), deaths);
    }

    @Test
    public void digitClockWithoutFieldsShowsOneText() {
        TextDigitClock clock = find(layout, TextDigitClock.class);
        TextView view = (TextView) clock.getChildAt(0);
        assertEquals(1, clock.getChildCount());
        // The 12-hour text is like "07:05 pm"; length − 3 is the space before "pm", where the
        // superscript span must start.
        assertEquals(now("hh:mm") + " " + now("a").toLowerCase(), view.getText().toString());
        Spanned text = (Spanned) view.getText();
        assertEquals(text.length() - 3, text.getSpanStart(text.getSpans(0, text.length(), SuperscriptSpan.class)[0]));

        // The tag "24" switches to kk:mm (1 to 24), and updateTime applies it without a broadcast.
        clock.setTag(R.id.widget_text_digit_clock_format, "24");
        clock.updateTime();
        assertEquals(now("kk:mm"), view.getText().toString());
    }

    @Test
    public void dateClockWithoutFieldsShowsTheLongDateAndWeekday() {
        TextDateClock clock = find(layout, TextDateClock.class);
        // Default English gives a form like "Thursday, December 10, 2026".
        assertEquals(now("EEEE, MMMM d, y"), ((TextView) clock.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void weekdayFollowsALongDateThatStartsWithTheYear() {
        TextDateClock clock = find(layout, TextDateClock.class);
        // Under the ko qualifier the long date starts with the year, and the weekday must come
        // after it.
        assertEquals(now("y년 M월 d일 EEEE"), ((TextView) clock.getChildAt(0)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundBlursAndReturns() {
        BackgroundLayout background = find(layout, BackgroundLayout.class);
        // The bitmap is black on the left half and white on the right.
        Bitmap halves = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(halves).drawRect(halves.getWidth() / 2, 0, halves.getWidth(), halves.getHeight(), white);
        Drawable original = new BitmapDrawable(background.getResources(), halves);
        background.setBackgroundDrawable(original);

        background.showBlur();
        Bitmap blurred = ((BitmapDrawable) background.getBackground()).getBitmap();
        // Two pixels left of the boundary the blur must mix in white, so red is strictly between 0
        // and 255, while x = 10 stays pure black.
        int edge = Color.red(blurred.getPixel(halves.getWidth() / 2 - 2, 10));
        assertTrue("at the edge " + edge, edge > 0 && edge < 255);
        assertEquals(Color.BLACK, blurred.getPixel(10, 10));

        background.showOriginal();
        // showOriginal must restore the very drawable that was set, not a copy.
        assertSame(original, background.getBackground());
    }
}
