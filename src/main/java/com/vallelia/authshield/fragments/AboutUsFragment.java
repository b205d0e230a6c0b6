/*
 * Shows an about screen with the app version and the registered device ID. onCreateView inflates
 * the layout, applies the app fonts and shows a white back arrow. Only when the host is
 * NotifyScreen does it hide that activity's floating action button and make the arrow go back. The
 * version comes from the package manager and the device ID from MyApplication.
 */
package com.vallelia.authshield.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelia.authshield.activity.NotifyScreen;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshieldapp.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutUsFragment extends Fragment {

    View view;
    Context context;
    TextView tv1, tv2, tv3;

    public AboutUsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.frag_aboutus, container, false);
        context = getActivity();
        MyApplication.getInstance().overrideFonts(context, view.findViewById(R.id.aboutus));
        ImageView backImageView = view.findViewById(R.id.nav);
        backImageView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        backImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
        backImageView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        backImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
        backImageView.setVisibility(View.VISIBLE);
        // The cast on context holds because context was set from getActivity just above.
        if (getActivity() instanceof NotifyScreen) {
            ((NotifyScreen) context).getFloatingActionButton().
                    setVisibility(View.GONE);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host is checked again at click time; under any other host no click
                    // handler is set at all.
                    if (context instanceof NotifyScreen) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
        tv1 = view.findViewById(R.id.textview1);
        tv2 = view.findViewById(R.id.textview2);
        tv3 = view.findViewById(R.id.textview3);

        // If the package lookup throws, the title is still shown, only without the version suffix.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tv1.setText("Example Authenticator" + "\n v " + pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            tv1.setText("Example Authenticator");
        }
        // tv2 gets its own bold typeface after the general font override above, so this one
        // replaces it for that view.
        MyApplication.getInstance().setTypeFace(context, "fonts/segoeuisl.ttf", tv2, Typeface.BOLD);
        // The device ID is read from MyApplication, using this fragment's activity as the context.
        tv2.setText("Registered Device ID:\n" + MyApplication.getInstance().getDeviceId(context));
        return view;
    }


}
