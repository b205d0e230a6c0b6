/*
 * Inflates the home layout and returns it as the fragment's view.
 */
package com.vallelia.authshield.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallelia.authshieldapp.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    View view;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The false argument leaves the attaching to the fragment manager; the container only
        // supplies layout parameters.
        view = inflater.inflate(R.layout.frag_home, container, false);
        return view;
    }

    @Override
    public void onClick(View v) {

    }
}
