/*
 * Shows the details of an access notification (user, organisation, IP, location, date, app) parsed
 * from the JSON in the "Notification_Details" intent extra, and lets the user accept or deny it or
 * trust the current Wi-Fi network. bundleLogic fills the shared string fields and the
 * NotificationModel, and every later step reads them. A decision goes from onClick through
 * checkValuesAvailable and showDialogforAcceptance, then on accept through an optional fingerprint
 * scan and the extra-security dialog, and ends in runAsync, which encrypts the decision and posts
 * it. Trusting a network goes from openDialogTrustNet through dialogTrustNetworkLogic to
 * trustNetworkLogic. Before a fingerprint scan, myDec records which step to resume, and
 * showConfirmation resumes it.
 */
package com.vallelia.authshield.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.NotificationModel;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.FingerPrintUtils;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.KeyGeneration;
import com.vallelia.authshield.util.LckRandom;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshield.util.Progress;
import com.vallelia.authshield.util.iPcallBack;
import com.vallelia.authshieldapp.R;

import org.json.JSONObject;

public class ExtraLayerSecurity extends AppCompatActivity implements View.OnClickListener   {

    private String TAG = this.getClass().getSimpleName();
    /**
     * Marker stored in myDec so that showConfirmation reopens the extra-security dialog after a
     * fingerprint scan.
     */
    private static final String SHOW_EXTRA_SEC_DIALOG = "extrasecuritydialog";
    /**
     * DENY, ACCEPT and PROMPT are sent to the server as the "decision" value in runAsync;
     * TRUST_NETWORK is only used as a myDec marker.
     */
    public final String DENY = "deny";
    public final String ACCEPT = "accept";
    public final String PROMPT = "prompt";
    public final String TRUST_NETWORK = "trust_network";

    private TextView tv_name, tv_organisation, tv_ipaddress, tv_locaddress, tv_datetime, tv_appname,
            tv_actiontakeninfo;
    private LinearLayout ll_actiontakenno,
            ll_actiontakenyes,
            ll_actiontaketrustnet;
    ImageView img_help_trustnetwork,
            img_help_acceptmail,
            img_help_denymail;
    String name = "";
    String organisation = "";
    String ipaddress = "";
    String locaddress = "";
    String date = "";
    String time = "";
    String appname = "";
    String appID = "";
    /**
     * Stays null until bundleLogic parses every field; trustNetworkLogic refuses to run while it
     * is null.
     */
    NotificationModel model = null;
    /**
     * Set by the yes/no panels before the confirmation dialog opens; that dialog reads it to
     * choose both its text and its follow-up action.
     */
    public boolean acceptance = false;
    /**
     * Holds the step to resume after a fingerprint scan; it starts empty and is overwritten by
     * each scan request.
     */
    String myDec = "";

    FingerPrintUtils fingerPrintUtils;

