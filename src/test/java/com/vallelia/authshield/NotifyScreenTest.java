/*
 * Drives the main screen under Robolectric against one local server that is shared by the whole
 * class, covering codes, push answers, the pending list, logs and settings. Each test first stores
 * accounts with account(). It then delivers pushes through push(), which runs the messaging
 * service and returns the tap intent of the notification it posts. Starting the activity with that
 * intent opens the answer dialog. An answer is checked in three places: the toast, the decision
 * line the server prints, and the user result in the log row that log() finds by key, where -1
 * means unanswered, 1 accepted and 0 denied.
 */
package com.vallelia.authshield;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallelia.authshield.activity.ExtraLayerSecurity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.SetPin;
import com.vallelia.authshield.activity.ShowMessageActivity;
import com.vallelia.authshield.activity.UpdateMail;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.fragments.AboutUsFragment;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.services.MyFirebaseMessagingService;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.KeyGeneration;
import com.vallelia.authshieldapp.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: one-time passwords, pushed requests and messages, pending list, logs, settings. */
@RunWith(RobolectricTestRunner.class)
public class NotifyScreenTest {

    /**
     * Licence keys for accounts that account() activates on the server, and the keys server.push
     * addresses requests to; the user name stored for such an account comes from the server's
     * reply.
     */
    private static final String ALICE = "K7Q2M9X4P1R8T3W6";
    private static final String CAROL = "C3R6D9F2S5A8Z1X4";

