/*
 * Edit screen the plug-in host opens to configure this app's action. The user ticks a checkbox and
 * presses Done. If the box is ticked, finish returns RESULT_OK with a blurb and a plug-in bundle
 * holding the variable names under "repvars"; otherwise the host gets the default cancelled
 * result. The explanation text turns its first case-insensitive match of the learn-more string
 * into a clickable, coloured, underlined link. On large screens a helper applies a special layout
 * at creation and reapplies it on each configuration change handled here.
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
import net.dinglisch.android.tasker.TaskerPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the "Edit" activity for a Locale Setting.
 */
public class TexpandTaskerActionSettingActivity extends AppCompatActivity {
    private CheckBox checkBox;
    private TextView explanationView;
    private Button doneButton; //"Done" button
    private LargeScreenHelper largeScreenHelper;
    /**
     * Read once in onCreate from a resource boolean; it decides whether configuration changes
     * reapply the large-screen layout.
     */
    private boolean isLarge;

    /**
     * Called when the activity is finishing.
     */
    @Override
    public void finish() {
        // Overriding finish instead of only the Done handler means the back button, which also
        // calls finish, builds the same result.
        if (checkBox.isChecked()) {

            final Intent resultIntent = new Intent();


            final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), getString(R.string.action_activity_blurb));

            // fireNow means the host replaces variables in the marked keys before it fires the
            // setting. The launch extras are checked first.
            boolean fireNow = TaskerPlugin.hostSupportsOnFireVariableReplacement(getIntent().getExtras());
            if (!fireNow) {
                String source = getCallingActivity().getPackageName();
                // A Tasker caller also sets fireNow when its package's version code is over 80.
                if (source.startsWith("net.dinglisch.android.tasker") && TaskerPlugin.getPackageVersionCode(getPackageManager(), source) > 80)
                    fireNow = true;
            }

            // The array holds variable names from resources; with fireNow the host swaps in their
            // values before the receiver reads "repvars".
            resultBundle.putStringArray("repvars", getResources().getStringArray(R.array.tasker_variables));
            // Without fireNow the key is not marked for replacement, so the receiver gets the raw
            // names.
            if (fireNow)
                TaskerPlugin.Setting.setVariableReplaceKeys(resultBundle, new String[]{"repvars"});


            // The receiver reads the bundle back under this same BUNDLE key when the setting
            // fires.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.action_activity_blurb));
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isLarge)
            largeScreenHelper.reapplyLargeScreenLayout();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created and, on large screens, applied before setContentView; isLarge is
        // kept for onConfigurationChanged.
        largeScreenHelper = new LargeScreenHelper(this);
        isLarge = getResources().getBoolean(R.bool.isLarge);
        if (isLarge)
            largeScreenHelper.applyLargeScreenLayout();

        setContentView(R.layout.activity_texpand_tasker_action_setting);

        checkBox = findViewById(R.id.conditionCheckBox);
        explanationView = findViewById(R.id.conditionExpl);
        doneButton = findViewById(R.id.doneButton);

        checkBox.setText(R.string.action_checkbox_label);

        final SpannableString spannableString = new SpannableString(getString(R.string.action_plugin_expl));
        // The learn-more string is compiled as a regular expression, so its characters follow
        // regex rules. Only the first case-insensitive match is linked.
        Matcher matcher = Pattern.compile(getString(R.string.learn_more), Pattern.CASE_INSENSITIVE).matcher(spannableString);
        // With no match, no span is set and setText never runs, so the view keeps the text from
        // its layout.
        if (matcher.find()) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the video in whatever app handles ACTION_VIEW for that address.
                    Uri uri = Uri.parse("https://youtu.be/h5PVoqow4e0");

                    Intent shortLinkIntent = new Intent(Intent.ACTION_VIEW);
                    shortLinkIntent.setData(uri);
                    startActivity(shortLinkIntent);
                }
            };

            ForegroundColorSpan linkColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.monsoon));
            UnderlineSpan underlineSpan = new UnderlineSpan();

            // All three spans cover the same matched range, and SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text inserted at either edge outside them.
            spannableString.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(linkColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(underlineSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is what routes taps on the ClickableSpan to its onClick.
            explanationView.setMovementMethod(LinkMovementMethod.getInstance());
            explanationView.setText(spannableString);
        }

        // Done only calls finish, which decides the result from the checkbox.
        doneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });


    }
}
