package com.syvotec.linx.util.emoji;

import android.content.Context;
import android.text.TextUtils;

import com.syvotec.linx.R;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class loads the list of emojis for the Emoji Selectors
 */
public class EmojioneUtils {

    /**
     * Returns all Emojis
     */
    public static LinkedHashMap<String, Integer> getEmojiShortnameResourceIdMap(final Context context, EmojiSize emojiSize) {
        LinkedHashMap<String, Integer> emojioneAllShortnameResourceIdMap = new LinkedHashMap<>();
        EmojiCategory[] emojiCategories = EmojiCategory.values();
        for (EmojiCategory currentEmoji : emojiCategories) {
            // Categories are added in enum declaration order. If a shortname repeats, the later
            // drawable wins, but the key keeps its first position in the LinkedHashMap.
            emojioneAllShortnameResourceIdMap.putAll(EmojioneUtils.getEmojiCategory(currentEmoji, emojiSize));
        }

        // Translated and custom shortnames are added only for SMALL. They come after the category
        // entries, so a custom shortname that matches a stock one replaces its drawable.
        if (emojiSize == EmojiSize.SMALL) {
            emojioneAllShortnameResourceIdMap.putAll(getAllMiscEmojiShortnameResourceIdMap(context, emojiSize, emojioneAllShortnameResourceIdMap));
        }

        return emojioneAllShortnameResourceIdMap;
    }

    /**
     * Get All Misc Emojis [Translated and Others]
     */
    public static HashMap<String, Integer> getAllMiscEmojiShortnameResourceIdMap(final Context context, final EmojiSize emojiSize, LinkedHashMap<String, Integer> originalEmojis) {
        LinkedHashMap<String, Integer> emojiMiscShortnameResourceIdMap = new LinkedHashMap<>();
        // Translation keys are resolved against originalEmojis, so the category entries must
        // already be loaded when this runs.
        HashMap<String, Integer> translatedEmoji = getTranslatedEmojiShortnameResourceIdMap("", originalEmojis);
        emojiMiscShortnameResourceIdMap.putAll(translatedEmoji);
        // Added after the translations, so a custom shortname that matches a translated key keeps
        // the custom drawable.
        emojiMiscShortnameResourceIdMap.putAll(getOtherEmojiShortnameResourceIdMap(emojiSize));
        return emojiMiscShortnameResourceIdMap;
    }


