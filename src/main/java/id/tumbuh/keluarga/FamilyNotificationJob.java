/*
 * Runs the family notification poll on a background thread, because JobService callbacks arrive on
 * the main thread.
 */
package id.tumbuh.keluarga;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class FamilyNotificationJob extends JobService {
    private volatile boolean stopped;
    private Thread task;
    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        task = new Thread(() -> {
            try {
                FamilyNotifications.poll(this);
            } catch (Exception ignored) {
                // Failures end this run quietly.
            } finally {
                if (!stopped) jobFinished(parameters, false);
            }
        }, "tumbuh-family-notifications");
        task.start();
        // Returning true keeps the job running until jobFinished; after onStopJob the stopped flag
        // skips that call, since the system has already ended the job.
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        Thread task = this.task;
        if (task != null) task.interrupt();
        return true;
    }
}
