/*
 * Drives the lock-screen layouts under Robolectric as the locker would, and prints the widget tree
 * after each step. Each test starts an activity and passes it to show. show inflates the layout,
 * wires a weather answer to the weather widget's service action and adds the shortcut icons. It
 * then attaches the listener and sets the layout as the window's content. The tests then set view
 * tags on the clock, date and weather widgets and call their update methods, and they drag across
 * the layout with touch. touch and idle go together: each event is dispatched to the layout, then
 * frames are advanced and drawn so that scrolling and settling actually happen.
 */
package com.peldatia.locker.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.clock.TextDateClock;
import com.peldatia.locker.widget.clock.TextDigitClock;
import com.peldatia.locker.widget.unlock.UnlockLayout;
import com.peldatia.locker.widget.weather.Location;
import com.peldatia.locker.widget.weather.WeatherStatus;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the locker's part for the theme's lock-screen layouts, under Robolectric, and prints what each widget shows:
 * inflates the layout into its window, hands in setting items as view tags, answers the weather request,
 * adds shortcut icons, listens for lock-state changes, then drags and forces unlock and lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerExample {
    // what the locker's weather service answers: -2 °C, snow, at the address of this location
    public static final float TEMP_KELVIN = 271.15f;
    public static final int WEATHER_CODE = 601;
    public static final String LOCATION_JSON = "{\"address\":\"Jongno-gu, Seoul\",\"latitude\":37.57,\"logitude\":126.98,\"accuracy\":20,"
            + "\"nameList\":[{\"longName\":\"Jongno-gu\",\"types\":[\"sublocality\"]},{\"longName\":\"Seoul\"},{\"longName\":\"South Korea\"}]}";
    /**
     * Each drawable is added in show with its array index as the launch icon index.
     */
    public static final int[] SHORTCUT_ICONS = {R.drawable.ic_call, R.drawable.ic_camera, R.drawable.ic_message};

    /**
     * Prints each lock-state change and keeps it in events.
     */
    public static class LockStatePrinter implements UnlockLayout.OnLockStateChangedListener {
        /**
         * Kept in call order, so a test can compare the sequence of callbacks after a drag or a
         * forced lock or unlock.
         */
        public final List<String> events = new ArrayList<String>();

        private void on(String event) {
            events.add(event);
            System.out.println("-> " + event);
        }

        @Override public void onStartUnlocking() { on("onStartUnlocking"); }
        @Override public void onStartLocking() { on("onStartLocking"); }
        @Override public void onUnlocked() { on("onUnlocked"); }
        @Override public void onUnlockedWithIcon(int iconIndex) { on("onUnlockedWithIcon " + iconIndex); }
        @Override public void onLocked() { on("onLocked"); }
    }

    /**
     * Inflates the layout, answers its weather request, adds the shortcut icons and shows it in the locker's window.
     */
    public static UnlockLayout show(Activity locker, int layoutId, UnlockLayout.OnLockStateChangedListener listener) throws IOException {
        // Inflated with a null parent, so the root's own layout_ attributes are dropped and
        // setContentView sizes it to the window; the cast throws ClassCastException if the
        // layout's root is not an UnlockLayout.
        UnlockLayout layout = (UnlockLayout) LayoutInflater.from(locker).inflate(layoutId, null);
        // find returns null for a layout without a weather widget, and then no receiver is
        // registered.
        final WeatherStatus weather = find(layout, WeatherStatus.class);
        if (weather != null) {
            final Location location = new ObjectMapper().readValue(LOCATION_JSON, Location.class);
            // Registered on the activity, this answers any broadcast of the weather service
            // action: it sets the fixed temperature, code and the location's display address, then
            // redraws the widget.
            locker.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    weather.setWeatherData(TEMP_KELVIN, WEATHER_CODE, location.getDisplayAddress());
                    weather.update();
                }
            }, new IntentFilter(WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER));
        }
        for (int i = 0; i < SHORTCUT_ICONS.length; i++) {
            layout.addLaunchIcon(i, locker.getResources().getDrawable(SHORTCUT_ICONS[i]));
        }
        // Set before the layout is shown, so the listener is in place for the first frames that
        // idle draws.
        layout.setOnLockStateChangedListener(listener);
        locker.setContentView(layout);
        // Zero millis still runs one frame, because the loop in idle runs for frame 0; this lets
        // the looper process pending layout work and draws the window once, so the sizes and
        // positions the tests read are set.
        idle(layout, 0);
        return layout;
    }

    /**
     * The first view of that type under the view.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, and the search is depth first in child
        // order, so with several matches the first in that order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A view that is not a group fails the loop test at once and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger at (x, y) of the view, then the time goes on for millis.
     */
    public static void touch(View view, int action, float x, float y, long millis) {
        // Down time and event time are both the current uptime, with meta state 0; x and y are
        // relative to the view the event is dispatched to.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool after dispatch, so the receiving view must not keep it.
        event.recycle();
        // Frames pass after each event, so an up followed by 1000 ms lets the layout's settle
        // animation finish before the next step.
        idle(view, millis);
    }

    /**
     * The time goes on for millis, a frame each 16 ms, each drawing the view's window as the device's screen does
     * (Robolectric draws nothing: scrolling views move in computeScroll, called as their parents draw them).
     */
    public static void idle(View view, long millis) {
        // The whole window is drawn, not just the view, so every parent's computeScroll runs as it
        // would on screen.
        View window = view.getRootView();
        // One bitmap of the window's size is reused for every frame; a window with zero width or
        // height makes createBitmap throw.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs millis / 16 + 1 frames: 0 gives one frame, and 1000 gives 63 frames (0 to 992),
        // which is 1008 ms of looper time.
        for (long frame = 0; frame <= millis; frame += 16) {
            // Advances the main looper's clock by 16 ms and runs the messages now due, animation
            // steps included, before the frame is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(screen);
        }
    }

    private static void print(String title, View layout) {
        System.out.println("== " + title);
        ThemeStart.print(layout, "");
    }

    @Test
    public void themeLayout() throws IOException {
        // setupActivity creates, starts, resumes and shows the activity, so the window has a real
        // size when show sets the layout.
        Activity locker = Robolectric.setupActivity(Activity.class);
        UnlockLayout layout = show(locker, R.layout.theme_layout, new LockStatePrinter());
        print("theme_layout", layout);

        // Setting items are view tags keyed by the widget_* ids, and each tag is followed by that
        // widget's update call before the tree is printed.
        TextDigitClock clock = find(layout, TextDigitClock.class);
        clock.setTag(R.id.widget_text_digit_clock_format, "24");
        clock.updateTime();
        TextDateClock date = find(layout, TextDateClock.class);
        date.setTag(R.id.widget_date_clock_format, "system.default");
        date.updateTime();
        WeatherStatus weather = find(layout, WeatherStatus.class);
        weather.setTag(R.id.widget_weather_type, "f");
        weather.update();
        print("24 hours, the device's date, °F", layout);

        // The touch points use each view's left and top within its own parent, which are layout
        // coordinates only for a direct child of the layout.
        View controller = layout.findViewById(R.id.unlock_controller);
        View shortcut = ((ViewGroup) layout.findViewById(R.id.unlock_shortcut_group)).getChildAt(0);
        layout.findViewById(R.id.unlock_security).setTag(Boolean.TRUE);
        System.out.println("== drag the controller onto the first shortcut");
        // The down and the move come with no time between them; the up is followed by 1000 ms of
        // frames for the layout to respond.
        touch(layout, MotionEvent.ACTION_DOWN, controller.getLeft() + controller.getWidth() / 2, controller.getTop() + controller.getHeight() / 2, 0);
        touch(layout, MotionEvent.ACTION_MOVE, shortcut.getLeft() + shortcut.getWidth() / 2, shortcut.getTop() + shortcut.getHeight() / 2, 0);
        touch(layout, MotionEvent.ACTION_UP, shortcut.getLeft() + shortcut.getWidth() / 2, shortcut.getTop() + shortcut.getHeight() / 2, 1000);
        print("unlocked", layout);

        System.out.println("== forceLock");
        // Each forced change is followed by a second of frames, so its animation and callbacks
        // finish before the next call.
        layout.forceLock();
        idle(layout, 1000);
        System.out.println("== forceUnlock");
        layout.forceUnlock();
        idle(layout, 1000);
        System.out.println("== reset");
        layout.reset();
        idle(layout, 1000);
        print("locked", layout);
    }

    @Test
    public void simpleLayout() throws IOException {
        Activity locker = Robolectric.setupActivity(Activity.class);
        UnlockLayout layout = show(locker, R.layout.simple_layout, new LockStatePrinter());
        print("simple_layout", layout);

        TextDigitClock clock = find(layout, TextDigitClock.class);
        clock.setTag(R.id.widget_text_digit_clock_format, "24");
        clock.updateTime();
        print("24 hours", layout);

        System.out.println("== drag right past a third of the width");
        int y = layout.getHeight() / 3;
        // Starting 10 px from the left edge and moving half the width passes a third of the width;
        // for a 480 px wide layout, x goes from 10 to 250.
        touch(layout, MotionEvent.ACTION_DOWN, 10, y, 100);
        touch(layout, MotionEvent.ACTION_MOVE, 10 + layout.getWidth() / 2, y, 1000);
        touch(layout, MotionEvent.ACTION_UP, 10 + layout.getWidth() / 2, y, 1000);
        System.out.println("== forceLock");
        layout.forceLock();
        idle(layout, 1000);

        ViewGroup shortcuts = (ViewGroup) layout.findViewById(R.id.unlock_shortcut_group);
        View icon = shortcuts.getChildAt(0);
        // The icon's offsets are added to the group's offsets, turning a position within the group
        // into layout coordinates; for example, group left 40 and icon left 100 with width 60 give
        // x = 40 + 100 + 30 = 170.
        int x = shortcuts.getLeft() + icon.getLeft() + icon.getWidth() / 2;
        y = shortcuts.getTop() + icon.getTop() + icon.getHeight() / 2;
        System.out.println("== touch the shortcut, then drag up");
        touch(layout, MotionEvent.ACTION_DOWN, x, y, 100);
        // Moves up by half the layout's height from the icon's centre.
        touch(layout, MotionEvent.ACTION_MOVE, x, y - layout.getHeight() / 2, 1000);
        touch(layout, MotionEvent.ACTION_UP, x, y - layout.getHeight() / 2, 1000);
        System.out.println("== reset");
        layout.reset();
        idle(layout, 1000);
        print("locked", layout);
    }
}
