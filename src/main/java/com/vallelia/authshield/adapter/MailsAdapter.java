/*
 * Lists the installed apps that can handle a mailto: view intent, plus a trailing "None" choice,
 * and lets the user tick one as the default mail app. The constructor queries the PackageManager
 * once and builds the MailsModel entries. The selected index lives in the static
 * SettingFragment.sel_Def_Mail, which the constructor seeds from the saved package name and each
 * click overwrites. Binding shows a ticked checkbox only on the entry at that index. A click also
 * passes the chosen model to the dialogAction callback.
 */
package com.vallelia.authshield.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.fragments.SettingFragment;
import com.vallelia.authshield.interfaces.dialogAction;
import com.vallelia.authshield.util.MailsModel;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;
import java.util.List;

public class MailsAdapter extends RecyclerView.Adapter<MailsAdapter.ViewHolder> {
    ArrayList<MailsModel> mailsModels = new ArrayList<>();
    Context context;
    dialogAction dialogAction;

    public MailsAdapter(final Context context, dialogAction dialogAction) {
        this.context = context;
        this.dialogAction = dialogAction;
        Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(mailIntent, 0);
        // When no activity resolves mailto:, the list stays empty and the "None" entry is not
        // added either.
        if (resInfo.size() > 0) {
            ResolveInfo ri = resInfo.get(0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Wrap each mail app's launch intent in a LabeledIntent and build its list entry
                ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;


                Intent intent = pm.getLaunchIntentForPackage(packageName);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm),
                        ri.icon));
                MailsModel mailsModel = new MailsModel();

                try {
                    // If looking up the label or icon fails, the entry is still added with its
                    // package name, but it has no label or icon.
                    mailsModel.setAppName("" + context.getPackageManager().getApplicationLabel(
                            pm.getApplicationInfo(packageName, 0)));
                    mailsModel.setImgDrawable(context.getPackageManager().getApplicationIcon(packageName));
                    if (packageName.equalsIgnoreCase(MyApplication.getInstance().getSharedPrefString(context.getString(R.string.packagenamekey),context))) {
                        // The list size before this entry is added equals the index the entry will
                        // take; for example, a match on the third app found stores 2.
                        SettingFragment.sel_Def_Mail = mailsModels.size();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    if(MyConstant.isPrintException) e.printStackTrace();
                }
                mailsModel.setPackageName(packageName);
                mailsModels.add(mailsModel);
            }

            // This entry is appended after all the apps, so "None" is the last entry whenever the
            // list is not empty; its empty package name stands for no default mail app.
            MailsModel mailsModel = new MailsModel();
            mailsModel.setImgDrawable(ContextCompat.getDrawable(context,R.drawable.ic_launcher));
            mailsModel.setAppName("None");
            mailsModel.setPackageName("");
            mailsModels.add(mailsModel);
        }
    }

    @Override
    public MailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_mails, null, false);
        MyApplication.getInstance().overrideFonts(context, view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MailsModel mailsModel = mailsModels.get(position);
        holder.textView.setText(mailsModel.getAppName());
        holder.imageView.setImageDrawable(mailsModel.getImgDrawable());
        // The entry is compared by reference with the one at the stored index, so only that row
        // shows as checked; -1 means nothing is selected.
        if (SettingFragment.sel_Def_Mail != -1 && mailsModel == mailsModels.get(SettingFragment.sel_Def_Mail)) {
            holder.imgChecked.setImageResource(android.R.drawable.checkbox_on_background);
        } else {
            holder.imgChecked.setImageResource(android.R.drawable.checkbox_off_background);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores the clicked row's layout position as the new selection, then redraws
                // every row so the previous check mark clears.
                SettingFragment.sel_Def_Mail = holder.getLayoutPosition();
                notifyDataSetChanged();

                if (dialogAction != null) {
                    dialogAction.getDialogAction(mailsModel);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.e("size of intents", "" + mailsModels.size());
        return mailsModels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView imageView, imgChecked;


        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            imageView = itemView.findViewById(R.id.img);
            imgChecked = itemView.findViewById(R.id.img_checked);

        }
    }
}
