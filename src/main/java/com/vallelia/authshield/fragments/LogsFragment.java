/*
 * Lists stored logs and lets the user narrow them to a date range. initActivity loads every log
 * from DatabaseHandler into a LogsAdapter, then wires two buttons that open date pickers seeded
 * with today's date. Picking a start date stores its text and parsed Date and sets the status
 * flag. Picking an end date compares it with the start and, when the order is valid, queries the
 * database for the range and refills the adapter's list in place. The static flags status and
 * resultFound are shared by every instance and gate both the query and the one-time alerts, so the
 * start date must be picked before the end date for any filtering to happen.
 */
package com.vallelia.authshield.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.adapter.LogsAdapter;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogsFragment extends Fragment implements View.OnClickListener {
    ListView listView;
    ArrayList<Logs> logsList = null;
    DatabaseHandler dbh;
    ProgressDialog progressDialog;
    LogsAdapter logsAdapt;
    Context context;
    Object currentObject;
    AuthPushUtil authPushUtil;
    String TAG = LogsFragment.class.getSimpleName();

    /**
     * Set true once any start date has been picked and never reset here; the end listener queries
     * only while it is true. Because it is static, it carries over into later instances of this
     * fragment.
     */
    static boolean status = false;
    /**
     * Stops repeated alerts: it is set after an order alert or an empty-result alert and cleared
     * only by picking a new start date, so until then further end-date picks neither alert nor
     * query.
     */
    static boolean resultFound = false;
    /**
     * Today's date, captured once in initActivity; both pickers always open on it rather than on
     * the last pick.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;


    Button startDt;
    Button endDt;
    /**
     * Last date from either picker, overwritten by both listeners.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    static final int START_DATE_DIALOG_ID = 0;
    static final int END_DATE_DIALOG_ID = 1;
    String startDateText;
    String endDateText;
    Typeface typeface;
    /**
     * Parsed start date, compared against each picked end date.
     */
    Date date1;
    TextView noResut;

    public LogsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_screen, container, false);
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.logscreen));
        initActivity(view);
        return view;
    }

    /**
     * Every lookup uses the passed view, so this must run after inflation; it also sets context,
     * which the date listeners and alerts rely on.
     */
    void initActivity(View view) {
        context = getActivity();
        currentObject = this;
        listView = view.findViewById(R.id.listView);
        startDt = view.findViewById(R.id.but_startdt);
        endDt = view.findViewById(R.id.but_enddt);
        noResut = view.findViewById(R.id.noResult);
        ImageView backImageView = view.findViewById(R.id.nav);
        // The icon is hidden, so its click handler below cannot fire while it stays gone.
        backImageView.setVisibility(View.GONE);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof NotifyScreen) {
                    // opens the side menu from the left
                    ((NotifyScreen) context).getMyResideMenu().getResideMenu().openMenu(0);
                }
            }
        });
        // The font is loaded from assets and applied after the general override above, so it
        // replaces that font on these three views.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        startDt.setTypeface(typeface, Typeface.BOLD);
        endDt.setTypeface(typeface, Typeface.BOLD);
        noResut.setTypeface(typeface);
        dbh = DatabaseHandler.getInstance(context);
        authPushUtil = AuthPushUtil.getInstance();

        // Empty bounds with "all" load every log. The adapter is created even for an empty list, so
        // a date range picked later can fill it.
        logsList = dbh.getLogsList("", "", "all");
        logsAdapt = new LogsAdapter(context, logsList);
        listView.setAdapter(logsAdapt);
        // The no-result label is shown only here and hidden only after a successful range load.
        if (logsList.size() <= 0) {
            noResut.setVisibility(View.VISIBLE);
        }
        // Calendar months are zero-based, which matches what DatePickerDialog expects.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        startDt.setOnClickListener(this);
        endDt.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        // Each click builds a fresh picker with its own listener, both starting from the stored
        // date.
        switch (v.getId()) {
            case R.id.but_startdt:
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        mDateSetListener, mYear, mMonth, mDay);
                datePickerDialog.show();
                break;

            case R.id.but_enddt:
                DatePickerDialog datePickerDialog1 = new DatePickerDialog(getActivity(),
                        mEndDateSetListener, mYear, mMonth, mDay);
                datePickerDialog1.show();
                break;

        }

    }

    /**
     * Builds startDateText as yyyy-MM-dd. DatePicker months are zero-based, so 1 is added:
     * monthOfYear 2 and dayOfMonth 5 give "-03-05".
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    LogsFragment.this.year = year;
                    month = monthOfYear;
                    day = dayOfMonth;
                    // A new start date re-enables the alerts and the query in the end listener.
                    resultFound = false;
                    String month1 = String.valueOf(month + 1);
                    // Single digits are padded so the text fits yyyy-MM-dd; monthOfYear 9 becomes
                    // "10" after the +1 and needs no padding.
                    if (month1.trim().length() <= 1) {
                        month1 = "0" + month1;
                    }
                    String day1 = String.valueOf(day);
                    if (day1.trim().length() <= 1) {
                        day1 = "0" + day1;
                    }
                    startDateText = year + "-" + month1 + "-" + day1;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {

                        // If parsing fails, date1 keeps its earlier value.
                        date1 = dateFormat.parse(startDateText);
                        ErrorLogger.logInfo(TAG, "mDateSetListener", "" + dateFormat.format(date1));
                    } catch (ParseException e) {
                        if (MyConstant.isPrintException)
                            e.printStackTrace();
                    }

                    ErrorLogger.logInfo("TAGDatePickerDialog", "onDateSet", startDateText);
                    // Marks that a start date exists, which lets the end listener run its query.
                    status = true;
                }
            };

    /**
     * Builds endDateText the same way, then either alerts once if the start is after the end or
     * reloads the list for the range.
     */
    private DatePickerDialog.OnDateSetListener mEndDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    LogsFragment.this.year = year;
                    month = monthOfYear;
                    day = dayOfMonth;

                    String month1 = String.valueOf(month + 1);
                    if (month1.trim().length() <= 1) {
                        month1 = "0" + month1;
                    }
                    String day1 = String.valueOf(day);
                    if (day1.trim().length() <= 1) {
                        day1 = "0" + day1;
                    }
                    endDateText = year + "-" + month1 + "-" + day1;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date2 = null;
                        date2 = dateFormat.parse(endDateText);
                        // With no start date picked, date1 is null and nothing is filtered.
                        if (date1 != null && date2 != null) {

                            // A start date after the end date gives a positive compareTo; only the
                            // first such pick alerts, and resultFound then blocks later alerts
                            // until a new start date is picked.
                            if (date1.compareTo(date2) > 0) {
                                if (!resultFound) {
                                    authPushUtil.showAlert(context, "Start date should be less than End date.");
                                    resultFound = true;
                                }
                            } else if (date1.compareTo(date2) < 0 || date1.compareTo(date2) == 0) {
                                // Reached for an earlier or equal start date, so a single-day
                                // range is also queried.
                                progressDialog = new ProgressDialog(context);
                                progressDialog.setTitle("Please wait...");
                                progressDialog.setMessage("loading...");
                                progressDialog.setCancelable(false);

                                // The dialog is shown and dismissed within this same callback on
                                // the main thread, around a synchronous database query.
                                progressDialog.show();
                                if (status) {
                                    if (!resultFound) {
                                        // Both bounds are passed as yyyy-MM-dd text with an empty
                                        // mode, unlike the initial all-logs call.
                                        logsList = dbh.getLogsList(startDateText, endDateText, "");
                                        Log.i(TAG, "" + resultFound);
                                        // An empty result alerts once and leaves the list showing
                                        // its previous contents.
                                        if (!resultFound && logsList.size() <= 0) {
                                            authPushUtil.showAlert(context, "Sorry,no result found.");
                                            resultFound = true;
                                        } else {
                                            // The adapter's own list is refilled in place.
                                            logsAdapt.getData().clear();
                                            logsAdapt.getData().addAll(logsList);
                                            logsAdapt.notifyDataSetChanged();
                                            noResut.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                // Dismissed on every path through this branch, including when the
                                // query is skipped.
                                progressDialog.dismiss();
                            }


                        }


                    } catch (ParseException e) {
                        if (MyConstant.isPrintException)
                            e.printStackTrace();
                    }
                }
            };


}
