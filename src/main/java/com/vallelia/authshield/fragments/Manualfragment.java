/*
 * Shows the frag_manual layout and nothing else; it binds no views and keeps no state beyond the
 * inflated view.
 */
package com.vallelia.authshield.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallelia.authshieldapp.R;

public class Manualfragment extends Fragment {
    View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to container.
        view=inflater.inflate(R.layout.frag_manual,container,false);

        return  view;
    }
}
