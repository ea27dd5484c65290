/*
 * Holds the theme permission name string used by this package.
 */
package com.peldatia.locker.theme.winterstale;

public final class Manifest {
    public static final class permission {
        public static final String theme = "com.peldatia.locker.theme";
    }
}
