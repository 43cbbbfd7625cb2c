/*
 * Holds one language and its words; the list starts empty rather than null, and the delimiter is a
 * regex for a comma.
 */
package com.syvotec.linx.util.emoji;

import java.util.ArrayList;
import java.util.List;

public class EmojiTranslationData
{	
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_WORDS = "words";
	public static final String KEY_WORDS_DELIMITER = "\\,";
	
	public String language;
	
	public List<String> words = new ArrayList<String>();
	
}
