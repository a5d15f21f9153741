package com.teldavo.texpandpro.utils;

import android.net.Uri;

/**
 * Fixed names the app shares with the free Texpand app and with the accessibility framework.
 */
public final class AppConstants {

    /**
     * Phrases of the free app from version code 29 on.
     */
    public static final Uri TEXPAND_PHRASES_URI = Uri.parse("content://com.example.texpand.provider/PHRASES");

    /**
     * Phrases of the free app before version code 29.
     */
    public static final Uri LEGACY_TEXPAND_PHRASES_URI = Uri.parse("content://com.example.texpand.CoreContentProvider/PHRASES");

    /**
     * What AccessibilityServiceInfo.getId() returns for this app's service.
     */
    public static final String accessibilityServiceId = "com.teldavo.texpandpro/.core.TextExpansionAccessibilityServicePro";

    private AppConstants() {
    }
}
