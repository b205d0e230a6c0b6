package com.vallelia.authshield.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vallelia.authshield.receivers.SampleAlarmReceiver;
import com.vallelia.authshield.util.IpLogicOnlyService;

/**
 * {@code IntentService} started by {@code SampleAlarmReceiver} (a
 * {@code WakefulBroadcastReceiver}) when the alarm fires.
 */
public class SampleSchedulingService extends IntentService {
	/**
	 * Started by SampleAlarmReceiver; onHandleIntent reports a changed IP.
	 */
	public SampleSchedulingService() {
		super("SchedulingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// ipMethod starts an AsyncTask, so it runs on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new IpLogicOnlyService(getApplicationContext()).ipMethod();
			}
		});
		SampleAlarmReceiver.completeWakefulIntent(intent);
	}

}
