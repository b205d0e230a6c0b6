/*
 * Shows the license terms with an accept button and records the acceptance. The layout is inflated
 * in onCreateView, but its views are found and filled in onActivityCreated through the activity,
 * which works because the fragment's view is attached by then. Accepting stores agree=true in the
 * My_Pref preferences and reports this fragment with the string Agree to the listener set through
 * addListener. addListener must therefore be called before the user can accept, and onDetach
 * clears the listener again.
 */
package com.vallelia.authshield.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

public class EulaFragment extends Fragment {

    /**
     * Receives the Agree event; it is null until addListener is called and again after onDetach.
     */
    private OnFragmentInteractionListener mListener;
    TextView title, content;
    Typeface typeface;
    Context context;
    Object currentObject;
    Button but_accept;

    public EulaFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_launch, container, false);
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.eula_frag));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // Kept so the anonymous click listener can pass the fragment itself, since "this" inside
        // it is the listener.
        currentObject = this;
        title = getActivity().findViewById(R.id.heading);
        content = getActivity().findViewById(R.id.text);
        but_accept = getActivity().findViewById(R.id.but_accept);
        title.setText(Html.fromHtml("<html><body><b>" + getString(R.string.eula) + "</b></body></html>"));
        // The license text from MyConstant is wrapped in HTML and rendered by Html.fromHtml, so
        // any markup inside it takes effect.
        content.setText(Html.fromHtml("<html><body><p align=\"center|right\">" + MyConstant.licenseTermsText + "</p></body></html>"));
        but_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "My_Pref", getActivity().MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("agree", true);
                // commit writes synchronously, so the flag is stored before the listener reacts.
                editor.commit();
                mListener.onFragmentInteraction(currentObject, "Agree");
            }
        });
    }

    public void addListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 454 with an OK result takes the same accept path as the button; other codes
        // and other results are ignored.
        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                case 454:
                    SharedPreferences prefs = getActivity().getSharedPreferences(
                            "My_Pref", getActivity().MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("agree", true);
                    editor.commit();
                    mListener.onFragmentInteraction(currentObject, "Agree");
                    break;
            }
        }
    }
}
