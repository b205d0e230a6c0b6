/*
 * Drives the enrolment screens of MainActivity and NotifyScreen under Robolectric, against local
 * servers started through TestSupport, and checks the accounts DatabaseHandler ends up holding.
 * Each test reaches a screen and feeds it a code, by scanning, by picking a gallery image or by
 * typing a key. It then reads the toast or alert the app shows. The scan helper replaces the
 * camera: it waits for LicenseFragment's key pair, takes the scanner request, builds the scanner
 * activity, hands it the text and returns its result to the caller. ShadowToast and ShadowDialog
 * are the shared state the message helpers read, so each is reset or snapshotted before the action
 * it checks.
 */
package com.vallelia.authshield;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallelia.authshield.activity.MainActivity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.SimpleScannerActivityZxing;
import com.vallelia.authshield.fragments.LicenseFragment;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshieldapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering for push and enrolling accounts by scanned QR code, gallery
 * image and typed licence key against the stand-in server, the refusals, and a token update.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    /**
     * Licence keys of four 4-character blocks; submit splits them this way for the typed-key
     * fields.
     */
    private static final String ALICE = "K7Q2M9X4P1R8T3W6";
    private static final String BOB = "B5N8C2V6L9J3H1G4";
    private static final String CAROL = "C3R6D9F2S5A8Z1X4";
    private static final String ALICE_SEED = "MTIzNDU2Nzg5MDEyMzQ1Njc4OTA=";
    /**
     * Milliseconds to wait for background work such as server replies.
     */
    private static final long WAIT = 30_000;

    private Application app;

    @Before
    public void setUp() {
        TestSupport.realDevice();
        app = RuntimeEnvironment.getApplication();
        // A stored agreement skips the terms, so MainActivity opens on the registration screen.
        app.getSharedPreferences("My_Pref", 0).edit().putBoolean("agree", true).commit();
        // Granted up front, so the scan and gallery taps start their intents without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // the push service makes the install's token a moment after it is first asked for
        FirebaseInstanceId.getInstance().getToken();
        // Idling the main looper for a second lets the token arrive before any test registers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void registersForPushOnlyWithANetwork() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View qr = main.findViewById(R.id.qrImg);
        // Scanning stays disabled until registration succeeds.
        assertFalse(qr.isEnabled());
        setNetwork(NetworkInfo.State.DISCONNECTED);
        main.findViewById(R.id.but_regd).performClick();
        assertEquals(app.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        // Without a network the register id stays empty and no enrolment control is enabled.
        assertEquals("", AuthPushUtil.getInstance().getRegisterID(app));
        assertFalse(qr.isEnabled());

        setNetwork(NetworkInfo.State.CONNECTED);
        main.findViewById(R.id.but_regd).performClick();
        assertEquals("Thank you for Registration with us.", ShadowToast.getTextOfLatestToast());
        // Registration stores the push token as the register id.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AuthPushUtil.getInstance().getRegisterID(app));
        assertEquals(View.GONE, main.findViewById(R.id.regLayout).getVisibility());
        assertTrue(qr.isEnabled());
        assertTrue(main.findViewById(R.id.tv_uploadfromgallery).isEnabled());
        assertTrue(main.findViewById(R.id.noqrCode).isEnabled());
    }

    @Test
    public void scannedQrActivatesAccountsOverHttpAndHttps() throws Exception {
        // The first server is started by startTimeAndVersionServer with "1.0". The second, started
        // with true, also has an HTTPS port, which bob's code uses.
        try (TestSupport.Server time = TestSupport.startTimeAndVersionServer("1.0");
             TestSupport.Server server = TestSupport.startServer(true)) {
            MainActivity main = registered();
            scan(main, R.id.qrImg, server.qrXml(ALICE, false));
            Intent next = nextActivity(main);
            assertEquals(NotifyScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(app.getString(R.string.token_activated_successfully), ShadowToast.getTextOfLatestToast());
            Credentials alice = accounts().get(0);
            assertEquals("alice", alice.getUsrName());
            assertEquals(ALICE_SEED, alice.getSeed());
            // Read back through getAllCred the seed matches, while the raw column differs, so the
            // seed is stored encrypted.
            assertNotEquals(ALICE_SEED, rawSeeds().get(0));

            // a second account, over HTTPS, added from the main screen
            NotifyScreen notify = Robolectric.buildActivity(NotifyScreen.class, next).setup().get();
            // The floating button opens the add-account view on the main screen.
            notify.getFloatingActionButton().performClick();
            TestSupport.waitFor(() -> true, 0);
            scan(notify, R.id.qrImg, server.qrXml(BOB, true));
            // The second activation runs in the background, so the test polls until the account is
            // stored.
            TestSupport.waitFor(() -> accounts().size() == 2, WAIT);
            Credentials bob = accounts().get(1);
            assertEquals("bob", bob.getUsrName());
            assertEquals(1, (int) bob.getSecureFlag());
            // A secureFlag of 1 and the HTTPS port show the account was enrolled over HTTPS.
            assertEquals(String.valueOf(server.httpsPort), bob.getAppPort());
            // The server's output must not report a private key sent in a URL.
            assertFalse(server.printed("privateKey in the URL"));
            // The add-account overlay closes once enrolment is done.
            TestSupport.waitFor(() -> notify.frameLayout.getVisibility() == View.GONE, WAIT);
        }
    }

    @Test
    public void refusedQrCodesSayWhy() throws Exception {
        try (TestSupport.Server time = TestSupport.startTimeAndVersionServer("1.0");
             TestSupport.Server server = TestSupport.startServer(false)) {
            MainActivity main = registered();
            String carol = server.qrXml(CAROL, false);
            String failed = app.getString(R.string.failed_activation);
            // Each refusal is checked on its own: text that is no activation code, a code with the
            // key removed, an unknown key, and a port where nothing listens.
            assertEquals("Invalid QR-Code!", scanMessage(main, R.id.qrImg, "not an activation code"));
            assertEquals("Not authorised to scan this code!", scanMessage(main, R.id.qrImg, carol.replace(CAROL, "")));
            assertEquals(failed, scanMessage(main, R.id.qrImg, carol.replace(CAROL, "ZZZZ1111YYYY2222")));
            String closedPort = String.valueOf(TestSupport.freePort());
            // freePort gives a port with no listener; replacing ">port<" swaps only the element
            // whose text is the server's port.
            assertEquals(failed, scanMessage(main, R.id.qrImg, carol.replace(">" + server.port + "<", ">" + closedPort + "<")));
            // None of the refusals leaves an account behind.
            assertEquals(0, accounts().size());

            // carol's key is used once; after the phone lost the account the server refuses it
            scan(main, R.id.qrImg, carol);
            nextActivity(main);
            // Deleting only the local row leaves the key marked as used on the server, so the
            // fresh scan is refused.
            DatabaseHandler.getInstance(app).delete(accounts().get(0));
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A new MainActivity is built because the old one has already moved on to
            // NotifyScreen.
            assertEquals("License key is already used.", scanMessage(again, R.id.qrImg, carol));
        }
    }

    @Test
    public void badKeyHostOrPortInAQrGiveTheirAlerts() throws Exception {
        try (TestSupport.Server time = TestSupport.startTimeAndVersionServer("1.0")) {
            MainActivity main = registered();
            // Each replacement breaks one field of an otherwise valid code: a 4-character key, a
            // host name containing a space, and a port with a letter.
            String qr = time.qrXml(ALICE, false);
            assertEquals("Please try again.There is some problem while connecting to server",
                    scanMessage(main, R.id.qrImg, qr.replace(ALICE + "</LicenseKey>", "K7Q2</LicenseKey>")));
            assertEquals(app.getString(R.string.errorDomain), scanMessage(main, R.id.qrImg, qr.replace(">127.0.0.1</AuthIP>", ">no host!</AuthIP>")));
            assertEquals(app.getString(R.string.errorPort), scanMessage(main, R.id.qrImg, qr.replace(">8080</AuthPort>", ">80a</AuthPort>")));
        }
    }

    @Test
    public void qrImageFromTheGalleryActivatesAccount() throws Exception {
        try (TestSupport.Server time = TestSupport.startTimeAndVersionServer("1.0");
             TestSupport.Server server = TestSupport.startServer(false)) {
            MainActivity main = registered();
            // A blank image holds no code to find.
            pickImage(main, png(null));
            assertEquals("No QR-Code Found!", ShadowToast.getTextOfLatestToast());
            pickImage(main, png(server.qrXml(ALICE, false)));
            // Checked before waiting for the next activity, so a decoding failure shows up as that
            // toast rather than as a timeout.
            assertNotEquals("No QR-Code Found!", ShadowToast.getTextOfLatestToast());
            assertEquals(NotifyScreen.class.getName(), nextActivity(main).getComponent().getClassName());
            assertEquals(ALICE_SEED, accounts().get(0).getSeed());
        }
    }

    @Test
    public void typedLicenceKeyActivatesAccount() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer(false)) {
            MainActivity main = registered();
            // Without a code the app moves straight on to NotifyScreen, where the key is typed.
            main.findViewById(R.id.noqrCode).performClick();
            NotifyScreen notify = Robolectric.buildActivity(NotifyScreen.class, nextActivity(main)).setup().get();
            notify.getFloatingActionButton().performClick();
            TestSupport.waitFor(() -> true, 0);
            notify.findViewById(R.id.noqrCode).performClick();
            TestSupport.waitFor(() -> true, 0);
            // Chooses plain HTTP for the typed server.
            notify.findViewById(R.id.httpLayout).performClick();
            String port = String.valueOf(server.port);
            // A 15-character key leaves the last block short, which gives the R.string.error
            // alert.
            assertEquals(app.getString(R.string.error), submit(notify, "K7Q2M9X4P1R8T3W", "127.0.0.1", port));
            assertEquals(app.getString(R.string.errorPort), submit(notify, ALICE, "127.0.0.1", "80a"));
            // correcting an earlier block keeps the focus there
            EditText first = notify.findViewById(R.id.license1);
            first.requestFocus();
            first.setText("K7Q");
            // Typing three characters into the first block must not move the focus on to the next
            // block.
            assertTrue(first.hasFocus());
            // The full key with a working host and port enrols the account.
            submit(notify, ALICE, "127.0.0.1", port);
            TestSupport.waitFor(() -> notify.frameLayout.getVisibility() == View.GONE, WAIT);
            List<Credentials> stored = accounts();
            assertEquals(1, stored.size());
            assertEquals("127.0.0.1", stored.get(0).getAppIp());
            assertEquals(port, stored.get(0).getAppPort());
            // A password must have been stored with the account.
            assertFalse(stored.get(0).getPassWd().isEmpty());
            assertFalse(server.printed("privateKey in the URL"));
        }
    }

    @Test
    public void newQrOfTheSameAccountUpdatesItsToken() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer(false)) {
            // Alice is inserted directly, so the update flow starts from an existing account that
            // points at this server.
            storeAlice(server.port);
            NotifyScreen notify = Robolectric.buildActivity(NotifyScreen.class).setup().get();
            // A different seed text, compared only for equality after the update.
            String newSeed = "bmV3LXNlY3JldC1mb3ItYWxpY2U=";
            openUpdateSeed(notify);
            // The same licence key with a new seed updates the existing token in place.
            assertEquals("Token updated successfully!", scanMessage(notify, R.id.img_scan_qr_code,
                    server.qrXml(ALICE, false).replace(ALICE_SEED, newSeed)));
            assertEquals(newSeed, accounts().get(0).getSeed());

            TestSupport.waitFor(() -> notify.frameLayout.getVisibility() == View.GONE, WAIT);
            openUpdateSeed(notify);
            // Bob's code and junk text are refused with their own messages, and neither may change
            // alice's seed or userxml.
            assertEquals("Invalid Credentials", scanMessage(notify, R.id.img_scan_qr_code, server.qrXml(BOB, false)));
            assertEquals("Something went wrong.Please try again!", scanMessage(notify, R.id.img_scan_qr_code, "not an activation code"));
            assertEquals(newSeed, accounts().get(0).getSeed());
            assertEquals("alice", accounts().get(0).getUserxml());
        }
    }

    /** MainActivity after the terms, on the registration screen, registered for push. */
    private MainActivity registered() {
        // Registration enables the scan, gallery and no-code controls that the tests use next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.but_regd).performClick();
        return main;
    }

    private void setNetwork(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile and Wi-Fi both get the same state, so the app sees one answer whichever network
        // type it checks.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
    }

    /** Taps the scan button and hands back what the scanner returns on reading qrText. */
    private static void scan(FragmentActivity activity, int button, String qrText) throws Exception {
        // Only a LicenseFragment already attached is waited on; other screens scan at once.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LicenseFragment) {
                keysMade(fragment);
            }
        }
        activity.findViewById(button).performClick();
        // Taking the started intent consumes it, so later checks for a next activity see only
        // newer ones.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleScannerActivityZxing.class.getName(), request.getComponent().getClassName());
        SimpleScannerActivityZxing scanner = Robolectric.buildActivity(SimpleScannerActivityZxing.class, request).create().get();
        // Handing the text to the scanner sets its result as if the camera had read it.
        scanner.handleResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE));
        // Feeds the scanner's result code and intent back to the screen's onActivityResult,
        // together with the original request.
        shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Waits for the key pair LicenseFragment makes on a thread of its own when it opens: a person
     * takes that long to scan, and its handling of a scanned code reads the pair.
     */
    private static void keysMade(Fragment licenseFragment) throws Exception {
        // The private field is read by reflection, because the fragment offers no accessor for it.
        Field keys = LicenseFragment.class.getDeclaredField("keys");
        keys.setAccessible(true);
        TestSupport.waitFor(() -> {
            try {
                return keys.get(licenseFragment) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, WAIT);
    }

    /** Scans qrText and returns the message the app then gives: a new alert's text or a toast. */
    private static String scanMessage(FragmentActivity activity, int button, String qrText) throws Exception {
        // Toasts are reset and the latest dialog noted, so only messages caused by this scan
        // count.
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        scan(activity, button, qrText);
        // A one-element array lets the lambda store the text it found.
        String[] text = new String[1];
        try {
            TestSupport.waitFor(() -> (text[0] = newAlert(before)) != null
                    || (text[0] = ShadowToast.getTextOfLatestToast()) != null, WAIT);
        } catch (AssertionError timedOut) {
            // waitFor signals a timeout with AssertionError, which is turned here into a readable
            // value for the caller's assertion.
            return "(nothing shown)";
        }
        return text[0];
    }

    /** The text of an alert shown since before, which it closes; null when there is none. */
    private static String newAlert(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a newer, still showing support-library AlertDialog counts; a platform dialog is
        // ignored.
        if (latest == before || !(latest instanceof AlertDialog) || !latest.isShowing()) {
            return null;
        }
        // Dismissed so the screen is clear for the next step.
        latest.dismiss();
        return ((TextView) latest.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent nextActivity(Activity activity) {
        // Peeks first so the wait does not consume the intent, then takes it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, WAIT);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Puts the image into the gallery, taps "upload from gallery" and picks it there. */
    private static void pickImage(Activity activity, byte[] png) throws Exception {
        ShadowToast.reset();
        activity.findViewById(R.id.tv_uploadfromgallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery request must target external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "qr.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted row's DATA column gives the file path the app will read, and the PNG bytes
        // are written to that path.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (Cursor row = activity.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), png);
        }
        // RESULT_OK with the row's URI stands for the image the gallery would return.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** A PNG image holding text as a QR code, or a blank one when text is null. */
    private static byte[] png(String text) throws Exception {
        // An empty 300 by 300 matrix draws an all-white image; otherwise set modules are drawn
        // black on white.
        BitMatrix matrix = text == null ? new BitMatrix(300) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Types the licence key and server into MannualFragment and submits; returns its alert, if any. */
    private static String submit(Activity activity, String key, String host, String port) {
        int[] parts = {R.id.license1, R.id.license2, R.id.license3, R.id.license4};
        // Splits the key into 4-character blocks, clamped to its length: a 15-character key gives
        // K7Q2, M9X4, P1R8 and T3W, and a shorter key leaves later fields empty.
        for (int i = 0; i < parts.length; i++) {
            ((EditText) activity.findViewById(parts[i])).setText(key.substring(Math.min(4 * i, key.length()), Math.min(4 * i + 4, key.length())));
        }
        ((EditText) activity.findViewById(R.id.ipAdd)).setText(host);
        ((EditText) activity.findViewById(R.id.port)).setText(port);
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.submit).performClick();
        // Null when the submit showed no new alert.
        return newAlert(before);
    }

    /** Stores alice's account as LicenseFragment does once the server accepted her code. */
    private void storeAlice(int port) {
        Credentials c = new Credentials();
        c.setLicenseKey(ALICE);
        c.setLi(ALICE);
        c.setAppIp("127.0.0.1");
        c.setAppPort(String.valueOf(port));
        c.setSecureFlag(0);
        c.setUserxml("alice");
        c.setUsrName("alice");
        c.setApplication("Mail");
        c.setOrganisation("Example Org");
        c.setAppId("101");
        c.setDomainName("corp.example.org");
        c.setSeed(ALICE_SEED);
        c.setC("30");
        // insertRecord must report success, or the update test would start without an account.
        assertTrue(DatabaseHandler.getInstance(app).insertRecord(app, c));
    }

    /** Taps the first account row's "update token" control on the main screen. */
    private static void openUpdateSeed(NotifyScreen notify) {
        RecyclerView list = notify.findViewById(R.id.rv_accounts);
        // The first row belongs to alice, the only stored account.
        list.getChildAt(0).findViewById(R.id.rel_updateSeed).performClick();
        // Waits until the update view with its scan button is on screen.
        TestSupport.waitFor(() -> notify.findViewById(R.id.img_scan_qr_code) != null, WAIT);
    }

    private List<Credentials> accounts() {
        return DatabaseHandler.getInstance(app).getAllCred();
    }

    /** The seed column as stored, in row order. */
    private List<String> rawSeeds() {
        List<String> seeds = new ArrayList<>();
        // Raw column, without the decryption that getAllCred applies.
        try (Cursor c = DatabaseHandler.getInstance(app).getReadableDatabase().rawQuery("SELECT seed FROM credentials ORDER BY autoid", null)) {
            while (c.moveToNext()) {
                seeds.add(c.getString(0));
            }
        }
        return seeds;
    }
}
