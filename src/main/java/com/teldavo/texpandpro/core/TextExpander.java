package com.teldavo.texpandpro.core;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.state.ExpansionState;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides the core logic for processing phrase expansions.
 */
public final class TextExpander {
	
	/**
	 * Used to return the result of a phrase expansion to the calling party.
	 */
	public interface ExpansionCallback {
		
		void onExpanded(ExpansionState result);
		
		void onPhraseListFound(ExpansionState result);
		
		void onCancel();
		
		void onPreview(ExpansionState result);
	}
	
	/**
	 * Shared by all instances and reset by every constructor. The constructor points it at the
	 * same array as the names, so until something replaces it each known variable resolves to its
	 * own name.
	 */
	public static String[] taskerVariableValues;
	public final String logTag = getClass().getSimpleName();
	/**
	 * Matches a percent sign followed by uppercase ASCII letters or digits, for example "%PNUM".
	 * Lowercase names never match.
	 */
	private String variableRegex = "\\%[A-Z0-9]+";
	private Pattern variablePattern = Pattern.compile(variableRegex);
	/**
	 * Anchored with \Z, so find() yields the last token before the end plus any trailing
	 * whitespace. In "see you btw " it matches "btw ". The character class includes the listed
	 * punctuation, so a token like "addr." keeps its dot.
	 */
	private Pattern wordPattern =
		Pattern.compile("((\\b|[\\Q*~^=+/%'`&[](){}\"<>?!-_,.@#$;:\\E]?)[\\Q*~^=+/%'`&[](){}\"<>?!-_,.@#$;:\\EA-z0-9\\p{L}\\p{M}\\p{N}]*(\\b|[\\Q*~^=+/%'`&[](){}\"<>?!-_,.@#$;:\\E])[\\s]*)\\Z");
	ExpansionCallback callback;
	private PhraseRepository phraseDao;
	private Context context;
	
	/**
	 * Maps shortcut text to a phrase id. Lookups use the lowercased shortcut as the key, so
	 * entries must be stored in lowercase to be found.
	 */
	ArrayMap<String, Long> shortcutIds;
	AppPreferences settings;
	private AnchorParser phraseParser;
	private String[] taskerVariableNames;
	private TextClassifier textClassifier;
	private TextClassificationManager textClassificationManager;

	public TextExpander(Context context, ArrayMap<String, Long> map) {
		// Both arguments are required. The map is kept by reference, so later changes to it are
		// seen by findPhrase.
		if (context == null || map == null) throw new IllegalArgumentException("Invalid arguments");
		this.context = context;
		shortcutIds = map;
		
		// Dependencies
		settings = AppPreferences.getInstance(context);
		phraseDao = PhraseRepository.getInstance(context);
		phraseParser = AnchorParser.getInstance(context);
		taskerVariableNames = context.getResources().getStringArray(R.array.tasker_variables);
		// This is the same array object as the names, not a copy.
		taskerVariableValues = taskerVariableNames;
		
		// Below Oreo both classifier fields stay null.
		if (AppUtils.isAtLeastOreo()) {
			textClassificationManager = context.getSystemService(TextClassificationManager.class);
			textClassifier = textClassificationManager.getTextClassifier();
		}
	}
	
	/**
	 * Deletes the typed shortcut range from the field text and stores the result in the given
	 * state, which is also returned. A start below 0 or an end of 0 or less leaves the state
	 * untouched.
	 */
	public static ExpansionState removeSelection(ExpansionState state) {
		if (state == null) {
			throw new IllegalArgumentException();
		}
		CharSequence textOnField = state.textOnField;
		SpannableStringBuilder newText = new SpannableStringBuilder(textOnField);
		SpannableStringBuilder emptyText = new SpannableStringBuilder("");
		
		if ((state.startOfTypedShortcut >= 0 && state.endOfTypedShortcut > 0)) {
			newText = newText.replace(state.startOfTypedShortcut, state.endOfTypedShortcut, emptyText);
			state.replacementText = newText;
			// Nothing is inserted, so the end of the target collapses onto its start.
			state.endOfReplacementTarget = state.startOfTypedShortcut;
		}
		
		return state;
	}
	
