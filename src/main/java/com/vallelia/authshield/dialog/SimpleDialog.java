/*
 * Shows a title, a description and an OK button in a dialog that spans the screen width. onCreate
 * inflates the layout, looks up the three views, applies the app fonts and fills both texts, but
 * sets no click handler on the button. The getters expose the views so a caller can attach one;
 * they return null until onCreate has run, so they are only usable once the dialog is shown.
 */
package com.vallelia.authshield.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshieldapp.R;

public class SimpleDialog extends Dialog {
    TextView tv_title, tv_des;
    Button btn_ok;
    String title, des;
    Context context;

    public SimpleDialog(@NonNull Context context, String title, String des) {
        super(context, R.style.MyAlertDialogTheme);
        this.context = context;
        this.title = title;
        this.des = des;
    }

    public TextView getTv_title() {
        return tv_title;
    }

    public void setTv_title(TextView tv_title) {
        this.tv_title = tv_title;
    }

    public TextView getTv_des() {
        return tv_des;
    }

    public void setTv_des(TextView tv_des) {
        this.tv_des = tv_des;
    }

    public Button getBtn_ok() {
        return btn_ok;
    }

    public void setBtn_ok(Button btn_ok) {
        this.btn_ok = btn_ok;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_simple);
        // The width fills the screen and the height wraps the content. Set after setContentView,
        // which sizes a floating window to wrap its content.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        tv_title = findViewById(R.id.dialog_tv_title);
        tv_des = findViewById(R.id.dialog_tv_des);

        btn_ok = findViewById(R.id.dialog_btn_ok);

        // These setters store the same views assigned just above, so the fields end up unchanged.
        setBtn_ok(btn_ok);
        setTv_title(tv_title);
        setTv_des(tv_des);

        LinearLayout ll_dialog_simple = findViewById(R.id.ll_dialog);
        MyApplication.getInstance().overrideFonts(context, ll_dialog_simple);

        tv_title.setText(title);
        tv_des.setText(des);

        // Back and taps outside the dialog both dismiss it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

    }
}
