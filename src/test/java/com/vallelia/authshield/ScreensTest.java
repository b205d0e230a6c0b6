/*
 * Starts each app screen under Robolectric with the intent it expects, checks that it stays open
 * and, where a text is given, that the text is visible. It then swaps each fragment in turn into
 * NotifyScreen's frame and checks that the fragment has a view and is resumed. Last, it shows two
 * dialogs and checks their texts. TestSupport supplies the device setup, the looper draining and
 * the gathering of visible text.
 */
package com.vallelia.authshield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.vallelia.authshield.activity.ExtraLayerSecurity;
import com.vallelia.authshield.activity.MainActivity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.RegisterFingerPrintActivity;
import com.vallelia.authshield.activity.SetPin;
import com.vallelia.authshield.activity.ShowMessageActivity;
import com.vallelia.authshield.activity.TakeTour;
import com.vallelia.authshield.activity.UpdateMail;
import com.vallelia.authshield.dialog.DialogHelp;
import com.vallelia.authshield.dialog.SimpleDialog;
import com.vallelia.authshield.fragments.AboutUsFragment;
import com.vallelia.authshield.fragments.HomeFragment;
import com.vallelia.authshield.fragments.LicenseFragment;
import com.vallelia.authshield.fragments.LogsFragment;
import com.vallelia.authshield.fragments.MannualFragment;
import com.vallelia.authshield.fragments.Manualfragment;
import com.vallelia.authshield.fragments.MessageFragment;
import com.vallelia.authshield.fragments.SettingFragment;
import com.vallelia.authshield.fragments.UpdateSeedFragment;
import com.vallelia.authshieldapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every screen and dialog opens with its layout and resources; the tour has three pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * One notification payload, passed as the "Notification_Details" extra to three screens. Its
     * User and body values are the texts those screens must show.
     */
    private static final String DETAILS = "{\"User\":\"alice\",\"Organization\":\"Example Org\",\"IP\":\"127.0.0.1\","
            + "\"appId\":\"APP-1\",\"city\":\"Pune\",\"country\":\"IN\",\"Date\":\"2024-02-05 10:00:00\","
            + "\"AppName\":\"Mail\",\"title\":\"Maintenance\",\"body\":\"Servers restart tonight.\"}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenAndDialogOpens() throws Exception {
        // Runs before any screen starts, so the screens' device checks see a release build with
        // USB debugging off.
        TestSupport.realDevice();
        // each activity, started as the app starts it, and a text it must show
        Map<Intent, String> screens = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the screens start in the listed order. Intent
        // keys compare by identity, so each put adds a separate entry.
        screens.put(new Intent(context, MainActivity.class), context.getString(R.string.eula));
        // A true SETPIN_KEY opens SetPin in set mode, whose prompt is the expected text.
        screens.put(new Intent(context, SetPin.class).putExtra(SetPin.SETPIN_KEY, true), "Set your passcode");
        screens.put(new Intent(context, ExtraLayerSecurity.class).putExtra("Notification_Details", DETAILS), "alice");
        screens.put(new Intent(context, UpdateMail.class).putExtra("Notification_Details", DETAILS), "alice");
        screens.put(new Intent(context, ShowMessageActivity.class).putExtra("Notification_Details", DETAILS),
                "Servers restart tonight.");
        // A null text means the screen is only checked to stay open. For TakeTour, its page count
        // is also checked.
        screens.put(new Intent(context, TakeTour.class), null);
        screens.put(new Intent(context, RegisterFingerPrintActivity.class), null);
        for (Map.Entry<Intent, String> screen : screens.entrySet()) {
            // Each screen is created, started and resumed before its assertions run.
            Activity activity = start(screen.getKey());
            // An always-true condition with a zero timeout idles the main looper exactly once.
            // This runs work the screen posted during start-up before anything is read.
            TestSupport.waitFor(() -> true, 0);
            String name = activity.getClass().getSimpleName();
            // Fails if the screen closed itself during start-up, for example on an extra it could
            // not use.
            assertFalse(name, activity.isFinishing());
            if (screen.getValue() != null) {
                // Only visible, non-empty TextViews count, so a text in a hidden view does not
                // pass.
                assertTrue(name, TestSupport.visibleTexts(activity.getWindow().getDecorView()).contains(screen.getValue()));
            }
            if (activity instanceof TakeTour) {
                // The tour pager's adapter must offer exactly three pages.
                assertEquals(3, ((ViewPager) activity.findViewById(R.id.tour_viewpager)).getAdapter().getCount());
            }
        }

        // setup() brings the host up to resumed, so fragments committed into it reach the resumed
        // state too.
        NotifyScreen notifyScreen = Robolectric.buildActivity(NotifyScreen.class).setup().get();
        Fragment[] fragments = {new LicenseFragment(), new MannualFragment(), new MessageFragment(), new LogsFragment(),
                new SettingFragment(), new AboutUsFragment(), new UpdateSeedFragment(), new Manualfragment(),
                new HomeFragment()};
        for (Fragment fragment : fragments) {
            // commitNow applies the replace synchronously. The fragment's view exists right after
            // this call, and the previous fragment is removed.
            notifyScreen.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitNow();
            TestSupport.waitFor(() -> true, 0);
            // The fragment's simple class name serves as the assertion message, so a failure names
            // the fragment.
            assertNotNull(fragment.getClass().getSimpleName(), fragment.getView());
            assertTrue(fragment.getClass().getSimpleName(), fragment.isResumed());
        }

        assertShows(new DialogHelp(notifyScreen, "Trust network", "Trusting this network skips the extra check."), "Trust network", "Trusting this network skips the extra check.");
        SimpleDialog simpleDialog = new SimpleDialog(notifyScreen, "Welcome", "Your account is ready.");
        assertShows(simpleDialog, "Welcome", "Your account is ready.");
        // The OK button must be reachable through its getter once the dialog is shown.
        assertNotNull(simpleDialog.getBtn_ok());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The intent carries only the class name, so the class is loaded by name. The cast holds
        // because every intent in the map names an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Building with the intent makes getIntent() return it, extras included.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void assertShows(Dialog dialog, String... texts) {
        // The dialog is shown before its decor view is searched, so its content is inflated and
        // laid out.
        dialog.show();
        assertTrue(dialog.isShowing());
        for (String text : texts) {
            assertTrue(text, TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains(text));
        }
    }
}
