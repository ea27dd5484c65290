package com.peldatia.locker.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

public class ResourcesUtil {
    /**
     * The id of the same name as the library's id, in the given context's package.
     */
    public static int getResId(Context context, int lockerResId) {
        return getIdentifier(context, lockerResId, "id");
    }

    public static int getDrawableResId(Context context, int lockerResId) {
        return getIdentifier(context, lockerResId, "drawable");
    }

    /**
     * "@layout/name" -> the layout's id in the context's package, 0 when absent.
     */
    public static int resolveLayoutIdentifier(Context context, String value) {
        return resolveIdentifier(context, value, "layout");
    }

    public static int resolveAnimIdentifier(Context context, String value) {
        return resolveIdentifier(context, value, "anim");
    }

    /**
     * "#AARRGGBB" or "@color/name" as a colour.
     */
    public static int getColor(Context context, String value) {
        if (value.startsWith("@")) {
            return context.getResources().getColor(resolveIdentifier(context, value, "color"));
        }
        return Color.parseColor(value);
    }

    // "@type/name" or a plain name -> the id in the context's package, 0 when absent
    static int resolveIdentifier(Context context, String value, String type) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        String name = value.substring(value.indexOf('/') + 1);
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static int getIdentifier(Context context, int lockerResId, String type) {
        String name = ContextUtils.getLockerContext(context).getResources().getResourceEntryName(lockerResId);
        return resolveIdentifier(context, name, type);
    }
}
