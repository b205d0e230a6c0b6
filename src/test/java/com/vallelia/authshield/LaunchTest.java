/*
 * Drives MainActivity through Robolectric launches to check four start-up paths: the licence terms
 * and their acceptance, the store version check against a local time-and-version server, the
 * device checks that end the activity, and the registration that completes once the push token
 * service runs. Each test opens the activity through launch() and then reads state back. screen()
 * finds which fragment is showing in the container, and needUpdate() reads the update flag from
 * the "sp" preferences. setUp and assertClosed call TestSupport.realDevice() first, so each case
 * starts from the same device settings as the sound-device launch.
 */
package com.vallelia.authshield;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vallelia.authshield.activity.MainActivity;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.fragments.EulaFragment;
import com.vallelia.authshield.fragments.LicenseFragment;
import com.vallelia.authshield.services.MyFirebaseInstanceIdService;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshieldapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting the app: licence terms, store version check, device checks and push token refresh. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Application context, used for preferences, string resources and system services.
     */
    private Context context;

    @Before
    public void setUp() {
        TestSupport.realDevice();
        context = RuntimeEnvironment.getApplication();
    }

    /** First launch, on a device without a mobile radio (no mobile network info). */
    @Test
    public void firstLaunchShowsTermsAndAcceptLeadsToRegistration() {
        // With no mobile network info registered, the launch sees no mobile radio, and start-up is
        // still expected to reach the terms screen.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainActivity main = launch();
        assertTrue(screen(main) instanceof EulaFragment);
        // EulaFragment's heading must be the R.string.eula text, and its body must hold some text.
        assertEquals(context.getString(R.string.eula), ((TextView) main.findViewById(R.id.heading)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.text)).getText().length() > 0);

        main.findViewById(R.id.but_accept).performClick();
        // The condition is already true and the timeout is zero, so this call only lets work
        // queued by the click run before the asserts.
        TestSupport.waitFor(() -> true, 0);
        // Acceptance is stored as "agree" in "My_Pref", and this flag is what lets the second
        // launch skip the terms.
        assertTrue(context.getSharedPreferences("My_Pref", 0).getBoolean("agree", false));
        assertTrue(screen(main) instanceof LicenseFragment);
        assertTrue(main.findViewById(R.id.but_regd).isShown());

        // A second launch in the same test reads the stored flag and opens on LicenseFragment
        // directly, so the accept button is not in the view tree at all.
        MainActivity again = launch();
        assertTrue(screen(again) instanceof LicenseFragment);
        assertNull(again.findViewById(R.id.but_accept));
    }

    /** A newer store version asks for the update; once the store has this version the app starts as usual. */
    @Test
    public void storeVersionCheckAtStart() throws Exception {
        // The server offers 2.0 as the store version; the launch must write "yes" within 30
        // seconds and show a dialog that names 2.0.
        try (TestSupport.Server ignored = TestSupport.startTimeAndVersionServer("2.0")) {
            launch();
            TestSupport.waitFor(() -> !needUpdate().isEmpty(), 30000);
            assertEquals("yes", needUpdate());
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(update.isShowing());
            assertTrue(shadowOf(update).getMessage().toString().contains("2.0"));
        }
        // with the update pending, MainActivity compares the versions part by part
        try (TestSupport.Server ignored = TestSupport.startTimeAndVersionServer("1.0.1")) {
            launch();
            // need_update still holds "yes" from the first block, so the wait uses appVersion
            // instead; otherwise it would pass before this check ran.
            TestSupport.waitFor(() -> !context.getSharedPreferences("sp", 0).getString("appVersion", "").isEmpty(), 30000);
            // Unlike 1.0 in the next block, 1.0.1 still leads to an update offer.
            assertEquals("yes", needUpdate());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0.1"));
        }
        try (TestSupport.Server ignored = TestSupport.startTimeAndVersionServer("1.0")) {
            MainActivity main = launch();
            TestSupport.waitFor(() -> needUpdate().equals("no"), 30000);
            // The terms were never accepted in this test, so a start without an update ends on
            // EulaFragment.
            assertTrue(screen(main) instanceof EulaFragment);
            // the latest dialog is the dismissed "Please wait..." of the check, no update offer
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    /** Each failed device check says why and the release build closes; a sound device stays. */
    @Test
    public void deviceChecksCloseTheAppOnUnsafeDevices() {
        // Closing on a failed check is tied to the release build, so the test first asserts that
        // flag.
        assertTrue(RemoteDao.isReleased);
        // Each call changes one property of an otherwise sound device: build tags, the ADB
        // setting, an emulator-like fingerprint, and an empty security patch level.
        assertClosed(() -> ShadowBuild.setTags("test-keys"), R.string.deviceisrooted);
        assertClosed(() -> Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1),
                R.string.checkusbdeugging);
        assertClosed(() -> ShadowBuild.setFingerprint("generic/sdk_phone/generic:14/UE1A/1:userdebug/dev-keys"),
                R.string.checkandroidemulator);
        assertClosed(() -> ShadowBuild.setVersionSecurityPatch(""), R.string.securitynotupdated);

        TestSupport.realDevice();
        // Comparing toast counts before and after the launch catches any toast at all, not only
        // the check messages.
        int toasts = ShadowToast.shownToastCount();
        assertFalse(launch().isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** On a new install the push token arrives after the tap; its refresh completes the registration. */
    @Test
    public void tokenRefreshCompletesRegistration() {
        MainActivity main = launch();
        main.findViewById(R.id.but_accept).performClick();
        TestSupport.waitFor(() -> true, 0);
        // The QR image stays disabled until registration completes.
        assertFalse(main.findViewById(R.id.qrImg).isEnabled());
        main.findViewById(R.id.but_regd).performClick();
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("Please wait...", shadowOf(waiting).getTitle().toString());

        // the push service makes the token and starts the app's token service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The started intent is resolved through the package manager to prove
        // MyFirebaseInstanceIdService is the component that handles it.
        Intent refresh = shadowOf((Application) context).getNextStartedService();
        assertEquals(MyFirebaseInstanceIdService.class.getName(),
                context.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // Robolectric does not run started services by itself, so the test builds the service with
        // that same intent and delivers one start command.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        TestSupport.waitFor(() -> true, 0);

        assertFalse(waiting.isShowing());
        assertEquals("Thank you for Registration with us.", ShadowToast.getTextOfLatestToast());
        // The stored register ID must equal the token the push library now holds.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AuthPushUtil.getInstance().getRegisterID(context));
        assertEquals(View.GONE, main.findViewById(R.id.regLayout).getVisibility());
        assertTrue(main.findViewById(R.id.qrImg).isEnabled());
        assertTrue(main.findViewById(R.id.tv_uploadfromgallery).isEnabled());
    }

    /**
     * Resets the device first so that only the property set by unsafe differs; the launch must
     * then toast the given message and be finishing.
     */
    private void assertClosed(Runnable unsafe, int message) {
        TestSupport.realDevice();
        unsafe.run();
        MainActivity main = launch();
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, and waitFor then
        // lets queued work run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true, 0);
        return main;
    }

    /** The fragment on top in MainActivity's container. */
    private static Fragment screen(MainActivity main) {
        // Keeps the last visible fragment hosted in R.id.frgment; assertNotNull fails the test
        // when none is showing.
        Fragment top = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.frgment && fragment.isVisible()) {
                top = fragment;
            }
        }
        assertNotNull(top);
        return top;
    }

    private String needUpdate() {
        // Returns the empty string until the version check has written the flag, and the waits
        // treat that as not done yet.
        return context.getSharedPreferences("sp", 0).getString("need_update", "");
    }
}
