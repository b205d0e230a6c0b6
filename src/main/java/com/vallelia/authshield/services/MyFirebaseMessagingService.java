/*
 * Turns incoming push messages into stored log records and system notifications that open one of
 * the app's screens. onMessageReceived first requires a stored credentials record with a non-empty
 * app IP, then routes on the data payload. A "message" entry is parsed as JSON and either saved
 * and shown as an accept/deny request, or, when it carries extraSecurity, sent to the update-mail
 * or extra-security path. A "showmsg" entry becomes a plain message notification. Every shown path
 * ends in showGenericNotification, which picks the target activity, text and sound by the kind
 * code and posts the notification.
 */
package com.vallelia.authshield.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallelia.authshield.activity.ExtraLayerSecurity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.UpdateMail;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.text.ParseException;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";
    /**
     * The four kind codes are compared only inside showGenericNotification, where they choose the
     * target activity, the text and the sound, so they must stay distinct.
     */
    int UPDATEIPNOTIFICATION = 1;
    int EXTRASECURITYNOTIFICATION = 2;
    int ACCEPTDENYNOTIFICATION = 3;
    int SHOWMESSAGENOTIFICATION = 4;
    /**
     * Fixed title and text for every kind except a shown message. The title also names the
     * notification channel on Android 8 and later.
     */
    String title = "RIL Logon Notification";
    String ticker = "Your notification from the service";
    String contentText = "Please check for further detail.";
    /**
     * The builder and the channel are given this same id, which ties the notification to the
     * channel created below.
     */
    String channel_id = "my_channel_01";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.e(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.e(TAG, "FCM Data Message: " + remoteMessage.getData());

        String jsonString = null;
        // Any parse or database failure ends handling with only a log entry, so a malformed
        // payload shows nothing.
        try {

            // Without a stored record that has a non-empty app IP, a message is dropped before its
            // payload is read, so nothing is logged or shown.
            Credentials crd = DatabaseHandler.getInstance(MyFirebaseMessagingService.this).getRecord();
            if (crd == null) return;
            if (crd.getAppIp() == null) return;
            if (crd.getAppIp().isEmpty()) return;

            // "message" is checked before "showmsg", so a payload that carries both is handled
            // only as "message".
            if (remoteMessage.getData().containsKey("message")) {
                jsonString = remoteMessage.getData().get("message");
                if (jsonString == null) return;
                Log.e("push_notification", jsonString);
                ErrorLogger.logInfo("MyFMService", "onHandleIntent", jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                // extraSecurity may arrive as a string or a boolean. Example: "deny" in any case
                // leads to the update-mail notification, while "true" or boolean true leads to the
                // network check. "false", false or any other text does nothing, and neither branch
                // saves a log record.
                if (jsonObject.has("extraSecurity")) {
                    if (jsonObject.get("extraSecurity") instanceof String) {
                        if (jsonObject.getString("extraSecurity").equalsIgnoreCase("deny")) {
                            openUpdateLauchMailScreen(jsonObject);
                        } else if (jsonObject.getString("extraSecurity").equalsIgnoreCase("true")) {
                            openScreenExtraSecurityLogic(jsonObject);
                        }
                    } else if (jsonObject.get("extraSecurity") instanceof Boolean) {
                        if (jsonObject.getBoolean("extraSecurity")) {
                            openScreenExtraSecurityLogic(jsonObject);
                        }
                    }
                } else {
                    // The log record is saved before the notification is posted. saveLogs catches
                    // its own failures, so a record that cannot be saved still lets the
                    // notification go out.
                    saveLogs(jsonObject);
                    createNotification(jsonObject);
                }
            } else if (remoteMessage.getData().containsKey("showmsg")) {
                jsonString = remoteMessage.getData().get("showmsg");
                // A null value under "showmsg" makes the JSONObject constructor throw, and the
                // outer catch then only logs it.
                JSONObject jsonObject = new JSONObject(jsonString);
                showGenericNotification(jsonObject, SHOWMESSAGENOTIFICATION);
            }
        } catch (Exception e) {
            ErrorLogger.logError(TAG, "onMessageReceived", e.toString());
        }
    }

    private void openUpdateLauchMailScreen(JSONObject jsonObject) {
        showGenericNotification(jsonObject, UPDATEIPNOTIFICATION);
    }

    private void openScreenExtraSecurityLogic(JSONObject jsonObject) {
        // Only a connected Wi-Fi network leads to the extra-security notification. A connected
        // network of another type just shows a toast, and no connection shows nothing.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                createNotificationInsecureLocation(jsonObject);
            } else {
                // Messages arrive on a worker thread, so the toast is shown from the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "You are moved to a secure location", Toast.LENGTH_SHORT).show());
            }
        }
    }

    /**
     * Builds a Logs record from the payload fields and inserts it through DatabaseHandler.
     */
    private void saveLogs(JSONObject jsonObject) {
        try {
            String usrName, orgName, appName, orgnlDt, ranKey, appId, city = "", country = "", usrLoc = "", ipAdd = "", usrQuery = "";

            // org.json getString throws when a key is missing, and the outer catch then skips the
            // insert. So User, IP, Date, AppName, Organization, Key, appId, city and country must
            // all be present for a record to be saved.
            usrName = jsonObject.getString("User") != null ? jsonObject.getString("User").trim() : "";
            ipAdd = jsonObject.getString("IP") != null ? jsonObject.getString("IP").trim() : "";
            orgnlDt = jsonObject.getString("Date") != null ? jsonObject.getString("Date").trim() : "";
            appName = jsonObject.getString("AppName") != null ? jsonObject.getString("AppName").trim() : "";
            orgName = jsonObject.getString("Organization") != null ? jsonObject.getString("Organization").trim() : "";
            ranKey = jsonObject.getString("Key") != null ? jsonObject.getString("Key").trim() : "";
            appId = jsonObject.getString("appId") != null ? jsonObject.getString("appId").trim() : "";

            city = jsonObject.getString("city") != null ? jsonObject.getString("city").isEmpty() ? "" : jsonObject.getString("city").trim() : "";
            country = jsonObject.getString("country") != null ? jsonObject.getString("country").isEmpty() ? "" : jsonObject.getString("country").trim() : "";

            // The location joins whichever parts exist. Example: city "Pune" and country "India"
            // give "Pune,India"; only the country gives "India"; only the city gives "Pune";
            // neither gives "".
            usrLoc = city.isEmpty() ? country.isEmpty() ? "" : country : country.isEmpty() ? city : city + "," + country;
            try {
                // PushQuery is optional: its own try turns a missing key into an empty query
                // instead of dropping the whole record.
                usrQuery = jsonObject.getString("PushQuery") != null ? jsonObject.getString("PushQuery") : "";
            } catch (Exception e) {
                usrQuery = "";
            }
            Logs logs = new Logs();
            logs.setUsrName(usrName);
            logs.setAppName(appName);
            logs.setOrgName(orgName);
            logs.setOrgnlTime(orgnlDt);
            logs.setRankey(ranKey);
            logs.setAppId(appId);
            logs.setUsrLoc(usrLoc);
            // Every record saved here starts with result -1.
            logs.setUsrResult(-1);
            logs.setIpAdd(ipAdd);
            logs.setUsrQuery(usrQuery);
            try {
                // The Date value is reformatted by spilitDate when the payload has a Lastlogin key
                // and by getDate otherwise. If parsing throws ParseException, the raw Date string
                // is kept as the formatted time.
                orgnlDt = jsonObject.has("Lastlogin") ?
                        AuthPushUtil.getInstance().spilitDate(orgnlDt) :
                        AuthPushUtil.getInstance().getDate(orgnlDt);
            } catch (ParseException e) {
                if (MyConstant.isPrintException) e.printStackTrace();
            }
            logs.setFormatedDT(orgnlDt);
            DatabaseHandler.getInstance(MyFirebaseMessagingService.this).insertLogs(logs);
        } catch (Exception e) {
            if (MyConstant.isPrintException) e.printStackTrace();
        }
    }

    private void createNotificationInsecureLocation(JSONObject jsonObject) {
        showGenericNotification(jsonObject, EXTRASECURITYNOTIFICATION);
    }

    public void createNotification(JSONObject jsonObject) {
        showGenericNotification(jsonObject, ACCEPTDENYNOTIFICATION);
    }

    /**
     * Chooses the activity to open by notificationKind, then builds one notification with icon,
     * text, tap intent and sound or vibration, and posts it.
     */
    public void showGenericNotification(JSONObject jsonObject, int notificationKind) {
        Intent intent = null;
        // A login, extra-security or update-IP request stays pending until it is answered.
        if (notificationKind != SHOWMESSAGENOTIFICATION) {
            NotifyScreen.addPending(jsonObject.toString());
        }
        if (notificationKind == ACCEPTDENYNOTIFICATION) {
            // Only the accept/deny request is also stored through
            // AuthPushUtil.saveNotificationData before its intent is built.
            AuthPushUtil.saveNotificationData(this, jsonObject);
            intent = new Intent(this, NotifyScreen.class);
            // NEW_TASK with CLEAR_TASK clears any existing task of the activity before it starts,
            // so tapping opens a fresh screen carrying this payload.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Notification_Details", jsonObject.toString());
            intent.putExtra("from", getString(R.string.notificationservice));
        } else if (notificationKind == EXTRASECURITYNOTIFICATION) {
            intent = new Intent(this, ExtraLayerSecurity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Notification_Details", jsonObject.toString());
        } else if (notificationKind == UPDATEIPNOTIFICATION) {
            intent = new Intent(this, UpdateMail.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Notification_Details", jsonObject.toString());
            intent.putExtra("from", getString(R.string.notificationservice));
        } else if (notificationKind == SHOWMESSAGENOTIFICATION) {
            intent = new Intent(this, NotifyScreen.class);
            intent.putExtra("showmsg", jsonObject.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, NotifyScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Notification_Details", jsonObject.toString());
            intent.putExtra("from", getString(R.string.notificationservice));
        }

        int currentapiVersion = Build.VERSION.SDK_INT;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channel_id);
        // From Lollipop on, the small icon is drawn as a silhouette, so a separate icon and an
        // accent color are used there.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(R.drawable.ic_about);
            notification.setColor(Color.parseColor("#1376B5"));//dark blue
        } else {
            notification.setSmallIcon(R.drawable.ic_launcher);
        }
        notification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher));
        // A shown message takes its title and body from the JSON, each defaulting to "" when
        // absent. Every other kind uses the fixed texts.
        if (notificationKind == SHOWMESSAGENOTIFICATION) {
            try {
                String title_ = "", body_ = "";
                if (jsonObject.has("title")) {
                    title_ = jsonObject.getString("title");
                }
                if (jsonObject.has("body")) {
                    body_ = jsonObject.getString("body");
                }
                notification.setContentTitle(title_);
                // The BigTextStyle constructor attaches the style to the builder, so the full body
                // can show when the notification is expanded.
                new NotificationCompat.BigTextStyle(notification)
                        .bigText(body_);
                notification.setContentText(body_);
                notification.setTicker(title_);
            } catch (Exception e) {
                if (MyConstant.isPrintException) e.printStackTrace();
            }
        } else {
            notification.setContentTitle(title);
            notification.setContentText(contentText);
            notification.setTicker(title);
        }
        notification.setWhen(System.currentTimeMillis());
        // The request code is the current time in milliseconds cast to int, so each notification
        // gets its own PendingIntent instead of updating an earlier one's extras.
        notification.setContentIntent(PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        notification.setAutoCancel(true);
        SharedPreferences shr = getSharedPreferences("My_Pref", MODE_PRIVATE);
        // With the "vibrate" preference unset or false a sound is set. When true, the device
        // vibrates for 3 seconds at once and no sound is set.
        boolean isVibrate = shr.getBoolean("vibrate", false);
        if (!isVibrate) {
            if (notificationKind == SHOWMESSAGENOTIFICATION) {
                notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                // Request kinds play a sound from a fixed resource id in this package, while a
                // shown message uses the default notification tone.
                notification.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131623939"));
            }
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(3000);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 on, the channel's settings govern sound and vibration. The system keeps
        // the sound and vibration of a channel that already exists, so the first creation of this
        // channel decides them for later notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, title, NotificationManager.IMPORTANCE_DEFAULT);
            if (!isVibrate) {
                if (notificationKind == SHOWMESSAGENOTIFICATION) {
                    AudioAttributes audioAttibutes = new AudioAttributes.Builder().build();
                    notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttibutes);
                } else {
                    AudioAttributes audioAttibutes = new AudioAttributes.Builder().build();
                    notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131623939"), audioAttibutes);
                }
            } else {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000});
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Every notification uses id 1, so a new one replaces any earlier notification from this
        // service that is still shown.
        notificationManager.notify(1, notification.build());
    }
}
