/*
 * Turns family activity from the server into system notifications. schedule registers a persisted
 * periodic job, or cancels it when the setting is off, the user is signed out or permission is
 * missing, and that job calls poll. poll fetches the list for the current scope, keeps per-scope
 * delivery state in its own preferences, and posts each item whose id it has not yet recorded.
 * When the session is gone it uses cancel to remove both the job and the posted notifications.
 */
package id.tumbuh.keluarga;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FamilyNotifications {
    static final String CHANNEL = "tumbuh_family_activity";
    static final int JOB = 947;
    static final int PERMISSION = 105;

    static void channel(Context context) {
        // Channels exist only from API 26; older versions use builders without a channel.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "Kabar keluarga", NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Tugas, jawaban soal, pengajuan dan persetujuan hadiah");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static boolean allowed(Context context) {
        // Below API 33, posting needs no runtime permission.
        return Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void schedule(Context context) {
        channel(context);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        boolean wanted = context.getSharedPreferences("tumbuh_preferences", Context.MODE_PRIVATE)
            .getBoolean("family_notifications", false);
        if (!wanted || !new ApiClient(context).signedIn() || !allowed(context)) {
            scheduler.cancel(JOB);
            return;
        }
        // A job that is already pending is left alone, so calling schedule again does not restart
        // its period.
        if (scheduler.getPendingJob(JOB) != null) return;
        // Fifteen minutes, 900000 ms, is the shortest periodic interval JobScheduler allows;
        // setPersisted keeps the job across reboots.
        scheduler.schedule(new JobInfo.Builder(
            JOB, new ComponentName(context, FamilyNotificationJob.class)
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60L * 1_000L)
            .setPersisted(true)
            .build());
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Only notifications tagged "family", as posted by poll, are removed.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if ("family".equals(notification.getTag())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    /**
     * Synchronized so that two polls cannot both read the same seen set and post an item twice.
     */
    static synchronized void poll(Context context) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("tumbuh_preferences", Context.MODE_PRIVATE);
        if (!settings.getBoolean("family_notifications", false) || !allowed(context)) return;
        ApiClient api = new ApiClient(context);
        if (!api.signedIn()) {
            cancel(context);
            return;
        }
        String language = settings.getString("language", "id");
        JSONObject response;
        try {
            response = api.get("/api/notifications?lang=" + language);
        } catch (ApiClient.ApiError error) {
            // A 401 means the session is no longer valid, so the job and the shown notifications
            // are removed before the error ends the run.
            if (error.status == 401) cancel(context);
            throw error;
        }
        String scope = response.optString("scope");
        // Delivery state is keyed by scope, so a new scope starts with its own baseline.
        if (scope.isEmpty()) return;

        SharedPreferences delivery = context.getSharedPreferences("tumbuh_notification_delivery", Context.MODE_PRIVATE);
        String sinceKey = "since:" + scope;
        String seenKey = "seen:" + scope;
        JSONArray notifications = response.optJSONArray("notifications");
        if (notifications == null) return;
        // The first poll for a scope records every current id as seen and posts nothing, so
        // existing activity does not arrive as a burst of alerts; commit writes the baseline
        // before the method returns.
        if (!delivery.contains(sinceKey)) {
            Set<String> existing = new HashSet<>();
            for (int i = 0; i < notifications.length(); i += 1) {
                existing.add(notifications.getJSONObject(i).optString("id"));
            }
            delivery.edit()
                .putLong(sinceKey, response.optLong("serverTime", System.currentTimeMillis()))
                .putStringSet(seenKey, existing)
                .commit();
            return;
        }

        long since = delivery.getLong(sinceKey, Long.MAX_VALUE);
        Set<String> seen = new HashSet<>(delivery.getStringSet(seenKey, Collections.emptySet()));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        channel(context);
        // Returning before the loop leaves the stored seen set unchanged, so items that arrive
        // while alerts are off are posted once alerts are turned back on.
        if (!manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= 26
            && manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return;

        for (int i = 0; i < notifications.length(); i += 1) {
            JSONObject item = notifications.getJSONObject(i);
            String id = item.optString("id");
            if (id.isEmpty() || seen.contains(id)) continue;
            Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("notification_tab", item.optString("tab"))
                .putExtra("notification_child", item.optString("childId"));
            // Masking the sign bit gives a non-negative code that serves as both the PendingIntent
            // request code and the notification id; each item id keeps its own tap target, and a
            // repost of the same id replaces the old notification.
            int requestCode = id.hashCode() & Integer.MAX_VALUE;
            PendingIntent tapIntent = PendingIntent.getActivity(
                context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // This public version shows only generic text on a secure lock screen, in place of the
            // private title and body.
            Notification.Builder publicNotification = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
            Notification redacted = publicNotification
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Tumbuh")
                .setContentText("Ada kabar keluarga baru.")
                .build();
            Notification.Builder notification = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
            manager.notify("family", requestCode, notification
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF286B98)
                .setContentTitle(item.optString("title"))
                .setContentText(item.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(item.optString("body")))
                .setContentIntent(tapIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(redacted)
                .setGroup("tumbuh-family")
                .setOnlyAlertOnce(true)
                .build());
            seen.add(id);
        }
        // Only ids still present in the response are kept, so the stored set never grows beyond
        // the server's current list.
        Set<String> current = new HashSet<>();
        for (int i = 0; i < notifications.length(); i += 1) {
            String id = notifications.getJSONObject(i).optString("id");
            if (seen.contains(id)) current.add(id);
        }
        delivery.edit().putStringSet(seenKey, current).commit();
    }
}
