/*
 * Keeps the account list of one-time passwords redrawn once a second while the screen is in front.
 * When a menu item or the floating button asks for another screen, the list is swapped for a
 * fragment in frameLayout. Login requests arrive through the launching intent in onCreate and
 * onNewIntent, are parsed from JSON into NotificationModel and shown in a dialog. Deny posts at
 * once; accept first asks for a finger when the "sp" preference show_scanner_popup is on, and
 * parks the request in waitingAccept until FingerPrintUtils calls showConfirmation. The answer
 * goes to the server of the stored Credentials, and the static pending list is shared with the
 * messaging service through addPending and removePending.
 */
package com.vallelia.authshield.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vallelia.authshield.adapter.OTPsAdapter;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.dialog.SimpleDialog;
import com.vallelia.authshield.fragments.LicenseFragment;
import com.vallelia.authshield.fragments.LogsFragment;
import com.vallelia.authshield.fragments.MannualFragment;
import com.vallelia.authshield.fragments.Manualfragment;
import com.vallelia.authshield.fragments.MessageFragment;
import com.vallelia.authshield.fragments.SettingFragment;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.model.NotificationModel;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.FingerPrintUtils;
import com.vallelia.authshield.util.KeyGeneration;
import com.vallelia.authshield.util.LckRandom;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Main screen. It lists every account's one-time password, answers the login requests pushed to
 * the phone and, through its side menu, leads to the other screens, which are shown as fragments
 * in frameLayout over the list.
 */
public class NotifyScreen extends AppCompatActivity implements OnFragmentInteractionListener, View.OnClickListener {

    /**
     * Tag for Log calls: the simple name of the runtime class.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * DENY and ACCEPT are each the decision string sent in the encrypted payload, and the value
     * onSuccess compares against to pick the log flag and the toast.
     */
    public final String DENY = "deny";
    public final String ACCEPT = "accept";

    /**
     * Requests received and not yet answered, one per Key. Static, so the messaging service adds
     * to it and a request stays pending when a later push starts a new instance of this screen.
     */
    private static final ArrayList<NotificationModel> notificationModels = new ArrayList<>();

    /**
     * Container for every fragment this screen shows; it is GONE whenever the list is visible.
     */
    public FrameLayout frameLayout;
    private FloatingActionButton floatingActionButton;
    private MyResideMenu myResideMenu;
    private RecyclerView recyclerView;
    private TextView tv_title;
    private OTPsAdapter otPsAdapter;
    /**
     * Made on first use by getFingerPrintUtils and kept for this instance.
     */
    private FingerPrintUtils fingerPrintUtils;
    /**
     * The request whose accept waits for a finger; showConfirmation sends it.
     */
    private NotificationModel waitingAccept;
    private Context context;
    /**
     * Created with the activity on the main thread, so refreshRunnable runs there and can touch
     * the adapter.
     */
    private final Handler handler = new Handler();
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter is null only before showList first runs. After that, each tick redraws
            // every row from the adapter's current data without reading the database again.
            if (otPsAdapter != null) {
                otPsAdapter.notifyDataSetChanged();
            }
            // Reposting here keeps a one-second loop going until onPause removes it, so it only
            // ticks between onResume and onPause.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_screen);
        context = this;

