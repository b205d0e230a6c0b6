/*
 * Widget provider for the layout_appwidget_large layout with two controls. The
 * tv_btn/ll_previouslybuilt pair broadcasts SYNC_CLICKED and the tv_btn_sec/ll_sec pair broadcasts
 * UPDATE_VIEW. Either click with a stored record swaps the clicked control for its progress view,
 * resets the other to its button and passes this instance to IPlogic.ipMethod; without a record it
 * shows a toast. myIpCallBack restores both buttons and forwards the status to
 * MyApplication.updateipCallBackLogic with the static updatelaunchClicked flag, true after
 * SYNC_CLICKED and false after UPDATE_VIEW. Each update rebuilds the full layout, so every one of
 * the four click intents is attached again each time.
 */
package com.vallelia.authshield.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.iPcallBack;
import com.vallelia.authshieldapp.R;

/**
 * Implementation of App Widget functionality.
 */
public class CopyOfWidgetProviderLargeOld extends AppWidgetProvider implements iPcallBack
{
	/**
	 * Assigned in onUpdate and onReceive before IPlogic runs; myIpCallBack skips all its work
	 * while it is null.
	 */
	Context context;
	RemoteViews remoteViews;
	ComponentName watchWidget;
	/**
	 * Static so it survives the new provider instance the system creates per broadcast; it records
	 * which control was clicked last, and a later click before the callback overwrites it.
	 */
	public static boolean updatelaunchClicked = false;
	private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
	private static final String UPDATE_VIEW = "update_view";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{	
	    remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidget_large);
	    watchWidget = new ComponentName(context, CopyOfWidgetProviderLargeOld.class);
	    this.context = context;
	    remoteViews.setOnClickPendingIntent(R.id.tv_btn, getPendingSelfIntent(context, SYNC_CLICKED));
	    remoteViews.setOnClickPendingIntent(R.id.ll_previouslybuilt, getPendingSelfIntent(context, SYNC_CLICKED));
	    // The secondary control and its container both send UPDATE_VIEW, mirroring the
	    // SYNC_CLICKED pair above.
	    remoteViews.setOnClickPendingIntent(R.id.tv_btn_sec, getPendingSelfIntent(context, UPDATE_VIEW));
	    remoteViews.setOnClickPendingIntent(R.id.ll_sec, getPendingSelfIntent(context, UPDATE_VIEW));        
	    // Updates every instance of this provider by component name; appWidgetIds is not used.
	    appWidgetManager.updateAppWidget(watchWidget, remoteViews);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The base class turns standard widget broadcasts into onUpdate and the other lifecycle
		// calls before the custom actions are tested.
		super.onReceive(context, intent);
		this.context = context;
		
		if (SYNC_CLICKED.equals(intent.getAction()))
		{
			// Marks the run as started from the primary control, so myIpCallBack forwards true.
			updatelaunchClicked = true;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidget_large);
		    watchWidget = new ComponentName(context, CopyOfWidgetProviderLargeOld.class);
		    DatabaseHandler db = DatabaseHandler.getInstance(context);
			if (db.getRecord() != null) 
			{
				//show progress in place of the sync button
				remoteViews.setViewVisibility(R.id.tv_btn, View.GONE);
				remoteViews.setViewVisibility(R.id.ll_progress, View.VISIBLE);
				// Resets the secondary control so only the clicked control shows progress.
				remoteViews.setViewVisibility(R.id.tv_btn_sec, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ll_progress_sec, View.GONE);
				IPlogic iPlogic = new IPlogic(context.getApplicationContext());
				// This instance is the callback target, which is why the context field is assigned
				// at the top of onReceive.
				iPlogic.ipMethod(this);
			}
			else
				Toast.makeText(context, "No Valid Credentials", Toast.LENGTH_SHORT).show();
			
		    //refresh button click
		    remoteViews.setOnClickPendingIntent(R.id.tv_btn, getPendingSelfIntent(context, SYNC_CLICKED));
		    remoteViews.setOnClickPendingIntent(R.id.ll_previouslybuilt, getPendingSelfIntent(context, SYNC_CLICKED));
		    
