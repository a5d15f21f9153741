/*
 * Shows the upgrade screen, with an optional large-screen layout, a button that opens the store
 * listing, and a clickable link inside the Tasker integration summary. The layout adjustment runs
 * in onCreate before the content view is inflated. The same isLarge flag then decides whether
 * onConfigurationChanged reapplies it. The "learn more" phrase becomes a link by searching the
 * localized summary for the localized phrase. Three spans are laid over the first match: click,
 * color and underline.
 */
package com.teldavo.texpandpro.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.utils.LargeScreenHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoProActivity extends Activity {
    private LargeScreenHelper largeScreenHelper;

    /**
     * Read once from the R.bool.isLarge resource in onCreate and reused on every configuration
     * change, so a change never re-reads the resource.
     */
    private boolean isLarge;
    private Button upgradeButton;
    private Button proFeaturesExpTitle;
    private TextView unlimitedShortcutsExpTitle;
    private TextView unlimitedShortcutsExpSummary;
    private TextView taskerIntegrationExpTitle;
    private TextView taskerIntegrationExpSummary;
    private TextView futureUpdatesExpTitle;
    private TextView futureUpdatesSummary;
    private TextView texpandTextView;
    private TextView proTextView;
    private TextView upgradeTagLine;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Android delivers this callback only for changes the activity declares it handles itself,
        // so the large-screen layout is reapplied here instead of through a recreation.
        if (isLarge) {
            largeScreenHelper.reapplyLargeScreenLayout();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        largeScreenHelper = new LargeScreenHelper(this);
        isLarge = getResources().getBoolean(R.bool.isLarge);
        if (isLarge) {
            // Runs before setContentView, so the large-screen adjustment is in place before the
            // layout is inflated.
            largeScreenHelper.applyLargeScreenLayout();
        }
        setContentView(R.layout.activity_go_pro);

        texpandTextView = this.findViewById(R.id.texpandTextView);
        proTextView = this.findViewById(R.id.proTextView);
        upgradeTagLine = this.findViewById(R.id.upgradeTagLine);

        upgradeButton = this.findViewById(R.id.upgradeButton);
        proFeaturesExpTitle = this.findViewById(R.id.proFeaturesExpTitle);
        unlimitedShortcutsExpTitle = this.findViewById(R.id.unlimitedShortcutsExpTitle);
        unlimitedShortcutsExpSummary = this.findViewById(R.id.unlimitedShortcutsExpSummary);
        taskerIntegrationExpTitle = this.findViewById(R.id.taskerIntegrationExpTitle);
        taskerIntegrationExpSummary = this.findViewById(R.id.taskerIntegrationExpSummary);
        futureUpdatesExpTitle = this.findViewById(R.id.futureUpdatesExpTitle);
        futureUpdatesSummary = this.findViewById(R.id.futureUpdatesSummary);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The market: scheme needs an installed app that handles ACTION_VIEW for it; if
                // none exists, startActivity throws ActivityNotFoundException.
                String url = "market://details?id=com.example.texpandpro";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // The summary is copied into a SpannableString so spans can be attached. The learn_more
        // string is compiled as a regular expression, so any regex metacharacters in a translation
        // change what matches.
        SpannableString spannableString = new SpannableString(getString(R.string.tasker_integration_summary));
        Pattern pattern = Pattern.compile(getString(R.string.learn_more), Pattern.CASE_INSENSITIVE);

        // match with actual text
        Matcher matcher = pattern.matcher(spannableString);

        // check if our pattern is found
        if (matcher.find()) {
            // Spans go only on the first match. If a translation lacks the phrase, the summary
            // keeps the text the layout gave it and has no link.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public final void onClick(View view) {
                    // The link opens in whatever app handles ACTION_VIEW for https addresses.
                    String url = "https://youtu.be/h5PVoqow4e0";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            };

            // set color
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.fern));

            // set underline
            UnderlineSpan underlineSpan = new UnderlineSpan();

            // set clickable span
            spannableString.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // set color
            spannableString.setSpan(foregroundColorSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // set underline
            spannableString.setSpan(underlineSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // make link clickable
            taskerIntegrationExpSummary.setMovementMethod(LinkMovementMethod.getInstance());

            // set text
            taskerIntegrationExpSummary.setText(spannableString);
        }
    }
}
