/*
 * Shows the host NotifyScreen activity's pending notifications in a vertical RecyclerView, or a
 * no-pending message when that list is empty or missing. The adapter gets this fragment as its
 * showNoItemCallback, so it can call noItemLeft when its list runs out. onCreateView starts with
 * the list visible, and onResume then chooses between list and message from the host's current
 * list. When the host is a different activity, no adapter is set and onResume changes nothing.
 */
package com.vallelia.authshield.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.adapter.MessageRecycler;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.interfaces.showNoItemCallback;
import com.vallelia.authshield.model.NotificationModel;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

public class MessageFragment extends Fragment implements showNoItemCallback {

    String TAG = getClass().getSimpleName();
    Context context;
    public ArrayList<NotificationModel> notificationModelsFrag;
    MessageRecycler adapter;
    TextView tv_nopendingnotification;
    RecyclerView recyclerView;
    private OnFragmentInteractionListener mListener;


    public MessageFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_message, container, false);
        context = getActivity();

        MyApplication.getInstance().overrideFonts(getActivity(),
                rootView.findViewById(R.id.frag_message));

        final ImageView nav = rootView.findViewById(R.id.nav);

        // Hides the host's floating action button while this screen is shown; other hosts are left
        // unchanged.
        if (context instanceof NotifyScreen) {
            ((NotifyScreen) context).getFloatingActionButton().setVisibility(View.GONE);
        }


        // The nav icon is hidden and its click handler does nothing.
        nav.setVisibility(View.GONE);

        nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        tv_nopendingnotification = rootView.findViewById(R.id.tv_nopendingnotification);

        if (context instanceof NotifyScreen) {
            // The adapter is built from the host's notification list, with this fragment as its
            // empty-list callback.
            adapter = new MessageRecycler(context, ((NotifyScreen) context).getNotificationModels(), this);
            recyclerView.setAdapter(adapter);
        }
        // The list starts visible here even when it is empty; onResume runs afterwards and
        // switches to the message if needed.
        tv_nopendingnotification.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (context instanceof NotifyScreen) {
                NotifyScreen ns = (NotifyScreen) context;
                if (ns.getNotificationModels() != null) {
                    // A null list and a list of size 0 both show the no-pending message, while a
                    // list of three items shows the list and hides the message.
                    if (ns.getNotificationModels().size() == 0) {
                        tv_nopendingnotification.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        tv_nopendingnotification.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    tv_nopendingnotification.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

            // Errors while switching views are printed only when MyConstant.isPrintException is
            // set, and they never reach the caller.
            if (MyConstant.isPrintException)
                e.printStackTrace();
            }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener set by addListener so the detached fragment no longer refers to it.
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only "yes" changes the views; any other value, including null, leaves the current state as
     * it is.
     */
    @Override
    public void noItemLeft(String s) {
        // "yes": the last request was tapped, so the list is empty now
        if ("yes".equals(s)) {
            tv_nopendingnotification.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the interaction listener, which onDetach clears again.
     */
    public void addListener(OnFragmentInteractionListener fragmentInteractionListener) {
        mListener = fragmentInteractionListener;
    }
}
