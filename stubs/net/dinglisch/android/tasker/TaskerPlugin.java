package net.dinglisch.android.tasker;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stands in for the Tasker plug-in helper.
 */
public final class TaskerPlugin {
    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.EXTRA_HOST_CAPABILITIES";
    private static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
    private static final String VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

    /**
     * @return whether the host's extras say it replaces variables when it fires a setting
     */
    public static boolean hostSupportsOnFireVariableReplacement(Bundle extrasFromHost) {
        if (extrasFromHost == null) {
            return false;
        }
        Object flags = extrasFromHost.get(EXTRA_HOST_CAPABILITIES);
        return flags instanceof Integer && ((Integer) flags & CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT) != 0;
    }

    /**
     * @return the package's version code, -1 if it is missing
     */
    public static int getPackageVersionCode(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The setting side. */
    public static final class Setting {

        /**
         * Names the bundle keys in which the host is to replace variables before it fires the setting.
         */
        public static void setVariableReplaceKeys(Bundle bundle, String[] keys) {
            bundle.putString(VARIABLE_REPLACE_KEYS, android.text.TextUtils.join(" ", keys));
        }
    }
}
