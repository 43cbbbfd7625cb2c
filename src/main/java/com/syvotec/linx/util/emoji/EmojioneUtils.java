/*
 * Builds maps from colon-wrapped shortnames to drawable resource ids for an emoji picker.
 * getEmojiCategory fills one insertion-ordered map per category, and for each entry it picks
 * either the plain drawable or its _small twin according to the requested size.
 * getEmojiShortnameResourceIdMap merges the five category maps in enum order. Only for SMALL does
 * it then add extra shortnames: words read from the EmojiSuggestions.json asset, turned into new
 * keys that point at existing drawables, plus a fixed list of aliases. No state is kept between
 * calls, so every top-level call rebuilds every table and re-parses the asset.
 */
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
 * Static lookup tables from shortname to drawable id, one per category and size. Nothing is
 * cached: every call to getEmojiCategory rebuilds its table from scratch.
 * <p>
 * This class loads the list of emojis for the Emoji Selectors
 */
public class EmojioneUtils {

    /**
     * The suffix strings are only ever compared, never appended to anything. Each put holds both
     * R.drawable constants already, and the equality test against EMOJI_SUFFIX_NONE picks one of
     * them. So the value of this constant matters only in that it differs from EMOJI_SUFFIX_NONE.
     * Renaming the _small drawables would mean editing every put, not this string. Any size mapped
     * to this suffix gets the _small ids.
     */
    private static final String EMOJI_SUFFIX_SMALL = "_small";
    /**
     * This is the marker for NORMAL size. Every put in getEmojiCategory asks whether the chosen
     * suffix equals this constant: true picks the unsuffixed drawable, and false picks the _small
     * one. This constant and EMOJI_SUFFIX_SMALL must stay unequal, or both sizes would resolve to
     * the same drawables.
     */
    private static final String EMOJI_SUFFIX_NONE = "";

    /**
     * This field is public, static and not final, so any caller can reassign the folder name at
     * run time, and every later reader sees the new value for the whole process. Nothing in this
     * class gives it a different value.
     */
    public static String EMOJIONE_ROOT_DIR = "emojione";

    /**
     * There are two sizes. Only SMALL makes getEmojiShortnameResourceIdMap append the translated
     * and alias shortnames, so a NORMAL map holds category entries only. Passing null as the size
     * throws NullPointerException at the switch in both getEmojiCategory and
     * getOtherEmojiShortnameResourceIdMap, before any map is filled.
     */
    public enum EmojiSize {SMALL, NORMAL}

    /**
     * values() returns these constants in declaration order, and getEmojiShortnameResourceIdMap
     * merges the category maps in that order. That makes this order both the display order of the
     * merged map and the override order for keys shared by two categories. For example, ":cl:" and
     * ":sa:" appear in both OTHER_SYMBOLS and TRAVEL_AND_PLACES, and the TRAVEL_AND_PLACES
     * drawable wins because that category comes last.
     */
    public enum EmojiCategory {EMOTIONS_AND_PEOPLE, NATURE_AND_ANIMALS, RANDOM_OBJECTS, OTHER_SYMBOLS, TRAVEL_AND_PLACES}

