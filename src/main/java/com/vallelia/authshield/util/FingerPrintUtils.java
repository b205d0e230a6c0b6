/*
 * Runs one fingerprint check behind a modal dialog. openFingerScanner first turns away missing
 * hardware, a missing permission or no enrolled finger with a toast. It then stops any earlier
 * scan, shows a non-cancellable dialog and starts listening with a fresh CancellationSignal. The
 * dialog and signal fields are shared with the listener. Success closes the dialog and forwards an
 * empty payload to the host activity, failures and help text rewrite the dialog message, and
 * errors close it with a toast unless the scan was cancelled.
 */
package com.vallelia.authshield.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.vallelia.authshield.activity.ExtraLayerSecurity;
import com.vallelia.authshield.activity.NotifyScreen;

/**
 * Asks for a finger in a dialog while FingerprintManager listens. A recognised finger closes the
 * dialog and calls showConfirmation on the host activity (ExtraLayerSecurity or NotifyScreen); a
 * finger that is not recognised is reported in the dialog, which keeps listening until Cancel.
 */
@SuppressWarnings("deprecation")
public class FingerPrintUtils {

    private final Context context;
    private AlertDialog dialog;
    private CancellationSignal cancellationSignal;

    public FingerPrintUtils(Context context) {
        this.context = context;
    }

    public void openFingerScanner() {
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(context, "Finger Scanner hardware not supported!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "permission not granted!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(context, "No fingerprint registered on this device. Please add one in the device settings.", Toast.LENGTH_LONG).show();
            return;
        }

        // a scan still open from an earlier call is stopped first
        stopListening();
        cancellationSignal = new CancellationSignal();
        // The listener and the Cancel button use this local copy, so callbacks from an earlier
        // scan check their own signal rather than whichever one the field holds later.
        final CancellationSignal signal = cancellationSignal;
        dialog = new AlertDialog.Builder(context)
                .setTitle("Fingerprint")
                .setMessage("Touch the fingerprint sensor")
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        signal.cancel();
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();

        // No crypto object is passed, so a match shows only that an enrolled finger touched the
        // sensor; no key or cipher is unlocked by it.
        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                closeDialog();
                // The payload is always empty, because there is no crypto result to pass on.
                showConfirmation(new byte[0]);
            }

            @Override
            public void onAuthenticationFailed() {
                setMessage("Fingerprint not recognised. Try again.");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                setMessage(String.valueOf(helpString));
            }

            // Cancel, and stopListening before a new scan, both cancel the signal first, so the
            // error that follows is dropped here; for an older scan this also keeps it from
            // closing the newer dialog.
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // a scan cancelled through Cancel needs no message
                if (signal.isCanceled()) {
                    return;
                }
                closeDialog();
                Toast.makeText(context, String.valueOf(errString), Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    private void showConfirmation(byte[] payload) {
        // A context other than these two activities gets nothing, so a success there is silently
        // ignored.
        if (context instanceof ExtraLayerSecurity) {
            ((ExtraLayerSecurity) context).showConfirmation(payload);
        } else if (context instanceof NotifyScreen) {
            ((NotifyScreen) context).showConfirmation(payload);
        }
    }

    private void setMessage(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(message);
        }
    }

    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so later setMessage calls do nothing.
        dialog = null;
    }

    private void stopListening() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        closeDialog();
    }
}
