/*
 * Posts a notification with the day's verse when the alarm broadcast arrives. onReceive reads the
 * verse list from AppHelper and stops if it is empty. It then builds the tap target through
 * dailyIntent, which copies fixed list positions into extras for the BeeroTreasu screen. A fixed
 * channel and a fixed notification id make each day's post replace the one before.
 */
package study.kjv.bible.oicymhinde;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.mirtheating.AppHelper;

/**
 * Target of the daily-verse alarm set by AppHelper.scheduleAlarm: posts the verse of the day,
 * whose tap opens the verse picture screen as the other daily entries do.
 */
public class TimesDthpk extends BroadcastReceiver {

    /**
     * The daily-verse screen intent. The list is read by fixed position: 0 chapter count, 1 text,
     * 2 book id, 3 book name, 4 verse, 5 chapter, 7 background; an empty list gives no extras.
     */
    public static Intent dailyIntent(Context context, ArrayList<String> data) {
        Intent intent = new Intent(context, BeeroTreasu.class);
        // Index 6 is never read, but the list needs at least eight entries, and positions 0, 2, 4,
        // 5 and 7 must hold integer text or parseInt throws.
        if (data.size() > 0) {
            intent.putExtra("ChapQuant", Integer.parseInt(data.get(0)));
            intent.putExtra("v_text", data.get(1));
            intent.putExtra("b_id", Integer.parseInt(data.get(2)));
            intent.putExtra("b_name", data.get(3));
            intent.putExtra("v_number", Integer.parseInt(data.get(4)));
            intent.putExtra("c_number", Integer.parseInt(data.get(5)));
            intent.putExtra("imgBg", Integer.parseInt(data.get(7)));
            intent.putExtra("from", "daily");
        }
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> data = AppHelper.INSTANCE.getDailyVerse(context);
        // With no verse available, nothing is posted and no channel is created.
        if (data.size() == 0) return;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, refreshing its extras
        // with each day's verse.
        PendingIntent open = PendingIntent.getActivity(context, 0, dailyIntent(context, data),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getPackageName() + ".dailyVerse";
        // Channels exist only from Android O on; recreating an existing id on later alarms changes
        // nothing, and older versions ignore the id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The verse text may carry HTML markup, so it is rendered to styled text once and shared
        // by the collapsed and expanded views.
        CharSequence text = Html.fromHtml(data.get(1));
        // The title reads as book, chapter and verse, e.g. entries 3 "John", 5 "3", 4 "16" give
        // "John 3:16".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(3) + " " + data.get(5) + ":" + data.get(4))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true);
        // A constant id means a new verse replaces the previous notification instead of stacking.
        manager.notify(227071, builder.build());
    }
}
