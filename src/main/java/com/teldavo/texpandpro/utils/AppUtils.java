/*
 * Static helpers for a text-expansion app: checking phrases and shortcuts, drawing anchor and
 * variable tokens as inline images, filling in variable values, and probing the device (SDK level,
 * another package's presence and version, overlay and accessibility grants, text classification).
 * applyAnchorSpans drives the drawing path. It finds anchor text and %-tokens in a
 * SpannableStringBuilder, renders each match through createAnchorDrawable or
 * createTextAnchorDrawable, and attaches the result as an ImageSpan. hasProviderRows chains the
 * package checks to pick a content URI before querying it. The only shared state is the public
 * variablePattern, which replaceVariables reads.
 */
package com.teldavo.texpandpro.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.TextExpander;
import com.teldavo.texpandpro.core.state.PhraseSnapshot;
import com.teldavo.texpandpro.models.Phrase;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtils
{
    /**
     * Matches a percent sign followed by zero or more uppercase letters or digits, greedily.
     * "%DATE2" matches whole, and a lone "%" also matches. The field is public and non-final, so
     * any caller can reassign it.
     */
    public static Pattern variablePattern = Pattern.compile("\\%[A-Z0-9]*");

    /**
     * Sums each phrase's parsed length times its usageCount; a 10-character parsed phrase with
     * usageCount 3 adds 30. Returns -1 for a null array and 0 for an empty one.
     */
    public static int totalParsedLength(SparseArray<Phrase> phrases, Context context)
    {
        if (phrases == null)
        {
            return -1;
        }

        int totalPhraseLength = 0;
        AnchorParser anchorParser = AnchorParser.getInstance(context);

        for (int i = 0; i < phrases.size(); i++)
        {
            Phrase phrase = phrases.get(phrases.keyAt(i));
            int timesUsed = phrase.usageCount;
            // Length is taken from the string the parser returns under PARSED_PHRASE, not from the
            // raw phrase text.
            totalPhraseLength += anchorParser.parsePhrase(phrase.phrase).getString("PARSED_PHRASE").length() * timesUsed;
        }

        return totalPhraseLength;
    }

    /**
     * Inflates the anchor layout and fills in the anchor's localized name and icon. It then lays
     * the view out at its natural size and copies its drawing cache into a mutable ARGB_8888
     * bitmap. A new drawable is built on every call.
     */
    public static BitmapDrawable createAnchorDrawable(Context context, PhraseSnapshot anchor)
    {
        anchor.text.equals("[cursor]");

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout anchorLayout = (RelativeLayout) layoutInflater.inflate(R.layout.spanned_anchor_layout, null);

        TextView textViewAnchor = anchorLayout.findViewById(R.id.anchorNameTextView);
        ImageView imageViewIcon = anchorLayout.findViewById(R.id.anchorIcon);

        textViewAnchor.setText(context.getString(anchor.presentationNameId));
        imageViewIcon.setImageResource(anchor.iconId);

        // Measure and layout must run before width, height or the drawing cache are read. A view
        // that has not been laid out reports zero size, and Bitmap.createBitmap throws for a zero
        // width or height.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        anchorLayout.measure(spec, spec);
        anchorLayout.layout(0, 0, anchorLayout.getMeasuredWidth(), anchorLayout.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(anchorLayout.getWidth(), anchorLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(anchorLayout.getX(), anchorLayout.getBottom());

        anchorLayout.draw(canvas);
        anchorLayout.setDrawingCacheEnabled(true);
        anchorLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap cacheBmp = anchorLayout.getDrawingCache();
        // destroyDrawingCache releases the cached bitmap, so it is copied first to keep a usable,
        // mutable image.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        anchorLayout.destroyDrawingCache();

        BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), viewBmp);
        // ImageSpan sizes itself from the drawable's bounds, so the bounds are set to the bitmap's
        // size before returning.
        bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getMinimumHeight());

        return bmpDrawable;
    }

    /**
     * Renders the same layout as createAnchorDrawable, but shows the given text beside a fixed
     * icon instead of an anchor's resource name and icon.
     */
    public static BitmapDrawable createTextAnchorDrawable (Context context, String variable)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout anchorLayout = (RelativeLayout) layoutInflater.inflate(R.layout.spanned_anchor_layout, null);

        TextView textViewAnchor = anchorLayout.findViewById(R.id.anchorNameTextView);
        ImageView imageViewIcon = anchorLayout.findViewById(R.id.anchorIcon);

        textViewAnchor.setText(variable);
        imageViewIcon.setImageResource(R.drawable.ic_spanned_tasker);

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        anchorLayout.measure(spec, spec);
        anchorLayout.layout(0, 0, anchorLayout.getMeasuredWidth(), anchorLayout.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(textViewAnchor.getWidth(), textViewAnchor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(anchorLayout.getX(), anchorLayout.getBottom());

        anchorLayout.draw(canvas);
        anchorLayout.setDrawingCacheEnabled(true);
        anchorLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap cacheBmp = anchorLayout.getDrawingCache();
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        anchorLayout.destroyDrawingCache();

        BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), viewBmp);
        bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());

        return bmpDrawable;
    }

    /**
     * Mutates the given builder and returns it. Spans only change how text is drawn, so the
     * characters stay and toString still yields the raw text. Anchors are spanned first; then each
     * %-token that is a key of getTaskerVariables gets a span showing that key's description.
     */
    public static SpannableStringBuilder applyAnchorSpans(SpannableStringBuilder ssb, Context context)
    {
        AnchorParser anchorParser = AnchorParser.getInstance(context);
        ArrayList<PhraseSnapshot> anchors = anchorParser.getAnchors();

        for (PhraseSnapshot anchorSnap : anchors)
        {
            String anchorText = anchorSnap.text;
            // Brackets and slashes are escaped so the anchor text matches literally, e.g.
            // "[cursor]" becomes the pattern "\[cursor\]" rather than a character class.
            String replacedString = anchorText.replace("[", "\\[");
            replacedString = replacedString.replace("]", "\\]");
            replacedString = replacedString.replace("/", "\\/");
            Pattern p = Pattern.compile(replacedString);
            Matcher m = p.matcher(ssb);

            while (m.find())
            {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the match out of the
                // span.
                ssb.setSpan(new ImageSpan(createAnchorDrawable(context, anchorSnap)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        Pattern p = Pattern.compile("\\%[A-Z0-9]*");
        // Matching runs on a String copy. setSpan does not change characters, so the match offsets
        // stay valid for ssb.
        Matcher m = p.matcher(ssb.toString());

        while (m.find())
        {
            String variable = ssb.subSequence(m.start(), m.end()).toString();

            // getTaskerVariables rebuilds its map from resources on each call, which here means up
            // to twice per matched token.
            if (getTaskerVariables(context).containsKey(variable))
            {
                ssb.setSpan(new ImageSpan(createTextAnchorDrawable(context, getTaskerVariables(context).get(variable))), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return ssb;
    }

    /**
     * Collects every %-token in inputPhrase and maps each one equal to variables[i] to
     * TextExpander.taskerVariableValues[i] at the same index. Every occurrence of each mapped
     * token is then replaced. Example: "Hi %NAME" with variables {"%NAME"} and "Ann" at index 0
     * gives "Hi Ann". Because the pattern is greedy, "%NAMES" is its own token, does not equal
     * "%NAME", and is left as is. taskerVariableValues needs at least as many entries as any
     * matched index.
     */
    public static String replaceVariables(String inputPhrase, String[] variables)
    {
        Matcher m = variablePattern.matcher(inputPhrase);
        ArrayList<String> variablesInPhrase = new ArrayList<>();
        HashMap<String, String> variableMap = new HashMap<>();

        while (m.find())
        {
            variablesInPhrase.add(inputPhrase.substring(m.start(), m.end()));
        }

        for (int i = 0; i < variables.length; i++)
        {
            for (String variable : variablesInPhrase)
            {
                if (variable.equals(variables[i]))
                {
                    variableMap.put(variables[i], TextExpander.taskerVariableValues[i]);
                }
            }
        }

        String phrase = inputPhrase;

        for (String key : variablesInPhrase)
        {
            String value = variableMap.get(key);

            if (value != null)
            {
                phrase = phrase.replace(key, value);
            }
        }

        return phrase;
    }

    public static boolean isAtLeastOreo()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * A NameNotFoundException means the package is absent; it is logged and false is returned.
     */
    public static boolean isTexpandInstalled(Context context)
    {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();

        try
        {
            pm.getPackageInfo("com.example.texpand", 0);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return isInstalled;
    }

    /**
     * Rejects null, blank, or whitespace-containing shortcuts and those with a disallowed
     * character. A one-character shortcut is rejected only when it expands within words. Leading
     * and trailing spaces are trimmed first, so " ab " is checked as "ab".
     */
    public static boolean isValidShortcut(Phrase phrase)
    {
        if (phrase == null)

            return false;

        String shortcut = phrase.shortcut.trim();

        if (TextUtils.isEmpty(phrase.shortcut.trim()))
        {
            return false;
        }

        if (shortcut.length() < 2)
        {
            if (phrase.expands_within_word)
            {
                return false;
            }
        }

        // After trimming, only inner whitespace yields more than one piece, e.g. "ab cd" splits
        // into 2 and is rejected.
        if (shortcut.split("\\s+").length > 1)
        {
            return false;
        }

        // The negated class lists the accepted characters. find() stops at the first character
        // outside them, so one such character rejects the whole shortcut.
        Pattern p = Pattern.compile("[^\\Q*~^=+/%'`&[](){}\"<>?!-_,.@#$;:\\EA-z0-9\\p{L}\\p{M}\\p{N}]");
        Matcher m = p.matcher(shortcut);

        if (m.find())
        {
            return false;
        }

        return true;
    }

    /**
     * Returns a new array of the keys in ascending order and leaves the SparseArray unchanged. An
     * empty array gives an empty result.
     */
    public static int[] sortedKeysAscending(SparseArray<Phrase> phrases)
    {
        int[] phrasesKeys = new int[phrases.size()];

        for (int i = 0; i < phrases.size(); i++)
        {
            phrasesKeys[i] = phrases.keyAt(i);
        }

        // Selection sort: move the largest remaining key to the end
        for (int i = phrasesKeys.length - 1; i > 0; i--)
        {
            // After each pass, index i holds the largest of 0..i. For example, {3,1,2} with i=2
            // moves 3 to the end, giving {2,1,3}; then i=1 swaps 2 and 1, giving {1,2,3}.
            int maxIndex = 0;

            for (int j = 1; j <= i; j++)
            {
                if (phrasesKeys[j] > phrasesKeys[maxIndex])
                {
                    maxIndex = j;
                }
            }

            int temp = phrasesKeys[maxIndex];
            phrasesKeys[maxIndex] = phrasesKeys[i];
            phrasesKeys[i] = temp;
        }

        return phrasesKeys;
    }

    /**
     * Returns -1 when the package is not installed. hasProviderRows compares this result against
     * 29.
     */
    public static int getTexpandVersionCode(Context context)
    {
        int versionCode;

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.example.texpand", 0);
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            versionCode = -1;
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Returns null for null or empty text. Otherwise it classifies the whole string using the
     * device's default locale list.
     */
    public static TextClassification classifyText(Context context, String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }

        TextClassificationManager tcm = (TextClassificationManager) context.getSystemService(Context.TEXT_CLASSIFICATION_SERVICE);
        TextClassifier classifier = tcm.getTextClassifier();

        return classifier.classifyText(text, 0, text.length(), LocaleList.getDefault());
    }

    public static boolean isNougatOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * When the phrase expands within words, any whitespace-separated word of the phrase that
     * contains the shortcut, ignoring case, makes the phrase ineligible. Otherwise, a last word
     * equal to the shortcut makes eligibility depend on expands_immediately being false. Example:
     * shortcut "brb" and phrase "be right back brb" give true, unless the phrase expands
     * immediately.
     */
    public static boolean isEligibleForExpansion(Phrase phraseObj)
    {
        if (phraseObj == null)

            return false;

        String phrase = phraseObj.phrase;

        if (TextUtils.isEmpty(phrase))
        {
            return false;
        }

        String[] words = phrase.split("\\s+");

        if (phraseObj.expands_within_word)
        {
            for (String s : words)
            {
                String containsWordCheck = s.toLowerCase();

                if (containsWordCheck.contains(phraseObj.shortcut.trim().toLowerCase()))
                {
                    return false;
                }
            }
        }

        // A phrase of only whitespace splits into zero pieces, so this guard keeps the index from
        // becoming -1.
        if (words.length > 0)
        {
            String lastWord = words[words.length - 1];

            if (lastWord.equalsIgnoreCase(phraseObj.shortcut.trim()))
            {
                return !phraseObj.expands_immediately;
            }
        }

        return true;
    }

    public static boolean isSdkAtLeast(int targetSdk)
    {
        return Build.VERSION.SDK_INT >= targetSdk;
    }

    public static boolean isAlwaysEnabled()
    {
        return true;
    }

    /**
     * Picks the newer URI when the other package's version code is at least 29, otherwise the
     * legacy one. It queries with no projection or filter and reports whether any row came back. A
     * SecurityException, a null cursor or an absent package all give false. The cursor is closed
     * after counting.
     */
    public static boolean hasProviderRows(Context context)
    {
        boolean hasRows = false;

        if (isTexpandInstalled(context))
        {
            Uri uri = getTexpandVersionCode(context) >= 29 ? AppConstants.TEXPAND_PHRASES_URI : AppConstants.LEGACY_TEXPAND_PHRASES_URI;

            Cursor cursor;
            try
            {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            }
            catch (SecurityException se)
            {
                se.printStackTrace();
                return false;
            }

            if (cursor != null)
            {
                hasRows = cursor.getCount() > 0;
                cursor.close();
            }
        }

        return hasRows;
    }

    /**
     * Pairs the two string arrays by index into a fresh map. The description array must be at
     * least as long as the key array, or indexing throws.
     */
    public static ArrayMap<String, String> getTaskerVariables(Context context)
    {
        ArrayMap<String, String> variables = new ArrayMap<>();
        String[] keys = context.getResources().getStringArray(R.array.tasker_variables);
        String[] values = context.getResources().getStringArray(R.array.tasker_variable_descriptions);

        for (int i = 0; i < keys.length; i++)
        {
            variables.put(keys[i], values[i]);
        }

        return variables;
    }

    /**
     * Reflects whether this app holds the display-over-other-apps grant; the call exists from API
     * 23.
     */
    public static boolean canDrawOverlay(Context context)
    {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Checks enabled services of every feedback type. The result is true if any service id equals
     * AppConstants.accessibilityServiceId.
     */
    public static boolean isAccessibilityServiceEnabled(Context context)
    {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        boolean serviceEnabled = false;

        for (AccessibilityServiceInfo service : runningServices)
        {
            if (service.getId().equals(AppConstants.accessibilityServiceId))
            {
                serviceEnabled = true;
            }
        }

        return serviceEnabled;
    }

    /**
     * java.sql.Date.toString gives the yyyy-mm-dd form. Colons in the formatted time are replaced
     * by spaces, so "10:45" becomes "10 45" in the file name.
     */
    public static String buildBackupFileName(Context context)
    {
        Date date = new Date(System.currentTimeMillis());
        return context.getString(R.string.app_name) + " " + context.getString(R.string.backup) + " - " + date.toString() + " "
                + DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME).replace(":", " ") + ".txt";
    }
}
