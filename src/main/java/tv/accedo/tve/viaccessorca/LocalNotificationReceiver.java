package tv.accedo.tve.viaccessorca;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.model.Program;

/**
 * Receives the programme-reminder alarm that {@link EpgService#setReminder} schedules at the
 * programme start and posts a notification for it.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = LocalNotificationReceiver.class.getSimpleName();

    /**
     * The reminder channel that MainActivity creates.
     */
    private static final String CHANNEL_ID = "ro.meldalio.pm.TELEKOMRO";

    @Override
    public void onReceive(Context context, Intent intent) {
        // EpgService nests the programme in a Bundle stored under the same key.
        Bundle bundle = intent.getBundleExtra(EpgService.INTENT_EXTRA_PROGRAM);
        Program program = bundle != null ? (Program) bundle.getSerializable(EpgService.INTENT_EXTRA_PROGRAM) : null;
        if (program == null) {
            Log.w(TAG, "Reminder without a programme");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(program.getTitle())
                .setWhen(program.getStartTime())
                .setShowWhen(true)
                .setAutoCancel(true);

        // A tap opens the application the way the launcher does.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, flags));
        }

        // The programme id is numeric, as only such ids get an alarm, so it also keys the
        // notification: one per programme.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(Integer.parseInt(program.getId()), builder.build());
    }
}
