/*
 * Runs a full-screen camera scanner that decodes only QR codes, with a lasting hint bar and a
 * see-through dialog that plays an animated instruction image. onCreate builds the scanner view,
 * the hint bar and the dialog. onResume registers this activity for results and starts the camera,
 * and onPause stops it. When a code is decoded, handleResult returns its text to the caller and
 * finishes. The dialog closes when the image fails to load, from a delayed task once the image is
 * ready, through the proceed button, or in onDestroy, which also clears that delayed task.
 */
package com.vallelia.authshield.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * ZXingScannerView calls handleResult on this activity for each decoded code, once onResume has
 * registered it as the handler.
 */
public class SimpleScannerActivityZxing extends Activity implements
        ZXingScannerView.ResultHandler {

    private String TAG = getClass().getSimpleName();
    private ZXingScannerView mScannerView;
    /**
     * The same dialog is closed from the Glide listener, the delayed task, the proceed button and
     * onDestroy.
     */
    Dialog dialog;
    /**
     * Stays null until the animation is ready, so onDestroy has to check it before clearing
     * callbacks.
     */
    Handler handler;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
            mScannerView.setAutoFocus(true);
            // Restricting the formats to QR_CODE keeps the scanner from reporting any other
            // barcode type.
            List<BarcodeFormat> barcodeFormats = new ArrayList<>();
            barcodeFormats.add(BarcodeFormat.QR_CODE);
            mScannerView.setFormats(barcodeFormats);
            setContentView(mScannerView);                // Set the scanner view as the content view

            // LENGTH_INDEFINITE keeps the hint on screen, and nothing in this class dismisses it.
            Snackbar snackbar = Snackbar.make(mScannerView, "Align the QR code within the frame to proceed", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            // snackbar_text is the design library's id for the Snackbar message view; the hint is
            // centred and may wrap to five lines.
            TextView tv = sbView.findViewById(R.id.snackbar_text);
            tv.setGravity(Gravity.CENTER);
            tv.setMaxLines(5);
            snackbar.show();

            dialog = new Dialog(SimpleScannerActivityZxing.this, R.style.GifDialogTheme);
            // Cancelable, so back or a tap outside closes the dialog before the timer does.
            dialog.setCancelable(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LayoutInflater inflater = LayoutInflater.from(this);
            View inflate = inflater.inflate(R.layout.dialog_gif, null, false);
            dialog.setContentView(inflate);
            ImageView imgGif = inflate.findViewById(R.id.img_gif);
            // Sizes are 70% of screen width, e.g. 1080 px gives 756 px; the image is made square
            // at 756×756 and the button matches its width.
            int width = getResources().getDisplayMetrics().widthPixels;
            width = (int) (width * 0.7);
            try {
                int height = getResources().getDisplayMetrics().heightPixels;
                imgGif.setLayoutParams(new LinearLayout.LayoutParams(width, 1 * width));
                final Button btnProceed = inflate.findViewById(R.id.btn_gif_proceed);
                btnProceed.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The proceed button is hidden here and again when the image is ready, so the
                // dialog is closed by cancelling or by the timer.
                btnProceed.setVisibility(View.GONE);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imgGif);

                // Glide plays the raw animated resource into the image target; the listener only
                // reacts to the load result and leaves display to Glide.
                Glide.with(this)
                        .load(R.raw.mobile_scan_three)
                        .listener(new RequestListener<Integer, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                                try {
                                    // On a failed load the dialog would be empty, so it is closed.
                                    dialog.dismiss();

                                } catch (Exception ex) {
                                    if (MyConstant.isPrintException)
                                        ex.printStackTrace();
                                }
                                // Returning false lets Glide continue its default failure
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                try {

                                    btnProceed.setVisibility(View.GONE);
                                    // Close the instruction dialog automatically after the animation has played
                                    handler = new Handler(getMainLooper());
                                    // The runnable is posted on the main looper so dismiss runs on
                                    // the UI thread. It auto-closes the dialog 5500 ms after the
                                    // animation is ready; onDestroy removes it if still queued.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }, 5500);
                                } catch (Exception ex) {
                                    if (MyConstant.isPrintException)
                                        ex.printStackTrace();
                                }
                                // Returning false lets Glide still set the loaded drawable on the
                                // target.
                                return false;
                            }
                        })
                        .into(imageViewTarget);
                btnProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }

                });
				// The dialog is shown at once; the image appears when Glide finishes loading.
				dialog.show();
            } catch (Exception ex) {
                if (MyConstant.isPrintException)
                    ex.printStackTrace();
            }

        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        // The camera starts in onResume and stops in onPause, so it is held only while the
        // activity is in the foreground.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }


    /**
     * Stopping the camera before finishing prevents further frames from being decoded. The caller
     * reads the code text from the SCAN_RESULT extra with RESULT_OK.
     */
    @Override
    public void handleResult(Result rawResult) {
        // Prints the scan format (qrcode, pdf417 etc.)
        Log.v(TAG, rawResult.getBarcodeFormat().toString());
        try {
            mScannerView.stopCamera();
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SCAN_RESULT", rawResult.getText().toString());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending callback, so the delayed dismiss cannot run after
            // the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        try {
            if (dialog != null) {
                // Dismissing here keeps the dialog window from staying attached to the destroyed
                // activity.
                dialog.dismiss();
            }
        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }
}
