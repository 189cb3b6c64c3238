package app.platform;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import com.bbflight.background_downloader.UIDTJobService;

/// Static wrappers around JobScheduler, JobInfo.Builder and UIDTJobService calls.
public abstract class JobSchedulerHelper {
    
    /// Returns the scheduler for the `androidx.work.systemjobscheduler` namespace.
    public static JobScheduler withWorkNamespace(JobScheduler jobScheduler) {
        // Jobs in other namespaces are not visible through the returned scheduler, so queries and
        // cancellations for these jobs must use it.
        return jobScheduler.forNamespace("androidx.work.systemjobscheduler");
    }
    
    /// Marks the job as user-initiated.
    public static void markUserInitiated(JobInfo.Builder builder) {
        // User-initiated jobs must show a notification while running; see
        // setForegroundNotification.
        builder.setUserInitiated(true);
    }
    
    /// Sets the notification shown for the running job.
    public static void setForegroundNotification(UIDTJobService service, JobParameters jobParameters, int notificationId, Notification notification) {
        // When the job ends, the notification is detached instead of removed.
        service.setNotification(jobParameters, notificationId, notification, JobService.JOB_END_NOTIFICATION_POLICY_DETACH);
    }
}
