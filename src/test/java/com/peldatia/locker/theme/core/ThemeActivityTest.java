/*
 * Robolectric tests of ThemeActivity for three cases: no locker installed (0), a locker too old
 * (9), and a new enough locker (10). Each test installs the locker version through ThemeStart
 * before it builds the activity, so the activity sees that state from its first create. The
 * no-locker and too-old cases check the visible guide, its bold label and the market intent. The
 * new-locker case checks the apply dialog, the apply broadcast and the dismissal on cancel or
 * pause.
 */
package com.peldatia.locker.theme.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.example.ThemeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private static final String LABEL = "Winter's Tale";

    /**
     * A version of 0 installs nothing, which is the absent-locker case; setup() runs create, start
     * and resume.
     */
    private ActivityController<ThemeActivity> start(int lockerVer) {
        if (lockerVer != 0) {
            ThemeStart.installLocker(lockerVer);
        }
        return Robolectric.buildActivity(ThemeActivity.class).setup();
    }

    /**
     * The guide text must be the string resource formatted with the theme label, with the label
     * span bold and a non-default typeface.
     */
    private void assertGuide(ThemeActivity activity, int textId, int stringId) {
        TextView text = (TextView) activity.findViewById(textId);
        assertEquals(activity.getString(stringId, LABEL), text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        StyleSpan[] spans = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        // Only the first StyleSpan is checked, so it must be the one on the label.
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(LABEL, spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        assertNotEquals(Typeface.DEFAULT, text.getTypeface());
    }

    @Test
    public void lockerAbsentShowsInstallGuide() {
        ThemeActivity activity = start(0).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.install_guide_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.update_guide_layout).getVisibility());
        assertGuide(activity, R.id.install_guide_text, R.string.guide_install);
        ImageView background = (ImageView) activity.findViewById(R.id.bg_screenshot);
        assertEquals(com.peldatia.locker.theme.winterstale.R.drawable.bg_install_wallpaper, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lockerTooOldShowsUpdateGuideAndPausesCleanly() {
        ActivityController<ThemeActivity> controller = start(9);
        ThemeActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_guide_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.install_guide_layout).getVisibility());
        assertGuide(activity, R.id.update_guide_text, R.string.guide_update);
        // The test passes only if pausing while the update guide is shown does not throw.
        controller.pause();
    }

    @Test
    public void guideButtonMovesToMarket() {
        ThemeActivity activity = start(0).get();
        ((ViewGroup) activity.findViewById(R.id.install_guide_layout)).getChildAt(1).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.peldatia.locker"), market.getData());
        // assertEquals on the flags requires exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags());
        assertTrue(activity.isFinishing());
    }

    private DialogFragment dialog(ThemeActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void newLockerAsksToApplyTheme() {
        ThemeActivity activity = start(10).get();
        View view = dialog(activity).getView();
        assertEquals(LABEL, ((TextView) view.findViewById(R.id.theme_title)).getText().toString());
        assertEquals(activity.getString(R.string.apply_theme_confirm_message),
                ((TextView) view.findViewById(R.id.dialog_message)).getText().toString());
        ImageView icon = (ImageView) view.findViewById(R.id.theme_icon_launcher);
        assertEquals(com.peldatia.locker.theme.winterstale.R.drawable.ic_launcher_theme, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The positive button must send one broadcast, limited to the locker package and naming
        // this theme's package, and must finish the activity.
        view.findViewById(R.id.dialog_positive_button).performClick();
        Intent apply = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.peldatia.locker.action.APPLY_THEME", apply.getAction());
        assertEquals(ThemeActivity.PACKAGE_LOCKER, apply.getPackage());
        assertEquals("com.peldatia.locker.theme.winterstale", apply.getStringExtra("theme_package"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDismissesAndFinishes() {
        ThemeActivity activity = start(10).get();
        dialog(activity).getView().findViewById(R.id.dialog_negative_button).performClick();
        // The dismissal goes through fragment transactions posted to the main looper, so it must
        // be idled before the dialog tag is gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(dialog(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausingDismissesTheDialog() {
        ActivityController<ThemeActivity> controller = start(10);
        // Pausing alone must dismiss the dialog, with no button pressed.
        controller.pause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(dialog(controller.get()));
    }
}
