/*
 * Builds lookup tables from emoji shortnames to drawable resource ids in a small and a normal
 * size, plus a sorted per-letter index of shortnames for prefix search. All of these are static
 * and shared by the static helpers. instantiate must run before getSmiledText, removeSmiledText,
 * isValidForEmojiSearch or getEmojiCandidates, because only the private constructor fills those
 * tables. getSmiledText overlays images on ":name:" tokens that match a map key. removeSmiledText
 * deletes key text from a string, and getEmojiCandidates turns a typed prefix back into
 * colon-wrapped shortnames with repeated images dropped.
 */
package com.syvotec.linx.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.syvotec.linx.util.emoji.EmojioneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter
{
	private static TextFormatter instance;
	private static boolean isEnabled = false;
	private static Context context;
	/**
	 * Matches a colon, word characters, an optional hyphen with one to three digits, and a closing
	 * colon, such as ":smile:" or ":smile-12:".
	 */
	private static final String EMOJI_PATTERN = ":(\\w+)(-[0-9]{1,3})?:";
	/**
	 * Length of the longest shortname after normalising; it stays 0 until the constructor runs,
	 * and isValidForEmojiSearch then rejects every word.
	 */
	public static int MAX_LENGTH_EMOJI_SHORTNAME = 0;

	public static LinkedHashMap<String, Integer> emojiSmallShortnameResIdMap;
	public static LinkedHashMap<String, Integer> emojiNormalShortnameResIdMap;
	public static LinkedHashMap<String, Integer> emojiMiscNormalShortnameResIdMap;
	/**
	 * Only the keys 'a' to 'z' exist, so shortnames starting with a digit or another character are
	 * never indexed.
	 */
	public static TreeMap<Character, Set<String>> emojiShortnamesTreeMap;

	/**
	 * The context is stored on every call, but the maps are built only on the first call, using
	 * the context passed at that time.
	 */
	public static final TextFormatter instantiate(Context context)
	{
		TextFormatter.context = context;
		if (instance == null)
		{
			instance = new TextFormatter();
		}
		return instance;
	}

	private TextFormatter()
	{
		emojiSmallShortnameResIdMap = new LinkedHashMap<String, Integer>(EmojioneUtils.getEmojiShortnameResourceIdMap(context, EmojioneUtils.EmojiSize.SMALL));
		emojiNormalShortnameResIdMap = new LinkedHashMap<String, Integer>(EmojioneUtils.getEmojiShortnameResourceIdMap(context, EmojioneUtils.EmojiSize.NORMAL));
		// The normal map is passed in, so it must be built before this line.
		emojiMiscNormalShortnameResIdMap = new LinkedHashMap<String, Integer>(EmojioneUtils.getAllMiscEmojiShortnameResourceIdMap(context, EmojioneUtils.EmojiSize.NORMAL, emojiNormalShortnameResIdMap));
		emojiShortnamesTreeMap = new TreeMap<Character, Set<String>>();
		// An empty set is created for each lowercase letter, so the containsKey check below only
		// accepts keys starting with one of these letters.
		for (char i = 'a'; i <= 'z'; i++)
		{
			emojiShortnamesTreeMap.put(i, new TreeSet<String>());
		}

		Set<String> entrySet = TextFormatter.emojiSmallShortnameResIdMap.keySet();
		for (String key : entrySet)
		{
			// Normalises a key, for example ":thumbs_up:" becomes "thumbs up", which is the form
			// getEmojiCandidates searches.
			key = key.replace("_", " ");
			key = key.replace(":", "");
			key = key.trim();
			if (key.length() == 0)
				continue;
			char c = key.charAt(0);
			if (emojiShortnamesTreeMap.containsKey(c))
			{
				TreeSet<String> valueTreeSet = (TreeSet<String>)emojiShortnamesTreeMap.get(c);
				if (valueTreeSet != null)
					valueTreeSet.add(key);
			}
			// The maximum counts every non-empty key, including keys the letter index skipped.
			if (key.length() > MAX_LENGTH_EMOJI_SHORTNAME)
			{
				MAX_LENGTH_EMOJI_SHORTNAME = key.length();
			}
			
		}
		isEnabled = true;
	}
	
	public static boolean isEnabled()
	{
		return isEnabled;
	}

	public static Spannable getSmiledText(Context context, String text, int offsetPixels, int fontSizeSpPixel, String tagForLog, EmojioneUtils.EmojiSize emojiSize)
	{
		Spannable spannablePreviewText = null;
		// A null text returns null rather than an empty span.
		if (text != null)
		{
			Logger.d("find", "Text: " + text + " Size: " + emojiSize);
			spannablePreviewText = new SpannableStringBuilder(text);
			Pattern r = Pattern.compile(EMOJI_PATTERN);
			Matcher m = r.matcher(text);
			int i = 0;
			ArrayList<Integer[]> emojiShortnameStartAndEndIndicesList = new ArrayList<Integer[]>();
			// All matches are collected before any span is set; spans do not change the text, so
			// the stored indices stay valid.
			while (m.find())
			{
				Logger.d("find #" + i, "Start: " + m.start() + " End: " + m.end());
				emojiShortnameStartAndEndIndicesList.add(new Integer[] {m.start(), m.end()});
				i++;
			}

			HashMap<String, Integer> emojiSprite = null;
			// Any size other than NORMAL uses the small map; a null emojiSize throws at the
			// switch.
			switch(emojiSize)
			{
				case NORMAL:
					emojiSprite = TextFormatter.emojiNormalShortnameResIdMap;
					break;
				default:
					emojiSprite = TextFormatter.emojiSmallShortnameResIdMap;
					break;
			}

			for (Integer[] indices : emojiShortnameStartAndEndIndicesList)
			{
				String emojiText = text.substring(indices[0], indices[1]);
				Logger.d("find", "Emoji String: " + emojiText);
				String shortname = emojiText;
				// The lookup uses the whole match, colons included, so only tokens whose exact
				// text is a key get an image; others stay as plain text.
				Integer emojiResId = emojiSprite.get(shortname);
				if (emojiResId != null)
				{
					ImageSpan is = new ImageSpan(context, emojiResId);
					// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the image span.
					spannablePreviewText.setSpan(is, indices[0], indices[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spannablePreviewText;
	}

	public static String removeSmiledText(Context context, String text, int offsetPixels, int fontSizeSpPixel)
	{
		String noSmileyTemp = "";
		SpannableStringBuilder result = new SpannableStringBuilder(text);
		// There is no increment here: after a deletion, the following text moves to the same index
		// and is checked again. For example, with keys ":x:" and ":y:", "a:x::y:" becomes "a:y:"
		// and then "a". Each position tries keys in map order, and the first key that matches
		// wins.
		for (int index = 0; index < result.length();)
		{
			boolean replacedSmiley = false;
			for (Map.Entry<String, Integer> entry : emojiSmallShortnameResIdMap.entrySet())
			{
				int length = entry.getKey().length();
				if (index + length <= result.length())
				{
					CharSequence subSequence = result.subSequence(index, index + length);
					String subSequence1 = subSequence.toString();
					if (subSequence1.equals(entry.getKey()))
					{
						// the following text moves to index, so it is checked again there
						result.delete(index, index + length);

						replacedSmiley = true;
						break;
					}
				}
			}
			if (!replacedSmiley)
			{
				index++;
			}
		}
		noSmileyTemp = result.toString();
		return noSmileyTemp;
	}

	/**
	 * Accepts only words of at least 3 characters, strictly shorter than the longest shortname,
	 * and made only of letters, digits and spaces. For example, "smi" passes, while "sm" and "sm!"
	 * fail.
	 */
	public static boolean isValidForEmojiSearch(String currentWord)
	{
		boolean isValid = false;
		if (currentWord != null)
		{
			int currentWordTextLength = currentWord.length();
			Logger.d("currentword", currentWord);
			Pattern lastIndexOfRegex = Pattern.compile("[^a-zA-Z0-9 ]", Pattern.CASE_INSENSITIVE);
			boolean currentWordHasSpecialChar = lastIndexOfRegex.matcher(currentWord).find();
			isValid = (currentWordTextLength >= 3 && currentWordTextLength < MAX_LENGTH_EMOJI_SHORTNAME && !currentWordHasSpecialChar);
		}
		return isValid;
	}

	/**
	 * currentWord must be non-empty or charAt(0) throws; an uppercase or non-letter first
	 * character finds no set and returns an empty list.
	 */
	public static ArrayList<String> getEmojiCandidates(String currentWord)
	{

		long timeIn = System.nanoTime();

		ArrayList<String> emojiCandidatesList = new ArrayList<String>();

		String candidates = "";
		TreeSet<String> candidateTreeSet = (TreeSet<String>)emojiShortnamesTreeMap.get(currentWord.charAt(0));
		if (candidateTreeSet != null)
		{
			// The range runs from the prefix inclusive up to the prefix plus the highest char
			// exclusive, which gives every stored name starting with the prefix in sorted order.
			// Spaces are then turned back into underscores, so "thumbs up" becomes ":thumbs_up:".
			Set<String> tempCandidatesSet = candidateTreeSet.subSet(currentWord, currentWord + Character.MAX_VALUE);
			if (tempCandidatesSet != null)
			{
				for (String candidate : tempCandidatesSet)
				{
					candidate = ":" + candidate.replace(" ", "_") + ":";
					emojiCandidatesList.add(candidate);
				}
			}
		}

		/**
		 * weeding out duplicate emojis 
		 */
		ArrayList<Integer> duplicateIndices = new ArrayList<Integer>();
		// add returns false for an id already seen, so the first candidate for each image is kept
		// and later ones are marked; candidates with no key all share the null id.
		LinkedHashSet<Integer> resIds = new LinkedHashSet<Integer>();
		int i = 0;
		for (String candidate : emojiCandidatesList)
		{
			Integer resId = emojiSmallShortnameResIdMap.get(candidate);
			/**
			 * if adding id to set fails, add index to duplicateIndices list
			 */
			if (!resIds.add(resId))
			{
				duplicateIndices.add(i);
			}
			i++;
		}
		resIds.clear();

		// Indices are removed from highest to lowest so earlier removals do not shift positions
		// still to be removed; the int loop variable selects remove(int index), not
		// remove(Object).
		Collections.sort(duplicateIndices, Collections.reverseOrder());
		for (int index : duplicateIndices)
			emojiCandidatesList.remove(index);

		// The joined string is used only for the log line.
		for (String candidate : emojiCandidatesList)
			candidates += candidate + ",";
		long timeOut = System.nanoTime();
		long timeElapsed = timeOut - timeIn;
		double seconds = timeElapsed / 1000000000.0;
		Logger.d("emoji", "Candidates: " + candidates + " TimeElapsed: " + seconds + "s");

		return emojiCandidatesList;
	}
}
