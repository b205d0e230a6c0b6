/*
 * Activates a one-time-password token from a QR code that is either scanned with the camera or
 * decoded from a gallery image. The user first saves a Firebase push token, which unlocks the scan
 * controls. HandleXMLData parses the QR payload as XML into a Credentials model kept by
 * AuthPushUtil. ClockSyncTask then records the device clock offset and calls callServer, which
 * either stores the record locally or validates the host, port and license key and posts an
 * activation request; finalWork checks the reply and saves the credentials. These steps pass state
 * through shared fields: ipDetail, the key pair in keys, the parsed QR fields, and the static
 * secureType and mListener.
 */
package com.vallelia.authshield.olddbpackage;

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
import com.vallelia.authshield.activity.SimpleScannerActivityZxing;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.fragments.UpdateSeedFragment;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A support Fragment that is also its own click listener. Its background work runs as a chain:
 * HandleXMLData, then ClockSyncTask, then callServer, then optionally an anonymous post task, then
 * finalWork. Each step starts the next from its main-thread callback.
 */
public class LicenseFragmentOld extends Fragment implements View.OnClickListener {

    /**
     * Request code for the scanner activity, matched again in onActivityResult to read the
     * "SCAN_RESULT" extra.
     */
    public static final int ZBAR_SCANNER_REQUEST = 0;
    /**
     * Static, so one listener is shared by every instance. It is set through addListener and
     * cleared in onDetach, so it must be set before the no-QR-code click or a successful
     * activation reaches it.
     */
    static OnFragmentInteractionListener mListener;
    /**
     * Static value parsed from the QR's secure flag; it stays -1 until a flag parses. 0 selects an
     * http activation URL and postDataFromHttp; 1 selects https and postDataFromHttps. Because it
     * is static, a scan whose flag fails to parse keeps the value from the previous scan.
     */
    static int secureType = -1;
    AuthPushUtil authPushUtil;
    Context context;
    /**
     * Raw secure-flag text from the QR. It is stored in the parsed model, while secureType holds
     * its integer form.
     */
    String secureFlag = null;
    TextView ttle, qrStr, gcmTxt, noQrCde;
    ImageView qrImg;
    Button registr;
    RelativeLayout regstrlayout;
    Typeface typeface;
    String licenseKey;
    String ipAddress;
    /**
     * Filled from each <data> element in HandleXMLData; when the XML holds several elements, the
     * last one's values are the ones kept.
     */
    String name, appName, orgName, seed, counter, li, pi;
    ProgressDialog progressDialog;
    TextView uploadfromgallery;
    String TAG = LicenseFragmentOld.class.getSimpleName();
    /**
     * Key pair from KeyGeneration.Keygen. keys[0] is saved as the credential's public key and
     * keys[1] is posted as "privateKey". A keys[0] of "ERROR GENERATING" makes
     * HandleXMLData.onPostExecute regenerate the pair and ask the user to retry.
     */
    String[] keys = null;
    KeyGeneration kg;
    String regId = "";
    String appId = "";
    String portText1;
    /**
     * Result list shared between the tasks. Index 0 first holds the parsed QR as JSON, or the
     * marker "exception". callServer may insert "inCorrectAuthIP" or "inCorrectAuthPort" at index
     * 0, or the server reply at index 1; finalWork reads both positions.
     */
    ArrayList<String> ipDetail;
    /* set Broadcast receiver to check FCM token */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Listens for the "fcm" broadcast that the delayed runnable in onClick sends after its 20
        // second wait.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the progress dialog is still showing, which is the state the
            // registration wait leaves it in; a broadcast arriving at any other time changes
            // nothing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (intent.hasExtra("fcmkey")) {
                    if (intent.getStringExtra("fcmkey").equalsIgnoreCase("yes")) {
                        Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
                        /* save fcmKey to authPush utill class */
                        authPushUtil.saveRegisterID(context, FirebaseInstanceId.getInstance().getToken());
                        /* hide regiter button layout */
                        regstrlayout.setVisibility(View.GONE);
                        // Same unlocking as intiActivity does when a token is already saved: the
                        // colour QR image and the two other scan choices become clickable.
                        qrImg.setImageResource(R.drawable.qr3);
                        qrImg.setEnabled(true);
                        noQrCde.setEnabled(true);
                        uploadfromgallery.setEnabled(true);
                    } else
                        Toast.makeText(context, "Push server is busy right now.Make sure you enabled Internet and try registering again after some time.", Toast.LENGTH_LONG).show();


                }

            }
        }

    };
    /**
     * Records which action asked for permission, so onRequestPermissionsResult can resume the
     * scanner or repeat the gallery click once access is granted.
     */
    boolean openCamera = false;
    /**
     * Passed to the listener as the source object for "noQRCode" and "notifyScreen".
     */
    Object currentObject;

    public LicenseFragmentOld() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_screen, container, false);
        // Fonts are applied to the whole inflated screen before intiActivity looks up and
        // configures its views.
        MyApplication.getInstance().overrideFonts(getActivity(), rootView.findViewById(R.id.license_screen));

        intiActivity(rootView);
        Log.e("app", MyApplication.getInstance().getDeviceId(getActivity()));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Registered here and unregistered in onDetach, so broadcasts are received only while
            // attached. Failures are swallowed and printed only when MyConstant.isPrintException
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
        mListener = null;
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }

    }

    /**
     * Binds the views and click handlers, creates the dialog reused by every task here, and builds
     * a fresh key pair each time the view is created. Scanning stays disabled until a push token
     * has been saved.
     */
    void intiActivity(View rootViw) {
        context = getActivity();
        currentObject = this;
        uploadfromgallery = rootViw.findViewById(R.id.tv_uploadfromgallery);
        uploadfromgallery.setOnClickListener(this);
        ttle = rootViw.findViewById(com.chaos.view.R.id.title);
        qrStr = rootViw.findViewById(R.id.qrString1);
        noQrCde = rootViw.findViewById(R.id.noqrCode);
        qrImg = rootViw.findViewById(R.id.qrImg);
        registr = rootViw.findViewById(R.id.but_regd);
        regstrlayout = rootViw.findViewById(R.id.regLayout);
        gcmTxt = rootViw.findViewById(R.id.gcmText);

        authPushUtil = AuthPushUtil.getInstance();
        progressDialog = new ProgressDialog(context);
        /* Generate public and private key */
        kg = new KeyGeneration();
        // Generated up front so the pair is ready when an activation request is posted or a
        // credential is saved.
        keys = kg.Keygen();
        noQrCde.setOnClickListener(this);

        qrImg.setOnClickListener(this);
        registr.setOnClickListener(this);
        /* check whether fcmKey already registered or not */
        String regID = authPushUtil.getRegisterID(context);
        // A non-empty saved token means registration already happened: the register layout is
        // hidden and the three scan choices are enabled. Otherwise the grey image is shown and all
        // three stay disabled until registration.
        if (regID != null && regID.length() > 0) {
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

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void addListener(OnFragmentInteractionListener mListener) {
        // Assigns the static field, so the listener given to any instance is used by all of them.
        LicenseFragmentOld.mListener = mListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qrImg:
                openCamera = true;
                // The checker receives this fragment and request code 121. When checkPermission
                // returns false, nothing opens here; opening waits for the permission result.
                if (new CheckPermissionCamera(context, getActivity(), 121, this).checkPermission())
                    openScannerLogic();
                break;
            case R.id.noqrCode:
                mListener.onFragmentInteraction(currentObject, "noQRCode");
                break;
            case R.id.but_regd:
                /* Generate FCM key */
                if (IPlogic.isNetworkAvailable(context)) {
                    regId = FirebaseInstanceId.getInstance().getToken();  // GCM or FCM
                    // The token can still be null while Firebase is fetching it. In that case a
                    // non-cancelable dialog is shown and the check is repeated after 20000 ms; the
                    // result goes to broadcastReceiver as "fcmkey" set to "yes" or "no".
                    if (regId == null) {
                        if (progressDialog != null) {
                            progressDialog.setTitle("Please wait...");
                            progressDialog.setMessage("loading...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("fcm");
                                if (FirebaseInstanceId.getInstance().getToken() == null) {
                                    intent.putExtra("fcmkey", "no");
                                } else {
                                    intent.putExtra("fcmkey", "yes");
                                }
                                // The fragment may have detached during the 20 second wait; in
                                // that case no broadcast is sent.
                                if (getActivity() != null)
                                    getActivity().sendBroadcast(intent);

                            }
                        }, 20000);
                    } else {
                        // The token is already available, so it is saved and the scan choices are
                        // unlocked at once, without the wait.
                        Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
                        authPushUtil.saveRegisterID(context, regId);
                        regstrlayout.setVisibility(View.GONE);
                        qrImg.setImageResource(R.drawable.qr3);
                        qrImg.setEnabled(true);
                        noQrCde.setEnabled(true);
                        uploadfromgallery.setEnabled(true);

                    }
                } else
                    Toast.makeText(context, R.string.nointernet, Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_uploadfromgallery:
                openCamera = false;
                // Picking from the gallery goes through the camera-and-storage permission check.
                // The chosen image comes back to onActivityResult under
                // UpdateSeedFragment.RESULT_LOAD_IMG.
                if (new CheckPermissionCameraStorage(context, getActivity(), 121, this).checkPermission()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    /**
                     * We will be redirected to choose pictures application to choose the picture.
                     * Once we select it, control will be redirected to our below method "onActivityResult"
                     */
                    startActivityForResult(intent, UpdateSeedFragment.RESULT_LOAD_IMG);
                }

                break;
        }
    }

    private void openScannerLogic() {

       /* For facing  QR code of camera */
        if (authPushUtil.isCameraAvailable(context)) {
            startActivityForResult(
                    new Intent(context, SimpleScannerActivityZxing.class),
                    ZBAR_SCANNER_REQUEST);
        } else {
            Toast.makeText(context, "Camera not available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String scanResultData = null;
        // Only RESULT_OK is processed. A cancelled pick or scan is ignored silently, and any other
        // result code shows the try-later alert.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case ZBAR_SCANNER_REQUEST:

                        String contents =
                                data.getStringExtra("SCAN_RESULT");

                        if (!contents.isEmpty() && contents != null) {
                            scanResultData =
                                    data.getStringExtra("SCAN_RESULT");
                            try {
                                // Scanned text goes to HandleXMLData, which parses it on a worker
                                // thread and continues the activation chain.
                                new HandleXMLData().execute(scanResultData);


                            } catch (Exception e) {
                                authPushUtil.showAlert(context, this.context.getResources().getString(R.string.tryLater));
                            }
                        } else {
                            authPushUtil.showAlert(context, this.context.getResources().getString(R.string.tryLater));
                        }
                        break;
                    case UpdateSeedFragment.RESULT_LOAD_IMG:
                        //for picking image from gallery
                        if (resultCode == Activity.RESULT_OK) {
                            if (requestCode == UpdateSeedFragment.RESULT_LOAD_IMG) {
                                // No image was chosen, so the method returns without any message.
                                if (data == null || data.getData() == null) {
                                    break;
                                } else {
                                    //getting the image Uri
                                    Uri imageUri = data.getData();
                                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                    // Asks MediaStore for the image's file path through its DATA
                                    // column. The cursor is closed in the finally block even when
                                    // reading the path throws.
                                    Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
                                    String picturePath;
                                    try {
                                        cursor.moveToFirst();

                                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                        picturePath = cursor.getString(columnIndex);
                                    } finally {
                                        cursor.close();
                                    }
                                    if (picturePath != null) {
                                        // readQRImage decodes a QR from the file. A null result
                                        // means no code was found and shows a toast instead of
                                        // starting parsing.
                                        String resultStr = MyApplication.getInstance().readQRImage(context, picturePath);
                                        try {
                                            if (resultStr != null) {
                                                new HandleXMLData().execute(resultStr);
                                            } else {
                                                Toast.makeText(context, "No QR-Code Found!", Toast.LENGTH_SHORT).show();
                                                break;
                                            }
                                        } catch (Exception e) {
                                            authPushUtil.showAlert(context, this.context.getResources().getString(R.string.tryLater));
                                        }

                                    } else {
                                        authPushUtil.showAlert(context, this.context.getResources().getString(R.string.tryLater));
                                    }

                                }
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                if (MyConstant.isPrintException)
                    e.printStackTrace();
                authPushUtil.showAlert(context, this.context.getResources().getString(R.string.tryLater));
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            authPushUtil.showAlert(context, this.context.getResources().getString(R.string.tryLater));
        }


    }

    /**
     * Has two modes, chosen by whether the parsed model carries a license key. Without one, the
     * record is filled from the QR and stored locally with no network call. With one, the host,
     * port and key are validated and an activation request is posted, with the reply handled in
     * finalWork.
     */
    private void callServer() {
        try {
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            Credentials cred = authPushUtil.getXmlDataModel();
            boolean getRecord = false;
            if (cred.getLicenseKey() != null && !cred.getLicenseKey().isEmpty()) {
                getRecord = true;
            } else {
                // Without a license key the credential is built from the QR alone: no password, no
                // public key, and empty push host and port.
                cred.setUsrName(name);
                cred.setDevice(MyApplication.getInstance().getDeviceId(context));
                cred.setPassWd(null);
                cred.setPublicKey(null);
                cred.setAppIp(authPushUtil.getXmlDataModel().getIpAddress());
                cred.setAppPort(authPushUtil.getXmlDataModel().getPort());
                cred.setPushIp("");
                cred.setPushPort("");
                cred.setSecureFlag(secureType);
                cred.setSeed(authPushUtil.getXmlDataModel().getSeed());
                // getC() text becomes the counter; for example "5" gives 5 and an empty string
                // gives 0. Non-numeric text throws NumberFormatException, which the outer catch
                // turns into the connection-problem toast.
                if (!authPushUtil.getXmlDataModel().getC().isEmpty())
                    cred.setCounter(Integer.valueOf(authPushUtil.getXmlDataModel().getC()));
                else
                    cred.setCounter(0);
                // Reads the offset that ClockSyncTask saved just before calling this method.
                cred.setNtpoffset(AuthPushUtil.getNTPOffset(context));

                // The local insert runs only when getRecord returns a record; when it returns
                // null, this branch only dismisses the dialog.
                if (db.getRecord() != null) {
                    boolean isExists = false;
                    /* Check whether the same user and app is already stored */
                    ArrayList<Credentials> listCredentials = db.getAllCred();
                    if (listCredentials != null) {
                        try {
                            for (int i = 0; i < listCredentials.size(); i++) {
                                Credentials credentials = listCredentials.get(i);
                                String Id = credentials.getUserxml();
                                String appId = credentials.getAppId();
                                // A duplicate means the same user name and appId, each compared
                                // ignoring case. An exception inside the loop is swallowed and
                                // keeps whatever isExists had reached.
                                if (Id.equalsIgnoreCase(cred.getUserxml()) && appId.equalsIgnoreCase(cred.getAppId())) {
                                    isExists = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            if (MyConstant.isPrintException)
                                e.printStackTrace();
                        }
                    }

                    if (!isExists) {
                        // After a successful insert the associated users are refreshed before the
                        // success toast.
                        if (db.insertRecord(context, cred)) {
                            MyApplication.getInstance().getAssociatedUsers(context, null);
                            Toast.makeText(context, getString(R.string.token_activated_successfully), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "QR code already existed!", Toast.LENGTH_SHORT).show();
                    }
                }
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            if (getRecord) {
                ArrayList<Credentials> list = db.getAllCred();
                boolean isExists = false;
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        Credentials credentials = list.get(i);
                        String name = credentials.getLicenseKey();
                        // Duplicates in this mode are matched on license key only, ignoring case.
                        if (name.equalsIgnoreCase(cred.getLicenseKey())) {
                            isExists = true;
                            break;
                        }
                    }
                }
                // Even for a duplicate the validation below still runs and can show its own alert;
                // only the network request is skipped, through the !isExists check.
                if (isExists) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "QR code already existed!", Toast.LENGTH_SHORT).show();
                }

                // Validates the licenseKey field parsed from the XML, not the value on cred,
                // although HandleXMLData set both from the same text.
                if (authPushUtil.validateLicenKey(licenseKey)) {
                    boolean isValidIp = authPushUtil.validateIP(ipAddress);
                    boolean isValidDomain;
                    boolean isValidPort = authPushUtil.validatePort(portText1);

                    isValidDomain = authPushUtil.validateDomain(ipAddress);
                    // The host is accepted when it is either a valid IP or a valid domain. An
                    // error marker inserted at index 0 pushes the parsed JSON to index 1, and
                    // finalWork shows the matching alert.
                    if (!isValidDomain && !isValidIp) {
                        ipDetail.add(0, "inCorrectAuthIP");
                        finalWork();
                    } else if (!isValidPort) {
                        ipDetail.add(0, "inCorrectAuthPort");
                        finalWork();
                    } else {
                        if (!isExists) {

                            RemoteDao.getInstance();
                            final String[] response = {""};
                            // The private half of the key pair is the only body field; the
                            // activation data travels in the URL query.
                            final JSONObject postParams = new JSONObject().put("privateKey", keys[1]);
                            String domainName = "";
                            // The scheme follows secureType. The query carries the device id twice
                            // (as imei and deviceId), the license key, the saved push token and a
                            // fixed mobile type.
                            if (secureType == 0) {
                                domainName = "http://" + ipAddress + ":" + portText1 + "/mfid/requestSession_activatePushToken.action?imei=" + MyApplication.getInstance().getDeviceId(getActivity()) + "&acti_code=" + this.licenseKey + "&device_token=" + authPushUtil.getRegisterID(context) + "&mobile_type=androidGCM&deviceId=" + MyApplication.getInstance().getDeviceId(getActivity());
                            } else if (secureType == 1) {
                                domainName = "https://" + ipAddress + ":" + portText1 + "/mfid/requestSession_activatePushToken.action?imei=" + MyApplication.getInstance().getDeviceId(getActivity()) + "&acti_code=" + this.licenseKey + "&device_token=" + authPushUtil.getRegisterID(context) + "&mobile_type=androidGCM&deviceId=" + MyApplication.getInstance().getDeviceId(getActivity());
                            }

                            final String activationUrl = domainName;
                            // The request runs off the main thread. response is a one-element
                            // array so the anonymous class can write to it.
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    if (secureType == 1) {
                                        response[0] = RemoteDao.getInstance().postDataFromHttps(context, activationUrl, postParams);
                                    } else {
                                        response[0] = RemoteDao.getInstance().postDataFromHttp(context, activationUrl, postParams);
                                    }
                                    // Only a reply longer than one character is kept. After HTML
                                    // entities are unescaped it is inserted at index 1, ahead of
                                    // the parsed QR JSON, which is the position finalWork reads.
                                    if (response[0] != null && response[0].length() > 1) {
                                        response[0] = StringEscapeUtils.unescapeHtml(response[0]);
                                        ipDetail.add(1, response[0]);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Runs on the main thread, so finalWork can show toasts and
                                    // dismiss the dialog.
                                    finalWork();
                                }
                            }.execute();
                        }
                    }
                } else {
                    // The key failed validation. The marker is only appended and finalWork is not
                    // called, so the user sees just this toast.
                    ipDetail.add("inCorrectLicKey");
                    progressDialog.dismiss();
                    Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                }

            }
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Dispatches on the marker at index 0. The IP, port, key and "exception" markers each map to
     * an alert. Otherwise index 1 is treated as the server's JSON reply, checked and, on success,
     * saved as a credential.
     */
    private void finalWork() {
        try {
            if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthIP") || ipDetail.get(0).equalsIgnoreCase("inCorrectAuthPort") || ipDetail.get(0).equalsIgnoreCase("inCorrectLicKey") || ipDetail.get(0).equalsIgnoreCase("exception")) {

                if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthIP") || ipDetail.get(0).equalsIgnoreCase("inCorrectXmppIP")) {
                    authPushUtil.showAlert(context, this.context.getResources().getString(R.string.errorDomain));
                    progressDialog.dismiss();
                } else if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthPort") || ipDetail.get(0).equalsIgnoreCase("inCorrectXmppPort")) {
                    authPushUtil.showAlert(context, this.context.getResources().getString(R.string.errorPort));
                    progressDialog.dismiss();
                } else if (ipDetail.get(0).equalsIgnoreCase("inCorrectLicKey")) {
                    authPushUtil.showAlert(context, this.context.getResources().getString(R.string.error));
                    progressDialog.dismiss();
                } else {
                    // The "exception" marker from HandleXMLData ends here with the invalid-QR
                    // alert.
                    authPushUtil.showAlert(context, this.context.getResources().getString(R.string.inValideQR));
                    progressDialog.dismiss();
                }
            } else {

                try {
                    // validationCheck shows its own toast for each known error text, so this
                    // branch only needs to close the dialog and stop.
                    boolean validate = validationCheck(ipDetail.get(1));
                    if (!validate) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        return;
                    }
                    // The reply must contain User, Password, Status and Device. A missing key
                    // throws JSONException, which the catch below turns into the
                    // connection-problem toast.
                    JSONObject result = new JSONObject(ipDetail.get(1));
                    String user_email = result.getString("User").trim();
                    String token_type = result.getString("Password").trim();
                    String status = result.getString("Status").trim();
                    String deviceFromServer = result.getString("Device").trim();

                    // Status is matched with contains, so any status text that includes "Success"
                    // is accepted.
                    if (status.contains("Success")) {
                        try {
                            // The shared parsed model is updated in place with the server's user,
                            // device and password values plus keys[0] as the public key, then
                            // inserted.
                            Credentials cred = authPushUtil.getXmlDataModel();
                            cred.setUsrName(user_email);
                            cred.setDevice(deviceFromServer);
                            cred.setPassWd(token_type);
                            cred.setPublicKey(keys[0]);
                            cred.setAppIp(authPushUtil.getXmlDataModel().getIpAddress());
                            cred.setAppPort(authPushUtil.getXmlDataModel().getPort());
                            cred.setPushIp("");
                            cred.setPushPort("");
                            cred.setSecureFlag(secureType);
                            cred.setSeed(authPushUtil.getXmlDataModel().getSeed());
                            if (!authPushUtil.getXmlDataModel().getC().isEmpty())
                                cred.setCounter(Integer.valueOf(authPushUtil.getXmlDataModel().getC()));
                            else
                                cred.setCounter(0);
                            cred.setNtpoffset(AuthPushUtil.getNTPOffset(context));
                            DatabaseHandler db = DatabaseHandler.getInstance(context);

                            if (db.insertRecord(context, cred)) {
                                Toast.makeText(context, getString(R.string.token_activated_successfully), Toast.LENGTH_SHORT).show();
                                MyApplication.getInstance().getAssociatedUsers(context, null);
                                db.getAllCred();

                            }
                            // Runs IPlogic.ipMethod with a null argument after the save, whether
                            // or not the insert succeeded.
                            IPlogic ipLogic = new IPlogic(getActivity().getApplicationContext());
                            ipLogic.ipMethod(null);
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            // Tells the listener to move to its "notifyScreen" step once the token
                            // is stored.
                            mListener.onFragmentInteraction(currentObject, "notifyScreen");


                        } catch (Exception e) {
                            ErrorLogger.logInfo(TAG, "inside encryption test Exception", e.toString());
                            Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } else {
                        try {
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
            Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }


    /**
     * Tests the known error texts in order, shows the matching toast and returns false; the first
     * match wins. Most tests use contains, but "Server is busy.Try again later!" and "Default"
     * must equal the whole message, ignoring case. Only text containing "Success" returns true;
     * for example "User is locked" gives the locked_user toast and false.
     */
    private boolean validationCheck(String message) {
        if (message.contains("Activation key field is empty.Please provide data to Activation key field") || message.contains("Activation key field is invalid.") || message.contains("Mobile type field is empty.Please provide data to Activation key field") || message.contains("device id is empty") || message.contains("User is not associated to license key")) {
            Toast.makeText(context, getString(R.string.failed_activation), Toast.LENGTH_SHORT).show();
            return false;
        } else if (message.contains("User is locked")) {
            Toast.makeText(context, getString(R.string.locked_user), Toast.LENGTH_SHORT).show();
            return false;
        } else if (message.contains("Token is locked")) {
            Toast.makeText(context, getString(R.string.locked_token), Toast.LENGTH_SHORT).show();
            return false;
        } else if (message.contains("Activation not completed.Try again later!") || message.equalsIgnoreCase("Server is busy.Try again later!") || message.equalsIgnoreCase("Default")) {
            Toast.makeText(context, getString(R.string.activation_not_completed), Toast.LENGTH_SHORT).show();
            return false;
        } else if (message.contains("License key is already used.")) {
            Toast.makeText(context, "License key is already used.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (message.contains("Success")) {
            return true;
        } else
            return false;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is only saved on very old API levels
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
            final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
            outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101 is handled, and every requested permission must be granted before
        // the pending action is resumed.
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0) {
                    boolean permissionsGranted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                        }

                    }

                    if (permissionsGranted) {
                        // Resumes whichever action asked first: the scanner, or a repeated gallery
                        // click that runs its own permission check again.
                        if (openCamera)
                            openScannerLogic();
                        else
                            uploadfromgallery.performClick();
                    }
                }
                break;
        }
    }

    /**
     * Parses the QR text as XML on a worker thread and publishes the result both as the shared
     * AuthPushUtil model and as JSON at ipDetail index 0. onPostExecute then checks the network,
     * key pair and push token before starting ClockSyncTask.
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
        protected ArrayList<String> doInBackground(String... params) {
            // A fresh list for each scan, so markers or replies from an earlier attempt are never
            // read by finalWork.
            ipDetail = new ArrayList<String>();

            try {
                String xml = params[0];

                /* Get reference Document Element with the help of AuthPushUtil class */
                NodeList parentNode = authPushUtil.getDomElement(xml).getElementsByTagName("data");

                // Tag names come from the xmlData string array resource, indexed by position.
                // Indexes 0 to 2 and 5 to 13 are read below, so the array's order must match these
                // uses.
                String[] values = getResources().getStringArray(R.array.xmlData);

                for (int i = 0; i < parentNode.getLength(); i++) {

                    final Element element = (Element) parentNode.item(i);

                    licenseKey = authPushUtil.getValue(element, values[0]);

                    ipAddress = authPushUtil.getValue(element, values[1]);

                    portText1 = authPushUtil.getValue(element, values[2]);
                    secureFlag = authPushUtil.getValue(element, values[5]);
                    try {
                        if (secureFlag != null && (secureFlag instanceof String)) {
                            // A flag that does not parse as an integer is printed and leaves the
                            // static secureType as it was.
                            secureType = Integer.valueOf(secureFlag);
                        }

                    } catch (Exception e) {
                        if (MyConstant.isPrintException)
                            e.printStackTrace();
                    }


                    // When the database already holds a record, a non-empty Email element takes
                    // priority. It is split at its last dot; for example "user.portal" gives name
                    // "user" and appName "portal", and orgName is set to a fixed value. An email
                    // without a dot leaves these fields unchanged.
                    if (DatabaseHandler.getInstance(context).getRecord() != null) {
                        String email = authPushUtil.getValue(element, "Email");
                        if (email != null && !email.isEmpty()) {
                            int lastindex = email.lastIndexOf(".");
                            if (lastindex != -1) {
                                name = email.substring(0, lastindex);
                                appName = email.substring(lastindex + 1, email.length());
                                orgName = "Acme";
                            }
                        } else {
                            name = authPushUtil.getValue(element, values[6]);
                            // The name is cut at its last underscore; for example "ops_team_7"
                            // becomes "ops_team".
                            if (name.contains("_")) {
                                int lastindex = name.lastIndexOf("_");
                                name = name.substring(0, lastindex);
                            }
                            appName = authPushUtil.getValue(element, values[7]);
                            orgName = authPushUtil.getValue(element, values[8]);
                        }

                    } else {
                        name = authPushUtil.getValue(element, values[6]);
                        if (name.contains("_")) {
                            int lastindex = name.lastIndexOf("_");
                            name = name.substring(0, lastindex);
                        }
                        appName = authPushUtil.getValue(element, values[7]);
                        orgName = authPushUtil.getValue(element, values[8]);
                    }

                    seed = authPushUtil.getValue(element, values[9]);
                    counter = authPushUtil.getValue(element, values[10]);
                    li = authPushUtil.getValue(element, values[11]);
                    appId = authPushUtil.getValue(element, values[12]);
                    pi = authPushUtil.getValue(element, values[13]);
                }
                /**
                 * Object type is credentials class
                 * **/
                Credentials login = new Credentials();
                login.setLicenseKey(licenseKey);
                login.setIpAddress(ipAddress);
                login.setPort(portText1);
                login.setSecureFlag(secureFlag);
                login.setUserxml(name);
                login.setApplication(appName);
                login.setOrganisation(orgName);
                login.setSeed(seed);
                login.setC(counter);
                login.setLi(li);
                login.setAppId(appId);
                login.setPi(pi);
                /**
                 * Save the Credentials object
                 * **/
                authPushUtil.savexmlDataModel(login);
                /**
                 * Convert the object into String class and return  as result
                 * **/
                // Create a new instance of Gson
                Gson gson = new Gson();
                // Convert Login object to JSON
                String stringJSON = gson.toJson(login, Credentials.class);
                // Stored at index 0; callServer may later shift it right by inserting markers or
                // the server reply in front of it.
                ipDetail.add(0, stringJSON);
            } catch (Exception e) {
                ErrorLogger.logInfo(TAG, "background", e.getMessage());
                // Any parse failure, including a missing tag, is logged and marked as "exception".
                // onPostExecute turns that marker into the invalid-QR toast.
                ipDetail.add(0, "exception");
            }
            return ipDetail;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Checks run in order: network, then key generation, then the saved push token, then
            // the parse marker. Each failure dismisses the dialog and shows a toast; only when all
            // pass does the clock sync start.
            if (IPlogic.isNetworkAvailable(context)) {
                if (keys[0].equalsIgnoreCase("ERROR GENERATING")) {
                    keys = kg.Keygen();
                    Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                } else if (AuthPushUtil.getInstance().getRegisterID(context).isEmpty()) {
                    AuthPushUtil.getInstance().saveRegisterID(context, FirebaseInstanceId.getInstance().getToken());
                    Toast.makeText(context, "Please try again.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else {
                    if (ipDetail != null && ipDetail.size() > 0 && ipDetail.get(0).equalsIgnoreCase("exception")) {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Invalid QR-Code!", Toast.LENGTH_SHORT).show();
                    } else
                        new ClockSyncTask().execute();

                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches a server time, saves the device's offset from it, and only then calls callServer,
     * which stores that offset in the credential.
     */
    private class ClockSyncTask extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... params) {
            // Starts as "Exception" so that a failed fetch falls into the time-server error branch
            // of onPostExecute.
            String ntpTime = "Exception";
            try {
                ntpTime = RemoteDao.getInstance().getGoogleDate(context);
            } catch (Exception e) {
            }
            return ntpTime;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (!result.contains("Exception") && !result.contains("Bad Request")) {
                    // The offset is in seconds, from device time minus server time, with each side
                    // divided by 1000 first. For example, 1000050000 ms on the device and
                    // 1000000000 ms from the server give 1000050 - 1000000 = 50. A non-numeric
                    // result throws and reaches the catch below.
                    long offset = (System.currentTimeMillis()) / 1000 - (Long.parseLong(result)) / 1000;
                    AuthPushUtil.setNTPOffset(context, offset);
                    callServer();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();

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
     * Fetches the push token on a worker thread, then saves it and unlocks scanning, or shows the
     * busy-server toast when the token is empty. Unlike the other registration paths, it leaves
     * the gallery choice's enabled state unchanged.
     */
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
        protected String doInBackground(Void... voids) {
            try {
                regId = FirebaseInstanceId.getInstance().getToken();  // GCM or FCM
            } catch (Exception e) {
                // A failure is treated as an empty token, so onPostExecute shows the busy-server
                // message.
                regId = "";
            }
            return regId;
        }

        @Override
        protected void onPostExecute(String regId) {
            progressDialog.dismiss();
            if (regId != null && regId.length() > 0) {
                authPushUtil.saveRegisterID(context, regId);
                regstrlayout.setVisibility(View.GONE);
                qrImg.setImageResource(R.drawable.qr3);
                qrImg.setEnabled(true);
                noQrCde.setEnabled(true);
                Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, "Push server is busy right now.Make sure you enabled Internet and try registering again after some time.", Toast.LENGTH_LONG).show();

        }
    }
}
