package com.vallelia.authshield.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.vallelia.authshield.services.SampleSchedulingService;

/**
 * When the alarm fires, this WakefulBroadcastReceiver receives the broadcast Intent
 * and then starts the IntentService {@code SampleSchedulingService} to do some work.
 */
public class SampleAlarmReceiver extends
		WakefulBroadcastReceiver {
	private static SampleAlarmReceiver sampleAlarmReceiver;
	public static SampleAlarmReceiver getInstance() {
		return (sampleAlarmReceiver == null) ? (sampleAlarmReceiver = new SampleAlarmReceiver()) : sampleAlarmReceiver;
	}

	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		/*
		 * Create a new intent to deliver to the service while the wake lock is held.
		 */
		Intent service = new Intent(context, SampleSchedulingService.class);
		/* Start the service directly with this method: */
		startWakefulService(context, service);
	}

	/**
	 * Sets a repeating inexact alarm that broadcasts to this receiver, through the same
	 * PendingIntent that cancelAlarm cancels.
	 * @param context
	 */
	public void setAlarm(Context context) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i_polling = new Intent(context, SampleAlarmReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(context, 0, i_polling, 0);
		if (alarmMgr != null) {
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
		}

		// Enable {@code SampleBootReceiver} so that it sets the alarm again when the device is
		// rebooted.
		ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Cancels the alarm.
	 * @param context
	 */
	public void cancelAlarm(Context context) {
		// If the alarm has been set, cancel it.
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i_polling = new Intent(context, SampleAlarmReceiver.class);
		// Cancelling needs the same component, request code 0 and flags as the PendingIntent that
		// set the alarm. A different one would not match and would cancel nothing.
		alarmIntent = PendingIntent.getBroadcast(context, 0, i_polling, 0);
		// getSystemService may return null, so cancel only when a manager exists.
		if (alarmMgr != null) {
			alarmMgr.cancel(alarmIntent);
		}

		// Disable {@code SampleBootReceiver} so that it doesn't automatically restart the
		// alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP keeps the running process alive while the boot receiver is switched off.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
