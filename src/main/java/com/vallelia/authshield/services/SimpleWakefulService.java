package com.vallelia.authshield.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class SimpleWakefulService extends IntentService {
	public SimpleWakefulService() {
		super("SimpleWakefulService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs five passes of 5 seconds each on the IntentService worker thread, about 25 seconds
		// in total. An interrupt only shortens the current pass.
		int n = 0;
		while (n < 5) {
			n++;
			// Sleep (this pause simulates doing some work)
			Log.i("SimpleWakefulReceiver", "Running service " + n + "/5 @ " + SystemClock.elapsedRealtime());
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
		Log.i("SimpleWakefulReceiver", "Completed service @ " + SystemClock.elapsedRealtime());
	}
}
