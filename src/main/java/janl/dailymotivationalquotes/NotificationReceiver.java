/*
 * Turns a received broadcast into a one-off JobScheduler job that runs NotificationService, which
 * posts the quote notification.
 */
package janl.dailymotivationalquotes;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 54321;
    public static final String ACTION = "janl.dailymotivationalquotes.notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName serviceName = new ComponentName(context, NotificationService.class);

        // Job id 54321 is also used as the notification id. Scheduling again with the same id
        // replaces a pending job. The override deadline makes the job run within 30000 ms whatever
        // other conditions hold, and setPersisted keeps it across a reboot.
        JobInfo jobInfo = new JobInfo.Builder(REQUEST_CODE, serviceName)
                .setRequiresDeviceIdle(false)
                .setOverrideDeadline(30000)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        int resultCode = jobScheduler.schedule(jobInfo);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("DMQ.NR", "Job scheduled successfully!");
        }
    }
}