    /**
     * Each call allocates and returns a new map owned by the caller, so mutating the result does
     * not affect later calls. The put counts per category are: EMOTIONS_AND_PEOPLE 99,
     * NATURE_AND_ANIMALS 111, RANDOM_OBJECTS 170, OTHER_SYMBOLS 387 and TRAVEL_AND_PLACES 286. A
     * null category throws NullPointerException at the second switch, after the size has been
     * resolved. Both drawable variants of every entry must exist as resources, or the class does
     * not compile.
     */
    public static LinkedHashMap<String, Integer> getEmojiCategory(EmojiCategory category, EmojiSize size) {
        // LinkedHashMap is what makes the picker order equal the order of the put lines below. A
        // repeated put on an existing key would keep that key's first position but replace its
        // drawable. Moving a line therefore moves the emoji in the grid, while duplicating a key
        // silently changes which drawable the earlier slot shows.
        LinkedHashMap<String, Integer> emojiCategoryItems = new LinkedHashMap<String, Integer>();
        // This local is named like a constant but is a plain local. Every path of the switch below
        // assigns it exactly once, so the compiler accepts its use in the puts without an
        // initializer.
        String EMOJI_SUFFIX;

        // Switching on a null enum reference throws NullPointerException, so the size is
        // effectively a required argument. The NORMAL branch is the only one that yields the empty
        // suffix.
        switch (size) {
            case SMALL:
                EMOJI_SUFFIX = EMOJI_SUFFIX_SMALL;
                break;
            case NORMAL:
                EMOJI_SUFFIX = EMOJI_SUFFIX_NONE;
                break;
            // No constant reaches this branch today because both constants have their own case. If
            // a new EmojiSize constant were added, it would land here and receive the _small
            // drawables. That follows because only an exact match with EMOJI_SUFFIX_NONE selects
            // the plain ids.
            default:
                EMOJI_SUFFIX = EMOJI_SUFFIX_SMALL;
                break;
        }

        // This switch has no default branch. An EmojiCategory constant added without a matching
        // case would return an empty map instead of failing, and getEmojiShortnameResourceIdMap
        // would merge nothing for it.
        switch (category) {
            // The picker shows this category in exactly this order. ":smile:" is at index 0 of
            // this category's map and ":couple_with_heart:" is the 99th and last entry.
            case EMOTIONS_AND_PEOPLE:
                // Here is a worked trace of the pattern every put in the file follows. With size
                // NORMAL the suffix is "", equals returns true, and ":smile:" maps to
                // R.drawable.emo_1f604. With size SMALL the suffix is "_small", equals returns
                // false, and the same key maps to R.drawable.emo_1f604_small. The key is identical
                // for both sizes, and only the resource id differs.
                emojiCategoryItems.put(":smile:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f604 : R.drawable.emo_1f604_small);
                emojiCategoryItems.put(":grinning:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f600 : R.drawable.emo_1f600_small);
                emojiCategoryItems.put(":grin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f601 : R.drawable.emo_1f601_small);
                emojiCategoryItems.put(":joy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f602 : R.drawable.emo_1f602_small);
                emojiCategoryItems.put(":smiley:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f603 : R.drawable.emo_1f603_small);
                emojiCategoryItems.put(":sweat_smile:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f605 : R.drawable.emo_1f605_small);
                // The same drawable pair is reused by the ":lol:" alias in
                // getOtherEmojiShortnameResourceIdMap, which has its own copy of the resource ids.
                // Changing the drawable here leaves ":lol:" on the old image in SMALL maps.
                emojiCategoryItems.put(":laughing:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f606 : R.drawable.emo_1f606_small);
                emojiCategoryItems.put(":innocent:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f607 : R.drawable.emo_1f607_small);
                emojiCategoryItems.put(":smiling_imp:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f608 : R.drawable.emo_1f608_small);
                emojiCategoryItems.put(":wink:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f609 : R.drawable.emo_1f609_small);
                emojiCategoryItems.put(":blush:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f60a : R.drawable.emo_1f60a_small);
                emojiCategoryItems.put(":yum:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f60b : R.drawable.emo_1f60b_small);
                emojiCategoryItems.put(":relieved:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f60c : R.drawable.emo_1f60c_small);
                emojiCategoryItems.put(":heart_eyes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f60d : R.drawable.emo_1f60d_small);
                emojiCategoryItems.put(":sunglasses:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f60e : R.drawable.emo_1f60e_small);
                emojiCategoryItems.put(":smirk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f60f : R.drawable.emo_1f60f_small);
                emojiCategoryItems.put(":neutral_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f610 : R.drawable.emo_1f610_small);
                emojiCategoryItems.put(":expressionless:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f611 : R.drawable.emo_1f611_small);
                emojiCategoryItems.put(":unamused:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f612 : R.drawable.emo_1f612_small);
                emojiCategoryItems.put(":sweat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f613 : R.drawable.emo_1f613_small);
                emojiCategoryItems.put(":pensive:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f614 : R.drawable.emo_1f614_small);
                emojiCategoryItems.put(":confused:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f615 : R.drawable.emo_1f615_small);
                emojiCategoryItems.put(":confounded:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f616 : R.drawable.emo_1f616_small);
                emojiCategoryItems.put(":kissing:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f617 : R.drawable.emo_1f617_small);
                // ":swak:" in getOtherEmojiShortnameResourceIdMap names the same emo_1f618 pair.
                // The two keys are separate entries, so each must be edited on its own if that
                // image changes.
                emojiCategoryItems.put(":kissing_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f618 : R.drawable.emo_1f618_small);
                emojiCategoryItems.put(":kissing_smiling_eyes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f619 : R.drawable.emo_1f619_small);
                emojiCategoryItems.put(":kissing_closed_eyes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f61a : R.drawable.emo_1f61a_small);
                emojiCategoryItems.put(":stuck_out_tongue:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f61b : R.drawable.emo_1f61b_small);
                emojiCategoryItems.put(":stuck_out_tongue_winking_eye:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f61c : R.drawable.emo_1f61c_small);
                emojiCategoryItems.put(":stuck_out_tongue_closed_eyes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f61d : R.drawable.emo_1f61d_small);
                emojiCategoryItems.put(":disappointed:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f61e : R.drawable.emo_1f61e_small);
                emojiCategoryItems.put(":worried:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f61f : R.drawable.emo_1f61f_small);
                emojiCategoryItems.put(":angry:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f620 : R.drawable.emo_1f620_small);
                emojiCategoryItems.put(":rage:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f621 : R.drawable.emo_1f621_small);
                emojiCategoryItems.put(":cry:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f622 : R.drawable.emo_1f622_small);
                emojiCategoryItems.put(":persevere:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f623 : R.drawable.emo_1f623_small);
                emojiCategoryItems.put(":triumph:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f624 : R.drawable.emo_1f624_small);
                emojiCategoryItems.put(":disappointed_relieved:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f625 : R.drawable.emo_1f625_small);
                emojiCategoryItems.put(":frowning:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f626 : R.drawable.emo_1f626_small);
                emojiCategoryItems.put(":anguished:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f627 : R.drawable.emo_1f627_small);
                emojiCategoryItems.put(":fearful:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f628 : R.drawable.emo_1f628_small);
                emojiCategoryItems.put(":weary:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f629 : R.drawable.emo_1f629_small);
                emojiCategoryItems.put(":sleepy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f62a : R.drawable.emo_1f62a_small);
                emojiCategoryItems.put(":tired_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f62b : R.drawable.emo_1f62b_small);
                emojiCategoryItems.put(":grimacing:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f62c : R.drawable.emo_1f62c_small);
                emojiCategoryItems.put(":sob:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f62d : R.drawable.emo_1f62d_small);
                emojiCategoryItems.put(":open_mouth:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f62e : R.drawable.emo_1f62e_small);
                emojiCategoryItems.put(":hushed:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f62f : R.drawable.emo_1f62f_small);
                emojiCategoryItems.put(":cold_sweat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f630 : R.drawable.emo_1f630_small);
                emojiCategoryItems.put(":scream:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f631 : R.drawable.emo_1f631_small);
                emojiCategoryItems.put(":astonished:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f632 : R.drawable.emo_1f632_small);
                emojiCategoryItems.put(":flushed:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f633 : R.drawable.emo_1f633_small);
                emojiCategoryItems.put(":sleeping:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f634 : R.drawable.emo_1f634_small);
                emojiCategoryItems.put(":dizzy_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f635 : R.drawable.emo_1f635_small);
                emojiCategoryItems.put(":no_mouth:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f636 : R.drawable.emo_1f636_small);
                emojiCategoryItems.put(":mask:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f637 : R.drawable.emo_1f637_small);
                // The drawable names in this block are not consecutive, because the list follows
                // the chosen display order. Nothing in the code requires the lines to be sorted by
                // key or by drawable name.
                emojiCategoryItems.put(":no_good:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f645 : R.drawable.emo_1f645_small);
                emojiCategoryItems.put(":ok_woman:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f646 : R.drawable.emo_1f646_small);
                emojiCategoryItems.put(":bow:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f647 : R.drawable.emo_1f647_small);
                emojiCategoryItems.put(":speak_no_evil:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f64a : R.drawable.emo_1f64a_small);
                // ":gr8:" in the alias table points at this same emo_1f64b pair. In a SMALL merged
                // map both keys resolve to the same image.
                emojiCategoryItems.put(":raising_hand:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f64b : R.drawable.emo_1f64b_small);
                emojiCategoryItems.put(":person_frowning:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f64d : R.drawable.emo_1f64d_small);
                emojiCategoryItems.put(":person_with_pouting_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f64e : R.drawable.emo_1f64e_small);
                // Drawable names vary in length; this one has a four-character tail instead of
                // five. The code only needs both R constants to exist, and no name pattern is
                // parsed anywhere.
                emojiCategoryItems.put(":relaxed:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_263a : R.drawable.emo_263a_small);
                emojiCategoryItems.put(":santa:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f385 : R.drawable.emo_1f385_small);
                emojiCategoryItems.put(":dolls:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f38e : R.drawable.emo_1f38e_small);
                emojiCategoryItems.put(":boy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f466 : R.drawable.emo_1f466_small);
                emojiCategoryItems.put(":girl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f467 : R.drawable.emo_1f467_small);
                emojiCategoryItems.put(":man:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f468 : R.drawable.emo_1f468_small);
                emojiCategoryItems.put(":woman:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f469 : R.drawable.emo_1f469_small);
                emojiCategoryItems.put(":family:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f46a : R.drawable.emo_1f46a_small);
                emojiCategoryItems.put(":couple:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f46b : R.drawable.emo_1f46b_small);
                emojiCategoryItems.put(":two_men_holding_hands:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f46c : R.drawable.emo_1f46c_small);
                // This pair is shared by two aliases. ":bff:" uses it through the usual ternary,
                // and ":lylas:" reaches the unsuffixed id through the local constant
                // lylasNormalDrawable. Both keep resolving to emo_1f46d even if this line changes.
                emojiCategoryItems.put(":two_women_holding_hands:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f46d : R.drawable.emo_1f46d_small);
                emojiCategoryItems.put(":cop:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f46e : R.drawable.emo_1f46e_small);
                emojiCategoryItems.put(":dancers:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f46f : R.drawable.emo_1f46f_small);
                emojiCategoryItems.put(":bride_with_veil:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f470 : R.drawable.emo_1f470_small);
                emojiCategoryItems.put(":person_with_blond_hair:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f471 : R.drawable.emo_1f471_small);
                emojiCategoryItems.put(":man_with_gua_pi_mao:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f472 : R.drawable.emo_1f472_small);
                emojiCategoryItems.put(":man_with_turban:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f473 : R.drawable.emo_1f473_small);
                emojiCategoryItems.put(":older_man:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f474 : R.drawable.emo_1f474_small);
                emojiCategoryItems.put(":older_woman:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f475 : R.drawable.emo_1f475_small);
                emojiCategoryItems.put(":baby:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f476 : R.drawable.emo_1f476_small);
                emojiCategoryItems.put(":construction_worker:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f477 : R.drawable.emo_1f477_small);
                emojiCategoryItems.put(":princess:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f478 : R.drawable.emo_1f478_small);
                emojiCategoryItems.put(":japanese_ogre:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f479 : R.drawable.emo_1f479_small);
                emojiCategoryItems.put(":japanese_goblin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f47a : R.drawable.emo_1f47a_small);
                emojiCategoryItems.put(":ghost:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f47b : R.drawable.emo_1f47b_small);
                emojiCategoryItems.put(":angel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f47c : R.drawable.emo_1f47c_small);
                emojiCategoryItems.put(":imp:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f47f : R.drawable.emo_1f47f_small);
                emojiCategoryItems.put(":skull:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f480 : R.drawable.emo_1f480_small);
                emojiCategoryItems.put(":information_desk_person:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f481 : R.drawable.emo_1f481_small);
                emojiCategoryItems.put(":guardsman:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f482 : R.drawable.emo_1f482_small);
                emojiCategoryItems.put(":dancer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f483 : R.drawable.emo_1f483_small);
                emojiCategoryItems.put(":massage:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f486 : R.drawable.emo_1f486_small);
                emojiCategoryItems.put(":haircut:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f487 : R.drawable.emo_1f487_small);
                // The ":sex:" alias repeats this emo_1f48f pair, so in a SMALL merged map it shows
                // the same image as this entry.
                emojiCategoryItems.put(":couplekiss:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f48f : R.drawable.emo_1f48f_small);
                emojiCategoryItems.put(":couple_with_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f491 : R.drawable.emo_1f491_small);
                // Each case must end with break. Without it, Java falls through and appends the
                // next category's entries to this map, so a request for EMOTIONS_AND_PEOPLE would
                // also return the NATURE_AND_ANIMALS emojis.
                break;

            // This category makes 111 puts with distinct keys. ":dog:" is at index 0 and
            // ":hear_no_evil:" is last.
            case NATURE_AND_ANIMALS:
                emojiCategoryItems.put(":dog:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f436 : R.drawable.emo_1f436_small);
                emojiCategoryItems.put(":pig:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f437 : R.drawable.emo_1f437_small);
                emojiCategoryItems.put(":frog:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f438 : R.drawable.emo_1f438_small);
                emojiCategoryItems.put(":hamster:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f439 : R.drawable.emo_1f439_small);
                // ":koala:" is placed after ":hamster:" even though its drawable name sorts
                // earlier. The LinkedHashMap keeps this hand-chosen order, so reordering lines
                // reorders the picker.
                emojiCategoryItems.put(":koala:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f428 : R.drawable.emo_1f428_small);
                emojiCategoryItems.put(":poodle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f429 : R.drawable.emo_1f429_small);
                emojiCategoryItems.put(":rabbit:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f430 : R.drawable.emo_1f430_small);
                emojiCategoryItems.put(":cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f431 : R.drawable.emo_1f431_small);
                emojiCategoryItems.put(":dragon_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f432 : R.drawable.emo_1f432_small);
                emojiCategoryItems.put(":whale:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f433 : R.drawable.emo_1f433_small);
                emojiCategoryItems.put(":horse:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f434 : R.drawable.emo_1f434_small);
                emojiCategoryItems.put(":monkey_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f435 : R.drawable.emo_1f435_small);
                emojiCategoryItems.put(":smiley_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f63a : R.drawable.emo_1f63a_small);
                emojiCategoryItems.put(":heart_eyes_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f63b : R.drawable.emo_1f63b_small);
                emojiCategoryItems.put(":smirk_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f63c : R.drawable.emo_1f63c_small);
                emojiCategoryItems.put(":kissing_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f63d : R.drawable.emo_1f63d_small);
                emojiCategoryItems.put(":pouting_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f63e : R.drawable.emo_1f63e_small);
                emojiCategoryItems.put(":crying_cat_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f63f : R.drawable.emo_1f63f_small);
                emojiCategoryItems.put(":seedling:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f331 : R.drawable.emo_1f331_small);
                emojiCategoryItems.put(":evergreen_tree:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f332 : R.drawable.emo_1f332_small);
                emojiCategoryItems.put(":deciduous_tree:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f333 : R.drawable.emo_1f333_small);
                emojiCategoryItems.put(":palm_tree:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f334 : R.drawable.emo_1f334_small);
                emojiCategoryItems.put(":cactus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f335 : R.drawable.emo_1f335_small);
                emojiCategoryItems.put(":tulip:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f337 : R.drawable.emo_1f337_small);
                emojiCategoryItems.put(":cherry_blossom:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f338 : R.drawable.emo_1f338_small);
                emojiCategoryItems.put(":rose:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f339 : R.drawable.emo_1f339_small);
                emojiCategoryItems.put(":sunflower:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f33b : R.drawable.emo_1f33b_small);
                emojiCategoryItems.put(":blossom:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f33c : R.drawable.emo_1f33c_small);
                emojiCategoryItems.put(":corn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f33d : R.drawable.emo_1f33d_small);
                emojiCategoryItems.put(":ear_of_rice:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f33e : R.drawable.emo_1f33e_small);
                emojiCategoryItems.put(":herb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f33f : R.drawable.emo_1f33f_small);
                emojiCategoryItems.put(":four_leaf_clover:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f340 : R.drawable.emo_1f340_small);
                emojiCategoryItems.put(":maple_leaf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f341 : R.drawable.emo_1f341_small);
                emojiCategoryItems.put(":fallen_leaf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f342 : R.drawable.emo_1f342_small);
                emojiCategoryItems.put(":leaves:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f343 : R.drawable.emo_1f343_small);
                emojiCategoryItems.put(":mushroom:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f344 : R.drawable.emo_1f344_small);
                emojiCategoryItems.put(":tomato:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f345 : R.drawable.emo_1f345_small);
                emojiCategoryItems.put(":eggplant:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f346 : R.drawable.emo_1f346_small);
                emojiCategoryItems.put(":grapes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f347 : R.drawable.emo_1f347_small);
                emojiCategoryItems.put(":melon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f348 : R.drawable.emo_1f348_small);
                emojiCategoryItems.put(":watermelon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f349 : R.drawable.emo_1f349_small);
                emojiCategoryItems.put(":tangerine:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f34a : R.drawable.emo_1f34a_small);
                emojiCategoryItems.put(":lemon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f34b : R.drawable.emo_1f34b_small);
                emojiCategoryItems.put(":banana:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f34c : R.drawable.emo_1f34c_small);
                emojiCategoryItems.put(":pineapple:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f34d : R.drawable.emo_1f34d_small);
                emojiCategoryItems.put(":apple:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f34e : R.drawable.emo_1f34e_small);
                emojiCategoryItems.put(":green_apple:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f34f : R.drawable.emo_1f34f_small);
                emojiCategoryItems.put(":pear:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f350 : R.drawable.emo_1f350_small);
                emojiCategoryItems.put(":peach:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f351 : R.drawable.emo_1f351_small);
                emojiCategoryItems.put(":cherries:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f352 : R.drawable.emo_1f352_small);
                emojiCategoryItems.put(":strawberry:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f353 : R.drawable.emo_1f353_small);
                // ":flags:" and OTHER_SYMBOLS' ":crossed_flags:" are different keys. When all
                // categories are merged, both entries survive with their own drawables.
                emojiCategoryItems.put(":flags:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f38f : R.drawable.emo_1f38f_small);
                emojiCategoryItems.put(":fishing_pole_and_fish:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a3 : R.drawable.emo_1f3a3_small);
                emojiCategoryItems.put(":rat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f400 : R.drawable.emo_1f400_small);
                // ":mouse2:" here and ":mouse:" further down are separate keys with separate
                // drawables. Numbered variants such as ":cow2:" and ":tiger2:" work the same way
                // and do not replace the plain names.
                emojiCategoryItems.put(":mouse2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f401 : R.drawable.emo_1f401_small);
                emojiCategoryItems.put(":ox:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f402 : R.drawable.emo_1f402_small);
                emojiCategoryItems.put(":water_buffalo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f403 : R.drawable.emo_1f403_small);
                emojiCategoryItems.put(":cow2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f404 : R.drawable.emo_1f404_small);
                emojiCategoryItems.put(":tiger2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f405 : R.drawable.emo_1f405_small);
                emojiCategoryItems.put(":leopard:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f406 : R.drawable.emo_1f406_small);
                emojiCategoryItems.put(":rabbit2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f407 : R.drawable.emo_1f407_small);
                emojiCategoryItems.put(":cat2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f408 : R.drawable.emo_1f408_small);
                emojiCategoryItems.put(":dragon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f409 : R.drawable.emo_1f409_small);
                emojiCategoryItems.put(":crocodile:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f40a : R.drawable.emo_1f40a_small);
                emojiCategoryItems.put(":whale2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f40b : R.drawable.emo_1f40b_small);
                emojiCategoryItems.put(":snail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f40c : R.drawable.emo_1f40c_small);
                emojiCategoryItems.put(":snake:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f40d : R.drawable.emo_1f40d_small);
                emojiCategoryItems.put(":racehorse:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f40e : R.drawable.emo_1f40e_small);
                emojiCategoryItems.put(":ram:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f40f : R.drawable.emo_1f40f_small);
                emojiCategoryItems.put(":goat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f410 : R.drawable.emo_1f410_small);
                emojiCategoryItems.put(":sheep:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f411 : R.drawable.emo_1f411_small);
                emojiCategoryItems.put(":monkey:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f412 : R.drawable.emo_1f412_small);
                emojiCategoryItems.put(":rooster:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f413 : R.drawable.emo_1f413_small);
                emojiCategoryItems.put(":chicken:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f414 : R.drawable.emo_1f414_small);
                emojiCategoryItems.put(":dog2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f415 : R.drawable.emo_1f415_small);
                emojiCategoryItems.put(":pig2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f416 : R.drawable.emo_1f416_small);
                emojiCategoryItems.put(":boar:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f417 : R.drawable.emo_1f417_small);
                emojiCategoryItems.put(":elephant:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f418 : R.drawable.emo_1f418_small);
                emojiCategoryItems.put(":octopus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f419 : R.drawable.emo_1f419_small);
                emojiCategoryItems.put(":shell:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f41a : R.drawable.emo_1f41a_small);
                emojiCategoryItems.put(":bug:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f41b : R.drawable.emo_1f41b_small);
                emojiCategoryItems.put(":ant:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f41c : R.drawable.emo_1f41c_small);
                emojiCategoryItems.put(":bee:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f41d : R.drawable.emo_1f41d_small);
                emojiCategoryItems.put(":beetle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f41e : R.drawable.emo_1f41e_small);
                emojiCategoryItems.put(":fish:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f41f : R.drawable.emo_1f41f_small);
                emojiCategoryItems.put(":tropical_fish:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f420 : R.drawable.emo_1f420_small);
                emojiCategoryItems.put(":blowfish:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f421 : R.drawable.emo_1f421_small);
                emojiCategoryItems.put(":turtle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f422 : R.drawable.emo_1f422_small);
                emojiCategoryItems.put(":hatching_chick:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f423 : R.drawable.emo_1f423_small);
                emojiCategoryItems.put(":baby_chick:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f424 : R.drawable.emo_1f424_small);
                emojiCategoryItems.put(":hatched_chick:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f425 : R.drawable.emo_1f425_small);
                emojiCategoryItems.put(":bird:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f426 : R.drawable.emo_1f426_small);
                emojiCategoryItems.put(":penguin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f427 : R.drawable.emo_1f427_small);
                emojiCategoryItems.put(":dromedary_camel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f42a : R.drawable.emo_1f42a_small);
                emojiCategoryItems.put(":camel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f42b : R.drawable.emo_1f42b_small);
                emojiCategoryItems.put(":dolphin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f42c : R.drawable.emo_1f42c_small);
                // This key is distinct from ":mouse2:" above, so the category holds both entries
                // and the merged map keeps both.
                emojiCategoryItems.put(":mouse:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f42d : R.drawable.emo_1f42d_small);
                emojiCategoryItems.put(":cow:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f42e : R.drawable.emo_1f42e_small);
                emojiCategoryItems.put(":tiger:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f42f : R.drawable.emo_1f42f_small);
                emojiCategoryItems.put(":wolf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f43a : R.drawable.emo_1f43a_small);
                emojiCategoryItems.put(":bear:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f43b : R.drawable.emo_1f43b_small);
                emojiCategoryItems.put(":panda_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f43c : R.drawable.emo_1f43c_small);
                emojiCategoryItems.put(":pig_nose:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f43d : R.drawable.emo_1f43d_small);
                emojiCategoryItems.put(":feet:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f43e : R.drawable.emo_1f43e_small);
                emojiCategoryItems.put(":alien:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f47d : R.drawable.emo_1f47d_small);
                emojiCategoryItems.put(":space_invader:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f47e : R.drawable.emo_1f47e_small);
                emojiCategoryItems.put(":smile_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f638 : R.drawable.emo_1f638_small);
                emojiCategoryItems.put(":joy_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f639 : R.drawable.emo_1f639_small);
                emojiCategoryItems.put(":scream_cat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f640 : R.drawable.emo_1f640_small);
                emojiCategoryItems.put(":see_no_evil:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f648 : R.drawable.emo_1f648_small);
                emojiCategoryItems.put(":hear_no_evil:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f649 : R.drawable.emo_1f649_small);
                // The break stops NATURE_AND_ANIMALS from falling into RANDOM_OBJECTS. Its map
                // ends with the 111 entries above.
                break;

            // This category makes 170 puts, running from ":heart:" at index 0 to ":black_nib:"
            // last.
            case RANDOM_OBJECTS:
                // ":ily:" and ":love:" in the alias table both point at this emo_2764 pair. In a
                // SMALL merged map, three keys therefore show this image.
                emojiCategoryItems.put(":heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2764 : R.drawable.emo_2764_small);
                emojiCategoryItems.put(":diamonds:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2666 : R.drawable.emo_2666_small);
                emojiCategoryItems.put(":heartbeat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f493 : R.drawable.emo_1f493_small);
                emojiCategoryItems.put(":broken_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f494 : R.drawable.emo_1f494_small);
                emojiCategoryItems.put(":two_hearts:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f495 : R.drawable.emo_1f495_small);
                emojiCategoryItems.put(":sparkling_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f496 : R.drawable.emo_1f496_small);
                emojiCategoryItems.put(":heartpulse:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f497 : R.drawable.emo_1f497_small);
                emojiCategoryItems.put(":cupid:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f498 : R.drawable.emo_1f498_small);
                emojiCategoryItems.put(":blue_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f499 : R.drawable.emo_1f499_small);
                emojiCategoryItems.put(":green_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f49a : R.drawable.emo_1f49a_small);
                emojiCategoryItems.put(":yellow_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f49b : R.drawable.emo_1f49b_small);
                emojiCategoryItems.put(":purple_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f49c : R.drawable.emo_1f49c_small);
                emojiCategoryItems.put(":gift_heart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f49d : R.drawable.emo_1f49d_small);
                emojiCategoryItems.put(":revolving_hearts:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f49e : R.drawable.emo_1f49e_small);
                emojiCategoryItems.put(":heart_decoration:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f49f : R.drawable.emo_1f49f_small);
                emojiCategoryItems.put(":cyclone:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f300 : R.drawable.emo_1f300_small);
                emojiCategoryItems.put(":foggy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f301 : R.drawable.emo_1f301_small);
                emojiCategoryItems.put(":closed_umbrella:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f302 : R.drawable.emo_1f302_small);
                emojiCategoryItems.put(":night_with_stars:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f303 : R.drawable.emo_1f303_small);
                emojiCategoryItems.put(":sunrise_over_mountains:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f304 : R.drawable.emo_1f304_small);
                emojiCategoryItems.put(":sunrise:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f305 : R.drawable.emo_1f305_small);
                emojiCategoryItems.put(":city_dusk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f306 : R.drawable.emo_1f306_small);
                emojiCategoryItems.put(":city_sunset:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f307 : R.drawable.emo_1f307_small);
                emojiCategoryItems.put(":rainbow:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f308 : R.drawable.emo_1f308_small);
                // The ":2nite:" alias reuses this emo_1f309 pair. It is an independent entry and
                // does not follow edits made here.
                emojiCategoryItems.put(":bridge_at_night:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f309 : R.drawable.emo_1f309_small);
                emojiCategoryItems.put(":globe_with_meridians:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f310 : R.drawable.emo_1f310_small);
                emojiCategoryItems.put(":new_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f311 : R.drawable.emo_1f311_small);
                emojiCategoryItems.put(":waxing_crescent_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f312 : R.drawable.emo_1f312_small);
                emojiCategoryItems.put(":first_quarter_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f313 : R.drawable.emo_1f313_small);
                emojiCategoryItems.put(":waxing_gibbous_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f314 : R.drawable.emo_1f314_small);
                emojiCategoryItems.put(":full_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f315 : R.drawable.emo_1f315_small);
                emojiCategoryItems.put(":waning_gibbous_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f316 : R.drawable.emo_1f316_small);
                emojiCategoryItems.put(":last_quarter_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f317 : R.drawable.emo_1f317_small);
                emojiCategoryItems.put(":waning_crescent_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f318 : R.drawable.emo_1f318_small);
                emojiCategoryItems.put(":crescent_moon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f319 : R.drawable.emo_1f319_small);
                emojiCategoryItems.put(":new_moon_with_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f31a : R.drawable.emo_1f31a_small);
                emojiCategoryItems.put(":first_quarter_moon_with_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f31b : R.drawable.emo_1f31b_small);
                emojiCategoryItems.put(":last_quarter_moon_with_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f31c : R.drawable.emo_1f31c_small);
                emojiCategoryItems.put(":full_moon_with_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f31d : R.drawable.emo_1f31d_small);
                emojiCategoryItems.put(":sun_with_face:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f31e : R.drawable.emo_1f31e_small);
                emojiCategoryItems.put(":star2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f31f : R.drawable.emo_1f31f_small);
                emojiCategoryItems.put(":stars:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f320 : R.drawable.emo_1f320_small);
                emojiCategoryItems.put(":chestnut:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f330 : R.drawable.emo_1f330_small);
                emojiCategoryItems.put(":hamburger:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f354 : R.drawable.emo_1f354_small);
                emojiCategoryItems.put(":pizza:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f355 : R.drawable.emo_1f355_small);
                emojiCategoryItems.put(":meat_on_bone:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f356 : R.drawable.emo_1f356_small);
                emojiCategoryItems.put(":poultry_leg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f357 : R.drawable.emo_1f357_small);
                emojiCategoryItems.put(":rice_cracker:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f358 : R.drawable.emo_1f358_small);
                emojiCategoryItems.put(":rice_ball:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f359 : R.drawable.emo_1f359_small);
                emojiCategoryItems.put(":sweet_potato:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f360 : R.drawable.emo_1f360_small);
                emojiCategoryItems.put(":dango:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f361 : R.drawable.emo_1f361_small);
                emojiCategoryItems.put(":oden:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f362 : R.drawable.emo_1f362_small);
                emojiCategoryItems.put(":sushi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f363 : R.drawable.emo_1f363_small);
                emojiCategoryItems.put(":fried_shrimp:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f364 : R.drawable.emo_1f364_small);
                emojiCategoryItems.put(":fish_cake:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f365 : R.drawable.emo_1f365_small);
                emojiCategoryItems.put(":icecream:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f366 : R.drawable.emo_1f366_small);
                emojiCategoryItems.put(":shaved_ice:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f367 : R.drawable.emo_1f367_small);
                emojiCategoryItems.put(":ice_cream:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f368 : R.drawable.emo_1f368_small);
                emojiCategoryItems.put(":doughnut:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f369 : R.drawable.emo_1f369_small);
                emojiCategoryItems.put(":cake:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f370 : R.drawable.emo_1f370_small);
                emojiCategoryItems.put(":bento:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f371 : R.drawable.emo_1f371_small);
                emojiCategoryItems.put(":stew:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f372 : R.drawable.emo_1f372_small);
                emojiCategoryItems.put(":egg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f373 : R.drawable.emo_1f373_small);
                emojiCategoryItems.put(":fork_and_knife:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f374 : R.drawable.emo_1f374_small);
                emojiCategoryItems.put(":tea:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f375 : R.drawable.emo_1f375_small);
                emojiCategoryItems.put(":sake:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f376 : R.drawable.emo_1f376_small);
                emojiCategoryItems.put(":wine_glass:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f377 : R.drawable.emo_1f377_small);
                emojiCategoryItems.put(":cocktail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f378 : R.drawable.emo_1f378_small);
                emojiCategoryItems.put(":tropical_drink:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f379 : R.drawable.emo_1f379_small);
                emojiCategoryItems.put(":ribbon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f380 : R.drawable.emo_1f380_small);
                emojiCategoryItems.put(":gift:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f381 : R.drawable.emo_1f381_small);
                emojiCategoryItems.put(":birthday:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f382 : R.drawable.emo_1f382_small);
                emojiCategoryItems.put(":jack_o_lantern:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f383 : R.drawable.emo_1f383_small);
                emojiCategoryItems.put(":christmas_tree:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f384 : R.drawable.emo_1f384_small);
                emojiCategoryItems.put(":fireworks:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f386 : R.drawable.emo_1f386_small);
                emojiCategoryItems.put(":sparkler:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f387 : R.drawable.emo_1f387_small);
                emojiCategoryItems.put(":balloon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f388 : R.drawable.emo_1f388_small);
                emojiCategoryItems.put(":tada:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f389 : R.drawable.emo_1f389_small);
                emojiCategoryItems.put(":wind_chime:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f390 : R.drawable.emo_1f390_small);
                emojiCategoryItems.put(":rice_scene:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f391 : R.drawable.emo_1f391_small);
                emojiCategoryItems.put(":school_satchel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f392 : R.drawable.emo_1f392_small);
                emojiCategoryItems.put(":mortar_board:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f393 : R.drawable.emo_1f393_small);
                emojiCategoryItems.put(":cinema:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a6 : R.drawable.emo_1f3a6_small);
                emojiCategoryItems.put(":headphones:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a7 : R.drawable.emo_1f3a7_small);
                emojiCategoryItems.put(":art:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a8 : R.drawable.emo_1f3a8_small);
                emojiCategoryItems.put(":tophat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a9 : R.drawable.emo_1f3a9_small);
                emojiCategoryItems.put(":circus_tent:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3aa : R.drawable.emo_1f3aa_small);
                emojiCategoryItems.put(":ticket:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ab : R.drawable.emo_1f3ab_small);
                emojiCategoryItems.put(":clapper:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ac : R.drawable.emo_1f3ac_small);
                emojiCategoryItems.put(":performing_arts:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ad : R.drawable.emo_1f3ad_small);
                emojiCategoryItems.put(":video_game:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ae : R.drawable.emo_1f3ae_small);
                emojiCategoryItems.put(":dart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3af : R.drawable.emo_1f3af_small);
                emojiCategoryItems.put(":slot_machine:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b0 : R.drawable.emo_1f3b0_small);
                emojiCategoryItems.put(":8ball:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b1 : R.drawable.emo_1f3b1_small);
                emojiCategoryItems.put(":game_die:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b2 : R.drawable.emo_1f3b2_small);
                emojiCategoryItems.put(":bowling:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b3 : R.drawable.emo_1f3b3_small);
                emojiCategoryItems.put(":flower_playing_cards:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b4 : R.drawable.emo_1f3b4_small);
                emojiCategoryItems.put(":musical_note:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b5 : R.drawable.emo_1f3b5_small);
                emojiCategoryItems.put(":notes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b6 : R.drawable.emo_1f3b6_small);
                emojiCategoryItems.put(":saxophone:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b7 : R.drawable.emo_1f3b7_small);
                emojiCategoryItems.put(":guitar:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b8 : R.drawable.emo_1f3b8_small);
                emojiCategoryItems.put(":musical_keyboard:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3b9 : R.drawable.emo_1f3b9_small);
                emojiCategoryItems.put(":trumpet:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ba : R.drawable.emo_1f3ba_small);
                emojiCategoryItems.put(":violin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3bb : R.drawable.emo_1f3bb_small);
                emojiCategoryItems.put(":musical_score:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3bc : R.drawable.emo_1f3bc_small);
                emojiCategoryItems.put(":running_shirt_with_sash:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3bd : R.drawable.emo_1f3bd_small);
                emojiCategoryItems.put(":tennis:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3be : R.drawable.emo_1f3be_small);
                emojiCategoryItems.put(":ski:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3bf : R.drawable.emo_1f3bf_small);
                emojiCategoryItems.put(":basketball:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c0 : R.drawable.emo_1f3c0_small);
                emojiCategoryItems.put(":checkered_flag:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c1 : R.drawable.emo_1f3c1_small);
                emojiCategoryItems.put(":department_store:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ec : R.drawable.emo_1f3ec_small);
                emojiCategoryItems.put(":factory:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ed : R.drawable.emo_1f3ed_small);
                emojiCategoryItems.put(":izakaya_lantern:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ee : R.drawable.emo_1f3ee_small);
                emojiCategoryItems.put(":japanese_castle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ef : R.drawable.emo_1f3ef_small);
                emojiCategoryItems.put(":lipstick:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f484 : R.drawable.emo_1f484_small);
                emojiCategoryItems.put(":nail_care:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f485 : R.drawable.emo_1f485_small);
                emojiCategoryItems.put(":barber:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f488 : R.drawable.emo_1f488_small);
                emojiCategoryItems.put(":syringe:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f489 : R.drawable.emo_1f489_small);
                emojiCategoryItems.put(":pill:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f48a : R.drawable.emo_1f48a_small);
                // ":xoxo:" in getOtherEmojiShortnameResourceIdMap names this emo_1f48b pair as
                // well.
                emojiCategoryItems.put(":kiss:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f48b : R.drawable.emo_1f48b_small);
                emojiCategoryItems.put(":love_letter:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f48c : R.drawable.emo_1f48c_small);
                emojiCategoryItems.put(":ring:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f48d : R.drawable.emo_1f48d_small);
                emojiCategoryItems.put(":gem:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f48e : R.drawable.emo_1f48e_small);
                emojiCategoryItems.put(":bouquet:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f490 : R.drawable.emo_1f490_small);
                emojiCategoryItems.put(":bulb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a1 : R.drawable.emo_1f4a1_small);
                emojiCategoryItems.put(":anger:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a2 : R.drawable.emo_1f4a2_small);
                emojiCategoryItems.put(":bomb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a3 : R.drawable.emo_1f4a3_small);
                emojiCategoryItems.put(":loud_sound:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f50a : R.drawable.emo_1f50a_small);
                emojiCategoryItems.put(":battery:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f50b : R.drawable.emo_1f50b_small);
                emojiCategoryItems.put(":electric_plug:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f50c : R.drawable.emo_1f50c_small);
                emojiCategoryItems.put(":mag:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f50d : R.drawable.emo_1f50d_small);
                emojiCategoryItems.put(":mag_right:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f50e : R.drawable.emo_1f50e_small);
                emojiCategoryItems.put(":lock_with_ink_pen:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f50f : R.drawable.emo_1f50f_small);
                emojiCategoryItems.put(":knife:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f52a : R.drawable.emo_1f52a_small);
                emojiCategoryItems.put(":gun:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f52b : R.drawable.emo_1f52b_small);
                emojiCategoryItems.put(":microscope:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f52c : R.drawable.emo_1f52c_small);
                emojiCategoryItems.put(":telescope:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f52d : R.drawable.emo_1f52d_small);
                emojiCategoryItems.put(":crystal_ball:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f52e : R.drawable.emo_1f52e_small);
                emojiCategoryItems.put(":six_pointed_star:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f52f : R.drawable.emo_1f52f_small);
                // The clock keys run for 24 lines, from ":clock1:" to ":clock1230:", in this
                // order. That order is also their order in the picker.
                emojiCategoryItems.put(":clock1:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f550 : R.drawable.emo_1f550_small);
                emojiCategoryItems.put(":clock2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f551 : R.drawable.emo_1f551_small);
                emojiCategoryItems.put(":clock3:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f552 : R.drawable.emo_1f552_small);
                emojiCategoryItems.put(":clock4:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f553 : R.drawable.emo_1f553_small);
                emojiCategoryItems.put(":clock5:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f554 : R.drawable.emo_1f554_small);
                emojiCategoryItems.put(":clock6:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f555 : R.drawable.emo_1f555_small);
                emojiCategoryItems.put(":clock7:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f556 : R.drawable.emo_1f556_small);
                emojiCategoryItems.put(":clock8:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f557 : R.drawable.emo_1f557_small);
                emojiCategoryItems.put(":clock9:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f558 : R.drawable.emo_1f558_small);
                emojiCategoryItems.put(":clock10:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f559 : R.drawable.emo_1f559_small);
                emojiCategoryItems.put(":clock11:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f55a : R.drawable.emo_1f55a_small);
                emojiCategoryItems.put(":clock12:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f55b : R.drawable.emo_1f55b_small);
                emojiCategoryItems.put(":clock130:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f55c : R.drawable.emo_1f55c_small);
                emojiCategoryItems.put(":clock230:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f55d : R.drawable.emo_1f55d_small);
                emojiCategoryItems.put(":clock330:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f55e : R.drawable.emo_1f55e_small);
                emojiCategoryItems.put(":clock430:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f55f : R.drawable.emo_1f55f_small);
                emojiCategoryItems.put(":clock530:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f560 : R.drawable.emo_1f560_small);
                emojiCategoryItems.put(":clock630:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f561 : R.drawable.emo_1f561_small);
                emojiCategoryItems.put(":clock730:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f562 : R.drawable.emo_1f562_small);
                emojiCategoryItems.put(":clock830:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f563 : R.drawable.emo_1f563_small);
                emojiCategoryItems.put(":clock930:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f564 : R.drawable.emo_1f564_small);
                emojiCategoryItems.put(":clock1030:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f565 : R.drawable.emo_1f565_small);
                emojiCategoryItems.put(":clock1130:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f566 : R.drawable.emo_1f566_small);
                emojiCategoryItems.put(":clock1230:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f567 : R.drawable.emo_1f567_small);
                emojiCategoryItems.put(":telephone:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_260e : R.drawable.emo_260e_small);
                emojiCategoryItems.put(":fountain:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26f2 : R.drawable.emo_26f2_small);
                emojiCategoryItems.put(":sailboat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26f5 : R.drawable.emo_26f5_small);
                emojiCategoryItems.put(":tent:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26fa : R.drawable.emo_26fa_small);
                emojiCategoryItems.put(":fuelpump:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26fd : R.drawable.emo_26fd_small);
                emojiCategoryItems.put(":pencil2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_270f : R.drawable.emo_270f_small);
                emojiCategoryItems.put(":black_nib:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2712 : R.drawable.emo_2712_small);
                // This break ends RANDOM_OBJECTS. Removing it would make the category also return
                // all 387 OTHER_SYMBOLS entries.
                break;

            // 387 entries, all with distinct keys.
            case OTHER_SYMBOLS:
                // ":symbols:" is at index 0 of this category. The keys "symbols", "capital_abcd",
                // "abcd" and "1234" precede ":abc:", which is why that entry sits at index 4
                // despite its drawable name.
                emojiCategoryItems.put(":symbols:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f523 : R.drawable.emo_1f523_small);
                emojiCategoryItems.put(":capital_abcd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f520 : R.drawable.emo_1f520_small);
                emojiCategoryItems.put(":abcd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f521 : R.drawable.emo_1f521_small);
                emojiCategoryItems.put(":1234:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f522 : R.drawable.emo_1f522_small);
                emojiCategoryItems.put(":abc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f524 : R.drawable.emo_1f524_small);
                // Some drawable names have two parts joined by an underscore. Each is still one R
                // constant per size, so the ternary pattern is unchanged.
                emojiCategoryItems.put(":hash:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0023_20e3 : R.drawable.emo_0023_20e3_small);
                emojiCategoryItems.put(":zero:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0030_20e3 : R.drawable.emo_0030_20e3_small);
                emojiCategoryItems.put(":one:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0031_20e3 : R.drawable.emo_0031_20e3_small);
                emojiCategoryItems.put(":two:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0032_20e3 : R.drawable.emo_0032_20e3_small);
                emojiCategoryItems.put(":three:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0033_20e3 : R.drawable.emo_0033_20e3_small);
                emojiCategoryItems.put(":four:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0034_20e3 : R.drawable.emo_0034_20e3_small);
                emojiCategoryItems.put(":five:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0035_20e3 : R.drawable.emo_0035_20e3_small);
                emojiCategoryItems.put(":six:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0036_20e3 : R.drawable.emo_0036_20e3_small);
                emojiCategoryItems.put(":seven:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0037_20e3 : R.drawable.emo_0037_20e3_small);
                emojiCategoryItems.put(":eight:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0038_20e3 : R.drawable.emo_0038_20e3_small);
                emojiCategoryItems.put(":nine:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_0039_20e3 : R.drawable.emo_0039_20e3_small);
                emojiCategoryItems.put(":keycap_ten:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f51f : R.drawable.emo_1f51f_small);
                emojiCategoryItems.put(":copyright:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_00a9 : R.drawable.emo_00a9_small);
                emojiCategoryItems.put(":registered:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_00ae : R.drawable.emo_00ae_small);
                emojiCategoryItems.put(":mahjong:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f004 : R.drawable.emo_1f004_small);
                emojiCategoryItems.put(":black_joker:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f0cf : R.drawable.emo_1f0cf_small);
                emojiCategoryItems.put(":o2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f17e : R.drawable.emo_1f17e_small);
                emojiCategoryItems.put(":parking:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f17f : R.drawable.emo_1f17f_small);
                // ":ab:" looks like the two-letter keys in TRAVEL_AND_PLACES, but that category
                // has no ":ab:". This entry is therefore never replaced when the categories are
                // merged.
                emojiCategoryItems.put(":ab:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f18e : R.drawable.emo_1f18e_small);
                emojiCategoryItems.put(":vs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f19a : R.drawable.emo_1f19a_small);
                emojiCategoryItems.put(":u7121:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f21a : R.drawable.emo_1f21a_small);
                emojiCategoryItems.put(":u6307:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f22f : R.drawable.emo_1f22f_small);
                emojiCategoryItems.put(":u55b6:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f23a : R.drawable.emo_1f23a_small);
                emojiCategoryItems.put(":hibiscus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f33a : R.drawable.emo_1f33a_small);
                emojiCategoryItems.put(":rice:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f35a : R.drawable.emo_1f35a_small);
                emojiCategoryItems.put(":curry:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f35b : R.drawable.emo_1f35b_small);
                emojiCategoryItems.put(":ramen:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f35c : R.drawable.emo_1f35c_small);
                emojiCategoryItems.put(":spaghetti:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f35d : R.drawable.emo_1f35d_small);
                emojiCategoryItems.put(":bread:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f35e : R.drawable.emo_1f35e_small);
                emojiCategoryItems.put(":fries:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f35f : R.drawable.emo_1f35f_small);
                emojiCategoryItems.put(":cookie:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f36a : R.drawable.emo_1f36a_small);
                emojiCategoryItems.put(":chocolate_bar:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f36b : R.drawable.emo_1f36b_small);
                emojiCategoryItems.put(":candy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f36c : R.drawable.emo_1f36c_small);
                emojiCategoryItems.put(":lollipop:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f36d : R.drawable.emo_1f36d_small);
                emojiCategoryItems.put(":custard:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f36e : R.drawable.emo_1f36e_small);
                emojiCategoryItems.put(":honey_pot:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f36f : R.drawable.emo_1f36f_small);
                emojiCategoryItems.put(":beer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f37a : R.drawable.emo_1f37a_small);
                emojiCategoryItems.put(":beers:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f37b : R.drawable.emo_1f37b_small);
                emojiCategoryItems.put(":baby_bottle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f37c : R.drawable.emo_1f37c_small);
                emojiCategoryItems.put(":confetti_ball:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f38a : R.drawable.emo_1f38a_small);
                emojiCategoryItems.put(":tanabata_tree:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f38b : R.drawable.emo_1f38b_small);
                emojiCategoryItems.put(":crossed_flags:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f38c : R.drawable.emo_1f38c_small);
                emojiCategoryItems.put(":bamboo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f38d : R.drawable.emo_1f38d_small);
                emojiCategoryItems.put(":microphone:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a4 : R.drawable.emo_1f3a4_small);
                emojiCategoryItems.put(":movie_camera:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a5 : R.drawable.emo_1f3a5_small);
                emojiCategoryItems.put(":snowboarder:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c2 : R.drawable.emo_1f3c2_small);
                emojiCategoryItems.put(":runner:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c3 : R.drawable.emo_1f3c3_small);
                emojiCategoryItems.put(":surfer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c4 : R.drawable.emo_1f3c4_small);
                emojiCategoryItems.put(":trophy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c6 : R.drawable.emo_1f3c6_small);
                emojiCategoryItems.put(":horse_racing:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c7 : R.drawable.emo_1f3c7_small);
                emojiCategoryItems.put(":football:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c8 : R.drawable.emo_1f3c8_small);
                emojiCategoryItems.put(":rugby_football:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3c9 : R.drawable.emo_1f3c9_small);
                emojiCategoryItems.put(":swimmer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ca : R.drawable.emo_1f3ca_small);
                emojiCategoryItems.put(":eyes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f440 : R.drawable.emo_1f440_small);
                emojiCategoryItems.put(":ear:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f442 : R.drawable.emo_1f442_small);
                emojiCategoryItems.put(":nose:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f443 : R.drawable.emo_1f443_small);
                emojiCategoryItems.put(":lips:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f444 : R.drawable.emo_1f444_small);
                emojiCategoryItems.put(":tongue:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f445 : R.drawable.emo_1f445_small);
                emojiCategoryItems.put(":point_up_2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f446 : R.drawable.emo_1f446_small);
                emojiCategoryItems.put(":point_down:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f447 : R.drawable.emo_1f447_small);
                emojiCategoryItems.put(":point_left:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f448 : R.drawable.emo_1f448_small);
                emojiCategoryItems.put(":point_right:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f449 : R.drawable.emo_1f449_small);
                emojiCategoryItems.put(":punch:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f44a : R.drawable.emo_1f44a_small);
                // The ":b4n:" alias maps to this emo_1f44b pair, so both keys draw the same image
                // in a SMALL merged map.
                emojiCategoryItems.put(":wave:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f44b : R.drawable.emo_1f44b_small);
                emojiCategoryItems.put(":ok_hand:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f44c : R.drawable.emo_1f44c_small);
                emojiCategoryItems.put(":thumbsup:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f44d : R.drawable.emo_1f44d_small);
                emojiCategoryItems.put(":thumbsdown:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f44e : R.drawable.emo_1f44e_small);
                emojiCategoryItems.put(":clap:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f44f : R.drawable.emo_1f44f_small);
                emojiCategoryItems.put(":open_hands:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f450 : R.drawable.emo_1f450_small);
                emojiCategoryItems.put(":crown:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f451 : R.drawable.emo_1f451_small);
                emojiCategoryItems.put(":womans_hat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f452 : R.drawable.emo_1f452_small);
                emojiCategoryItems.put(":eyeglasses:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f453 : R.drawable.emo_1f453_small);
                emojiCategoryItems.put(":necktie:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f454 : R.drawable.emo_1f454_small);
                emojiCategoryItems.put(":shirt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f455 : R.drawable.emo_1f455_small);
                emojiCategoryItems.put(":jeans:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f456 : R.drawable.emo_1f456_small);
                emojiCategoryItems.put(":dress:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f457 : R.drawable.emo_1f457_small);
                emojiCategoryItems.put(":kimono:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f458 : R.drawable.emo_1f458_small);
                emojiCategoryItems.put(":bikini:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f459 : R.drawable.emo_1f459_small);
                emojiCategoryItems.put(":womans_clothes:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f45a : R.drawable.emo_1f45a_small);
                emojiCategoryItems.put(":purse:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f45b : R.drawable.emo_1f45b_small);
                emojiCategoryItems.put(":handbag:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f45c : R.drawable.emo_1f45c_small);
                emojiCategoryItems.put(":pouch:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f45d : R.drawable.emo_1f45d_small);
                emojiCategoryItems.put(":mans_shoe:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f45e : R.drawable.emo_1f45e_small);
                emojiCategoryItems.put(":athletic_shoe:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f45f : R.drawable.emo_1f45f_small);
                emojiCategoryItems.put(":high_heel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f460 : R.drawable.emo_1f460_small);
                emojiCategoryItems.put(":sandal:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f461 : R.drawable.emo_1f461_small);
                emojiCategoryItems.put(":boot:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f462 : R.drawable.emo_1f462_small);
                emojiCategoryItems.put(":footprints:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f463 : R.drawable.emo_1f463_small);
                emojiCategoryItems.put(":bust_in_silhouette:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f464 : R.drawable.emo_1f464_small);
                emojiCategoryItems.put(":busts_in_silhouette:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f465 : R.drawable.emo_1f465_small);
                emojiCategoryItems.put(":diamond_shape_with_a_dot_inside:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a0 : R.drawable.emo_1f4a0_small);
                emojiCategoryItems.put(":zzz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a4 : R.drawable.emo_1f4a4_small);
                emojiCategoryItems.put(":boom:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a5 : R.drawable.emo_1f4a5_small);
                emojiCategoryItems.put(":sweat_drops:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a6 : R.drawable.emo_1f4a6_small);
                emojiCategoryItems.put(":droplet:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a7 : R.drawable.emo_1f4a7_small);
                emojiCategoryItems.put(":dash:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a8 : R.drawable.emo_1f4a8_small);
                // ":shit:" in the alias table points at this same emo_1f4a9 pair.
                emojiCategoryItems.put(":poop:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4a9 : R.drawable.emo_1f4a9_small);
                emojiCategoryItems.put(":muscle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4aa : R.drawable.emo_1f4aa_small);
                emojiCategoryItems.put(":dizzy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ab : R.drawable.emo_1f4ab_small);
                emojiCategoryItems.put(":speech_balloon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ac : R.drawable.emo_1f4ac_small);
                emojiCategoryItems.put(":thought_balloon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ad : R.drawable.emo_1f4ad_small);
                emojiCategoryItems.put(":white_flower:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ae : R.drawable.emo_1f4ae_small);
                emojiCategoryItems.put(":100:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4af : R.drawable.emo_1f4af_small);
                emojiCategoryItems.put(":moneybag:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b0 : R.drawable.emo_1f4b0_small);
                emojiCategoryItems.put(":currency_exchange:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b1 : R.drawable.emo_1f4b1_small);
                emojiCategoryItems.put(":heavy_dollar_sign:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b2 : R.drawable.emo_1f4b2_small);
                emojiCategoryItems.put(":credit_card:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b3 : R.drawable.emo_1f4b3_small);
                emojiCategoryItems.put(":yen:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b4 : R.drawable.emo_1f4b4_small);
                emojiCategoryItems.put(":dollar:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b5 : R.drawable.emo_1f4b5_small);
                emojiCategoryItems.put(":euro:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b6 : R.drawable.emo_1f4b6_small);
                emojiCategoryItems.put(":pound:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b7 : R.drawable.emo_1f4b7_small);
                emojiCategoryItems.put(":money_with_wings:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b8 : R.drawable.emo_1f4b8_small);
                emojiCategoryItems.put(":chart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4b9 : R.drawable.emo_1f4b9_small);
                emojiCategoryItems.put(":seat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ba : R.drawable.emo_1f4ba_small);
                emojiCategoryItems.put(":computer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4bb : R.drawable.emo_1f4bb_small);
                emojiCategoryItems.put(":briefcase:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4bc : R.drawable.emo_1f4bc_small);
                emojiCategoryItems.put(":minidisc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4bd : R.drawable.emo_1f4bd_small);
                emojiCategoryItems.put(":floppy_disk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4be : R.drawable.emo_1f4be_small);
                emojiCategoryItems.put(":disc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4bf : R.drawable.emo_1f4bf_small);
                emojiCategoryItems.put(":dvd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c0 : R.drawable.emo_1f4c0_small);
                emojiCategoryItems.put(":file_folder:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c1 : R.drawable.emo_1f4c1_small);
                emojiCategoryItems.put(":open_file_folder:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c2 : R.drawable.emo_1f4c2_small);
                emojiCategoryItems.put(":page_with_curl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c3 : R.drawable.emo_1f4c3_small);
                emojiCategoryItems.put(":page_facing_up:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c4 : R.drawable.emo_1f4c4_small);
                emojiCategoryItems.put(":date:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c5 : R.drawable.emo_1f4c5_small);
                emojiCategoryItems.put(":calendar:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c6 : R.drawable.emo_1f4c6_small);
                emojiCategoryItems.put(":card_index:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c7 : R.drawable.emo_1f4c7_small);
                emojiCategoryItems.put(":chart_with_upwards_trend:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c8 : R.drawable.emo_1f4c8_small);
                emojiCategoryItems.put(":chart_with_downwards_trend:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4c9 : R.drawable.emo_1f4c9_small);
                emojiCategoryItems.put(":bar_chart:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ca : R.drawable.emo_1f4ca_small);
                emojiCategoryItems.put(":clipboard:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4cb : R.drawable.emo_1f4cb_small);
                emojiCategoryItems.put(":pushpin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4cc : R.drawable.emo_1f4cc_small);
                emojiCategoryItems.put(":round_pushpin:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4cd : R.drawable.emo_1f4cd_small);
                emojiCategoryItems.put(":paperclip:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ce : R.drawable.emo_1f4ce_small);
                emojiCategoryItems.put(":straight_ruler:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4cf : R.drawable.emo_1f4cf_small);
                emojiCategoryItems.put(":triangular_ruler:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d0 : R.drawable.emo_1f4d0_small);
                emojiCategoryItems.put(":bookmark_tabs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d1 : R.drawable.emo_1f4d1_small);
                emojiCategoryItems.put(":ledger:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d2 : R.drawable.emo_1f4d2_small);
                emojiCategoryItems.put(":notebook:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d3 : R.drawable.emo_1f4d3_small);
                emojiCategoryItems.put(":notebook_with_decorative_cover:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d4 : R.drawable.emo_1f4d4_small);
                emojiCategoryItems.put(":closed_book:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d5 : R.drawable.emo_1f4d5_small);
                emojiCategoryItems.put(":book:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d6 : R.drawable.emo_1f4d6_small);
                emojiCategoryItems.put(":green_book:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d7 : R.drawable.emo_1f4d7_small);
                emojiCategoryItems.put(":blue_book:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d8 : R.drawable.emo_1f4d8_small);
                emojiCategoryItems.put(":orange_book:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4d9 : R.drawable.emo_1f4d9_small);
                emojiCategoryItems.put(":books:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4da : R.drawable.emo_1f4da_small);
                emojiCategoryItems.put(":name_badge:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4db : R.drawable.emo_1f4db_small);
                emojiCategoryItems.put(":scroll:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4dc : R.drawable.emo_1f4dc_small);
                emojiCategoryItems.put(":pencil:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4dd : R.drawable.emo_1f4dd_small);
                emojiCategoryItems.put(":telephone_receiver:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4de : R.drawable.emo_1f4de_small);
                emojiCategoryItems.put(":pager:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4df : R.drawable.emo_1f4df_small);
                emojiCategoryItems.put(":fax:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e0 : R.drawable.emo_1f4e0_small);
                emojiCategoryItems.put(":satellite:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e1 : R.drawable.emo_1f4e1_small);
                emojiCategoryItems.put(":loudspeaker:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e2 : R.drawable.emo_1f4e2_small);
                emojiCategoryItems.put(":mega:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e3 : R.drawable.emo_1f4e3_small);
                emojiCategoryItems.put(":outbox_tray:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e4 : R.drawable.emo_1f4e4_small);
                emojiCategoryItems.put(":inbox_tray:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e5 : R.drawable.emo_1f4e5_small);
                emojiCategoryItems.put(":package:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e6 : R.drawable.emo_1f4e6_small);
                emojiCategoryItems.put(":e_mail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e7 : R.drawable.emo_1f4e7_small);
                emojiCategoryItems.put(":incoming_envelope:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e8 : R.drawable.emo_1f4e8_small);
                emojiCategoryItems.put(":envelope_with_arrow:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4e9 : R.drawable.emo_1f4e9_small);
                emojiCategoryItems.put(":mailbox_closed:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ea : R.drawable.emo_1f4ea_small);
                emojiCategoryItems.put(":mailbox:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4eb : R.drawable.emo_1f4eb_small);
                emojiCategoryItems.put(":mailbox_with_mail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ec : R.drawable.emo_1f4ec_small);
                emojiCategoryItems.put(":mailbox_with_no_mail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ed : R.drawable.emo_1f4ed_small);
                emojiCategoryItems.put(":postbox:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ee : R.drawable.emo_1f4ee_small);
                emojiCategoryItems.put(":postal_horn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4ef : R.drawable.emo_1f4ef_small);
                emojiCategoryItems.put(":newspaper:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f0 : R.drawable.emo_1f4f0_small);
                emojiCategoryItems.put(":iphone:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f1 : R.drawable.emo_1f4f1_small);
                emojiCategoryItems.put(":calling:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f2 : R.drawable.emo_1f4f2_small);
                emojiCategoryItems.put(":vibration_mode:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f3 : R.drawable.emo_1f4f3_small);
                emojiCategoryItems.put(":mobile_phone_off:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f4 : R.drawable.emo_1f4f4_small);
                emojiCategoryItems.put(":no_mobile_phones:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f5 : R.drawable.emo_1f4f5_small);
                emojiCategoryItems.put(":signal_strength:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f6 : R.drawable.emo_1f4f6_small);
                emojiCategoryItems.put(":camera:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f7 : R.drawable.emo_1f4f7_small);
                emojiCategoryItems.put(":video_camera:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4f9 : R.drawable.emo_1f4f9_small);
                emojiCategoryItems.put(":television:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4fa : R.drawable.emo_1f4fa_small);
                emojiCategoryItems.put(":radio:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4fb : R.drawable.emo_1f4fb_small);
                emojiCategoryItems.put(":vhs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f4fc : R.drawable.emo_1f4fc_small);
                emojiCategoryItems.put(":twisted_rightwards_arrows:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f500 : R.drawable.emo_1f500_small);
                emojiCategoryItems.put(":repeat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f501 : R.drawable.emo_1f501_small);
                emojiCategoryItems.put(":repeat_one:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f502 : R.drawable.emo_1f502_small);
                emojiCategoryItems.put(":arrows_clockwise:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f503 : R.drawable.emo_1f503_small);
                emojiCategoryItems.put(":arrows_counterclockwise:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f504 : R.drawable.emo_1f504_small);
                emojiCategoryItems.put(":low_brightness:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f505 : R.drawable.emo_1f505_small);
                emojiCategoryItems.put(":high_brightness:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f506 : R.drawable.emo_1f506_small);
                emojiCategoryItems.put(":mute:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f507 : R.drawable.emo_1f507_small);
                emojiCategoryItems.put(":speaker:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f508 : R.drawable.emo_1f508_small);
                emojiCategoryItems.put(":sound:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f509 : R.drawable.emo_1f509_small);
                emojiCategoryItems.put(":closed_lock_with_key:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f510 : R.drawable.emo_1f510_small);
                emojiCategoryItems.put(":key:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f511 : R.drawable.emo_1f511_small);
                emojiCategoryItems.put(":lock:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f512 : R.drawable.emo_1f512_small);
                emojiCategoryItems.put(":unlock:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f513 : R.drawable.emo_1f513_small);
                emojiCategoryItems.put(":bell:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f514 : R.drawable.emo_1f514_small);
                emojiCategoryItems.put(":no_bell:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f515 : R.drawable.emo_1f515_small);
                emojiCategoryItems.put(":bookmark:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f516 : R.drawable.emo_1f516_small);
                emojiCategoryItems.put(":link:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f517 : R.drawable.emo_1f517_small);
                emojiCategoryItems.put(":radio_button:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f518 : R.drawable.emo_1f518_small);
                emojiCategoryItems.put(":back:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f519 : R.drawable.emo_1f519_small);
                emojiCategoryItems.put(":fire:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f525 : R.drawable.emo_1f525_small);
                emojiCategoryItems.put(":flashlight:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f526 : R.drawable.emo_1f526_small);
                emojiCategoryItems.put(":wrench:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f527 : R.drawable.emo_1f527_small);
                emojiCategoryItems.put(":hammer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f528 : R.drawable.emo_1f528_small);
                emojiCategoryItems.put(":nut_and_bolt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f529 : R.drawable.emo_1f529_small);
                emojiCategoryItems.put(":beginner:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f530 : R.drawable.emo_1f530_small);
                emojiCategoryItems.put(":trident:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f531 : R.drawable.emo_1f531_small);
                emojiCategoryItems.put(":black_square_button:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f532 : R.drawable.emo_1f532_small);
                emojiCategoryItems.put(":white_square_button:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f533 : R.drawable.emo_1f533_small);
                emojiCategoryItems.put(":red_circle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f534 : R.drawable.emo_1f534_small);
                emojiCategoryItems.put(":large_blue_circle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f535 : R.drawable.emo_1f535_small);
                emojiCategoryItems.put(":large_orange_diamond:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f536 : R.drawable.emo_1f536_small);
                emojiCategoryItems.put(":large_blue_diamond:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f537 : R.drawable.emo_1f537_small);
                emojiCategoryItems.put(":small_orange_diamond:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f538 : R.drawable.emo_1f538_small);
                emojiCategoryItems.put(":small_blue_diamond:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f539 : R.drawable.emo_1f539_small);
                emojiCategoryItems.put(":raised_hands:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f64c : R.drawable.emo_1f64c_small);
                emojiCategoryItems.put(":pray:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f64f : R.drawable.emo_1f64f_small);
                emojiCategoryItems.put(":traffic_light:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a5 : R.drawable.emo_1f6a5_small);
                emojiCategoryItems.put(":vertical_traffic_light:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a6 : R.drawable.emo_1f6a6_small);
                emojiCategoryItems.put(":construction:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a7 : R.drawable.emo_1f6a7_small);
                emojiCategoryItems.put(":rotating_light:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a8 : R.drawable.emo_1f6a8_small);
                emojiCategoryItems.put(":triangular_flag_on_post:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a9 : R.drawable.emo_1f6a9_small);
                emojiCategoryItems.put(":door:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6aa : R.drawable.emo_1f6aa_small);
                emojiCategoryItems.put(":no_entry_sign:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6ab : R.drawable.emo_1f6ab_small);
                emojiCategoryItems.put(":smoking:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6ac : R.drawable.emo_1f6ac_small);
                emojiCategoryItems.put(":no_smoking:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6ad : R.drawable.emo_1f6ad_small);
                emojiCategoryItems.put(":put_litter_in_its_place:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6ae : R.drawable.emo_1f6ae_small);
                emojiCategoryItems.put(":do_not_litter:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6af : R.drawable.emo_1f6af_small);
                emojiCategoryItems.put(":potable_water:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b0 : R.drawable.emo_1f6b0_small);
                emojiCategoryItems.put(":non_potable_water:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b1 : R.drawable.emo_1f6b1_small);
                emojiCategoryItems.put(":bike:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b2 : R.drawable.emo_1f6b2_small);
                emojiCategoryItems.put(":no_bicycles:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b3 : R.drawable.emo_1f6b3_small);
                emojiCategoryItems.put(":bicyclist:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b4 : R.drawable.emo_1f6b4_small);
                emojiCategoryItems.put(":mountain_bicyclist:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b5 : R.drawable.emo_1f6b5_small);
                emojiCategoryItems.put(":walking:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b6 : R.drawable.emo_1f6b6_small);
                emojiCategoryItems.put(":no_pedestrians:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b7 : R.drawable.emo_1f6b7_small);
                emojiCategoryItems.put(":children_crossing:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b8 : R.drawable.emo_1f6b8_small);
                emojiCategoryItems.put(":mens:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6b9 : R.drawable.emo_1f6b9_small);
                emojiCategoryItems.put(":womens:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6ba : R.drawable.emo_1f6ba_small);
                emojiCategoryItems.put(":restroom:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6bb : R.drawable.emo_1f6bb_small);
                emojiCategoryItems.put(":baby_symbol:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6bc : R.drawable.emo_1f6bc_small);
                emojiCategoryItems.put(":toilet:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6bd : R.drawable.emo_1f6bd_small);
                emojiCategoryItems.put(":wc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6be : R.drawable.emo_1f6be_small);
                emojiCategoryItems.put(":shower:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6bf : R.drawable.emo_1f6bf_small);
                emojiCategoryItems.put(":bath:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6c0 : R.drawable.emo_1f6c0_small);
                emojiCategoryItems.put(":bathtub:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6c1 : R.drawable.emo_1f6c1_small);
                emojiCategoryItems.put(":passport_control:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6c2 : R.drawable.emo_1f6c2_small);
                emojiCategoryItems.put(":customs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6c3 : R.drawable.emo_1f6c3_small);
                emojiCategoryItems.put(":baggage_claim:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6c4 : R.drawable.emo_1f6c4_small);
                emojiCategoryItems.put(":left_luggage:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6c5 : R.drawable.emo_1f6c5_small);
                emojiCategoryItems.put(":bangbang:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_203c : R.drawable.emo_203c_small);
                emojiCategoryItems.put(":interrobang:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2049 : R.drawable.emo_2049_small);
                emojiCategoryItems.put(":information_source:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2139 : R.drawable.emo_2139_small);
                emojiCategoryItems.put(":left_right_arrow:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2194 : R.drawable.emo_2194_small);
                emojiCategoryItems.put(":arrow_up_down:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2195 : R.drawable.emo_2195_small);
                emojiCategoryItems.put(":arrow_upper_left:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2196 : R.drawable.emo_2196_small);
                emojiCategoryItems.put(":arrow_upper_right:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2197 : R.drawable.emo_2197_small);
                emojiCategoryItems.put(":arrow_lower_right:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2198 : R.drawable.emo_2198_small);
                emojiCategoryItems.put(":arrow_lower_left:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2199 : R.drawable.emo_2199_small);
                emojiCategoryItems.put(":leftwards_arrow_with_hook:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_21a9 : R.drawable.emo_21a9_small);
                emojiCategoryItems.put(":arrow_right_hook:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_21aa : R.drawable.emo_21aa_small);
                emojiCategoryItems.put(":watch:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_231a : R.drawable.emo_231a_small);
                emojiCategoryItems.put(":hourglass:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_231b : R.drawable.emo_231b_small);
                emojiCategoryItems.put(":fast_forward:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_23e9 : R.drawable.emo_23e9_small);
                emojiCategoryItems.put(":rewind:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_23ea : R.drawable.emo_23ea_small);
                emojiCategoryItems.put(":arrow_double_up:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_23eb : R.drawable.emo_23eb_small);
                emojiCategoryItems.put(":arrow_double_down:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_23ec : R.drawable.emo_23ec_small);
                emojiCategoryItems.put(":alarm_clock:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_23f0 : R.drawable.emo_23f0_small);
                emojiCategoryItems.put(":hourglass_flowing_sand:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_23f3 : R.drawable.emo_23f3_small);
                // Single-letter keys such as ":m:", ":v:", ":x:", ":o:", ":a:" and ":b:" are
                // ordinary map keys. They do not clash with the two-letter keys in
                // TRAVEL_AND_PLACES.
                emojiCategoryItems.put(":m:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_24c2 : R.drawable.emo_24c2_small);
                emojiCategoryItems.put(":black_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25aa : R.drawable.emo_25aa_small);
                emojiCategoryItems.put(":white_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25ab : R.drawable.emo_25ab_small);
                emojiCategoryItems.put(":arrow_forward:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25b6 : R.drawable.emo_25b6_small);
                // The ":brb:" alias uses this emo_25c0 pair. Editing this line does not update it.
                emojiCategoryItems.put(":arrow_backward:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25c0 : R.drawable.emo_25c0_small);
                emojiCategoryItems.put(":white_medium_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25fb : R.drawable.emo_25fb_small);
                emojiCategoryItems.put(":black_medium_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25fc : R.drawable.emo_25fc_small);
                // The smaller squares have their own keys, so these four puts leave four
                // entries.
                emojiCategoryItems.put(":white_medium_small_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25fd : R.drawable.emo_25fd_small);
                emojiCategoryItems.put(":black_medium_small_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_25fe : R.drawable.emo_25fe_small);
                emojiCategoryItems.put(":sunny:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2600 : R.drawable.emo_2600_small);
                emojiCategoryItems.put(":cloud:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2601 : R.drawable.emo_2601_small);
                emojiCategoryItems.put(":ballot_box_with_check:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2611 : R.drawable.emo_2611_small);
                emojiCategoryItems.put(":umbrella:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2614 : R.drawable.emo_2614_small);
                emojiCategoryItems.put(":coffee:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2615 : R.drawable.emo_2615_small);
                emojiCategoryItems.put(":point_up:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_261d : R.drawable.emo_261d_small);
                emojiCategoryItems.put(":aries:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2648 : R.drawable.emo_2648_small);
                emojiCategoryItems.put(":taurus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2649 : R.drawable.emo_2649_small);
                emojiCategoryItems.put(":gemini:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_264a : R.drawable.emo_264a_small);
                emojiCategoryItems.put(":cancer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_264b : R.drawable.emo_264b_small);
                emojiCategoryItems.put(":leo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_264c : R.drawable.emo_264c_small);
                emojiCategoryItems.put(":virgo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_264d : R.drawable.emo_264d_small);
                emojiCategoryItems.put(":libra:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_264e : R.drawable.emo_264e_small);
                emojiCategoryItems.put(":scorpius:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_264f : R.drawable.emo_264f_small);
                emojiCategoryItems.put(":sagittarius:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2650 : R.drawable.emo_2650_small);
                emojiCategoryItems.put(":capricorn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2651 : R.drawable.emo_2651_small);
                emojiCategoryItems.put(":aquarius:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2652 : R.drawable.emo_2652_small);
                emojiCategoryItems.put(":pisces:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2653 : R.drawable.emo_2653_small);
                emojiCategoryItems.put(":spades:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2660 : R.drawable.emo_2660_small);
                emojiCategoryItems.put(":clubs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2663 : R.drawable.emo_2663_small);
                emojiCategoryItems.put(":hearts:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2665 : R.drawable.emo_2665_small);
                emojiCategoryItems.put(":hotsprings:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2668 : R.drawable.emo_2668_small);
                emojiCategoryItems.put(":recycle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_267b : R.drawable.emo_267b_small);
                emojiCategoryItems.put(":wheelchair:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_267f : R.drawable.emo_267f_small);
                emojiCategoryItems.put(":anchor:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2693 : R.drawable.emo_2693_small);
                emojiCategoryItems.put(":warning:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26a0 : R.drawable.emo_26a0_small);
                emojiCategoryItems.put(":zap:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26a1 : R.drawable.emo_26a1_small);
                emojiCategoryItems.put(":white_circle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26aa : R.drawable.emo_26aa_small);
                emojiCategoryItems.put(":black_circle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26ab : R.drawable.emo_26ab_small);
                emojiCategoryItems.put(":soccer:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26bd : R.drawable.emo_26bd_small);
                emojiCategoryItems.put(":baseball:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26be : R.drawable.emo_26be_small);
                emojiCategoryItems.put(":snowman:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26c4 : R.drawable.emo_26c4_small);
                emojiCategoryItems.put(":partly_sunny:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26c5 : R.drawable.emo_26c5_small);
                emojiCategoryItems.put(":ophiuchus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26ce : R.drawable.emo_26ce_small);
                emojiCategoryItems.put(":no_entry:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26d4 : R.drawable.emo_26d4_small);
                emojiCategoryItems.put(":church:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26ea : R.drawable.emo_26ea_small);
                emojiCategoryItems.put(":scissors:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2702 : R.drawable.emo_2702_small);
                emojiCategoryItems.put(":white_check_mark:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2705 : R.drawable.emo_2705_small);
                emojiCategoryItems.put(":fist:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_270a : R.drawable.emo_270a_small);
                emojiCategoryItems.put(":raised_hand:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_270b : R.drawable.emo_270b_small);
                emojiCategoryItems.put(":v:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_270c : R.drawable.emo_270c_small);
                emojiCategoryItems.put(":heavy_check_mark:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2714 : R.drawable.emo_2714_small);
                emojiCategoryItems.put(":heavy_multiplication_x:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2716 : R.drawable.emo_2716_small);
                emojiCategoryItems.put(":sparkles:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2728 : R.drawable.emo_2728_small);
                emojiCategoryItems.put(":eight_spoked_asterisk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2733 : R.drawable.emo_2733_small);
                emojiCategoryItems.put(":eight_pointed_black_star:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2734 : R.drawable.emo_2734_small);
                emojiCategoryItems.put(":snowflake:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2744 : R.drawable.emo_2744_small);
                emojiCategoryItems.put(":sparkle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2747 : R.drawable.emo_2747_small);
                // ":hinde:" in the alias table reuses this emo_274c pair.
                emojiCategoryItems.put(":x:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_274c : R.drawable.emo_274c_small);
                emojiCategoryItems.put(":negative_squared_cross_mark:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_274e : R.drawable.emo_274e_small);
                emojiCategoryItems.put(":question:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2753 : R.drawable.emo_2753_small);
                emojiCategoryItems.put(":grey_question:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2754 : R.drawable.emo_2754_small);
                emojiCategoryItems.put(":grey_exclamation:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2755 : R.drawable.emo_2755_small);
                emojiCategoryItems.put(":exclamation:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2757 : R.drawable.emo_2757_small);
                emojiCategoryItems.put(":heavy_plus_sign:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2795 : R.drawable.emo_2795_small);
                emojiCategoryItems.put(":heavy_minus_sign:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2796 : R.drawable.emo_2796_small);
                emojiCategoryItems.put(":heavy_division_sign:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2797 : R.drawable.emo_2797_small);
                emojiCategoryItems.put(":arrow_right:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_27a1 : R.drawable.emo_27a1_small);
                emojiCategoryItems.put(":curly_loop:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_27b0 : R.drawable.emo_27b0_small);
                emojiCategoryItems.put(":loop:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_27bf : R.drawable.emo_27bf_small);
                emojiCategoryItems.put(":arrow_heading_up:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2934 : R.drawable.emo_2934_small);
                emojiCategoryItems.put(":arrow_heading_down:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2935 : R.drawable.emo_2935_small);
                emojiCategoryItems.put(":arrow_left:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b05 : R.drawable.emo_2b05_small);
                emojiCategoryItems.put(":arrow_up:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b06 : R.drawable.emo_2b06_small);
                emojiCategoryItems.put(":arrow_down:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b07 : R.drawable.emo_2b07_small);
                emojiCategoryItems.put(":black_large_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b1b : R.drawable.emo_2b1b_small);
                emojiCategoryItems.put(":white_large_square:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b1c : R.drawable.emo_2b1c_small);
                emojiCategoryItems.put(":star:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b50 : R.drawable.emo_2b50_small);
                emojiCategoryItems.put(":o:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2b55 : R.drawable.emo_2b55_small);
                emojiCategoryItems.put(":wavy_dash:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_3030 : R.drawable.emo_3030_small);
                emojiCategoryItems.put(":part_alternation_mark:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_303d : R.drawable.emo_303d_small);
                emojiCategoryItems.put(":congratulations:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_3297 : R.drawable.emo_3297_small);
                emojiCategoryItems.put(":secret:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_3299 : R.drawable.emo_3299_small);
                emojiCategoryItems.put(":end:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f51a : R.drawable.emo_1f51a_small);
                emojiCategoryItems.put(":on:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f51b : R.drawable.emo_1f51b_small);
                emojiCategoryItems.put(":soon:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f51c : R.drawable.emo_1f51c_small);
                emojiCategoryItems.put(":top:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f51d : R.drawable.emo_1f51d_small);
                emojiCategoryItems.put(":underage:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f51e : R.drawable.emo_1f51e_small);
                emojiCategoryItems.put(":small_red_triangle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f53a : R.drawable.emo_1f53a_small);
                emojiCategoryItems.put(":small_red_triangle_down:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f53b : R.drawable.emo_1f53b_small);
                // The small triangle arrows have their own keys, so ":arrow_up:" and
                // ":arrow_down:" keep their 2b06 and 2b07 drawables, and OTHER_SYMBOLS makes 387
                // puts and holds 387 entries.
                emojiCategoryItems.put(":arrow_up_small:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f53c : R.drawable.emo_1f53c_small);
                emojiCategoryItems.put(":arrow_down_small:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f53d : R.drawable.emo_1f53d_small);
                emojiCategoryItems.put(":a:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f170 : R.drawable.emo_1f170_small);
                emojiCategoryItems.put(":b:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f171 : R.drawable.emo_1f171_small);
                // This ":cl:" entry survives only in a map built for OTHER_SYMBOLS alone.
                // TRAVEL_AND_PLACES also puts ":cl:", with R.drawable.emo_1f1e8_1f1f1, and
                // getEmojiShortnameResourceIdMap merges that category later. The merged map
                // therefore keeps ":cl:" at this entry's position but with the TRAVEL_AND_PLACES
                // drawable.
                emojiCategoryItems.put(":cl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f191 : R.drawable.emo_1f191_small);
                emojiCategoryItems.put(":cool:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f192 : R.drawable.emo_1f192_small);
                emojiCategoryItems.put(":free:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f193 : R.drawable.emo_1f193_small);
                emojiCategoryItems.put(":iid:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f194 : R.drawable.emo_1f194_small);
                emojiCategoryItems.put(":new:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f195 : R.drawable.emo_1f195_small);
                emojiCategoryItems.put(":nang:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f196 : R.drawable.emo_1f196_small);
                // Two aliases share this emo_1f197 pair. ":yes:" uses the usual ternary, and
                // ":sige:" reaches the unsuffixed id through the local constant
                // sigeNormalDrawable.
                emojiCategoryItems.put(":ok:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f197 : R.drawable.emo_1f197_small);
                emojiCategoryItems.put(":sos:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f198 : R.drawable.emo_1f198_small);
                emojiCategoryItems.put(":up:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f199 : R.drawable.emo_1f199_small);
                emojiCategoryItems.put(":koko:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f201 : R.drawable.emo_1f201_small);
                // As with ":cl:", TRAVEL_AND_PLACES puts ":sa:" again, with
                // R.drawable.emo_1f1f8_1f1e6. After the merge, this slot shows that drawable
                // instead of emo_1f202.
                emojiCategoryItems.put(":sa:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f202 : R.drawable.emo_1f202_small);
                emojiCategoryItems.put(":u7981:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f232 : R.drawable.emo_1f232_small);
                emojiCategoryItems.put(":u7a7a:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f233 : R.drawable.emo_1f233_small);
                emojiCategoryItems.put(":u5408:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f234 : R.drawable.emo_1f234_small);
                emojiCategoryItems.put(":u6e80:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f235 : R.drawable.emo_1f235_small);
                emojiCategoryItems.put(":u6709:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f236 : R.drawable.emo_1f236_small);
                emojiCategoryItems.put(":u6708:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f237 : R.drawable.emo_1f237_small);
                emojiCategoryItems.put(":u7533:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f238 : R.drawable.emo_1f238_small);
                emojiCategoryItems.put(":u5272:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f239 : R.drawable.emo_1f239_small);
                emojiCategoryItems.put(":ideograph_advantage:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f250 : R.drawable.emo_1f250_small);
                emojiCategoryItems.put(":accept:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f251 : R.drawable.emo_1f251_small);
                // This break ends OTHER_SYMBOLS after its 387 puts.
                break;

            // This category makes 286 puts and is the last one merged. Its values win for any key
            // it shares with an earlier category, as shown by ":cl:" and ":sa:".
            case TRAVEL_AND_PLACES:
                // ":oncoming_taxi:" deliberately comes before ":taxi:". The display order here is
                // hand-chosen, so do not sort these lines.
                emojiCategoryItems.put(":oncoming_taxi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f696 : R.drawable.emo_1f696_small);
                emojiCategoryItems.put(":taxi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f695 : R.drawable.emo_1f695_small);
                emojiCategoryItems.put(":red_car:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f697 : R.drawable.emo_1f697_small);
                emojiCategoryItems.put(":oncoming_automobile:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f698 : R.drawable.emo_1f698_small);
                emojiCategoryItems.put(":blue_car:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f699 : R.drawable.emo_1f699_small);
                emojiCategoryItems.put(":police_car:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f693 : R.drawable.emo_1f693_small);
                emojiCategoryItems.put(":oncoming_police_car:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f694 : R.drawable.emo_1f694_small);
                emojiCategoryItems.put(":bus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f68c : R.drawable.emo_1f68c_small);
                emojiCategoryItems.put(":oncoming_bus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f68d : R.drawable.emo_1f68d_small);
                emojiCategoryItems.put(":trolleybus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f68e : R.drawable.emo_1f68e_small);
                emojiCategoryItems.put(":busstop:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f68f : R.drawable.emo_1f68f_small);
                emojiCategoryItems.put(":minibus:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f690 : R.drawable.emo_1f690_small);
                emojiCategoryItems.put(":ambulance:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f691 : R.drawable.emo_1f691_small);
                emojiCategoryItems.put(":fire_engine:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f692 : R.drawable.emo_1f692_small);
                emojiCategoryItems.put(":truck:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f69a : R.drawable.emo_1f69a_small);
                emojiCategoryItems.put(":articulated_lorry:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f69b : R.drawable.emo_1f69b_small);
                emojiCategoryItems.put(":tractor:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f69c : R.drawable.emo_1f69c_small);
                emojiCategoryItems.put(":railway_car:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f683 : R.drawable.emo_1f683_small);
                emojiCategoryItems.put(":bullettrain_side:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f684 : R.drawable.emo_1f684_small);
                emojiCategoryItems.put(":bullettrain_front:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f685 : R.drawable.emo_1f685_small);
                emojiCategoryItems.put(":train2:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f686 : R.drawable.emo_1f686_small);
                emojiCategoryItems.put(":metro:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f687 : R.drawable.emo_1f687_small);
                emojiCategoryItems.put(":light_rail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f688 : R.drawable.emo_1f688_small);
                emojiCategoryItems.put(":station:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f689 : R.drawable.emo_1f689_small);
                emojiCategoryItems.put(":tram:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f68a : R.drawable.emo_1f68a_small);
                emojiCategoryItems.put(":train:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f68b : R.drawable.emo_1f68b_small);
                emojiCategoryItems.put(":monorail:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f69d : R.drawable.emo_1f69d_small);
                emojiCategoryItems.put(":mountain_railway:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f69e : R.drawable.emo_1f69e_small);
                emojiCategoryItems.put(":suspension_railway:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f69f : R.drawable.emo_1f69f_small);
                emojiCategoryItems.put(":mountain_cableway:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a0 : R.drawable.emo_1f6a0_small);
                emojiCategoryItems.put(":aerial_tramway:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a1 : R.drawable.emo_1f6a1_small);
                emojiCategoryItems.put(":ship:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a2 : R.drawable.emo_1f6a2_small);
                emojiCategoryItems.put(":rowboat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a3 : R.drawable.emo_1f6a3_small);
                emojiCategoryItems.put(":speedboat:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f6a4 : R.drawable.emo_1f6a4_small);
                emojiCategoryItems.put(":golf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_26f3 : R.drawable.emo_26f3_small);
                emojiCategoryItems.put(":airplane:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2708 : R.drawable.emo_2708_small);
                emojiCategoryItems.put(":envelope:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_2709 : R.drawable.emo_2709_small);
                emojiCategoryItems.put(":rocket:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f680 : R.drawable.emo_1f680_small);
                emojiCategoryItems.put(":helicopter:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f681 : R.drawable.emo_1f681_small);
                emojiCategoryItems.put(":steam_locomotive:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f682 : R.drawable.emo_1f682_small);
                emojiCategoryItems.put(":ocean:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f30a : R.drawable.emo_1f30a_small);
                emojiCategoryItems.put(":volcano:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f30b : R.drawable.emo_1f30b_small);
                emojiCategoryItems.put(":milky_way:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f30c : R.drawable.emo_1f30c_small);
                emojiCategoryItems.put(":earth_africa:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f30d : R.drawable.emo_1f30d_small);
                emojiCategoryItems.put(":earth_americas:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f30e : R.drawable.emo_1f30e_small);
                emojiCategoryItems.put(":earth_asia:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f30f : R.drawable.emo_1f30f_small);
                emojiCategoryItems.put(":carousel_horse:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a0 : R.drawable.emo_1f3a0_small);
                emojiCategoryItems.put(":ferris_wheel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a1 : R.drawable.emo_1f3a1_small);
                emojiCategoryItems.put(":roller_coaster:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3a2 : R.drawable.emo_1f3a2_small);
                emojiCategoryItems.put(":house:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e0 : R.drawable.emo_1f3e0_small);
                emojiCategoryItems.put(":house_with_garden:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e1 : R.drawable.emo_1f3e1_small);
                emojiCategoryItems.put(":office:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e2 : R.drawable.emo_1f3e2_small);
                emojiCategoryItems.put(":post_office:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e3 : R.drawable.emo_1f3e3_small);
                emojiCategoryItems.put(":european_post_office:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e4 : R.drawable.emo_1f3e4_small);
                emojiCategoryItems.put(":hospital:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e5 : R.drawable.emo_1f3e5_small);
                emojiCategoryItems.put(":bank:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e6 : R.drawable.emo_1f3e6_small);
                emojiCategoryItems.put(":atm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e7 : R.drawable.emo_1f3e7_small);
                emojiCategoryItems.put(":hotel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e8 : R.drawable.emo_1f3e8_small);
                emojiCategoryItems.put(":love_hotel:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3e9 : R.drawable.emo_1f3e9_small);
                emojiCategoryItems.put(":convenience_store:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3ea : R.drawable.emo_1f3ea_small);
                emojiCategoryItems.put(":school:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3eb : R.drawable.emo_1f3eb_small);
                emojiCategoryItems.put(":european_castle:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f3f0 : R.drawable.emo_1f3f0_small);
                emojiCategoryItems.put(":wedding:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f492 : R.drawable.emo_1f492_small);
                emojiCategoryItems.put(":mount_fuji:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f5fb : R.drawable.emo_1f5fb_small);
                emojiCategoryItems.put(":tokyo_tower:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f5fc : R.drawable.emo_1f5fc_small);
                emojiCategoryItems.put(":statue_of_liberty:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f5fd : R.drawable.emo_1f5fd_small);
                emojiCategoryItems.put(":japan:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f5fe : R.drawable.emo_1f5fe_small);
                emojiCategoryItems.put(":moyai:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f5ff : R.drawable.emo_1f5ff_small);
                // From this line to the end of the case, 218 two-letter keys map to drawables
                // whose names have two parts. The keys follow alphabetical order, which becomes
                // the picker order.
                emojiCategoryItems.put(":ac:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1e8 : R.drawable.emo_1f1e6_1f1e8_small);
                emojiCategoryItems.put(":ad:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1e9 : R.drawable.emo_1f1e6_1f1e9_small);
                emojiCategoryItems.put(":ae:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1ea : R.drawable.emo_1f1e6_1f1ea_small);
                emojiCategoryItems.put(":af:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1eb : R.drawable.emo_1f1e6_1f1eb_small);
                emojiCategoryItems.put(":ag:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1ec : R.drawable.emo_1f1e6_1f1ec_small);
                emojiCategoryItems.put(":ai:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1ee : R.drawable.emo_1f1e6_1f1ee_small);
                emojiCategoryItems.put(":al:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1f1 : R.drawable.emo_1f1e6_1f1f1_small);
                emojiCategoryItems.put(":am:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1f2 : R.drawable.emo_1f1e6_1f1f2_small);
                emojiCategoryItems.put(":ao:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1f4 : R.drawable.emo_1f1e6_1f1f4_small);
                emojiCategoryItems.put(":ar:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1f7 : R.drawable.emo_1f1e6_1f1f7_small);
                emojiCategoryItems.put(":at:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1f9 : R.drawable.emo_1f1e6_1f1f9_small);
                emojiCategoryItems.put(":au:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1fa : R.drawable.emo_1f1e6_1f1fa_small);
                emojiCategoryItems.put(":aw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1fc : R.drawable.emo_1f1e6_1f1fc_small);
                emojiCategoryItems.put(":az:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e6_1f1ff : R.drawable.emo_1f1e6_1f1ff_small);
                emojiCategoryItems.put(":ba:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1e6 : R.drawable.emo_1f1e7_1f1e6_small);
                emojiCategoryItems.put(":bb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1e7 : R.drawable.emo_1f1e7_1f1e7_small);
                emojiCategoryItems.put(":bd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1e9 : R.drawable.emo_1f1e7_1f1e9_small);
                emojiCategoryItems.put(":be:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1ea : R.drawable.emo_1f1e7_1f1ea_small);
                emojiCategoryItems.put(":bf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1eb : R.drawable.emo_1f1e7_1f1eb_small);
                emojiCategoryItems.put(":bg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1ec : R.drawable.emo_1f1e7_1f1ec_small);
                emojiCategoryItems.put(":bh:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1ed : R.drawable.emo_1f1e7_1f1ed_small);
                emojiCategoryItems.put(":bi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1ee : R.drawable.emo_1f1e7_1f1ee_small);
                emojiCategoryItems.put(":bj:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1ef : R.drawable.emo_1f1e7_1f1ef_small);
                emojiCategoryItems.put(":bm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1f2 : R.drawable.emo_1f1e7_1f1f2_small);
                emojiCategoryItems.put(":bn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1f3 : R.drawable.emo_1f1e7_1f1f3_small);
                emojiCategoryItems.put(":bo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1f4 : R.drawable.emo_1f1e7_1f1f4_small);
                emojiCategoryItems.put(":br:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1f7 : R.drawable.emo_1f1e7_1f1f7_small);
                emojiCategoryItems.put(":bs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1f8 : R.drawable.emo_1f1e7_1f1f8_small);
                emojiCategoryItems.put(":bt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1f9 : R.drawable.emo_1f1e7_1f1f9_small);
                emojiCategoryItems.put(":bw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1fc : R.drawable.emo_1f1e7_1f1fc_small);
                emojiCategoryItems.put(":by:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1fe : R.drawable.emo_1f1e7_1f1fe_small);
                emojiCategoryItems.put(":bz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e7_1f1ff : R.drawable.emo_1f1e7_1f1ff_small);
                emojiCategoryItems.put(":ca:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1e6 : R.drawable.emo_1f1e8_1f1e6_small);
                emojiCategoryItems.put(":cd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1e9 : R.drawable.emo_1f1e8_1f1e9_small);
                emojiCategoryItems.put(":cf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1eb : R.drawable.emo_1f1e8_1f1eb_small);
                emojiCategoryItems.put(":cg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1ec : R.drawable.emo_1f1e8_1f1ec_small);
                emojiCategoryItems.put(":ch:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1ed : R.drawable.emo_1f1e8_1f1ed_small);
                emojiCategoryItems.put(":ci:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1ee : R.drawable.emo_1f1e8_1f1ee_small);
                // This put reuses the key ":cl:" that OTHER_SYMBOLS already defines. In a
                // single-category map it is simply an entry. In the merged map it replaces that
                // category's value while the key keeps OTHER_SYMBOLS' earlier position.
                emojiCategoryItems.put(":cl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1f1 : R.drawable.emo_1f1e8_1f1f1_small);
                emojiCategoryItems.put(":cm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1f2 : R.drawable.emo_1f1e8_1f1f2_small);
                emojiCategoryItems.put(":cn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1f3 : R.drawable.emo_1f1e8_1f1f3_small);
                emojiCategoryItems.put(":co:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1f4 : R.drawable.emo_1f1e8_1f1f4_small);
                emojiCategoryItems.put(":cr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1f7 : R.drawable.emo_1f1e8_1f1f7_small);
                emojiCategoryItems.put(":cu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1fa : R.drawable.emo_1f1e8_1f1fa_small);
                emojiCategoryItems.put(":cv:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1fb : R.drawable.emo_1f1e8_1f1fb_small);
                emojiCategoryItems.put(":cy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1fe : R.drawable.emo_1f1e8_1f1fe_small);
                emojiCategoryItems.put(":cz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e8_1f1ff : R.drawable.emo_1f1e8_1f1ff_small);
                emojiCategoryItems.put(":de:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e9_1f1ea : R.drawable.emo_1f1e9_1f1ea_small);
                emojiCategoryItems.put(":dj:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e9_1f1ef : R.drawable.emo_1f1e9_1f1ef_small);
                emojiCategoryItems.put(":dk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e9_1f1f0 : R.drawable.emo_1f1e9_1f1f0_small);
                emojiCategoryItems.put(":dm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e9_1f1f2 : R.drawable.emo_1f1e9_1f1f2_small);
                emojiCategoryItems.put(":do:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e9_1f1f4 : R.drawable.emo_1f1e9_1f1f4_small);
                emojiCategoryItems.put(":dz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1e9_1f1ff : R.drawable.emo_1f1e9_1f1ff_small);
                emojiCategoryItems.put(":ec:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1e8 : R.drawable.emo_1f1ea_1f1e8_small);
                emojiCategoryItems.put(":ee:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1ea : R.drawable.emo_1f1ea_1f1ea_small);
                emojiCategoryItems.put(":eg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1ec : R.drawable.emo_1f1ea_1f1ec_small);
                emojiCategoryItems.put(":eh:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1ed : R.drawable.emo_1f1ea_1f1ed_small);
                emojiCategoryItems.put(":er:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1f7 : R.drawable.emo_1f1ea_1f1f7_small);
                emojiCategoryItems.put(":es:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1f8 : R.drawable.emo_1f1ea_1f1f8_small);
                emojiCategoryItems.put(":et:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ea_1f1f9 : R.drawable.emo_1f1ea_1f1f9_small);
                emojiCategoryItems.put(":fi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1eb_1f1ee : R.drawable.emo_1f1eb_1f1ee_small);
                emojiCategoryItems.put(":fj:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1eb_1f1ef : R.drawable.emo_1f1eb_1f1ef_small);
                emojiCategoryItems.put(":fk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1eb_1f1f0 : R.drawable.emo_1f1eb_1f1f0_small);
                emojiCategoryItems.put(":fm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1eb_1f1f2 : R.drawable.emo_1f1eb_1f1f2_small);
                emojiCategoryItems.put(":fo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1eb_1f1f4 : R.drawable.emo_1f1eb_1f1f4_small);
                emojiCategoryItems.put(":fr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1eb_1f1f7 : R.drawable.emo_1f1eb_1f1f7_small);
                emojiCategoryItems.put(":ga:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1e6 : R.drawable.emo_1f1ec_1f1e6_small);
                emojiCategoryItems.put(":gb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1e7 : R.drawable.emo_1f1ec_1f1e7_small);
                emojiCategoryItems.put(":gd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1e9 : R.drawable.emo_1f1ec_1f1e9_small);
                emojiCategoryItems.put(":ge:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1ea : R.drawable.emo_1f1ec_1f1ea_small);
                emojiCategoryItems.put(":gh:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1ed : R.drawable.emo_1f1ec_1f1ed_small);
                emojiCategoryItems.put(":gi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1ee : R.drawable.emo_1f1ec_1f1ee_small);
                emojiCategoryItems.put(":gl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1f1 : R.drawable.emo_1f1ec_1f1f1_small);
                emojiCategoryItems.put(":gm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1f2 : R.drawable.emo_1f1ec_1f1f2_small);
                emojiCategoryItems.put(":gn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1f3 : R.drawable.emo_1f1ec_1f1f3_small);
                emojiCategoryItems.put(":gq:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1f6 : R.drawable.emo_1f1ec_1f1f6_small);
                emojiCategoryItems.put(":gr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1f7 : R.drawable.emo_1f1ec_1f1f7_small);
                emojiCategoryItems.put(":gt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1f9 : R.drawable.emo_1f1ec_1f1f9_small);
                emojiCategoryItems.put(":gu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1fa : R.drawable.emo_1f1ec_1f1fa_small);
                emojiCategoryItems.put(":gw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1fc : R.drawable.emo_1f1ec_1f1fc_small);
                emojiCategoryItems.put(":gy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ec_1f1fe : R.drawable.emo_1f1ec_1f1fe_small);
                emojiCategoryItems.put(":hk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ed_1f1f0 : R.drawable.emo_1f1ed_1f1f0_small);
                emojiCategoryItems.put(":hn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ed_1f1f3 : R.drawable.emo_1f1ed_1f1f3_small);
                emojiCategoryItems.put(":hr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ed_1f1f7 : R.drawable.emo_1f1ed_1f1f7_small);
                emojiCategoryItems.put(":ht:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ed_1f1f9 : R.drawable.emo_1f1ed_1f1f9_small);
                emojiCategoryItems.put(":hu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ed_1f1fa : R.drawable.emo_1f1ed_1f1fa_small);
                emojiCategoryItems.put(":id:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1e9 : R.drawable.emo_1f1ee_1f1e9_small);
                emojiCategoryItems.put(":ie:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1ea : R.drawable.emo_1f1ee_1f1ea_small);
                emojiCategoryItems.put(":il:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1f1 : R.drawable.emo_1f1ee_1f1f1_small);
                emojiCategoryItems.put(":in:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1f3 : R.drawable.emo_1f1ee_1f1f3_small);
                emojiCategoryItems.put(":iq:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1f6 : R.drawable.emo_1f1ee_1f1f6_small);
                emojiCategoryItems.put(":ir:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1f7 : R.drawable.emo_1f1ee_1f1f7_small);
                emojiCategoryItems.put(":is:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1f8 : R.drawable.emo_1f1ee_1f1f8_small);
                emojiCategoryItems.put(":it:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ee_1f1f9 : R.drawable.emo_1f1ee_1f1f9_small);
                emojiCategoryItems.put(":je:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ef_1f1ea : R.drawable.emo_1f1ef_1f1ea_small);
                emojiCategoryItems.put(":jm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ef_1f1f2 : R.drawable.emo_1f1ef_1f1f2_small);
                emojiCategoryItems.put(":jo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ef_1f1f4 : R.drawable.emo_1f1ef_1f1f4_small);
                emojiCategoryItems.put(":jp:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ef_1f1f5 : R.drawable.emo_1f1ef_1f1f5_small);
                emojiCategoryItems.put(":ke:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1ea : R.drawable.emo_1f1f0_1f1ea_small);
                emojiCategoryItems.put(":kg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1ec : R.drawable.emo_1f1f0_1f1ec_small);
                emojiCategoryItems.put(":kh:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1ed : R.drawable.emo_1f1f0_1f1ed_small);
                emojiCategoryItems.put(":ki:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1ee : R.drawable.emo_1f1f0_1f1ee_small);
                emojiCategoryItems.put(":km:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1f2 : R.drawable.emo_1f1f0_1f1f2_small);
                emojiCategoryItems.put(":kn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1f3 : R.drawable.emo_1f1f0_1f1f3_small);
                emojiCategoryItems.put(":kp:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1f5 : R.drawable.emo_1f1f0_1f1f5_small);
                emojiCategoryItems.put(":kr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1f7 : R.drawable.emo_1f1f0_1f1f7_small);
                emojiCategoryItems.put(":kw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1fc : R.drawable.emo_1f1f0_1f1fc_small);
                emojiCategoryItems.put(":ky:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1fe : R.drawable.emo_1f1f0_1f1fe_small);
                emojiCategoryItems.put(":kz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f0_1f1ff : R.drawable.emo_1f1f0_1f1ff_small);
                emojiCategoryItems.put(":la:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1e6 : R.drawable.emo_1f1f1_1f1e6_small);
                emojiCategoryItems.put(":lb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1e7 : R.drawable.emo_1f1f1_1f1e7_small);
                emojiCategoryItems.put(":lc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1e8 : R.drawable.emo_1f1f1_1f1e8_small);
                emojiCategoryItems.put(":li:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1ee : R.drawable.emo_1f1f1_1f1ee_small);
                emojiCategoryItems.put(":lk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1f0 : R.drawable.emo_1f1f1_1f1f0_small);
                emojiCategoryItems.put(":lr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1f7 : R.drawable.emo_1f1f1_1f1f7_small);
                emojiCategoryItems.put(":ls:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1f8 : R.drawable.emo_1f1f1_1f1f8_small);
                emojiCategoryItems.put(":lt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1f9 : R.drawable.emo_1f1f1_1f1f9_small);
                emojiCategoryItems.put(":lu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1fa : R.drawable.emo_1f1f1_1f1fa_small);
                emojiCategoryItems.put(":lv:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1fb : R.drawable.emo_1f1f1_1f1fb_small);
                emojiCategoryItems.put(":ly:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f1_1f1fe : R.drawable.emo_1f1f1_1f1fe_small);
                emojiCategoryItems.put(":ma:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1e6 : R.drawable.emo_1f1f2_1f1e6_small);
                emojiCategoryItems.put(":mc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1e8 : R.drawable.emo_1f1f2_1f1e8_small);
                emojiCategoryItems.put(":md:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1e9 : R.drawable.emo_1f1f2_1f1e9_small);
                emojiCategoryItems.put(":me:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1ea : R.drawable.emo_1f1f2_1f1ea_small);
                emojiCategoryItems.put(":mg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1ec : R.drawable.emo_1f1f2_1f1ec_small);
                emojiCategoryItems.put(":mh:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1ed : R.drawable.emo_1f1f2_1f1ed_small);
                emojiCategoryItems.put(":mk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f0 : R.drawable.emo_1f1f2_1f1f0_small);
                emojiCategoryItems.put(":ml:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f1 : R.drawable.emo_1f1f2_1f1f1_small);
                emojiCategoryItems.put(":mm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f2 : R.drawable.emo_1f1f2_1f1f2_small);
                emojiCategoryItems.put(":mn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f3 : R.drawable.emo_1f1f2_1f1f3_small);
                emojiCategoryItems.put(":mo:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f4 : R.drawable.emo_1f1f2_1f1f4_small);
                emojiCategoryItems.put(":mr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f7 : R.drawable.emo_1f1f2_1f1f7_small);
                emojiCategoryItems.put(":ms:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f8 : R.drawable.emo_1f1f2_1f1f8_small);
                emojiCategoryItems.put(":mt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1f9 : R.drawable.emo_1f1f2_1f1f9_small);
                emojiCategoryItems.put(":mu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1fa : R.drawable.emo_1f1f2_1f1fa_small);
                emojiCategoryItems.put(":mv:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1fb : R.drawable.emo_1f1f2_1f1fb_small);
                emojiCategoryItems.put(":mw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1fc : R.drawable.emo_1f1f2_1f1fc_small);
                emojiCategoryItems.put(":mx:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1fd : R.drawable.emo_1f1f2_1f1fd_small);
                emojiCategoryItems.put(":my:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1fe : R.drawable.emo_1f1f2_1f1fe_small);
                emojiCategoryItems.put(":mz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f2_1f1ff : R.drawable.emo_1f1f2_1f1ff_small);
                emojiCategoryItems.put(":na:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1e6 : R.drawable.emo_1f1f3_1f1e6_small);
                emojiCategoryItems.put(":nc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1e8 : R.drawable.emo_1f1f3_1f1e8_small);
                emojiCategoryItems.put(":ne:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1ea : R.drawable.emo_1f1f3_1f1ea_small);
                emojiCategoryItems.put(":ng:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1ec : R.drawable.emo_1f1f3_1f1ec_small);
                emojiCategoryItems.put(":ni:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1ee : R.drawable.emo_1f1f3_1f1ee_small);
                emojiCategoryItems.put(":nl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1f1 : R.drawable.emo_1f1f3_1f1f1_small);
                emojiCategoryItems.put(":no:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1f4 : R.drawable.emo_1f1f3_1f1f4_small);
                emojiCategoryItems.put(":np:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1f5 : R.drawable.emo_1f1f3_1f1f5_small);
                emojiCategoryItems.put(":nr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1f7 : R.drawable.emo_1f1f3_1f1f7_small);
                emojiCategoryItems.put(":nu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1fa : R.drawable.emo_1f1f3_1f1fa_small);
                emojiCategoryItems.put(":nz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f3_1f1ff : R.drawable.emo_1f1f3_1f1ff_small);
                emojiCategoryItems.put(":om:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f4_1f1f2 : R.drawable.emo_1f1f4_1f1f2_small);
                emojiCategoryItems.put(":pa:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1e6 : R.drawable.emo_1f1f5_1f1e6_small);
                emojiCategoryItems.put(":pe:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1ea : R.drawable.emo_1f1f5_1f1ea_small);
                emojiCategoryItems.put(":pf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1eb : R.drawable.emo_1f1f5_1f1eb_small);
                emojiCategoryItems.put(":pg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1ec : R.drawable.emo_1f1f5_1f1ec_small);
                // ":pinoy:" and ":filipino:" in the alias table both point at this emo_1f1f5_1f1ed
                // pair. ":filipino:" gets the unsuffixed id through the local constant
                // filipinoNormalDrawable.
                emojiCategoryItems.put(":ph:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1ed : R.drawable.emo_1f1f5_1f1ed_small);
                emojiCategoryItems.put(":pk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1f0 : R.drawable.emo_1f1f5_1f1f0_small);
                emojiCategoryItems.put(":pl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1f1 : R.drawable.emo_1f1f5_1f1f1_small);
                emojiCategoryItems.put(":pr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1f7 : R.drawable.emo_1f1f5_1f1f7_small);
                emojiCategoryItems.put(":ps:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1f8 : R.drawable.emo_1f1f5_1f1f8_small);
                emojiCategoryItems.put(":pt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1f9 : R.drawable.emo_1f1f5_1f1f9_small);
                emojiCategoryItems.put(":pw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1fc : R.drawable.emo_1f1f5_1f1fc_small);
                emojiCategoryItems.put(":py:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f5_1f1fe : R.drawable.emo_1f1f5_1f1fe_small);
                emojiCategoryItems.put(":qa:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f6_1f1e6 : R.drawable.emo_1f1f6_1f1e6_small);
                emojiCategoryItems.put(":ro:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f7_1f1f4 : R.drawable.emo_1f1f7_1f1f4_small);
                emojiCategoryItems.put(":rs:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f7_1f1f8 : R.drawable.emo_1f1f7_1f1f8_small);
                emojiCategoryItems.put(":ru:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f7_1f1fa : R.drawable.emo_1f1f7_1f1fa_small);
                emojiCategoryItems.put(":rw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f7_1f1fc : R.drawable.emo_1f1f7_1f1fc_small);
                // This is the second ":sa:" put across the categories. It is what the merged map
                // ends up holding for that key.
                emojiCategoryItems.put(":sa:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1e6 : R.drawable.emo_1f1f8_1f1e6_small);
                emojiCategoryItems.put(":sb:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1e7 : R.drawable.emo_1f1f8_1f1e7_small);
                emojiCategoryItems.put(":sc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1e8 : R.drawable.emo_1f1f8_1f1e8_small);
                emojiCategoryItems.put(":sd:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1e9 : R.drawable.emo_1f1f8_1f1e9_small);
                emojiCategoryItems.put(":se:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1ea : R.drawable.emo_1f1f8_1f1ea_small);
                emojiCategoryItems.put(":sg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1ec : R.drawable.emo_1f1f8_1f1ec_small);
                emojiCategoryItems.put(":sh:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1ed : R.drawable.emo_1f1f8_1f1ed_small);
                emojiCategoryItems.put(":si:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1ee : R.drawable.emo_1f1f8_1f1ee_small);
                emojiCategoryItems.put(":sk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f0 : R.drawable.emo_1f1f8_1f1f0_small);
                emojiCategoryItems.put(":sl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f1 : R.drawable.emo_1f1f8_1f1f1_small);
                emojiCategoryItems.put(":sm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f2 : R.drawable.emo_1f1f8_1f1f2_small);
                emojiCategoryItems.put(":sn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f3 : R.drawable.emo_1f1f8_1f1f3_small);
                emojiCategoryItems.put(":so:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f4 : R.drawable.emo_1f1f8_1f1f4_small);
                emojiCategoryItems.put(":sr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f7 : R.drawable.emo_1f1f8_1f1f7_small);
                emojiCategoryItems.put(":st:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1f9 : R.drawable.emo_1f1f8_1f1f9_small);
                emojiCategoryItems.put(":sv:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1fb : R.drawable.emo_1f1f8_1f1fb_small);
                emojiCategoryItems.put(":sy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1fe : R.drawable.emo_1f1f8_1f1fe_small);
                emojiCategoryItems.put(":sz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f8_1f1ff : R.drawable.emo_1f1f8_1f1ff_small);
                emojiCategoryItems.put(":td:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1e9 : R.drawable.emo_1f1f9_1f1e9_small);
                emojiCategoryItems.put(":tg:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1ec : R.drawable.emo_1f1f9_1f1ec_small);
                emojiCategoryItems.put(":th:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1ed : R.drawable.emo_1f1f9_1f1ed_small);
                emojiCategoryItems.put(":tj:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1ef : R.drawable.emo_1f1f9_1f1ef_small);
                emojiCategoryItems.put(":tl:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1f1 : R.drawable.emo_1f1f9_1f1f1_small);
                emojiCategoryItems.put(":tm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1f2 : R.drawable.emo_1f1f9_1f1f2_small);
                emojiCategoryItems.put(":tn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1f3 : R.drawable.emo_1f1f9_1f1f3_small);
                emojiCategoryItems.put(":to:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1f4 : R.drawable.emo_1f1f9_1f1f4_small);
                emojiCategoryItems.put(":tr:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1f7 : R.drawable.emo_1f1f9_1f1f7_small);
                emojiCategoryItems.put(":tt:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1f9 : R.drawable.emo_1f1f9_1f1f9_small);
                emojiCategoryItems.put(":tv:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1fb : R.drawable.emo_1f1f9_1f1fb_small);
                emojiCategoryItems.put(":tw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1fc : R.drawable.emo_1f1f9_1f1fc_small);
                emojiCategoryItems.put(":tz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1f9_1f1ff : R.drawable.emo_1f1f9_1f1ff_small);
                emojiCategoryItems.put(":ua:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fa_1f1e6 : R.drawable.emo_1f1fa_1f1e6_small);
                emojiCategoryItems.put(":ug:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fa_1f1ec : R.drawable.emo_1f1fa_1f1ec_small);
                emojiCategoryItems.put(":us:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fa_1f1f8 : R.drawable.emo_1f1fa_1f1f8_small);
                emojiCategoryItems.put(":uy:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fa_1f1fe : R.drawable.emo_1f1fa_1f1fe_small);
                emojiCategoryItems.put(":uz:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fa_1f1ff : R.drawable.emo_1f1fa_1f1ff_small);
                emojiCategoryItems.put(":va:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fb_1f1e6 : R.drawable.emo_1f1fb_1f1e6_small);
                emojiCategoryItems.put(":vc:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fb_1f1e8 : R.drawable.emo_1f1fb_1f1e8_small);
                emojiCategoryItems.put(":ve:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fb_1f1ea : R.drawable.emo_1f1fb_1f1ea_small);
                emojiCategoryItems.put(":vi:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fb_1f1ee : R.drawable.emo_1f1fb_1f1ee_small);
                emojiCategoryItems.put(":vn:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fb_1f1f3 : R.drawable.emo_1f1fb_1f1f3_small);
                emojiCategoryItems.put(":vu:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fb_1f1fa : R.drawable.emo_1f1fb_1f1fa_small);
                emojiCategoryItems.put(":wf:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fc_1f1eb : R.drawable.emo_1f1fc_1f1eb_small);
                emojiCategoryItems.put(":ws:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fc_1f1f8 : R.drawable.emo_1f1fc_1f1f8_small);
                emojiCategoryItems.put(":xk:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fd_1f1f0 : R.drawable.emo_1f1fd_1f1f0_small);
                emojiCategoryItems.put(":ye:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1fe_1f1ea : R.drawable.emo_1f1fe_1f1ea_small);
                emojiCategoryItems.put(":za:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ff_1f1e6 : R.drawable.emo_1f1ff_1f1e6_small);
                emojiCategoryItems.put(":zm:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ff_1f1f2 : R.drawable.emo_1f1ff_1f1f2_small);
                emojiCategoryItems.put(":zw:", EMOJI_SUFFIX.equals(EMOJI_SUFFIX_NONE) ? R.drawable.emo_1f1ff_1f1fc : R.drawable.emo_1f1ff_1f1fc_small);
                // This final break keeps the case self-contained. A category added after it would
                // not receive these entries.
                break;
        }
        // The method never returns null. For a category with no case, it returns the empty map
        // created at the top.
        return emojiCategoryItems;
    }


    /**
     * Returns all Emojis
     */
    public static LinkedHashMap<String, Integer> getEmojiShortnameResourceIdMap(final Context context, EmojiSize emojiSize) {
        // The result is filled in enum order and then, for SMALL only, extended with the extra
        // shortnames. Entries keep the order in which their keys were first inserted.
        LinkedHashMap<String, Integer> emojioneAllShortnameResourceIdMap = new LinkedHashMap<>();
        // values() returns a fresh array in declaration order. That order fixes both where each
        // category's block sits and which category's drawable wins on a shared key.
        EmojiCategory[] emojiCategories = EmojiCategory.values();
        // Each iteration rebuilds the whole category table. putAll appends new keys and overwrites
        // existing ones in place. For example, ":cl:" first enters with OTHER_SYMBOLS' drawable,
        // and the TRAVEL_AND_PLACES pass replaces only its value.
        for (EmojiCategory currentEmoji : emojiCategories) {
            emojioneAllShortnameResourceIdMap.putAll(EmojioneUtils.getEmojiCategory(currentEmoji, emojiSize));
        }

        // NORMAL maps hold only the category entries. Looking up an alias such as ":lol:", or a
        // translated word key, in a NORMAL map returns null.
        if (emojiSize == EmojiSize.SMALL) {
            // The map being filled is passed in as originalEmojis, so translated keys are checked
            // against every category key. The misc map is fully built before putAll runs, so
            // nothing modifies originalEmojis while it is being read. The fixed aliases are not
            // checked against it, however, and an alias key equal to a category key would
            // overwrite that category's drawable here.
            emojioneAllShortnameResourceIdMap.putAll(getAllMiscEmojiShortnameResourceIdMap(context, emojiSize, emojioneAllShortnameResourceIdMap));
        }

        // The caller owns the returned map. Its order is the five categories first, followed by
        // the translated keys and then the aliases.
        return emojioneAllShortnameResourceIdMap;
    }

    /**
     * Get All Misc Emojis [Translated and Others]
     */
    public static HashMap<String, Integer> getAllMiscEmojiShortnameResourceIdMap(final Context context, final EmojiSize emojiSize, LinkedHashMap<String, Integer> originalEmojis) {
        // Using a LinkedHashMap here keeps the translated entries ahead of the aliases in the
        // combined result. The order inside the translated group still comes from HashMap
        // iteration.
        LinkedHashMap<String, Integer> emojiMiscShortnameResourceIdMap = new LinkedHashMap<>();
        // The translated keys are built first and made unique only against originalEmojis and each
        // other. The alias map added next is not part of that check.
        HashMap<String, Integer> translatedEmoji = getTranslatedEmojiShortnameResourceIdMap("", originalEmojis);
        emojiMiscShortnameResourceIdMap.putAll(translatedEmoji);
        // Aliases are added last, so an alias replaces a translated key with the same text. If the
        // asset listed the word "love", the translated ":love:" would end up pointing at the
        // alias's drawable instead.
        emojiMiscShortnameResourceIdMap.putAll(getOtherEmojiShortnameResourceIdMap(emojiSize));
        // The declared return type is HashMap, but the object is a LinkedHashMap. The caller's
        // putAll therefore sees translated entries first, then aliases.
        return emojiMiscShortnameResourceIdMap;
    }


    /**
     * Returns the Other Custom Emojis
     */
    private static HashMap<String, Integer> getOtherEmojiShortnameResourceIdMap(EmojiSize emojiSize) {
        // These locals hold the same unsuffixed ids that the other ternaries in this method name
        // directly. The three puts that use them resolve exactly as their paired keys do.
        final int lylasNormalDrawable = R.drawable.emo_1f46d;
        final int filipinoNormalDrawable = R.drawable.emo_1f1f5_1f1ed;
        final int sigeNormalDrawable = R.drawable.emo_1f197;
        // This method makes 18 puts with 18 distinct keys. Each call builds a new map in this
        // order.
        LinkedHashMap<String, Integer> emojiOtherShortnameResourceIdMap = new LinkedHashMap<>();

        // This local repeats the size switch from getEmojiCategory, written with string literals.
        // The literal values equal EMOJI_SUFFIX_SMALL and EMOJI_SUFFIX_NONE, so both methods
        // choose the same variant for each size.
        String EMOJI_SUFFIX;

        // A null size throws NullPointerException here. It cannot happen through
        // getEmojiShortnameResourceIdMap, because that method only calls this path when the size
        // equals SMALL.
        switch (emojiSize) {
            case SMALL:
                EMOJI_SUFFIX = "_small";
                break;
            case NORMAL:
                EMOJI_SUFFIX = "";
                break;
            // Any future size constant would land here and get _small ids, matching the default in
            // getEmojiCategory.
            default:
                EMOJI_SUFFIX = "_small";
                break;
        }

        // Here is a worked trace: with SMALL the suffix is "_small", equals("") is false, and
        // ":2nite:" maps to R.drawable.emo_1f309_small. That is the same id ":bridge_at_night:"
        // gets in the category tables.
        emojiOtherShortnameResourceIdMap.put(":2nite:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f309 : R.drawable.emo_1f309_small);
        emojiOtherShortnameResourceIdMap.put(":brb:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_25c0 : R.drawable.emo_25c0_small);
        emojiOtherShortnameResourceIdMap.put(":b4n:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f44b : R.drawable.emo_1f44b_small);
        emojiOtherShortnameResourceIdMap.put(":bff:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f46d : R.drawable.emo_1f46d_small);
        emojiOtherShortnameResourceIdMap.put(":gr8:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f64b : R.drawable.emo_1f64b_small);
        // ":ily:" and ":love:" are two keys with identical values. Both resolve to the emo_2764
        // pair used by ":heart:".
        emojiOtherShortnameResourceIdMap.put(":ily:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_2764 : R.drawable.emo_2764_small);
        emojiOtherShortnameResourceIdMap.put(":love:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_2764 : R.drawable.emo_2764_small);
        // This alias duplicates the drawable pair of ":couplekiss:" from the EMOTIONS_AND_PEOPLE
        // table.
        emojiOtherShortnameResourceIdMap.put(":sex:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f48f : R.drawable.emo_1f48f_small);
        emojiOtherShortnameResourceIdMap.put(":lol:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f606 : R.drawable.emo_1f606_small);

        // The condition is negated and the branches are swapped, so the result is the same as the
        // plain pattern. With NORMAL, !"".equals("") is false, so the value is
        // lylasNormalDrawable, which is R.drawable.emo_1f46d. With SMALL, the value is
        // emo_1f46d_small. ":lylas:" therefore always matches ":bff:".
        emojiOtherShortnameResourceIdMap.put(":lylas:", !EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f46d_small : lylasNormalDrawable);
        // ":yes:" and ":sige:" on the next line resolve to the same emo_1f197 pair for either
        // size.
        emojiOtherShortnameResourceIdMap.put(":yes:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f197 : R.drawable.emo_1f197_small);
        // This line has the same inverted form as ":lylas:". NORMAL yields sigeNormalDrawable,
        // which is R.drawable.emo_1f197, and SMALL yields R.drawable.emo_1f197_small.
        emojiOtherShortnameResourceIdMap.put(":sige:", !EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f197_small : sigeNormalDrawable);
        emojiOtherShortnameResourceIdMap.put(":pinoy:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f1f5_1f1ed : R.drawable.emo_1f1f5_1f1ed_small);
        // The inverted condition gives filipinoNormalDrawable for NORMAL and the _small id
        // otherwise. That matches ":pinoy:" on the line above for both sizes.
        emojiOtherShortnameResourceIdMap.put(":filipino:", !EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f1f5_1f1ed_small : filipinoNormalDrawable);
        emojiOtherShortnameResourceIdMap.put(":shit:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f4a9 : R.drawable.emo_1f4a9_small);
        emojiOtherShortnameResourceIdMap.put(":swak:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f618 : R.drawable.emo_1f618_small);
        emojiOtherShortnameResourceIdMap.put(":hinde:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_274c : R.drawable.emo_274c_small);
        emojiOtherShortnameResourceIdMap.put(":xoxo:", EMOJI_SUFFIX.equals("") ? R.drawable.emo_1f48b : R.drawable.emo_1f48b_small);

        // Only ":lylas:", ":sige:" and ":filipino:" take their normal ids from the locals; every
        // other alias names both ids inline.
        return emojiOtherShortnameResourceIdMap;
    }

    /**
     * Get EmojiTranslation List Map that needs to be translated from JSON File
     */
    private final static HashMap<String, List<String>> getEmojiTranslationListMap() {

        // This map goes from each emoji_key in the asset to the words listed for it across all of
        // its languages. The per-language split is not kept in this map.
        HashMap<String, List<String>> emojiTranslationListShortnamesResourceIdMap = new HashMap<>();

        // Starting from null lets the finally block tell whether open succeeded. The stream is
        // closed only when one was actually opened.
        InputStream is = null;
        try {
            is = CoreApplication.getContext().getAssets().open("EmojiSuggestions.json");

            //Read the asset into a buffer
            int size = is.available();
            // The buffer is sized from available(), and the text decoded below is exactly this
            // buffer's bytes. The read fills it in a single call.
            byte[] buffer = new byte[size];
            is.read(buffer);

            //Byte buffer into a String
            String jsonStr = new String(buffer, "UTF-8");
            // An empty asset skips parsing, and the method returns the empty map.
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    // The asset's top level must be a JSON array. Anything else throws
                    // JSONException here, the catch below prints it, and the method returns an
                    // empty map.
                    JSONArray jsonRootArr = new JSONArray(jsonStr);
                    int jsonArrSize = jsonRootArr.length();
                    for (int i = 0; i < jsonArrSize; i++) {
                        // org.json's getJSONObject throws when the element is not an object. That
                        // exception ends the whole loop, but keys already put stay in the returned
                        // map. A bad item at index 5, for example, keeps items 0 to 4.
                        JSONObject emojiItem = jsonRootArr.getJSONObject(i);
                        if (emojiItem != null) {
                            EmojiTranslation emojiTranslation = new EmojiTranslation();
                            // The emoji_key is used later as a lookup into the category maps, so
                            // it must be written exactly as a key there, colons included, such as
                            // ":smile:". A missing "emoji_key" field throws and stops parsing at
                            // this item.
                            emojiTranslation.emojiKey = emojiItem.getString("emoji_key");

                            ArrayList<EmojiTranslationData> emojiTranslationDataList = new ArrayList<>();
                            // getJSONArray throws if "translations" is absent or not an array.
                            // That ends parsing, and no entry is put for this item.
                            JSONArray emojiTranslationJsonArr = emojiItem.getJSONArray("translations");
                            if (emojiTranslationJsonArr != null) {
                                // This list collects the words from every language of one item.
                                // The language filter in getTranslatedEmojiShortnameResourceIdMap
                                // therefore receives its language as a parameter and cannot tell
                                // which language a word came from.
                                ArrayList<String> bulkWords = new ArrayList<>();
                                int emojiTranslationArrSize = emojiTranslationJsonArr.length();
                                for (int j = 0; j < emojiTranslationArrSize; j++) {
                                    JSONObject emojiTranslationItem = emojiTranslationJsonArr.getJSONObject(j);
                                    if (emojiTranslationItem != null) {
                                        EmojiTranslationData emojiTranslationData = new EmojiTranslationData();
                                        // The language is stored only on the EmojiTranslationData
                                        // object. It does not reach the returned map.
                                        emojiTranslationData.language = emojiTranslationItem.getString("language");

                                        //Get the Words from the String
                                        String wordsStr = emojiTranslationItem.getString("words");
                                        if (!TextUtils.isEmpty(wordsStr)) {
                                            // The pattern matches a literal comma. Java's split
                                            // drops trailing empty strings, so "happy,glad," gives
                                            // two pieces. A leading comma gives an empty first
                                            // piece, which the emptiness test below skips.
                                            String[] wordsArr = wordsStr.split("\\,");
                                            if (wordsArr != null && wordsArr.length > 0) {
                                                // The words list is created only when this item has
                                                // a non-empty words string with at least one piece.
                                                // Items with no words add nothing to bulkWords.
                                                if (emojiTranslationData.words == null) {
                                                    emojiTranslationData.words = new ArrayList<String>();
                                                }
                                                for (String word : wordsArr) {
                                                    // The emptiness test runs before trim. A piece made
                                                    // only of spaces, as in "a, ,b", passes the test and
                                                    // is added as an empty word. Elsewhere trimming just
                                                    // removes surrounding spaces, so " glad " becomes
                                                    // "glad".
                                                    if (!TextUtils.isEmpty(word)) {
                                                        emojiTranslationData.words.add(word.trim());
                                                    }
                                                }
                                                // Only this translation item's words are added,
                                                // because emojiTranslationData is new for each item.
                                                // bulkWords thus grows by one language's worth of
                                                // words per pass.
                                                bulkWords.addAll(emojiTranslationData.words);
                                            }
                                        }

                                        //Get all Translation Datas
                                        emojiTranslationDataList.add(emojiTranslationData);
                                    }
                                }
                                // If the asset lists the same emoji_key twice, this put replaces
                                // the earlier list. Only the last occurrence's words survive.
                                emojiTranslationListShortnamesResourceIdMap.put(emojiTranslation.emojiKey, bulkWords);
                            }
                            emojiTranslation.translations = new ArrayList<>(emojiTranslationDataList);
                        }
                    }
                } catch (JSONException e) {
                    // Printing the trace ends parsing and returns whatever entries were put before
                    // the failure.
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            // This catch covers a missing asset, a failed read, and the UTF-8 decode. In each case
            // the map returned is empty or partly filled.
            e.printStackTrace();
        } finally {
            // Closing happens on every path, including after JSON or IO failures. An error raised
            // by close itself is swallowed, so it never replaces the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        // The method never returns null. Callers get an empty map when the asset is absent or
        // unusable.
        return emojiTranslationListShortnamesResourceIdMap;
    }

    /**
     * For each word from the asset, this method creates a new shortname that points at the
     * drawable of the emoji named by emoji_key. It makes each new key unique against
     * originalEmojis and against the keys it has already made. Every call re-reads and re-parses
     * the asset through getEmojiTranslationListMap.
     */
    private static final HashMap<String, Integer> getTranslatedEmojiShortnameResourceIdMap(String language, LinkedHashMap<String, Integer> originalEmojis) {
        HashMap<String, Integer> emojiTranslationShortnameResourceIdMap = new HashMap<>();

        // The list map is rebuilt here on each call, so edits to the asset are picked up on the
        // next call, at the cost of a full parse.
        HashMap<String, List<String>> emojiTranslationListMap = getEmojiTranslationListMap();
        if (emojiTranslationListMap != null) {
            Set<Map.Entry<String, List<String>>> entrySet = emojiTranslationListMap.entrySet();
            if (entrySet != null) {
                Iterator<Map.Entry<String, List<String>>> iterator = entrySet.iterator();
                // HashMap iteration order is unspecified. When two emoji_keys list the same word,
                // which one gets ":word:" and which gets ":word-1:" depends on that order, not on
                // the order in the asset.
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    String key = entry.getKey();
                    List<String> values = entry.getValue();
                    if (values != null && !values.isEmpty()) {
                        // Each word in the list produces at most one new key. A word that appears
                        // twice for the same emoji yields two keys, ":w:" and ":w-1:", both
                        // pointing at the same drawable.
                        for (String value : values) {
                            //Words are skipped when the language is Tagalog
                            switch (language.toLowerCase(Locale.getDefault())) {
                                // "english" behaves exactly like the default branch. Inside the
                                // switch, break leaves only the switch, and processing of the word
                                // continues.
                                case "english":
                                    break;
                                // Inside a switch that sits in a loop, continue moves on to the
                                // next word. Any language that lowercases to "tagalog", such as
                                // "Tagalog", therefore skips every word, and the method returns an
                                // empty map.
                                case "tagalog":
                                    continue;
                                default:
                                    break;
                            }

                            // If emoji_key is not a key of originalEmojis, this is null. The null
                            // is stored under the new key, and later putAll calls carry it into
                            // the merged map.
                            Integer drawable = originalEmojis.get(key);
                            // The word is lowercased with the device's default locale and spaces
                            // become underscores. For example, "Thumbs Up" becomes ":thumbs_up:".
                            // Other characters, such as hyphens, are kept, and the same word can
                            // give different keys on devices whose locale lowercases letters
                            // differently.
                            String newKey = ":" + value.toLowerCase(Locale.getDefault()).replace(" ", "_") + ":";
                            // This log line runs the same membership test as the if below, once
                            // per word. It is output only and does not change the result.
                            Logger.d("emoji-add", newKey + " === Contains Already: " + (emojiTranslationShortnameResourceIdMap.containsKey(newKey) || originalEmojis.containsKey(newKey)));

                            // Here is a worked example: if ":happy:" is already taken, the loop
                            // drops the closing colon and tries ":happy-1:", then ":happy-2:", and
                            // so on until a free key is found. The counter restarts at 0 for every
                            // word. An empty word gives "::", and a second empty word becomes
                            // ":-1:".
                            if (emojiTranslationShortnameResourceIdMap.containsKey(newKey) || originalEmojis.containsKey(newKey)) {
                                int duplicateWordCounter = 0;
                                String editedNewKey;
                                do {
                                    editedNewKey = newKey.substring(0, newKey.length() - 1) + "-" + (++duplicateWordCounter) + ":";
                                } while (emojiTranslationShortnameResourceIdMap.containsKey(editedNewKey) || originalEmojis.containsKey(editedNewKey));
                                // After the loop, newKey is unused in both maps, so the put below
                                // never overwrites an earlier entry.
                                newKey = editedNewKey;
                            }

                            // The value is the drawable from the size-specific map passed in.
                            // Called from getEmojiShortnameResourceIdMap, that map is the SMALL
                            // one, so every translated key points at a _small id or at null.
                            emojiTranslationShortnameResourceIdMap.put(newKey, drawable);
                            // The log shows the raw word, the final key and the drawable for each
                            // entry added. This is useful for spotting ":word-N:" renames and null
                            // drawables.
                            Logger.d("emoji-add", "Adding New Key: " + value + " With Value: " + newKey + " With drawable: " + drawable);
                        }
                    }
                }
            }
        }
        // The caller owns this HashMap. It may be empty when the asset is missing or unusable, or
        // when the language lowercases to "tagalog".
        return emojiTranslationShortnameResourceIdMap;
    }

}
