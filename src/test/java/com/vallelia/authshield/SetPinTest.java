/*
 * Drives SetPin under Robolectric by typing digits into its pin fields and reading the "sp"
 * preferences. Set mode must store the first 32 hex digits of the SHA-256 of a matching passcode.
 * Check mode must accept only that passcode. After MAXTRY failures, even the right passcode is
 * refused, also by a new screen, until WAITMILLIS pass. The check-mode tests write the stored hash
 * themselves through the sha256 helper.
 */
package com.vallelia.authshield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.vallelia.authshield.activity.SetPin;
import com.vallelia.authshieldapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passcode screen in set mode and in check mode. */
@RunWith(RobolectricTestRunner.class)
public class SetPinTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The confirm field submits at its fourth digit; a mismatch is refused, a match stores the hash. */
    @Test
    public void setModeStoresTheHashOfMatchingEntries() throws Exception {
        SetPin setPin = start(true);
        enter(setPin, R.id.pinView_set, "2580");
        // "2589" differs from "2580" at the fourth digit. Entering it submits, shows the mismatch
        // text, clears the confirm field and stores nothing.
        enter(setPin, R.id.pinView_cinfirm, "2589");
        assertFalse(setPin.isFinishing());
        assertEquals(View.VISIBLE, setPin.findViewById(R.id.txt_not_match).getVisibility());
        assertEquals("", ((EditText) setPin.findViewById(R.id.pinView_cinfirm)).getText().toString());
        // An empty string is storedHash's default, so this means no hash was written.
        assertEquals("", storedHash());

        // The set field still holds "2580", so this entry matches and is accepted.
        enter(setPin, R.id.pinView_cinfirm, "2580");
        assertTrue(setPin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setPin).getResultCode());
        // The full hex digest has 64 characters, and substring(0, 32) keeps the first half, as
        // SetPin stores it.
        assertEquals(sha256("2580").substring(0, 32), storedHash());
        assertTrue(context.getSharedPreferences("sp", 0).getBoolean(SetPin.SETPIN_KEY, false));
    }

    /** Check mode submits at the fourth digit: a wrong passcode is refused and cleared, the right one accepted. */
    @Test
    public void checkModeAcceptsOnlyTheStoredPin() throws Exception {
        // commit() writes synchronously, so the screen started next reads the hash.
        context.getSharedPreferences("sp", 0).edit().putString(SetPin.PASS_KEY, sha256("2580").substring(0, 32)).commit();
        SetPin checkPin = start(false);
        // In check mode, the confirm row is hidden.
        assertEquals(View.GONE, checkPin.findViewById(R.id.ll_two).getVisibility());

        enter(checkPin, R.id.pinView_set, "1111");
        assertFalse(checkPin.isFinishing());
        assertEquals(View.VISIBLE, checkPin.findViewById(R.id.txt_inccorect).getVisibility());
        // A refused entry is cleared for the next try.
        assertEquals("", ((EditText) checkPin.findViewById(R.id.pinView_set)).getText().toString());

        enter(checkPin, R.id.pinView_set, "2580");
        assertTrue(checkPin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkPin).getResultCode());
        assertEquals(View.GONE, checkPin.findViewById(R.id.txt_inccorect).getVisibility());
    }

    /** After MAXTRY wrong passcodes even the right one is refused, also by a new screen, until the wait is over. */
    @Test
    public void checkModeLimitsTriesAcrossScreens() throws Exception {
        context.getSharedPreferences("sp", 0).edit().putString(SetPin.PASS_KEY, sha256("2580").substring(0, 32)).commit();
        SetPin checkPin = start(false);
        for (int i = 0; i < SetPin.MAXTRY; i++) {
            enter(checkPin, R.id.pinView_set, "1111");
        }
        // A second instance still refuses the right passcode, so the try count is not held only by
        // the first screen.
        SetPin again = start(false);
        enter(again, R.id.pinView_set, "2580");
        assertFalse(again.isFinishing());
        assertEquals("exceeded try limit! please try after some time.", ShadowToast.getTextOfLatestToast());

        // Advances Robolectric's main-looper clock by the whole wait and runs the tasks that come
        // due, without real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SetPin.WAITMILLIS));
        enter(again, R.id.pinView_set, "2580");
        assertTrue(again.isFinishing());
    }

    /** SetPin as MainActivity and SettingFragment start it. */
    private SetPin start(boolean setMode) {
        // The boolean extra picks the mode: true for set, false for check.
        Intent intent = new Intent(context, SetPin.class).putExtra(SetPin.SETPIN_KEY, setMode);
        return Robolectric.buildActivity(SetPin.class, intent).setup().get();
    }

    /**
     * setText replaces the whole content in one change, so the field's listeners see all four
     * digits at once. The looper is then idled once so the reaction runs.
     */
    private static void enter(Activity activity, int field, String digits) {
        ((EditText) activity.findViewById(field)).setText(digits);
        TestSupport.waitFor(() -> true, 0);
    }

    private String storedHash() {
        // Returns an empty string when no hash is stored.
        return context.getSharedPreferences("sp", 0).getString(SetPin.PASS_KEY, "");
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads to two digits and prints a negative byte as unsigned. For example, 0x0a
            // gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
