/*
 * Renders stored OTP accounts as cards showing the current one-time password, its timer and the
 * account details, with actions to copy the code, update the seed and delete the account. The
 * constructor loads provisioning records from the PROM_RESPONSE shared preference, parsed with
 * Gson, and remembers the first credential's auto id. Each bind generates the OTP through
 * AuthPushUtil.createOTP, matches the credential against the provisioning records to apply expiry
 * rules, and sets up the click handlers. Deletion goes through a confirmation dialog that removes
 * the account from the database and from the shared list.
 */
package com.vallelia.authshield.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.fragments.UpdateSeedFragment;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.ProvisionModel;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OTPsAdapter extends RecyclerView.Adapter<OTPsAdapter.ViewHolder> {
    /**
     * The list supplied by the caller, kept by reference, so removals made by the delete dialog
     * change the caller's list too.
     */
    ArrayList<Credentials> credentialses;
    Context context;
    Fragment fragment;
    /**
     * Kept so that a second delete tap while the dialog is showing does not open another dialog.
     */
    AlertDialog alertDialog;
    /**
     * Auto id of the first credential in the list; the card with this id gets no delete action. It
     * stays 1 when the list is null or empty.
     */
    int autoID = 1;
    ArrayList<ProvisionModel> provisionModels;

    public OTPsAdapter(Context context, ArrayList<Credentials> credentialses, Fragment fragment) {
        this.context = context;
        this.credentialses = credentialses;
        this.fragment = fragment;
        Gson gson = new Gson();
        String accpro = MyApplication.getInstance().getSharedPrefString(MyConstant.PROM_RESPONSE, context);
        // A null or empty saved response gives an empty list, so no card matches a provisioning
        // record and every card takes the no-expiry branch.
        if (accpro == null || accpro.isEmpty()) {
            provisionModels = new ArrayList<>();
        } else {
            Type type = new TypeToken<ArrayList<ProvisionModel>>() {
            }.getType();
            provisionModels = gson.fromJson(accpro, type);
        }
        // If reading the first credential throws, autoID is left at 1.
        try {
            if (credentialses != null && credentialses.size() > 0) {
                autoID = credentialses.get(0).getAutoid();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.acc_info_row, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Credentials credentials = credentialses.get(position);
        try {
            // Generates the OTP from the stored seed and counter: index 0 is shown and copied as
            // the code, index 1 goes on the timer button, and index 2 goes into the seconds text.
            final String[] otpRemTime = AuthPushUtil.createOTP(context, credentials.getSeed(), String.valueOf(credentials.getCounter()));


            holder.otpNumber.setText(otpRemTime[0]);
            holder.otpNumber.setTextSize(60);
            MyApplication.getInstance().setTypeFace(context, "fonts/segoeuisl.ttf", holder.otpNumber, Typeface.BOLD);
            holder.optCount.setText(otpRemTime[1]);
            // Only the card whose auto id equals the first credential's hides the delete action.
            if (credentials.getAutoid() == autoID) {
                holder.relDelSeed.setVisibility(View.GONE);
            } else {
                holder.relDelSeed.setVisibility(View.VISIBLE);
            }
            holder.appName.setText(credentials.getOrganisation());
            holder.accountId.setText(credentials.getApplication());
            holder.accountType.setText(credentials.getUsrName());
            holder.secsTxtVw.setText(otpRemTime[2]);

            // An app id of "0" hides the update-seed action.
            if (credentials.getAppId().equalsIgnoreCase("0"))
                holder.relUpdateSeed.setVisibility(View.GONE);
            else
                holder.relUpdateSeed.setVisibility(View.VISIBLE);

            // An empty generated code is shown as six dashes and hides the copy button.
            if (otpRemTime[0].equalsIgnoreCase("")) {
                holder.expireTxtVw.setText("");
                holder.otpNumber.setText("------");
                holder.clipBord.setVisibility(View.GONE);
            } else {
                holder.clipBord.setVisibility(View.VISIBLE);
            }

            /*
             * Date Calculation
             * */

            int pos = -1;
            // A record matches only when app id, domain name and username are equal ignoring case
            // and reprovisioning status is "true". Records with a null app id, domain, username or
            // status are passed over. The loop does not stop, so the last match wins.
            for (int i = 0; i < provisionModels.size(); i++) {
                // This local name hides the field inside the loop; this.provisionModels still
                // refers to the full list.
                ProvisionModel provisionModels = this.provisionModels.get(i);
                if (provisionModels.getAppId() != null && provisionModels.getDomainName() != null && provisionModels.getUsername() != null && provisionModels.getAppId().equalsIgnoreCase(credentials.getAppId()) && provisionModels.getDomainName().equalsIgnoreCase(credentials.getDomainName()) && provisionModels.getUsername().equalsIgnoreCase(credentials.getUsrName()) && "true".equalsIgnoreCase(provisionModels.getReProvisioningStatus())) {
                    pos = i;
                }
            }

            // Expiry rules for a matched record: 0 or fewer days shows dashes and "Expired!" and
            // hides the timer views, 1 day reads "Expires in 1 day", and 5 days reads "Expires in
            // 5 days". Three days or fewer selects red text. The expiry label is then hidden in
            // this branch as in the other.
            if (pos != -1) {
                ProvisionModel p = provisionModels.get(pos);
                int days = p.getNoOfDays();
                if (days <= 0) {
                    holder.otpNumber.setText("------");
                    holder.tv_expiryTime.setText("Expired!");
                    holder.optCount.setVisibility(View.GONE);
                    holder.secsTxtVw.setVisibility(View.GONE);
                } else if (days > 1) {
                    holder.tv_expiryTime.setText("Expires in " + days + " days");
                    holder.optCount.setVisibility(View.VISIBLE);
                    holder.secsTxtVw.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_expiryTime.setText("Expires in " + days + " day");
                    holder.optCount.setVisibility(View.VISIBLE);
                    holder.secsTxtVw.setVisibility(View.VISIBLE);
                }
                if (days <= 3) {
                    holder.tv_expiryTime.setTextColor(context.getResources().getColor(R.color.red_color));
                } else {
                    holder.tv_expiryTime.setTextColor(Color.parseColor("#4a4b4b"));
                }
                holder.tv_expiryTime.setVisibility(View.GONE);
            } else {
                // Without a matching record the timer views are made visible, because a recycled
                // holder may have had them hidden by an expired account.
                holder.tv_expiryTime.setVisibility(View.GONE);
                holder.optCount.setVisibility(View.VISIBLE);
                holder.secsTxtVw.setVisibility(View.VISIBLE);
            }
            holder.appName.setVisibility(View.GONE);
            holder.relUpdateSeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The update-seed action does something only when the context is a
                    // NotifyScreen: it shows that screen's frame, stores the credential in
                    // AuthPushUtil's shared instance, and replaces the frame's content with
                    // UpdateSeedFragment.
                    if (context instanceof NotifyScreen) {
                        NotifyScreen notifyScreen = (NotifyScreen) context;
                        notifyScreen.frameLayout.setVisibility(View.VISIBLE);
                        UpdateSeedFragment updateSeedFragment = new UpdateSeedFragment();
                        AuthPushUtil.getInstance().savexmlDataModel(credentials);
                        notifyScreen.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout,
                                updateSeedFragment).commit();
                    }


                }
            });
            holder.clipBord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Copies the code generated when this card was last bound.
                    copyToClipBoard(otpRemTime[0]);
                }
            });
            holder.relDelSeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The layout position is read when the button is tapped, so the index reflects
                    // the row's place after earlier deletions.
                    openDialogLogic(holder, holder.getLayoutPosition(), credentials);
                }
            });
        } catch (Exception ex) {
            if(MyConstant.isPrintException) ex.printStackTrace();
        }

    }

    private void openDialogLogic(final ViewHolder holder, final int position, final Credentials credentials) {
        // A new dialog is built only when none exists yet or the previous one is no longer
        // showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_MyTheme)
                    .setCancelable(false)
                    .setTitle("Alert!")
                    .setMessage("Do you want to delete this account?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                                // The credential is deleted from the database first. Then the list
                                // entry is removed at the position captured at tap time, and every
                                // row is rebound so positions stay in step with the list.
                                DatabaseHandler db = DatabaseHandler.getInstance(context);
                                // Deleting the account's credentials
                                db.delete(credentials);
                                credentialses.remove(position);
                                MyApplication.getInstance().showToast(context, "Account deleted successfully.");
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
        }
    }


    @Override
    public int getItemCount() {
        return credentialses.size();    //returns the number of elements the RecyclerView will display
    }

	public void copyToClipBoard(String otp) {

        // Below Honeycomb the legacy text clipboard is used; from Honeycomb on, the code is set as
        // a plain-text ClipData. Both paths trim the code first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(otp.trim());
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("label", otp.trim());
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(context, "OTP Copied to Clipboard.", Toast.LENGTH_LONG).show();
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView accountType;
        public TextView accountId;
        public TextView otpNumber;
        public Button optCount;
        public ImageView clipBord;
        public TextView appName;
        public TextView expireTxtVw;
        public TextView secsTxtVw;
        public TextView tv_expiryTime;
        public RelativeLayout relUpdateSeed;
        public RelativeLayout relDelSeed;


        public ViewHolder(View v) {

            super(v);

            accountType = v.findViewById(R.id.accName);
            accountId = v.findViewById(R.id.accId);
            otpNumber = v.findViewById(R.id.otpText);
            optCount = v.findViewById(R.id.otpTimer);
            clipBord = v.findViewById(R.id.clipBoard);
            appName = v.findViewById(R.id.appNme);
            expireTxtVw = v.findViewById(R.id.expireTxt);
            secsTxtVw = v.findViewById(R.id.sMHD);
            tv_expiryTime = v.findViewById(R.id.tv_expiryTime);
            relUpdateSeed = v.findViewById(R.id.rel_updateSeed);

            relDelSeed = v.findViewById(R.id.rel_delSeed);
        }
    }
}
