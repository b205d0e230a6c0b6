package com.vallelia.authshield.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A "Please wait..." progress dialog that the caller shows and dismisses around a request.
 */
public class Progress extends ProgressDialog {

    public Progress(Context context) {
        super(context);
        setMessage("Please wait...");
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