	/**
	 * Applies smart case to the replacement text if it is required.
	 *
	 * @param phrase   Phrase instance to be processed
	 * @param original original text to be used as point of reference
	 * @param replacement replacement phrase
	 * @return The new replacement text after applying smart case
	 */
	private String applySmartCase(final Phrase phrase, final String original, final String replacement) {
		
		// Any null input yields null, not the unchanged replacement.
		if (phrase == null || replacement == null || original == null) return null;
		if (!settings.smartCaseEnabled) return replacement;
		if (phrase.disable_smart_case) return replacement;
		
		String result = replacement;
		// This stays 0 when original has no letters (including when it is empty). That reaches the
		// last else and returns the replacement unchanged.
		int smartCase = 0;
		
		// Pattern to match words in the text
		Pattern wordPattern = Pattern.compile("\\w+");
		Matcher wordMatcher = wordPattern.matcher(replacement);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(replacement);
		// Process the text for text case
		if (!hasNoLetters(original.toCharArray())) {
			// The checks cover every char, so a digit, space or punctuation mark in original rules
			// out both the all-upper and all-lower branches. A one-character shortcut such as "A"
			// is never treated as all caps and falls through to the first-letter check.
			if (isAllUpperCase(original.toCharArray()) && phrase.shortcut.trim().length() > 1) {
				smartCase = 7002; // Indicates ALL_CAPS
			} else if (isAllLowerCase(original.toCharArray())) {
				smartCase = 7001; // Indicates all small caps
			} else {
				Character firstChar = original.charAt(0);
				if (!Character.isLetter(firstChar) || !Character.isUpperCase(firstChar)) {
					smartCase = -1; // Indicates NONE
				} else {
					smartCase = 7000; // Indicates CAPS
				}
			}
		}
		
		if (smartCase == -1) {
			result = replacement;
		} else if (smartCase == 7002) {
			result = replacement.toUpperCase(Locale.getDefault());
		} else if (smartCase == 7001) {
			// Only the first character of the first \w+ run changes: "Hello World" becomes "hello
			// World".
			if (wordMatcher.find()) {
				CharSequence originalWord = replacement.subSequence(wordMatcher.start(), wordMatcher.end());
				String newWord = String.valueOf(originalWord.charAt(0)).toLowerCase(Locale.getDefault())
					+ originalWord.subSequence(1, originalWord.length());
				stringBuilder.replace(wordMatcher.start(), wordMatcher.end(), newWord);
				result = stringBuilder.toString();
			}
		} else if (smartCase == 7000) {
			// "hello world" becomes "Hello world"; later words keep their case.
			if (wordMatcher.find()) {
				CharSequence originalWord = replacement.subSequence(wordMatcher.start(), wordMatcher.end());
				String newWord = String.valueOf(originalWord.charAt(0)).toUpperCase(Locale.getDefault())
					+ originalWord.subSequence(1, originalWord.length());
				stringBuilder.replace(wordMatcher.start(), wordMatcher.end(), newWord);
				result = stringBuilder.toString();
			}
		} else {
			result = replacement;
		}
		
		return result;
	}
	
	/**
	 * Replaces tasker variables in the phrase content
	 *
	 * @param originalPhrase the original phrase
	 * @return the phrase contents with tasker variables replaced
	 */
	private String replaceTaskerVariables(String originalPhrase) {
		
		Matcher matcher = variablePattern.matcher(originalPhrase);
		ArrayList<String> variablesInPhrase = new ArrayList<>();
		HashMap<String, String> assocArray = new HashMap<>();
		String result = originalPhrase;
		
		while (matcher.find()) {
			variablesInPhrase.add(originalPhrase.substring(matcher.start(), matcher.end()));
			Log.d(logTag, String.format("processTaskerVariables: found variable => %s", originalPhrase.substring(matcher.start(), matcher.end())));
		}
		// Get the variable and value list
		for (int i = 0; i < taskerVariableNames.length; i++) {
			for (String varFound : variablesInPhrase) {
				if (varFound.equals(taskerVariableNames[i])) {
					Log.d(getClass().getName(), String.format("getTaskerVariableValues: replacing %s with %s", taskerVariableNames[i], taskerVariableValues[i]));
					assocArray.put(taskerVariableNames[i], taskerVariableValues[i]);
				}
			}
		}
		Log.d(logTag, String.format("processTaskerVariables: %s", assocArray.get("%PNUM")));
		for (String var : variablesInPhrase) {
			String equivalent = assocArray.get(var);
			Log.d(logTag, String.format("processTaskerVariables: replacing %s with %s", var, equivalent));
			// Variables without a known name stay in the text as typed.
			if (equivalent == null) {
				continue;
			}
			// String.replace swaps every occurrence, so a variable listed twice is already gone on
			// the second pass.
			result = result.replace(var, equivalent);
		}
		
		return result;
	}
	
