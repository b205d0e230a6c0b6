/*
 * Collects a licence key, server host, port and HTTP/HTTPS choice for manual activation, checks
 * them, and sends an activation request to the server in the background. initFragment binds the
 * views and generates a key set each time the view is built. Taps on the two protocol rows set the
 * shared secureType, and submit validates the fields before starting SendDetailToServer. That task
 * builds the activation URL from fields filled by submitDetailToServer and posts the second
 * generated key. On a Success status it stores the returned device credentials locally and tells
 * the listener to move to the notification screen.
 */
package com.vallelia.authshield.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.KeyGeneration;
import com.vallelia.authshieldapp.R;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MannualFragment extends Fragment implements View.OnClickListener {
    String TAG = MannualFragment.class.getSimpleName();
    Context context;
    Typeface typeface;
    TextView enterDtl, secure, http, https, licenseKey, authSerDetl, notifSerDetl;
    EditText lic1, lic2, lic3, lic4, authIp, authPort;
    Button submt, cancl;
    ImageView httpImg, httpsImg;
    LinearLayout httpLayut, httpsLayut;
    /**
     * Static, so the chosen protocol is shared by all instances and keeps its value when the view
     * is recreated; -1 means no choice yet, 0 is HTTP and 1 is HTTPS, and doInBackground sends
     * nothing for any other value.
     */
    static int secureType = -1;
    AuthPushUtil authPushDetail;
    OnFragmentInteractionListener mListener;
    Object currentObject;
    RemoteDao remoteDao;
    /**
     * Filled by KeyGeneration.Keygen in initFragment: index 1 is sent in the request body under
     * "privateKey", index 0 is stored as the public key on success, and index 0 equal to "ERROR
     * GENERATING" blocks saving.
     */
    String[] keys;
    // for keygeneration
    KeyGeneration kg;
    /**
     * Assigned by submitDetailToServer just before the task starts, then read by the background
     * request and by onPostExecute when saving credentials.
     */
    String licenceKey, ipAdd, portText1, portText2;
    // for push detail
    String authPushIp;
    // progressbar
    ProgressDialog progressDialog;

    public MannualFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mannual_layout, container, false);
        MyApplication.getInstance().overrideFonts(getActivity(),
                v.findViewById(R.id.manuallayout));
        // Runs after overrideFonts, so the typeface set in applyCustomFont is the last one applied
        // to the views it lists.
        initFragment(v);

        return v;
    }

    /**
     * Must be called before cancel is tapped or activation succeeds, because both paths call
     * mListener without a null check.
     */
    public void addListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    void initFragment(View v) {
        // context has to be set first, because the ProgressDialog below and the asset lookup in
        // applyCustomFont both use it.
        context = getActivity();
        currentObject = this;
        enterDtl = v.findViewById(R.id.entrDetail);
        secure = v.findViewById(R.id.secure);
        http = v.findViewById(R.id.httpText);
        https = v.findViewById(R.id.httpsText);
        licenseKey = v.findViewById(R.id.licKey);
        authSerDetl = v.findViewById(R.id.auth_server);
        notifSerDetl = v.findViewById(R.id.notify_server);
        lic1 = v.findViewById(R.id.license1);
        lic2 = v.findViewById(R.id.license2);
        lic3 = v.findViewById(R.id.license3);
        lic4 = v.findViewById(R.id.license4);
        authIp = v.findViewById(R.id.ipAdd);
        authPort = v.findViewById(R.id.port);
        submt = v.findViewById(R.id.submit);
        cancl = v.findViewById(R.id.cancel);
        httpLayut = v.findViewById(R.id.httpLayout);
        httpsLayut = v.findViewById(R.id.httpsLayout);
        httpImg = v.findViewById(R.id.httpImg);
        httpsImg = v.findViewById(R.id.httpsImg);
        progressDialog = new ProgressDialog(context);
        authPushDetail = AuthPushUtil.getInstance();
        remoteDao = RemoteDao.getInstance();

        kg = new KeyGeneration();
        // A new key set is generated each time the view is built, so a request always uses keys
        // from the current view.
        keys = kg.Keygen();
        applyCustomFont();

        submt.setOnClickListener(this);
        cancl.setOnClickListener(this);
        httpLayut.setOnClickListener(this);
        httpsLayut.setOnClickListener(this);

        // Moves focus to the next field once a licence block holds four characters
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // Finds the changed field by comparing Editable identity. When a block reaches exactly
            // four characters, focus moves forward: typing the fourth character in lic2 moves to
            // lic3, and a full lic4 moves to the IP field.
            public void afterTextChanged(Editable s) {
                if (s == lic1.getEditableText() && s.length() == 4)
                    lic2.requestFocus();
                if (s == lic2.getEditableText() && s.length() == 4)
                    lic3.requestFocus();
                if (s == lic3.getEditableText() && s.length() == 4)
                    lic4.requestFocus();
                if (s == lic4.getEditableText() && s.length() == 4)
                    authIp.requestFocus();
            }
        };
        lic1.addTextChangedListener(tw);
        lic2.addTextChangedListener(tw);
        lic3.addTextChangedListener(tw);
        lic4.addTextChangedListener(tw);
        authIp.addTextChangedListener(tw);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The two protocol rows behave like radio buttons: each checks its own image, clears
            // the other, and records the choice in secureType.
            case R.id.httpLayout:
                httpImg.setImageResource(R.drawable.checked);
                httpsImg.setImageResource(R.drawable.unchecked);
                secureType = 0;

                break;
            case R.id.httpsLayout:
                httpImg.setImageResource(R.drawable.unchecked);
                httpsImg.setImageResource(R.drawable.checked);
                secureType = 1;

                break;
            // Submission first needs an internet connection and then a chosen protocol; only after
            // both does field validation run.
            case R.id.submit:
                if (authPushDetail.isConnectingToInternet(context)) {
                    if (secureType == -1) {
                        Toast.makeText(context, "Please click enable Http or Https", Toast.LENGTH_LONG).show();
                    } else {
                        submitDetailToServer();
                    }

                } else {
                    Toast.makeText(context, "Please Activate your internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.cancel:
                // Hands control back to the host with the "cancel" tag; this requires addListener
                // to have been called.
                mListener.onFragmentInteraction(currentObject, "cancel");

                break;

        }
    }


    void applyCustomFont() {
        // Loaded from the assets folder on each call; context must already be set.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        enterDtl.setTypeface(typeface);
        secure.setTypeface(typeface);
        http.setTypeface(typeface);
        https.setTypeface(typeface);
        licenseKey.setTypeface(typeface);
        authSerDetl.setTypeface(typeface);
        notifSerDetl.setTypeface(typeface);
        submt.setTypeface(typeface);
        cancl.setTypeface(typeface);
        lic1.setTypeface(typeface);
        lic2.setTypeface(typeface);
        lic3.setTypeface(typeface);
        lic4.setTypeface(typeface);
        authIp.setTypeface(typeface);
        authPort.setTypeface(typeface);
    }

    private void submitDetailToServer() {
        // Every check runs up front, but the alerts below are chained in key, host, port order, so
        // only the first failure is shown.
        String licence1 = lic1.getText().toString();
        String licence2 = lic2.getText().toString();
        String licence3 = lic3.getText().toString();
        String licence4 = lic4.getText().toString();
        ipAdd = authIp.getText().toString();
        portText1 = authPort.getText().toString();
        boolean keyval = authPushDetail.validateKey(licence1, licence2, licence3, licence4);
        boolean ipVal = authPushDetail.validateIP(ipAdd);
        boolean domainVal = authPushDetail.validateDomain(ipAdd);
        // A host passes if it validates as either an IP address or a domain, so from here on
        // domainVal holds the combined result.
        if (domainVal || ipVal) {
            domainVal = true;
        }
        boolean portVal = authPushDetail.validatePort(portText1);
        // Joins the four blocks with no separator, so "ABCD", "EFGH", "IJKL" and "MNOP" give
        // "ABCDEFGHIJKLMNOP", which is sent as acti_code.
        licenceKey = licence1 + licence2 + licence3 + licence4;

        if (!keyval) {
            authPushDetail.showAlert(context, context.getResources().getString(R.string.error));
        } else if (!domainVal) {
            authPushDetail.showAlert(context, context.getResources().getString(R.string.errorDomain));
        } else if (!portVal) {
            authPushDetail.showAlert(context, context.getResources().getString(R.string.errorPort));
        } else {
            // ipAdd, portText1 and licenceKey are assigned above before this point, so the
            // background task reads the values that passed validation.
            new SendDetailToServer().execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sends the activation request off the main thread and handles the reply back on it; the
     * dialog shown in onPreExecute is dismissed at the start of onPostExecute.
     */
    private class SendDetailToServer extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.setTitle("Please wait...");
                progressDialog.setMessage("loading...");
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // If secureType is neither 0 nor 1, neither branch below runs, no request is made and
            // the initial value is returned.
            String pushActivateURL = "", pushActivateURL1 = "";
            String responseFromBE = "";

            try {
                if (secureType == 0) {
                    pushActivateURL1 = "http://" + ipAdd + ":" + portText1 + "/mfid/requestSession_activatePushToken.action?";
                    pushActivateURL = pushActivateURL1
                            + "imei=" + MyApplication.getInstance().getDeviceId(getActivity())
                            + "&acti_code=" + licenceKey
                            + "&device_token=" + authPushDetail.getRegisterID(context) + "&mobile_type=androidGCM";
                    responseFromBE = remoteDao.postDataFromHttp(context, pushActivateURL, new JSONObject().put("privateKey", keys[1]));

                }


                // Same URL with the https scheme, posted through postDataFromHttps.
                if (secureType == 1) {
                    pushActivateURL1 = "https://" + ipAdd + ":" + portText1 + "/mfid/requestSession_activatePushToken.action?";
                    pushActivateURL = pushActivateURL1
                            + "imei=" + MyApplication.getInstance().getDeviceId(getActivity())
                            + "&acti_code=" + licenceKey
                            + "&device_token=" + authPushDetail.getRegisterID(context) + "&mobile_type=androidGCM";

                    responseFromBE = remoteDao.postDataFromHttps(context, pushActivateURL, new JSONObject().put("privateKey", keys[1]));
                }

                // HTML entities in the reply are decoded here so onPostExecute can parse the text
                // as JSON.
                responseFromBE = StringEscapeUtils.unescapeHtml(responseFromBE);
            } catch (Exception e) {
            }
            // An exception while building or posting leaves responseFromBE unchanged. If no reply
            // arrived, onPostExecute then fails to parse it as JSON and shows the "try later"
            // toast.
            return responseFromBE;
        }

        @Override
        protected void onPostExecute(String result) {
            ErrorLogger.logInfo(TAG, "onPostExecute", "response received");
            String status;
            try {
                progressDialog.dismiss();
                JSONObject jObj = new JSONObject(result);
                // Password is read before Status, so a reply missing Password, Status or Device
                // throws JSONException and shows the generic toast even when Status is present.
                String Password_Device = jObj.getString("Password").trim();
                status = jObj.getString("Status").trim();
                String deviceToken = jObj.getString("Device").trim();
                // Uses contains rather than equals, so any status text that includes "Success" is
                // accepted.
                if (status.contains("Success")) {
                    // When key generation returned its error marker, nothing is saved and the
                    // screen does not change; only a log entry is written.
                    if (keys[0].equalsIgnoreCase("ERROR GENERATING")) {
                        ErrorLogger.logInfo(TAG, "onPostExecute", "Issued an error");
                    } else {
                        try {

                            // Saves the server-issued Device value as user name and the Password
                            // as password, together with the local public key and the entered
                            // host, port and protocol; push host and port are saved empty.
                            // Navigation to the notification screen happens only if the insert
                            // returns without throwing.
                            Credentials credObj = new Credentials();
                            credObj.setUsrName(deviceToken);
                            credObj.setPassWd(Password_Device);
                            credObj.setPublicKey(keys[0]);
                            credObj.setAppIp(ipAdd);
                            credObj.setAppPort(portText1);
                            credObj.setPushIp("");
                            credObj.setPushPort("");
                            credObj.setSecureFlag(secureType);
                            DatabaseHandler dbHandle = DatabaseHandler.getInstance(context);
                            dbHandle.insertRecord(context, credObj);
                            mListener.onFragmentInteraction(currentObject, "notifyScreen");
                        } catch (Exception e) {
                        }

                    }
                } else {
                    try {
                        // A non-success reply shows the server's Status text unchanged.
                        Toast.makeText(context, status, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ErrorLogger.logInfo(TAG, "Inside success else2", e.getMessage());
                    }
                }

            } catch (JSONException e) {
                // Reached for empty or non-JSON replies and for replies missing a required field.
                Toast.makeText(context, "Please try later." +
                        "There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
