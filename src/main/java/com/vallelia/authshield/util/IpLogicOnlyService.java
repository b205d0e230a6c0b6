/*
 * Checks whether the device's IP address has changed since the last accepted report and, if it
 * has, reports the new address to the authentication server. The constructor records the network
 * type and the stored credentials once. ipMethod then reads the last reported addresses from the
 * "sp" preferences and either cancels the SampleAlarmReceiver alarm or calls runAsync. runAsync
 * looks up the public address on a background thread, and its onPostExecute passes the result to
 * updateIp, which encrypts the report and posts it. A new address is stored only when the server
 * replies with "success", so later runs compare against the last accepted values.
 */
package com.vallelia.authshield.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vallelia.authshield.activity.CryptLib;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.receivers.SampleAlarmReceiver;
import com.vallelia.authshieldapp.R;

import cz.msebera.android.httpclient.Header;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class IpLogicOnlyService {


    /**
     * Shared by every step. ipMethod sets privateIP, the background lookup sets publicIP, and both
     * are read in onPostExecute and in the success handler of updateIp. They start empty, and
     * publicIP keeps its earlier value when a lookup reply has no "query" key.
     */
    private String privateIP = "";
    private String publicIP = "";
    /**
     * Addresses from the last accepted report, read from preferences at the start of each ipMethod
     * call. They are empty strings when nothing has been stored yet.
     */
    private String lastpublicIP, lastprivateIp;
    String TAG = this.getClass().getSimpleName();

    Context context;
    /**
     * Set only in the constructor, so it describes the network as it was when this instance was
     * built. It stays false when there is no connection or when the active network is not Wi-Fi.
     */
    private boolean isWifiConnected;
    private boolean isConnectingtoInternet = false;
    URL url;
    /**
     * Loaded once in the constructor and used only to find the public-address lookup URL. updateIp
     * reads its own fresh copy of the record.
     */
    Credentials credentialsGlobal;

    /**
     * Assigned only in the Wi-Fi branch of onPostExecute. On an instance built while not on Wi-Fi,
     * these stay empty and updateIp sends them as empty strings.
     */
    String ssid = "", bssid = "";
    String response[] = new String[2];

    public IpLogicOnlyService(final Context context) {

        this.context = context;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnectingtoInternet = IPlogic.isNetworkAvailable(context);

        if (isConnectingtoInternet) {
            // Only TYPE_WIFI counts as Wi-Fi here. Mobile and every other network type take the
            // non-Wi-Fi path in ipMethod and onPostExecute.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConnected = true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                isWifiConnected = false;
            } else {
                isWifiConnected = false;
            }
        }
        // Null when no record is stored, in which case ipMethod stops before doing any network
        // work.
        credentialsGlobal = DatabaseHandler.getInstance(context)
                .getRecord();
    }

    /**
     * Returns early, after logging, when there is no connection or no credentials. On Wi-Fi, any
     * valid private address starts the public lookup, because the decision on Wi-Fi depends on the
     * public address and is made in onPostExecute. On other networks, an unchanged private address
     * cancels the alarm without contacting the server.
     */
    public void ipMethod() {
        try {
            if (!isConnectingtoInternet) {
                Log.e("tag", "no internet connection");
                return;
            }

            if (credentialsGlobal == null) {
                Log.e("tag", "No Valid Credentials");
                return;
            }
            // Reads the same "sp" file and resource keys that the success handler in updateIp
            // writes, so each run compares against the last accepted report.
            lastpublicIP = context.getSharedPreferences("sp", Context.MODE_PRIVATE).getString(
                    context.getString(R.string.publicip), "");
            lastprivateIp = context.getSharedPreferences("sp", Context.MODE_PRIVATE).getString(
                    context.getString(R.string.privateip), "");

            if (isWifiConnected) {

                privateIP = IPlogic.getIPfromWifi(context);
                boolean matched = Utilities.isIpAddress(privateIP);

                if (matched) {

                    runAsync();
                } else {

                    Log.e("No Valid Ip", "No valid Ip ie" + privateIP);

                }

            } else {

                privateIP = IPlogic.getIpfromNetwork();
                boolean matched = Utilities.isIpAddress(privateIP);
                if (matched) {
                    if (privateIP.equalsIgnoreCase(lastprivateIp)) {
                        SampleAlarmReceiver.getInstance().cancelAlarm(context);
                    } else {

                        runAsync();
                    }
                } else {

                    Log.e("No Valid Ip", "No valid Ip ie" + privateIP);

                }

            }

        } catch (Exception e) {
            // Every failure in this method is swallowed here. A stack trace is printed only when
            // MyConstant.isPrintException is true.
            if (MyConstant.isPrintException)
                if (MyConstant.isPrintException)
                    e.printStackTrace();
        }
    }

    /**
     * Fetches the public address off the main thread, then decides on the main thread whether to
     * report it. The connection flag checked here is the same constructor value that ipMethod
     * already checked.
     */
    private void runAsync() {
        if (!isConnectingtoInternet) {
            Log.e("tag", "no internet connection");
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    credentialsGlobal.getAppIp();
                    credentialsGlobal.getAppPort();
                    credentialsGlobal.getSecureFlag().intValue();

                    // getPi supplies the lookup URL. The reply must be JSON whose "query" key
                    // carries the public address.
                    String url = credentialsGlobal.getPi();
                    // The prefix test is case-sensitive, so only a URL that starts with lowercase
                    // "https" goes through the HTTPS call.
                    if (url.startsWith("https")) {
                        String output = RemoteDao.getInstance().postDataFromHttps(IpLogicOnlyService.this.context, url, null);
                        JSONObject jsonObject = new JSONObject(
                                output);
                        if (jsonObject.has("query")
                                && jsonObject.getString("query") != null) {
                            publicIP = jsonObject.getString("query");

                        }
                    } else {
                        String output = RemoteDao.getInstance().postDataFromHttp(IpLogicOnlyService.this.context, url, null);
                        JSONObject jsonObject = new JSONObject(
                                output);
                        if (jsonObject.has("query")
                                && jsonObject.getString("query") != null) {
                            publicIP = jsonObject.getString("query");
                        }
                    }

                    // Surrounding whitespace is removed before the address check and before the
                    // comparisons with stored values.
                    publicIP = publicIP.trim();

                    Log.e(TAG, "public url : " + url);
                    Log.e(TAG, "mypublic ip" + publicIP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returned even after an exception, such as a reply that is not JSON. In that case
                // onPostExecute sees the earlier or empty value.
                return publicIP;
            }

            @Override
            protected void onPostExecute(String myPublicIp) {
                // The publicIP field is read below instead of myPublicIp. Both hold the same value
                // because doInBackground returns the field.
                super.onPostExecute(myPublicIp);
                //for mobile data
                if (!isWifiConnected) {
                    // On non-Wi-Fi networks, a valid public address is always reported with ipType
                    // 1 and is never compared with the stored public address.
                    boolean matchPublic = Utilities.isIpAddress(publicIP);
                    if (matchPublic) {
                        updateIp(publicIP, 1);
                    } else {

                        Log.e("No Valid Ip", "No valid Ip ie" + privateIP);

                    }
                }

                //for wifi case
                if (isWifiConnected) {
                    boolean matchPublic1 = Utilities.isIpAddress(publicIP);

                    if (matchPublic1) {

                        // An unchanged public address means there is nothing to report, so the
                        // alarm is cancelled and updateIp is not called.
                        if (publicIP.equalsIgnoreCase(lastpublicIP)) {
                            Log.e(TAG, "cancelling alarm");
                            SampleAlarmReceiver.getInstance().cancelAlarm(
                                    context);
                        } else {

                            // The SSID and BSSID are captured here so that updateIp can send them.
                            // Each falls back to an empty string when the platform returns null.
                            // The MAC address is only printed.
                            WifiManager wifiManager = (WifiManager) IpLogicOnlyService.this.context
                                    .getSystemService(Context.WIFI_SERVICE);
                            WifiInfo info = wifiManager.getConnectionInfo();

                            String macaddress = info.getMacAddress();
                            bssid = info.getBSSID() != null ? info.getBSSID()
                                    : "";

                            ssid = info.getSSID() != null ? info.getSSID()
                                    : "";
                            System.out.println("macaddress = " + macaddress
                                    + "  bssid = " + bssid + " ssid = "
                                    + info.getSSID() + " cont = "
                                    + info.describeContents() + " rssi = "
                                    + info.getRssi());
                            if (publicIP.equalsIgnoreCase(privateIP)) {
                                updateIp(publicIP, 1);
                            } else {
                                updateIp(publicIP, 0);
                            }
                        }

                    } else {

                        Log.e("No Valid Public Ip", "No valid Ip ie" + publicIP);

                    }
                }
            }
        }.execute();
    }

    /**
     * updateting the ip of the device on server and on successfull , cancelling
     * the alarm and updating ip on shared preferences
     */
    public void updateIp(String update_ip, int flag) {
        // The credentials are reloaded from the database rather than taken from credentialsGlobal,
        // so a call made after the record is removed stops at the null check.
        if (!isConnectingtoInternet) {
            Log.e("tag", "no internet connection");
            return;
        }
        try {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();

            Credentials credentials = DatabaseHandler.getInstance(context)
                    .getRecord();
            if (credentials == null) {
                Log.e(TAG, "credentials is null");
                return;
            }
            String url = null;
            if (credentials.getSecureFlag() == 1) {
                url = "https://" + credentials.getAppIp() + ":"
                        + credentials.getAppPort()
                        + "/mfid/requestSession_updateDeviceIp.action";

                this.url = new URL(url);
            } else {
                url = "http://" + credentials.getAppIp() + ":" + credentials.getAppPort()
                        + "/mfid/requestSession_updateDeviceIp.action";

                this.url = new URL(url);

            }

            String licenceKey = credentials.getLi();
            requestParams.put("li", licenceKey);
            requestParams.put("deviceId", MyApplication.getInstance()
                    .getDeviceId(context));

            // This JSON leaves the device only in encrypted form, as the payload parameter, while
            // li and deviceId are sent in clear.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip", update_ip);
            jsonObject.put("ipType", flag);
            jsonObject.put("userLogonId", credentials.getUsrName());
            jsonObject.put("appId", credentials.getAppId());
            // bssidFlag is 1 on Wi-Fi and 2 otherwise. The bssid and ssid keys are always present,
            // even when they are empty.
            if (isWifiConnected) {
                jsonObject.put("bssid", bssid);
                jsonObject.put("ssid", ssid);
                jsonObject.put("bssidFlag", 1);
            } else {
                jsonObject.put("bssid", bssid);
                jsonObject.put("ssid", ssid);
                jsonObject.put("bssidFlag", 2);
            }
            String plainPayload = jsonObject.toString();

            KeyGeneration gen = new KeyGeneration();
            // A new 16-character key drawn from digits and lowercase letters is made for each
            // report. Its digest encrypts the payload. The key itself is RSA-encrypted with the
            // stored server public key, so the server can rebuild the digest and decrypt.
            String ranKey = LckRandom.createLckPass(16, null);

            CryptLib cryptLib = new CryptLib();
            String payloadKey = CryptLib.SHA256(ranKey, 32); //32 bytes = 256 bit

            String payload = cryptLib.encrypt(plainPayload, payloadKey);

            requestParams.put("payload", payload);

            Log.e("payload", payload);

            byte[] rsaenc = gen.RSAEncrypt(ranKey,
                    credentials.getPublicKey());
            // NO_WRAP keeps the Base64 value free of line breaks inside the form parameter.
            String chngresponse = Base64.encodeToString(rsaenc,
                    Base64.NO_WRAP);
            requestParams.put("challengeResponse", chngresponse);

            Log.e("challengeResponse", chngresponse);

            if (url.isEmpty()) {
                Log.e(TAG, "url field is coming empty");
                return;
            }
            RemoteDao.getInstance().trustHost(asyncHttpClient, context);
            // The post is asynchronous: updateIp returns before the reply arrives, and the
            // handlers below run later.
            asyncHttpClient.post(context, url, requestParams,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            try {
                                // called when response HTTP status is "200 OK"
                                String myresponse = new String(responseBody);
                                // Any body containing "success" counts as accepted. Only then are
                                // both addresses stored, which is what later lets ipMethod and
                                // onPostExecute see an unchanged address and cancel the alarm.
                                if (myresponse.contains("success")) {
                                    Log.e(TAG, "cancelling alarm");
                                    SampleAlarmReceiver.getInstance()
                                            .cancelAlarm(context);

                                    // The stored values are the publicIP and privateIP fields as
                                    // they are when the reply arrives, and commit writes them
                                    // synchronously.
                                    context.getSharedPreferences("sp", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString(
                                                    context.getString(R.string.publicip),
                                                    publicIP).commit();
                                    context.getSharedPreferences("sp", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString(
                                                    context.getString(R.string.privateip),
                                                    privateIP).commit();

                                }

                            } catch (Exception e) {
                                if (MyConstant.isPrintException)
                                    e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            // A failed post stores nothing, so the next run still sees the old
                            // addresses and reports again.
                            Log.e(TAG, "failure in updateeip in alarm");

                        }
                    });
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        Log.e("params", result.toString());
        return result.toString();
    }
}
