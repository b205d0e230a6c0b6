/*
 * Builds the settings screen: it fills in a list of option rows, wires their clicks, and keeps
 * their labels and visibility in step with stored preferences. Clicks branch into four flows.
 * Vibration toggles a "My_Pref" flag. The camera writes a profile photo that is rounded, saved and
 * shown. PIN and finger-protect changes run through SetPin activities and fingerprint scans on the
 * NotifyScreen host, tied together by request codes in onActivityResult and by static purpose
 * flags. Clock sync runs an AsyncTask that stores the gap between local and remote time.
 * initFragment runs from onCreateView and must assign the views before changeUI, onResume or the
 * broadcast receiver touch them.
 */
package com.vallelia.authshield.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.authshield.activity.MainActivity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.SetPin;
import com.vallelia.authshield.adapter.MailsAdapter;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.interfaces.dialogAction;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.CheckPermissionCameraExtStorage;
import com.vallelia.authshield.util.FingerPrintUtils;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.MailsModel;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Settings screen. Static fields (fingerScanPurpose, fingerbtnClicked, fingOpt_edit,
 * sel_Def_Mail) are shared by every instance and outlive any one of them, so other classes can
 * read them without a reference to this fragment.
 */
public class SettingFragment extends Fragment implements View.OnClickListener, dialogAction {
    /**
     * Read only by the confirm handler in getDialogAction, which saves the chosen mail app only
     * once this is not -1; nothing in this class assigns it.
     */
    public static  int sel_Def_Mail =-1;
    private OnFragmentInteractionListener mListener;
    /**
     * Tag for the "oncancel" log line in onActivityResult.
     */
    private String TAG = SettingFragment.class.getSimpleName();
    /**
     * Created in ClockSyncTask.onPreExecute and set back to null once onPostExecute dismisses it.
     */
    ProgressDialog dialog;
    Context context;
    /**
     * Local broadcast action; any broadcast with it reaches broadcastReceiver, which reruns
     * changeUI to refresh the finger-protect label.
     */
    public static final String CHANGEUICALLBACK = "custom-event-name";
    View view;
    /**
     * Set by takePicMethod just before the camera starts and read back in onActivityResult. Being
     * static, it is still set if a new fragment instance in the same process receives the result.
     */
    static Uri uriSavedImage;
    /**
     * dialogMails and confirmButton are assigned by openDialogView and used by getDialogAction to
     * close the dialog on confirm.
     */
    Dialog dialogMails;
    Button confirmButton;
    Object currentObject;
    /**
     * Calls changeUI, which writes to fingerprotectText, so it only works once initFragment has
     * found that view.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            changeUI();

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered with the local broadcast manager in onAttach and unregistered in onDestroy,
        // so the label can be refreshed for as long as the fragment exists, not just while it is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(CHANGEUICALLBACK));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void addListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.mylayout, container, false);
        // Applies the app fonts to the whole setting_layout subtree before initFragment looks up
        // the individual views.
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.setting_layout));
        initFragment(view);
        return view;

    }

    ImageView muteImge, usrImgView, userBgImg;

    TextView tv_clockSync;
    TextView takePictre;
    TextView muteText, fingerprotectText;
    LinearLayout muteLayut;
    LinearLayout takePicLayut;
    LinearLayout ll_pin;
    TextView tv_pin;
    LinearLayout otpLayut;
    TextView tv_defaultmail;
    LinearLayout selDefaultmail;
    LinearLayout ll_about;
    LinearLayout fingerprotect;
    LinearLayout ll_register_morpho;
    ImageView img_register_morpho;
    TextView tv_register_morpho;

    public static int fingerScanPurpose = 0;

    /**
     * Caches the host as context, finds each row, attaches the click handlers, sets the first
     * label and icon states, and loads the profile picture. The rows for PIN, default mail and
     * external sensor are hidden here but still get listeners.
     */
    void initFragment(View view) {
        context = getActivity();
        currentObject = this;
        ImageView nav = view.findViewById(R.id.nav);

        // The nav icon is hidden, yet its handler still opens the host's side menu if it is ever
        // made visible.
        nav.setVisibility(View.GONE);
        nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (context instanceof NotifyScreen) {
                    ((NotifyScreen) context).getMyResideMenu().getResideMenu().openMenu(0);
                }

            }
        });

        // Inside NotifyScreen the floating button becomes a back button. It restarts the host's
        // own intent with CLEAR_TOP and SINGLE_TOP, so the running instance is brought to the
        // front and gets onNewIntent instead of a new copy being stacked.
        if (getActivity() instanceof NotifyScreen) {
            NotifyScreen notifyScreen = (NotifyScreen) getActivity();
            notifyScreen.getFloatingActionButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = getActivity().getIntent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
            notifyScreen.getFloatingActionButton().setImageResource(R.drawable.ic_arrow_back_black_24dp);
            notifyScreen.getFloatingActionButton().setVisibility(View.VISIBLE);
        }

        userBgImg = view.findViewById(R.id.userBgImg);

        usrImgView = view.findViewById(R.id.usrIconImg);
        takePictre = view.findViewById(R.id.takePic);
        muteImge = view.findViewById(R.id.muteImg);
        muteText = view.findViewById(R.id.muteTxt);
        takePicLayut = view.findViewById(R.id.takePicLayout);
        muteLayut = view.findViewById(R.id.muteLayout);
        otpLayut = view.findViewById(R.id.otpLayout);
        tv_defaultmail = view.findViewById(R.id.tv_defaultmail);

        tv_clockSync = view.findViewById(R.id.clockSync);
        fingerprotect = view.findViewById(R.id.fingerProtectLayout);
        fingerprotectText = view.findViewById(R.id.fingerProtect);
        fingerprotect.setOnClickListener(this);
        selDefaultmail = view.findViewById(R.id.ll_select_defaultmail);
        selDefaultmail.setVisibility(View.GONE);
        ll_pin = view.findViewById(R.id.ll_pin);
        tv_pin = view.findViewById(R.id.tv_pin);
        ll_pin.setOnClickListener(this);
        ll_pin.setVisibility(View.GONE);
        ll_about = view.findViewById(R.id.ll_about);
        ll_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the host's frameLayout and swaps AboutUsFragment into it. Nothing happens
                // when the host is not a NotifyScreen.
                if (getActivity() instanceof NotifyScreen) {
                    NotifyScreen notifyScreen = (NotifyScreen) getActivity();

                    notifyScreen.frameLayout.setVisibility(View.VISIBLE);
                    Fragment fragment = new AboutUsFragment();
                    FragmentTransaction transaction = notifyScreen.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout, fragment).commit();
                }

            }

        });


        ll_register_morpho = view.findViewById(R.id.ll_register_morpho);
        ll_register_morpho.setVisibility(View.GONE);

        img_register_morpho = view.findViewById(R.id.img_register_morpho);
        tv_register_morpho = view.findViewById(R.id.tv_register_morpho);

        ll_register_morpho.setOnClickListener(this);


        // Sets the first finger-protect label from the show_scanner_popup preference: "Turn off"
        // when it is true, "Turn on" when it is false.
        changeUI();

        // A true "otpVisible" argument hides the clock-sync row. Missing arguments or a false
        // value leave the row shown.
        if (getArguments() != null) {
            boolean hideOTP = getArguments().getBoolean("otpVisible");
            if (hideOTP) {
                otpLayut.setVisibility(View.GONE);
            }
        }

        takePicLayut.setOnClickListener(this);
        muteLayut.setOnClickListener(this);
        otpLayut.setOnClickListener(this);
        selDefaultmail.setOnClickListener(this);
        ll_pin.setOnClickListener(this);
        // A missing "vibrate" key counts as false, so a fresh install shows the no-vibrate icon.
        boolean vibrateOn = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("vibrate", false);

        if (!vibrateOn) {
            muteImge.setImageResource(R.drawable.ic_novibrate_gray);
        } else {
            muteImge.setImageResource(R.drawable.ic_vibrate_gray);
        }
        if (getActivity() instanceof NotifyScreen) {

            // The fingerprint API exists only from API 23 (M). Without it, or without detected
            // hardware, the row is made INVISIBLE, which keeps its space. onResume later sets this
            // visibility again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fm != null && fm.isHardwareDetected()) {

                } else {
                    fingerprotect.setVisibility(View.INVISIBLE);
                }
            } else {
                fingerprotect.setVisibility(View.INVISIBLE);
            }
        }



        // Shows the saved profile image, or the default icon if none is stored.
        loadImage();

    }


    /**
     * One handler serves the rows that passed this as their listener; it branches on the view id.
     */
    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            // If show_scanner_popup is false, the click turns finger protect on by scanning with
            // purpose DEC_SETFINGERPRINT. If it is true and a PIN exists, SetPin first verifies
            // the PIN (request 0x15), and onActivityResult then scans with DEC_SETSCAN. Otherwise
            // it scans straight away with DEC_SETFINGERPRINTOFF.
            case R.id.fingerProtectLayout:
                if (!MyApplication.getInstance().getSharedPrefBool(getString(R.string.show_scanner_popup), context)) {

                    if (getActivity() instanceof NotifyScreen) { //opens scanner when enabling option
                        // fingerbtnClicked is true only while openFingerScanner runs on this
                        // thread and is reset right after it returns. fingerScanPurpose and
                        // fingOpt_edit stay set.
                        fingerbtnClicked = true;
                        fingerScanPurpose = DEC_SETFINGERPRINT;
                        fingOpt_edit = true;
                        ((NotifyScreen) getActivity()).getFingerPrintUtils().openFingerScanner();
                        fingerbtnClicked = false;
                    }
                } else {

                    if (MyApplication.getInstance().getSharedPrefBool(SetPin.SETPIN_KEY, context)) {
                        if (getActivity() instanceof NotifyScreen) { // asks for the pin first

                            Intent intent = new Intent(context, SetPin.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra(SetPin.SETPIN_KEY, false);
                            startActivityForResult(intent, 0x15);

                        }

                    } else if (getActivity() instanceof NotifyScreen) {
                        fingerbtnClicked = true;
                        fingerScanPurpose = DEC_SETFINGERPRINTOFF;
                        fingOpt_edit = true;
                        ((NotifyScreen) getActivity()).getFingerPrintUtils().openFingerScanner();
                        fingerbtnClicked = false;
                    }
                }
                break;

            case R.id.takePicLayout:

                // Passes request code 111 to the permission helper. If access is already granted,
                // the camera opens at once.
                boolean permitted = new CheckPermissionCameraExtStorage(context, getActivity(), 111, this).checkPermission();
                if (permitted) {
                    takePicMethod();
                }
                break;
            case R.id.muteLayout:


                // Flips the stored flag. When turning it on, a one-second vibration gives
                // feedback. commit writes to disk before the icon changes.
                boolean vibrateOn = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("vibrate", false);
                if (!vibrateOn) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("vibrate", true);
                    editor.commit();
                    muteImge.setImageResource(R.drawable.ic_vibrate_gray);
                } else {

                    SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("vibrate", false);
                    editor.commit();
                    muteImge.setImageResource(R.drawable.ic_novibrate_gray);
                }

                break;
            case R.id.otpLayout:

                // The time server is only contacted when IPlogic reports a network; otherwise a
                // toast is shown and nothing else happens.
                if (IPlogic.isNetworkAvailable(context))
                    new ClockSyncTask().execute();
                else
                    Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                break;


            // With finger protect off, SetPin opens in set mode (true) under 0x1C, which shows a
            // success alert. With it on and a PIN stored, SetPin verifies under 0x14, and an OK
            // result clears the PIN and both scanner flags. With it on and no PIN, a scan with
            // purpose DEC_SETPIN is opened instead.
            case R.id.ll_pin:
                if (!MyApplication.getInstance().getSharedPrefBool(getString(R.string.show_scanner_popup), context)) {

                    Intent intent = new Intent(getContext(), SetPin.class);
                    intent.putExtra(SetPin.SETPIN_KEY, true);
                    startActivityForResult(intent, 0x1C);

                } else {

                    if (MyApplication.getInstance().getSharedPrefBool(SetPin.SETPIN_KEY, context)) {
                        Intent intent2 = new Intent(getContext(), SetPin.class);
                        intent2.putExtra(SetPin.SETPIN_KEY, false);
                        startActivityForResult(intent2, 0x14);
                    } else {

                        if (getActivity() instanceof NotifyScreen) {
                            fingerbtnClicked = true;

                            fingerScanPurpose=DEC_SETPIN;
                            fingOpt_edit = true;
                            ((NotifyScreen) getActivity()).getFingerPrintUtils().openFingerScanner();
                            fingerbtnClicked = false;
                        }
                    }
                }


                break;
            case R.id.ll_select_defaultmail://open mails dialog
                openDialogView(v);
                break;
            default:
                break;

        }


    }

    /**
     * Acts only when no external sensor is registered, the device is on API 23 or higher, and the
     * host is a NotifyScreen. It uses the host's FingerPrintUtils when there is one and a new one
     * otherwise.
     */
    private void fingProtectLogic() {
        //For Morpho

        if (!MyApplication.getInstance().getSharedPrefBool("REGISTER_MORPHO_SCANNER", getActivity())) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity() instanceof MainActivity) {

                } else {
                    if (getActivity() instanceof NotifyScreen) {
                        // opens the finger scanner when no external sensor is registered
                        if (((NotifyScreen) getActivity()).getFingerPrintUtils() != null) {
                            fingOpt_edit = true;
                            ((NotifyScreen) getActivity()).getFingerPrintUtils().openFingerScanner();
                        } else {
                            fingOpt_edit = true;
                            new FingerPrintUtils(getActivity()).openFingerScanner();
                        }
                    }
                }

            }
        }
    }


    /**
     * For request 101 the camera opens only when every entry in grantResults is granted. An empty
     * array, as from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0) {
                    boolean isGranted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                        }
                    }
                    if (isGranted) {
                        takePicMethod();
                    }
                }
                return;
            }
        }
    }

    private void takePicMethod() {
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            uriSavedImage = Uri.fromFile(new File(file, "profile" + ".jpg"));
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (Exception e) {

            if (MyConstant.isPrintException)
                e.printStackTrace();
        }


    }

    /**
     * Request code tying takePicMethod to the photo branch of onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1888;


    /**
     * Builds a titleless dialog that can be cancelled and lists the mail apps. The adapter gets
     * this fragment as its dialogAction, so a selection in the list calls getDialogAction.
     */
    private void openDialogView(View v) {
        dialogMails = new Dialog(context, R.style.Dialog_MyTheme);
        dialogMails.getWindow();
        dialogMails.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMails.setCanceledOnTouchOutside(true);
        dialogMails.setCancelable(true);
        View cv = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mails, null, false);
        MyApplication.getInstance().overrideFonts(context, cv.findViewById(R.id.dialog_mail_screen));

        RecyclerView recyclerview = cv.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerview.setAdapter(new MailsAdapter(getActivity(), this));
        // findViewById returns null if the dialog layout has no view with this id; getDialogAction
        // then attaches nothing.
        confirmButton = cv.findViewById(com.chaos.view.R.id.checkbox);
        dialogMails.setContentView(cv);


        // Below API 18 (HONEYCOMB_MR2) the dialog fills the screen. Otherwise its height is 80% of
        // the screen width, e.g. 1080 px wide gives (int)(1080 * 0.8) = 864 px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            dialogMails.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            dialogMails.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (getScreenWidth(getActivity()) * 0.8d));
        }

        dialogMails.show();
    }

    /**
     * Returns the default display's width in pixels.
     */
    public static int getScreenWidth(Activity a) {
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Each request code is checked in its own if, in turn. The whole body sits in one try, so any
     * exception stops the remaining checks and is only printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String fullImagePath = "";

        try {
            // The else branch also logs "oncancel" for every non-camera request code, before those
            // codes are checked below.
            if (requestCode == CAMERA_REQUEST && (resultCode == Activity.RESULT_OK)) {

                Uri uri;
                if (uriSavedImage != null && uriSavedImage.getPath() != null) {
                    uri = uriSavedImage;
                } else {
                    Toast.makeText(context, "Something went wrong uri", Toast.LENGTH_SHORT).show();
                    return;
                }
                // getSolvedRotatedfile gives the file to decode; a null result ends the handler
                // with a toast.
                File f = new File(uri.getPath());
                File file = MyApplication.getInstance().getSolvedRotatedfile(f.getAbsolutePath(), f);
                if (file == null) {
                    Toast.makeText(context, "Something went wrong rot", Toast.LENGTH_SHORT).show();

                    return;
                }
                fullImagePath = file.getAbsolutePath();
                Bitmap roundedShape, bitmap = BitmapFactory.decodeFile(fullImagePath);
                if (bitmap == null) {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Re-encodes at JPEG quality 100 and decodes again. The round crop uses the stored
                // width and height minus 10, so with the 250 defaults it is 240 by 240.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                if (byteArray != null) {
                    Bitmap compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    SharedPreferences getPrefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
                    int height, width;
                    width = getPrefs.getInt("width", 250);
                    height = getPrefs.getInt("height", 250);
                    roundedShape = AuthPushUtil.getRoundedShape(compressedBitmap, width - 10, height - 10);
                    try {
                        // The round crop is saved as the profile icon and the full bitmap as the
                        // background. An IOException skips the rest of the saving but loadImage
                        // still runs.
                        AuthPushUtil.saveToInternalStorage(context, roundedShape);//save to internal storage
                        AuthPushUtil.saveBgToInternalStorage(context, bitmap);//original image saving to storage
                    } catch (IOException e) {

                        if (MyConstant.isPrintException)
                            e.printStackTrace();
                    }

                    loadImage();
                }
            } else {
                Log.i(TAG, "oncancel");
            }


            // Request 0x14 means SetPin confirmed the PIN for removal. The PIN flag is cleared and
            // both scanner options are switched off in the "sp" preferences.
            if (resultCode == Activity.RESULT_OK && requestCode == 0x14) {

                MyApplication.getInstance().showAlert(context, "Pin removed successfully!");
                MyApplication.getInstance().saveSharedPrefBool(SetPin.SETPIN_KEY, false, context);
                context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_btn_option), false).commit();
                context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_popup), false).commit();

            }

            // Request 0x15 means the PIN was verified before turning finger protect off, so the
            // scan now starts with purpose DEC_SETSCAN.
            if (resultCode == Activity.RESULT_OK && requestCode == 0x15) {
                if (context instanceof NotifyScreen) {
                    fingerScanPurpose=DEC_SETSCAN;
                    fingerbtnClicked = true;
                    fingOpt_edit = true;
                    ((NotifyScreen) context).getFingerPrintUtils().openFingerScanner();
                    fingerbtnClicked = false;
                }
            }

            // No call in this class starts request 0x17; an OK result with that code only
            // refreshes the label.
            if (resultCode == Activity.RESULT_OK && requestCode == 0x17) {
                changeUI();
            }

            if(resultCode == Activity.RESULT_OK && requestCode == 0x1C)
            {
                MyApplication.getInstance().showAlert(context, "Pin set successfully");
            }

        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }

    }

    /**
     * Rotates around the origin with a filtered Matrix into a new bitmap. A 400x300 input rotated
     * 90 degrees comes back 300x400.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }





    /**
     * Longest side, in pixels, that getThumbnail aims at.
     */
    private static final int THUMBNAIL_SIZE = 400;

    /**
     * Decodes in two passes. The first reads only the bounds and returns null when they are -1
     * (not decodable). The second decodes with a power-of-two sample size. For 1600x1200, 1600 /
     * 400 gives 4 in int arithmetic, so inSampleSize is 4 and the result is about 400x300. For
     * 1000x700, 1000 / 400 gives 2, so the result is 500x350.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; //optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * Rounds the ratio down to a power of two: 3.0 gives 2 and 5.0 gives 4. Anything below 1 gives
     * 0 from highestOneBit, which becomes 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    /**
     * Sets the row visibility again on every resume, replacing the INVISIBLE set in initFragment.
     * The external-sensor row is always GONE. Finger protect is hidden below API 19. From API 19
     * to 22 it shows only when an external sensor is registered. From API 23 it shows when
     * fingerprint hardware is detected, and otherwise only when the external sensor is registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ll_register_morpho.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (MyApplication.getInstance().getSharedPrefBool("REGISTER_MORPHO_SCANNER", getActivity())) {
                    fingerprotect.setVisibility(View.VISIBLE);
                } else {
                    fingerprotect.setVisibility(View.GONE);
                }

            } else {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                    if (MyApplication.getInstance().getSharedPrefBool("REGISTER_MORPHO_SCANNER", getActivity())) {
                        fingerprotect.setVisibility(View.VISIBLE);
                    } else {
                        fingerprotect.setVisibility(View.GONE);
                    }

                } else
                    fingerprotect.setVisibility(View.VISIBLE);
            }

        } else {
            ll_register_morpho.setVisibility(View.GONE);
            fingerprotect.setVisibility(View.GONE);
        }

        // The row label offers de-registration when an external sensor is registered and
        // registration otherwise; the icon is the same either way.
        if (MyApplication.getInstance().getSharedPrefBool("REGISTER_MORPHO_SCANNER", getActivity())) {
            tv_register_morpho.setText("De-Register External Sensor");
            img_register_morpho.setImageResource(R.drawable.ic_fp_40px);

        } else {
            tv_register_morpho.setText(MyConstant.REGISTER_MORPHO_STRING);
            img_register_morpho.setImageResource(R.drawable.ic_fp_40px);

        }
    }

    /**
     * Static, so the fingerprint handling on the host can read them without a reference to this
     * fragment. fingOpt_edit is set to true before each scan and never reset in this class.
     */
    public static boolean fingerbtnClicked = false,fingOpt_edit=false;
    /**
     * Purpose codes stored in fingerScanPurpose just before openFingerScanner, to record which
     * settings action started the scan.
     */
    public static final int  DEC_SETPIN=55,DEC_SETSCAN=56,DEC_SETFINGERPRINT=57,DEC_SETFINGERPRINTOFF=58;
    /**
     * Label text: show_scanner_popup true means protection is on, so the row offers to turn it
     * off, and false offers to turn it on.
     */
    private static final String FINGERPROTECTONSTR="Turn off Finger Protect",FINGERPROTECTOFFSTR="Turn on Finger Protect";

    /**
     * Needs fingerprotectText to exist, so it only runs after initFragment, whether called
     * directly, from a broadcast or from onActivityResult.
     */
    public void changeUI() {
        if (MyApplication.getInstance().getSharedPrefBool(getString(R.string.show_scanner_popup), context)) {
            fingerprotectText.setText(FINGERPROTECTONSTR);
        } else {
            fingerprotectText.setText(FINGERPROTECTOFFSTR);
        }
    }


    /**
     * Each call replaces the confirm button's listener, so confirming saves the package name of
     * the most recently selected mailsModel. Confirming with sel_Def_Mail at -1 only shows a toast
     * and leaves the dialog open.
     */
    @Override
    public void getDialogAction(final MailsModel mailsModel) {
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sel_Def_Mail != -1) {
                        if (dialogMails != null) {
                            dialogMails.dismiss();
                        }
                        MyApplication.getInstance().saveSharedPrefString(context.getString(R.string.packagenamekey), mailsModel.getPackageName(), context);
                    } else {
                        Toast.makeText(context, "Please select any one choice", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }




    /**
     * Shows the stored rounded image when AuthPushUtil finds the file, and the default user icon
     * otherwise.
     */
    public void loadImage() {


        if (AuthPushUtil.isFileExist(context)) {
            Bitmap b = AuthPushUtil.loadImageFromStorage(context);
            usrImgView.setImageBitmap(b);
        } else {
            usrImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.usericon));
        }
    }


    /**
     * Fetches the remote time off the UI thread and turns it into an offset from the local clock.
     */
    private class ClockSyncTask extends AsyncTask<Void, Void, String> {

        /**
         * <p>Runs on the UI thread before {@link #doInBackground}.</p>
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the network call; onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle("Please wait...");
            dialog.setMessage("loading...");
            dialog.show();
            super.onPreExecute();
        }

        /**
         * <p>Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.</p>
         * <p>
         * <p>This method can call {@link #publishProgress} to publish updates
         * on the UI thread.</p>
         *
         * @param voids The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected String doInBackground(Void... voids) {
            // Defaults to "Exception", so a thrown error is swallowed and still lands in the
            // failure branch of onPostExecute.
            String response = "Exception";
            try {
                response = RemoteDao.getInstance().getGoogleDate(context);
            } catch (Exception e) {

            }
            return response;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param s The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(String s) {
            // Dismisses the dialog and drops the reference so a later run creates a fresh one.
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            try {


                // The reply counts as failed if it is empty or contains any of the three error
                // markers. Otherwise it is read as milliseconds and cut down to seconds, and the
                // offset is local minus remote. For example, a local 5000 s against a reply of
                // 4970000 ms gives 5000 - 4970 = 30, meaning the local clock is 30 s ahead. A
                // reply that cannot be parsed throws NumberFormatException, which is caught, so no
                // toast is shown.
                if (s.contains("Exception") || s.contains("Bad Request") || s.contains("Failed to connect") || s.isEmpty()) {
                    Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();
                } else {
                    long now = (System.currentTimeMillis()/1000);
                    long ntpNow = Long.parseLong(s)/1000;
                    long offset = now - ntpNow;
                    AuthPushUtil.setNTPOffset(context, offset);
                    Toast.makeText(context, "Clock Synced Successfully", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {


                if (MyConstant.isPrintException)
                    e.printStackTrace();
            }

        }
    }


}
