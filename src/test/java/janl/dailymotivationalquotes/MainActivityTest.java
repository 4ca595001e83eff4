/*
 * Tests the main screen. This covers the first start after login, later starts from stored
 * preferences, the new-quote button, the rewarded-ad path, the action bar copy and notify items,
 * and each drawer and settings entry. Most tests begin with firstStart, which logs in and fetches
 * one quote from the quote server the base class sets up. They then act through views, menus and
 * dialogs, draining the main looper before checking the database, preferences, alarms, clipboard,
 * toasts, notifications and widgets. laterStart instead writes the preferences of a user who
 * logged in before and starts the main activity directly.
 */
package janl.dailymotivationalquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The screen wraps the newest stored quote in double quotes and puts a tilde and a space
     * before the author.
     */
    private static void assertShowsLastQuote(MainActivity main) {
        Quote last = db().getLastQuote();
        assertEquals("\"" + last.getQuote() + "\"", text(main, R.id.tv_quote));
        assertEquals("~ " + last.getAuthor(), text(main, R.id.tv_author));
    }

    /** The stored state of a user who logged in before with this build. */
    private static MainActivity laterStart(boolean requestError) throws Exception {
        // version_code 14 equals what a first start stores, and Success is the only topic set, so
        // a fetch after a failed one comes from that topic.
        prefs().edit().putString("username", "Ann").putInt("version_code", 14).putInt("hour", 8).putInt("minutes", 15)
                .putBoolean("requestError", requestError).putBoolean("Success", true).apply();
        // Started with an explicit intent, which skips the login screen.
        return (MainActivity) start(new Intent(app(), MainActivity.class));
    }

    @Test
    public void firstStartWelcomesFetchesAndArmsTheDailyUpdate() throws Exception {
        MainActivity main = firstStart("Ann");
        // After the first start, the welcome dialog is the latest dialog.
        assertEquals("Welcome to Daily Motivation, Ann!", dialogMessage());
        // A first start enables every topic.
        for (String topic : MainActivity.topics) {
            assertTrue(topic, prefs().getBoolean(topic, false));
        }
        assertEquals(1, db().getAllQuotes().size());
        assertShowsLastQuote(main);
        assertFalse(prefs().getBoolean("firstTime", true));
        assertEquals(14, prefs().getInt("version_code", -1));
        // The greeting depends on the current hour: below 12 is morning, below 16 afternoon, below
        // 21 evening, and anything else night. For example, hour 15 gives afternoon and hour 21
        // gives night.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String time = hour < 12 ? "morning" : hour < 16 ? "afternoon" : hour < 21 ? "evening" : "night";
        assertEquals("Good " + time + ", Ann!", text(main, R.id.tv_nav_header));
        // The first start arms the daily update alarm for 23:59:59.
        assertAlarmAt(PeriodicQuoteUpdateReceiver.class, 23, 59, 59);
    }

    @Test
    public void newQuoteButtonStoresShowsArmsAndRefreshesWidgets() throws Exception {
        MainActivity main = firstStart("Ann");
        // The time is set before the tap, so the re-armed notification alarm must reflect 7:30.
        prefs().edit().putInt("hour", 7).putInt("minutes", 30).apply();
        int widget = placeWidget(AppWidgetStatic.class, R.layout.app_widget_static);
        // Makes a quote the server never returns the newest, so a changed author proves the button
        // fetched.
        storeOwnQuote();
        main.findViewById(R.id.button2).performClick();
        idle();
        assertNotEquals("Seneca", db().getLastQuote().getAuthor());
        assertShowsLastQuote(main);
        assertAlarmAt(NotificationReceiver.class, 7, 30, 0);
        // The widget shows the same two strings as the screen, joined by a line break.
        assertEquals(text(main, R.id.tv_quote) + "\n" + text(main, R.id.tv_author),
                widgetView(widget, R.id.appwidget_text2).getText().toString());
    }

    @Test
    public void newQuoteOfflineAsksForTheNetwork() throws Exception {
        MainActivity main = firstStart("Ann");
        // With no active network, the dialog is shown and the database keeps only the first quote.
        goOffline();
        main.findViewById(R.id.button2).performClick();
        idle();
        assertEquals("Network connection is required.", dialogMessage());
        assertEquals(1, db().getAllQuotes().size());
    }

    @Test
    public void rewardedAdGivesANewQuote() throws Exception {
        MainActivity main = firstStart("Ann");
        storeOwnQuote();
        drawer(main, R.id.nav_new_quote);
        // The drawer entry first asks for consent, and here pressing the positive button is enough
        // to get a fetched quote.
        assertEquals("To get a new quote you must watch an ad until finish.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotEquals("Seneca", db().getLastQuote().getAuthor());
        assertShowsLastQuote(main);

        storeOwnQuote();
        // Offline, the same path shows a longer message asking for a reload, and the quote stored
        // just before stays the newest.
        goOffline();
        drawer(main, R.id.nav_new_quote);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Network connection is required.\nPlease enable network connection and reload the application.", dialogMessage());
        assertEquals("Seneca", db().getLastQuote().getAuthor());
    }

    @Test
    public void copyPutsTheQuoteOnTheClipboard() throws Exception {
        MainActivity main = firstStart("Ann");
        // Copy joins the quote and author with a space before the line break, unlike the
        // notification text.
        shadowOf(main).clickMenuItem(R.id.action_share);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(main, R.id.tv_quote) + " \n" + text(main, R.id.tv_author),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Quote of the day is copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyAndNotifyFailWithoutAQuote() throws Exception {
        // Going offline before the first start means nothing is fetched, so both copy and notify
        // report failure.
        goOffline();
        MainActivity main = firstStart("Ann");
        shadowOf(main).clickMenuItem(R.id.action_share);
        assertEquals("Copy to clipboard failed.", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.action_notify);
        // The notify result is read only after the looper drains.
        idle();
        assertEquals("Notification failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifyPostsTheLatestQuote() throws Exception {
        MainActivity main = firstStart("Ann");
        shadowOf(main).clickMenuItem(R.id.action_notify);
        idle();
        assertEquals("Notification sent.", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // 54321 is the id the app posts the notification under, the same number the background
        // tests use as the job id.
        Notification notification = shadowOf(nm).getNotification(54321);
        assertEquals("dmq.notify", notification.getChannelId());
        assertEquals(text(main, R.id.tv_quote) + "\n" + text(main, R.id.tv_author), shadowOf(notification).getContentText());
    }

    @Test
    public void notificationTimeIsShownSavedAndArmed() throws Exception {
        MainActivity main = firstStart("Ann");
        // Settings entry 0 opens a time picker.
        settings(main, 0);
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        // The time 7:05 must show as 07 : 05, with each part padded to two digits.
        picker.updateTime(7, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Time for daily notifications is set to 07 : 05.", text(main, R.id.tv_time));
        assertEquals(7, prefs().getInt("hour", -1));
        assertEquals(5, prefs().getInt("minutes", -1));
        Calendar at = alarmFor(NotificationReceiver.class);
        assertAlarmAt(NotificationReceiver.class, 7, 5, 0);
        // The alarm lies in the future and at most 24 hours (86,400,000 ms) ahead, so a time
        // already past today falls on the next day.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(at.getTimeInMillis() - System.currentTimeMillis() <= 24 * 3600 * 1000L);
    }

    @Test
    public void topicsChoiceIsSavedAndUsedByTheNextFetch() throws Exception {
        MainActivity main = firstStart("Ann");
        // After every item is clicked once, only the first topic stays enabled, as the check below
        // requires.
        settings(main, 1);
        for (int i = 0; i < MainActivity.topics.length; i++) {
            shadowOf((AlertDialog) latestDialog()).clickOnItem(i);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < MainActivity.topics.length; i++) {
            // The default passed is the opposite of the expected value, so a missing key fails as
            // well.
            assertEquals(i == 0, prefs().getBoolean(MainActivity.topics[i], i != 0));
        }
        settings(main, 1);
        // Toggling items 0 and 4 leaves only the topic at index 4 enabled, and the next fetch must
        // come from it.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(4);
        press(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.button2).performClick();
        idle();
        assertEquals("Learning", db().getLastQuote().getTopic());
    }

    /**
     * Searches a view tree depth first for the first NumberPicker, returning null when there is
     * none.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void widgetTextSizeRedrawsTheChosenWidget() throws Exception {
        MainActivity main = firstStart("Ann");
        int widget = placeWidget(AppWidgetStatic.class, R.layout.app_widget_static);
        // Both rounds, with picker values 22 and then 3, expect a widget text size of 22;
        // NumberPicker.setValue clamps a value outside its range to the nearest end.
        for (int size : new int[]{22, 3}) {
            settings(main, 2);
            // Item 1 of the list is clicked and the looper drained before the picker dialog is
            // searched.
            shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
            idle();
            findPicker(latestDialog().getWindow().getDecorView()).setValue(size);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(22f, widgetView(widget, R.id.appwidget_text2).getTextSize(), 0.01);
        }
    }

    @Test
    public void changeNameClearsItAndOpensLogin() throws Exception {
        MainActivity main = firstStart("Ann");
        settings(main, 3);
        assertEquals("Are you sure you want to change your name?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming stores an empty name, and the default of x makes a missing key fail.
        assertEquals("", prefs().getString("username", "x"));
        Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);
        // With the name cleared, the login screen stays and starts nothing on its own.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void helpShowsVersionAndInfoAndLeadsUpToMain() throws Exception {
        MainActivity main = firstStart("Ann");
        drawer(main, R.id.nav_help);
        Activity help = follow(main);
        assertEquals("v 2.3", text(help, R.id.tv_version));
        assertTrue(text(help, R.id.tv_info).contains("A static one that contains multiple lines."));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(help).getComponent().getClassName());
        shadowOf(help).clickMenuItem(android.R.id.home);
    }

    @Test
    public void rateOpensTheStoreAppElseTheWebPage() throws Exception {
        MainActivity main = firstStart("Ann");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=janl.dailymotivationalquotes"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // checkActivities makes startActivity resolve intents through the package manager, so only
        // intents given a ResolveInfo can start.
        shadowOf(app()).checkActivities(true);
        // With only the web intent resolvable, the drawer entry falls back to it.
        drawer(main, R.id.nav_rate);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=janl.dailymotivationalquotes"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // Once the market intent resolves too, the drawer entry opens that one instead.
        drawer(main, R.id.nav_rate);
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void laterStartShowsTheStoredQuoteAndTime() throws Exception {
        // With a stored quote and no error flag, a later start shows that quote and fetches
        // nothing.
        storeOwnQuote();
        MainActivity main = laterStart(false);
        assertEquals("\"Luck is what happens when preparation meets opportunity.\"", text(main, R.id.tv_quote));
        assertEquals("~ Seneca", text(main, R.id.tv_author));
        assertEquals("Time for daily notifications is set to 08 : 15.", text(main, R.id.tv_time));
        assertEquals(1, db().getAllQuotes().size());
    }

    @Test
    public void laterStartAfterAFailedFetchFetchesAgain() throws Exception {
        // With the error flag set, a later start fetches again from the only enabled topic and
        // clears the flag.
        MainActivity main = laterStart(true);
        assertEquals("Success", db().getLastQuote().getTopic());
        assertShowsLastQuote(main);
        assertFalse(prefs().getBoolean("requestError", true));
    }

    @Test
    public void upgradeWithNoTopicStoredFetchesFromTheFirstTopic() throws Exception {
        // An older version_code with no topic keys and the error flag set; the fetch that follows
        // must come from Motivational.
        prefs().edit().putString("username", "Ann").putInt("version_code", 13).putBoolean("requestError", true).apply();
        start(new Intent(app(), MainActivity.class));
        assertEquals("Motivational", db().getLastQuote().getTopic());
    }

    @Test
    public void failedFetchIsRecorded() throws Exception {
        MainActivity main = firstStart("Ann");
        // Online, but the quote API cannot be reached.
        System.setProperty("http.proxyPort", "1");
        main.findViewById(R.id.button2).performClick();
        idle();
        assertTrue(prefs().getBoolean("requestError", false));
        // The failed fetch adds nothing and raises the flag.
        assertEquals(1, db().getAllQuotes().size());
    }

    @Test
    public void backClosesTheDrawerThenTwoPressesLeave() throws Exception {
        MainActivity main = firstStart("Ann");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The reset means any toast from here on can only come from this back press.
        ShadowToast.reset();
        main.onBackPressed();
        // The drawer closes instead: no exit countdown starts.
        assertNull(ShadowToast.getLatestToast());
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, the first back press keeps the screen open and the second one
        // finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