	/**
	 * Checks if every character of the given string is uppercase.
	 */
	private static boolean isAllUpperCase(char[] chars) {
		
		// Empty input returns true here, and also in the two checks below.
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isUpperCase(chars[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks if every character of the given string is lowercase.
	 */
	private static boolean isAllLowerCase(char[] chars) {
		
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isLowerCase(chars[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Checks if the given string has absolutely no letters in it.
	 */
	private static boolean hasNoLetters(char[] chars) {
		
		for (int i = 0; i < chars.length; i++) {
			if (Character.isLetter(chars[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Equal positions mean a caret, and the token ending at it is taken from the text before it.
	 * Otherwise startOfSelection must be the lower bound and endOfSelection the strictly greater
	 * upper bound. Returns null for negative positions, a reversed range, no match, a blank
	 * selection or out-of-range indices.
	 */
	final Bundle getTypedWord(int startOfSelection, int endOfSelection, CharSequence textOnField) {
		Bundle bundle = new Bundle();
		
		if (startOfSelection == endOfSelection && startOfSelection >= 0
			&& endOfSelection >= 0) {
			try {
				Log.d(logTag, String.format("getWord: endOfSelection => %d and textOnField is => %s", endOfSelection, textOnField));
				CharSequence charSubsequence = textOnField.subSequence(0, endOfSelection);
				String selectedWord;
				Matcher matcher = wordPattern.matcher(charSubsequence);
				if (matcher.find()) {
					// The matcher ran over a prefix starting at 0, so its offsets are also offsets
					// into textOnField.
					selectedWord = textOnField.subSequence(matcher.start(), matcher.end()).toString();
					bundle.putInt("START_OF_TYPED_SHORTCUT", matcher.start());
					bundle.putInt("END_OF_TYPED_SHORTCUT", matcher.end());
					bundle.putBoolean("IS_SELECTION", false);
					bundle.putString("TYPED_WORD", selectedWord);
				} else {
					return null;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (!(startOfSelection == endOfSelection) && startOfSelection >= 0
			&& endOfSelection > 0 && endOfSelection - startOfSelection > 0) {
			// if we have a selection
			try {
				String selectedWord = textOnField.subSequence(startOfSelection, endOfSelection).toString();
				
				if (selectedWord.trim().isEmpty()) {
					Log.d(logTag, "getWord: empty selected word");
					return null;
				}
				
				bundle.putInt("START_OF_TYPED_SHORTCUT", startOfSelection);
				bundle.putInt("END_OF_TYPED_SHORTCUT", endOfSelection);
				bundle.putBoolean("IS_SELECTION", true);
				bundle.putString("TYPED_WORD", selectedWord);
			} catch (IndexOutOfBoundsException e) {
				return null;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
		
		return bundle;
	}
	
	public final ExpansionState getTextReplacement(Phrase phrase, String typedShortcut,
												   int start, int end,
												   int startOfSelection, CharSequence textOnField) {
		
		if (phrase == null) {
			throw new IllegalArgumentException("Null phrase argument");
		}
		
		ExpansionState state = new ExpansionState();
		// start process first tier replacement
		Bundle result = phraseParser.parsePhrase(phrase.phrase);
		int cursorAnchorPosition = result.getInt("CURSOR_ANCHOR_POSITION");
		String parsedPhrase = result.getString("PARSED_PHRASE");
		
		AppUtils.isAlwaysEnabled();
		
		parsedPhrase = replaceTaskerVariables(parsedPhrase);
		
		TextClassification classification = null;
		String clickActionMarker = "";
		
		if (AppUtils.isAtLeastOreo()) {
			classification = AppUtils.classifyText(context, parsedPhrase.trim());
			
			Log.d(logTag, String.format("getTextReplacement: phrase has %d entities",
				classification.getEntityCount()));
			
			// When the classifier offers a click action for the phrase, usePreviewOverlay is set,
			// which skips smart case in the non-within-word path.
			if (classification.getOnClickListener() != null) {
				clickActionMarker = "hy";
			}
			
			state.matchedClassification = classification;
		}
		
		boolean usePreviewOverlay = clickActionMarker.equals("hy");
		
		String triggerChar = "";
		// Throws if the shortcut is empty or only whitespace.
		String lastShortcutChar =
			String.valueOf(phrase.shortcut.trim().charAt(phrase.shortcut.trim().length() - 1));
		
		// For a shortcut ending in one of these marks, the trigger is taken only when exactly one
		// char was typed after it. Shortcut "addr." typed as "addr. " gives " ", and typed as
		// "addr." gives none. Other shortcuts always take the last typed char, even a letter.
		if (lastShortcutChar.equals(",") || lastShortcutChar.equals(".") || lastShortcutChar.equals(":") || lastShortcutChar.equals(";")) {
			if (typedShortcut.length() == phrase.shortcut.trim().length() + 1) {
				triggerChar = String.valueOf(typedShortcut.charAt(typedShortcut.length() - 1));
			}
		} else if (typedShortcut.length() > 0) //Otherwise;
		{
			triggerChar = String.valueOf(typedShortcut.charAt(typedShortcut.length() - 1));
		}
		
		// The trailing ? lets the empty string match, so having no trigger counts as true. "x"
		// gives false.
		boolean hasExpansionTriggerChars = triggerChar.matches("[\\s,.;:!?]?");
		
		boolean isMatchAtEnd = false;
		
		Log.d(logTag, String.format("getTextReplacement: startOfSeleciton is %d and textOnField.length() is %d", startOfSelection, textOnField.length()));
		
		if (startOfSelection == textOnField.length()) {
			// if so, a phrase will be matched at the end
			isMatchAtEnd = true;
		}
		
		SpannableStringBuilder spannable = new SpannableStringBuilder(textOnField);
		SpannableStringBuilder replacedText = null;
		
		// Re-adds the typed trigger after the phrase so it survives the replacement. Shortcut
		// "btw" typed as "btw," yields "by the way,". Within-word phrases never get it.
		if (hasExpansionTriggerChars && !lastShortcutChar.equals(triggerChar)
			&& !phrase.expands_within_word) {
			parsedPhrase = parsedPhrase + triggerChar;
		}
		
		if (phrase.expands_within_word) {
			// A shortcut that is not found is treated as starting at 0. The replaced slice is at
			// most the shortcut's length. Shortcut "xx" in typed "abxxcd" gives index 2 and "ab" +
			// phrase + "cd". String.replace swaps every occurrence of that slice in the word.
			int shortcutIndex = typedShortcut.indexOf(phrase.shortcut.trim());
			if (shortcutIndex < 0) {
				shortcutIndex = 0;
			}
			CharSequence charSequence = typedShortcut.subSequence(shortcutIndex, (typedShortcut.length()
				> phrase.shortcut.trim().length() ? phrase.shortcut.trim().length() : typedShortcut.length())
				+ shortcutIndex);
			// apply smart case only when the shortcut starts the typed word
			if (shortcutIndex == 0) {
				parsedPhrase = applySmartCase(phrase, typedShortcut, parsedPhrase);
			}

			charSequence = typedShortcut.replace(charSequence, parsedPhrase);
			replacedText = spannable.replace(start, end, charSequence);
			end = start + charSequence.length();
			// The anchor is counted from the phrase start, which now sits shortcutIndex chars into
			// the word. Anchor 3 at index 2 becomes 5.
			cursorAnchorPosition = cursorAnchorPosition != -1 ? cursorAnchorPosition + shortcutIndex : cursorAnchorPosition;
		} else {
			if (!usePreviewOverlay) {
				parsedPhrase = applySmartCase(phrase, typedShortcut, parsedPhrase);
			}
			// Add a space after or before replacement
			if (settings.addSpaceAfterExpansion) {
				// The space is appended after the trigger char and smart case, so "by the way,"
				// gains a space after the comma.
				parsedPhrase = parsedPhrase + " ";
			}
			replacedText = spannable.replace(start, end, parsedPhrase);
			// From here on, end marks the end of the inserted text, not of the replaced
			// range.
			end = start + parsedPhrase.length();
		}
		
		if (cursorAnchorPosition != -1) {
			state.hasCursorAnchor = true;
			state.cursorAnchorPosition = cursorAnchorPosition;
		} else {
			state.hasCursorAnchor = false;
		}
		
		state.replacementText = replacedText;
		state.startOfReplacementTarget = start;
		state.endOfReplacementTarget = end;
		state.processedPhrase = parsedPhrase;
		state.typedShortcut = typedShortcut;
		state.isMatchAtEnd = isMatchAtEnd;
		state.matchedPhrase = phrase;
		
		state.hasExpansionTriggerChars = hasExpansionTriggerChars;
		state.textOnField = textOnField;
		
		return state;
	}
	
	public final ExpansionState getTextReplacement(Phrase phrase, String typedShortcut,
												   PhraseListItem itemWithImage, int start, int end,
												   int startOfSelection, CharSequence textOnField) {
		
		if (itemWithImage == null) {
			throw new IllegalArgumentException("PhraseListItem can not be null");
		}
		
		ExpansionState state = new ExpansionState();
		Bundle result = phraseParser.parsePhrase(itemWithImage.item_content);
		int cursorAnchorPosition = result.getInt("CURSOR_ANCHOR_POSITION");
		String parsedPhrase = result.getString("PARSED_PHRASE");
		
		// Here the space is added before variables are replaced, unlike in the first overload.
		if (settings.addSpaceAfterExpansion) {
			// Add a space after or before replacement
			parsedPhrase = parsedPhrase + " ";
		}
		
		AppUtils.isAlwaysEnabled();
		
		parsedPhrase = replaceTaskerVariables(parsedPhrase);
		
		boolean isMatchAtEnd = false;
		
		Log.d(logTag, String.format("getTextReplacement: startOfSeleciton is %d and textOnField.length() is %d", startOfSelection, textOnField.length()));
		
		if (startOfSelection == textOnField.length()) {
			// if so, a phrase will be matched at the end
			isMatchAtEnd = true;
		}

		SpannableStringBuilder spannable = new SpannableStringBuilder(textOnField);
		SpannableStringBuilder replacedText = null;
		
		// When start and end are both 0, the content is inserted at startOfSelection
		// and the reported end stays 0.
		if (end == 0 && start == 0 && startOfSelection != -1) {
			replacedText = spannable.insert(startOfSelection, parsedPhrase);
		} else {
			replacedText = spannable.replace(start, end, parsedPhrase);
			end = start + parsedPhrase.length();
		}
		
		if (cursorAnchorPosition != -1) {
			state.hasCursorAnchor = true;
			state.cursorAnchorPosition = cursorAnchorPosition;
		} else {
			state.hasCursorAnchor = false;
		}
		
		state.replacementText = replacedText;
		state.startOfReplacementTarget = start;
		state.endOfReplacementTarget = end;
		state.typedShortcut = typedShortcut;
		state.isMatchAtEnd = isMatchAtEnd;
		state.matchedPhrase = phrase;
		
		// Always false for list items.
		state.hasExpansionTriggerChars = false;
		
		Log.d(logTag,
			String.format("getTextReplacement: endOfReplacementText = %d", end));
		return state;
	}
	
	public final ExpansionState getTextReplacement(String content, Phrase phrase, int start, int end,
												   int startOfSelection, CharSequence spanText, CharSequence hint) {
		
		if (phrase == null) {
			throw new IllegalArgumentException("PhraseListItem can not be null");
		}
		
		ExpansionState state = new ExpansionState();
		Bundle result = phraseParser.parsePhrase(content);
		int cursorAnchorPosition = result.getInt("CURSOR_ANCHOR_POSITION");
		String parsedPhrase = result.getString("PARSED_PHRASE");
		
		AppUtils.isAlwaysEnabled();
		
		parsedPhrase = replaceTaskerVariables(parsedPhrase);
		
		if (settings.addSpaceAfterExpansion) {
			// Add a space after or before replacement
			parsedPhrase = parsedPhrase + " ";
		}
		
		Log.d(logTag, String.format("getTextReplacement: startOfSelection is %d and start is %d and end is %d", startOfSelection, start, end));

		// Negative bounds are clamped to 0. If both were non-positive, this selects the insert
		// path below.
		if (start < 0) {
			start = 0;
		}
		
		if (end < 0) {
			end = 0;
		}
		
		SpannableStringBuilder spannableOld =
			spanText != null ? new SpannableStringBuilder(spanText) : new SpannableStringBuilder("");
		SpannableStringBuilder spannableNew = null;
		
		if (end <= 0 && start <= 0 && startOfSelection != -1) {
			spannableNew = spannableOld.insert(startOfSelection, parsedPhrase);
		} else {
			spannableNew = spannableOld.replace(start, end, parsedPhrase);
			end = start + parsedPhrase.length();
		}
		
		// insert and replace return the same builder, so hint is removed from the text that already
		// holds the phrase. hint must occur in that text: otherwise indexOf gives -1 and the replace
		// call throws.
		if (hint != null && !TextUtils.isEmpty(hint)) {
			int hintStart = spannableOld.toString().indexOf(hint.toString());
			spannableNew = spannableOld.replace(hintStart, hintStart + hint.length(), "");
		}
		
		if (cursorAnchorPosition != -1) {
			state.hasCursorAnchor = true;
			state.cursorAnchorPosition = cursorAnchorPosition;
		} else {
			state.hasCursorAnchor = false;
		}
		
		state.replacementText = spannableNew;
		state.startOfReplacementTarget = start;
		state.endOfReplacementTarget = end;
		state.matchedPhrase = phrase;
		
		state.hasExpansionTriggerChars = false;
		
		return state;
	}
	
	final Phrase findPhrase(String shortcut, boolean ignoreCase, boolean trim) {
		if (shortcutIds == null) return null;
		
		long id = -1;
		String lastChar = shortcut.length() > 0 ? String.valueOf(shortcut.charAt(shortcut.length() - 1)) : "";
		
		// A trailing space or one of , . ; : ! ? is dropped only if the full text has no match.
		// The inner call passes trim=false, so recursion stops after one level. "btw," is tried as
		// is, then as "btw".
		if (lastChar.matches("[\\s,.;:!?]?") && trim && findPhrase(shortcut, ignoreCase, false) == null) {
			if (shortcut.length() > 0) {
				shortcut = shortcut.substring(0, shortcut.length() - 1);
			}
		}

		shortcut = shortcut.trim();

		if (ignoreCase) {
			id = shortcutIds.get(shortcut.toLowerCase()) != null
				? shortcutIds.get(shortcut.toLowerCase()).longValue() : id;
		} else {
			// The map's keys are lowercase; the exact case is checked on the phrase found below.
			id = shortcutIds.get(shortcut.toLowerCase()) != null ? shortcutIds.get(shortcut.toLowerCase()).longValue() : id;
		}
		
		Log.d(logTag, String.format("isShortcut: has %s in map: %b, with the id of %d", shortcut,
			shortcutIds.containsKey(shortcut), id));
		// id stays -1 when the map has no entry.
		Phrase result = phraseDao.getPhraseById(id);
		
		if (result == null) {
			// In this fallback, the first key in map order that is contained in the lowercased
			// shortcut wins, but only if its phrase expands within a word.
			for (String key : shortcutIds.keySet()) {
				shortcut = shortcut.toLowerCase();
				if (shortcut.contains(key.toLowerCase())) {
					Log.d(logTag, String.format("isShortcut: %s contains %s", shortcut, key.toLowerCase()));
					result = phraseDao.getPhraseById(shortcutIds.get(key));
					
					// only a phrase that expands within a word matches a part of the shortcut
					if (result.expands_within_word) {
						return result;
					}
				}
			}
			result = null;
		} else {
			// Case-insensitive hits are returned as is. Otherwise the stored shortcut, trimmed,
			// must equal the typed one exactly.
			if (ignoreCase) {
				return result;
			} else if (result.shortcut.trim().equals(shortcut)) {
				// The shortcut and the phrase found are equal
				return result;
			} else {
				result = null;
			}
		}
		return result;
	}
	
}
