package com.twofortyfouram.locale;

import android.os.Bundle;

/**
 * Stands in for the Locale plug-in library's bundle scrubber.
 */
public final class BundleScrubber {

    /**
     * Scrubs a bundle handed in by another app: one that can't be read (for example one holding a
     * class this app lacks) is cleared.
     *
     * @return true if the bundle was cleared
     */
    public static boolean scrub(Bundle bundle) {
        if (bundle != null) {
            try {
                // Reading every value unparcels it; since Android 13 values are unparcelled lazily.
                for (String key : bundle.keySet()) {
                    bundle.get(key);
                }
            } catch (Exception e) {
                bundle.clear();
                return true;
            }
        }
        return false;
    }
}
