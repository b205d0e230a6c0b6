/*
 * Binds a list of Logs records to rows of a ListView adapter, one inflated log_list_item per row.
 * getView inflates a row only when no recycled view is passed in. It caches the row's child views
 * in a ViewHolder stored as the view's tag, then fills every text and status icon from the record
 * at that position. The list given to the constructor is kept by reference and returned by
 * getData, so callers that change it are changing the list this adapter counts and reads.
 */
package com.vallelia.authshield.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

public class LogsAdapter extends BaseAdapter {
    Context ctx;
    String TAG = LogsAdapter.class.getSimpleName();
    LayoutInflater layoutInflate;
    Bitmap roundBitmap = null;

    ArrayList<Logs> logsList;

    public LogsAdapter(Context context, ArrayList<Logs> logsList) {
        ctx = context;
        layoutInflate = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.logsList = logsList;
    }

    @Override
    public int getCount() {
        // The row count comes straight from the shared list, so changes made through getData show
        // up once the adapter is refreshed.
        return logsList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int pos) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        // Inflation, font override and icon loading happen only for a new row; a recycled row
        // skips this block and reuses the holder from its tag.
        if (convertView == null) {
            convertView = layoutInflate.inflate(R.layout.log_list_item, null);

            mViewHolder = new ViewHolder();
            mViewHolder.usrNme = convertView.findViewById(R.id.usrName);
            mViewHolder.appNme = convertView.findViewById(R.id.appName);
            mViewHolder.ipaddress = convertView.findViewById(R.id.ipAdd);
            mViewHolder.time = convertView.findViewById(R.id.time);
            mViewHolder.emailAuth = convertView.findViewById(R.id.authEmail);
            mViewHolder.usrLoc = convertView.findViewById(R.id.locAdd);
            mViewHolder.usrSelection = convertView.findViewById(R.id.usrSelect);
            mViewHolder.authEmalLayout = convertView.findViewById(R.id.authEmailLayout);
            mViewHolder.usrIcn = convertView.findViewById(R.id.usrIcon);

            MyApplication.getInstance().overrideFonts(ctx, convertView);
            // The user icon is set once per inflated row: from the stored image when AuthPushUtil
            // reports the file exists, otherwise from the bundled default. Rebinding a recycled
            // row leaves the icon unchanged.
            if (AuthPushUtil.isFileExist(ctx)) {

                mViewHolder.usrIcn.setImageBitmap(AuthPushUtil.loadImageFromStorage(ctx));
            } else {

                mViewHolder.usrIcn.setImageDrawable(ctx.getResources().getDrawable(R.drawable.usericon));

            }

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Result code 1 shows the accept icon and 0 the deny icon; any other value, for example
        // -1, shows the timeout icon.
        if (logsList.get(position).getUsrResult() == 1) {
            mViewHolder.usrSelection.setImageResource(R.drawable.naccept);
        } else if (logsList.get(position).getUsrResult() == 0) {
            mViewHolder.usrSelection.setImageResource(R.drawable.ndeny);
        } else {
            mViewHolder.usrSelection.setImageResource(R.drawable.timeout);
        }
        mViewHolder.usrNme.setText(logsList.get(position).getUsrName());
        mViewHolder.appNme.setText(logsList.get(position).getAppName());
        mViewHolder.ipaddress.setText(logsList.get(position).getIpAdd());
        mViewHolder.time.setText(logsList.get(position).getOrgnlTime());

        // The email row is hidden when the record's query text is empty; its text is still set
        // below, so the row always holds current data.
        if (logsList.get(position).getUsrQuery().equalsIgnoreCase("")) {

            mViewHolder.authEmalLayout.setVisibility(View.GONE);
        } else {
            mViewHolder.authEmalLayout.setVisibility(View.VISIBLE);
        }

        mViewHolder.emailAuth.setText(logsList.get(position).getUsrQuery());
        mViewHolder.usrLoc.setText(logsList.get(position).getUsrLoc());

        // Logs a different message for the last row (position equal to size minus one) than for
        // the others; nothing on screen changes.
        if (logsList.size() - 1 == position) {
            ErrorLogger.logInfo(TAG, "getView+ Visible","logsList "+logsList.size()+ " And position "+position);

        } else {
            ErrorLogger.logInfo(TAG, "getView+ Gone","logsList "+logsList.size()+ " And position "+position);
        }

        return convertView;
    }

    public ArrayList<Logs> getData() {

        return logsList;
    }

    /**
     * Caches the row's child views so recycled rows avoid repeated findViewById lookups; getView
     * never sets the typeface field.
     */
    public class ViewHolder {
        TextView usrNme, appNme, ipaddress, emailAuth, usrLoc, time;
        ImageView usrIcn;
        Typeface typeface;
        ImageView usrSelection;
        LinearLayout authEmalLayout;
    }

}
