package com.vallelia.authshield.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * This is a variant of InstanceIDListenerService that sends a broadcast intent so that
 * the Activity can act on the intent.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
	private static final String FRIENDLY_ENGAGE_TOPIC = "friendly_engage";
	private static final String TAG = "MyFirebaseIIDService";

	/**
	 * Each token refresh broadcasts the "fcm" action with a placeholder extra, so receivers must
	 * fetch the token themselves.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		// Logs only whether a token exists, never the token itself.
		Log.e(TAG, "FCM Token refreshed: " + (refreshedToken != null));
		/*
		 * Notify the receiver(s) of this change in the token so that the
		 * Activities can update itself if they need to.
		 */
		Intent intent = new Intent("fcm");
		// put place holder extras to the intent
		intent.putExtra("fcmkey", "yes");
		// Just broadcast that the refresh happened. We don't need to pass a copy
		// of the actual token.
		this.sendBroadcast(intent);
	}
}