    /**
     * Returns the Other Custom Emojis
     */
    private static HashMap<String, Integer> getOtherEmojiShortnameResourceIdMap(EmojiSize emojiSize) {
        final int lylasNormalDrawable = R.drawable.emo_1f46d;
        final int filipinoNormalDrawable = R.drawable.emo_1f1f5_1f1ed;
        final int sigeNormalDrawable = R.drawable.emo_1f197;
        LinkedHashMap<String, Integer> emojiOtherShortnameResourceIdMap = new LinkedHashMap<>();

        String EMOJI_SUFFIX;

        // NORMAL selects the full-size drawables; every other size selects the "_small" ones.
        switch (emojiSize) {
            case SMALL:
                EMOJI_SUFFIX = "_small";
                break;
            case NORMAL:
                EMOJI_SUFFIX = "";
                break;
            default:
                EMOJI_SUFFIX = "_small";
                break;
        }

        emojiOtherShortnameResourceIdMap.put(":2nite:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f309 : R.drawable.emo_1f309_small);
        emojiOtherShortnameResourceIdMap.put(":brb:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_25c0 : R.drawable.emo_25c0_small);
        emojiOtherShortnameResourceIdMap.put(":b4n:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f44b : R.drawable.emo_1f44b_small);
        emojiOtherShortnameResourceIdMap.put(":bff:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f46d : R.drawable.emo_1f46d_small);
        emojiOtherShortnameResourceIdMap.put(":gr8:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f64b : R.drawable.emo_1f64b_small);
        emojiOtherShortnameResourceIdMap.put(":ily:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_2764 : R.drawable.emo_2764_small);
        emojiOtherShortnameResourceIdMap.put(":love:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_2764 : R.drawable.emo_2764_small);
        emojiOtherShortnameResourceIdMap.put(":sex:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f48f : R.drawable.emo_1f48f_small);
        emojiOtherShortnameResourceIdMap.put(":lol:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f606 : R.drawable.emo_1f606_small);

        // The local ints hold the same full-size drawables as the literal branches above.
        emojiOtherShortnameResourceIdMap.put(":lylas:", !EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f46d_small : lylasNormalDrawable);
        emojiOtherShortnameResourceIdMap.put(":yes:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f197 : R.drawable.emo_1f197_small);
        emojiOtherShortnameResourceIdMap.put(":sige:", !EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f197_small : sigeNormalDrawable);
        emojiOtherShortnameResourceIdMap.put(":pinoy:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f1f5_1f1ed : R.drawable.emo_1f1f5_1f1ed_small);
        emojiOtherShortnameResourceIdMap.put(":filipino:", !EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f1f5_1f1ed_small : filipinoNormalDrawable);
        emojiOtherShortnameResourceIdMap.put(":shit:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f4a9 : R.drawable.emo_1f4a9_small);
        emojiOtherShortnameResourceIdMap.put(":swak:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f618 : R.drawable.emo_1f618_small);
        emojiOtherShortnameResourceIdMap.put(":hinde:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_274c : R.drawable.emo_274c_small);
        emojiOtherShortnameResourceIdMap.put(":xoxo:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f48b : R.drawable.emo_1f48b_small);

        return emojiOtherShortnameResourceIdMap;
    }

    /**
     * Get EmojiTranslation List Map that needs to be translated from JSON File
     */
    private final static HashMap<String, List<String>> getEmojiTranslationListMap() {

        HashMap<String, List<String>> emojiTranslationListShortnamesResourceIdMap = new HashMap<>();

        InputStream is = null;
        try {
            is = CoreApplication.getContext().getAssets().open("EmojiSuggestions.json");

            //Read the asset into a buffer
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);

            //Byte buffer into a String
            String jsonStr = new String(buffer, "UTF-8");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONArray jsonRootArr = new JSONArray(jsonStr);
                    int jsonArrSize = jsonRootArr.length();
                    for (int i = 0; i < jsonArrSize; i++) {
                        JSONObject emojiItem = jsonRootArr.getJSONObject(i);
                        if (emojiItem != null) {
                            EmojiTranslation emojiTranslation = new EmojiTranslation();
                            // A missing "emoji_key", "translations", "language" or "words" field
                            // throws JSONException and stops the parse; items read before it stay
                            // in the map.
                            emojiTranslation.emojiKey = emojiItem.getString("emoji_key");

                            ArrayList<EmojiTranslationData> emojiTranslationDataList = new ArrayList<>();
                            JSONArray emojiTranslationJsonArr = emojiItem.getJSONArray("translations");
                            if (emojiTranslationJsonArr != null) {
                                ArrayList<String> bulkWords = new ArrayList<>();
                                int emojiTranslationArrSize = emojiTranslationJsonArr.length();
                                for (int j = 0; j < emojiTranslationArrSize; j++) {
                                    JSONObject emojiTranslationItem = emojiTranslationJsonArr.getJSONObject(j);
                                    if (emojiTranslationItem != null) {
                                        EmojiTranslationData emojiTranslationData = new EmojiTranslationData();
                                        emojiTranslationData.language = emojiTranslationItem.getString("language");

                                        //Get the Words from the String
                                        String wordsStr = emojiTranslationItem.getString("words");
                                        if (!TextUtils.isEmpty(wordsStr)) {
                                            // Splits on commas, e.g. "happy, glad,,joy" gives
                                            // happy, glad and joy. The emptiness check runs before
                                            // trimming.
                                            String[] wordsArr = wordsStr.split("\\,");
                                            if (wordsArr != null && wordsArr.length > 0) {
                                                if (emojiTranslationData.words == null) {
                                                    emojiTranslationData.words = new ArrayList<String>();
                                                }
                                                for (String word : wordsArr) {
                                                    if (!TextUtils.isEmpty(word)) {
                                                        emojiTranslationData.words.add(word.trim());
                                                    }
                                                }
                                                // Words from every language of one emoji_key are
                                                // merged into one list; the language itself is kept
                                                // only in EmojiTranslationData.
                                                bulkWords.addAll(emojiTranslationData.words);
                                            }
                                        }

                                        //Get all Translation Datas
                                        emojiTranslationDataList.add(emojiTranslationData);
                                    }
                                }
                                // A later item with the same emoji_key replaces the earlier word
                                // list.
                                emojiTranslationListShortnamesResourceIdMap.put(emojiTranslation.emojiKey, bulkWords);
                            }
                            emojiTranslation.translations = new ArrayList<>(emojiTranslationDataList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            // If the asset cannot be opened or read, the map is returned empty.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Never null; it may be empty or partial.
        return emojiTranslationListShortnamesResourceIdMap;
    }

    private static final HashMap<String, Integer> getTranslatedEmojiShortnameResourceIdMap(String language, LinkedHashMap<String, Integer> originalEmojis) {
        HashMap<String, Integer> emojiTranslationShortnameResourceIdMap = new HashMap<>();

        // The JSON asset is opened and parsed again on every call.
        HashMap<String, List<String>> emojiTranslationListMap = getEmojiTranslationListMap();
        if (emojiTranslationListMap != null) {
            Set<Map.Entry<String, List<String>>> entrySet = emojiTranslationListMap.entrySet();
            if (entrySet != null) {
                // HashMap iteration order is unspecified, so when two emoji_keys share a word,
                // either one may end up with the "-1" suffix.
                Iterator<Map.Entry<String, List<String>>> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    String key = entry.getKey();
                    List<String> values = entry.getValue();
                    if (values != null && !values.isEmpty()) {
                        for (String value : values) {
                            //Words are skipped when the language is Tagalog
                            switch (language.toLowerCase(Locale.getDefault())) {
                                case "english":
                                    break;
                                case "tagalog":
                                    // This continue applies to the enclosing for loop, so a
                                    // "tagalog" language (in any case) skips every word and the
                                    // result is empty.
                                    continue;
                                default:
                                    break;
                            }

                            // Null when the JSON emoji_key is not a key of originalEmojis; the
                            // entry is still stored with a null drawable.
                            Integer drawable = originalEmojis.get(key);
                            // Words are lowercased with the default locale and spaces become
                            // underscores, e.g. "Thumbs Up" gives ":thumbs_up:".
                            String newKey = ":" + value.toLowerCase(Locale.getDefault()).replace(" ", "_") + ":";
                            Logger.d("emoji-add", newKey + " === Contains Already: " + (emojiTranslationShortnameResourceIdMap.containsKey(newKey) || originalEmojis.containsKey(newKey)));

                            // A word is checked against both maps, so a translated key never
                            // replaces a stock shortname or a word added earlier.
                            if (emojiTranslationShortnameResourceIdMap.containsKey(newKey) || originalEmojis.containsKey(newKey)) {
                                int duplicateWordCounter = 0;
                                String editedNewKey;
                                do {
                                    // Builds the next candidate by inserting "-n" before the
                                    // closing colon, e.g. ":happy:" becomes ":happy-1:", then
                                    // ":happy-2:" if that is also taken. The counter rises on
                                    // every pass and both maps are finite, so the loop ends.
                                    editedNewKey = newKey.substring(0, newKey.length() - 1) + "-" + (++duplicateWordCounter) + ":";
                                } while (emojiTranslationShortnameResourceIdMap.containsKey(editedNewKey) || originalEmojis.containsKey(editedNewKey));
                                newKey = editedNewKey;
                            }

                            emojiTranslationShortnameResourceIdMap.put(newKey, drawable);
                            Logger.d("emoji-add", "Adding New Key: " + value + " With Value: " + newKey + " With drawable: " + drawable);
                        }
                    }
                }
            }
        }
        return emojiTranslationShortnameResourceIdMap;
    }


    public enum EmojiSize {
        SMALL, NORMAL
    }

    public enum EmojiCategory {
        EMOTIONS_AND_PEOPLE,
        NATURE_AND_ANIMALS,
        RANDOM_OBJECTS,
        OTHER_SYMBOLS,
        TRAVEL_AND_PLACES;
    }

}
