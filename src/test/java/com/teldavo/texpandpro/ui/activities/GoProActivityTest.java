/*
 * Opens the upgrade screen and checks where its two links lead: the upgrade button starts a store
 * intent, and the Tasker summary holds exactly one clickable span. That span must cover exactly
 * the words "learn more", and clicking it starts a video link.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.teldavo.texpandpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {

    @Test
    public void upgradeOpensStoreAndLearnMoreOpensVideo() {
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class).setup().get();
        activity.findViewById(R.id.upgradeButton).performClick();
        // getNextStartedActivity takes the intent that the click started.
        assertEquals("market://details?id=com.example.texpandpro", shadowOf(activity).getNextStartedActivity().getDataString());

        TextView summary = activity.findViewById(R.id.taskerIntegrationExpSummary);
        Spanned text = (Spanned) summary.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The span must begin where "learn more" begins and end right after it, so no other words
        // of the summary are clickable.
        assertEquals(text.toString().indexOf("learn more"), text.getSpanStart(links[0]));
        assertEquals(text.toString().indexOf("learn more") + "learn more".length(), text.getSpanEnd(links[0]));
        links[0].onClick(summary);
        assertEquals("https://youtu.be/h5PVoqow4e0", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
