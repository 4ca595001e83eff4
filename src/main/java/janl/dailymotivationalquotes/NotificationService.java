/*
 * Runs as the job that NotificationReceiver schedules. onStartJob opens the quote database and
 * starts an AsyncTask that reads the most recently stored quote and posts it as a notification.
 * The task's onPostExecute then reports the job finished, using the params field saved by
 * onStartJob to name it. Nothing is posted when the database holds no quote.
 */
package janl.dailymotivationalquotes;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationService extends JobService {
    NewNotificationTask notificationTask;
    JobParameters params;
    private DBHandler dbHandler;

    private Context context;

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;

        context = this;

        dbHandler = new DBHandler(this, null, null, 1);

        notificationTask = new NewNotificationTask();
        notificationTask.execute();
        // true keeps the job running until the task calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        if(notificationTask != null) {
            // Cancelling the task means onPostExecute does not run, so jobFinished is not called
            // for a stopped job. Returning false asks the system not to reschedule it.
            notificationTask.cancel(true);
        }

        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private class NewNotificationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            // false means the work is complete and no retry is wanted. This also runs when
            // doInBackground returned early for an empty database.
            jobFinished(params, false);
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Quote quote = dbHandler.getLastQuote();
            if (quote == null) return null;

            String quoteForNotify = quote.getQuoteWithMarks();
            String authorForNotify = quote.getAuthorWithTilde();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android 8.0 on. Creating a channel whose id
            // already exists keeps the existing one, so repeating this on every run adds nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String channelId = "dmq.notify";
                String channelName = "Daily motivation channel";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription("Notification for daily motivation");

                manager.createNotificationChannel(notificationChannel);

            }

            // The channel id here must match the one created above, or on Android 8.0 and later
            // the notification is not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "dmq.notify")
                    .setSmallIcon(R.drawable.ic_custom_notify)
                    .setContentTitle("Quote of the day:")
                    .setContentText(quoteForNotify + "\n" + authorForNotify)
                    .setAutoCancel(true)
                    .setTicker("Your motivation for today")
                    .setLights(Color.CYAN, 1500, 1000)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(quoteForNotify + "\n" + authorForNotify));

            // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT keeps the
            // PendingIntent for request code 0 and updates its extras from the new Intent.
            PendingIntent openAppIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(openAppIntent);

            // Reusing id 54321 replaces the previous notification instead of adding another one.
            manager.notify(NotificationReceiver.REQUEST_CODE, builder.build());

            return null;
        }
    }

}
