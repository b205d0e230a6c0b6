package com.vallelia.authshield.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the alarm again after a boot, while setAlarm has it enabled; cancelAlarm disables it.
 */
public class SampleBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SampleAlarmReceiver.getInstance().setAlarm(context);
	}

}