    CheckBox checkBox;
    /**
     * Assigned at the top of bundleLogic, so it is set even when parsing later fails.
     */
    private Context context;
    /**
     * Mirrors the trust-network checkbox state on every change.
     */
    boolean ischecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extrasecuritylayer_frag);

        // Views must be bound before listeners are attached and before bundleLogic writes text
        // into them.
        findViewBYID();
        setClickListener();
        MyApplication.getInstance().overrideFonts(this, findViewById(R.id.extrasecurity));
        bundleLogic();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets bundleLogic and the success handler in runAsync read
        // the new notification rather than the one that first started the activity.
        setIntent(intent);
        bundleLogic();
    }

    private void bundleLogic() {
        try {
            context = this;
            // A missing extra makes the JSONObject constructor throw; the catch below swallows it
            // and the fields keep their earlier values.
            String respData = getIntent().getStringExtra("Notification_Details");
            JSONObject jObject = new JSONObject(respData);
            // getString throws JSONException on an absent key instead of returning null, so a
            // missing key ends parsing at that point; fields assigned before it keep their new
            // values and the rest keep old ones.
            name = jObject
                    .getString("User") != null ? jObject
                    .getString("User") : "";
            organisation = jObject
                    .getString("Organization") != null ? jObject
                    .getString("Organization") : "";
            ipaddress = jObject
                    .getString("IP") != null ? jObject
                    .getString("IP") : "";
            appID = jObject
                    .getString("appId") != null ? jObject
                    .getString("appId") : "";

            // Builds "city,country" from the optional parts, e.g. city "Paris" and country
            // "France" give "Paris,France"; only city gives "Paris,"; neither gives "", which
            // checkValuesAvailable later rejects.
            StringBuilder mylocBuilder = new StringBuilder();
            if (jObject
                    .getString("city") != null && !jObject
                    .getString("city").isEmpty()) {
                mylocBuilder.append(jObject
                        .getString("city") + ",");
            }
            if (jObject
                    .getString("country") != null && !jObject
                    .getString("country").isEmpty()) {
                mylocBuilder.append(jObject
                        .getString("country"));
            }
            if (mylocBuilder.toString() != null) {
                locaddress = "" + mylocBuilder.toString();
            }

            if (jObject
                    .getString("Date") != null) {
                date = jObject.getString("Date");
            }

            if (jObject
                    .getString("AppName") != null) {
                appname = jObject.getString("AppName");
            }
            // The model captures ipaddress before settingValuesinViews trims it and strips its
            // commas, so the model keeps the raw value while the field ends up cleaned.
            model = new NotificationModel();
            model.setAppId(appID);
            model.setAppName(appname);
            model.setDate(date);
            model.setUser(name);
            model.setOrganization(organisation);
            model.setMyloc(locaddress);
            model.setiP(ipaddress);
            model.setIP(ipaddress);

            // Only reached when every key above was present, so views are refreshed only after a
            // complete parse.
            settingValuesinViews();
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    private void settingValuesinViews() {
        // Trimming happens here rather than in bundleLogic; appname and locaddress are shown
        // untrimmed.
        name = name.trim();
        organisation = organisation.trim();
        ipaddress = ipaddress.trim();

        if (ipaddress.startsWith(",")) {
            if (ipaddress.length() > 1) {
                ipaddress = ipaddress.substring(1);
            } else {
                ipaddress = "";
            }
        }

        if (ipaddress.endsWith(",")) {
            if (ipaddress.length() > 1) {
                ipaddress = ipaddress.substring(0, (ipaddress.length() - 1));
            } else {
                ipaddress = "";
            }
        }

        date = date.trim();

        tv_name.setText(name);
        tv_appname.setText(appname);
        tv_organisation.setText(organisation);
        tv_ipaddress.setText(ipaddress);
        tv_locaddress.setText(locaddress);
        tv_datetime.setText(date);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Each help icon opens the shared help dialog with a title resource and fixed content
            // from MyConstant.
            case R.id.img_help_acceptmail:
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.extrasecurity_acceptmail_title), MyConstant.acceptMailHelpContent);
                break;
            case R.id.img_help_denymail:
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.extrasecurity_denymail_title), MyConstant.denyMailHelpContent);
                break;
            case R.id.img_help_trustnet:
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.extrasecurity_trustnetwork_title), MyConstant.trustNetworkHelpCotent);
                break;
            // Validation runs before acceptance is set and before the internet check, so a failed
            // check leaves the previous acceptance value in place.
            case R.id.ll_action_taken_no:
                if (checkValuesAvailable()) {
                    acceptance = false;
                    if (AuthPushUtil.getInstance().isConnectingToInternet(context)) {
                        acceptDenyInfo(acceptance);
                    } else {
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.ll_action_taken_yes:

                if (checkValuesAvailable()) {
                    acceptance = true;
                    if (AuthPushUtil.getInstance().isConnectingToInternet(context)) {
                      acceptDenyInfo(acceptance);
                    } else {

                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Trusting a network is only offered on Wi-Fi; with any other connected network a
            // toast is shown, and with no active connection nothing happens.
            case R.id.ll_action_trustnet:
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                        Toast.makeText(context, "You are already in secure location", Toast.LENGTH_SHORT).show();
                    } else {
                       openDialogTrustNet();
                    }
                }
                break;
        }
    }

    /**
     * Both branches open the same dialog, which itself reads the acceptance field to decide its
     * wording and what its tick button does.
     */
    private void acceptDenyInfo(boolean acceptance) {
        if (acceptance) {
            showDialogforAcceptance();
        } else {
            showDialogforAcceptance();
        }
    }
    /**
     * Sends the trimmed IP and the parsed model through IPlogic and closes the screen when the
     * reply contains "success" or "RequestTimeOut"; any other reply leaves the screen open without
     * a message.
     */
    private void trustNetworkLogic() {
        // Shown before the request so the callback can dismiss it when the reply arrives.
        final Progress progressDialogTrans = new Progress(context);
        progressDialogTrans.show();
        iPcallBack ipCallBack = new iPcallBack() {
            @Override
            public void myIpCallBack(String respText) {
                if (progressDialogTrans != null)
                    progressDialogTrans.dismiss();
                if (respText != null) {
                    if (respText.contains("success")) {
                        Toast.makeText(context,
                                getString(R.string.updatedec_success), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    } else if (respText.contains("RequestTimeOut")) {
                        Toast.makeText(context, getString(R.string.req_timeout), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                }
            }
        };
        if (model != null) {
            // Passes the cleaned ipaddress field while the model still holds the untrimmed value
            // captured in bundleLogic.
            new IPlogic(getApplicationContext()).updateIp("" + ipaddress, 1, 0, ipCallBack, model);
        } else {
            Toast.makeText(context, "Invalid Data", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void showDialogforAcceptance() {
        // Builds a title-less yes/no dialog whose text and tick action depend on the acceptance
        // field at the moment it is used.
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        /**
         * Removing Title bar for dialog....
         */
        getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Inflated with no parent because the dialog, not this activity, hosts the view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_acceptance_mails, null, false);
        MyApplication.getInstance().overrideFonts(context, dialogView.findViewById(R.id.dialog_acceptancemail_screen));
        ImageView img_tick = dialogView.findViewById(R.id.img_tick);
        ImageView img_cross = dialogView.findViewById(R.id.img_cross);
        TextView tv_middlesection = dialogView.findViewById(R.id.tv_middlesection);
        if (acceptance) {
            tv_middlesection.setText("Are you sure you want to access " + " your email?");
        } else {
            tv_middlesection.setText("Are you sure you dont want to access " + " your email?");
        }

        // Tick on a denial sends DENY straight away; tick on an acceptance goes to the fingerprint
        // scan when the "show_scanner_popup" preference is set, otherwise to the extra-security
        // dialog.
        img_tick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (acceptance) {
                    // Reads the preference file named "sp"; the key defaults to false, so without
                    // a stored value the fingerprint step is skipped.
                    if (getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean(getString(R.string.show_scanner_popup), false)) {
                        // Without USE_FINGERPRINT the flow stops here with a toast and nothing is
                        // sent.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                                PackageManager.PERMISSION_GRANTED) {

                            Toast.makeText(context, "permission not granted!", Toast.LENGTH_SHORT).show();
                            return;

                        }

                        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                        // On devices below API 23 this branch does nothing after the permission
                        // check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                                Toast.makeText(context, "Finger Scanner hardware not supported!", Toast.LENGTH_SHORT).show();
                            } else {
                                // myDec is set before the scanner opens so that showConfirmation
                                // can reopen the extra-security dialog afterwards.
                                myDec=SHOW_EXTRA_SEC_DIALOG;
                                fingerPrintUtils = new FingerPrintUtils(context);
                                fingerPrintUtils.openFingerScanner();
                            }
                        }
                    } else {
                        showDialogextraSecurity();
                    }
                } else {
                    runAsync(acceptance, DENY);
                }
            }
        });

        // Cross only closes the dialog; acceptance keeps the value set by the panel click.
        img_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });


        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Second dialog shown only on the accept path; its buttons choose which decision string
     * runAsync sends.
     */
    private void showDialogextraSecurity() {
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        /**
         * Removing Title bar for dialog....
         */
        getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_security_feature, null, false);
        MyApplication.getInstance().overrideFonts(context, dialogView.findViewById(R.id.dialog_extrasecurity_screen));
        // These views belong to the dialog layout, not the activity views with the same ids bound
        // in findViewBYID.
        LinearLayout ll_action_taken_no = dialogView.findViewById(R.id.ll_action_taken_no);
        LinearLayout ll_action_taken_yes = dialogView.findViewById(R.id.ll_action_taken_yes);
        TextView tv_middlesection = dialogView.findViewById(R.id.tv_middlesection);

        ll_action_taken_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The yes button sends PROMPT.
                runAsync(acceptance, PROMPT);
            }
        });
        ll_action_taken_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The no button sends ACCEPT.
                runAsync(acceptance, ACCEPT);
            }
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Posts the decision to the server: the decision and IP are encrypted with a random session
     * secret, and that secret is RSA-encrypted with the stored public key so the server can
     * recover it.
     */
    private void runAsync(boolean acceptance, final String Decsion) {
        try {
            // Without a stored credentials record nothing is sent and the user sees no message.
            final Credentials credentials = DatabaseHandler.getInstance(context).getRecord();
            if (credentials == null) {
                Log.e(TAG, "credentials is null");
                return;
            }
            JSONObject ipObj = new JSONObject();
            ipObj.put("decision", Decsion);
            ipObj.put("ip", ipaddress);
            final String ipstring = ipObj.toString();
            Log.e(TAG, ipstring);

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("username", name);
            params.put("deviceId", MyApplication.getInstance().getDeviceId(context));
            params.put("appId", appID);

            KeyGeneration myCrypt = new KeyGeneration();
            // A fresh 16-character secret is created per request, so each payload is encrypted
            // under a different key.
            String sharedkey = LckRandom.createLckPass(16, null);
            // The symmetric key is derived from the secret by CryptLib.SHA256 with a length of 32,
            // and the encrypted payload travels alongside the RSA-wrapped secret.
            String key = CryptLib.SHA256(sharedkey, 32);

            String encrypted = new CryptLib()
                    .encrypt(ipstring, key);
            params.put("payload", encrypted);
            Log.e("payload", encrypted);

            byte[] response = myCrypt
                    .RSAEncrypt(
                            sharedkey,
                            credentials
                                    .getPublicKey());

            // NO_WRAP keeps the Base64 text on one line so it goes into the form field unbroken.
            String challengeResponse = Base64.encodeToString(response,
                    Base64.NO_WRAP);

            params.put("challengeResponse", challengeResponse);

            String url = "";
            // secureFlag 0 selects http and 1 selects https; any other value leaves url empty and
            // the request is dropped below.
            if (credentials.getSecureFlag() == 0)
                url = "http://" + credentials.getAppIp() + ":" + credentials.getAppPort() + "/mfid/requestSession_updateDeviceDecisionIp.action";
            if (credentials.getSecureFlag() == 1)
                url = "https://" + credentials.getAppIp() + ":" + credentials.getAppPort() + "/mfid/requestSession_updateDeviceDecisionIp.action";

            ErrorLogger.logInfo(TAG, "doInBackground", url);
            if (url.isEmpty()) return;
            // The client is configured through RemoteDao before posting.
            RemoteDao.getInstance().trustHost(client, context);
            client.post(context, url, params, new AsyncHttpResponseHandler() {
                // Created lazily in onStart and dismissed in onFinish, which runs after either
                // success or failure.
                Progress progress;

                @Override
                public void onStart() {
                    super.onStart();
                    if (progress == null) {
                        progress = new Progress(ExtraLayerSecurity.this);
                    }
                    if (progress != null) {
                        progress.show();
                    }
                }

                // The server answers with plain text; the exact messages below are compared
                // ignoring case and each maps to its own toast, with the screen left open.
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    try {
                        String respData = new String(responseBody);
                        if (respData.equalsIgnoreCase("Please enter username") || respData.equalsIgnoreCase("Please enter Application Name")
                                || respData.equalsIgnoreCase("device id is empty") || respData.equalsIgnoreCase("Please enter challenge") ||
                                respData.equalsIgnoreCase("Decryption failed") || respData.equalsIgnoreCase("Get Request Not Allowed") ||
                                respData.equalsIgnoreCase("error") || respData.equalsIgnoreCase("default/exception")) {
                            Toast.makeText(context,
                                    getString(R.string.activation_not_completed), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (respData.equalsIgnoreCase("User is not associated to PushToken")) {
                            Toast.makeText(context,
                                    getString(R.string.not_associated_user), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (respData.equalsIgnoreCase("Device not registered")) {
                            Toast.makeText(context,
                                    getString(R.string.device_not_registered), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Any other reply containing "success" or "RequestTimeOut" first
                            // removes the pending notification, keyed by the original extra, from
                            // NotifyScreen; replies matching neither do nothing.
                            if (respData.contains("success") || respData.contains("RequestTimeOut")) {
                                NotifyScreen.removePending(getIntent().getStringExtra("Notification_Details"));
                            }
                            if (respData.contains("success")) {
                                Toast.makeText(context,
                                        getString(R.string.updatedec_success), Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            } else if (respData.contains("RequestTimeOut")) {
                                Toast.makeText(context, getString(R.string.req_timeout), Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Any transport or HTTP failure shows the same generic toast and keeps the screen
                // open for a retry.
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(context, "process failed", Toast.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (progress != null) {
                        progress.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gate for the yes/no panels: returns false with a toast on a connected non-Wi-Fi network,
     * then reports the first empty field in the order name, organisation, IP, location, date.
     */
    private boolean checkValuesAvailable() {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active connection this check passes; onClick's internet check handles that case
        // afterwards.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                Toast.makeText(context, "You are already in secure location", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (name.isEmpty()) {
            Toast.makeText(context, "No Name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (organisation.isEmpty()) {
            Toast.makeText(context, "No Info", Toast.LENGTH_SHORT).show();
            return false;
        } else if (ipaddress.isEmpty()) {

            Toast.makeText(context, "No IP", Toast.LENGTH_SHORT).show();
            return false;
        } else if (locaddress.isEmpty()) {

            Toast.makeText(context, "No Location", Toast.LENGTH_SHORT).show();
            return false;
        } else if (tv_datetime.getText().toString().isEmpty()) {

            Toast.makeText(context, "No Date Time", Toast.LENGTH_SHORT).show();
            return false;
        } else {

            return true;
        }
    }

    private void setClickListener() {
        ll_actiontakenno.setOnClickListener(this);
        ll_actiontakenyes.setOnClickListener(this);
        ll_actiontaketrustnet.setOnClickListener(this);
        img_help_acceptmail.setOnClickListener(this);
        img_help_denymail.setOnClickListener(this);
        img_help_trustnetwork.setOnClickListener(this);

        // Unchecking only records the state; checking on Wi-Fi opens the trust dialog, and on
        // another connected network shows a toast while the box stays checked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ischecked = isChecked;
                if (!isChecked)
                    return;
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                        Toast.makeText(context, "You are already in secure location", Toast.LENGTH_SHORT).show();
                    } else {
                        openDialogTrustNet();
                    }
                }
            }
        });
    }

    /**
     * Reads the current Wi-Fi SSID and asks whether to trust it; OK continues to
     * dialogTrustNetworkLogic and CANCEL unchecks the checkbox.
     */
    private void openDialogTrustNet() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();
        String bssid = "";
        if (wInfo.getBSSID() != null) {
            bssid = wInfo.getBSSID();
        }
        String ssid = "";
        if (wInfo.getSSID() != null) {
            ssid = wInfo.getSSID();
        }

        // Strip the quotes the system puts around the SSID
        if (!ssid.isEmpty() && ssid.length() > 2) {
            // Any SSID longer than two characters loses its first and last character, e.g.
            // "\"OfficeNet\"" becomes OfficeNet; values of two characters or fewer stay unchanged.
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // Not cancellable, so only the two buttons can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_MyTheme)
                .setCancelable(false)
                .setTitle("Alert!")
                .setMessage("Do you want to trust " + ssid + " as your trusted network?")
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialogTrustNetworkLogic();

            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Unchecking fires the checkbox listener with false, which only updates ischecked;
                // this also runs when the dialog was opened from the trust panel.
                checkBox.setChecked(false);
            }
        });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Same fingerprint gate as the accept path: with the preference set, a granted permission and
     * hardware present, it records TRUST_NETWORK in myDec and opens the scanner; without the
     * preference it trusts the network at once.
     */
    private void dialogTrustNetworkLogic() {
        if (getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean(getString(R.string.show_scanner_popup), false)) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(context, "permission not granted!", Toast.LENGTH_SHORT).show();
                return;

            }

            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                    Toast.makeText(context, "Finger Scanner hardware not supported!", Toast.LENGTH_SHORT).show();
                } else {
                    myDec=TRUST_NETWORK;
                    fingerPrintUtils = new FingerPrintUtils(context);
                    fingerPrintUtils.openFingerScanner();
                }
            }
        } else {
            trustNetworkLogic();
        }
    }

    private void findViewBYID() {
        // Binds every view that onCreate, bundleLogic and the listeners rely on; a missing id
        // would make setClickListener fail on a null view.
        tv_name = findViewById(R.id.tv_extralayer_name);
        tv_organisation = findViewById(R.id.tv_extralayer_organisation);
        tv_appname = findViewById(R.id.tv_extralayer_appname);
        tv_ipaddress = findViewById(R.id.tv_extralayer_ipAddrss);
        tv_locaddress = findViewById(R.id.tv_extralayer_locAdd);
        tv_datetime = findViewById(R.id.tv_extralayer_latestDate);
        tv_actiontakeninfo = findViewById(R.id.tv_extralayer_actiontakeninfo);

        ll_actiontakenno = findViewById(R.id.ll_action_taken_no);
        ll_actiontakenyes = findViewById(R.id.ll_action_taken_yes);
        ll_actiontaketrustnet = findViewById(R.id.ll_action_trustnet);
        checkBox = findViewById(R.id.chk_trustnetwork);
        img_help_acceptmail = findViewById(R.id.img_help_acceptmail);
        img_help_denymail = findViewById(R.id.img_help_denymail);
        img_help_trustnetwork = findViewById(R.id.img_help_trustnet);
    }

    /**
     * Resumes the step recorded in myDec: trusting the network, reopening the extra-security
     * dialog, or otherwise sending myDec itself as the decision, which may be the initial empty
     * string.
     */
    public void showConfirmation(byte[] payload) {
        if(myDec.equalsIgnoreCase(TRUST_NETWORK)){
            trustNetworkLogic();
        }else if(myDec.equalsIgnoreCase(SHOW_EXTRA_SEC_DIALOG)){
            showDialogextraSecurity();
        }else{
            runAsync(acceptance,myDec);
        }
    }

    /**
     * Returns the instance created for the last scan; when none exists it returns a new one bound
     * to this activity without storing it, so each such call gets a different object.
     */
    public FingerPrintUtils getFingerPrintUtils(){
        if(fingerPrintUtils!=null){
            return fingerPrintUtils;
        }
        return new FingerPrintUtils(this);
    }
}
