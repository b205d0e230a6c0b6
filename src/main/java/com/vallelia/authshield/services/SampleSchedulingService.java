package com.vallelia.authshield.services;

import android.app.IntentService;
import android.content.Intent;

/**
 * {@code IntentService} started by {@code SampleAlarmReceiver} (a
 * {@code WakefulBroadcastReceiver}) when the alarm fires.
 */
public class SampleSchedulingService extends IntentService {
	/**
	 * Started by SampleAlarmReceiver; its onHandleIntent takes no action.
	 */
	public SampleSchedulingService() {
		super("SchedulingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

}