        // Views are looked up before showList runs, because showList sets all four of them and
        // would hit null fields if called earlier.
        frameLayout = findViewById(R.id.frameLayout);
        floatingActionButton = findViewById(R.id.fab_notify);
        tv_title = findViewById(R.id.tv_notify_title);
        // The drawer is wrapped in MyResideMenu, which fragments can reach through
        // getMyResideMenu.
        myResideMenu = new MyResideMenu((DrawerLayout) findViewById(R.id.drawer_notify));
        recyclerView = findViewById(R.id.rv_accounts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The menu button and each drawer item share onClick, which tells them apart by view id.
        findViewById(R.id.btn_notify_menu).setOnClickListener(this);
        int[] menuIds = {R.id.menu_accounts, R.id.menu_add_account, R.id.menu_messages, R.id.menu_logs,
                R.id.menu_settings, R.id.menu_tour, R.id.menu_manual};
        for (int id : menuIds) {
            findViewById(id).setOnClickListener(this);
        }
        MyApplication.getInstance().overrideFonts(this, findViewById(R.id.notify_screen));

        showList();
        showWelcome();
        // readIntent runs last, after the list and the one-time welcome, on the intent that
        // started the activity; later intents arrive through onNewIntent.
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent from now on, so the extras readIntent
        // removes are removed from the intent the activity keeps.
        setIntent(intent);
        // Any open fragment is dropped and the list reloaded before the new request or message is
        // handled.
        showList();
        readIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // handler.post runs the first redraw without delay; each later one follows a second apart.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callbacks ends the loop; the runnable would otherwise keep reposting itself
        // while the screen is hidden.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then returns from a fragment to the list, and only leaves
        // the activity when neither is showing.
        if (myResideMenu.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            myResideMenu.drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) != null) {
            // Returning to the list also reloads the accounts, since showList builds a new
            // adapter.
            showList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The menu button opens the drawer and returns early, so it skips the closeDrawer below.
        if (v.getId() == R.id.btn_notify_menu) {
            myResideMenu.openMenu(0);
            return;
        }
        // Every drawer item closes the drawer before its own action runs.
        myResideMenu.drawerLayout.closeDrawer(GravityCompat.START);
        switch (v.getId()) {
            case R.id.menu_accounts:
                showList();
                break;
            case R.id.menu_add_account:
                showAddAccount();
                break;
            case R.id.menu_messages:
                showFragment(new MessageFragment(), "Messages");
                break;
            case R.id.menu_logs:
                showFragment(new LogsFragment(), "Logs");
                break;
            case R.id.menu_settings:
                showFragment(new SettingFragment(), "Settings");
                break;
            case R.id.menu_tour:
                // The tour is its own activity; the list or fragment shown here stays as it was
                // underneath.
                startActivity(new Intent(context, TakeTour.class));
                break;
            case R.id.menu_manual:
                // The menu's Manual page is Manualfragment; MannualFragment, the form for typing
                // account details in, is shown from onFragmentInteraction.
                showFragment(new Manualfragment(), "Manual");
                break;
        }
    }

    /**
     * LicenseFragment and MannualFragment report here: "notifyScreen" after an account was added,
     * "noQRCode" to type the details in, "cancel" to leave.
     */
    @Override
    public void onFragmentInteraction(Object data, String tag) {
        // The tags are compared with the literal first, so a null tag matches nothing and any tag
        // other than these three is ignored.
        if ("noQRCode".equalsIgnoreCase(tag)) {
            MannualFragment mannualFragment = new MannualFragment();
            // Both add-account fragments get this activity as listener before they are shown.
            mannualFragment.addListener(this);
            showFragment(mannualFragment, "Add account");
        } else if ("notifyScreen".equalsIgnoreCase(tag) || "cancel".equalsIgnoreCase(tag)) {
            showList();
        }
    }

