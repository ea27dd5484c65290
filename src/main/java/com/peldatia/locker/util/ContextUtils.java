package com.peldatia.locker.util;

import android.content.Context;

public class ContextUtils {
    /**
     * The context whose resources hold the widget library's own resources:
     * the application context (inside the locker that is the locker).
     */
    public static Context getLockerContext(Context context) {
        return context.getApplicationContext();
    }
}
