/*
 * Fetches one quote per run from a web API and keeps the daily cycle going. onStartJob starts
 * NewQuoteTask, whose doInBackground reads which topics are enabled and picks one of their API
 * addresses at random. It then downloads and parses the JSON answer, stores it as a Quote unless
 * it matches the last stored one, and records success or failure under "requestError". Its
 * onPostExecute ends the job, sets the alarm that triggers NotificationReceiver at the user's
 * chosen time and the one that triggers PeriodicQuoteUpdateReceiver at 23:59:59, and asks both
 * widget kinds to refresh.
 */
package janl.dailymotivationalquotes;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PeriodicQuoteUpdater extends JobService {
    public static final String PREF_NAME = "storageFile"; //Name of the SharedPreferences file in which information is to be stored.

    NewQuoteTask quoteTask;
    JobParameters params;
    private DBHandler dbHandler;
    /**
     * Entry i here and entry i of topics are used as the same topic, so both arrays must keep
     * matching order.
     */
    private String[] urlQuoteApi = MainActivity.urlQuoteApi;
    private String[] topics = MainActivity.topics;
    /**
     * Filled by getTopicValues, one flag per entry of topics.
     */
    private boolean[] topicsEnabled = new boolean[topics.length];

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;

        dbHandler = new DBHandler(this, null, null, 1);

        quoteTask = new NewQuoteTask();
        quoteTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        if (quoteTask != null) {
            quoteTask.cancel(true);
        }

        return false;
    }

    /**
     * commit writes before returning. It is only called from doInBackground, off the main thread.
     */
    private void requestError(boolean bool) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("requestError", bool);
        editor.commit();
    }

    /**
     * Skips the insert only when both text and author equal the newest stored quote, so the same
     * quote fetched twice in a row is kept once. When the database is empty, getLastQuote gives
     * null and the quote is inserted.
     */
    private void saveQuoteToDatabase(Quote quote) {
        boolean duplicateQuote = false;

        Quote lastQuote = dbHandler.getLastQuote();
        if (lastQuote != null && quote.getQuote().equals(lastQuote.getQuote()) && quote.getAuthor().equals(lastQuote.getAuthor())) {
            duplicateQuote = true;
        }

        if (!duplicateQuote) {
            dbHandler.addQuote(quote);
        }
    }

    /**
     * Targets 23:59:59 of the current day. Setting an alarm with the same PendingIntent, for
     * PeriodicQuoteUpdateReceiver with request code 12345, replaces the earlier one. RTC does not
     * wake the device, so delivery may wait until it is awake.
     */
    private void scheduleDailyQuoteAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent dailyQuoteIntent = new Intent(this, PeriodicQuoteUpdateReceiver.class);
        PendingIntent dailyQuotePending = PendingIntent.getBroadcast(this, PeriodicQuoteUpdateReceiver.REQUEST_CODE, dailyQuoteIntent, 0);

        Calendar dailyQuoteCal = Calendar.getInstance();
        dailyQuoteCal.setTimeInMillis(System.currentTimeMillis());
        dailyQuoteCal.set(Calendar.HOUR_OF_DAY, 23);
        dailyQuoteCal.set(Calendar.MINUTE, 59);
        dailyQuoteCal.set(Calendar.SECOND, 59);

        alarmManager.set(AlarmManager.RTC, dailyQuoteCal.getTimeInMillis(), dailyQuotePending);
    }

    /**
     * Uses hour:minute:00 today, or tomorrow when that moment has already passed. Example: a run
     * at 14:30 with the stored 12:00 gives 12:00 tomorrow, while 18:15 gives 18:15 today. The
     * PendingIntent for NotificationReceiver with request code 54321 replaces any earlier
     * notification alarm.
     */
    private void scheduleNotificationTime(int hour, int minutes) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent notifyIntent = new Intent(this, NotificationReceiver.class);
        PendingIntent notifyPending = PendingIntent.getBroadcast(this, NotificationReceiver.REQUEST_CODE, notifyIntent, 0);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);

        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            cal.add(Calendar.DAY_OF_YEAR, 0);
        }

        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), notifyPending);
    }

    private void getTopicValues() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        boolean value;
        for (int i = 0; i < topics.length; i++) {
            // Each topic name is its own boolean preference key, and a topic never set reads as
            // disabled.
            value = sharedPreferences.getBoolean(topics[i], false);
            topicsEnabled[i] = value;
        }

    }

    /**
     * Sends one broadcast to each widget provider, both with text size 0.
     */
    private void updateWidgets(String widgetTypeAuto, String widgetTypeStatic) {
        updateWidgetDynamic(widgetTypeAuto, 0);
        updateWidgetStatic(widgetTypeStatic, 0);
    }

    private void updateWidgetDynamic(String action, int textSize) {
        Intent intent = new Intent(PeriodicQuoteUpdater.this, AppWidgetDynamic.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetDynamic.TXT_SIZE, textSize);
        sendBroadcast(intent);
    }

    private void updateWidgetStatic(String action, int textSize) {
        Intent intent = new Intent(PeriodicQuoteUpdater.this, AppWidgetStatic.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetStatic.TXT_SIZE, textSize);
        sendBroadcast(intent);
    }

    @SuppressLint("StaticFieldLeak")
    private class NewQuoteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            // The job is reported finished before the alarms are set; everything in this method
            // runs on the main thread.
            jobFinished(params, false);
            super.onPostExecute(aVoid);

            /* CALLING SCHEDULER METHODS FROM TASK-COMPLETION */

            SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            // Defaults of 12 and 0 give a noon notification when the user never chose a time.
            int hour = sharedPreferences.getInt("hour", 12);
            int minute = sharedPreferences.getInt("minutes", 0);
            scheduleNotificationTime(hour, minute); //Scheduling of next notification.
            scheduleDailyQuoteAlarm(); //Scheduling of next quote update.

            // Widgets refresh after a successful and a failed fetch alike.
            updateWidgets(AppWidgetDynamic.UPDATE_ACTION, AppWidgetStatic.UPDATE_ACTION);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ArrayList<String> selectedUrlLinks = new ArrayList<>();
            ArrayList<String> topicList = new ArrayList<>();

            getTopicValues();
            // selectedUrlLinks and topicList grow together, so one index picks both a URL and its
            // topic name.
            for (int i = 0; i < topicsEnabled.length; i++) {
                if (topicsEnabled[i]) {
                    selectedUrlLinks.add(urlQuoteApi[i]);
                    topicList.add(topics[i]);
                }
            }

            int chosenApi = 0;

            if (selectedUrlLinks.size() < 1) {
                //No topic enabled: fall back to the first topic
                selectedUrlLinks.add(urlQuoteApi[0]);
                topicList.add(topics[0]);
            } else {
                // Math.random() lies in [0,1), so the cast gives an index from 0 to size-1. With
                // three enabled topics, 0.72 × 3 = 2.16 becomes index 2.
                chosenApi = (int) (Math.random() * selectedUrlLinks.size());
            }

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(selectedUrlLinks.get(chosenApi));
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // The whole body is read, and each line gets a trailing newline, which JSONTokener
                // skips as whitespace.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                reader.close();

                String finalOutput = stringBuilder.toString();

                // An answer that is not a JSON object fails the cast, and a missing quoteText or
                // quoteAuthor key throws. Both cases end in the catch block.
                JSONObject jsonQuoteRes = (JSONObject) new JSONTokener(finalOutput).nextValue();

                final String quote = jsonQuoteRes.getString("quoteText");
                final String author = jsonQuoteRes.getString("quoteAuthor");

                // Dates are stored as text: two-digit day, two-digit month and four-digit year,
                // separated by dots.
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                Date dateobj = new Date(System.currentTimeMillis());
                String date = df.format(dateobj);

                String topic = topicList.get(chosenApi);

                Quote quoteObj = new Quote(author, quote, date, topic);

                saveQuoteToDatabase(quoteObj);

                // Only reached when fetching, parsing and saving all succeeded.
                requestError(false);

            } catch (Exception e) {
                // Any failure, network or parsing, sets the flag and re-arms the 23:59:59 alarm.
                // onPostExecute still runs afterwards and sets that alarm again, together with the
                // notification alarm.
                requestError(true);
                scheduleDailyQuoteAlarm();

            } finally {
                // Runs on success and on failure; urlConnection is still null if building the URL
                // threw.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }
    }
}
