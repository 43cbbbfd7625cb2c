/*
 * Tests the More tab by driving real activities under Robolectric: each grid cell, the Partners
 * list, the sticker shop against the chat's sticker panel, and the colour choices saved from the
 * two personalize screens. Every test starts from SettingsTest.home() and moves between screens
 * through that class's statically imported more/next/started helpers, which pop activity starts
 * one at a time. The AssetDirs shadow replaces AssetManager's native listing for the whole class,
 * so the sticker code sees folder names as a device would.
 */
package com.syvotec.linx.more;

import static com.syvotec.linx.more.SettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.ui.*;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** The More tab: its screens, Partners, the sticker shop and the personalized colours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoreTabTest.AssetDirs.class)
public class MoreTabTest {

    /**
     * AssetManager.list as on a device: the names directly in the folder. Robolectric lists every
     * file below it ("greetings/details.txt"), so no sticker set folder would be found.
     */
    @Implements(value = AssetManager.class, isInAndroidSdk = false)
    public static class AssetDirs extends ShadowArscAssetManager14 {
        /**
         * Overrides the native listing that Robolectric's AssetManager shadow calls.
         */
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            // A LinkedHashSet drops repeats and keeps first-seen order, so "greetings/details.txt"
            // and "greetings/items/frame1.png" both become one "greetings".
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
                // Keeps only the part before the first slash; a name without a slash stays whole.
                names.add(name.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * Opens a chat with a fixed test contact, passed as the "contact" extra; setup() runs create,
     * start and resume before the activity is returned.
     */
    private static MessagingActivity1 chatWithBob(Activity from) {
        Contact bob = new Contact();
        bob.jid = "bob@chat.example";
        bob.displayname = "Bob";
        return Robolectric.buildActivity(MessagingActivity1.class, new Intent(from, MessagingActivity1.class).putExtra("contact", bob)).setup().get();
    }

    /** Picks a part in the personalize spinner, then the swatch at index. */
    private static void pick(Activity a, int spinner, int part, int gallery, int swatch) {
        ((Spinner) a.findViewById(spinner)).setSelection(part);
        // Lets the spinner's selection reach its listener, so the gallery shows the swatches for
        // the chosen part before one is clicked.
        idle();
        ((ViewGroup) ((ViewGroup) a.findViewById(gallery)).getChildAt(swatch)).getChildAt(0).performClick();
    }

    /**
     * Throws ClassCastException if the background is not a plain ColorDrawable.
     */
    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Before
    public void forgetEarlierTests() {
        Backends.forgetApp();
    }

    /**
     * Runs before every test, so each test starts after Backends.forgetApp() has run.
     */
    @Test
    public void eachItemOpensItsScreenAndPartnersLinkToTheirSites() {
        MainActivity main = home();
        Class<?>[] screens = {ProfileSettingsActivity.class, SettingsActivity.class, DiscoverPeopleActivity.class,
                StickerShopActivity.class, null, null}; // apps and games: coming soon
        // For a null entry no screen must start, so started() must return null and both sides of
        // the assert are null.
        for (int item = 0; item < screens.length; item++) {
            ((GridView) main.findViewById(R.id.gridview)).performItemClick(null, item, item);
            Intent i = started();
            assertEquals(screens[item] == null ? null : screens[item].getName(), i == null ? null : i.getComponent().getClassName());
        }
        // Cell 6 lies past the screens array and opens Partners.
        PartnersActivity partners = more(main, 6, PartnersActivity.class);
        assertEquals("Partners", partners.getSupportActionBar().getTitle());
        ((AdapterView<?>) partners.findViewById(R.id.fragment_messages_listView)).performItemClick(null, 0, 0);
        // Tapping the first partner row must open its site with ACTION_VIEW rather than an app
        // screen.
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.smart.com.ph/", link.getDataString());
    }

    @Test
    public void theShopListsTheStickerSetsWhichTheChatsOffer() {
        MainActivity main = home();
        StickerShopActivity shop = more(main, 3, StickerShopActivity.class);
        AdapterView<?> sets = (AdapterView<?>) shop.findViewById(R.id.fragment_messages_listView);
        // The shop fills its list after opening, so this polls until both sticker sets are shown.
        Backends.waitFor("the sticker sets", () -> sets.getAdapter().getCount() == 2);
        sets.performItemClick(null, 0, 0);
        StickerDetailsActivity details = next(StickerDetailsActivity.class);
        assertEquals("Greetings", ((TextView) details.findViewById(R.id.activity_grid_sticker_details_title)).getText());
        assertEquals(4, ((GridView) details.findViewById(R.id.gridview)).getAdapter().getCount()); // no frame here

        MessagingActivity1 chat = chatWithBob(main);
        ViewGroup tabs = (ViewGroup) chat.findViewById(R.id.activity_messaging_root_view);
        // The chat adds its emoji and sticker tabs later; seven children in the root view means
        // they are in place.
        Backends.waitFor("the emoji and sticker tabs", () -> tabs.getChildCount() == 7);
        GridView options = (GridView) chat.findViewById(R.id.gridview);
        // Advancing the clock 100 ms runs delayed posts so the grid has children to click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        options.performItemClick(options.getChildAt(3), 3, 3); // the sticker panel
        tabs.getChildAt(5).performClick(); // Greetings, with its frame in a chat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
        // Asks the pager for the fragment at position 5, the same position as the tapped tab.
        GridView stickers = (GridView) ((StickerDetailsFragment) pager.getAdapter().instantiateItem(pager, 5)).getView().findViewById(R.id.gridview);
        // One more item than the 4 in the shop: the frame shows only in a chat.
        assertEquals(5, stickers.getAdapter().getCount());
        stickers.performItemClick(null, 1, 1);
        // Tapping the frame opens MessageBoxActivity with the frame's asset path as the "url"
        // extra.
        Intent framed = started();
        assertEquals(MessageBoxActivity.class.getName(), framed.getComponent().getClassName());
        assertEquals("stickers/greetings/items/frame1.png", framed.getStringExtra("url"));
    }

    @Test
    public void personalizedColoursShowInTheListsAndChats() {
        MainActivity main = home();
        // Cell 1 opens Settings; its Personalize header's first entry opens the chat room screen.
        SettingsActivity settings = more(main, 1, SettingsActivity.class);
        PreferenceFragment personalize = header(settings, "Personalize");
        tap(personalize, 0);
        PersonalizeChatroomsActivity rooms = next(PersonalizeChatroomsActivity.class);
        pick(rooms, R.id.activitySettingsPersonalizeSpinner, 4, R.id.activitySettingsPersonalizeGallery, 5); // background
        shadowOf(rooms).clickMenuItem(R.id.menu_activity_settings_personalize_save);
        // A fresh chat reads the saved background, so the colour proves the save reached the
        // preferences.
        assertEquals(0xFFE3F2FD, colour(chatWithBob(main).findViewById(R.id.activity_messaging_list)));
        // white is -1 as an int, which the launch's defaults once took for no choice
        tap(personalize, 0);
        rooms = next(PersonalizeChatroomsActivity.class);
        pick(rooms, R.id.activitySettingsPersonalizeSpinner, 4, R.id.activitySettingsPersonalizeGallery, 0);
        shadowOf(rooms).clickMenuItem(R.id.menu_activity_settings_personalize_save);
        // Running the application's onCreate again stands for the next launch and must not reset
        // the choice.
        RuntimeEnvironment.getApplication().onCreate(); // the next launch
        // The default 0 makes a missing key fail the assert instead of matching white.
        assertEquals(Color.WHITE, CoreApplication.getPrefsIntValue(CoreApplication.PREF_KEY_CHATGROUP_MESSAGING_BACKGROUND_COLOR, 0));

        tap(personalize, 1);
        PersonalizeDisplayListActivity lists = next(PersonalizeDisplayListActivity.class);
        pick(lists, R.id.activitySettingsPersonalizeDisplayListSpinner, 5, R.id.activitySettingsPersonalizeDisplayListGallery, 4);
        // Leaving with unsaved changes asks first; the positive answer saves them.
        lists.onBackPressed();
        answer("Save your changes?", AlertDialog.BUTTON_POSITIVE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(3);
        idle();
        // A new MainActivity on tab 3 must paint the More grid with the chosen list colour.
        assertEquals(0xFFE8F5E9, colour(main.findViewById(R.id.gridview)));
    }
}
