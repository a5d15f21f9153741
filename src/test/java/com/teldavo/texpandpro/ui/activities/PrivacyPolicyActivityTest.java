/*
 * Opens the privacy policy activity and checks that its WebView received the bundled HTML
 * containing the policy heading and that the title comes from the preference string. It also
 * checks that finishing the page load shows the WebView and hides the progress bar.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.teldavo.texpandpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void showsTheBundledPolicyPage() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        assertEquals("text/html", loaded.mimeType);
        assertTrue(loaded.data.contains("<h1>Privacy policy</h1>"));
        assertEquals(activity.getString(R.string.pref_privacy_policy_title), activity.getTitle().toString());

        // The registered client's onPageFinished is called by hand with a null URL, since the
        // shadow WebView loads nothing itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
