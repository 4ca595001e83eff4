package janl.dailymotivationalquotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import quoteapi.QuoteApiServer;

/**
 * Runs the quote API stand-in for a test class, with the JVM's proxy setting pointed at it, and
 * starts the app's screens the way the phone does.
 */
public abstract class AppTestBase {

    static QuoteApiServer quoteApi;

    @BeforeClass
    public static void startQuoteApi() throws Exception {
        quoteApi = new QuoteApiServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(quoteApi.getPort()));
    }

    @AfterClass
    public static void stopQuoteApi() {
        quoteApi.stop();
    }

    @Before
    public void runAsyncTasksInStep() {
        System.setProperty("http.proxyPort", String.valueOf(quoteApi.getPort()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No connected network, and no server can be reached: port 1 on this machine is closed. */
    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        System.setProperty("http.proxyPort", "1");
    }

    /** Opens the launcher activity from the manifest. */
    static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts the activity that an intent names and brings it to the screen. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Follows the activity that the given one started last. */
    static Activity follow(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The main screen as it opens after the first login. */
    static MainActivity firstStart(String name) throws Exception {
        return (MainActivity) follow(logIn(name));
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        return shadowOf((AlertDialog) latestDialog()).getMessage().toString();
    }

    /** Taps a button of the dialog on top. */
    static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    /** Taps an entry of the navigation drawer. */
    static void drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps entry `which` of the drawer's Settings list. */
    static void settings(MainActivity main, int which) {
        drawer(main, R.id.nav_settings);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(which);
        idle();
    }

    static DBHandler db() {
        return new DBHandler(app(), null, null, 1);
    }

    /** Stores, as the newest, a quote that the quote API stand-in never gives. */
    static void storeOwnQuote() {
        db().addQuote(new Quote("Seneca", "Luck is what happens when preparation meets opportunity.", "01.12.2026", "Success"));
    }

    /** The alarm set to reach the given receiver; null when none is set. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** When the alarm that reaches the given receiver goes off. */
    static Calendar alarmFor(Class<?> receiver) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm(receiver).triggerAtTime);
        return calendar;
    }

    static void assertAlarmAt(Class<?> receiver, int hour, int minute, int second) {
        Calendar at = alarmFor(receiver);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(second, at.get(Calendar.SECOND));
    }

    /** Places a widget of the given provider on the home screen. */
    static int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
    }

    /** A text view of a placed widget, as the home screen shows it now. */
    static TextView widgetView(int widget, int textId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(textId);
    }

    /** Types a name at the login screen and taps Continue. */
    static Activity logIn(String name) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.namefield)).setText(name);
        login.findViewById(R.id.continueBtn).performClick();
        idle();
        return login;
    }
}