    /**
     * Started once before the first test and closed after the last; account() stores its port in
     * every credential, so requests and decisions of all tests go through it unless a test starts
     * its own server.
     */
    private static TestSupport.Server server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer(false);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The activity is only built, not started, so it is used here just to empty the
        // notification models before each test.
        Robolectric.buildActivity(NotifyScreen.class).get().getNotificationModels().clear();
    }

    @Test
    public void codesRefreshCopyAndDelete() throws Exception {
        // No licence key, so nothing is sent to the server; the two rows exist only for the code
        // display and deletion.
        account(null, "alice", "101");
        account(null, "bob", "102");
        // the stored clock offset puts the OTP clock at 40 s: counter 1 of 30 s steps, 20 s left
        AuthPushUtil.setNTPOffset(app, System.currentTimeMillis() / 1000 - 40);
        // The offset is set before the activity starts, so the first codes it draws already use
        // the corrected clock.
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_accounts);
        View first = row(list, 0);
        assertEquals("287082", text(first, R.id.otpText)); // RFC 4226 appendix D, count 1
        // Asserting a range rather than exactly 20 leaves room for the real seconds that pass
        // between setting the offset and reading the timer.
        int left = Integer.parseInt(text(first, R.id.otpTimer));
        assertTrue(left <= 20 && left > 10);
        // The code reads the real system clock, so a real second must pass; idleFor then runs the
        // screen's one-second refresh on the main looper.
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        first = row(list, 0);
        assertTrue(Integer.parseInt(text(first, R.id.otpTimer)) < left);

        first.findViewById(R.id.clipBoard).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("287082", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The first row's delete control is hidden, so deletion is exercised on the second row,
        // bob's.
        assertEquals(View.GONE, first.findViewById(R.id.rel_delSeed).getVisibility());
        row(list, 1).findViewById(R.id.rel_delSeed).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete this account?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion result and its toast are posted to the main looper, so it is idled before
        // they are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("Account deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        // Checks the stored credentials as well as the adapter, so the row is gone from the
        // database and not only from the list.
        List<Credentials> stored = DatabaseHandler.getInstance(app).getAllCred();
        assertEquals(1, stored.size());
        assertEquals("alice", stored.get(0).getUsrName());
    }

    @Test
    public void requestAcceptedThenDeniedOnTheServer() throws Exception {
        account(ALICE, "alice", "101");
        // The extra query text becomes the city and country of the request, shown in the dialog as
        // "Pune,India".
        String request = server.push(ALICE, "&city=Pune&country=India");
        String key = new JSONObject(request).getString("Key");
        Intent intent = push("message", request);
        // The log row is written as soon as the push arrives, with -1 until the user answers.
        assertEquals(-1, log(key).getUsrResult());
        assertEquals(NotifyScreen.class.getName(), intent.getComponent().getClassName());

        // Building the activity with the notification's intent is what opens the answer dialog for
        // that request.
        ActivityController<NotifyScreen> controller = Robolectric.buildActivity(NotifyScreen.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).containsAll(List.of("alice", "Mail",
                "Example Org", "127.0.0.1", new JSONObject(request).getString("Date"), "Pune,India")));
        dialog.findViewById(R.id.btn_push_accept).performClick();
        waitForToast("Request accepted");
        // The answer is sent in the background, so the test waits up to 5 s for the server to
        // print the accepted key.
        TestSupport.waitFor(() -> server.printed("decision=accept key=" + key), 5000);
        assertEquals(1, log(key).getUsrResult());
        // Answering removes the request from the screen's pending models.
        assertTrue(controller.get().getNotificationModels().isEmpty());

        String second = server.push(ALICE, "");
        String secondKey = new JSONObject(second).getString("Key");
        // The second push goes to the running activity through newIntent rather than to a new one,
        // and the dialog it opens is the latest one.
        controller.newIntent(push("message", second));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_push_deny).performClick();
        waitForToast("Request denied");
        TestSupport.waitFor(() -> server.printed("decision=deny key=" + secondKey), 5000);
        assertEquals(0, log(secondKey).getUsrResult());
    }

    @Test
    public void answerAfterTheTimeoutIsRefused() throws Exception {
        // A server started only for this test and closed by try-with-resources; the account is
        // stored against its port, so the late answer goes there and not to the shared server.
        try (TestSupport.Server quick = TestSupport.startServer(0, 1)) {
            account(quick, "D4T7Y1U5I8O2P6E9", "dave", "104");
            String request = quick.push("D4T7Y1U5I8O2P6E9", "");
            String key = new JSONObject(request).getString("Key");
            NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class, push("message", request)).setup().get();
            // Real time passes before the answer, so it reaches the server after the request has
            // expired.
            Thread.sleep(1500);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_push_accept).performClick();
            waitForToast(app.getString(R.string.req_timeout));
            // The server still sees the key, but the refusal leaves the log at -1 and the request
            // is dropped from the pending models.
            assertTrue(quick.printed("key=" + key));
            assertEquals(-1, log(key).getUsrResult());
            assertTrue(screen.getNotificationModels().isEmpty());
        }
    }

    @Test
    public void fingerProtectAsksForTheFingerBeforeSending() throws Exception {
        account("B5N8C2V6L9J3H1G4", "bob", "102");
        // The flag that turns on Finger Protect is written straight to the "sp" file, which
        // MyApplication's preference helpers read.
        app.getSharedPreferences("sp", 0).edit().putBoolean(app.getString(R.string.show_scanner_popup), true).commit();
        // Grants the permission and reports hardware with an enrolled finger, so the screen offers
        // the fingerprint prompt instead of skipping it.
        ShadowFingerprintManager fingerprints = fingerprintReady();
        String request = server.push("B5N8C2V6L9J3H1G4", "");
        String key = new JSONObject(request).getString("Key");
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class, push("message", request)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_push_accept).performClick();
        assertEquals("Touch the fingerprint sensor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Waits and drains the looper to show that nothing is sent while the prompt is only open.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertEquals(-1, log(key).getUsrResult()); // nothing sent yet
        assertEquals(1, screen.getNotificationModels().size());

        // Only a successful fingerprint releases the held answer, which then produces the accept
        // toast and result 1.
        fingerprints.authenticationSucceeds();
        waitForToast("Request accepted");
        assertEquals(1, log(key).getUsrResult());
    }

    @Test
    public void pushedMessageIsShown() throws Exception {
        account(null, "alice", "101");
        // A "showmsg" push carries a title and body instead of a request; the screen forwards it
        // to ShowMessageActivity.
        Intent intent = push("showmsg", "{\"title\":\"Maintenance\",\"body\":\"Login is down at 22:00.\"}");
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class, intent).setup().get();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), show.getComponent().getClassName());
        // The forwarded intent is used to build the message activity, showing that title and body
        // travel in it.
        ShowMessageActivity message = Robolectric.buildActivity(ShowMessageActivity.class, show).setup().get();
        assertEquals("Maintenance", text(message.getWindow().getDecorView(), R.id.tv_showmessage_title));
        assertEquals("Login is down at 22:00.", text(message.getWindow().getDecorView(), R.id.tv_showmessage));
    }

    @Test
    public void requestsPushedUnseenArePendingUntilAnswered() throws Exception {
        account(CAROL, "carol", "103");
        // A connected Wi-Fi network is made active before the screen starts, so the pending list
        // is built with the network reported up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ActivityController<NotifyScreen> controller = Robolectric.buildActivity(NotifyScreen.class).setup();
        NotifyScreen screen = controller.get();
        // Before any push the pending view shows only its "none" label.
        menu(screen, R.id.menu_messages);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_nopendingnotification).getVisibility());

        // three requests pushed and not opened; a fourth answered from its notification
        String where = "&city=Pune&country=India";
        // Three requests of different kinds (plain, extraSecurity=true, extraSecurity=deny) are
        // pushed, but their notifications are never opened.
        String plain = server.push(CAROL, where);
        for (String request : List.of(plain, server.push(CAROL, "&extraSecurity=true" + where),
                server.push(CAROL, "&extraSecurity=deny" + where))) {
            push("message", request);
        }
        // The fourth request is answered in ExtraLayerSecurity opened from its own notification;
        // the test waits up to 20 s for that activity to finish.
        ExtraLayerSecurity answered = Robolectric.buildActivity(ExtraLayerSecurity.class,
                push("message", server.push(CAROL, "&extraSecurity=true" + where))).setup().get();
        answered.findViewById(R.id.ll_action_taken_no).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
        TestSupport.waitFor(answered::isFinishing, 20000);

        menu(screen, R.id.menu_messages);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Only the three unanswered requests are listed; the answered fourth one is not.
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // A RecyclerView holder exists only for laid-out rows, so each position is scrolled
            // into view before it is read.
            list.scrollToPosition(i);
            View entry = row(list, i);
            assertEquals(List.of("carol", "Portal", "Example Org", "127.0.0.1", "Pune,India"),
                    List.of(text(entry, R.id.txt_name_value), text(entry, R.id.txt_app_value), text(entry, R.id.txt_org_value),
                            text(entry, R.id.txt_ip_value), text(entry, R.id.txt_location_value)));
        }

        // each tap opens the screen for its kind and removes the request; the last leaves "none"
        List<Class<?>> opened = List.of(NotifyScreen.class, ExtraLayerSecurity.class, UpdateMail.class);
        Intent[] open = new Intent[3];
        for (int i = 0; i < 3; i++) {
            // Tapping removes the tapped entry, so row 0 is always the next one, and the entries
            // open in push order.
            list.scrollToPosition(0);
            row(list, 0).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(2 - i, list.getAdapter().getItemCount());
            open[i] = shadowOf(screen).getNextStartedActivity();
            // Each kind opens its own screen: the plain request NotifyScreen, extraSecurity=true
            // ExtraLayerSecurity, extraSecurity=deny UpdateMail.
            assertEquals(opened.get(i).getName(), open[i].getComponent().getClassName());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_nopendingnotification).getVisibility());

        controller.newIntent(open[0]); // CLEAR_TOP | SINGLE_TOP: back here
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_push_accept).performClick();
        waitForToast("Request accepted");
        // The plain request, answered long after it was pushed, still reaches the server as
        // accepted.
        assertTrue(server.printed("decision=accept key=" + new JSONObject(plain).getString("Key")));
    }

    @Test
    public void logsWithIconsAndDateFilter() throws Exception {
        account(null, "alice", "101");
        List<String> dates = List.of("Mar 05, 2024", "Apr 10, 2024", "Jun 20, 2024");
        for (int i = 0; i < 3; i++) {
            // request() always dates its JSON "Mar 05, 2024", so replacing that text gives each
            // log its own date.
            push("message", request("log-" + i, "alice", "101").replace("Mar 05, 2024", dates.get(i)));
        }
        DatabaseHandler.getInstance(app).update(new Logs(), "log-0", 1); // as NotifyScreen records answers
        DatabaseHandler.getInstance(app).update(new Logs(), "log-1", 0);
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class).setup().get();
        menu(screen, R.id.menu_logs);
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // Icons in answer order: log-0 accepted, log-1 denied, log-2 never answered; each row's
        // icon is looked up by its date, so list order is not assumed.
        List<Integer> icons = Arrays.asList(R.drawable.naccept, R.drawable.ndeny, R.drawable.timeout);
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = row.findViewById(R.id.usrSelect);
            assertEquals(icons.get(dates.indexOf(text(row, R.id.time))).intValue(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // DatePicker months start at 0: this range is March 1 to April 30, 2024, which keeps the
        // March and April logs and drops June, leaving 2.
        pickDate(screen, R.id.but_startdt, 2024, 2, 1);
        pickDate(screen, R.id.but_enddt, 2024, 3, 30);
        assertEquals(2, list.getAdapter().getCount());

        // June 1 to May 1 has the start after the end, so no filter is applied and a message
        // dialog appears instead.
        pickDate(screen, R.id.but_startdt, 2024, 5, 1);
        pickDate(screen, R.id.but_enddt, 2024, 4, 1);
        assertEquals("Start date should be less than End date.", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void logsArrivingWhileTheListIsEmptyAreFiltered() throws Exception {
        account(null, "alice", "101");
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class).setup().get();
        menu(screen, R.id.menu_logs);
        // With no logs yet, the logs view shows its "no result" view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noResult).getVisibility());
        // This log is stored after the logs view is already open, while its list is empty.
        push("message", request("log-0", "alice", "101"));
        pickDate(screen, R.id.but_startdt, 2024, 2, 1);
        // Month 2 is March, so the range March 1 to March 31 holds the log dated Mar 05 and the
        // list shows exactly one row.
        pickDate(screen, R.id.but_enddt, 2024, 2, 31);
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.noResult).getVisibility());
    }

    @Test
    public void settingsChangeAndKeepTheirValues() throws Exception {
        account(null, "alice", "101");
        ShadowFingerprintManager fingerprints = fingerprintReady();
        // A mail app is registered with a launcher filter and a mailto filter, so the default mail
        // chooser has one real app to list.
        ComponentName inbox = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(inbox);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_VIEW);
        mailto.addDataScheme("mailto");
        for (IntentFilter filter : new IntentFilter[]{launcher, mailto}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(inbox, filter);
        }
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class).setup().get();
        menu(screen, R.id.menu_settings);

        // Each tap flips the "vibrate" flag in "My_Pref"; two taps show it turning on and then off
        // again.
        screen.findViewById(R.id.muteLayout).performClick();
        assertTrue(app.getSharedPreferences("My_Pref", 0).getBoolean("vibrate", false));
        screen.findViewById(R.id.muteLayout).performClick();
        assertFalse(app.getSharedPreferences("My_Pref", 0).getBoolean("vibrate", true));

        // A 5000 s offset is stored first, so a successful sync must replace it with one near
        // zero.
        AuthPushUtil.setNTPOffset(app, 5000);
        try (TestSupport.Server time = TestSupport.startTimeAndVersionServer("1.0")) {
            screen.findViewById(R.id.otpLayout).performClick();
            waitForToast("Clock Synced Successfully");
        }
        // Both clocks are local, so the expected offset is about 0; allowing 2 s covers rounding
        // to whole seconds.
        long offset = System.currentTimeMillis() / 1000 - Instant.now().getEpochSecond();
        assertTrue(Math.abs(AuthPushUtil.getNTPOffset(app) - offset) <= 2);

        // Turning Finger Protect on takes a successful fingerprint; the flag and the switched
        // label are checked after the looper runs.
        screen.findViewById(R.id.fingerProtectLayout).performClick();
        fingerprints.authenticationSucceeds();
        shadowOf(getMainLooper()).idle();
        assertTrue(MyApplication.getInstance().getSharedPrefBool(app.getString(R.string.show_scanner_popup), app));
        assertEquals("Turn off Finger Protect", text(screen.getWindow().getDecorView(), R.id.fingerProtect));

        screen.findViewById(R.id.ll_pin).performClick(); // protection on, no passcode yet: the finger first
        fingerprints.authenticationSucceeds();
        Intent setPin = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetPin.class.getName(), setPin.getComponent().getClassName());
        // SetPin receives SETPIN_KEY as true, the mode for setting a new passcode.
        assertTrue(setPin.getBooleanExtra(SetPin.SETPIN_KEY, false));

        screen.findViewById(R.id.ll_select_defaultmail).performClick();
        Dialog mails = ShadowDialog.getLatestDialog();
        RecyclerView apps = mails.findViewById(R.id.recyclerview);
        assertEquals(2, apps.getAdapter().getItemCount()); // the mail app and "None"
        // Picks the registered mail app, then the checkbox confirms it, storing its package name
        // under packagenamekey.
        row(apps, 0).performClick();
        mails.findViewById(R.id.checkbox).performClick();
        assertEquals("com.example.mail", MyApplication.getInstance().getSharedPrefString(app.getString(R.string.packagenamekey), app));

        screen.findViewById(R.id.ll_about).performClick();
        // The About fragment is added through a transaction on the main looper, so the looper is
        // idled before the fragment is looked up.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof AboutUsFragment);
    }

    @Test
    public void settingsOnADeviceWithoutFingerprintService() throws Exception {
        account(null, "alice", "101");
        // With the fingerprint service reported as unavailable, the settings view hides the Finger
        // Protect row.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        NotifyScreen screen = Robolectric.buildActivity(NotifyScreen.class).setup().get();
        menu(screen, R.id.menu_settings);
        assertEquals(View.GONE, screen.findViewById(R.id.fingerProtectLayout).getVisibility());
    }

    /**
     * Stores an account (seed: the RFC 4226 test secret) as LicenseFragment's success path does;
     * with a licence key it is first activated on the stand-in as LicenseFragment does.
     */
    private void account(String licenceKey, String user, String appId) throws Exception {
        account(server, licenceKey, user, appId);
    }

    /**
     * Builds a complete credential pointing at the given server's host and port and inserts it;
     * the insert must succeed or the test fails here.
     */
    private void account(TestSupport.Server server, String licenceKey, String user, String appId) throws Exception {
        // The generated key pair is split: keys[1] is sent during activation and keys[0] is stored
        // as the public key.
        String[] keys = new KeyGeneration().Keygen();
        String device = MyApplication.getInstance().getDeviceId(app);
        // Without a licence key the stored licence fields are empty strings and the user name is
        // kept as given.
        String host = "127.0.0.1", port = String.valueOf(server.port), key = licenceKey != null ? licenceKey : "";
        Credentials c = new Credentials();
        c.setPassWd("");
        // Activation must return "Success"; the reply's user name replaces the one passed in, and
        // its password is stored.
        if (licenceKey != null) {
            JSONObject reply = new JSONObject(RemoteDao.getInstance().postDataFromHttp(app, "http://" + host + ":" + port
                    + "/mfid/requestSession_activatePushToken.action?imei=" + device + "&acti_code=" + licenceKey
                    + "&privateKey=" + keys[1] + "&device_token=token&mobile_type=androidGCM&deviceId=" + device, null));
            assertEquals("Success", reply.getString("Status"));
            user = reply.getString("User");
            c.setPassWd(reply.getString("Password"));
        }
        c.setLicenseKey(key);
        c.setIpAddress(host);
        c.setPort(port);
        c.setSecureFlag("0");
        c.setUserxml(user);
        c.setApplication("Mail");
        c.setOrganisation("Example Org");
        c.setC("30");
        c.setLi(key);
        c.setAppId(appId);
        c.setPi("http://" + host + ":" + port + "/json");
        c.setDomainName(user + ".example.org");
        c.setUsrName(user);
        c.setDevice(device);
        c.setPublicKey(keys[0]);
        c.setAppIp(host);
        c.setAppPort(port);
        c.setPushIp("");
        c.setPushPort("");
        c.setSecureFlag(0);
        c.setSeed("MTIzNDU2Nzg5MDEyMzQ1Njc4OTA="); // Base64 of "12345678901234567890"
        // The stored clock offset is copied into the credential, so setNTPOffset must be called
        // before account() for a test to see it in the stored row.
        c.setCounter(30);
        c.setNtpoffset(AuthPushUtil.getNTPOffset(app));
        assertTrue(DatabaseHandler.getInstance(app).insertRecord(app, c));
    }

    /**
     * Minimal request JSON for log tests; the fixed date "Mar 05, 2024" is the text the log tests
     * replace.
     */
    private static String request(String key, String user, String appId) throws Exception {
        return new JSONObject().put("User", user).put("AppName", "Mail").put("Organization", "Example Org")
                .put("IP", "127.0.0.1").put("Date", "Mar 05, 2024").put("city", "Pune").put("country", "India")
                .put("Key", key).put("appId", appId).put("PushQuery", "").toString();
    }

    /** Delivers the push as Firebase does, to the messaging service; returns the intent of the notification it posts. */
    private Intent push(String kind, String json) {
        // The body goes in an extra named by kind, "message" for requests and "showmsg" for
        // messages, on the intent that runs the messaging service.
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(kind, json);
        Robolectric.buildService(MyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
        // The test reads the notification posted with id 1, so each push's tap intent is read
        // right after that push.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private Logs log(String key) {
        // Empty date bounds with "all" list every stored log; a missing key fails the test with
        // the key in the message.
        for (Logs logs : DatabaseHandler.getInstance(app).getLogsList("", "", "all")) {
            if (key.equals(logs.getRankey())) {
                return logs;
            }
        }
        throw new AssertionError("no log " + key);
    }

    /**
     * Returns the fingerprint shadow so the test can later call authenticationSucceeds on the
     * prompt the screen opens.
     */
    private ShadowFingerprintManager fingerprintReady() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(true);
        return manager;
    }

    private static void menu(NotifyScreen screen, int id) {
        // Opens the menu and then taps the item; the looper is drained so the chosen view is shown
        // before the caller checks it.
        screen.findViewById(R.id.btn_notify_menu).performClick();
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void pickDate(NotifyScreen screen, int button, int year, int month, int day) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as DatePicker expects: 2 is March.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Polls the latest toast for up to 20 s, since answers finish only after a network round
        // trip.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private static View row(RecyclerView list, int position) {
        // Draws pending layout first; a row not yet laid out has no holder, which is why callers
        // scroll first.
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
