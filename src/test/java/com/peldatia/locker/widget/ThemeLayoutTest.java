/*
 * Robolectric tests of theme_layout, shown by LockerExample with a recording listener and its
 * canned weather answer, location JSON and shortcut icons. They cover the digit clock split into
 * hour, divider, minute and am/pm fields, and the date clock in English or the device locale. They
 * check the alarm notify following settings changes only while attached, and weather values and
 * conversions. They also cover shortcuts spaced on a circle around a central controller that
 * unlock when the controller is dropped on them. Time-dependent checks compare field text with
 * now(), so setup avoids a minute's end as in SimpleLayoutTest.
 */
package com.peldatia.locker.widget;

import static com.peldatia.locker.example.LockerExample.find;
import static com.peldatia.locker.example.LockerExample.idle;
import static com.peldatia.locker.example.LockerExample.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.example.LockerExample;
import com.peldatia.locker.widget.clock.TextDateClock;
import com.peldatia.locker.widget.clock.TextDigitClock;
import com.peldatia.locker.widget.notify.Alarm;
import com.peldatia.locker.widget.unlock.UnlockLayout;
import com.peldatia.locker.widget.weather.Location;
import com.peldatia.locker.widget.weather.WeatherStatus;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ThemeLayoutTest {
    private final LockerExample.LockStatePrinter listener = new LockerExample.LockStatePrinter();
    private Activity locker;
    private UnlockLayout layout;

    @Before
    public void showThemeLayout() throws Exception {
        // The loop waits until under 58000 ms into the minute, checking every 100 ms.
        while (System.currentTimeMillis() % 60000 > 58000) {
            Thread.sleep(100); // the test reads the clock again: not across a minute's end
        }
        locker = Robolectric.setupActivity(Activity.class);
        layout = LockerExample.show(locker, R.layout.theme_layout, listener);
    }

    private String text(int id) {
        return ((TextView) layout.findViewById(id)).getText().toString();
    }

    private static String now(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(new Date());
    }

    /**
     * Clocks update on this broadcast; idling lets their receivers run.
     */
    private void tick() {
        locker.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(layout, 0);
    }

    @Test
    public void digitClockShowsTheTime() {
        // The am/pm field carries a leading space and is lower case, as in " pm".
        assertEquals(Arrays.asList(now("hh", Locale.US), ":", now("mm", Locale.US), " " + now("a", Locale.US).toLowerCase()),
                Arrays.asList(text(R.id.text_clock_hour), text(R.id.text_clock_divider), text(R.id.text_clock_minute), text(R.id.text_clock_am_pm)));
        ((TextView) layout.findViewById(R.id.text_clock_minute)).setText("");
        // The minute is blanked first, so an equal value proves the tick rewrote it.
        tick();
        assertEquals(now("mm", Locale.US), text(R.id.text_clock_minute));

        // The tag "24" gives the hour as kk and hides the am/pm field.
        find(layout, TextDigitClock.class).setTag(R.id.widget_text_digit_clock_format, "24");
        tick();
        assertEquals(now("kk", Locale.US), text(R.id.text_clock_hour));
        assertEquals(View.GONE, layout.findViewById(R.id.text_clock_am_pm).getVisibility());

        // After the layout is detached, a tick must leave the blanked minute empty.
        locker.setContentView(new View(locker));
        ((TextView) layout.findViewById(R.id.text_clock_minute)).setText("");
        tick();
        assertEquals("", text(R.id.text_clock_minute));
    }

    @Test
    @Config(qualifiers = "ko")
    public void dateClockShowsTheDateInEnglishOrTheDeviceLocale() {
        // the week field's date_format is "EEE"
        assertEquals(Arrays.asList(now("yyyy", Locale.US), now("MMMM", Locale.ENGLISH), now("d", Locale.US), now("EEE", Locale.ENGLISH)),
                Arrays.asList(text(R.id.text_date_year), text(R.id.text_date_month), text(R.id.text_date_day), text(R.id.text_date_week)));

        // "system.default" uses the device locale: Korean month and weekday, and the day gains the
        // suffix 일.
        find(layout, TextDateClock.class).setTag(R.id.widget_date_clock_format, "system.default");
        tick();
        assertEquals(Arrays.asList(now("MMMM", Locale.KOREAN), now("d", Locale.US) + "일", now("EEE", Locale.KOREAN)),
                Arrays.asList(text(R.id.text_date_month), text(R.id.text_date_day), text(R.id.text_date_week)));
    }

    @Test
    public void deviceDateWithoutADaySuffixOutsideChineseJapaneseAndKorean() {
        // Under the default English locale the device format adds nothing after the day.
        find(layout, TextDateClock.class).setTag(R.id.widget_date_clock_format, "system.default");
        tick();
        assertEquals(now("d", Locale.US), text(R.id.text_date_day));
    }

    @Test
    public void alarmShowsTheNextAlarm() {
        Alarm alarm = find(layout, Alarm.class);
        // With no alarm set the view is hidden.
        assertEquals(View.GONE, alarm.getVisibility());

        // Writing the setting and then notifying the alarm URI triggers the observer's query; the
        // text gets the prefix "Alarm".
        Settings.System.putString(locker.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Fri 7:00");
        locker.getContentResolver().notifyChange(Uri.parse("content://com.android.alarmclock/alarm"), null);
        idle(layout, 0);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertEquals("Alarm Fri 7:00", alarm.getText().toString());
        // The left compound drawable is kept when the alarm is shown.
        assertNotNull(alarm.getCompoundDrawables()[0]);

        locker.setContentView(new View(locker)); // the lock screen goes: the alarm no longer follows the changes
        Settings.System.putString(locker.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Sat 8:00");
        locker.getContentResolver().notifyChange(Uri.parse("content://com.android.alarmclock/alarm"), null);
        // The layout is detached, so the main looper is idled directly.
        shadowOf(locker.getMainLooper()).idle();
        assertEquals("Alarm Fri 7:00", alarm.getText().toString());
        locker.setContentView(layout); // and comes back
        idle(layout, 0);
        // Reattaching must query again and catch up with the change made while detached.
        assertEquals("Alarm Sat 8:00", alarm.getText().toString());
    }

    @Test
    public void weatherShowsTheLockersAnswer() {
        // The first broadcast the layout sends asks for weather status; the example's answer gives
        // these values.
        assertEquals(WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER,
                shadowOf(locker.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(Arrays.asList("-2", "Snow", "South Korea, Seoul"),
                Arrays.asList(text(R.id.weather_temp), text(R.id.weather_desc), text(R.id.weather_address)));
        assertEquals(601, ((ImageView) layout.findViewById(R.id.weather_icon)).getDrawable().getLevel());
    }

    @Test
    public void weatherInFahrenheitAndUnknownCodes() {
        WeatherStatus weather = find(layout, WeatherStatus.class);
        // Type "f" converts to Fahrenheit: reading 303.5 as kelvin, 303.5 − 273.15 = 30.35 °C, ×
        // 9/5 + 32 = 86.63, shown as 87; code 999 still gets a description.
        weather.setTag(R.id.widget_weather_type, "f");
        weather.setWeatherData(303.5f, 999, null);
        weather.update();
        assertEquals("87", text(R.id.weather_temp));
        assertEquals("Thunderstorm with light rain", text(R.id.weather_desc));

        // This fresh inflation has no icon view and no data, so the temperature reads as 0 K, −273
        // °C.
        weather = find(SimpleLayoutTest.inflateWithout(locker, R.layout.theme_layout, R.id.weather_icon), WeatherStatus.class);
        weather.update();
        assertEquals("-273", ((TextView) weather.findViewById(R.id.weather_temp)).getText().toString());
    }

    @Test
    public void locationReadsJsonAndNamesTheLastTwoPlaces() throws Exception {
        // Jackson maps the JSON; the display address joins the last two names, country then city,
        // and one name gives null.
        Location location = new ObjectMapper().readValue(LockerExample.LOCATION_JSON, Location.class);
        assertEquals("Seoul", location.getNameList().get(1).getLongName());
        assertEquals("South Korea, Seoul", location.getDisplayAddress());
        location.setNameList(location.getNameList().subList(0, 1));
        assertNull(location.getDisplayAddress());
    }

    private View controller() {
        return layout.findViewById(R.id.unlock_controller);
    }

    private ViewGroup shortcuts() {
        return (ViewGroup) layout.findViewById(R.id.unlock_shortcut_group);
    }

    /**
     * Centres use getLeft and getTop, so the view must be a direct child of the layout for these
     * to be layout coordinates.
     */
    private void touchCenter(int action, View view) {
        touch(layout, action, view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2, 1000);
    }

    @Test
    public void dragOntoAShortcutUnlocksWithIt() {
        View controller = controller();
        // Each icon must show its example drawable, and its centre must lie (layout width −
        // controller width) / 2 from the controller's centre, within 1 px.
        for (int i = 0; i < LockerExample.SHORTCUT_ICONS.length; i++) {
            View icon = shortcuts().getChildAt(i);
            Drawable drawable = ((ImageView) icon.findViewById(R.id.quick_icon)).getDrawable();
            assertEquals(LockerExample.SHORTCUT_ICONS[i], shadowOf(drawable).getCreatedFromResId());
            Point offset = offset(icon);
            double radius = Math.hypot(offset.x, offset.y);
            assertEquals((layout.getWidth() - controller.getWidth()) / 2, radius, 1);
        }
        Drawable wallpaper = layout.findViewById(R.id.unlock_background).getBackground();
        // With the security view tagged TRUE, the test expects it to stay visible after the
        // unlock.
        layout.findViewById(R.id.unlock_security).setTag(Boolean.TRUE);

        touchCenter(MotionEvent.ACTION_DOWN, controller);
        // The dim is the child drawn just below the shortcut group, and a press shows it together
        // with the icons.
        View dim = layout.getChildAt(layout.indexOfChild(shortcuts()) - 1);
        assertEquals(View.VISIBLE, dim.getVisibility());
        assertEquals(View.VISIBLE, shortcuts().getChildAt(1).getVisibility());

        touchCenter(MotionEvent.ACTION_MOVE, shortcuts().getChildAt(1));
        touchCenter(MotionEvent.ACTION_UP, shortcuts().getChildAt(1));
        // Dropping on icon 1 reports the icon first and then the unlock, hides the weather and
        // swaps the wallpaper.
        assertEquals(Arrays.asList("onUnlockedWithIcon 1", "onUnlocked"), listener.events);
        assertEquals(View.GONE, layout.findViewById(R.id.weather).getVisibility());
        assertNotSame(wallpaper, layout.findViewById(R.id.unlock_background).getBackground());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.unlock_security).getVisibility());
    }

    // where the icon's centre is, from the controller's
    private Point offset(View icon) {
        // Positive x is to the right and positive y is downwards.
        View controller = controller();
        return new Point(icon.getLeft() + icon.getWidth() / 2 - (controller.getLeft() + controller.getWidth() / 2),
                icon.getTop() + icon.getHeight() / 2 - (controller.getTop() + controller.getHeight() / 2));
    }

    @Test
    public void shortcutsAddedLaterShareTheFreeHalfCircle() {
        // This is the same radius as the one dragOntoAShortcutUnlocksWithIt checks.
        int radius = (layout.getWidth() - controller().getWidth()) / 2;
        Drawable drawable = locker.getResources().getDrawable(R.drawable.ic_call);
        layout.clearLaunchIcons();
        layout.addLaunchIcon(0, drawable);
        idle(layout, 0);
        // A single icon sits at the left end of the half circle, level with the controller.
        assertEquals(new Point(-radius, 0), offset(shortcuts().getChildAt(0)));

        layout.addLaunchIcon(1, drawable);
        idle(layout, 0);
        // A second icon takes the right end while the first stays put.
        assertEquals(new Point(-radius, 0), offset(shortcuts().getChildAt(0)));
        assertEquals(new Point(radius, 0), offset(shortcuts().getChildAt(1)));
    }

    @Test
    public void liftingElsewhereReturnsTheController() {
        View controller = controller();
        int left = controller.getLeft();
        int top = controller.getTop();
        touchCenter(MotionEvent.ACTION_DOWN, controller);
        // Moving 40 px above the controller's top drags it up with the touch.
        touch(layout, MotionEvent.ACTION_MOVE, left, top - 40, 1000);
        assertTrue(controller.getTop() < top);

        touch(layout, MotionEvent.ACTION_UP, left, top - 40, 1000);
        // Lifting away from every shortcut returns the controller to its exact place and reports
        // no event.
        assertEquals(Arrays.asList(left, top), Arrays.asList(controller.getLeft(), controller.getTop()));
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void forcedUnlockAndLock() {
        Drawable wallpaper = layout.findViewById(R.id.unlock_background).getBackground();
        layout.findViewById(R.id.unlock_security).setTag(Boolean.TRUE);
        // forceUnlock goes through both unlock events and hides the weather.
        layout.forceUnlock();
        idle(layout, 1000);
        assertEquals(Arrays.asList("onStartUnlocking", "onUnlocked"), listener.events);
        assertEquals(View.GONE, layout.findViewById(R.id.weather).getVisibility());

        layout.forceLock();
        idle(layout, 1000);
        assertEquals(Arrays.asList("onStartUnlocking", "onUnlocked", "onStartLocking", "onLocked"), listener.events);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.weather).getVisibility());
        // forceLock must restore the same wallpaper instance and show the weather again.
        assertSame(wallpaper, layout.findViewById(R.id.unlock_background).getBackground());

        layout.forceUnlock();
        idle(layout, 1000);
        // reset after an unlock must also end in onLocked with the original wallpaper.
        layout.reset();
        idle(layout, 1000);
        assertEquals("onLocked", listener.events.get(listener.events.size() - 1));
        assertSame(wallpaper, layout.findViewById(R.id.unlock_background).getBackground());

        layout.clearLaunchIcons();
        assertEquals(0, shortcuts().getChildCount());
    }

    @Test(expected = RuntimeException.class)
    public void controllerWithoutRoomForTheCircleThrows() {
        // At 320 by 100 the shortcut circle around the controller has no room, and the test
        // expects layout to throw.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 100);
    }
}
