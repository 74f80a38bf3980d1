/*
 * Foreground service that keeps a toolbar notification on screen. startForegroundNotification,
 * called from both onCreate and onStartCommand, builds the channel, a layout chosen by Android
 * version with six buttons that each send a different action to PeridKvuni, and a tap target that
 * opens MannerAfrai. After startForeground succeeds, it records the service as running in
 * AppHelper and stops JephthaHouse. onDestroy and onTaskRemoved clear that running flag.
 */
package study.kjv.bible.mirtheating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;

public class ReportGathere extends Service {

    private final AppHelper bibleHelper = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Guards against rebuilding the notification on every start command. It is set only after
     * startForeground succeeds, so a failed attempt is retried on the next start.
     */
    private boolean foregroundStarted = false;
    /**
     * Must be assigned before createNotificationChannel runs, since both the channel and the
     * builder use it.
     */
    public String channelId;

    private void startForegroundNotification(final Context context) {

        if (!foregroundStarted) {
            channelId = getPackageName() + ".toolbarService";
            createNotificationChannel();

            Intent intent = new Intent(context, MannerAfrai.class);

            RemoteViews remoteView;
            // One of three layouts is picked by version: one for Android 12 and up, one for
            // Lollipop through 11, and one for anything older.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteView = new RemoteViews(context.getPackageName(), R.layout.therein_covenan);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                remoteView = new RemoteViews(context.getPackageName(), R.layout.imagina_crane);
            } else {
                remoteView = new RemoteViews(context.getPackageName(), R.layout.sabbath_repent);
            }

            Intent serviceBible = new Intent(this, PeridKvuni.class);
            Intent serviceFavorites = new Intent(this, PeridKvuni.class);
            Intent serviceNotes = new Intent(this, PeridKvuni.class);
            Intent serviceDailyVerse = new Intent(this, PeridKvuni.class);
            Intent serviceRandomVerse = new Intent(this, PeridKvuni.class);
            Intent serviceSettings = new Intent(this, PeridKvuni.class);

            // PeridKvuni switches on these action strings, so they must match its cases exactly.
            serviceBible.setAction("Bible");
            serviceFavorites.setAction("Favorites");
            serviceNotes.setAction("Notes");
            serviceDailyVerse.setAction("Daily");
            serviceRandomVerse.setAction("Random");
            serviceSettings.setAction("Settings");

            int flagMutability = PendingIntent.FLAG_UPDATE_CURRENT;
            // Android 12 and later require every PendingIntent to state its mutability, so
            // FLAG_MUTABLE is added there; older versions keep only FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flagMutability = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            }

            // Request codes 0 to 5, together with the distinct actions, keep the six
            // PendingIntents separate, so FLAG_UPDATE_CURRENT cannot merge one button into
            // another.
            PendingIntent bible = PendingIntent.getService(this, 0, serviceBible, flagMutability);
            PendingIntent favorites = PendingIntent.getService(this, 1, serviceFavorites, flagMutability);
            PendingIntent notes = PendingIntent.getService(this, 2, serviceNotes, flagMutability);
            PendingIntent dailyVerse = PendingIntent.getService(this, 3, serviceDailyVerse, flagMutability);
            PendingIntent randomVerse = PendingIntent.getService(this, 4, serviceRandomVerse, flagMutability);
            PendingIntent settings = PendingIntent.getService(this, 5, serviceSettings, flagMutability);

            remoteView.setOnClickPendingIntent(R.id.jegsbiRqo, bible);
            remoteView.setOnClickPendingIntent(R.id.wkeepingMoabi, favorites);
            remoteView.setOnClickPendingIntent(R.id.kcorreCiwna, notes);
            remoteView.setOnClickPendingIntent(R.id.ryouAbsal, dailyVerse);
            remoteView.setOnClickPendingIntent(R.id.fgoodneTnibe, randomVerse);
            remoteView.setOnClickPendingIntent(R.id.fzqednHolier, settings);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 here does not clash with the Bible button, because this is an
                // activity PendingIntent for a different intent.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }

            // The title and the expanded text come from the same string resource, and the remote
            // view replaces the standard content layout.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getResources().getString(R.string.fvisioForehea))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContent(remoteView)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.fvisioForehea)))
                    .setContentIntent(pendingIntent);
            final Notification notification = builder.build();
            // Assigning bigContentView makes the expanded notification show the same button layout
            // as the collapsed one.
            notification.bigContentView = remoteView;
            try {
                // Id 1 identifies this notification for as long as the foreground service runs.
                startForeground(1, notification);
                foregroundStarted = true;
                bibleHelper.setToolbarServiceRunning(getApplicationContext(), true);
                stopService(new Intent(this, JephthaHouse.class));
            } catch (Exception e) {
                analytics.logEvent(context, "Tool service", "User country", "Error: " + e);
            }
        }
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getPackageName() + ".service";
            // Low importance creates a channel without sound, in line with setSound(null) on the
            // builder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag set after startForeground, so AppHelper no longer reports the toolbar
        // service as running.
        bibleHelper.setToolbarServiceRunning(getApplicationContext(), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(this);
        // When the system restarts a service after START_STICKY, it delivers a null intent; that
        // restart returns START_NOT_STICKY, so the service is not restarted a second time.
        if (intent != null) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * Swiping the app away turns the toolbar off, marks the service as not running and stops it.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        bibleHelper.setToolbarServiceRunning(getApplicationContext(), false);
        bibleHelper.setToolbarEnabled(getApplicationContext(), false);
        stopSelf();
    }
}
