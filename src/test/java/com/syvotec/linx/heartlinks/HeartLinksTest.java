/*
 * Exercises the HeartLinks game, its filter screen and the main screen's LinxMatch tabs under
 * Robolectric. The candidates are registered through the app and set up by playsLinxMatch with
 * gender, dob, photo and the chatlinx setting; the player is registered last. Before each test a
 * fresh XMPPService is created and registered for binding; after it, the service is disconnected
 * and destroyed. Helpers walk the game's carousel with its next button, open the filter screen and
 * close it once the server holds its settings, and follow each started activity into a built one.
 */
package com.syvotec.linx.heartlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.syvotec.linx.Backends;
import com.syvotec.linx.R;
import com.syvotec.linx.api.Contact;
import com.syvotec.linx.core.CoreApplication;
import com.syvotec.linx.provider.DatabaseUtils;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.UploadService;
import com.syvotec.linx.service.XMPPService;
import com.syvotec.linx.ui.CompleteProfileActivity;
import com.syvotec.linx.ui.DiscoverPeopleActivity;
import com.syvotec.linx.ui.HeartLinksFragment;
import com.syvotec.linx.ui.HeartLinksGameActivity;
import com.syvotec.linx.ui.HeartLinxInboxFragment;
import com.syvotec.linx.ui.HeartlinksPreferenceActivity;
import com.syvotec.linx.ui.MainActivity;
import com.syvotec.linx.ui.MatchFoundActivity;
import com.syvotec.linx.ui.MessagingActivity1;
import com.syvotec.linx.util.ImageUtils;
import com.syvotec.linx.view.RangeSeekBar;
import com.syvotec.linx.xmpp.XmppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** HeartLinks (LinxMatch): the game, its filters and its lists, with two accounts on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HeartLinksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Five digits from 10000 to 99999, to keep usernames apart between runs. Phone numbers drop
     * its first digit: tag 52817 gives bea52817 and +16502532817.
     */
    private final String tag = Integer.toString(new Random().nextInt(90000) + 10000);

    private ServiceController<XMPPService> xmpp;

    /**
     * Android creates a service when something binds it; the binder is registered here so that the
     * game screen's bind reaches this instance.
     */
    @Before
    public void bindXmppService() {
        Backends.forgetApp();
        // Android creates the service on bind; the game screen binds XMPPService while it is started.
        Application app = RuntimeEnvironment.getApplication();
        xmpp = Robolectric.buildService(XMPPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                xmpp.get().onBind(new Intent()));
    }

    @After
    public void destroyXmppService() {
        // Asks XmppManager to disconnect before the service is destroyed, so a connection made in
        // the test does not outlive it.
        XmppManager.getInstance(xmpp.get()).xmppRequestStateChange(XmppManager.DISCONNECTED);
        xmpp.destroy();
    }

    @Test
    public void twoLikesMakeAMatchThatOpensTheChat() throws Exception {
        Backends.Account bea = Backends.registerThroughApp("+1650253" + tag.substring(1), "bea" + tag, "Bea", "B");
        // Each playsLinxMatch call acts for the account registered just before it.
        playsLinxMatch("female", "1990-03-05");
        Backends.Account cy = Backends.registerThroughApp("+1650254" + tag.substring(1), "cy" + tag, "Cy", "C");
        playsLinxMatch("male", "1995-01-01");

        Backends.Account al = Backends.registerThroughApp("+1650255" + tag.substring(1), "al" + tag, "Al", "A");
        // Al's phone is online, so the buddies a match makes reach its roster.
        ReflectionHelpers.setStaticField(XmppManager.class, "sXmppManager", null);
        // Delivers CONNECT as start id 1 and waits until XmppManager reports CONNECTED.
        xmpp.withIntent(new Intent(XMPPService.ACTION_CONNECT)).startCommand(0, 1);
        Backends.waitFor("Al online", () -> XmppManager.getInstance(xmpp.get()).getConnectionStatus() == XmppManager.CONNECTED);
        DiscoverPeopleActivity discover = Robolectric.buildActivity(DiscoverPeopleActivity.class).setup().get();
        ((GridView) discover.findViewById(R.id.gridview)).performItemClick(null, DiscoverPeopleActivity.GRID_ITEM_LINXMATCH, 0);
        AlertDialog enable = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(enable).getMessage().toString().contains("currently turned off"));
        enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HeartLinksGameActivity game = next(discover, HeartLinksGameActivity.class);
        // The dialog's positive button turns chatlinx on in prefs and opens the game.
        assertTrue(CoreApplication.getBooleanPrefsValue("chatlinx", false));

        // Bea and Cy are the last two candidates, each shown with photo, photo count and age.
        View name = game.findViewById(R.id.heartlinks_game_name);
        ImageView photo = (ImageView) game.findViewById(R.id.roundedImageView1);
        // The name label stays empty until the candidates have arrived.
        Backends.waitFor("the candidates", () -> !text(name).isEmpty());
        List<String> names = names(game);
        // Each label is the uniqueId, a space and the age. age computes the age from today, so
        // 1990-03-05 gives 35 from that birthday's 35th anniversary to the day before its 36th.
        assertEquals(Arrays.asList(bea.uniqueId + " " + age("1990-03-05"), cy.uniqueId + " " + age("1995-01-01")),
                names.subList(names.size() - 2, names.size()));
        showCandidate(game, bea.uniqueId);
        assertEquals("1", text(game.findViewById(R.id.heartlinks_game_num_of_pics)));
        // Width 60 is that of the 60x60 JPEG that uploadProfilePhoto made for Bea.
        Backends.waitFor("Bea's photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 60);

        // Al's profile lacks dob, gender and photo: passing on Cy sends him to complete it first.
        showCandidate(game, cy.uniqueId);
        // Passing on Cy with an incomplete profile shows the dialog and leaves Cy on screen.
        game.findViewById(R.id.heartlinks_game_button_unlove).performClick();
        AlertDialog complete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please complete your profile to start playing Linx Match", shadowOf(complete).getMessage().toString());
        assertTrue(text(name).startsWith(cy.uniqueId));
        complete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CompleteProfileActivity profile = next(game, CompleteProfileActivity.class);
        profile.findViewById(R.id.activity_complete_profile_edittext_gender).performClick();
        // Item 0 of the gender list is the one stored as male.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        profile.findViewById(R.id.activity_complete_profile_edittext_dob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dob = (DatePickerDialog) ((DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // The picker's months count from 0, so 6 is July; the wait below expects it stored as
        // 1988-7-14, with no zero padding.
        dob.updateDate(1988, 6, 14);
        dob.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        uploadProfilePhoto(profile);
        Backends.waitFor("Al's profile", () -> CoreApplication.getPrefsValue("photo_id") != null
                && "male".equals(CoreApplication.getPrefsValue("gender")) && "1988-7-14".equals(CoreApplication.getPrefsValue("dob")));
        profile.findViewById(R.id.activity_complete_profile_button_start).performClick();
        // Start closes the profile screen, which leaves the game open for the pass that follows.
        assertTrue(profile.isFinishing());

        // A pass on the last candidate fetches the candidates anew, without Cy.
        game.findViewById(R.id.heartlinks_game_button_unlove).performClick();
        Backends.waitFor("the next candidates", () -> !text(name).startsWith(cy.uniqueId));
        names = names(game);
        assertEquals(bea.uniqueId + " " + age("1990-03-05"), names.get(names.size() - 1));

        // Bea likes Al on her phone; Al's like makes it mutual.
        assertTrue(rest("PUT", "chatlinx?choice=yes&match_id=" + al.uniqueId + "&session_key=" + bea.sessionKey).contains("\"half\""));
        showCandidate(game, bea.uniqueId);
        // Al's like completes the match: the game finishes and MatchFoundActivity shows both
        // uniqueIds.
        game.findViewById(R.id.heartlinks_game_button_love).performClick();
        MatchFoundActivity match = next(game, MatchFoundActivity.class);
        assertTrue(game.isFinishing());
        assertEquals(bea.uniqueId, text(match.findViewById(R.id.match1)));
        assertEquals(al.uniqueId, text(match.findViewById(R.id.match2)));

        // The match adds Bea to Al's contacts; the test waits until her contact has a jid.
        Backends.waitFor("Bea in Al's buddies", () -> DatabaseUtils.getContactUsingUniqueId(bea.uniqueId).jid != null);
        match.findViewById(R.id.editText1).performClick();
        Intent[] chat = new Intent[1];
        Backends.waitFor("the chat", () -> (chat[0] = shadowOf(match).getNextStartedActivity()) != null);
        assertEquals(MessagingActivity1.class.getName(), chat[0].getComponent().getClassName());
        // The chat opens with Bea's jid, her userid at chat.example.
        assertEquals(bea.userid + "@chat.example", ((Contact) chat[0].getParcelableExtra("contact")).jid);
    }

    @Test
    public void theFiltersChooseTheCandidates() throws Exception {
        Backends.Account bea = Backends.registerThroughApp("+1650256" + tag.substring(1), "bea" + tag, "Bea", "B");
        playsLinxMatch("female", "1990-03-05");
        Backends.Account cy = Backends.registerThroughApp("+1650257" + tag.substring(1), "cy" + tag, "Cy", "C");
        playsLinxMatch("male", "1995-01-01");
        Backends.Account di = Backends.registerThroughApp("+1650258" + tag.substring(1), "di" + tag, "Di", "D");
        playsLinxMatch("female", "1960-01-01");
        Backends.Account al = Backends.registerThroughApp("+1650259" + tag.substring(1), "al" + tag, "Al", "A");
        // Al's own chatlinx pref is set directly, without the dialog.
        CoreApplication.putPrefsValue("chatlinx", true);  // as Discover People's dialog stores it
        HeartLinksGameActivity game = Robolectric.buildActivity(HeartLinksGameActivity.class).setup().get();
        Backends.waitFor("the candidates", () -> !text(game.findViewById(R.id.heartlinks_game_name)).isEmpty());

        // Women only: Cy goes. The last candidate is on screen, beyond the shorter list; the new
        // list opens at its first.
        game.findViewById(R.id.navigate_left).performClick();
        String last = text(game.findViewById(R.id.heartlinks_game_name));
        ListView filters = openFilters(game);
        // Row 3 of the filter list toggles Men off.
        filters.performItemClick(filters.getChildAt(3), 3, 0);  // Men
        // closeFilters waits until the server's settings show gender female.
        closeFilters(game, al, "female");
        Backends.waitFor("the shorter list", () -> !text(game.findViewById(R.id.heartlinks_game_name)).equals(last));
        Backends.waitFor("women only", () -> !has(game, cy));
        assertTrue(has(game, bea) && has(game, di));

        // Ages up to 50: Di (66) goes too.
        filters = openFilters(game);
        // The age range bar is the second child of row 5; its first child is the label that the
        // assertion after the drag reads.
        RangeSeekBar<?> ages = (RangeSeekBar<?>) ((ViewGroup) filters.getChildAt(5)).getChildAt(1);
        // Pixels per year of age, taking the bar as mapping ages 18 to 100 between 12 px insets at
        // each end. For a bar 1024 px wide, (1024 - 24) / 82 is about 12.2 px per year.
        float step = (ages.getWidth() - 24f) / (100 - 18);
        // Drags the max thumb from the right inset to the x for age 50: 12 + 32 steps, about 402
        // px on a 1024 px bar.
        drag(ages, ages.getWidth() - 12, 12 + step * (50 - 18));
        assertEquals("18-50", text(((ViewGroup) filters.getChildAt(5)).getChildAt(0)));
        closeFilters(game, al, "female");
        Backends.waitFor("up to 50", () -> !has(game, di));
        assertTrue(has(game, bea));

        // Neither women nor men: no candidates, and the game closes.
        filters = openFilters(game);
        // Row 2 toggles Women off as well, so no gender is left; the server gender is then the
        // empty string.
        filters.performItemClick(filters.getChildAt(2), 2, 0);  // Women
        closeFilters(game, al, "");
        String noCandidates = game.getString(R.string.no_candidates);
        Backends.waitFor("no candidates", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noCandidates.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        // The no-candidates dialog's negative button closes the game.
        none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void theLinxMatchTabsShowTheirListsAndOpenAHeartLinkChat() {
        Backends.registerThroughApp("+1650260" + tag.substring(1), "al" + tag, "Al", "A");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar tabs = main.getSupportActionBar();
        // Six tabs, with LinxMatch at index 4 and its inbox at index 5.
        assertEquals(6, tabs.getTabCount());
        assertEquals("LinxMatch", tabs.getTabAt(4).getText().toString());

        tabs.selectTab(tabs.getTabAt(4));
        shadowOf(Looper.getMainLooper()).idle();
        ListView links = list(main, HeartLinksFragment.class);
        assertEquals(2, links.getCount());
        assertEquals("Alex", text(links.getChildAt(0).findViewById(R.id.list_heart_links_text_name)));

        tabs.selectTab(tabs.getTabAt(5));
        shadowOf(Looper.getMainLooper()).idle();
        ListView inbox = list(main, HeartLinxInboxFragment.class);
        assertEquals(2, inbox.getCount());
        View row = inbox.getChildAt(0);
        assertEquals("Alex", text(row.findViewById(R.id.list_message_thread_text_sender_name)));
        assertEquals("How's the weather?", text(row.findViewById(R.id.list_message_thread_text_message_body)));
        // Tapping the inbox's first row starts MessagingActivity1 with messaging_mode 1 and Alex
        // as the contact.
        inbox.performItemClick(row, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagingActivity1.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("messaging_mode", 0));
        assertEquals("Alex", ((Contact) chat.getParcelableExtra("contact")).displayname);
    }

    private static ListView list(MainActivity main, Class<?> type) {
        // The first attached fragment of the given type; get() throws when there is none.
        return (ListView) main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .findFirst().get().getView().findViewById(R.id.fragment_messages_listView);
    }

    /**
     * Set by openFilters and read by closeFilters, so each closeFilters call needs an openFilters
     * before it.
     */
    private Intent filtersIntent;
    private HeartlinksPreferenceActivity filtersScreen;

    /** The game's settings button, then "Preferences" in its popup: the filter list. */
    private ListView openFilters(HeartLinksGameActivity game) {
        game.findViewById(R.id.heartlinks_game_button_settings).performClick();
        // The settings button opens a popup whose first child must read Preferences.
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Preferences", ((TextView) popup.getChildAt(0)).getText().toString());
        popup.getChildAt(0).performClick();
        filtersIntent = shadowOf(game).getNextStartedActivity();
        filtersScreen = Robolectric.buildActivity(HeartlinksPreferenceActivity.class, filtersIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The filter rows are the list of the fragment placed in the screen's content view.
        return (ListView) filtersScreen.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(android.R.id.list);
    }

    /** Back from the filters: once the server has them, the game gets the screen's result. */
    private void closeFilters(HeartLinksGameActivity game, Backends.Account me, String gender) throws Exception {
        // Back finishes the filter screen, which is expected to send the settings to the server.
        filtersScreen.onBackPressed();
        assertTrue(filtersScreen.isFinishing());
        // Ages default to 18 and 100 when unset. After the age drag this reads
        // "chatlinx_min_age":"18","chatlinx_max_age":"50"; it must follow the gender entry, in
        // this key order, in the server's JSON.
        String ages = "\"chatlinx_min_age\":\"" + CoreApplication.getPrefsIntValue("chatlinx_min_age", 18)
                + "\",\"chatlinx_max_age\":\"" + CoreApplication.getPrefsIntValue("chatlinx_max_age", 100) + "\"";
        Backends.waitFor("the filters on the server", () -> rest("GET", "settings?session_key=" + me.sessionKey)
                .contains("\"chatlinx_gender\":\"" + gender + "\"," + ages));
        // Only once the server holds the settings does the game get the screen's result code, as
        // it would on return.
        shadowOf(game).receiveResult(filtersIntent, shadowOf(filtersScreen).getResultCode(), null);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean has(Activity game, Backends.Account candidate) {
        // Matching on the uniqueId plus a space keeps one id from matching a longer id that starts
        // with it.
        return names(game).stream().anyMatch(n -> n.startsWith(candidate.uniqueId + " "));
    }

    /** A finger on the bar at x, moved to x2 and lifted. */
    private static void drag(View bar, float x, float x2) {
        // Down at x, a move to x2 after 50 ms and an up after 100 ms, all at the bar's vertical
        // middle.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** The signed-in person's gender, dob, photo and chatlinx setting, through the app's REST calls. */
    private void playsLinxMatch(String gender, String dob) throws Exception {
        // Counts the three answers; the wait below holds the test until gender, dob and the
        // chatlinx setting have all come back.
        int[] answers = {0};
        RestUtil.editProfileField(CoreApplication.getContext(), r -> answers[0]++, "gender", gender);
        RestUtil.editProfileField(CoreApplication.getContext(), r -> answers[0]++, "dob", dob);
        Map<String, String> on = new HashMap<>();
        on.put("chatlinx", "1");
        RestUtil.putSettings(CoreApplication.getContext(), r -> answers[0]++, null, on);
        Backends.waitFor("the profile", () -> answers[0] == 3);
        // With no screen, the photo goes straight through UploadService.
        uploadProfilePhoto(null);
    }

    private static String age(String dob) {
        // Whole years from the dob to today, as the game's labels are expected to show them.
        return String.valueOf(Period.between(LocalDate.parse(dob), LocalDate.now()).getYears());
    }

    /** The labels of all candidates, from the one shown on, as the next button walks them. */
    private static List<String> names(Activity game) {
        // Records labels until one repeats, so it stops after one full round of the carousel and
        // returns each label once.
        List<String> names = new ArrayList<>();
        while (!names.contains(text(game.findViewById(R.id.heartlinks_game_name)))) {
            names.add(text(game.findViewById(R.id.heartlinks_game_name)));
            game.findViewById(R.id.navigate_right).performClick();
        }
        return names;
    }

    private static void showCandidate(Activity game, String uniqueId) {
        // At most 100 next clicks; the assertion then fails if the candidate was never shown.
        for (int i = 0; i < 100 && !text(game.findViewById(R.id.heartlinks_game_name)).startsWith(uniqueId + " "); i++) {
            game.findViewById(R.id.navigate_right).performClick();
        }
        assertTrue(text(game.findViewById(R.id.heartlinks_game_name)).startsWith(uniqueId + " "));
    }

    /** A profile photo through UploadService (the screen's upload, or, with no screen, the service itself). */
    private void uploadProfilePhoto(CompleteProfileActivity screen) throws Exception {
        File jpeg = tmp.newFile();
        // A black 60x60 JPEG, new for each call.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Intent upload;
        if (screen != null) {
            // The crop screen's answer: the path of the cropped picture.
            screen.processImage(screen, ImageUtils.PIC_CROP, new Intent().putExtra("image-path", jpeg.getPath()));
            do {  // after XMPPService's
                // Skips the started intents queued before the upload's, such as those for
                // XMPPService.
                upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!upload.getComponent().getClassName().equals(UploadService.class.getName()));
        } else {
            upload = new Intent(RuntimeEnvironment.getApplication(), UploadService.class)
                    .putExtra("file", jpeg).putExtra("mode", UploadService.MODE_SET_PROFILE_PIC);
        }
        // Cleared so the wait below sees the id of this upload, not one left from before.
        CoreApplication.putPrefsValue("photo_id", (String) null);
        // The upload intent is run in a new UploadService as start id 1.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        Backends.waitFor("the photo", () -> CoreApplication.getPrefsValue("photo_id") != null);
    }

    private static <T extends Activity> T next(Activity from, Class<T> to) {
        Intent[] started = new Intent[1];
        // Waits until the activity starts something, then checks that it is the expected class and
        // builds it from that intent.
        Backends.waitFor(to.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(to, started[0]).setup().get();
    }

    /** The other person's phone calling the REST server with their own session. */
    private static String rest(String method, String path) throws Exception {
        // A direct HTTP call outside the app; the session key travels in the path.
        HttpURLConnection c = (HttpURLConnection) new URL(Backends.rest().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole response one token, so next returns the entire
            // body.
            return in.useDelimiter("\\A").next();
        }
    }
}
