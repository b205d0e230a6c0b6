/*
 * Activates an authentication token from a QR code. The user first obtains a Firebase push token,
 * which unlocks the scan and gallery controls. A scanned or picked QR image is then parsed off the
 * main thread into a Credentials model, and the network time is fetched. After that, callServer
 * either stores the record directly or validates it and posts an activation request, whose reply
 * finalWork stores. Parsed values pass between these steps through shared fields and the ipDetail
 * list: slot 0 holds the parsed model or an error marker, and a later slot holds the server reply.
 */
package com.vallelia.authshield.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.SimpleScannerActivityZxing;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.CheckPermissionCamera;
import com.vallelia.authshield.util.CheckPermissionCameraStorage;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.KeyGeneration;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so a listener set through addListener is shared by every instance of this fragment.
     * It is cleared in onDetach and null-checked before each callback.
     */
    static OnFragmentInteractionListener mListener;
    /**
     * Request code for the scanner activity; onActivityResult matches on it to tell scan results
     * from gallery picks.
     */
    public final static int ZBAR_SCANNER_REQUEST = 0;
    /**
     * Parsed from the QR secure flag in HandleXMLData: 0 selects an http activation URL and 1 an
     * https one, and the value is also stored on the saved credential. Being static, it keeps its
     * value across instances and across scans.
     */
    static int secureType = -1;
    View view;
    Context context;
    TextView ttle, uploadfromgallery, qrStr, noQrCde, gcmTxt;
    ImageView qrImg;
    ProgressDialog progressDialog;
    KeyGeneration kg;
    Button registr;
    RelativeLayout regstrlayout;
    /**
     * Set to this fragment in intiActivity and passed to the listener, so the host can tell which
     * fragment raised the event.
     */
    Object currentObject;

    Typeface typeface;
    AuthPushUtil authPushUtil;
    /**
     * Filled one QR data element at a time in HandleXMLData, so with several elements the last
     * one's values win. callServer reads licenseKey, ipAddress and portText1 from these fields
     * rather than from the saved model.
     */
    String seed, licenseKey, ipAddress, portText1, secureFlag = null, orgName, appName, name, counter,
            li, appId, pi, domainName;
    String TAG = LicenseFragment.class.getSimpleName();
    /**
     * Result list shared by HandleXMLData, callServer and finalWork. Index 0 holds the JSON of the
     * parsed Credentials or a marker string such as exception or inCorrectAuthIP; the unescaped
     * activation response is inserted at index 1 when one arrives.
     */
    ArrayList<String> ipDetail;
    /**
     * Written by KeyGeneration on a worker thread; volatile so the main thread sees the array once
     * it is assigned. Index 0 is stored through setPublicKey, and index 1 is posted as privateKey
     * in the activation request.
     */
    volatile String[] keys = null;
    /**
     * Last token read from FirebaseInstanceId; it can be null while Firebase has no token yet.
     */
    String regId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only inflates the layout. The views are bound in onActivityCreated through intiActivity,
        // which works on this stored view.
        view = inflater.inflate(R.layout.license_screen, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Listens for the fcm broadcast that the delayed token re-check in onClick sends. A
            // failure to register is swallowed and only printed when MyConstant.isPrintException
            // is set.
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("fcm"));
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because the field is static, this also clears the listener for any other instance.
        mListener = null;
        try {
            // Pairs with the registration in onAttach; any exception from unregistering is
            // ignored.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    /**
     * Binds the views, creates the shared progress dialog and routes clicks to onClick. When at
     * least one credential is already stored, a white back arrow is shown and, under NotifyScreen,
     * the host's floating button is hidden. With no credentials stored, the arrow is hidden.
     */
    void intiActivity(View view) {
        context = getActivity();
        currentObject = this;
        uploadfromgallery = view.findViewById(R.id.tv_uploadfromgallery);
        uploadfromgallery.setOnClickListener(this);

        // The title id is taken from the com.chaos.view library's R class, not the app's.
        ttle = view.findViewById(com.chaos.view.R.id.title);
        qrStr = view.findViewById(R.id.qrString1);
        noQrCde = view.findViewById(R.id.noqrCode);
        qrImg = view.findViewById(R.id.qrImg);
        registr = view.findViewById(R.id.but_regd);
        regstrlayout = view.findViewById(R.id.regLayout);
        gcmTxt = view.findViewById(R.id.gcmText);
        authPushUtil = AuthPushUtil.getInstance();
        progressDialog = new ProgressDialog(context);
        noQrCde.setOnClickListener(this);
        qrImg.setOnClickListener(this);
        registr.setOnClickListener(this);
        ImageView navView = view.findViewById(R.id.nav);
        if (DatabaseHandler.getInstance(context).getAllCred().size() > 0) {
            navView.setVisibility(View.VISIBLE);
            navView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            navView.setColorFilter(ContextCompat.getColor(getContext(),R.color.white));
            if (context instanceof NotifyScreen)
                ((NotifyScreen) context).getFloatingActionButton().setVisibility(View.GONE);

            navView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Back navigation only happens when the host is a NotifyScreen.
                    if (context instanceof NotifyScreen) {
                        getActivity().onBackPressed();
                    }
                }
            });
        } else {
            navView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before the token check below enables or disables them.
        intiActivity(view);
        Log.e("app", MyApplication.getInstance().getDeviceId(getActivity()));
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.license_screen));
        // Key generation runs on its own thread so the UI is not blocked. keys stays null until it
        // finishes, and HandleXMLData's post-step treats a null array as not ready yet.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                kg = new KeyGeneration();
                keys = kg.Keygen();
            }
        });
        t.start();
        // A saved push registration ID hides the register layout and enables the QR image, the
        // no-QR link and the gallery link. Otherwise those controls stay disabled and a grey QR
        // image is shown.
        String regID1 = authPushUtil.getRegisterID(context);
        if (regID1 != null && regID1.length() > 0) {
            regstrlayout.setVisibility(View.GONE);
            qrImg.setImageResource(R.drawable.qr3);
            qrImg.setEnabled(true);
            noQrCde.setEnabled(true);
            uploadfromgallery.setEnabled(true);
        } else {
            qrImg.setImageResource(R.drawable.qr3gray);
            qrImg.setEnabled(false);
            noQrCde.setEnabled(false);
            uploadfromgallery.setEnabled(false);
        }
    }

    /**
     * Assigns the static field, so the listener applies across instances.
     */
    public void addListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Register button, which requires a network. If Firebase already has a token, it is
            // saved and the scan controls are enabled at once. Otherwise a non-cancelable progress
            // dialog is shown and the token is checked again 20 seconds later.
            case R.id.but_regd:
                if (IPlogic.isNetworkAvailable(context)) {
                    regId = FirebaseInstanceId.getInstance().getToken();
                    if (regId == null) {
                        if (progressDialog != null) {
                            progressDialog.setTitle("Please wait...");
                            progressDialog.setMessage("loading...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                        // check again for the token later and report the result through the receiver
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent("fcm");
                                if (FirebaseInstanceId.getInstance().getToken() == null)
                                    i.putExtra("fcmkey", "no");
                                else i.putExtra("fcmkey", "yes");
                                if (getActivity() != null)
                                    getActivity().sendBroadcast(i);
                            }
                        }, 20000);
                    } else {
                        // Same unlock steps as in onActivityCreated and broadcastReceiver, applied
                        // right after the token is saved.
                        Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
                        authPushUtil.saveRegisterID(context, regId);
                        regstrlayout.setVisibility(View.GONE);
                        qrImg.setImageResource(R.drawable.qr3);
                        qrImg.setEnabled(true);
                        noQrCde.setEnabled(true);
                        uploadfromgallery.setEnabled(true);
                    }
                } else {
                    Toast.makeText(context, R.string.nointernet, Toast.LENGTH_SHORT).show();
                }
                break;
            // openCamera records which action asked for permission, so onRequestPermissionsResult
            // can resume the right one.
            case R.id.qrImg:
                openCamera = true;
                // The scanner opens right away only when checkPermission returns true.
                if (new CheckPermissionCamera(context, getActivity(), 121, LicenseFragment.this).checkPermission()) {
                    openScannerLogic();
                }
                break;

            case R.id.noqrCode:
                // Hands off to the host for the path without a QR code; nothing happens if no
                // listener was added.
                if (mListener != null)
                    mListener.onFragmentInteraction(currentObject, "noQRCode");
                break;
            case R.id.tv_uploadfromgallery: {
                openCamera = false;
                if (new CheckPermissionCameraStorage(context, getActivity(), 121, LicenseFragment.this).checkPermission()) {
                    // Opens the media-store image picker. The result comes back through
                    // onActivityResult under UpdateSeedFragment.RESULT_LOAD_IMG.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, UpdateSeedFragment.RESULT_LOAD_IMG);
                }
            }
            break;
        }
    }

    /**
     * Starts the scanner activity for a result under ZBAR_SCANNER_REQUEST when the device has a
     * camera; otherwise it shows a toast.
     */
    private void openScannerLogic() {
        if (authPushUtil.isCameraAvailable(context)) {
            startActivityForResult(new Intent(context, SimpleScannerActivityZxing.class), ZBAR_SCANNER_REQUEST);
        } else {
            Toast.makeText(context, "Camera not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a camera scan and false for a gallery pick; read after a permission grant.
     */
    boolean openCamera = false;

    /**
     * Routes both QR sources into HandleXMLData. The scanner returns the text in the SCAN_RESULT
     * extra. A gallery pick returns a content URI, which is resolved to a file path and decoded by
     * readQRImage. A canceled result does nothing, while any other non-OK code or exception shows
     * the try-later alert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == ZBAR_SCANNER_REQUEST) {
                    String resp = data.getStringExtra("SCAN_RESULT");
                    // Non-empty scan text starts parsing; otherwise the try-later alert is shown.
                    if (!resp.isEmpty() && resp != null) {
                        String qrText = data.getStringExtra("SCAN_RESULT");
                        try {
                            new HandleXMLData().execute(qrText);
                        } catch (Exception e) {
                            authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                        }
                    } else {
                        authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                    }
                } else if (requestCode == UpdateSeedFragment.RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK) {
                    if (resultCode == Activity.RESULT_OK && requestCode == UpdateSeedFragment.RESULT_LOAD_IMG) {
                        if (data != null) {
                            if (data.getData() != null) {
                                Uri selectedImage = data.getData();
                                String[] filePath = {MediaStore.Images.Media.DATA};
                                // Queries the media store for the DATA column, the file path of
                                // the picked image. The cursor is closed in finally even if
                                // reading it fails.
                                Cursor c = context.getContentResolver().query(selectedImage, filePath, null, null, null);
                                String picturePath;
                                try {
                                    c.moveToFirst();
                                    int columnIndex = c.getColumnIndex(filePath[0]);
                                    picturePath = c.getString(columnIndex);
                                } finally {
                                    c.close();
                                }
                                // Without a file path nothing can be decoded, so the user is told
                                // to try later.
                                if (picturePath != null) {
                                    String qrText = MyApplication.getInstance().readQRImage(context, picturePath);
                                    try {
                                        // readQRImage returning null means the image held no
                                        // readable QR code.
                                        if (qrText != null) {
                                            new HandleXMLData().execute(qrText);
                                        } else {
                                            Toast.makeText(context, "No QR-Code Found!", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                                    }
                                } else {
                                    authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                                }
                            }
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // cancelled by the user, nothing to do
            } else {
                // Any result code other than OK or CANCELED is treated as a failure.
                authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
            }
        } catch (Exception e) {
            // Covers exceptions thrown anywhere above, including from the cursor or the extras, by
            // showing the same try-later alert.
            if (MyConstant.isPrintException)
                e.printStackTrace();
            authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
        }
    }

    private class GetRegisterID extends AsyncTask<Void, Void, String> {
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
            try {
                regId = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                regId = "";
            }
            return regId;
        }

        @Override
        protected void onPostExecute(String registerId) {
            progressDialog.dismiss();
            if (registerId != null && registerId.length() > 0) {
                authPushUtil.saveRegisterID(context, registerId);
                regstrlayout.setVisibility(View.GONE);
                qrImg.setImageResource(R.drawable.qr3);
                qrImg.setEnabled(true);
                noQrCde.setEnabled(true);
                Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Push server is busy right now.Make sure you enabled Internet and try registering again after some time.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses the QR text as XML off the main thread, saves the result as the shared xml data model
     * and reports through ipDetail. onPostExecute then decides whether to start the clock sync
     * that leads to activation.
     */
    private class HandleXMLData extends AsyncTask<String, Void, ArrayList<String>> {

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
        protected ArrayList<String> doInBackground(String... xml) {
            // A fresh list for each scan, so markers from an earlier attempt do not carry into
            // this one.
            ipDetail = new ArrayList<String>();
            String xmlResponse;
            try {
                xmlResponse = xml[0];/*Getting QR String*/
                Document doc = authPushUtil.getDomElement(xmlResponse);
                NodeList nl = doc.getElementsByTagName("data");
                // Tag names are read by position from the xmlData string array; indices 0 to 2, 5
                // and 6 to 14 are used here.
                String[] xmlStr = getResources().getStringArray(R.array.xmlData);

                // Every data element overwrites the same fields, so with several elements only the
                // last one's values reach the model.
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = null;
                    e = (Element) nl.item(i);
                    licenseKey = authPushUtil.getValue(e, xmlStr[0]);
                    ipAddress = authPushUtil.getValue(e, xmlStr[1]);
                    portText1 = authPushUtil.getValue(e, xmlStr[2]);
                    secureFlag = authPushUtil.getValue(e, xmlStr[5]);
                    // A non-numeric flag leaves secureType at its previous value, and the
                    // exception is only printed.
                    try {
                        if (secureFlag != null) {
                            if (secureFlag instanceof String) {
                                secureType = Integer.valueOf(secureFlag);
                            }
                        }
                    } catch (Exception exception) {
                        if (MyConstant.isPrintException)
                            exception.printStackTrace();
                    }
                    // When a record is already stored, a non-empty Email element supplies the name
                    // and application. For a value a.b.c, the text before the last dot (a.b)
                    // becomes the name and c the application; a value without a dot changes
                    // nothing. Without an Email element, the usual tags are read.
                    if (DatabaseHandler.getInstance(context).getRecord() != null) {
                        String emailData = null;
                        try {
                            emailData = authPushUtil.getValue(e, "Email");
                        } catch (Exception exception) {
                            if (MyConstant.isPrintException)
                                exception.printStackTrace();
                        }
                        if (emailData != null && !emailData.isEmpty()) {
                            int index1 = emailData.lastIndexOf(".");
                            if (index1 != -1) {
                                name = emailData.substring(0, index1);
                                appName = emailData.substring(index1 + 1, emailData.length());
                                orgName = "Example Org";
                            }
                        } else {
                            name = authPushUtil.getValue(e, xmlStr[6]);
                            // Cuts at the last underscore: user_01 becomes user, and a_b_c becomes
                            // a_b.
                            if (name.contains("_")) {
                                int index = name.lastIndexOf("_");
                                name = name.substring(0, index);
                            }
                            appName = authPushUtil.getValue(e, xmlStr[7]);
                            orgName = authPushUtil.getValue(e, xmlStr[8]);
                        }
                    } else {
                        name = authPushUtil.getValue(e, xmlStr[6]);
                        if (name.contains("_")) {
                            int index = name.lastIndexOf("_");
                            name = name.substring(0, index);
                        }
                        appName = authPushUtil.getValue(e, xmlStr[7]);
                        orgName = authPushUtil.getValue(e, xmlStr[8]);
                    }
                    seed = authPushUtil.getValue(e, xmlStr[9]);
                    counter = authPushUtil.getValue(e, xmlStr[10]);
                    li = authPushUtil.getValue(e, xmlStr[11]);
                    appId = authPushUtil.getValue(e, xmlStr[12]);
                    pi = authPushUtil.getValue(e, xmlStr[13]);
                    domainName = authPushUtil.getValue(e, xmlStr[14]);
                }
                // The model is built once after the loop from the fields. A missing domain becomes
                // the empty string.
                Credentials datamodel = new Credentials();
                datamodel.setLicenseKey(licenseKey);
                datamodel.setIpAddress(ipAddress);
                datamodel.setPort(portText1);
                datamodel.setSecureFlag(secureFlag);
                datamodel.setUserxml(name);
                datamodel.setApplication(appName);
                datamodel.setOrganisation(orgName);
                datamodel.setSeed(seed);
                datamodel.setC(counter);
                datamodel.setLi(li);
                datamodel.setAppId(appId);
                datamodel.setPi(pi);
                if (domainName != null) {
                    datamodel.setDomainName(domainName);
                } else {
                    datamodel.setDomainName("");
                }
                // Saved in AuthPushUtil so that callServer and finalWork can read it back through
                // getXmlDataModel.
                authPushUtil.savexmlDataModel(datamodel);

                Gson mGson = new Gson();
                String json = mGson.toJson(datamodel, Credentials.class);
                // The JSON copy sits at index 0. On a parse failure, the catch below puts the
                // exception marker there instead, and onPostExecute reports that as an invalid QR
                // code.
                ipDetail.add(0, json);

            } catch (Exception e) {
                // Only the exception message is logged; the marker carries the failure forward.
                ErrorLogger.logInfo(TAG, "background", e.getMessage());
                ipDetail.add(0, "exception");
            }
            return ipDetail;
        }

        /**
         * Checks, in order: network, generated keys, saved push token, parse result. Any failure
         * dismisses the dialog and stops. Only when all pass is ClockSyncTask started, and the
         * dialog stays up until callServer or finalWork ends the flow.
         */
        @Override
        protected void onPostExecute(ArrayList<String> finalStringData) {
            if (IPlogic.isNetworkAvailable(context)) {
                // A null keys array means generation has not finished yet. An ERROR GENERATING
                // value in slot 0 triggers a fresh Keygen on this thread before the user is asked
                // to retry.
                if (keys == null || keys[0].equalsIgnoreCase("ERROR GENERATING")) {
                    if (keys != null)
                        keys = kg.Keygen();
                    Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else {
                    // If no token was saved yet, the current Firebase token is stored now and the
                    // user is asked to retry, so a later attempt can pass this check.
                    if (AuthPushUtil.getInstance().getRegisterID(context).isEmpty()) {
                        AuthPushUtil.getInstance().saveRegisterID(context, FirebaseInstanceId.getInstance().getToken());
                        Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    } else {
                        if ((ipDetail != null) && (ipDetail.size() > 0) && (ipDetail.get(0).equalsIgnoreCase("exception"))) {
                            progressDialog.dismiss();
                            Toast.makeText(context, "Invalid QR-Code!", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            ClockSyncTask fetchClock = new ClockSyncTask();
                            fetchClock.execute();
                        }
                    }
                }
            } else {
                // Without a network nothing is sent; the parsed model stays saved in AuthPushUtil.
                progressDialog.dismiss();
                Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the main thread after the clock offset is stored. If the parsed model has a license
     * key, the method compares it with stored credentials, validates key, host and port, and posts
     * the activation request in a nested task before finalWork. With no license key, it builds the
     * credential locally and inserts it only when a record already exists and no conflict is
     * found.
     */
    private void callServer() {
        try {
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
            final Credentials data = authPushUtil.getXmlDataModel();
            if (data.getLicenseKey() != null && !data.getLicenseKey().isEmpty()) {

                ArrayList<Credentials> userList = dbHandler.getAllCred();
                boolean flagDomain = false, flagAuth = false;
                int index = -1;
                if (userList != null) {
                    // The first matching stored credential decides, compared case-insensitively.
                    // Same domain, user and app ID, or same domain with a different user, is a
                    // domain conflict. Otherwise, the same li and license key means the license is
                    // already in use, and its index is kept for the message.
                    for (int i = 0; i < userList.size(); i++) {
                        Credentials obj_xmlDataModel = userList.get(i);
                        if (obj_xmlDataModel.getDomainName().equalsIgnoreCase(data.getDomainName()) && obj_xmlDataModel.getUserxml().equalsIgnoreCase(data.getUserxml()) && obj_xmlDataModel.getAppId().equalsIgnoreCase(data.getAppId())) {
                            flagDomain = true;
                            break;
                        }else if (obj_xmlDataModel.getDomainName().equalsIgnoreCase(data.getDomainName()) && ! obj_xmlDataModel.getUserxml().equalsIgnoreCase(data.getUserxml())) {
                            flagDomain = true;
                            break;
                        }else if (obj_xmlDataModel.getLi().equalsIgnoreCase(data.getLi()) && obj_xmlDataModel.getLicenseKey().equalsIgnoreCase(data.getLicenseKey())) {
                            flagAuth = true;
                            index = i;
                            break;
                        }
                    }
                }
                // These branches only warn. The flags also stop the activation request below from
                // being sent.
                if (flagDomain) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Not authorised to scan this code!", Toast.LENGTH_SHORT).show();
                }
                if (flagAuth) {
                    progressDialog.dismiss();
                    if (index != -1) {
                        Credentials obj_xmlDataModel = userList.get(index);
                        // Names the user and application already holding this license.
                        StringBuilder stringBuilder = new StringBuilder("This license is already used for user ");
                        stringBuilder.append(obj_xmlDataModel.getUsrName());
                        stringBuilder.append(" in application ");
                        stringBuilder.append(obj_xmlDataModel.getApplication());
                        stringBuilder.append(".");
                        MyApplication.getInstance().showAlert(context, stringBuilder.toString());
                    }

                }

                // License key, host and port are checked in that order. Failures for host or port
                // put a marker at index 0 and let finalWork show the matching alert.
                if (authPushUtil.validateLicenKey(licenseKey)) {
                    boolean ipMatched = authPushUtil.validateIP(ipAddress),
                            ip1Matched = false;
                    // The host passes if it is either a valid domain or a valid IP address.
                    if (authPushUtil.validateDomain(ipAddress) || ipMatched) {
                        ip1Matched = true;
                    }
                    boolean portMatched = authPushUtil.validatePort(portText1);
                    if (ip1Matched == false) {
                        // Inserting at index 0 shifts the parsed JSON to index 1, so finalWork
                        // sees the marker first.
                        ipDetail.add(0, "inCorrectAuthIP");
                        finalWork();
                    } else if (portMatched == false) {
                        ipDetail.add(0, "inCorrectAuthPort");
                        finalWork();
                    } else if (!flagDomain && !flagAuth) {
                        RemoteDao remoteDao = RemoteDao.getInstance();
                        // A one-element array, so the anonymous task can write the response back
                        // into a final variable.
                        final String[] nowResponse = {""};
                        // The private key from keys[1] is the only body parameter. Device ID,
                        // activation code and push token travel in the query string.
                        final JSONObject postParams = new JSONObject().put("privateKey", keys[1]);
                        String url1 = "";
                        // The URL scheme follows secureType: 0 builds an http URL and 1 an https
                        // one; the path and query are the same in both.
                        if (secureType == 0) {
                            url1 = "http://" + ipAddress + ":" + portText1 + "/mfid/requestSession_activatePushToken.action" + "?imei=" +
                                    MyApplication.getInstance().getDeviceId(getActivity()) + "&acti_code=" + licenseKey + "&device_token=" + authPushUtil.getRegisterID(context) + "&mobile_type=" + "androidGCM" + "&deviceId=" + MyApplication.getInstance().getDeviceId(getActivity());
                        } else if (secureType == 1) {
                            url1 = "https://" + ipAddress + ":" + portText1 + "/mfid/requestSession_activatePushToken.action" + "?imei=" +
                                    MyApplication.getInstance().getDeviceId(getActivity()) + "&acti_code=" + licenseKey + "&device_token=" + authPushUtil.getRegisterID(context) + "&mobile_type=" + "androidGCM" + "&deviceId=" + MyApplication.getInstance().getDeviceId(getActivity());
                        }
                        final String activationUrl = url1;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The request helper matches the URL scheme: HTTPS for secureType
                                // 1, plain HTTP otherwise.
                                if (secureType == 1) {
                                    nowResponse[0] = RemoteDao.getInstance().postDataFromHttps(context, activationUrl, postParams);
                                } else {
                                    nowResponse[0] = RemoteDao.getInstance().postDataFromHttp(context, activationUrl, postParams);
                                }
                                // Responses of one character or less are dropped. Otherwise the
                                // HTML-unescaped text is inserted at index 1, ahead of the parsed
                                // JSON, for finalWork to parse.
                                if (nowResponse[0] != null && nowResponse[0].length() > 1) {
                                    nowResponse[0] = StringEscapeUtils.unescapeHtml(nowResponse[0]);

                                    ipDetail.add(1, nowResponse[0]);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // finalWork runs on the main thread after the request, whether or
                                // not a response was added.
                                finalWork();
                            }
                        }.execute();
                    }
                } else {
                    // Handled here directly: the dialog closes and a retry toast is shown, and
                    // finalWork is not called for this case.
                    ipDetail.add("inCorrectLicKey");
                    progressDialog.dismiss();
                    Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                }
            } else {
                // No license key: the credential is completed from the parsed model and the stored
                // clock offset. Password and public key are left null, since no server reply
                // supplies them in this branch.
                data.setUsrName(name);
                data.setDevice(MyApplication.getInstance().getDeviceId(context));
                data.setPassWd(null);
                data.setPublicKey(null);
                data.setAppIp(authPushUtil.getXmlDataModel().getIpAddress());/* AppIP=qrcode IP*/
                data.setAppPort(authPushUtil.getXmlDataModel().getPort());
                data.setPushIp("");
                data.setPushPort("");
                // secureType comes from the latest parsed flag, or its earlier value if parsing
                // failed.
                data.setSecureFlag(secureType);
                data.setSeed(authPushUtil.getXmlDataModel().getSeed());
                // An empty counter string becomes 0. A non-numeric one throws and ends in the
                // retry toast from the outer catch.
                if (!authPushUtil.getXmlDataModel().getC().isEmpty())
                    data.setCounter(Integer.valueOf(authPushUtil.getXmlDataModel().getC()));
                else data.setCounter(0);

                data.setNtpoffset(AuthPushUtil.getNTPOffset(context));
                // Insertion here requires an existing record; with an empty database the code is
                // refused as not authorised.
                Credentials dataModal = dbHandler.getRecord();
                if (dataModal != null) {
                    boolean flag = false;
                    ArrayList<Credentials> userList = dbHandler.getAllCred();
                    if (userList != null) {
                        try {
                            for (int i = 0; i < userList.size(); i++) {
                                Credentials obj_xmlDataModel = userList.get(i);
                                // By operator precedence this reads as (same domain, user and app
                                // ID) or (same domain and different user), the same conflict test
                                // used above.
                                if ((obj_xmlDataModel.getDomainName().equalsIgnoreCase(data.getDomainName()) && obj_xmlDataModel.getUserxml().equalsIgnoreCase(data.getUserxml()) && obj_xmlDataModel.getAppId().equalsIgnoreCase(data.getAppId())) || (obj_xmlDataModel.getDomainName().equalsIgnoreCase(data.getDomainName())) && (!obj_xmlDataModel.getUserxml().equalsIgnoreCase(data.getUserxml()))) {
                                    flag = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            if (MyConstant.isPrintException)
                                e.printStackTrace();
                        }
                    }
                    if (!flag) {
                        boolean savestatus = dbHandler.insertRecord(context, data);
                        if (savestatus) {
                            // Refreshes the associated users after a successful insert.
                            MyApplication.getInstance().getAssociatedUsers(context, null);
                            Toast.makeText(context, getString(R.string.token_activated_successfully), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "QR code already existed!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Not authorised to scan this code!", Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        } catch (Exception e) {
            // Any failure here, including a null model or a bad counter, dismisses the dialog and
            // asks for a retry.
            if (MyConstant.isPrintException)
                e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns ipDetail into the outcome. A marker at index 0 selects an alert. Otherwise index 1
     * must be the server reply, which validationCheck screens before its User, Password, Status
     * and Device fields are read. On a Success status, the model is completed, stored with the
     * generated public key and clock offset, and the host is told to move to the notify screen.
     */
    private void finalWork() {
        try {
            if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthIP") || ipDetail.get(0).equalsIgnoreCase("inCorrectAuthPort") ||
                    ipDetail.get(0).equalsIgnoreCase("inCorrectLicKey") || ipDetail.get(0).equalsIgnoreCase("exception")) {
                // Host errors show errorDomain, port errors errorPort, a bad key the generic
                // error, and anything else, such as exception, the invalid-QR message.
                if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthIP") || ipDetail.get(0).equalsIgnoreCase("inCorrectXmppIP")) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.errorDomain));
                    progressDialog.dismiss();

                } else if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthPort") || ipDetail.get(0).equalsIgnoreCase("inCorrectXmppPort")) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.errorPort));
                    progressDialog.dismiss();
                } else if (ipDetail.get(0).equalsIgnoreCase("inCorrectLicKey")) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.error));
                    progressDialog.dismiss();
                } else {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.inValideQR));
                    progressDialog.dismiss();
                }
            } else {
                try {
                    // If no response was added, get(1) throws and the outer catch shows the retry
                    // toast.
                    if (!validationCheck(ipDetail.get(1))) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        return;
                    }
                    JSONObject jsonObj = new JSONObject(ipDetail.get(1));
                    // getString throws JSONException for a missing key, and the inner catch turns
                    // that into the retry toast.
                    String newUser = jsonObj.getString("User").trim();
                    String passwd = jsonObj.getString("Password").trim();
                    String status = jsonObj.getString("Status").trim();
                    String newDevice = jsonObj.getString("Device").trim();
                    // Status is matched as a substring, so any text containing Success counts.
                    if (status.contains("Success")) {
                        try {
                            Credentials data = authPushUtil.getXmlDataModel();
                            data.setUsrName(newUser);
                            data.setDevice(newDevice);
                            data.setPassWd(passwd);
                            // Slot 0 of the generated keys becomes the stored public key.
                            data.setPublicKey(keys[0]);
                            data.setAppIp(authPushUtil.getXmlDataModel().getIpAddress());/* AppIP=qrcode IP*/
                            data.setAppPort(authPushUtil.getXmlDataModel().getPort());
                            data.setPushIp("");
                            data.setPushPort("");
                            data.setSecureFlag(secureType);
                            data.setSeed(authPushUtil.getXmlDataModel().getSeed());
                            if (!authPushUtil.getXmlDataModel().getC().isEmpty())
                                data.setCounter(Integer.valueOf(authPushUtil.getXmlDataModel().getC()));
                            else data.setCounter(0);

                            // Uses the offset written by ClockSyncTask just before callServer ran.
                            data.setNtpoffset(AuthPushUtil.getNTPOffset(context));
                            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);

                            boolean flag = dbHandler.insertRecord(context, data);
                            if (flag) {
                                Toast.makeText(context, getString(R.string.token_activated_successfully), Toast.LENGTH_SHORT).show();
                                MyApplication.getInstance().getAssociatedUsers(context, null);
                                ArrayList<Credentials> userData = dbHandler.getAllCred();
                                // With exactly one stored credential afterwards, the app
                                // background flag is cleared. With two or more, onBackPressed is
                                // called on the host.
                                if (userData.size() == 1) {
                                    MyConstant.APP_BACKGROUND = false;
                                } else if (userData.size() >= 2) {
                                    getActivity().onBackPressed();
                                }
                            }
                            // IPlogic.ipMethod runs after every Success status, whether or not the
                            // insert returned true.
                            IPlogic logic = new IPlogic(getActivity().getApplicationContext());
                            logic.ipMethod(null);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // The host is told to show the notify screen, again only when a
                            // listener was added.
                            if (mListener != null)
                                mListener.onFragmentInteraction(currentObject, "notifyScreen");
                        } catch (Exception e) {
                            ErrorLogger.logInfo(TAG, "inside encryption test Exception", e.toString());
                            Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    } else {
                        try {
                            // The server's own status text is shown as the message.
                            Toast.makeText(context, status, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            if (MyConstant.isPrintException)
                                e.printStackTrace();

                        }
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    if (MyConstant.isPrintException)
                        e.printStackTrace();
                    Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }

        } catch (Exception e) {
            Toast.makeText(context, "Please try again.There is some problem while connecting to server.", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    /**
     * Maps known server texts to user messages and returns true only when no failure text matches
     * and the reply contains Success. Order matters: a reply containing both a failure text and
     * Success is rejected. Most checks are substring matches, but the busy and Default texts must
     * equal the whole reply, ignoring case.
     */
    private boolean validationCheck(String responseStatus) {
        if (responseStatus.contains("Activation key field is empty.Please provide data to Activation key field") ||
                responseStatus.contains("Activation key field is invalid.") ||
                responseStatus.contains("Mobile type field is empty.Please provide data to Activation key field") ||
                responseStatus.contains("device id is empty") ||
                responseStatus.contains("User is not associated to license key") ||
                responseStatus.contains("Failed to Connect")) {
            Toast.makeText(context, getString(R.string.failed_activation), Toast.LENGTH_SHORT).show();
            return false;
        } else if (responseStatus.contains("User is locked")) {
            Toast.makeText(context, getString(R.string.locked_user), Toast.LENGTH_SHORT).show();
            return false;
        } else if (responseStatus.contains("Token is locked")) {
            Toast.makeText(context, getString(R.string.locked_token), Toast.LENGTH_SHORT).show();
            return false;
        } else if (responseStatus.contains("Activation not completed.Try again later!") || responseStatus.equalsIgnoreCase("Server is busy.Try again later!") || responseStatus.equalsIgnoreCase("Default")) {
            Toast.makeText(context, getString(R.string.activation_not_completed), Toast.LENGTH_SHORT).show();
            return false;
        } else if (responseStatus.contains("License key is already used.")) {
            Toast.makeText(context, "License key is already used.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (responseStatus.contains("Success")) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the network time through RemoteDao.getGoogleDate and stores the phone-minus-network
     * offset in whole seconds before callServer runs. Any fetch failure becomes the Exception
     * marker.
     */
    private class ClockSyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String ntpTime = "Exception";
            try {
                ntpTime = RemoteDao.getInstance().getGoogleDate(context);
            } catch (Exception exception) {
                ntpTime = "Exception";
            }
            return ntpTime;
        }

        @Override
        protected void onPostExecute(String ntpTime) {
            try {
                // A reply containing Exception or Bad Request ends the flow with the time-server
                // message.
                if (ntpTime.contains("Exception") || ntpTime.contains("Bad Request")) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();
                } else {
                    // Both times are cut to whole seconds before subtracting. Phone 1000500 ms and
                    // network 1000000 ms give 1000 − 1000 = 0. Phone 1003000 ms gives 1003 − 1000
                    // = 3, so the phone is 3 s ahead. A non-numeric reply makes parseLong throw
                    // into the catch below.
                    long phoneTime = System.currentTimeMillis() / 1000;
                    long convertNtpTime = Long.parseLong(ntpTime) / 1000;
                    long ntpOffset = phoneTime - convertNtpTime;
                    AuthPushUtil.setNTPOffset(context, ntpOffset);
                    callServer();
                }
            } catch (Exception e) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (MyConstant.isPrintException)
                    e.printStackTrace();
                Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the fcm broadcast from the delayed token check. It acts only while the progress
     * dialog is showing. A yes value saves the token and unlocks scanning; any other value shows
     * the busy message.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (intent.hasExtra("fcmkey")) {
                    if (!intent.getStringExtra("fcmkey").equalsIgnoreCase("yes")) {
                        Toast.makeText(context, "Push server is busy right now.Make sure you enabled Internet and try registering again after some time.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
                        authPushUtil.saveRegisterID(context, FirebaseInstanceId.getInstance().getToken());
                        regstrlayout.setVisibility(View.GONE);
                        qrImg.setImageResource(R.drawable.qr3);
                        qrImg.setEnabled(true);
                        noQrCde.setEnabled(true);
                        uploadfromgallery.setEnabled(true);
                    }
                }
            }
        }

    };

    /**
     * On API levels up to Gingerbread, a fixed key and value are put in the bundle before the
     * superclass saves state. On later levels the superclass method is not called here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Resumes the action that asked for permission, but only when every requested
            // permission was granted. That is the scanner for a camera request, or a repeated
            // gallery click for a gallery request.
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allgranted = false;
                        }
                    }
                    if (allgranted) {
                        if (openCamera) {
                            openScannerLogic();
                        }else {
                            // performClick re-enters onClick, which checks the permission again
                            // and then opens the picker.
                            uploadfromgallery.performClick();
                        }
                    }
                }
            }
        }
    }
}
