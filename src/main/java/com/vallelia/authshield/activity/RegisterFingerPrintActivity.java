/*
 * Shows the activity_register_finger_print layout and nothing else; no listeners, state or logic
 * are attached to it here.
 */
package com.vallelia.authshield.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vallelia.authshieldapp.R;

public class RegisterFingerPrintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_finger_print);
    }
}
