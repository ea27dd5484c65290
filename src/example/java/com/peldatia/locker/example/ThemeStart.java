/*
 * Launches ThemeActivity under Robolectric with a launcher intent and prints the visible views of
 * its window. If the latest dialog is still showing, its views are printed too. When the
 * locker.ver system property is set, a package carrying that version in its meta-data is installed
 * in the shadow package manager before launch. print is the tree printer the locker example also
 * uses.
 */
package com.peldatia.locker.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.theme.core.ThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches ThemeActivity as the launcher does, under Robolectric, and prints what the screen shows.
 * With -Dlocker.ver=N a stand-in for the locker app (package com.peldatia.locker, that version) is installed first.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeStart {
    @Test
    public void start() {
        // Integer.getInteger returns the default 0 when the property is missing or not a number,
        // so such runs install no locker package.
        int lockerVer = Integer.getInteger("locker.ver", 0);
        if (lockerVer != 0) {
            installLocker(lockerVer);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, postCreate, resume and visible, so the activity's startup code
        // has run before the looper is idled.
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class, launch).setup().get();
        // Runs everything posted to the main looper during startup before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " (locker version " + lockerVer + ")");
        print(activity.getWindow().getDecorView(), "");
        // getLatestDialog is the last dialog Robolectric saw, or null; the isShowing check skips
        // one that was already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Installs a package com.peldatia.locker whose meta-data com.peldatia.locker.ver is the version.
     */
    public static void installLocker(int version) {
        PackageInfo locker = new PackageInfo();
        locker.packageName = ThemeActivity.PACKAGE_LOCKER;
        locker.applicationInfo = new ApplicationInfo();
        locker.applicationInfo.packageName = ThemeActivity.PACKAGE_LOCKER;
        // Meta-data lives on applicationInfo, so a fresh Bundle is attached before the version is
        // stored.
        locker.applicationInfo.metaData = new Bundle();
        locker.applicationInfo.metaData.putInt("com.peldatia.locker.ver", version);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(locker);
    }

    /**
     * Prints the visible texts and images under the view, one a line.
     */
    public static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree, whether it is
        // INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids above 0xffffff are treated as resource ids and shown by entry name; generated ids
        // and NO_ID (-1) fall back to the class name.
        String name = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        String line = null;
        // The first matching case wins: text if non-empty, then an image with its level, then a
        // bare name for this library's classes or ids in the 0x7f app package.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            line = name + ": " + ((TextView) view).getText();
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line = name + ": image, level " + ((ImageView) view).getDrawable().getLevel();
        } else if (view.getClass().getName().startsWith("com.peldatia") || view.getId() > 0x7f000000) {
            line = name;
        }
        // Only printed views indent their children; the children of an unprinted container stay at
        // the container's indent.
        if (line != null) {
            System.out.println(indent + line);
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
