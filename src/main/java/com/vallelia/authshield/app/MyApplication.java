/*
 * Gathers helpers that screens reach through getInstance, which returns the object set in
 * onCreate. Preferences go through the private "sp" file with synchronous commit, and the device
 * id falls back to a random id saved there. Fonts are set by walking the view tree, and QR text is
 * read from image files with ZXing after large images are sampled down. The version check and the
 * associated-users request run in the background and answer through callbacks, while the device
 * checks read Build fields, settings and file paths directly.
 */
package com.vallelia.authshield.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vallelia.authshield.activity.MainActivity;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.dialog.DialogHelp;
import com.vallelia.authshield.interfaces.GetResponsecallback;
import com.vallelia.authshield.interfaces.OnMessageRecieveCallBack;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.CheckVersionAsync;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * The application class: preferences in the "sp" file, the device id, fonts, toasts and dialogs,
 * QR decoding of image files, the device checks run at start, the store version check and the
 * associated-users request.
 */
public class MyApplication extends Application {

    /**
     * Every preference helper here reads and writes this one file.
     */
    private static final String PREF_FILE = "sp";
    /**
     * Preference key under which the fallback device id is kept.
     */
    private static final String RANDOM_DEVICE_ID = "random_device_id";
    private static final String FONT_PATH = "fonts/Roboto-Light.ttf";
    /**
     * Largest side, in pixels, that readQRImage decodes at; larger images are sampled down by
     * powers of two.
     */
    private static final int MAX_QR_IMAGE_SIZE = 2048;
    /**
     * isRooted checks these paths in order and stops at the first one that exists.
     */
    private static final String[] SU_PATHS = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };

    /**
     * Set in onCreate; getInstance returns null before the framework has called it.
     */
    private static MyApplication instance;
    /**
     * Loaded once by overrideFonts and reused for every later TextView.
     */
    private Typeface lightTypeface;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    //*************************************** Preferences ***********************************//

    public boolean getSharedPrefBool(String key, Context context) {
        // An absent key reads as false.
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * "" when the key is absent.
     */
    public String getSharedPrefString(String key, Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(key, "");
    }

    public void saveSharedPrefBool(String key, boolean value, Context context) {
        // commit writes synchronously on the calling thread, so the value is stored when this
        // returns.
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public void saveSharedPrefString(String key, String value, Context context) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Settings.Secure.ANDROID_ID; where the device gives none, an id made once at random and kept
     * in the preferences.
     */
    public String getDeviceId(Context context) {
        // ANDROID_ID is used whenever it is non-empty; the saved random id is only read when it is
        // null or empty.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        String randomId = getSharedPrefString(RANDOM_DEVICE_ID, context);
        if (randomId.isEmpty()) {
            // Removing the dashes from a random UUID leaves 32 hex digits, of which the first 16
            // are kept.
            randomId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            // The id is saved at once, so every later call returns the same id.
            saveSharedPrefString(RANDOM_DEVICE_ID, randomId, context);
        }
        return randomId;
    }

    //*************************************** Fonts ***********************************//

    /**
     * Sets Roboto Light on every TextView under v, keeping each view's bold or italic style.
     */
    public void overrideFonts(Context context, View v) {
        if (v == null) {
            return;
        }
        try {
            // Groups are walked depth first; views that are neither a ViewGroup nor a TextView are
            // left as they are.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    overrideFonts(context, vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                if (lightTypeface == null) {
                    // The asset is read at the first TextView met and cached in lightTypeface.
                    lightTypeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
                }
                TextView textView = (TextView) v;
                Typeface current = textView.getTypeface();
                // A bold TextView gets the light font with style BOLD; a TextView with no typeface
                // gets NORMAL.
                textView.setTypeface(lightTypeface, current != null ? current.getStyle() : Typeface.NORMAL);
            }
        } catch (Exception e) {
            // A failure is logged and ends only the current view's call; the parent's loop goes on
            // with the next child.
            ErrorLogger.logError(MyApplication.class.getName(), "overrideFonts", e.toString());
        }
    }

    public void setTypeFace(Context context, String assetPath, TextView textView, int style) {
        try {
            // Unlike overrideFonts, this loads the asset again on each call.
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath), style);
        } catch (Exception e) {
            ErrorLogger.logError(MyApplication.class.getName(), "setTypeFace", e.toString());
        }
    }

    //*************************************** Messages ***********************************//

    public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void showAlert(Context context, String msg) {
        // Not cancelable, so only the OK button closes it.
        new AlertDialog.Builder(context)
                .setTitle("Notification")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void openHelpDialog(Context context, String title, String content) {
        new DialogHelp(context, title, content).show();
    }

    //*************************************** Images ***********************************//

    /**
     * The text of the QR code in the image file, or null when the image holds none or cannot be
     * read.
     */
    public String readQRImage(Context context, String path) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only outWidth and outHeight and allocates no bitmap. For an
            // unreadable file both stay -1, the loop below does not run, and the full decode
            // returns null.
            BitmapFactory.decodeFile(path, bounds);
            // large photos are read at a reduced size, which still keeps a QR code readable
            int sampleSize = 1;
            // Example: a 4000x3000 photo gives 4000 > 2048, then 4000/2 = 2000, so sampleSize is 2
            // and the decode is 2000x1500. A 9000-pixel side needs 8, since 9000/4 = 2250 but
            // 9000/8 = 1125.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_QR_IMAGE_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel; for example, 2000*1500 gives 3,000,000 entries.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The pixels are copied out first, so the bitmap is recycled before the slower decode.
            bitmap.recycle();

            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER with a QR-only format list; decode throws when no QR code is found, which
            // lands in the catch and gives null.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Result result = new QRCodeReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (Exception e) {
            // A missing code and a read failure both give null and are logged at info level.
            ErrorLogger.logInfo(MyApplication.class.getSimpleName(), "readQRImage", e.toString());
            return null;
        }
    }

    /**
     * Turns the photo at path upright by its EXIF orientation, writes it to file as JPEG and
     * returns file; null on failure.
     */
    public File getSolvedRotatedfile(String path, File file) {
        try {
            // The rotation is done by AuthPushUtil.solvedrotationproblem; a null bitmap from it
            // returns null before any file is opened.
            Bitmap bitmap = AuthPushUtil.solvedrotationproblem(path);
            if (bitmap == null) {
                return null;
            }
            FileOutputStream fos = new FileOutputStream(file);
            // Writes JPEG at quality 100 over file, and the same File object is returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return file;
        } catch (Exception e) {
            ErrorLogger.logError(MyApplication.class.getName(), "getSolvedRotatedfile", e.toString());
            return null;
        }
    }

    //*************************************** Device checks ***********************************//

    /**
     * A build signed with test keys, or an su binary in one of the standard places.
     */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        // Build.TAGS can be null; "test-keys" in it is enough, and the paths are then not checked.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean checkUsbDebugging(Context context) {
        // Reads the ADB_ENABLED global setting, 0 when absent; only 1 counts as enabled.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * A generic or emulator build fingerprint, model, product or hardware.
     */
    public boolean checkRunningonEmulator() {
        String fingerprint = valueOf(Build.FINGERPRINT);
        String model = valueOf(Build.MODEL);
        String product = valueOf(Build.PRODUCT);
        // Any one match marks an emulator, and valueOf turns null build fields into "" so no test
        // throws. BRAND and DEVICE must both start with "generic" to count.
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (valueOf(Build.BRAND).startsWith("generic") && valueOf(Build.DEVICE).startsWith("generic"))
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.contains("sdk_gphone")
                || product.contains("emulator")
                || product.contains("simulator")
                || valueOf(Build.HARDWARE).contains("goldfish")
                || valueOf(Build.HARDWARE).contains("ranchu");
    }

    /**
     * True when the build names its security patch level.
     */
    public boolean isSecurityUpdated(Context context) {
        // Any non-blank SECURITY_PATCH returns true; its value is not compared with anything.
        String patch = Build.VERSION.SECURITY_PATCH;
        return patch != null && !patch.trim().isEmpty();
    }

    /**
     * Null-safe read of a Build field, giving "" for null.
     */
    private static String valueOf(String buildValue) {
        return buildValue != null ? buildValue : "";
    }

    //*************************************** Store version ***********************************//

    /**
     * Compares the store's version with the installed one as numbers. A newer store version saves
     * need_update "yes" and offers the update; otherwise need_update is "no", and the user hears
     * so when showUpToDate is true.
     */
    public void checkLatestVersion(final Activity activity, final boolean showUpToDate) {
        // CheckVersionAsync fetches the store version and calls back with it; a null or empty
        // answer leaves need_update as it was and shows nothing.
        new CheckVersionAsync(activity, new OnMessageRecieveCallBack() {
            @Override
            public void onMessageRecieve(String playVersion) {
                if (playVersion == null || playVersion.isEmpty()) {
                    return;
                }
                try {
                    String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    // A compareVersions result below zero means the installed version is older;
                    // equal or newer counts as up to date.
                    if (MainActivity.compareVersions(appVersion, playVersion) < 0) {
                        saveSharedPrefString("need_update", "yes", activity);
                        // A dialog is built only on an activity that is not finishing, since the
                        // answer can arrive after the activity began to close.
                        if (!activity.isFinishing()) {
                            showUpdateVersionDialog(activity, playVersion);
                        }
                    } else {
                        saveSharedPrefString("need_update", "no", activity);
                        // Being up to date is silent unless showUpToDate asks for the toast.
                        if (showUpToDate) {
                            showToast(activity, "You are using the latest version.");
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(MyApplication.class.getName(), "checkLatestVersion", e.toString());
                }
            }
        }).execute();
    }

    public void showUpdateVersionDialog(final Activity activity, String version) {
        new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("A new version " + version + " of the app is available. Please update to continue.")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            showToast(activity, "No app store found on this device.");
                        }
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    //*************************************** IP update ***********************************//

    /**
     * Tells the user what the IP update status means; any text that is not an IPlogic status is
     * the server's answer and is shown as it is. After a successful update with launchMail set,
     * the mail app saved under R.string.packagenamekey is started, when one is saved.
     */
    public void updateipCallBackLogic(Context context, String status, boolean launchMail) {
        String message;
        // A null status is reported as a failure, the same as EXCEPTION_OCCURED.
        if (status == null || IPlogic.EXCEPTION_OCCURED.equals(status)) {
            message = "Something went wrong. Please try again!";
        } else if (IPlogic.NO_INTERNET.equals(status)) {
            message = "No internet connection available.";
        } else if (IPlogic.NO_CREDENTIALS.equals(status)) {
            message = "No account found. Please activate an account first.";
        } else if (IPlogic.NO_IPCHANGE.equals(status)) {
            message = "IP address has not changed.";
        } else if (IPlogic.NO_VISIBILITY.equals(status)) {
            message = "IP update is turned off.";
        } else if (IPlogic.STARTING_ALARM.equals(status)) {
            message = "Unable to update the IP address now. It will be retried shortly.";
        } else if (IPlogic.NO_WIFi.equals(status)) {
            message = "Not connected to a Wi-Fi network.";
        } else if (IPlogic.SUCCESS_0.equals(status) || IPlogic.SUCCESS_1.equals(status)) {
            message = "IP address updated successfully.";
        } else {
            // A server message that equals none of the IPlogic constants is shown word for word.
            message = status;
        }
        showToast(context, message);

        // The mail app is started only after SUCCESS_0 or SUCCESS_1, never after a failure or an
        // unchanged IP.
        if (launchMail && (IPlogic.SUCCESS_0.equals(status) || IPlogic.SUCCESS_1.equals(status))) {
            String packageName = getSharedPrefString(context.getString(R.string.packagenamekey), context);
            if (!packageName.isEmpty()) {
                // getLaunchIntentForPackage gives null for a package that is not installed or has
                // no launcher activity, and then nothing starts.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    // NEW_TASK is needed because context may be the application rather than an
                    // activity.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
            }
        }
    }

    //*************************************** Associated users ***********************************//

    /**
     * Asks the server of the stored account for the accounts associated with this device, keeps
     * the JSON array under MyConstant.PROM_RESPONSE and hands the answer to callback, when not
     * null, on the main thread. The answer is "" when no account is stored.
     */
    public void getAssociatedUsers(final Context context, final GetResponsecallback callback) {
        // The network call runs in doInBackground, off the main thread; onPostExecute hands the
        // answer over on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    Credentials credentials = DatabaseHandler.getInstance(context).getRecord();
                    if (credentials == null) {
                        return "";
                    }
                    // A null secure flag counts as http: null or 0 gives http, and 1 gives https.
                    boolean secure = credentials.getSecureFlag() != null && credentials.getSecureFlag() == 1;
                    String url = (secure ? "https://" : "http://") + credentials.getAppIp() + ":"
                            + credentials.getAppPort() + "/mfid/requestSession_getAssociatedUsers.action";
                    JSONObject params = new JSONObject();
                    params.put("li", credentials.getLi());
                    params.put("deviceId", getDeviceId(context));
                    // https goes through postDataFromHttps and http through postDataFromHttp, with
                    // li and deviceId as the JSON body.
                    String answer = secure ? RemoteDao.getInstance().postDataFromHttps(context, url, params)
                            : RemoteDao.getInstance().postDataFromHttp(context, url, params);
                    // only a JSON array is kept, since OTPsAdapter reads it as a list
                    try {
                        new JSONArray(answer.trim());
                        // Only an answer that parses as a JSON array replaces the kept value;
                        // anything else leaves the previous one in place and is logged.
                        saveSharedPrefString(MyConstant.PROM_RESPONSE, answer.trim(), context);
                    } catch (Exception e) {
                        ErrorLogger.logInfo(MyApplication.class.getSimpleName(), "getAssociatedUsers", answer);
                    }
                    // The raw answer goes to the callback whether or not it was kept.
                    return answer;
                } catch (Exception e) {
                    // Any other failure, such as reading the record or making the request, gives
                    // "" to the callback.
                    ErrorLogger.logError(MyApplication.class.getName(), "getAssociatedUsers", e.toString());
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String answer) {
                // Without a callback the request still runs, and still saves PROM_RESPONSE.
                if (callback != null) {
                    callback.getResponse(answer);
                }
            }
        }.execute();
    }
}
