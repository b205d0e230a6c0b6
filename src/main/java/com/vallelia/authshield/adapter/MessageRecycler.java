/*
 * Shows pending authentication notifications as cards and opens the matching screen when one is
 * tapped. Each card is filled from a NotificationModel, and null fields are shown as empty text. A
 * tap tells showNoItemCallback whether this was the last card and serializes the model to JSON
 * with Gson. It then starts NotifyScreen, ExtraLayerSecurity or UpdateMail depending on the
 * extra-security flag. Finally it removes the card from the shared list passed to the constructor.
 */
package com.vallelia.authshield.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelia.authshield.activity.ExtraLayerSecurity;
import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.activity.UpdateMail;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.interfaces.showNoItemCallback;
import com.vallelia.authshield.model.NotificationModel;
import com.vallelia.authshield.util.AuthPushUtil;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageRecycler extends RecyclerView.Adapter<MessageRecycler.ViewHolder> {
    Context context;
    ArrayList<NotificationModel> notificationModels;
    showNoItemCallback showNoItemCallback;
    Handler handler = new Handler();

    public MessageRecycler(Context context, ArrayList<NotificationModel> notificationModels, showNoItemCallback showNoItemCallback) {
        this.context = context;
        this.notificationModels = notificationModels;
        this.showNoItemCallback = showNoItemCallback;

    }

    Runnable updateTextRunnable;

    @Override
    public MessageRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.items_message, null, false);
        // The inflate call passes no parent, so layout params are set here to make each card fill
        // the width and wrap its height.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MyApplication.getInstance().overrideFonts(context, holder.itemView);
        final NotificationModel model = notificationModels.get(position);
        // For a null entry, the recycled holder keeps whatever text and click listener it last
        // had.
        if (model == null) {
            return;
        }
        holder.time.setText(model.getDate() != null ? model.getDate() : "");
        holder.name.setText(model.getUser() != null ? model.getUser() : "");
        holder.org.setText(model.getOrganization() != null ? model.getOrganization() : "");
        holder.ip.setText(model.getIP() != null ? model.getIP() : "");
        // Joins city and country with a comma: "Oslo" and "Norway" give "Oslo,Norway", a city
        // alone gives "Oslo,", and a country alone gives "Norway".
        String loc = model.getCity() != null && !model.getCity().isEmpty() ? model.getCity() + "," : "";
        loc += model.getCountry() != null && !model.getCountry().isEmpty() ? model.getCountry() : "";
        holder.loc.setText(loc);
        holder.app.setText(model.getAppName() != null ? model.getAppName() : "");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This check runs before the removal below, so a count of 1 means this tap
                    // empties the list.
                    if (getItemCount() == 1) {
                        showNoItemCallback.noItemLeft("yes");
                    } else {
                        showNoItemCallback.noItemLeft("no");
                    }
                    Gson gson = new Gson();
                    // The JSON string goes to whichever screen is started as the
                    // "Notification_Details" extra; the JSONObject copy is stored only on the
                    // NotifyScreen path.
                    String json = gson.toJson(model, NotificationModel.class);
                    JSONObject json_ObjectResult = new JSONObject(json);
                    // A null flag saves the data and opens NotifyScreen; "true" opens
                    // ExtraLayerSecurity and "deny" opens UpdateMail, both compared ignoring case.
                    // Any other value starts no screen, but the card is still removed.
                    if (model.getExtraSecurity() == null) {
                        AuthPushUtil.saveNotificationData(context, json_ObjectResult);
                        Intent intent = new Intent(context, NotifyScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("Notification_Details", json);
                        intent.putExtra("from", context.getString(R.string.pull));
                        context.startActivity(intent);

                    } else if (model.getExtraSecurity().equalsIgnoreCase("true")) {
                        Intent intent = new Intent(context, ExtraLayerSecurity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("Notification_Details", json);
                        context.startActivity(intent);
                    } else if (model.getExtraSecurity().equalsIgnoreCase("deny")) {
                        Intent intent = new Intent(context, UpdateMail.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("Notification_Details", json);
                        context.startActivity(intent);

                    }
                    // Uses the holder's current layout position rather than the bound position,
                    // which can be out of date once earlier removals have shifted the list.
                    int pos = holder.getLayoutPosition();
                    notificationModels.remove(pos);
                    notifyItemRemoved(pos);

                } catch (Exception e) {
                    // Any exception, for example while parsing the JSON or starting an activity,
                    // skips the removal and leaves the card in place.
                    if(MyConstant.isPrintException) e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationModels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time, name, ip, org, loc, app;

        public ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.txt_date);
            name = itemView.findViewById(R.id.txt_name_value);
            ip = itemView.findViewById(R.id.txt_ip_value);
            org = itemView.findViewById(R.id.txt_org_value);
            app = itemView.findViewById(R.id.txt_app_value);
            loc = itemView.findViewById(R.id.txt_location_value);
        }
    }
}
