/*
 * Shows the details of a notification (user, organisation, app, IP, time and location), parsed
 * from the JSON string extra Notification_Details, and offers two update actions. onCreate and
 * onNewIntent both run bundleLogic, then getJsonData, then settingTextViews. The two update
 * buttons get listeners only after a successful parse. A click records which button was used,
 * shows progress and starts IPlogic with this activity as the callback. myIpCallBack closes the
 * progress, removes the pending notification when the status is a success, passes the status on to
 * MyApplication and finishes.
 */
package com.vallelia.authshield.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshield.util.Progress;
import com.vallelia.authshield.util.iPcallBack;
import com.vallelia.authshieldapp.R;

import org.json.JSONObject;

public class UpdateMail extends AppCompatActivity implements View.OnClickListener, iPcallBack {
    TextView tv_user, tv_organisation, tv_appname, tv_ip, tv_time, tv_location, tv_one, tv_two, tv_update, tv_updatelnch;
    LinearLayout ll_updatebtn, ll_updatelaunchbtn, ll_help;
    Context context;
    String TAG = getClass().getSimpleName();
    String uname, ip, country, city, org, appname, date, location;
    /**
     * Set before the asynchronous IP call and read in myIpCallBack, which runs after the call and
     * needs to know which button started it.
     */
    boolean updateLaunchClicked = false;
    Progress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_mail);
        context = this;
        // Applies the app's font override to the whole screen from its root view.
        MyApplication.getInstance().overrideFonts(context, findViewById(R.id.updatemail_screen));
        findViewByID();
        bundleLogic();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getJsonData reads getIntent(), so without setIntent a new notification would re-parse
        // the old extra.
        setIntent(intent);
        bundleLogic();
    }

    private void bundleLogic() {
        // A fresh Progress is made for each delivered intent.
        progress = new Progress(context);
        getJsonData();
    }

    private void findViewByID() {
        tv_user = findViewById(R.id.updatemail_user);
        tv_organisation = findViewById(R.id.updatemail_organisation);
        tv_appname = findViewById(R.id.updatemail_appname);
        tv_ip = findViewById(R.id.updatemail_ip);
        tv_location = findViewById(R.id.updatemail_location);
        tv_time = findViewById(R.id.updatemail_time);
        ll_updatebtn = findViewById(R.id.updatemail_updatebtn);
        ll_updatelaunchbtn = findViewById(R.id.updatemail_updatelaunchbtn);
        tv_one = findViewById(R.id.updateemail_textview1);
        tv_two = findViewById(R.id.updateemail_textview2);
        tv_update = findViewById(R.id.updateemail_tv_update_btn);
        tv_updatelnch = findViewById(R.id.updateemail_tv_updatelnch_btn);
        ll_help = findViewById(R.id.ll_help);
        // Only help is wired here; the update buttons are wired in settingTextViews after the data
        // is parsed.
        ll_help.setOnClickListener(this);
    }

    private void getJsonData() {
        try {
            // Fields, views and button listeners are cleared first so details from an earlier
            // notification never carry over.
            country = "";
            city = "";
            location = "";
            appname = "";
            org = "";
            date = "";
            ip = "";
            uname = "";
            for (TextView tv : new TextView[]{tv_user, tv_organisation, tv_appname, tv_ip, tv_time, tv_location}) tv.setText("");
            ll_updatebtn.setOnClickListener(null);
            ll_updatelaunchbtn.setOnClickListener(null);
            // A missing extra and a null extra both end with the same toast and leave the buttons
            // inactive.
            if (!getIntent().hasExtra("Notification_Details")) {
                Toast.makeText(context, "No valid credentials", Toast.LENGTH_SHORT).show();
                return;
            }
            String notificationContent = getIntent().getStringExtra("Notification_Details");
            if (notificationContent == null) {
                Toast.makeText(context, "No valid credentials", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonObject = new JSONObject(notificationContent);
            // getString throws JSONException when a key is absent. Any missing key among User, IP,
            // Date, AppName, Organization, city and country skips settingTextViews, leaving the
            // views and buttons unset, and shows the same toast.
            uname = (jsonObject.getString("User") != null) ? jsonObject.getString("User").trim() : "";
            ip = (jsonObject.getString("IP") != null) ? jsonObject.getString("IP").trim() : "";
            date = (jsonObject.getString("Date") != null) ? jsonObject.getString("Date").trim() : "";
            appname = (jsonObject.getString("AppName") != null) ? jsonObject.getString("AppName").trim() : "";
            org = (jsonObject.getString("Organization") != null) ? jsonObject.getString("Organization").trim() : "";
            // city and country are replaced only when non-empty, otherwise they keep the empty
            // value from the reset, which settingTextViews checks.
            if (jsonObject.getString("city") != null) {
                if (!jsonObject.getString("city").isEmpty()) {
                    city = jsonObject.getString("city").trim();
                }
            }
            if (jsonObject.getString("country") != null) {
                if (!jsonObject.getString("country").isEmpty()) {
                    country = jsonObject.getString("country").trim();
                }
            }
            settingTextViews();
        } catch (Exception e) {
            Toast.makeText(context, "No valid credentials", Toast.LENGTH_SHORT).show();
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    /**
     * Builds the location from whichever parts exist: city Paris with country France gives
     * "Paris,France", city only gives "Paris", country only gives "France", and neither leaves the
     * cleared view empty.
     */
    private void settingTextViews() {
        if (!city.isEmpty()) {
            if (!country.isEmpty()) {
                location = city + "," + country;
                tv_location.setText(location);
            } else {
                location = city;
                tv_location.setText(location);
            }
        } else if (!country.isEmpty()) {
            location = country;
            tv_location.setText(location);
        }
        tv_user.setText(uname);
        tv_organisation.setText(org);
        tv_appname.setText(appname);
        tv_ip.setText(ip);
        tv_time.setText(date);
        // Listeners are attached last, so the buttons respond only after every field has been
        // shown.
        ll_updatebtn.setOnClickListener(this);
        ll_updatelaunchbtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.updatemail_updatebtn:
                callUpdateIpMethod(false);
                break;
            case R.id.updatemail_updatelaunchbtn:
                callUpdateIpMethod(true);
                break;
            case R.id.ll_help:
                // Help is available even when parsing failed, because its listener is set in
                // findViewByID.
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.updatemail_help_title), MyConstant.updateMailHelpContent);
                break;
        }
    }

    private void callUpdateIpMethod(boolean ifUpdateLaunch) {
        // The flag is stored before the call because the result arrives later through
        // myIpCallBack.
        updateLaunchClicked = ifUpdateLaunch;
        if (progress != null) progress.show();
        // Each click creates a new IPlogic; its status comes back through myIpCallBack.
        new IPlogic(context).ipMethod(this);
    }

    @Override
    public void myIpCallBack(String status) {
        if (progress != null) progress.dismiss();
        // Only SUCCESS_0 and SUCCESS_1 remove the pending entry for this notification's details,
        // so other statuses leave it queued.
        if (IPlogic.SUCCESS_0.equals(status) || IPlogic.SUCCESS_1.equals(status))
            NotifyScreen.removePending(getIntent().getStringExtra("Notification_Details"));
        if (context != null)
            MyApplication.getInstance().updateipCallBackLogic(context, status, updateLaunchClicked);
        // The screen closes whatever the status, after MyApplication has handled it.
        finish();
    }
}
