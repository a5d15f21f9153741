/*
 * Hosts SettingsFragment as the whole screen and acts as its SettingsCallback. Each clicked
 * preference is routed by its key to another activity, a web page, the app store, or a feedback
 * email chooser. When the isLarge resource is true, a LargeScreenHelper applies a large-screen
 * layout on create and again on configuration changes.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.utils.LargeScreenHelper;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.SettingsCallback {
    private SettingsFragment settingsFragment;
    private boolean isLargeScreen;
    private LargeScreenHelper largeScreenHelper;


    @Override
    public void onPreferenceSelected(Preference pref) {

        // The key is compared with each string resource in turn. A key that matches none of them
        // does nothing.
        if (pref.getKey().equals(getString(R.string.pref_exclude_apps_key))) {
            Intent showExcludedApps = new Intent(this, ExclusionsActivity.class);
            startActivity(showExcludedApps);
        }


        if (pref.getKey().equals(getString(R.string.pref_follow_on_twitter_key))) {
            // Opened with ACTION_VIEW, so any app that handles https links can show the profile
            // page.
            Uri uri = Uri.parse("https://twitter.com/intent/user?screen_name=sampleapp");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }

        if (pref.getKey().equals(getString(R.string.pref_about_developer_key))) {
            Uri uri = Uri.parse("https://twitter.com/intent/user?screen_name=sampledev");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }

        if (pref.getKey().equals(getString(R.string.pref_faq_key))) {
            Uri uri = Uri.parse("http://product.example/faq.html");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }

        if (pref.getKey().equals(getString(R.string.pref_about_google_gson))) {
            Uri uri = Uri.parse("https://github.com/google/gson");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }

        // The privacy policy preference uses its title string as its key, the same one
        // SettingsFragment looks up.
        if (pref.getKey().equals(getString(R.string.pref_privacy_policy_title))) {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
        }

        if (pref.getKey().equals(getString(R.string.pref_about_rate_app_key))) {
            // The market scheme needs an installed store app; if none handles it, the
            // ActivityNotFoundException below shows a toast instead.
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // No app store on the device handles the market scheme.
                Toast.makeText(this, R.string.no_app_store, Toast.LENGTH_SHORT).show();
            }
        }

        if (pref.getKey().equals(getString(R.string.pref_about_feedback_key))) {

            Intent share = new Intent(Intent.ACTION_SEND);
            // The operator name goes into the feedback body alongside the build details.
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

            String networkOperatorName = telephonyManager.getNetworkOperatorName();

            String message = null;

            try {
                // The arguments fill feedback_message_body in order: manufacturer, model,
                // operator, SDK level, version name and version code. If the package lookup fails,
                // message stays null and the email opens with no body text.
                message = String.format(getString(R.string.feedback_message_body),
                        Build.MANUFACTURER,
                        Build.MODEL,
                        networkOperatorName,
                        Build.VERSION.SDK_INT,
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The message/rfc822 type limits the targets to apps that take email, and
            // createChooser shows a picker every time.
            share.setType("message/rfc822");
            share.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
            share.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(share, getString(R.string.send_feedback_title)));

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This runs only for changes the manifest lets the activity handle itself. The activity is
        // not recreated then, so the large layout has to be applied again here.
        if (isLargeScreen) {
            largeScreenHelper.reapplyLargeScreenLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isLarge value comes from resources, so resource qualifiers decide which devices
        // count as large.
        isLargeScreen = getResources().getBoolean(R.bool.isLarge);

        largeScreenHelper = new LargeScreenHelper(this);

        if (isLargeScreen) {
            largeScreenHelper.applyLargeScreenLayout();
        }

        // A new fragment is created on every onCreate, including recreation, and the callback is
        // set before the commit. replace swaps out whatever fragment already fills
        // android.R.id.content.
        settingsFragment = new SettingsFragment();
        settingsFragment.callback = this;
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }
}
