package com.vallelia.authshield;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.vallelia.authshield.activity.CopyOfWidgetProviderLarge;
import com.vallelia.authshield.activity.CopyOfWidgetProviderLargeOld;
import com.vallelia.authshield.activity.ExtraLayerSecurity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.UpdateMail;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.dialog.DialogHelp;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.receivers.SampleAlarmReceiver;
import com.vallelia.authshield.receivers.SampleBootReceiver;
import com.vallelia.authshield.services.SampleSchedulingService;
import com.vallelia.authshield.services.MyFirebaseMessagingService;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.KeyGeneration;
import com.vallelia.authshieldapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answers to requests from an untrusted Wi-Fi and the IP updates, each
 * against a fresh stand-in server on which alice's code is activated as LicenseFragment does.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * Activation code, sent as acti_code and stored both as the licence key and as Li.
     */
    private static final String KEY = "K7Q2M9X4P1R8T3W6";
    /**
     * Package name of the mail app that installMailApp registers, and the package each mail launch
     * is expected to open.
     */
    private static final String MAIL = "com.example.mail";
    /**
     * Exact toast texts after a successful and a failed IP update.
     */
    private static final String UPDATED = "IP address updated successfully.";
    private static final String RETRY = "Unable to update the IP address now. It will be retried shortly.";

    /**
     * Replaced when backgroundIpReportRetriedByTheAlarm restarts the server, and tearDown closes
     * whichever instance is current.
     */
    private TestSupport.Server server;
    private Application app;

    /** Connected to the Wi-Fi network OfficeNet, with address 127.0.0.1. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(false);
        // The same connected Wi-Fi info is registered as TYPE_WIFI and as the active network, so a
        // lookup of either one finds Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This address is the IP the updates must store, and the SSID appears in the trust-network
        // question.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("OfficeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void extraSecurityDecisionsReachServer() throws Exception {
        enrol(null);
        // A string "true" for extraSecurity makes the notification open ExtraLayerSecurity.
        Intent intent = push("true");
        assertEquals(ExtraLayerSecurity.class.getName(), intent.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ExtraLayerSecurity.class, intent).setup().get();
        // The fields come from the pushed message; the location joins city and country with a
        // comma.
        assertEquals(Arrays.asList("alice", "Example Org", "Mail", "127.0.0.1", "Pune,India"),
                Arrays.asList(text(screen, R.id.tv_extralayer_name), text(screen, R.id.tv_extralayer_organisation),
                        text(screen, R.id.tv_extralayer_appname), text(screen, R.id.tv_extralayer_ipAddrss),
                        text(screen, R.id.tv_extralayer_locAdd)));

        // deny, then confirm with the tick
        screen.findViewById(R.id.ll_action_taken_no).performClick();
        // The tick in the dialog that follows the choice confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
        assertDecided(screen, app.getString(R.string.updatedec_success));
        // The server must print the deny decision within 5 seconds.
        TestSupport.waitFor(() -> server.printed("decision=deny"), 5000);

        // accept, confirm, then each choice of the security dialog
        String[][] choices = {{String.valueOf(R.id.ll_action_taken_yes), "decision=prompt"},
                {String.valueOf(R.id.ll_action_taken_no), "decision=accept"}};
        for (String[] choice : choices) {
            // A new screen is needed for each round because the previous one has finished.
            screen = Robolectric.buildActivity(ExtraLayerSecurity.class, intent).setup().get();
            screen.findViewById(R.id.ll_action_taken_yes).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
            ShadowDialog.getLatestDialog().findViewById(Integer.parseInt(choice[0])).performClick();
            assertDecided(screen, app.getString(R.string.updatedec_success));
            TestSupport.waitFor(() -> server.printed(choice[1]), 5000);
        }
    }

    @Test
    public void extraSecurityTrustNetworkAndHelp() throws Exception {
        enrol(null);
        // Here extraSecurity is a Boolean rather than the string form used in the other tests.
        Activity screen = Robolectric.buildActivity(ExtraLayerSecurity.class, push(true)).setup().get();

        int[][] helps = {{R.id.img_help_denymail, R.string.extrasecurity_denymail_title},
                {R.id.img_help_acceptmail, R.string.extrasecurity_acceptmail_title},
                {R.id.img_help_trustnet, R.string.extrasecurity_trustnetwork_title}};
        // Each help icon must open a showing DialogHelp with the matching title; it is dismissed
        // so the next getLatestDialog returns the new dialog.
        for (int[] help : helps) {
            screen.findViewById(help[0]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof DialogHelp && dialog.isShowing());
            assertEquals(app.getString(help[1]), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
            dialog.dismiss();
        }

        // ticking the box asks first; CANCEL unticks it
        CheckBox box = screen.findViewById(R.id.chk_trustnetwork);
        box.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to trust OfficeNet as your trusted network?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the cancel handler untick the box before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isChecked());

        // OK sends updateDeviceIp
        screen.findViewById(R.id.ll_action_trustnet).performClick();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDecided(screen, app.getString(R.string.updatedec_success));
    }

    @Test
    public void blockedLoginUpdatesIpAndLaunchesMail() throws Exception {
        enrol(null);
        installMailApp();
        // extraSecurity "deny" makes the notification open UpdateMail.
        Intent intent = push("deny");
        assertEquals(UpdateMail.class.getName(), intent.getComponent().getClassName());

        // update only: status, no mail app
        List<?> pending = Robolectric.buildActivity(NotifyScreen.class).get().getNotificationModels();
        assertEquals(1, pending.size());
        Activity screen = Robolectric.buildActivity(UpdateMail.class, intent).setup().get();
        assertEquals("alice", text(screen, R.id.updatemail_user));
        screen.findViewById(R.id.updatemail_updatebtn).performClick();
        assertDecided(screen, UPDATED);
        assertTrue(pending.isEmpty());
        // The stored public IP becomes the Wi-Fi address from setUp.
        assertEquals("127.0.0.1", sp().getString(app.getString(R.string.publicip), ""));
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen = Robolectric.buildActivity(UpdateMail.class, intent).setup().get();
        // Update-and-launch must also open the package stored under packagenamekey.
        screen.findViewById(R.id.updatemail_updatelaunchbtn).performClick();
        assertDecided(screen, UPDATED);
        assertEquals(MAIL, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void refusedAndUnreachableServerShowStatus() throws Exception {
        // Stores the public key of a second, unrelated pair, so it does not match the private key
        // activated on the server, and the update must report "Decryption failed".
        enrol(new KeyGeneration().Keygen()[0]);
        Intent intent = push("deny");

        Activity screen = Robolectric.buildActivity(UpdateMail.class, intent).setup().get();
        screen.findViewById(R.id.updatemail_updatebtn).performClick();
        assertDecided(screen, "Decryption failed");

        Activity extra = Robolectric.buildActivity(ExtraLayerSecurity.class, push(true)).setup().get();
        // Resetting the toasts lets the wait below see only a toast from this request.
        ShadowToast.reset();
        extra.findViewById(R.id.ll_action_taken_no).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals(app.getString(R.string.activation_not_completed), ShadowToast.getTextOfLatestToast());

        // With the port refusing connections, the update must fall back to the retry message.
        stopServer();
        screen = Robolectric.buildActivity(UpdateMail.class, intent).setup().get();
        screen.findViewById(R.id.updatemail_updatebtn).performClick();
        assertDecided(screen, RETRY);
    }

    @Test
    public void widgetSyncUpdatesIp() throws Exception {
        enrol(null);
        installMailApp();
        // Each row gives the widget provider, the action broadcast to it, and the package it must
        // launch; null means no activity is started.
        String[][] clicks = {{CopyOfWidgetProviderLarge.class.getName(), "automaticWidgetSyncButtonClick", MAIL},
                {CopyOfWidgetProviderLargeOld.class.getName(), "automaticWidgetSyncButtonClick", MAIL},
                {CopyOfWidgetProviderLargeOld.class.getName(), "update_view", null}};
        for (String[] click : clicks) {
            ShadowToast.reset();
            // Removing the stored IP makes each round write it again, so the check at the end
            // proves the round did the update.
            sp().edit().remove(app.getString(R.string.publicip)).commit();
            app.sendBroadcast(new Intent(click[1]).setComponent(new ComponentName(app, click[0])));
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
            assertEquals(UPDATED, ShadowToast.getTextOfLatestToast());
            assertEquals("127.0.0.1", sp().getString(app.getString(R.string.publicip), ""));
            // getNextStartedActivity removes what it returns, so each round sees only its own
            // launch.
            Intent launched = shadowOf(app).getNextStartedActivity();
            assertEquals(click[2], launched == null ? null : launched.getComponent().getPackageName());
        }
    }

    @Test
    public void backgroundIpReportRetriedByTheAlarm() throws Exception {
        // The private key is kept so the restarted server can be activated again.
        String privateKey = enrol(null);
        // publicKey here is the preference key of the stored public IP, and sent is the request
        // path whose hits are counted.
        String publicKey = app.getString(R.string.publicip), sent = "updateDeviceIp.action";
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ComponentName boot = new ComponentName(app, SampleBootReceiver.class);

        // a failed update sets the alarm, and a boot sets it again
        stopServer();
        Activity screen = Robolectric.buildActivity(UpdateMail.class, push("deny")).setup().get();
        screen.findViewById(R.id.updatemail_updatebtn).performClick();
        assertDecided(screen, RETRY);
        // After the failed update, a repeating alarm aimed at SampleAlarmReceiver must exist, and
        // the boot receiver must be enabled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SampleAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.getIntervalMs() > 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(boot));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());

        // the server is back: the alarm sends the new IP and is cancelled
        server = TestSupport.startServer(server.port, 60);
        // Activates again with the kept private key, which matches the public key that enrol
        // stored.
        activate(privateKey);
        fireAlarm(alarms);
        TestSupport.waitFor(() -> alarms.getScheduledAlarms().isEmpty(), 20000);
        assertEquals(1, server.count(sent));
        assertEquals("127.0.0.1", sp().getString(publicKey, ""));

        // the same IP again: nothing is sent, the alarm is cancelled
        SampleAlarmReceiver.getInstance().setAlarm(app); // as IPlogic does after a failed update
        fireAlarm(alarms);
        TestSupport.waitFor(() -> alarms.getScheduledAlarms().isEmpty(), 20000);
        assertEquals(1, server.count(sent));

        // a connection that comes up reports a changed IP
        sp().edit().putString(publicKey, "10.1.2.3").commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> "127.0.0.1".equals(sp().getString(publicKey, "")), 20000);
        assertEquals(2, server.count(sent));

        // the update's payload reaches the log only encrypted
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("userLogonId")));
    }

    /** Delivers the alarm's broadcast and runs the service that its receiver starts. */
    private void fireAlarm(ShadowAlarmManager alarms) {
        // Idling after the fire lets the receiver run; the alarm must still be scheduled, and the
        // service the receiver started is run by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size()); // it repeats until cancelled
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SampleSchedulingService.class, started).create().startCommand(0, 1);
    }

    private void stopServer() {
        // Polls for up to 20 seconds until a connect to the port fails, so the requests that
        // follow meet a closed port.
        server.close();
        TestSupport.waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", server.port)) {
                return false;
            } catch (Exception down) {
                return true;
            }
        }, 20000);
    }

    /**
     * Activates alice's code on the server with a fresh key pair, with the request LicenseFragment
     * sends, and stores the credential as LicenseFragment.finalWork does; storedKey, when given,
     * is stored in place of the pair's public key. Returns the pair's private key.
     */
    private String enrol(String storedKey) throws Exception {
        // Keygen's first entry is stored as the public key, and its second entry is sent and
        // returned as the private key.
        String[] keys = new KeyGeneration().Keygen();
        String host = "127.0.0.1", port = String.valueOf(server.port);
        JSONObject reply = activate(keys[1]);

        Credentials data = new Credentials();
        data.setLicenseKey(KEY);
        data.setIpAddress(host);
        data.setPort(port);
        data.setSecureFlag("0");
        data.setUserxml("alice");
        data.setApplication("Mail");
        data.setOrganisation("Example Org");
        data.setC("30");
        data.setLi(KEY);
        data.setAppId("101");
        // Builds the address of the /json endpoint from the local server's host and port.
        data.setPi("http://" + host + ":" + port + "/json");
        data.setDomainName("corp.example.org");
        // User, device and password are taken from the activation reply rather than fixed.
        data.setUsrName(reply.getString("User"));
        data.setDevice(reply.getString("Device"));
        data.setPassWd(reply.getString("Password"));
        data.setPublicKey(storedKey != null ? storedKey : keys[0]);
        data.setAppIp(host);
        data.setAppPort(port);
        data.setPushIp("");
        data.setPushPort("");
        data.setSecureFlag(0);
        data.setSeed("MTIzNDU2Nzg5MDEyMzQ1Njc4OTA=");
        data.setCounter(30);
        data.setNtpoffset(AuthPushUtil.getNTPOffset(app));
        // insertRecord must report success, or the later screens would find no credential.
        assertTrue(DatabaseHandler.getInstance(app).insertRecord(app, data));
        return keys[1];
    }

    private JSONObject activate(String privateKey) throws Exception {
        // The same device ID is sent as both imei and deviceId, together with the current push
        // register ID.
        String deviceId = MyApplication.getInstance().getDeviceId(app);
        String answer = RemoteDao.getInstance().postDataFromHttp(app, "http://127.0.0.1:" + server.port
                + "/mfid/requestSession_activatePushToken.action?imei=" + deviceId + "&acti_code=" + KEY
                + "&privateKey=" + privateKey + "&device_token=" + AuthPushUtil.getInstance().getRegisterID(app)
                + "&mobile_type=androidGCM&deviceId=" + deviceId, null);
        JSONObject reply = new JSONObject(answer);
        // Any status other than "Success" fails the test at this point.
        assertEquals("Success", reply.getString("Status"));
        return reply;
    }

    /** Delivers a login request with this extraSecurity value; returns the posted notification's intent. */
    private Intent push(Object extraSecurity) throws Exception {
        JSONObject message = new JSONObject().put("User", "alice").put("Organization", "Example Org")
                .put("IP", "127.0.0.1").put("appId", "101").put("AppName", "Mail").put("city", "Pune")
                .put("country", "India").put("Date", "2024-02-05 10:15:00").put("Key", "r4nd0m")
                .put("extraSecurity", extraSecurity);
        // Delivers the message straight to onMessageReceived, with the JSON carried under the
        // "message" key.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", message.toString())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification must already be posted when onMessageReceived returns, because the
        // first active one is read at once.
        return shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
    }

    /** Waits for the screen to close after its status toast and checks the toast. */
    private void assertDecided(Activity screen, String toast) {
        // Waits up to 20 seconds for the screen to finish, then compares the latest toast.
        TestSupport.waitFor(screen::isFinishing, 20000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** A launchable mail app, chosen as the default mail app. */
    private void installMailApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIL;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The MAIN filter with the LAUNCHER and DEFAULT categories lets a launch intent for the
        // package resolve to this activity.
        ComponentName inbox = new ComponentName(MAIL, MAIL + ".Inbox");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(inbox);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(inbox, filter);
        // Stores the package under packagenamekey as the user's chosen mail app.
        sp().edit().putString(app.getString(R.string.packagenamekey), MAIL).commit();
    }

    private SharedPreferences sp() {
        // The same "sp" file that the app's IP update and version check write to.
        return app.getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
