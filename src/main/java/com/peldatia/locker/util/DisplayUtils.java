/*
 * Converts dp values and dimension strings into pixel sizes through the context's resources.
 */
package com.peldatia.locker.util;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        // Rounds to nearest: 3 dp at density 1.5 is 4.5, which becomes 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * "@dimen/name", or a raw "120dp" / "120px", as pixels.
     */
    public static int resolveDimenAttribute(Context context, String value) {
        if (value.startsWith("@")) {
            return context.getResources().getDimensionPixelSize(ResourcesUtil.resolveIdentifier(context, value, "dimen"));
        }
        if (value.endsWith("dp")) {
            return dpToPx(context, Integer.parseInt(value.substring(0, value.length() - 2)));
        }
        // Anything else has "px" removed and is parsed as whole pixels, so "120" and "120px" both
        // give 120.
        return Integer.parseInt(value.replace("px", ""));
    }
}
