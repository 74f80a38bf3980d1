/*
 * Single-instance handler for push payloads. handlePush stores the preferences and notification
 * manager in fields, then picks an action by the code string: open a link, reschedule the verse
 * alarm, re-run helper initialisation, or post a notification. For a notification, an optional
 * image URL is fetched first and the notification is built with or without that picture.
 * showNotification depends on the fields set by handlePush, so it only works after handlePush has
 * run.
 */
package study.kjv.bible.aheidlast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.ImageView;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.MembersGardens;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public enum PushNotifier {

    tmelteEighth;

    /**
     * Static, and overwritten on every handled push; showNotification reads it.
     */
    private static NotificationManager notificationManager;
    private final AppHelper bibleHelper = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Set on each handlePush from the default shared preferences and read by showNotification.
     */
    private SharedPreferences prefs;

    private void showWithImage(final Context context, final String link, final String contentTitle, final String contentText, final String extra, String bigImg) {
        // An empty image URL skips the download. Otherwise the notification is posted from the
        // Volley callback, without a picture when the download fails, so a failed image still
        // yields a notification.
        if(!bigImg.equals("")) {
            // Zero max width and height tell Volley not to scale the decoded bitmap down.
            Request<Bitmap> imageRequest = new ImageRequest(bigImg,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            showNotification(context, link, contentTitle, contentText, extra, response);
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showNotification(context, link, contentTitle, contentText, extra, null);
                        }
                    });

            // Tag the request
            imageRequest.setTag(this);
            // A new request queue is created for each image fetched.
            Volley.newRequestQueue(context).add(imageRequest);
        }
        else {
            showNotification(context, link, contentTitle, contentText, extra, null);
        }
    }

    private void showNotification(final Context context, final String link, final String contentTitle, final String contentText, final String extra, Bitmap bigPictureBmp) {

        // This is the icon to use on the notification itself
        int nIcon;
        // Devices below Lollipop use the launcher icon as the small icon; newer ones use a
        // separate drawable.
        if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            nIcon = R.drawable.ic_launcher;
        }
        else {
            nIcon = R.drawable.prjts_upward;
        }
        Intent notificationIntent;
        // A non-empty link opens through an ACTION_VIEW intent; otherwise a tap opens the
        // MembersGardens screen. In both cases the title is added as an extra.
        if(link != null && !link.equals("")) {
            Uri uri = Uri.parse(link);
            notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            notificationIntent = new Intent().setClass(
                    context, MembersGardens.class);
        }
        notificationIntent.putExtra("extranptificationmsg", contentTitle);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the extras
        // of the same pending intent. FLAG_IMMUTABLE is added on Android S and later, where a
        // mutability flag is required.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap bitmap_for_notification = BitmapFactory.decodeResource(context.getResources(), nIcon);

        // Bring in html texts
        Spanned htmlText = Html.fromHtml(contentText);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(nIcon)
                .setLargeIcon(bitmap_for_notification)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(contentTitle)
                .setStyle(new Notification.BigTextStyle().bigText(htmlText))
                .setContentText(htmlText);

        // A downloaded picture replaces the big-text style, since the builder keeps only the last
        // style set.
        if(bigPictureBmp != null) {
            Notification.Style style = new Notification.BigPictureStyle().bigPicture(bigPictureBmp);
            builder.setStyle(style);
        }
        // Notification channel for API 26+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from a string resource and its visible name is the package
            // name. Creating a channel that already exists with this id does not reset it.
            String channelId = context.getResources().getString(R.string.mmiklothXpbkh);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);
            if(notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
        // The notification is posted only when the push carries a non-empty extra, or when no
        // verTime is saved (the lookup then returns the "9:99" default). The fixed id means each
        // new notification replaces the previous one.
        String timeTxt = prefs.getString("verTime", "9:99");
        if ((extra != null && !extra.equals("")) || timeTxt.equals("9:99"))
            notificationManager.notify(227070, builder.build());
    }

    /**
     * The code argument receives the message title. A null code or text does nothing at all, not
     * even logging.
     */
    public void handlePush(final Context ctx, final String code, final String contentText, String link, String extra, String bigImg) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (code != null && contentText != null) {
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            switch (code) {
                // WEB and URI act only when the helper allows links, and they open the link at
                // once with no notification. NEW_TASK is needed because the context may not be an
                // activity.
                case "WEB":
                    if (bibleHelper.canOpenLink(ctx)) {
                        analytics.logEvent(ctx, "Notification", "Received", code + " : " + link);
                        Uri uri = Uri.parse(link);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                        launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(launchBrowser);
                    }
                    break;
                case "URI":
                    if (bibleHelper.canOpenLink(ctx)) {
                        analytics.logEvent(ctx, "Notification", "Received", code + " : " + link);
                        bibleHelper.openUri(ctx, link);
                    }
                    break;
                case "ALA": {
                    // ALA reschedules the alarm from the saved time and frequency, defaulting to
                    // the helper's default time and to "day".
                    String xTime = prefs.getString("verTime", bibleHelper.getDefaultVerseTime());
                    String xFreq = prefs.getString("verFreq", "day");
                    bibleHelper.scheduleAlarm(1, xTime,ctx, xFreq, "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
                    break;
                }
                case "FOR":
                    bibleHelper.initialize(ChewethAnothe.getAppContext());
                    break;
                // Any other code is logged and shown as a notification whose title is the code
                // itself.
                default:
                    analytics.logEvent(ctx, "Notification", "Received", code);

                    showWithImage(ctx, link, code, contentText, extra, bigImg);

                    break;
            }
        }
    }
}
