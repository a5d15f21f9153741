/*
 * Runs a step-by-step setup wizard on a pager that cannot be swiped, moving through the Next and
 * Skip buttons and through delayed automatic advances. onCreate builds the page list in order:
 * welcome, then accessibility, overlay, import and uninstall pages, each added only when that step
 * is still needed, and a final done page. A page's action button starts its step. When the user
 * returns, onResume checks the current page, shows its done state and advances. onPageSelected
 * sets the Skip and Next buttons for each page type. The final page records USER_ON_BOARDED and
 * closes the wizard after 1.5 seconds.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.customviews.NoSwipeViewPager;
import com.teldavo.texpandpro.utils.AppConstants;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;
import com.teldavo.texpandpro.utils.LargeScreenHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class OnBoardingActivity extends android.support.v7.app.AppCompatActivity implements ViewPager.OnPageChangeListener {

    public static final String TAG = OnBoardingPagerAdapter.class.getSimpleName();
    OnBoardingPagerAdapter pagerAdapter;
    NoSwipeViewPager pager;
    /**
     * Set after an import click while the free app is installed, whether or not the import
     * succeeded. onResume pairs it with importFailed to choose between showing done and just
     * advancing.
     */
    boolean importAttempted = false;
    boolean importFailed = false;
    /**
     * Read only by the service-started receiver. It starts as false, so that receiver does nothing
     * until this is set.
     */
    boolean relaunchOnServiceStart;
    private AppPreferences preferences;
    private LargeScreenHelper largeScreenHelper;
    private Button nextButton;
    private Button skipButton;
    private BroadcastReceiver serviceStartedReceiver;

    private void setSkipVisible(boolean visible) {
        skipButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setNextVisible(boolean visible) {
        nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Posted on the pager so the advance runs on the UI thread 2 seconds later. This leaves the
     * done state on screen for that long.
     */
    final void scheduleNextPage() {
        pager.postDelayed(new Runnable() {
            @Override
            public final void run() {
                goToNextPage();
            }
        }, 2000);
    }

    /**
     * onPageSelected enables the button again for the next page, so the lock lasts only until the
     * scheduled advance.
     */
    private void disableNextButton() {
        nextButton.setEnabled(false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Enabled again on every selection, which undoes disableNextButton from the page just
        // left.
        nextButton.setEnabled(true);
        OnBoardingPage page = pagerAdapter.getPage(position);

        // Page types: 0 welcome, 1 accessibility, 3 import, 4 uninstall, 5 all done, 6 overlay.
        // Type 6 has no case, so its buttons are set only by the checks below the switch.
        switch (page.pageType) {
            case 0:
                // Welcome page
                setSkipVisible(false);
                break;
            case 1:
                // Accessibility permission page
                setSkipVisible(!page.requiresPermission);
                break;
            case 3:
                // Import data page
                setSkipVisible(!page.requiresPermission);
                break;
            case 4:
                // Uninstall free Texpand
                setSkipVisible(!page.requiresPermission);
                setNextVisible(true);
                break;
            case 5:
                // All done page
                setSkipVisible(false);
                setNextVisible(false);
                // Onboarding is recorded as complete before finish. The page offers neither Skip
                // nor Next, so this delay is the only way out.
                pager.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        preferences.putBoolean("USER_ON_BOARDED", true);
                        finish();
                    }
                }, 1500);
                break;
            default:
                break;
        }

        if (page.buttonTextRes == -1 && page.pageType == 5) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setText(getText(page.buttonTextRes));
        }

        // This check has the last word on Skip and overrides the switch above. Permission pages
        // and the done page hide it, and other pages except the first show it. Example: the
        // overlay page (type 6, no permission flag) at position 2 shows Skip.
        if (page.requiresPermission || page.pageType == 5) {
            skipButton.setVisibility(View.INVISIBLE);
        } else {
            if (position != 0) {
                skipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Page scrolled
    }

    /**
     * ViewPager clamps an index past the end to the last page, so calling this on the last page
     * leaves it in place.
     */
    final void goToNextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 6 with RESULT_OK starts the wizard again.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult: result received");
            Intent launchIntent = new Intent(this, OnBoardingActivity.class);

            startActivity(launchIntent);
        }
    }

    /**
     * super is not called, so Back never closes the wizard; it only writes USER_ON_BOARDED as
     * true.
     */
    @Override
    public void onBackPressed() {
        preferences.putBoolean("USER_ON_BOARDED", true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_on_boarding);
        largeScreenHelper = new LargeScreenHelper(this);
        if (getResources().getBoolean(R.bool.isLarge)) {
            largeScreenHelper.applyLargeScreenLayout();
        }
        preferences = AppPreferences.getInstance(this);
        pager = findViewById(R.id.viewPager);
        nextButton = findViewById(R.id.nextOnBoardingPage);
        skipButton = findViewById(R.id.skipOnBoardingPage);

        // The order of these adds is the display order. A conditional page is left out when its
        // step is already done. Example: accessibility on, overlay allowed, no provider rows and
        // the free app absent gives two pages, welcome and done.
        ArrayList pages = new ArrayList();
        pages.add(new OnBoardingPage(0, false, R.string.welcome, R.drawable.app_icon, R.string.on_boarding_welcome_message, R.string.start, -1, -1, null));

        if (!AppUtils.isAccessibilityServiceEnabled(this)) {
            AccessibilityClickListener accessibilityAction = new AccessibilityClickListener(this);
            pages.add(new OnBoardingPage(1, true, R.string.permission_required, R.drawable.ic_accessibility_black_24dp, R.string.enable_accessibility_service_message, R.string.enable, R.string.permission_granted, R.string.accessibility_enabled, accessibilityAction));
        }

        if (AppUtils.isNougatOrLater() && !Settings.canDrawOverlays(getApplicationContext())) {
            OverlayPermissionClickListener overlayAction = new OverlayPermissionClickListener(this);
            pages.add(new OnBoardingPage(6, false, R.string.enable_input_assistant, R.drawable.ic_keyboard_black_24dp, R.string.input_assistant_description, R.string.enable, R.string.done, R.string.draw_over_other_apps_permission_granted, overlayAction));
        }

        if (AppUtils.hasProviderRows(this)) {
            final OnBoardingPage importPage = new OnBoardingPage(3, false, R.string.import_your_data_dialog_title, R.drawable.ic_import_data_24dp, R.string.import_your_data_dialog_message, R.string.import_data, R.string.done, R.string.phrases_imported, null);
            importPage.actionListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // With the free app absent, the click does nothing and importAttempted stays
                    // false, so onResume does not advance this page.
                    if (AppUtils.isTexpandInstalled(OnBoardingActivity.this)) {
                        Uri texpandPhrasesUri;
                        AppUtils.isAlwaysEnabled();
                        try {
                            PhraseRepository phraseRepository = PhraseRepository.getInstance(OnBoardingActivity.this);

                            // Shortcuts already stored are trimmed, so a duplicate is found even
                            // when the imported shortcut has extra surrounding whitespace.
                            ArrayList<String> shortcuts = new ArrayList();
                            SparseArray<Phrase> proPhrases = phraseRepository.queryPhrases(null, null, null);
                            for (int i = 0; i < proPhrases.size(); i++) {
                                shortcuts.add(proPhrases.valueAt(i).shortcut.trim());
                            }

                            // Free app builds with version code 29 or higher are queried at the
                            // newer URI, and older builds at the legacy one.
                            if (AppUtils.getTexpandVersionCode(getApplicationContext()) >= 29) {
                                texpandPhrasesUri = AppConstants.TEXPAND_PHRASES_URI;
                            } else {
                                texpandPhrasesUri = AppConstants.LEGACY_TEXPAND_PHRASES_URI;
                            }

                            Cursor cursor = getContentResolver().query(texpandPhrasesUri, null, null, null, null);
                            SparseArray<Phrase> texpandPhrases = phraseRepository.getPhrasesFromCursor(cursor);
                            cursor.close();

                            // A phrase is inserted only when its trimmed shortcut is not in the
                            // list captured before the loop. Example: an existing "brb" skips an
                            // imported " brb ". The list is not updated as phrases are inserted,
                            // so repeats within the imported set are not checked against each
                            // other.
                            for (int i = 0; i < texpandPhrases.size(); i++) {
                                Phrase phrase = texpandPhrases.get(texpandPhrases.keyAt(i));
                                if (!shortcuts.contains(phrase.shortcut.trim())) {
                                    phraseRepository.insertPhrase(phrase);
                                }
                            }

                            // Skip and Next are hidden while the done state shows, and the pager
                            // advances 2 seconds later.
                            setSkipVisible(false);
                            setNextVisible(false);

                            importPage.showDoneState();
                            scheduleNextPage();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            Toast.makeText(OnBoardingActivity.this, getString(R.string.error_importing_data), Toast.LENGTH_SHORT).show();
                            importFailed = true;
                            scheduleNextPage();
                        }

                        importAttempted = true;
                    }
                }
            };
            pages.add(importPage);
        }

        AppUtils.isAlwaysEnabled();
        if (AppUtils.isTexpandInstalled(this)) {
            View.OnClickListener uninstallClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // ACTION_DELETE asks the system to uninstall the named package. onResume
                    // detects completion by checking again whether the app is installed.
                    Uri packageUri = Uri.fromParts("package", "com.example.texpand", null);
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                    startActivity(intent);
                }
            };
            pages.add(new OnBoardingPage(4, true, R.string.uninstall_free_texpand_title, R.drawable.ic_delete_white_24dp, R.string.uninstall_free_texpand_message, R.string.uninstall, R.string.done, R.string.texpand_free_uninstalled, uninstallClickListener));
        }

        pages.add(new OnBoardingPage(5, false, R.string.all_done_title, R.drawable.ic_done_white_24dp, R.string.all_done_message, R.string.done, -1, -1, null));

        pagerAdapter = new OnBoardingPagerAdapter(pages);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        // Immersive full-screen is used only on screens that are not large. onResume applies the
        // same flags again after the activity returns.
        if (!getResources().getBoolean(R.bool.isLarge)) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Next is handled by StepActionClickListener, while Skip simply moves on one page.
        nextButton.setOnClickListener(new StepActionClickListener(this));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                goToNextPage();
            }
        });

        // The receiver is registered for the activity's whole lifetime and removed in onDestroy.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward by clearing the activities
        // above it.
        IntentFilter intentFilter = new IntentFilter("ACCESSIBILITY_SERVICE_STARTED");
        serviceStartedReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (relaunchOnServiceStart) {
                    Intent launchIntent = new Intent(OnBoardingActivity.this, OnBoardingActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(launchIntent);
                }
            }
        };
        registerReceiver(serviceStartedReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceStartedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (!getResources().getBoolean(R.bool.isLarge)) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Checks whether the current page's step was completed outside the wizard. If so, the page
        // shows done, its buttons are locked and the pager advances.
        OnBoardingPage page = pagerAdapter.getPage(pager.getCurrentItem());
        switch (page.pageType) {
            case 1:
                if (AppUtils.isAccessibilityServiceEnabled(this)) {
                    page.showDoneState();
                    setSkipVisible(false);
                    disableNextButton();
                    scheduleNextPage();
                }
                break;
            case 3:
                if (importAttempted) {
                    if (!importFailed) {
                        page.showDoneState();
                    }
                    setSkipVisible(false);
                    disableNextButton();
                    scheduleNextPage();
                }
                break;
            case 4:
                if (!AppUtils.isTexpandInstalled(this)) {
                    page.showDoneState();
                    setSkipVisible(false);
                    disableNextButton();
                    scheduleNextPage();
                }
                break;
            case 6:
                // Unlike the other pages, the overlay page advances at once instead of after the
                // 2-second delay.
                if (AppUtils.canDrawOverlay(this)) {
                    page.showDoneState();
                    setSkipVisible(false);
                    disableNextButton();
                    goToNextPage();
                }
                break;
            default:
                break;
        }
        super.onResume();
    }

    /**
     * One wizard step: resource ids for its normal and done text, the views that the adapter fills
     * in when it inflates the page, and an optional action listener. A -1 done resource means the
     * page has no done state.
     */
    final class OnBoardingPage {
        int pageType;
        int titleRes;
        int messageRes;
        int iconRes;
        TextView title;
        int buttonTextRes;
        int doneTextRes;
        int doneMessageRes;
        TextView message;
        ImageView icon;
        boolean requiresPermission;
        View.OnClickListener actionListener;

        public OnBoardingPage(int pageType, boolean requiresPermission, int titleRes, int iconRes, int messageRes, int buttonTextRes, int doneTextRes, int doneMessageRes, View.OnClickListener actionListener) {
            this.pageType = pageType;
            this.requiresPermission = requiresPermission;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.messageRes = messageRes;
            this.buttonTextRes = buttonTextRes;
            this.doneTextRes = doneTextRes;
            this.actionListener = actionListener;
            this.doneMessageRes = doneMessageRes;
        }

        /**
         * Needs the title, icon and message views that instantiateItem assigns, so it must run
         * only after the page is inflated. It does nothing when either done resource is -1, as on
         * the welcome and final pages.
         */
        public final void showDoneState() {
            if (doneMessageRes != -1 && doneTextRes != -1) {
                icon.setImageResource(R.drawable.ic_done_white_24dp);
                title.setText(getString(doneTextRes));
                message.setText(getString(doneMessageRes));
            }
        }
    }

    class OnBoardingPagerAdapter extends PagerAdapter {
        private ArrayList<OnBoardingPage> pages;

        public OnBoardingPagerAdapter(ArrayList<OnBoardingPage> pages) {
            this.pages = pages;
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            // Each page's inflated view is itself the key object returned by instantiateItem, so
            // identity is the test.
            return view == o;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            LayoutInflater inflater = LayoutInflater.from(OnBoardingActivity.this);
            // The view is not attached during inflation; it is added with match-parent sizing
            // below and removed in destroyItem.
            View pageView = inflater.inflate(R.layout.onboarding_page_item_layout, viewGroup, false);
            OnBoardingPage page = pages.get(position);
            TextView title = pageView.findViewById(R.id.onBoardingTitle);
            ImageView icon = pageView.findViewById(R.id.onBoardingIcon);
            TextView message = pageView.findViewById(R.id.onBoardingMessage);
            Button actionButton = pageView.findViewById(R.id.onBoardingAction);

            title.setText(getString(page.titleRes));
            icon.setImageResource(page.iconRes);
            // showDoneState updates these stored views. If a page is inflated again, they point to
            // the newest views.
            page.message = message;
            page.icon = icon;
            page.title = title;

            // Don't apply a filter to the app icon
            if (page.iconRes != R.drawable.app_icon) {
                // setPadding and setElevation take raw pixel values, so these sizes do not scale
                // with screen density.
                icon.setColorFilter(getResources().getColor(R.color.white));
                icon.setBackground(getDrawable(R.drawable.circle_bg));
                icon.setPadding(20, 20, 20, 20);
                icon.setElevation(10);
            }

            if (page.pageType == 1) {
                SpannableString spannableString = new SpannableString(getText(page.messageRes));

                Pattern pattern = Pattern.compile("privacy policy\\.", Pattern.CASE_INSENSITIVE);

                // match with actual text
                pattern.matcher(spannableString);

                message.setText(spannableString);
            } else {
                message.setText(getText(page.messageRes));
            }

            // A page with no listener hides its action button with INVISIBLE, so the button keeps
            // its space in the layout.
            if (page.actionListener != null) {
                actionButton.setText(getString(page.buttonTextRes));
                actionButton.setOnClickListener(page.actionListener);
            } else {
                actionButton.setVisibility(View.INVISIBLE);
            }

            viewGroup.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return pageView;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object o) {
            View view = (View) o;
            viewGroup.removeView(view);
        }

        public final OnBoardingPage getPage(int position) {
            return pages.get(position);
        }
    }
}
