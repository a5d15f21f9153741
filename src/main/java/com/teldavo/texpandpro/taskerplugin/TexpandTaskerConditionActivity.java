/*
 * Edit screen the plug-in host opens to configure this app's condition. It works like the action
 * screen. Leaving with the box ticked returns RESULT_OK with a blurb and a bundle built from it,
 * with no variable array; leaving unticked returns the default cancelled result. The explanation
 * gets the same clickable, underlined link in a different colour. The large-screen layout is
 * applied in onCreate and reapplied on configuration changes.
 */
package com.teldavo.texpandpro.taskerplugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.utils.LargeScreenHelper;
import com.twofortyfouram.locale.PluginBundleManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the "Edit" activity for a Locale Condition.
 */
public class TexpandTaskerConditionActivity extends AppCompatActivity {
    private CheckBox checkBox;
    private TextView explanationView;
    private Button doneButton;
    private LargeScreenHelper largeScreenHelper;
    /**
     * Set from a resource boolean in onCreate; it gates the layout reapply in
     * onConfigurationChanged.
     */
    private boolean isLarge;

    /**
     * Called when the activity is finishing.
     */
    @Override
    public void finish() {
        // Back navigation also calls finish, so an unticked box on any exit leaves the default
        // cancelled result.
        if (checkBox.isChecked()) {
            final Intent resultIntent = new Intent();

            // The bundle carries only what the generator builds from the blurb, so the condition
            // needs no extra keys.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginBundleManager.generateBundle(getApplicationContext(), getString(R.string.condition_activity_blurb)));
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.condition_activity_blurb));

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only large screens need the layout reapplied after a change this activity handles
        // itself.
        if (isLarge)
            largeScreenHelper.reapplyLargeScreenLayout();

    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        largeScreenHelper = new LargeScreenHelper(this);
        isLarge = getResources().getBoolean(R.bool.isLarge);
        if (isLarge)
            largeScreenHelper.applyLargeScreenLayout();

        setContentView(R.layout.activity_texpand_tasker_condition);

        checkBox = findViewById(R.id.conditionCheckBox);
        explanationView = findViewById(R.id.conditionExpl);
        doneButton = findViewById(R.id.doneButton);

        checkBox.setText(R.string.condition_checkbox_label);

        final SpannableString spannableString = new SpannableString(getString(R.string.condition_plugin_expl));
        Matcher matcher = Pattern.compile(getString(R.string.learn_more), Pattern.CASE_INSENSITIVE).matcher(spannableString);
        // With no match, no span is set and setText is skipped, so the layout's own text stays in
        // place.
        if (matcher.find()) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse("https://youtu.be/h5PVoqow4e0");

                    Intent shortLinkIntent = new Intent(Intent.ACTION_VIEW);
                    shortLinkIntent.setData(uri);
                    startActivity(shortLinkIntent);
                }
            };
            ForegroundColorSpan greenForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.fern));
            UnderlineSpan underlineSpan = new UnderlineSpan();

            // The link, colour and underline spans share the matched range, and text inserted at
            // its edges falls outside them.
            spannableString.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(greenForegroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(underlineSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Without LinkMovementMethod, taps on the span would not reach its onClick.
            explanationView.setMovementMethod(LinkMovementMethod.getInstance());
            explanationView.setText(spannableString);
        }

        // Done only calls finish, which reads the checkbox to decide the result.
        doneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

    }
}
