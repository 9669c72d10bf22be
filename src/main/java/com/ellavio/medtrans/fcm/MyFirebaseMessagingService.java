/*
 * Receives push messages and adds each data payload's title and text to a running string kept in
 * preferences under "gcmmsg". It then shows a system notification that opens the main activity.
 * onMessageReceived reads the stored string, pulls the "text" and "title" fields, writes the
 * longer string back, and then calls displayCustomNotificationForOrders. On Android O and later,
 * that method posts through a high-importance channel. On older versions it posts a big-text
 * notification and plays the ringtone itself. New tokens are only logged.
 */
package com.ellavio.medtrans.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.Utils.UserSessionManager;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    UserSessionManager us;
    /**
     * Created once per service instance, so the channel is registered only for the first
     * notification that instance posts.
     */
    private NotificationChannel mChannel;
    private NotificationManager notifManager;
    /**
     * A snapshot of the stored message list, taken at the start of each message.
     */
    String GCM_Getmsg;
    String MsgApend = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        us = new UserSessionManager();
        GCM_Getmsg = us.getmsg(getApplicationContext(), "gcmmsg");
        // A message whose data map is empty is neither stored nor shown.
        if (remoteMessage.getData().size() > 0) {
            String message="";
            String message_title="";
            try {
                Map<String, String> params = remoteMessage.getData();
                // getString throws when a key is missing. Text is read before title, so a missing
                // text leaves both empty, while a missing title keeps the text.
                JSONObject object = new JSONObject(params);
                Log.e("JSON OBJECT", object.toString());
                message = object.getString("text");
                message_title = object.getString("title");
                Log.i("ljkhh "," MSG: "+" "+message);
            } catch (Exception e) {
                Log.e("JSON OBJECT", e.toString());
            }
            // Entries are joined with "^ ", and a backquote separates each entry's title from its
            // text. Example: a stored "A`x" plus title "B" and text "y" becomes "A`x^ B`y".
            if (!GCM_Getmsg.isEmpty()) {
                MsgApend = GCM_Getmsg + "^ " + message_title + "`" + message;
                us.setmsg(getApplicationContext(), "gcmmsg", MsgApend + "");
            } else {
                us.setmsg(getApplicationContext(), "gcmmsg", message_title + "`" + message);
            }
            // The title shown is a fixed app name, not the message title. The text is empty if
            // parsing failed.
            displayCustomNotificationForOrders("NEMT Secure", message);
        }
    }

    @Override
    public void onNewToken(String s)
    {
        Log.i("newtoken",s);
    }

    /**
     * Posts a basic notification with id 17 that opens the main activity, playing the default
     * sound through a Ringtone.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = null;
        // From API 29 the pending intent is immutable. Below that it can be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("NEMT Secure")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A failure to fetch or play the ringtone is printed and ignored, so the notification is
        // still posted.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(17 /* ID of notification */, notificationBuilder.build());
    }

    private void displayCustomNotificationForOrders(String title, String msg) {
        NotificationCompat.Builder builder;
        Notification notification;

        // The manager is looked up on first use and then cached in the field.
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            Intent intent = new Intent(this, MainFragmentActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Channel "0" takes its name and description from the first notification. Later calls
            // reuse it, so it does not pick up later titles.
            if (mChannel == null) {
                mChannel = new NotificationChannel("0", title, importance);
                mChannel.setDescription(msg);
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(this, "0");
            // setFlags replaces the flag added above. The intent ends with clear-top plus
            // single-top, so an existing main activity is brought forward and reused.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final PendingIntent resultPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resultPendingIntent = PendingIntent.getActivity(this, 1251, intent, PendingIntent.FLAG_IMMUTABLE);
            }else {
                resultPendingIntent = PendingIntent.getActivity(this, 1251, intent, PendingIntent.FLAG_ONE_SHOT);
            }

            builder.setContentTitle(title)
                    .setSmallIcon(getNotificationIcon())
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentIntent(resultPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notification = builder.build();
            // Posting with id 0 replaces the earlier notification, so only the latest message
            // shows on O and later.
            notifManager.notify(0, notification);
        } else {
            // Below O there is no channel, so the colour, the big-text style and a directly played
            // ringtone supply the styling and sound.
            Intent notificationIntent = new Intent(this, MainFragmentActivity.class);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent;
            // This branch runs only below O, so the Q check is false here and FLAG_ONE_SHOT is the
            // flag used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent = PendingIntent.getActivity(this, 1251, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            }else {
                intent = PendingIntent.getActivity(this, 1251, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setColor(
                            ContextCompat.getColor(getBaseContext(), R.color.stroke))
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(intent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(msg));
            try {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1251 makes each new message replace the previous one on older devices.
            notificationManager.notify(1251 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Returns the mipmap app icon, which both branches use as the small icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.app_icon : R.mipmap.app_icon;
    }
}