    /**
     * Removes any fragment from frameLayout and shows the reloaded account list, with the
     * floating button back to "Add account".
     */
    private void showList() {
        // frameLayout holds at most the one fragment showFragment replaced into it, so removing
        // the one found here empties it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (fragment != null) {
            // commitAllowingStateLoss lets this run from onNewIntent or a click after the activity
            // state was saved, where commit would throw IllegalStateException.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        frameLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        tv_title.setText("Accounts");
        // The icon and listener are set again on each call, so whatever a fragment put on the
        // button is replaced.
        floatingActionButton.setImageResource(android.R.drawable.ic_input_add);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAccount();
            }
        });
        floatingActionButton.setVisibility(View.VISIBLE);
        // A new adapter over a fresh getAllCred read, so an account added in a fragment shows up
        // on return.
        otPsAdapter = new OTPsAdapter(context, DatabaseHandler.getInstance(context).getAllCred(), null);
        recyclerView.setAdapter(otPsAdapter);
    }

    private void showAddAccount() {
        // Both the floating button and the Add account menu item lead here.
        LicenseFragment licenseFragment = new LicenseFragment();
        licenseFragment.addListener(this);
        showFragment(licenseFragment, "Add account");
    }

    /**
     * Shows the fragment in frameLayout in place of the list. The floating button is hidden; a
     * fragment that needs it (SettingFragment) shows it again.
     */
    private void showFragment(Fragment fragment, String title) {
        // The title, button and list change at once, while the fragment attaches when the
        // transaction runs, after this method returns.
        tv_title.setText(title);
        floatingActionButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        frameLayout.setVisibility(View.VISIBLE);
        // replace drops any fragment already in frameLayout, so only one is ever held there.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
    }

    /**
     * Once after MainActivity set "showDialog": a short welcome with how to add an account.
     */
    private void showWelcome() {
        // The flag lives in "My_Pref", a file separate from the "sp" file the rest of this screen
        // reads; an absent flag means false, so nothing is shown.
        if (!getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("showDialog", false)) {
            return;
        }
        // The flag is cleared with commit before the dialog opens, so a recreated activity does
        // not show the welcome again, even if the dialog was never dismissed.
        getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("showDialog", false).commit();
        final SimpleDialog simpleDialog = new SimpleDialog(context, "Welcome",
                "Your account is ready. Its one-time password is shown here and login requests arrive "
                        + "as notifications. To add another account, tap + or open the menu and choose Add account.");
        simpleDialog.show();
        // The listener is set after show(); only the OK button is given a dismiss action here.
        simpleDialog.getBtn_ok().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDialog.dismiss();
            }
        });
    }

    /**
     * Reads a pushed message ("showmsg") or a login request ("Notification_Details" from a push
     * or from the pending list). The extras are removed once read, so relaunching this intent
     * does not show them again.
     */
    private void readIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A pushed message wins over a request: when "showmsg" is present, the request extras are
        // not looked at in this call. The text moves under "Notification_Details" for
        // ShowMessageActivity and is removed here before that activity starts.
        if (intent.hasExtra("showmsg")) {
            Intent showIntent = new Intent(context, ShowMessageActivity.class);
            showIntent.putExtra("Notification_Details", intent.getStringExtra("showmsg"));
            intent.removeExtra("showmsg");
            startActivity(showIntent);
            return;
        }
        // A request is handled only when both extras exist and "from" equals the
        // notificationservice or pull string. For example, details sent from any other sender
        // return here with the extras left in place.
        String from = intent.getStringExtra("from");
        String details = intent.getStringExtra("Notification_Details");
        if (details == null || from == null
                || !(from.equals(getString(R.string.notificationservice)) || from.equals(getString(R.string.pull)))) {
            return;
        }
        // The details extra is removed before parsing, so reading the same intent again gives no
        // second dialog, even when parsing fails.
        intent.removeExtra("Notification_Details");
        try {
            // Gson throws on text that is not valid JSON, which lands in the catch and shows no
            // dialog; empty text gives null, handled next.
            NotificationModel model = new Gson().fromJson(details, NotificationModel.class);
            if (model == null) {
                return;
            }
            // The dialog shows whatever fields the model has; a missing field leaves its TextView
            // empty.
            showRequestDialog(model);
        } catch (Exception e) {
            // Failures are printed only when MyConstant.isPrintException is on; the user sees
            // nothing.
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    /**
     * MyFirebaseMessagingService hands each request here (its payload) as it arrives; it joins
     * the pending list once per Key.
     */
    public static void addPending(String details) {
        // A payload whose model has no Key is added every time, since findPending never matches a
        // null Key; one whose Key is already pending is dropped.
        NotificationModel model = new Gson().fromJson(details, NotificationModel.class);
        if (model != null && findPending(model.getKey()) == null) {
            notificationModels.add(model);
        }
    }

    /**
     * Removes the request of this payload from the pending list once its answer was taken.
     */
    public static void removePending(String details) {
        // Nothing is removed when no pending model has this Key: findPending returns null, and
        // ArrayList.remove(null) finds no null entry because addPending never adds one.
        NotificationModel model = new Gson().fromJson(details, NotificationModel.class);
        if (model != null) {
            notificationModels.remove(findPending(model.getKey()));
        }
    }

    /**
     * Linear search by Key equality that returns the first match, or null for a null key or no
     * match.
     */
    private static NotificationModel findPending(String key) {
        for (NotificationModel model : notificationModels) {
            if (model.getKey() != null && model.getKey().equals(key)) {
                return model;
            }
        }
        return null;
    }

    /**
     * City and country joined as the log stores them, e.g. "Pune,India".
     */
    private String location(NotificationModel model) {
        // Each part is trimmed and a null reads as empty. So " Pune " with a null country gives
        // "Pune", and two empty parts give "".
        String city = model.getCity() != null ? model.getCity().trim() : "";
        String country = model.getCountry() != null ? model.getCountry().trim() : "";
        return city.isEmpty() ? country : country.isEmpty() ? city : city + "," + country;
    }

    private void showRequestDialog(final NotificationModel model) {
        // A plain Dialog with its own layout and no title. It is cancelable, so back closes it
        // without an answer and the request stays in the pending list.
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        View view = getLayoutInflater().inflate(R.layout.dialog_push_request, null, false);
        MyApplication.getInstance().overrideFonts(context, view.findViewById(R.id.dialog_push_request));
        ((TextView) view.findViewById(R.id.tv_push_user)).setText(model.getUser());
        ((TextView) view.findViewById(R.id.tv_push_appname)).setText(model.getAppName());
        ((TextView) view.findViewById(R.id.tv_push_org)).setText(model.getOrganization());
        ((TextView) view.findViewById(R.id.tv_push_ip)).setText(model.getIP());
        ((TextView) view.findViewById(R.id.tv_push_date)).setText(model.getDate());
        ((TextView) view.findViewById(R.id.tv_push_location)).setText(location(model));
        view.findViewById(R.id.btn_push_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button dismisses the dialog before acting, so the same dialog cannot send a
                // second answer.
                dialog.dismiss();
                // show_scanner_popup in "sp" turns the finger check on for accepts; an absent key
                // means off, and the accept is sent at once.
                if (getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean(getString(R.string.show_scanner_popup), false)) {
                    // The finger is for this accept, not for a settings change left unfinished.
                    SettingFragment.fingOpt_edit = false;
                    // Only one accept can wait: a newer one replaces the model held here, and only
                    // that one is sent after the finger.
                    waitingAccept = model;
                    getFingerPrintUtils().openFingerScanner();
                } else {
                    sendDecision(model, ACCEPT);
                }
            }
        });
        view.findViewById(R.id.btn_push_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Deny is sent without asking for a finger.
                sendDecision(model, DENY);
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Posts the decision for the request to the stored record's server, encrypted as
     * ExtraLayerSecurity does, and records the answer.
     */
    private void sendDecision(final NotificationModel model, final String decision) {
        try {
            // The server address, public key and flags come from the single record getRecord
            // returns. Without one, nothing is sent and the user sees no message.
            Credentials credentials = DatabaseHandler.getInstance(context).getRecord();
            if (credentials == null) {
                Log.e(TAG, "credentials is null");
                return;
            }
            // Only decision and key are encrypted; username, deviceId and appId go as plain form
            // fields.
            JSONObject payloadObj = new JSONObject();
            payloadObj.put("decision", decision);
            payloadObj.put("key", model.getKey());

            RequestParams params = new RequestParams();
            params.put("username", model.getUser());
            params.put("deviceId", MyApplication.getInstance().getDeviceId(context));
            params.put("appId", model.getAppId());

            // A new shared key is made for each answer. Its CryptLib.SHA256 result with length 32
            // encrypts the payload.
            String sharedkey = LckRandom.createLckPass(16, null);
            String key = CryptLib.SHA256(sharedkey, 32);
            params.put("payload", new CryptLib().encrypt(payloadObj.toString(), key));
            // The shared key itself travels encrypted by KeyGeneration.RSAEncrypt with the
            // record's public key, as Base64 without line breaks.
            byte[] challenge = new KeyGeneration().RSAEncrypt(sharedkey, credentials.getPublicKey());
            params.put("challengeResponse", Base64.encodeToString(challenge, Base64.NO_WRAP));

            String url = (credentials.getSecureFlag() == 1 ? "https://" : "http://") + credentials.getAppIp() + ":"
                    + credentials.getAppPort() + "/mfid/requestSession_pushResponse.action";
            AsyncHttpClient client = new AsyncHttpClient();
            RemoteDao.getInstance().trustHost(client, context);
            // The post is asynchronous: the handler below runs after this method has returned,
            // where the catch here no longer applies.
            client.post(context, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    // Bodies are read as text and matched by substring, "success" before
                    // "RequestTimeOut", so a body containing both counts as success.
                    String respData = responseBody != null ? new String(responseBody) : "";
                    if (respData.contains("success")) {
                        // Only a confirmed answer is logged, with flag 1 for accept and 0 for
                        // deny, under the request's Key.
                        DatabaseHandler.getInstance(context).update(toLog(model), model.getKey(), ACCEPT.equals(decision) ? 1 : 0);
                        Toast.makeText(context, ACCEPT.equals(decision) ? "Request accepted" : "Request denied", Toast.LENGTH_SHORT).show();
                        // Confirmed and timed-out requests leave the pending list; any other body
                        // or a failure keeps them there.
                        notificationModels.remove(findPending(model.getKey()));
                    } else if (respData.contains("RequestTimeOut")) {
                        Toast.makeText(context, getString(R.string.req_timeout), Toast.LENGTH_SHORT).show();
                        notificationModels.remove(findPending(model.getKey()));
                    } else {
                        // Any other body is shown as the server sent it, and an empty one as
                        // "process failed".
                        Toast.makeText(context, respData.isEmpty() ? "process failed" : respData, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    // Network and HTTP errors all show the same message, and the request stays
                    // pending.
                    Toast.makeText(context, "process failed", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
            // Errors while building the request, such as JSON or encryption failures, end here
            // before anything is posted.
            Toast.makeText(context, "process failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request as a log, as MyFirebaseMessagingService saves it; update inserts it when no log
     * with its Key exists yet.
     */
    private Logs toLog(NotificationModel model) {
        Logs logs = new Logs();
        logs.setUsrName(model.getUser());
        logs.setAppName(model.getAppName());
        logs.setOrgName(model.getOrganization());
        logs.setOrgnlTime(model.getDate());
        // Rankey holds the request Key, the same value passed to update beside this log.
        logs.setRankey(model.getKey());
        logs.setAppId(model.getAppId());
        logs.setUsrLoc(location(model));
        logs.setIpAdd(model.getIP());
        // A missing push query is stored as an empty string.
        logs.setUsrQuery(model.getPushQuery() != null ? model.getPushQuery() : "");
        // The raw date stays as the formatted date when AuthPushUtil.getDate throws, so a log is
        // still produced.
        String formatted = model.getDate();
        try {
            formatted = AuthPushUtil.getInstance().getDate(model.getDate());
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
        logs.setFormatedDT(formatted);
        return logs;
    }

    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    public MyResideMenu getMyResideMenu() {
        return myResideMenu;
    }

    /**
     * Returns the shared static list itself, not a copy, so changes made through it are seen by
     * addPending, removePending and sendDecision.
     */
    public ArrayList<NotificationModel> getNotificationModels() {
        return notificationModels;
    }

    public FingerPrintUtils getFingerPrintUtils() {
        // Created on the first call with this activity and reused afterwards.
        if (fingerPrintUtils == null) {
            fingerPrintUtils = new FingerPrintUtils(this);
        }
        return fingerPrintUtils;
    }

    /**
     * Called by FingerPrintUtils once a finger is accepted. It finishes the settings change that
     * asked for it (SettingFragment.fingOpt_edit), or else sends the accept that waited.
     */
    public void showConfirmation(byte[] payload) {
        // A settings change in progress takes the finger first; the waiting accept is sent only
        // when no change is pending. The accept button clears fingOpt_edit before scanning, so its
        // finger comes to the else branch.
        if (SettingFragment.fingOpt_edit) {
            // DEC_SETFINGERPRINT turns the accept check on, DEC_SETFINGERPRINTOFF and DEC_SETSCAN
            // turn it off, and DEC_SETPIN opens SetPin with SETPIN_KEY true. Any other purpose
            // changes nothing here, but still clears the flag below.
            switch (SettingFragment.fingerScanPurpose) {
                case SettingFragment.DEC_SETFINGERPRINT:
                    getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_popup), true).commit();
                    break;
                case SettingFragment.DEC_SETFINGERPRINTOFF:
                case SettingFragment.DEC_SETSCAN:
                    getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_popup), false).commit();
                    break;
                case SettingFragment.DEC_SETPIN:
                    Intent intent = new Intent(context, SetPin.class);
                    intent.putExtra(SetPin.SETPIN_KEY, true);
                    startActivity(intent);
                    break;
            }
            // The flag is cleared and CHANGEUICALLBACK broadcast for every purpose, so listeners
            // on that action can redraw after the change.
            SettingFragment.fingOpt_edit = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SettingFragment.CHANGEUICALLBACK));
        } else if (waitingAccept != null) {
            NotificationModel model = waitingAccept;
            // waitingAccept is cleared before sending, so a later finger with nothing waiting
            // sends nothing.
            waitingAccept = null;
            sendDecision(model, ACCEPT);
        }
    }

    /**
     * Holder of the side menu, a DrawerLayout whose menu opens from the left. getResideMenu
     * returns the holder itself, so getMyResideMenu().getResideMenu().openMenu(0) opens it.
     */
    public static class MyResideMenu {
        /**
         * onBackPressed and onClick reach this drawer directly for isDrawerOpen and closeDrawer.
         */
        private final DrawerLayout drawerLayout;

        MyResideMenu(DrawerLayout drawerLayout) {
            this.drawerLayout = drawerLayout;
        }

        public MyResideMenu getResideMenu() {
            return this;
        }

        /**
         * direction 0 is the left side, the only side this menu has.
         */
        public void openMenu(int direction) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }
}