		    //update view button click
		    remoteViews.setOnClickPendingIntent(R.id.tv_btn_sec, getPendingSelfIntent(context, UPDATE_VIEW));
		    remoteViews.setOnClickPendingIntent(R.id.ll_sec, getPendingSelfIntent(context, UPDATE_VIEW));
		    
		    // The new RemoteViews replaces the previous one, so the four click intents set just
		    // above keep both controls responding.
		    appWidgetManager.updateAppWidget(watchWidget, remoteViews );
		}
		else if (UPDATE_VIEW.equals(intent.getAction()))
		{			
			// Marks the run as started from the secondary control, so myIpCallBack forwards false.
			updatelaunchClicked = false;
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidget_large);
		    watchWidget = new ComponentName(context, CopyOfWidgetProviderLargeOld.class);
		    DatabaseHandler db = DatabaseHandler.getInstance(context);
			if (db.getRecord() != null)
			{
				//show progress in place of the update view button
				remoteViews.setViewVisibility(R.id.tv_btn_sec, View.GONE);
				remoteViews.setViewVisibility(R.id.ll_progress_sec, View.VISIBLE);
				// Mirror of the SYNC_CLICKED branch: the primary control returns to its button
				// while the secondary shows progress.
				remoteViews.setViewVisibility(R.id.tv_btn, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ll_progress, View.GONE);
				
				IPlogic iPlogic = new IPlogic(context.getApplicationContext());
				iPlogic.ipMethod(this);
			}
			else
				Toast.makeText(context, "No Valid Credentials", Toast.LENGTH_SHORT).show();
			
			//refresh button click
			remoteViews.setOnClickPendingIntent(R.id.tv_btn, getPendingSelfIntent(context, SYNC_CLICKED));
		    remoteViews.setOnClickPendingIntent(R.id.ll_previouslybuilt, getPendingSelfIntent(context, SYNC_CLICKED));
		    
		    //update view button click
		    remoteViews.setOnClickPendingIntent(R.id.tv_btn_sec, getPendingSelfIntent(context, UPDATE_VIEW));
		    remoteViews.setOnClickPendingIntent(R.id.ll_sec, getPendingSelfIntent(context, UPDATE_VIEW));
		    
		    appWidgetManager.updateAppWidget(watchWidget, remoteViews );
		}
	}
	
	protected PendingIntent getPendingSelfIntent(Context context, String action)
	{
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		// The cast keeps the low 32 bits of the millisecond time; a request code differing from
		// earlier ones stops this PendingIntent from matching an existing one with the same
		// action.
		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, 0);
	}

	@Override
	public void myIpCallBack(String status) 
	{
		if (context != null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidget_large);
		    watchWidget = new ComponentName(context, CopyOfWidgetProviderLargeOld.class);
		    // Both controls go back to their buttons, whichever one started the run.
		    remoteViews.setViewVisibility(R.id.tv_btn, View.VISIBLE);
		    remoteViews.setViewVisibility(R.id.ll_progress, View.GONE);
		    remoteViews.setViewVisibility(R.id.tv_btn_sec, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.ll_progress_sec, View.GONE);
			remoteViews.setOnClickPendingIntent(R.id.tv_btn, getPendingSelfIntent(context, SYNC_CLICKED));
			remoteViews.setOnClickPendingIntent(R.id.ll_previouslybuilt, getPendingSelfIntent(context, SYNC_CLICKED));
			remoteViews.setOnClickPendingIntent(R.id.tv_btn_sec, getPendingSelfIntent(context, UPDATE_VIEW));
		    remoteViews.setOnClickPendingIntent(R.id.ll_sec, getPendingSelfIntent(context, UPDATE_VIEW));
		    appWidgetManager.updateAppWidget(watchWidget, remoteViews);
		}
		
		//IP response
		if (context != null)
		{
			// Both branches differ only in the boolean, which mirrors the static flag.
			if (updatelaunchClicked)
				MyApplication.getInstance().updateipCallBackLogic(context, status, true);
			else
				MyApplication.getInstance().updateipCallBackLogic(context, status, false);
		}
	}
}
