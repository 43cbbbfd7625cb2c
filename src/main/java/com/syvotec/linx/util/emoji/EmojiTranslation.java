/*
 * Gson-mapped entry that pairs the emoji key, read from the JSON field "emoji_key", with its
 * per-language word lists.
 */
package com.syvotec.linx.util.emoji;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmojiTranslation 
{
	public static final String KEY_EMOJI = "emoji_key";
	public static final String KEY_TRANSLATIONS = "translations";
	
	@SerializedName(KEY_EMOJI)
	public String emojiKey;
	
	public List<EmojiTranslationData> translations;
}
