package com.syberex.scanner.util;

import android.content.Intent;
import android.content.pm.PackageManager;

public class Utilities {

    /**
     * True when an installed activity can handle the intent.
     */
    public static boolean isIntentSafe(PackageManager packageManager, Intent intent) {
        return !packageManager.queryIntentActivities(intent, 0).isEmpty();
    }
}
