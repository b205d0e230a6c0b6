/*
 * Shows a title and body text in a full-screen dialog. The constructor only stores the two strings
 * and the context; onCreate inflates the layout, applies the app fonts to its root container and
 * fills both text views, so the text must be given before the dialog is shown.
 */
package com.vallelia.authshield.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshieldapp.R;

public class DialogHelp extends Dialog {
    TextView tvTitle, tvContent;
    String title = "", content = "";
    Context context;
    LinearLayout ll_dialog;

    public DialogHelp(Context context, String title, String content) {
        super(context, R.style.Dialog_MyTheme);
        this.title = title;
        this.content = content;
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_help_layout);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        ll_dialog = findViewById(R.id.ll_dialog);
        MyApplication.getInstance().overrideFonts(context,ll_dialog);
        tvTitle.setText(title);
        tvContent.setText(content);
        // Back and taps outside the content both dismiss the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Width and height both fill the screen, unlike SimpleDialog, which wraps its height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
    }
}
