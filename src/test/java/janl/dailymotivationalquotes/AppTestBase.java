package janl.dailymotivationalquotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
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

    /** Types a name at the login screen and taps Continue. */
    static Activity logIn(String name) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.namefield)).setText(name);
        login.findViewById(R.id.continueBtn).performClick();
        idle();
        return login;
    }
}
