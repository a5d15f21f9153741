/*
 * Expands anchor tokens such as [day/n] or [clipboard] in phrase text into current values.
 * getAnchors builds one PhraseSnapshot per token from the clock, the default locale and the
 * clipboard as they are at call time. It pairs each token with its names, icon and value by array
 * index. parsePhrase substitutes every token except [cursor], then records where the first
 * [cursor] sits and strips them all, returning the text and that offset in a Bundle. One instance
 * is shared through getInstance.
 */
package com.teldavo.texpandpro.core;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.state.PhraseSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnchorParser {

    private static AnchorParser instance;

    /**
     * These four arrays and the value array in getAnchors are parallel: entry i of each describes
     * the same anchor, so a token must be added, removed or moved in all five at the same index.
     */
    public static final String[] anchorTokens = new String[]{"[day/n]", "[day/sn]", "[day/fn]", "[month/n]", "[month/sn]", "[month/fn]",
            "[year/ns]", "[year/nf]", "[hour/12]", "[hour/24]", "[am/pm]",
            "[minute]", "[second]", "[clipboard]", "[cursor]"};

    public static final int[] presentationNameIds = new int[]{R.string.day_numeric_anchor_presentation_name, R.string.day_name_short_anchor_presentation_name,
            R.string.day_name_full_anchor_presentation_name, R.string.month_numeric_anchor_presentation_name, R.string
            .month_name_short_anchor_presentation_name, R.string.month_name_full_anchor_presentation_name, R.string.year_short_anchor_presentation_name, R
            .string.year_full_anchor_presentation_name, R.string.hour_12_anchor_presentation_name, R.string.hour_24_anchor_presentation_name, R.string
            .am_pm_anchor_presentation_name, R.string.minute_anchor_presentation_name, R.string.second_anchor_presentation_name, R.string
            .clipboard_anchor_presentation_name, R.string.cursor_anchor_presentation_name};

    public static final int[] insertionNameIds = new int[]{R.string.day_numeric_anchor_insertion_name, R.string.day_name_short_anchor_insertion_name, R
            .string.day_name_full_anchor_insertion_name, R.string.month_numeric_anchor_insertion_name, R.string.month_name_short_anchor_insertion_name, R
            .string.month_name_full_anchor_insertion_name, R.string.year_short_anchor_insertion_name, R.string.year_full_anchor_insertion_name, R.string
            .hour_12_anchor_insertion_name, R.string.hour_24_anchor_insertion_name, R.string.am_pm_anchor_insertion_name, R.string
            .minute_anchor_insertion_name, R.string.second_anchor_insertion_name, R.string.clipboard_anchor_insertion_name, R.string
            .cursor_anchor_insertion_name};

    public static final int[] iconIds = new int[]{R.drawable.ic_dynamic_value_date_24dp, R.drawable.ic_dynamic_value_date_24dp, R.drawable
            .ic_dynamic_value_date_24dp, R.drawable.ic_dynamic_value_date_24dp, R.drawable.ic_dynamic_value_date_24dp, R.drawable
            .ic_dynamic_value_date_24dp, R.drawable.ic_dynamic_value_date_24dp, R.drawable.ic_dynamic_value_date_24dp, R.drawable
            .ic_dynamic_value_time_24dp, R.drawable.ic_dynamic_value_time_24dp, R.drawable.ic_dynamic_value_time_24dp, R.drawable
            .ic_dynamic_value_time_24dp, R.drawable.ic_dynamic_value_time_24dp, R.drawable.ic_dynamic_value_clipboard_24dp, R.drawable
            .ic_dynamic_value_cursor_24dp};
    private Context context;

    private ClipboardManager clipboardManager;

    private AnchorParser(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        this.context = context;
    }

    /**
     * The first call fixes the context; later calls return that instance whatever context they
     * pass.
     */
    public static AnchorParser getInstance(Context context) {
        if (instance == null) {
            instance = new AnchorParser(context);
        }

        return instance;
    }

    /**
     * Returns null for null content. Example: "Hi [day/n] [cursor]!" on the fifth of a month
     * becomes "Hi 05 [cursor]!", the match starts at 6, and the result is "Hi 05 !" with position
     * 6, an offset into the final text.
     */
    public final Bundle parsePhrase(String content) {

        Bundle anchorData = null;

        if (content != null) {

            anchorData = new Bundle();

            ArrayList<PhraseSnapshot> bindings = getAnchors();

            // Its value is empty, so the replace below deletes the cursor tokens.
            PhraseSnapshot cursorAnchorBinding = new PhraseSnapshot("[cursor]", R.string.cursor_anchor_insertion_name, R.string
                    .cursor_anchor_presentation_name, android.R.color.black, "");

            // Replace every anchor except the cursor with its current value.
            for (PhraseSnapshot binding : bindings) {
                // The cursor is left for later so its offset is measured after the other values,
                // whose lengths differ from their tokens, are already in place.
                if (!binding.text.equals("[cursor]")) {
                    content = content.replace(binding.text, binding.value);
                }
            }

            // The brackets are escaped because an unescaped "[cursor]" is a character class that
            // matches any single one of those letters.
            String regex = "[cursor]".replace("[", "\\[").replace("]", "\\]");
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);

            int cursorPosition = -1;

            // Written first so the key holds -1 when the text has no cursor token; only the first
            // match's start is stored.
            anchorData.putInt("CURSOR_ANCHOR_POSITION", cursorPosition);
            if (matcher.find()) {
                cursorPosition = matcher.start();
                anchorData.putInt("CURSOR_ANCHOR_POSITION", cursorPosition);
                // Removes every occurrence, yet the stored offset stays valid because any later
                // tokens sit after it.
                content = content.replace(cursorAnchorBinding.text, cursorAnchorBinding.value);

            }

            anchorData.putString("PARSED_PHRASE", content);
        }

        return anchorData;

    }

    public final ArrayList<PhraseSnapshot> getAnchors() {

        ArrayList<PhraseSnapshot> outputAnchorData = new ArrayList<>();

        final Calendar calendar = Calendar.getInstance();
        final Locale currentLocale = Locale.getDefault();

        // Stays empty when there is no primary clip or its first item has no text, so [clipboard]
        // then expands to nothing.
        String clipboardContent = "";

        if (clipboardManager.hasPrimaryClip()) {
            CharSequence s = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            clipboardContent = s == null ? "" : s.toString();
        }

        // Calendar.HOUR runs 0 to 11, so noon and midnight read 0, become "00" and then "12"
        // below; 3 p.m. gives "03".
        String hour12 = String.valueOf(calendar.get(Calendar.HOUR));
        String hour24 = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        String second = String.valueOf(calendar.get(Calendar.SECOND));
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);

        if (hour12.length() == 1) {
            hour12 = "0" + hour12;
            if (hour12.equals("00")) {
                hour12 = "12";
            }
        }

        hour24 = hour24.length() == 1 ? "0" + hour24 : hour24;
        minute = minute.length() == 1 ? "0" + minute : minute;
        second = second.length() == 1 ? "0" + second : second;
        month = month.length() == 1 ? "0" + month : month;
        day = day.length() == 1 ? "0" + day : day;

        // Day, month and AM/PM names follow the default locale; the two year entries are the last
        // two digits and the full year, and the cursor value is empty.
        String[] anchorData = new String[]{day, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale), calendar.getDisplayName(Calendar
                .DAY_OF_WEEK, Calendar.LONG, currentLocale), month, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, currentLocale), calendar
                .getDisplayName(Calendar.MONTH, Calendar.LONG, currentLocale), String.valueOf(calendar.get(Calendar.YEAR)).substring(2, 4), String.valueOf
                (calendar.get(Calendar.YEAR)), hour12, hour24, calendar.getDisplayName(Calendar.AM_PM, Calendar.LONG, currentLocale), minute, second,
                clipboardContent, ""};

        // All arrays are indexed up to anchorTokens.length, so each must have at least that many
        // entries.
        for (int i = 0; i < anchorTokens.length; i++) {
            PhraseSnapshot binding = new PhraseSnapshot(anchorTokens[i], insertionNameIds[i], presentationNameIds[i], iconIds[i], anchorData[i]);
            outputAnchorData.add(binding);
        }

        return outputAnchorData;
    }
}
