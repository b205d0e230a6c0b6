/*
 * Checks parts of the app that do not need a screen. The code generator is tested against fixed
 * counter values. The time-based code is checked against that generator for the interval the
 * offset-corrected clock is in. It also covers the IP address check, reading text back from a QR
 * image file, and MyApplication's preference helpers working on the same "sp" file as direct
 * access.
 */
package com.vallelia.authshield;

import android.content.Context;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallelia.authshield.activity.SetPin;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.RFC4226;
import com.vallelia.authshield.util.Utilities;
import com.vallelia.authshieldapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the app rests on: one-time passwords, IP addresses, QR images and the shared "sp" preferences. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * ASCII bytes of the secret, passed to the generator directly and as Base64 to AuthPushUtil.
     */
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    private final Context context = RuntimeEnvironment.getApplication();

    /** RFC 4226 Appendix D. */
    @Test
    public void hotpMatchesTheRfcTestValues() throws Exception {
        String[] expected = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583",
                "399871", "520489"};
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals("counter " + counter, expected[counter], RFC4226.generateOTP(SECRET, counter, 6, false, -1));
        }
    }

    /** The code of the current interval of the clock corrected by the NTP offset, and the seconds left in it. */
    @Test
    public void timeBasedCodeFollowsTheCorrectedClock() throws Exception {
        // A large odd offset moves the corrected clock far from the real one and off any 30 s
        // boundary.
        long offset = -1_000_007;
        AuthPushUtil.setNTPOffset(context, offset);
        String seed = Base64.encodeToString(SECRET, Base64.NO_WRAP);
        long before;
        long after;
        String[] otp;
        // Repeats until the code was made within one 30 s interval; if the clock crossed a
        // boundary, the expected counter would be ambiguous.
        do {
            before = System.currentTimeMillis() / 1000 - offset;
            otp = AuthPushUtil.createOTP(context, seed, "30");
            after = System.currentTimeMillis() / 1000 - offset;
        } while (before / 30 != after / 30);
        // The expected code uses counter before/30, for example 1000037/30 = 33334.
        assertEquals(RFC4226.generateOTP(SECRET, before / 30, 6, false, -1), otp[0]);
        long left = Long.parseLong(otp[1]);
        // The seconds left must lie between what remained at the start and at the end of the call,
        // e.g. 30 - 1000037 % 30 = 23.
        assertTrue(otp[1], left <= 30 - before % 30 && left >= 30 - after % 30);
    }

    @Test
    public void ipAddressesAreFourPartsUpTo255() {
        assertTrue(Utilities.isIpAddress("127.0.0.1"));
        assertTrue(Utilities.isIpAddress("255.255.255.0"));
        assertFalse(Utilities.isIpAddress("256.1.1.1"));
        assertFalse(Utilities.isIpAddress("10.0.0"));
        assertFalse(Utilities.isIpAddress("10.0.0.1.5"));
        assertFalse(Utilities.isIpAddress("10..0.1"));
        assertFalse(Utilities.isIpAddress("10.0.0.-1"));
        assertFalse(Utilities.isIpAddress("a.b.c.d"));
        assertFalse(Utilities.isIpAddress(""));
        assertFalse(Utilities.isIpAddress(null));
    }

    /** The text read from a QR code in an image file, null for an image without one. */
    @Test
    public void qrImageDecodesToItsText() throws Exception {
        String text = "<QRCode><LicenseKey>ABCD-EFGH</LicenseKey></QRCode>";
        // The encoded modules are painted black on white, one pixel each, into a 400 by 400 image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage qr = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        BufferedImage blank = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                qr.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                blank.setRGB(x, y, 0xFFFFFF);
            }
        }
        assertEquals(text, MyApplication.getInstance().readQRImage(context, png(qr)));
        // An all-white image has no code, so the reader returns null.
        assertNull(MyApplication.getInstance().readQRImage(context, png(blank)));
    }

    /** MyApplication's preferences are the "sp" file that SetPin, MainActivity and NotifyScreen use directly. */
    @Test
    public void sharedPreferencesAreTheSpFile() {
        String fingerKey = context.getString(R.string.show_scanner_popup);
        context.getSharedPreferences("sp", 0).edit().putBoolean(fingerKey, true).commit();
        assertTrue(MyApplication.getInstance().getSharedPrefBool(fingerKey, context));
        MyApplication.getInstance().saveSharedPrefBool(SetPin.SETPIN_KEY, true, context);
        assertTrue(context.getSharedPreferences("sp", 0).getBoolean(SetPin.SETPIN_KEY, false));
    }

    /**
     * Writes the image as PNG to a temporary file and returns its path, the form readQRImage
     * takes.
     */
    private static String png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return TestSupport.tempFile(".png", bytes.toByteArray());
    }
}
