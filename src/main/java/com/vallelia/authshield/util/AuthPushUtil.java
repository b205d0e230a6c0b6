/*
 * Collects the app's helper routines: checks on typed keys, addresses and ports, reading values
 * out of XML text, network, storage and service probes, date reformatting, image storage, and
 * time-based one-time codes. Instance methods are reached through one lazily created object, which
 * also holds the last scanned Credentials; the rest are static. Most saved values share the
 * private preferences file "My_Pref" and the private "imageDir" directory, so a getter sees what
 * the matching save method last committed. createOTP reads the clock offset stored by setNTPOffset
 * and uses zero until one is saved.
 */
package com.vallelia.authshield.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshield.util.RFC4226;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AuthPushUtil {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Single shared object, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static AuthPushUtil instance = null;
    /**
     * Log tag passed to ErrorLogger by networkIp and spilitDate.
     */
    String TAG = AuthPushUtil.class.getSimpleName();
    /**
     * Searched in this order by getDate, so the first abbreviation contained in the text wins; the
     * chosen entry is also handed to a MMM date parser to get the month number.
     */
    String[] monthAbbreviations = { "Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug",
            "Sept", "Oct", "Nov", "Dec" };

    /**
     * The QR data last read, kept for the screens that store or update the account.
     */
    private Credentials xmlDataModel;

    private AuthPushUtil() {

    }

    /**
     * Creates the instance lazily; later calls return the same object, so the held Credentials is
     * visible to every caller.
     */
    public static AuthPushUtil getInstance() {

        if (instance == null) {
            instance = new AuthPushUtil();
        }
        return instance;
    }

    /**
     * Replaces the held model; passing null clears it.
     */
    public void savexmlDataModel(Credentials xmlDataModel) {
        this.xmlDataModel = xmlDataModel;
    }

    public Credentials getXmlDataModel() {
        return xmlDataModel;
    }

    /**
     * Checks that the four parts together form a 16 character alphanumeric key.
     */
    public boolean validateKey(String p1, String p2, String p3, String p4) {

        // A null part throws NullPointerException here. Example: four parts of four characters
        // each sum to 16 and pass the length step.
        int length = p1.length() + p2.length() + p3.length() + p4.length();
        String _key = p1 + p2 + p3 + p4;

        // check key length
        if (length != 16) {
            return false;
        }

        // validate key
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        // find() stops at the first character outside A-Z, a-z and 0-9, so a key containing a
        // hyphen fails; the result is inverted to mean no such character was seen.
        Matcher matcher = pattern.matcher(_key);
        return !(matcher.find());
    }

    public boolean validateIP(final String ip) {

        // Each octet alternative covers 0-199 (with an optional leading 0 or 1), 200-249 and
        // 250-255, so "256" fails while padded forms such as "010" pass; matches() requires the
        // whole string to fit.
        String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    public boolean validateDomain(String p_domain) {

        // Requires one or more dot-separated labels of letters, digits or hyphens, ending in a
        // label of at least two letters: "example.com" passes, "localhost" (no dot) and "host.c1"
        // (digit in the last label) fail.
        String pattern = "^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        return Pattern.compile(pattern).matcher(p_domain).matches();
    }

    /**
     * This method is used to validated supplied I/P in Port Text Box as their
     * shall be No COLAN (:) or space in input.
     *
     * @return true if string contains only numbers
     */
    public boolean validatePort(String string) {

        // Matches after trimming: digits only, so "-80" and "80.5" are refused.
        String pattern = "\\d+";
        return string.trim().matches(pattern);
    }

    public String getDeviceId(Context context) {

        // Casts the telephony service directly; the platform requires phone-state permission for
        // getDeviceId.
        return ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public boolean isCameraAvailable(Context context) {

        // Reports only whether the device declares the camera feature, not whether it can be
        // opened now.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    public Document getDomElement(String xml) {

        Document doc = null;
        // A new factory is built per call, so the feature settings below affect only this parse.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
        // Any failure, including malformed text, a null argument or builder setup, returns null,
        // so callers must check before using the Document.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (Exception e) {
            return null;
        }

        return doc;
    }

    public String getValue(Element item, String str) {

        // getElementsByTagName searches all descendants in document order, so only the first
        // element with this tag is read; when none exists item(0) is null and getElementValue
        // returns "".
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0));
    }

    public final String getElementValue(Node n) {

        Node child = null;
        if (n != null) {
            // Returns the value of the first child of type TEXT_NODE; CDATA sections and nested
            // elements are skipped, so a node holding only those reaches the final return and
            // yields "".
            if (n.hasChildNodes()) {
                for (child = n.getFirstChild(); child != null; child = child
                        .getNextSibling()) {
                    // return the first text child
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            } else {
                return "";
            }
        } else {
            return "";
        }

        return "";
    }

    public boolean validateLicenKey(String p1) {

        // Same rule as validateKey, applied to one already joined string: exactly 16 characters,
        // each a letter or digit.
        int length = p1.length();
        String _key = p1;

        // check key length
        if (length != 16) {
            return false;
        }

        // validate key
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(_key);

        return !(matcher.find());
    }

    public boolean isConnectingToInternet(Context _context) {

        // Walks every network record and returns true on the first one in CONNECTED state; a
        // missing service or empty list gives false.
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This method will determine Whether the App Service is running in
     * background or not
     */
    protected static boolean isMyServiceRunning(Class<?> serviceClass,
                                                Context context) {

        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Compares fully qualified class names, so a service of the same simple name in another
        // package does not match; getRunningServices is asked for an unlimited count so no running
        // entry is cut off.
        for (RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * check connectivity
     */
    protected static boolean isNetworkConnected(Context _context) {

        ConnectivityManager cm = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives true whenever an active network record exists, whatever state that record reports.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    public static boolean hasStorage(boolean requireWriteAccess) {

        String state = Environment.getExternalStorageState();

        // A mounted card is both readable and writable; a read-only mount counts only when the
        // caller does not need to write.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess
                && android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * function to show alert message dialog
     */
    public void  showAlert(Context context, String msg) {

        // The context must be able to host a dialog window, such as an Activity;
        // setCancelable(false) keeps back-press and outside taps from closing it, so OK is the
        // only way to dismiss it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Notification");
        alertDialog.setMessage(msg)
                .setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog1 = alertDialog.create();
        alertDialog1.show();
    }

    /**
     * function to generate Random Numbers
     */
    private static int getRandomNumber() {

        // nextInt(36) gives 0 to 35, each equally often: every index into _CHAR.
        return new Random().nextInt(36);
    }

    /**
     * function to generate Random String
     */
    static private final String _CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    public static String getRandomString() {

        // Four draws from the 36-symbol alphabet give 36^4 = 1,679,616 possible strings; each draw
        // builds a new Random, and characters may repeat.
        StringBuffer randStr = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            int number = getRandomNumber();
            char ch = _CHAR.charAt(number);
            randStr.append(ch);
        }
        return randStr.toString();
    }

    /*
     * get the network ip address
     */
    public String networkIp() {

        try {
            String _ip = "";
            // Counts non-loopback addresses across all interfaces in enumeration order and keeps
            // only the second one; with fewer than two the result stays "", and any address after
            // the second is ignored.
            int nonLoopbackCount = 0;
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        nonLoopbackCount += 1;
                        if (nonLoopbackCount == 2) {
                            _ip = inetAddress.getHostAddress().toString();
                            ErrorLogger.logInfo(TAG, "returnIP", _ip);
                        }
                    }
                }
            }
            return _ip;
        } catch (SocketException ex) {
            // A failure while enumerating interfaces returns null, unlike the "" returned when too
            // few addresses are found.
            return null;
        }
    }

    /*
     * get the local ip address, for wifi
     */
    public String localIPandGateway(Context context, String type) {

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // DhcpInfo packs the IPv4 address into an int with the first octet in the lowest byte,
        // hence the shifts below.
        DhcpInfo d = wifiManager.getDhcpInfo();

        int ipAddress = 0;
        // Any type other than "ip", compared without case, selects the gateway.
        if (type.equalsIgnoreCase("ip")) {
            ipAddress = d.ipAddress;
        } else {
            ipAddress = d.gateway;
        }
        return ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
                + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF));
    }

    /*
     * function to check whether wifi is enabled
     */
    public static boolean isWifiEnabled(Context context) {

        WifiManager mainWifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Reports whether the radio is switched on, not whether it is associated with a network.
        if (mainWifi.isWifiEnabled()) {
            return true;
        }
        return false;
    }

    // reads the hidden getMobileDataEnabled flag via reflection
    public static boolean isDataConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class connectivityManagerClass =  null;
        Method dataConnectionEnabled = null;
        boolean data = false ;
        try {
            // getDeclaredMethod only finds methods declared on that exact runtime class, not
            // inherited ones, so the lookup is made on the concrete class of the service object.
            connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());

            dataConnectionEnabled =  connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            dataConnectionEnabled.setAccessible(true);

            // Any lookup, access or invocation failure is swallowed by the empty handler and
            // leaves data false.
            data = (Boolean) dataConnectionEnabled.invoke(connectivityManager);

        } catch (Exception e) {

        }
        return data ;
    }

    /*
     * function to convert date
     */
    public String spilitDate(String dates) throws ParseException {

        String fdate = "";
        // Expects text with "GMT" followed by "Mon d, yyyy": the part after "GMT" splits on spaces
        // into the month word, the day with a trailing comma and the year, and the day loses its
        // last character. Text without "GMT" makes out[1] throw ArrayIndexOutOfBoundsException.
        String[] out = dates.split("GMT");
        String newdate = out[1].trim();
        String[] listDates = newdate.split(" ");
        String monthNames = listDates[0];
        String date = listDates[1].substring(0, listDates[1].length() - 1);
        String year = listDates[2];

        Calendar cal = Calendar.getInstance();
        // SimpleDateFormat uses the default locale, so the month word must be an abbreviation in
        // that locale; Calendar.MONTH is zero-based, hence the +1 (Mar gives 2 + 1 = 3).
        cal.setTime(new SimpleDateFormat("MMM").parse(monthNames));
        int monthInt = cal.get(Calendar.MONTH) + 1;
        ErrorLogger.logInfo(TAG, "spilitDate", "monthInt" + monthInt);

        // for month
        String mo = String.valueOf(monthInt);
        // Pads to two digits: month "3" becomes "03" and day "5" becomes "05", so the result reads
        // year-03-05.
        if (mo.trim().length() <= 1) {
            mo = "0" + mo;
        }
        // for date

        if (date.trim().length() <= 1) {
            date = "0" + date;
        }
        fdate = year + "-" + mo + "-" + date;
        ErrorLogger.logInfo(TAG, "spilitDate", "dateInString" + fdate);

        return fdate;
    }

    /**
     * Takes the first entry of monthAbbreviations found anywhere in the text, splits around it
     * and reads "day,year" from what follows. A null argument returns "".
     */
    public String getDate(String argDate) throws ParseException {

        String fdate = "";
        String manth = "";
        if (argDate != null) {
            for (int i = 0; i < monthAbbreviations.length; i++) {
                if (argDate.contains(monthAbbreviations[i])) {
                    manth = monthAbbreviations[i];
                    break;
                }
            }

            if (manth != null) {

                String[] date1 = null;
                Calendar cal = Calendar.getInstance();
                cal.setTime(new SimpleDateFormat("MMM").parse(manth));
                int monthInt = cal.get(Calendar.MONTH) + 1;

                // split treats manth as a regex; the abbreviations hold only letters, so they
                // match literally. Text "Mar 5, Y" splits into "" and " 5, Y".
                String[] listDates = argDate.split(manth);

                if (listDates[1] != null) {
                    // Splitting the remainder on commas gives the day as date1[0] and the year as
                    // date1[1], both still carrying spaces.
                    date1 = listDates[1].split(",");
                }

                // for month
                String mo = String.valueOf(monthInt);
                if (mo.trim().length() <= 1) {
                    mo = "0" + mo;
                }
                // for date
                if (date1[0].trim().length() <= 1) {
                    date1[0] = "0" + date1[0];
                }
                fdate = (date1[1] + "-" + mo + "-" + date1[0]).trim().replace(" ", "");

            }
        }
        return fdate;
    }

    public boolean checkPlayServices(Context context) {

        // Always reports true without querying anything.
        return true;
    }

    /**
     * To save the RegisterID
     */
    public void saveRegisterID(Context context, String regId) {

        // Preferences are committed synchronously; the success flag commit returns is not read.
        // The other save methods below follow the same pattern.
        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("regId", regId);
        editor.commit();

    }

    /**
     * To get the Register Id Saved in the Shared Preference
     */
    public String getRegisterID(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        // Returns "" when no id was saved.
        return sp.getString("regId", "");
    }

    /**
     * To save the User Name
     */
    public void saveUserName(Context context, String usrName) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("usrName", usrName);
        editor.commit();

    }

    /**
     * To get the User Name
     */
    public String getUserName(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return sp.getString("usrName", "");

    }

    /**
     * To save the APP Name
     */
    public void saveAppName(Context context, String appName) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("app_name", appName);
        editor.commit();
    }

    /**
     * To get the APP Name
     */
    public String getAppName(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return sp.getString("app_name", "");
    }

    /**
     * To save the ORG Name
     */
    public void saveOrgName(Context context, String orgName) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("org_name", orgName);
        editor.commit();
    }

    /**
     * To get the Org Name
     */
    public String getOrgName(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return sp.getString("org_name", "");
    }

    /**
     * To save the License Key
     */
    public void saveLi(Context context, String li) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("li", li);
        editor.commit();

    }

    /**
     * To get the License Key
     */
    public String getLi(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        // Returns "" when no key was saved.
        String li=sp.getString("li", ""); ;
        return li;
    }

    /**
     * To save the PI
     */
    public void savePi(Context context, String pi) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("pi", pi);
        editor.commit();
    }

    /**
     * To get the PI
     */
    public String getPi(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        // An empty stored value, whether never saved or saved as "", falls back to the built-in
        // address below.
        String pi=sp.getString("pi", ""); ;
        if(pi.isEmpty()){
            pi="https://auth.example/index.jsp";
        }
        return pi;
    }

    /**
     * to save app id
     */
    public void saveAppId(Context context, String appId) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putString("AppId", appId);
        editor.commit();
    }

    /**
     * to get app id
     */
    public String getAppId(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return sp.getString("AppId", "");
    }

    // get the round bitmap image
    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int width, int height) {

        // Draws the whole source, scaled to width by height, into a new ARGB bitmap clipped to a
        // circle centred at ((width-1)/2, (height-1)/2) with radius min(width, height)/2; for
        // example 100 by 80 gives centre (49.5, 39.5) and radius 40, so the left and right edges
        // of a non-square result are cut.
        Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Path path = new Path();
        path.addCircle(
                ((float) width - 1) / 2,
                ((float) height - 1) / 2,
                (Math.min((float) width, (float) height) / 2),
                Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawBitmap(
                scaleBitmapImage,
                new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage
                        .getHeight()),
                new Rect(0, 0, width, height),
                null);

        return output;
    }

    // decode the binary data
    public static Bitmap decodeBase64(String input) {

        // BitmapFactory returns null when the bytes are not a decodable image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        // A malformed Base64 string throws IllegalArgumentException from the decode above, so only
        // decoded bytes reach this call.
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public static Bitmap loadImageFromStorage(Context context) {

        Bitmap profile = null;
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the private directory if needed; the platform names it with an "app_"
        // prefix inside the app's data folder.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            File f = new File(directory, "profile.jpg");
            // A missing or unreadable file surfaces as an exception from the rotation helper,
            // including a NullPointerException when decoding yields null; the catch below turns
            // every such case into a null result.
            profile = solvedrotationproblem(f.getAbsolutePath());
        } catch (Exception e) {
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        }
        return profile;
    }

    public static Bitmap solvedrotationproblem(String filepath)
    {
        try {

            Bitmap bitmap =null;
            BitmapFactory.Options localOptions = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight, which size the createBitmap call
            // further down.
            localOptions.inJustDecodeBounds=true;


            BitmapFactory.decodeFile(filepath, localOptions);

            // A missing or undecodable file gives null here; the rotation step below then throws
            // NullPointerException, which the IOException handler does not catch.
            bitmap= BitmapFactory.decodeFile(filepath, new BitmapFactory.Options());

            ExifInterface exif = new ExifInterface(
                    filepath);

            String rotation = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);


            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // A missing orientation tag keeps ORIENTATION_NORMAL.
            if(rotation!=null)


                orientation = Integer.parseInt(rotation);

            int rotationAngle = 0;
            // Only the three plain rotations map to an angle; mirrored and other orientations
            // leave 0.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                rotationAngle = 180;
            }

            if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                rotationAngle = 90;
            }

            if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                rotationAngle = 270;
            }


            Log.e("ImageRotation", "Rotation = "+rotationAngle);



            Matrix matrix = new Matrix();
            // Rotates about the bitmap centre; createBitmap then shifts the result to start at the
            // origin, so a 4000 by 3000 image at 90 degrees becomes 3000 by 4000.
            matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, localOptions.outWidth, localOptions.outHeight, matrix, true);

            // Only rotated images are written back, as PNG over the same path; the new file holds
            // no EXIF orientation, so the next load finds angle 0 and does not rotate it twice.
            if (rotationAngle != 0) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, /*ignored for PNG*/0, baos);

                byte[] bitmapdata = baos.toByteArray();


                FileOutputStream fos = new FileOutputStream(new File(filepath));
                try {
                    fos.write(bitmapdata);
                    fos.flush();
                } finally {
                    fos.close();
                }

            }
            return bitmap;
        }

        catch (IOException e)
        {
            // I/O failures from ExifInterface or the write-back print when
            // MyConstant.isPrintException is set and return null.
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        }

        return null;
    }

    public static Bitmap loadBgImageFromStorage(Context context) {

        Bitmap profile = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        try {

            File f = new File(directory, "bg.jpg");
            // bg.jpg goes through the same rotation handling as the profile image, so a rotated
            // background file is rewritten in place.
            profile = solvedrotationproblem(f.getAbsolutePath());

        } catch (Exception e) {
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        }
        return profile;
    }

    /**
     * Returns the profile.jpg path whether or not the file exists or decodes; the decoded bitmap
     * is discarded, and a missing file only prints the exception when MyConstant.isPrintException
     * is set.
     */
    public static File loadImageFileFromStorage(Context context) {

        File mypath = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            mypath = new File(directory, "profile.jpg");
            FileInputStream in = new FileInputStream(mypath);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        }
        return mypath;
    }

    /**
     * Same as loadImageFileFromStorage, for bg.jpg.
     */
    public static File loadBgFileImageFromStorage(Context context) {

        File mypath = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            mypath = new File(directory, "bg.jpg");
            FileInputStream in = new FileInputStream(mypath);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        }
        return mypath;
    }

    public static boolean isFileExist(Context context) {

        boolean isFileExist = false;
        File mypath = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            // Checks only that the file exists; an empty or corrupt file still counts.
            mypath = new File(directory + "/" + "profile.jpg");
            isFileExist = mypath.exists();
        } catch (Exception e) {
            return false;
        }
        if (isFileExist) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBgFileExist(Context context) {

        boolean isFileExist = false;
        File mypath = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            // Same existence test as isFileExist, for bg.jpg.
            mypath = new File(directory + "/" + "bg.jpg");
            isFileExist = mypath.exists();
        } catch (Exception e) {
            return false;
        }
        if (isFileExist) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overwrites profile.jpg with PNG data; the quality value 100 is ignored for PNG. Errors while
     * opening or compressing are swallowed, but an IOException from close in the finally block
     * reaches the caller.
     */
    public static void saveToInternalStorage(Context context, Bitmap bitmapImage) throws IOException {

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to
            // the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Same as saveToInternalStorage, writing bg.jpg, which loadBgImageFromStorage and
     * isBgFileExist read.
     */
    public static void saveBgToInternalStorage(Context context, Bitmap bitmapImage) throws IOException {

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "bg.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to
            // the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            if (MyConstant.isPrintException) { e.printStackTrace(); }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static void saveNotificationData(Context context, JSONObject object) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // A null object stores "", the same value getNotificationData returns when nothing was
        // saved, so callers cannot tell the two cases apart.
        if (object != null) {
            editor.putString("saveNotification", object.toString());
        } else {
            editor.putString("saveNotification", "");
        }
        editor.commit();

    }

    public static String getNotificationData(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return sp.getString("saveNotification", "");
    }


    public static void saveCounter(Context context, int cnt) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored as an int under "counter" in the shared preferences file.
        editor.putInt("counter", cnt);
        editor.commit();

    }

    public static String[] createOTP(Context mContext, String base64Seed,
                                     String strOTPTime) throws Exception {

        byte[] data = null;
        String secret = "";

        // Seed decoding happens outside the try, so malformed Base64 throws to the caller instead
        // of producing empty results. The bytes pass through a String in the platform default
        // charset before getBytes turns them back into bytes.
        data = Base64.decode(base64Seed, Base64.NO_WRAP);
        secret = new String(data);

        String[] strReturn = new String[3];
        try {
            // Seconds since the epoch, corrected by the stored offset.
            Long time = (System.currentTimeMillis() / 1000)
                    - AuthPushUtil.getNTPOffset(mContext);
            long T0 = 0;
            long intervalTime = Long.valueOf(strOTPTime);
            // Worked example with a 30 second step: time 1000 gives counter T = 33, and 1000 % 30
            // = 10, so 30 - 10 = 20 seconds remain before the code changes.
            long T = (time - T0) / intervalTime;
            long interval = time % intervalTime;
            interval = intervalTime - interval;
            // The counter and a length of 6 digits are passed to RFC4226.generateOTP together with
            // the secret bytes.
            strReturn[0] = RFC4226.generateOTP(secret.getBytes(), T, 6, false,
                    -1);
            strReturn[1] = String.valueOf(interval);
            strReturn[2] = "secs";
        } catch (Exception e) {
            strReturn[0] = "";
            strReturn[1] = "";
            strReturn[2] = "";
            ErrorLogger.logError(AuthPushUtil.class.getName(), "createOTP", e.getMessage());

        }

        return strReturn;
    }

    /**
     * To save the NTP time offset
     */
    public static void setNTPOffset(Context context, long time) {

        // createOTP subtracts this value from the current time in seconds, so it is read as the
        // number of seconds the device clock runs ahead.
        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        Editor editor=sp.edit();
        editor.putLong("Offset", time);
        editor.commit();
    }

    /**
     * To get the saved NTP time offset
     */
    public static Long getNTPOffset(Context context) {

        SharedPreferences sp = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        // Defaults to 0, so with no saved offset the device clock is used unchanged.
        return sp.getLong("Offset", 0);
    }

}
