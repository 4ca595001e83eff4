/*
 * Tests the work the app does off screen. Each test sets up state through the login flow or stored
 * preferences and fires an alarm the app scheduled. The receiver then schedules a job, the test
 * runs that job's service by hand, and it checks the database, preferences, re-armed alarms,
 * notifications and home screen widgets. The helpers keep the system's order: send the alarm's
 * pending intent, drain the main looper, look up the pending job by id, then start its service and
 * require it to report finished. Widget tests place widgets through the shadow widget manager and
 * read their rendered views.
 */
package janl.dailymotivationalquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The alarms, their receivers, the jobs they schedule and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTestBase {

    /**
     * Fires the alarm set for the receiver, then runs the job it scheduled as the system does: the
     * job must stay running until its task reports it finished.
     */
    private static JobInfo fireAlarmAndRunJob(Class<?> receiver, int jobId) throws Exception {
        // The alarm's pending intent is sent as the system would send it, and idle delivers the
        // broadcast so the receiver can schedule its job.
        alarm(receiver).operation.send();
        idle();
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        // The service class is taken from the job's component, so the test runs whichever service
        // the receiver named.
        runJob(Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
        return job;
    }

    private static void runJob(Class<? extends JobService> type) {
        JobService service = Robolectric.buildService(type).create().get();
        // A true result means the work carries on after onStartJob returns. The job parameters are
        // passed as null, which works only as long as the service does not read them.
        assertTrue(service.onStartJob(null));
        idle();
        // After the looper drains, the service must have called jobFinished, which the shadow
        // records.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void dailyUpdateFetchesFromAnEnabledTopicAndRearmsTheAlarms() throws Exception {
        firstStart("Ann");
        // Sets a notification time of 6:45 and raises the error flag, which a successful update
        // must clear.
        prefs().edit().putInt("hour", 6).putInt("minutes", 45).putBoolean("requestError", true).apply();
        // Only Happiness stays enabled, so the topic of the fetched quote shows that the topic
        // filter was applied.
        for (String topic : MainActivity.topics) {
            prefs().edit().putBoolean(topic, topic.equals("Happiness")).apply();
        }
        int widget = placeWidget(AppWidgetStatic.class, R.layout.app_widget_static);
        // A quote the server never returns is made the newest, so a changed last quote proves that
        // a fetch happened.
        storeOwnQuote();
        // 12345 is the job id the update receiver schedules under, and the lookup depends on it.
        JobInfo job = fireAlarmAndRunJob(PeriodicQuoteUpdateReceiver.class, 12345);
        assertTrue(job.isPeriodic());
        Quote last = db().getLastQuote();
        assertNotEquals("Seneca", last.getAuthor());
        assertEquals("Happiness", last.getTopic());
        assertFalse(prefs().getBoolean("requestError", true));
        // The update re-arms the notification for the stored 6:45 and the next update for one
        // second before midnight.
        assertAlarmAt(NotificationReceiver.class, 6, 45, 0);
        assertAlarmAt(PeriodicQuoteUpdateReceiver.class, 23, 59, 59);
        // The static widget shows the quote with marks and the author with a tilde, on separate
        // lines.
        assertEquals(last.getQuoteWithMarks() + "\n" + last.getAuthorWithTilde(), widgetText(widget, R.id.appwidget_text2));
    }

    @Test
    public void failedDailyUpdateSetsTheErrorFlag() throws Exception {
        firstStart("Ann");
        // Clears the active network and points the proxy at a closed port, so the fetch fails on
        // both counts.
        goOffline();
        fireAlarmAndRunJob(PeriodicQuoteUpdateReceiver.class, 12345);
        assertTrue(prefs().getBoolean("requestError", false));
        // Only the quote fetched at the first start remains.
        assertEquals(1, db().getAllQuotes().size());
    }

    @Test
    public void dailyNotificationPostsTheLatestQuoteAndOpensTheApp() throws Exception {
        firstStart("Ann");
        // In this flow, 54321 is both the job id and the id the notification is posted under.
        fireAlarmAndRunJob(NotificationReceiver.class, 54321);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(54321);
        Quote last = db().getLastQuote();
        assertEquals("dmq.notify", notification.getChannelId());
        assertEquals(last.getQuoteWithMarks() + "\n" + last.getAuthorWithTilde(), shadowOf(notification).getContentText());
        // Sending the content intent must start MainActivity, which is read from the application's
        // started activities.
        notification.contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void notificationJobWithoutAQuotePostsNothing() {
        // Without a login no quote is stored; the job still has to report finished, but it posts
        // nothing.
        runJob(NotificationService.class);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void dynamicWidgetShowsOneLineThenTwoAndRedrawsOnClick() throws Exception {
        firstStart("Ann");
        Quote last = db().getLastQuote();
        // Places two widgets of the same provider, so the redraw after a click can be checked on
        // both of them.
        int widget = placeWidget(AppWidgetDynamic.class, R.layout.app_widget_dynamic);
        int other = placeWidget(AppWidgetDynamic.class, R.layout.app_widget_dynamic);
        idle();
        // At first the one-line still view holds the quote and author joined by a space.
        assertEquals(last.getQuoteWithMarks() + " " + last.getAuthorWithTilde(), widgetText(widget, R.id.appwidget_text_still));
        // Advancing the main looper by 3 seconds runs the delayed switch to the two-line view,
        // after which the still view's text size is 0.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(last.getQuoteWithMarks() + "\n" + last.getAuthorWithTilde(), widgetText(widget, R.id.appwidget_text));
        assertEquals(0f, widgetView(widget, R.id.appwidget_text_still).getTextSize(), 0.01);
        // A click swaps back: the still view returns to full size and the two-line view drops to
        // 0. Another 3 seconds later, both placed widgets show the two-line text at full size.
        widgetView(widget, R.id.appwidget_text).performClick();
        idle();
        assertEquals(AppWidgetDynamic.getTextSize(), widgetView(widget, R.id.appwidget_text_still).getTextSize(), 0.01);
        assertEquals(0f, widgetView(widget, R.id.appwidget_text).getTextSize(), 0.01);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (int placed : new int[] {widget, other}) {
            assertEquals(AppWidgetDynamic.getTextSize(), widgetView(placed, R.id.appwidget_text).getTextSize(), 0.01);
        }
    }

    @Test
    public void widgetsWithoutAQuoteAskForOne() {
        // No login has stored a quote, so both widget kinds show the same prompt.
        int dynamic = placeWidget(AppWidgetDynamic.class, R.layout.app_widget_dynamic);
        int placed = placeWidget(AppWidgetStatic.class, R.layout.app_widget_static);
        assertEquals("No quote available, please get a new one in app", widgetText(dynamic, R.id.appwidget_text));
        assertEquals("No quote available, please get a new one in app", widgetText(placed, R.id.appwidget_text2));
    }

    private static String widgetText(int widget, int textId) {
        return widgetView(widget, textId).getText().toString();
    }
}
