/*
 * Turns a received broadcast into a repeating JobScheduler job that runs PeriodicQuoteUpdater to
 * fetch a new quote.
 */
package janl.dailymotivationalquotes;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PeriodicQuoteUpdateReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName serviceName = new ComponentName(context, PeriodicQuoteUpdater.class);

        // Job id 12345 replaces any earlier job with that id. The period is
        // AlarmManager.INTERVAL_DAY minus 60000 ms: 86400000 − 60000 = 86340000 ms, or 23 h 59
        // min. The job needs any network connection and survives reboots.
        JobInfo jobInfo = new JobInfo.Builder(REQUEST_CODE, serviceName)
                .setPeriodic(AlarmManager.INTERVAL_DAY-60000) /* -1 min */
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        int resultCode = jobScheduler.schedule(jobInfo);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("DMQ.PQUR", "Job scheduled successfully!");
        }
    }
}
