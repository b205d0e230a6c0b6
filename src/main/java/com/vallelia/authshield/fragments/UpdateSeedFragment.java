/*
 * Lets the user replace the stored seed of an existing credential by scanning a QR code with the
 * camera or by picking a QR image from the gallery. A click sets scanQrCode and calls showQR,
 * which checks the matching permission and then starts either the scanner activity or the image
 * picker; a local broadcast on UPDATEFILTER re-runs the same step. onActivityResult turns the
 * result into QR text and hands it to handleXmlAsync, which parses the XML off the main thread.
 * Back on the main thread it compares the parsed values with the model held by AuthPushUtil and
 * writes the merged record through DatabaseHandler. UpdateApk separately downloads a file from a
 * URL and opens it with a package-archive view intent.
 */
package com.vallelia.authshield.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.SimpleScannerActivityZxing;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.CheckPermissionCamera;
import com.vallelia.authshield.util.CheckPermissionCameraStorage;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshield.util.Progress;
import com.vallelia.authshieldapp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateSeedFragment extends Fragment implements View.OnClickListener {
    View view;
    Context context;
    String TAG = this.getClass().getSimpleName();
    /**
     * Request code for the gallery pick; onActivityResult matches it to take the image-decoding
     * branch.
     */
    public static final int RESULT_LOAD_IMG = 256;
    TextView tv_updateFromGall;
    ImageView imageView;

    /**
     * Action the receiver listens for; any local broadcast with this action runs showQR in
     * whichever mode scanQrCode currently holds.
     */
    public static String UPDATEFILTER = "UPDATEFILTER";
    public static boolean currentlyUpdatSeedVisibility = false;

    /**
     * Registration here is paired with unregistration in onDestroy, so the receiver stays active
     * from attach until destroy, not only while the view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((broadcastReceiver),
                new IntentFilter(UPDATEFILTER)
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

    }

    /**
     * Exceptions from showQR are swallowed here and printed only when MyConstant.isPrintException
     * is set.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                showQR();
            } catch (Exception e) {
                if (MyConstant.isPrintException)
                    e.printStackTrace();
            }
        }
    };


    /**
     * The instance returned by AuthPushUtil.getInstance() is not kept; showQR then does the work.
     */
    public void showUpdateSeed() {
        AuthPushUtil.getInstance();
        showQR();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.frag_update_seed, container, false);
        // Applies the app's fonts to the ll_update_seed subtree of the inflated layout.
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.ll_update_seed));
        // The activity is stored as context because showQR, scanqrLogic and onActivityResult all
        // use it, so they rely on this view having been created first.
        context = getActivity();
        tv_updateFromGall = view.findViewById(R.id.tv_uploadfromgallery);


        tv_updateFromGall.setOnClickListener(this);
        ImageView navView = view.findViewById(R.id.nav);
        navView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        navView.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
        navView.setVisibility(View.VISIBLE);
        // Only inside NotifyScreen is the floating button hidden and the back arrow given a click
        // action; in other hosts the arrow is shown but does nothing.
        if (getActivity() instanceof NotifyScreen) {
            ((NotifyScreen) context).getFloatingActionButton().setVisibility(View.GONE);
            navView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof NotifyScreen) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        this.imageView = view.findViewById(R.id.img_scan_qr_code);
        this.imageView.setOnClickListener(this);

        return this.view;
    }

    /**
     * Both permission helpers get request code 121 and this fragment; when checkPermission returns
     * false nothing is started here.
     */
    private void showQR() {
        if (scanQrCode) {
            CheckPermissionCamera cameraPermission = new CheckPermissionCamera(context, getActivity(), 121, UpdateSeedFragment.this);
            if (cameraPermission.checkPermission()) {
                scanqrLogic();
            }
        } else {
            CheckPermissionCameraStorage cameraPermissionStorage = new CheckPermissionCameraStorage(context, getActivity(), 121, UpdateSeedFragment.this);
            if (cameraPermissionStorage.checkPermission()) {

                // Opens the system picker over external images; the chosen item comes back through
                // onActivityResult with RESULT_LOAD_IMG.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_LOAD_IMG);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each button sets scanQrCode before calling showUpdateSeed, so a later UPDATEFILTER
        // broadcast repeats the mode last chosen.
        switch (view.getId()) {
            case R.id.tv_uploadfromgallery:
                scanQrCode = false;
                showUpdateSeed();
                break;
            case R.id.img_scan_qr_code:
                scanQrCode = true;
                showUpdateSeed();
                break;
        }

    }


    /**
     * Defaults to true, so a broadcast that arrives before any click opens the camera path.
     */
    boolean scanQrCode = true;

    /**
     * The scanner is started with LicenseFragment.ZBAR_SCANNER_REQUEST, the same constant
     * onActivityResult tests, so both fragments share one request code.
     */
    private void scanqrLogic() {
        boolean isCameraAvl = false;
        isCameraAvl = AuthPushUtil.getInstance().isCameraAvailable(context);
        if (isCameraAvl) {
            startActivityForResult(new Intent(context, SimpleScannerActivityZxing.class), LicenseFragment.ZBAR_SCANNER_REQUEST);
        } else
            Toast.makeText(context, "Camera not available", Toast.LENGTH_LONG).show();
    }


    /**
     * Takes the QR text as strings[0] and returns the parsed values as JSON, or null on any
     * failure; the fields filled in doInBackground are what onPostExecute actually uses.
     */
    public class handleXmlAsync extends AsyncTask<String, Void, String> {
        Progress progress;
        Context context;
        String ipAddress = "";
        String portText1 = "";
        String licenseKey = "";
        String secureFlag = "";
        int secureType = -1;
        String seed = "";
        String counter = "";
        String li = "";
        String appId = "";
        String name = "";
        String appName = "";
        String orgName = "";
        String pi = "";
        String domainName = "";
        String response = "";

        AuthPushUtil authPushUtil;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The inner context field shadows the fragment's and is set on the main thread before
            // doInBackground reads resources and the database through it.
            context = getActivity();

            progress = new Progress(context);
            progress.show();

            authPushUtil = AuthPushUtil.getInstance();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                // Each data element overwrites the same fields, so with several elements the last
                // one wins; with none, the fields keep their initial empty values.
                NodeList nl = authPushUtil.getDomElement(strings[0]).getElementsByTagName("data");
                // Tag names come from a string-array resource; entries 0 to 2 and 5 to 14 are
                // read, so a shorter array throws and the outer catch turns the result into null.
                String[] xmlArray = context.getResources().getStringArray(R.array.xmlData);
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);

                    licenseKey = authPushUtil.getValue(e, xmlArray[0]);
                    ipAddress = authPushUtil.getValue(e, xmlArray[1]);
                    portText1 = authPushUtil.getValue(e, xmlArray[2]);
                    secureFlag = authPushUtil.getValue(e, xmlArray[5]);
                    // A flag that is not numeric leaves secureType at -1.
                    try {
                        if (secureFlag != null && secureFlag instanceof String) {
                            secureType = Integer.valueOf(secureFlag);
                        }
                    } catch (Exception e1) {
                        if (MyConstant.isPrintException)
                            e1.printStackTrace();
                    }

                    // When a local record exists, an Email tag takes priority over the separate
                    // name, application and organisation tags.
                    Credentials selectedUser = DatabaseHandler.getInstance(context).getRecord();
                    if (selectedUser != null) {
                        String emailCred = null;
                        try {
                            emailCred = authPushUtil.getValue(e, "Email");
                        } catch (Exception e1) {
                            if (MyConstant.isPrintException)
                                e1.printStackTrace();
                        }
                        // The email value is split at its last dot, e.g. "user.app" gives name
                        // "user" and appName "app"; with no dot the three fields keep their
                        // earlier values.
                        if ((emailCred != null) && (!emailCred.isEmpty())) {
                            int index = emailCred.lastIndexOf(".");
                            if (index != -1) {
                                name = emailCred.substring(0, index);
                                appName = emailCred.substring(index + 1, emailCred.length());
                                orgName = "Example Org";
                            }
                        } else {
                            name = authPushUtil.getValue(e, xmlArray[6]);
                            // Drops the last underscore and what follows, e.g. "user_01" becomes
                            // "user" and "a_b_c" becomes "a_b".
                            if (name.contains("_")) {
                                int index = name.lastIndexOf("_");
                                name = name.substring(0, index);
                            }
                            appName = authPushUtil.getValue(e, xmlArray[7]);
                            orgName = authPushUtil.getValue(e, xmlArray[8]);
                        }

                    } else {
                        name = authPushUtil.getValue(e, xmlArray[6]);
                        if (name.contains("_")) {
                            int index = name.lastIndexOf("_");
                            name = name.substring(0, index);
                        }
                        appName = authPushUtil.getValue(e, xmlArray[7]);
                        orgName = authPushUtil.getValue(e, xmlArray[8]);
                    }

                    seed = authPushUtil.getValue(e, xmlArray[9]);
                    counter = authPushUtil.getValue(e, xmlArray[10]);
                    li = authPushUtil.getValue(e, xmlArray[11]);
                    appId = authPushUtil.getValue(e, xmlArray[12]);
                    pi = authPushUtil.getValue(e, xmlArray[13]);
                    domainName = authPushUtil.getValue(e, xmlArray[14]);
                }

                // This model exists only to produce the JSON return value; onPostExecute checks
                // just whether that value is null.
                Credentials xmlDataModel = new Credentials();
                xmlDataModel.setLicenseKey(licenseKey);
                xmlDataModel.setIpAddress(ipAddress);
                xmlDataModel.setPort(portText1);
                xmlDataModel.setSecureFlag(secureFlag);

                xmlDataModel.setUserxml(name);

                xmlDataModel.setApplication(appName);

                xmlDataModel.setOrganisation(orgName);

                xmlDataModel.setSeed(seed);

                xmlDataModel.setC(counter);

                xmlDataModel.setLi(li);

                xmlDataModel.setAppId(appId);

                xmlDataModel.setPi(pi);

                // A null domain is stored as an empty string.
                if (domainName != null) {
                    xmlDataModel.setDomainName(domainName);
                } else {
                    xmlDataModel.setDomainName("");
                }
                Gson gson = new Gson();
                response = gson.toJson(xmlDataModel, Credentials.class);
            } catch (Exception e) {
                ErrorLogger.logInfo("tag", "background", e.getMessage());
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The progress dialog is dismissed before either outcome is handled.
            if (progress != null) {
                progress.dismiss();
            }
            if (s == null) {
                Toast.makeText(context, "Something went wrong.Please try again!", Toast.LENGTH_SHORT).show();
            } else {
                DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);

                // The update goes ahead only when user name, app id and domain match the held
                // model ignoring case, and the license key matches or the held key is empty; e.g.
                // a held key of "" accepts any scanned key.
                Credentials xmlData = authPushUtil.getXmlDataModel();
                if (xmlData.getUserxml().equalsIgnoreCase(name) &&
                        xmlData.getAppId().equalsIgnoreCase(appId) &&
                        xmlData.getDomainName().equalsIgnoreCase(this.domainName) &&
                        (xmlData.getLicenseKey().equalsIgnoreCase(this.licenseKey == null ? "" : this.licenseKey) || xmlData.getLicenseKey().isEmpty())) {
                    // The held model is overwritten field by field with the scanned values.
                    xmlData.setLicenseKey(this.licenseKey);
                    xmlData.setIpAddress(ipAddress);
                    xmlData.setPort(portText1);
                    xmlData.setSecureFlag(secureFlag);

                    xmlData.setUserxml(name);

                    xmlData.setApplication(appName);

                    xmlData.setOrganisation(orgName);

                    xmlData.setSeed(seed);

                    xmlData.setC(counter);

                    xmlData.setLi(li);

                    xmlData.setAppId(appId);

                    xmlData.setPi(pi);
                    if (domainName != null) {
                        xmlData.setDomainName(domainName);
                    } else {
                        xmlData.setDomainName("");
                    }

                    // setAppIp is called twice; the later call, reading from the held model, is
                    // the one that takes effect.
                    xmlData.setAppIp(ipAddress);
                    xmlData.setUsrName(name);
                    xmlData.setAppIp(authPushUtil.getXmlDataModel().getIpAddress());
                    xmlData.setAppPort(authPushUtil.getXmlDataModel().getPort());
                    xmlData.setPushIp("");
                    xmlData.setPushPort("");
                    // secureType is -1 here whenever the scanned flag could not be parsed.
                    xmlData.setSecureFlag(Integer.valueOf(secureType));
                    xmlData.setSeed(authPushUtil.getXmlDataModel().getSeed());
                    // The counter comes from the model's string field, and an empty string is
                    // stored as 0.
                    if (!authPushUtil.getXmlDataModel().getC().isEmpty()) {
                        xmlData.setCounter(Integer.valueOf(authPushUtil.getXmlDataModel().getC()));
                    } else {
                        xmlData.setCounter(0);
                    }

                    // The row is chosen by the model's autoid; on success the associated users are
                    // refreshed and the screen is popped.
                    boolean updated = databaseHandler.upDateCred(xmlData, xmlData.getAutoid());
                    if (updated) {
                        Toast.makeText(context, "Token updated successfully!", Toast.LENGTH_SHORT).show();
                        MyApplication.getInstance().getAssociatedUsers(context, null);
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(context, "Update Failed", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after every outcome, success or failure.
            refreshAfterScan();
        }
    }

    private void refreshAfterScan() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        try {
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

            // The scanner returns its text in the SCAN_RESULT extra; a null value is ignored
            // without a message.
            if (resultCode == Activity.RESULT_OK && requestCode == LicenseFragment.ZBAR_SCANNER_REQUEST) {
                String result = imageReturnedIntent.getStringExtra("SCAN_RESULT");
                if (result != null) {
                    new handleXmlAsync().execute(result);
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == RESULT_LOAD_IMG) {
                // A cancelled or empty pick returns without any message.
                if (imageReturnedIntent == null) {
                    return;
                }
                if (imageReturnedIntent.getData() == null) {
                    return;
                }
                Uri selectedImage = imageReturnedIntent.getData();
                // The file path is read from the DATA column of the picked content URI; the cursor
                // is closed in finally even if reading fails.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String filePath;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                if (filePath != null) {
                    // A null decode means no QR code was found in the image.
                    String decodeValue = MyApplication.getInstance().readQRImage(context, filePath);
                    if (decodeValue != null) {
                        new handleXmlAsync().execute(decodeValue);
                    } else {
                        Toast.makeText(context, "No QR-Code Found!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // When no file path could be resolved, an alert with the tryLater string is
                    // shown.
                    AuthPushUtil.getInstance().showAlert(context, context.getResources().getString(R.string.tryLater));
                }
            } else {
                refreshAfterScan();
            }
        } catch (Exception e) {
            if (MyConstant.isPrintException) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Downloads urls[0] to a fixed file path and returns that path, or null if any step throws.
     */
    public class UpdateApk extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                // The connection is opened only to read the content length; the bytes are read
                // through a separate url.openStream call.
                URLConnection c = url.openConnection();
                c.connect();
                final String PATH = "/sdcard/YourApp.apk";
                // Drives the percentage sent to publishProgress, e.g. a length of 2048 after one
                // 1024-byte chunk gives 50.
                int lenghtOfFile = c.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());

                FileOutputStream output = new FileOutputStream(PATH);
                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("YourApp", "Well that didn't work out so well...");
                Log.e("YourApp", e.getMessage());
                return null;
            }
            return "/sdcard/YourApp.apk";
        }

        @Override
        protected void onPostExecute(String apkPath) {
            // A null path means the download failed, so nothing is shown.
            if (apkPath == null)
                return;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // A file URI with the package-archive MIME type makes the view intent hand the file to
            // the system installer.
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            Log.d("Lofting", "About to install new .apk");
            startActivity(intent);
        }
    }

}
