/*
 * Decides the first screen a user sees and walks them through the acceptance steps. onCreate
 * either runs proceedLogic directly or, when a stored need_update flag is "yes", shows the license
 * fragment and asks CheckVersionAsync for the store version, rerunning proceedLogic only if no
 * update is needed. proceedLogic reads the agree and licDone preferences to add the EULA fragment
 * or the license fragment, or to jump to NotifyScreen when stored credentials exist. The fragments
 * report back through one shared listener, which records each step in My_Pref and moves on.
 * fragmentStack mirrors the added fragments so that back presses and the listener's fallback can
 * pop them.
 */
package com.vallelia.authshield.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.fragments.EulaFragment;
import com.vallelia.authshield.fragments.LicenseFragment;
import com.vallelia.authshield.interfaces.OnFragmentInteractionListener;
import com.vallelia.authshield.interfaces.OnMessageRecieveCallBack;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.util.CheckVersionAsync;
import com.vallelia.authshield.util.IPlogic;
import com.vallelia.authshield.util.Progress;
import com.vallelia.authshieldapp.R;

import java.util.List;
import java.util.Stack;

public class MainActivity extends FragmentActivity 
{
	 /**
	  * Assigned from getSupportFragmentManager() only on the paths that first add a fragment, so
	  * the listener and back handling use it only after one of those paths has run.
	  */
	 private FragmentManager fragmentManager;
	 /**
	  * Holds the fragments in the order they were added to R.id.frgment, with the visible one on
	  * top; popping depends on this stack matching what the fragment manager holds.
	  */
	 private  Stack<Fragment> fragmentStack;
	 private String TAG = MainActivity.this.getClass().getSimpleName();
	 EulaFragment eulaFragment;
	 LicenseFragment licenseFragment;
	 Context context;
	 Activity activity;
	 OnFragmentInteractionListener fragInter;
	 @Override
	 protected void onCreate(final Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.eula_screen);
		 context=MainActivity.this;
		 activity=MainActivity.this;
		 fragmentStack = new Stack<>();
		 // One callback shared by the EULA and license fragments. The branch is picked first by
		 // the sender's simple class name, then by the event string: agreeing stores agree=true
		 // and adds the license fragment; finishing the license stores licDone and showDialog and
		 // opens NotifyScreen; a "notifyScreen" event does the same from any other sender;
		 // anything else steps back one fragment.
		 fragInter=new OnFragmentInteractionListener() 
		 {
			
					@Override
					public void onFragmentInteraction(Object fragment, String events) 
					{
						if(fragment.getClass().getSimpleName().equalsIgnoreCase("EulaFragment") || fragment.getClass().getSimpleName().equalsIgnoreCase("Agree"))
						{
							// commit() writes synchronously, so the flag is stored before the next
							// screen reads it.
							getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
							eulaFragment=null;
							FragmentTransaction shift = fragmentManager.beginTransaction();
							licenseFragment=new LicenseFragment();
							licenseFragment.addListener(fragInter);
							shift.add(R.id.frgment, licenseFragment);
							shift.commit();
						}
						else if(fragment.getClass().getSimpleName().equalsIgnoreCase("LicenseFragment"))
						{
							FragmentTransaction shift = fragmentManager.beginTransaction();
							shift.remove(licenseFragment);
							shift.commit();
							getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("licDone", true).putBoolean("showDialog", true).commit();
							Intent mIntent=new Intent(context,NotifyScreen.class);
							// CLEAR_TASK together with NEW_TASK clears every activity in the task,
							// this one included, so no finish() call is needed here.
							mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
							MainActivity.this.startActivity(mIntent);
						}
						else if(events.equalsIgnoreCase("notifyScreen"))
						{
							getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putBoolean("licDone", true).putBoolean("showDialog", true).commit();
							Intent mIntent=new Intent(context,NotifyScreen.class);
							MainActivity.this.startActivity(mIntent);
							finish();
						}
						else
						{
							FragmentTransaction shift = fragmentManager.beginTransaction();
							// Needs at least two fragments on the stack: the top one is popped and
							// removed, then the new top is resumed and shown.
							shift.remove(fragmentStack.pop());
							fragmentStack.lastElement().onResume();
							shift.show(fragmentStack.lastElement());
							shift.commit();
						}
					}
		};
		ConnectivityManager connMgr =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A device without a mobile (or Wi-Fi) radio gives no network info for it.
        boolean isWifiConn=wifiInfo!=null && wifiInfo.isConnected();
        boolean isMobileConn=mobileInfo!=null && mobileInfo.isConnected();
        NetworkInfo.DetailedState state=mobileInfo!=null ? mobileInfo.getDetailedState() : null;
		// need_update is written by the version check below; any value other than "yes" takes the
		// normal path and also starts a background version check.
		if(!MyApplication.getInstance().getSharedPrefString("need_update",MainActivity.this).equalsIgnoreCase("yes"))
		{
			proceedLogic();
			MyApplication.getInstance().checkLatestVersion(this,false);
		}
		else
		{
			// An earlier check found a newer store version, so the license fragment is shown while
			// the store version is fetched again; the flow continues only if the installed app is
			// now current.
			licenseFragment=new LicenseFragment();
			licenseFragment.addListener(fragInter);
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction shift = fragmentManager.beginTransaction();
			shift.add(R.id.frgment, licenseFragment);
			fragmentStack.push(licenseFragment); 
			shift.commit();
			// Without a network the check is skipped and only an alert appears; need_update stays
			// "yes", so the next launch comes back to this branch.
			if(!IPlogic.isNetworkAvailable(context))
				MyApplication.getInstance().showAlert(context, "No internet available!");
			else
			{
			try {
				final Progress progress=new Progress(context);
				progress.show();
				// The callback receives the store version name; a null or empty message leaves
				// need_update and appVersion untouched and does not continue the flow.
				new CheckVersionAsync(activity, new OnMessageRecieveCallBack() 
				{
					
					@Override
					public void onMessageRecieve(String message) 
					{
						try {
							if(progress!=null)
							{
								progress.dismiss();
							}
							String appVersion="";
							String playVersion=message;
							appVersion=activity.getPackageManager().getPackageInfo(activity.getPackageName(),  0).versionName;
							
							if(playVersion!=null && !playVersion.isEmpty())
							{
								// The version names are compared part by part as numbers. For
								// example, "1.9" against "1.10" marks an update as needed.
								if(compareVersions(appVersion, playVersion)<0)
								{
									// Keeping need_update at "yes" sends later launches back into
									// this branch until the installed version catches up.
									MyApplication.getInstance().showUpdateVersionDialog(activity, playVersion);
										MyApplication.getInstance().saveSharedPrefString("need_update", "yes", MainActivity.this);
								}
								else
								{
									MyApplication.getInstance().saveSharedPrefString("need_update", "no", MainActivity.this);
									proceedLogic();
								}
								MyApplication.getInstance().saveSharedPrefString("appVersion",appVersion, MainActivity.this);	
							}	
							Log.d("update","Current version "+appVersion+"playstore version "+playVersion);
						
						} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	 } 
	 
	 
	 
	 /**
	  * Routes by two My_Pref flags: without agree the EULA fragment is added; with agree but no
	  * licDone the license fragment is added; with both, stored credentials from DatabaseHandler
	  * send the user to NotifyScreen, and a null or empty credential list shows the license
	  * fragment again.
	  */
	 private void proceedLogic()
	 {
		 	SharedPreferences prefs = getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
		  	boolean isAgree = prefs.getBoolean("agree", false);
		  	boolean isLictDone= prefs.getBoolean("licDone", false); 
		  	if(!isAgree)
		  	{
					eulaFragment=new EulaFragment();
					eulaFragment.addListener(fragInter);
					fragmentManager = getSupportFragmentManager();
					FragmentTransaction shift = fragmentManager.beginTransaction();
					shift.add(R.id.frgment, eulaFragment);
					fragmentStack.push(eulaFragment);  
					shift.commit();
		  	}
		  	else if(!isLictDone)
		  	{
					licenseFragment=new LicenseFragment();
					licenseFragment.addListener(fragInter);
					fragmentManager = getSupportFragmentManager();
					FragmentTransaction shift = fragmentManager.beginTransaction();
					shift.add(R.id.frgment, licenseFragment);
					fragmentStack.push(licenseFragment); 
					shift.commit();
		  	}
		  	else
		  	{
		  		DatabaseHandler db=new DatabaseHandler(context);
				if((db.getAllCred()!=null && db.getAllCred().size()>0))
				{
					Intent notifyIntent=new Intent(context,NotifyScreen.class);
					startActivity(notifyIntent);
					finish();
				}
				else
				{
					licenseFragment=new LicenseFragment();
					licenseFragment.addListener(fragInter);
					fragmentManager = getSupportFragmentManager();
					FragmentTransaction shift = fragmentManager.beginTransaction();
					shift.add(R.id.frgment, licenseFragment);
					fragmentStack.push(licenseFragment); 
					shift.commit(); 
				}
		  	}
	 }
	 
	 /**
	  * Compares dotted version names such as "1.9" and "1.10" part by part as numbers, a missing
	  * part counting as 0. Negative when a is older than b, 0 when equal, positive when newer.
	  */
	 public static int compareVersions(String a, String b)
	 {
		 // Example: "1.2" against "1.2.0" splits into 2 and 3 parts; the third round compares 0
		 // with 0, so the result is 0. A part that isn't a number throws NumberFormatException to
		 // the caller.
		 String[] x=a.trim().split("\\."), y=b.trim().split("\\.");
		 for(int i=0;i<Math.max(x.length,y.length);i++)
		 {
			 // Integer.compare returns -1, 0 or 1, so large parts can't flip the sign the way a
			 // plain subtraction could.
			 int diff=Integer.compare(i<x.length ? Integer.parseInt(x[i]) : 0, i<y.length ? Integer.parseInt(y[i]) : 0);
			 if(diff!=0)
				 return diff;
		 }
		 return 0;
	 }

	 /**
	  * Opens SetPin in set mode (SETPIN_KEY true) for a result; CLEAR_TOP with SINGLE_TOP reuses a
	  * SetPin already in the task, which then rereads the mode in onNewIntent.
	  */
	 private void setPinLaunch()
	 {
		 Intent pinScreen = new Intent(context,SetPin.class);
		 pinScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 pinScreen.putExtra(SetPin.SETPIN_KEY,true);
		 startActivityForResult(pinScreen, SetPin.SETPINREQUESTCODE);
	 }
	 /**
	  * Acts only on RESULT_OK for SETPINREQUESTCODE: it marks the passcode as set, turns off the
	  * scanner button option, asks for the scanner popup and moves to NotifyScreen; cancelled or
	  * other results leave the user here.
	  */
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			try
			{
				super.onActivityResult(requestCode, resultCode, data);
				if (resultCode == Activity.RESULT_OK) 
				{
					if(requestCode == SetPin.SETPINREQUESTCODE)
					{
						MyApplication.getInstance().saveSharedPrefBool(SetPin.SETPIN_KEY, true, MainActivity.this);
						getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(context.getString(R.string.show_scanner_btn_option), false).commit();
						getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(context.getString(R.string.show_scanner_popup), true).commit();
						Intent mIntent=new Intent(context,NotifyScreen.class);
						startActivity(mIntent);
						finish();
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		@Override
	    protected void onResume() 
	    {
		    	super.onResume();
		    	// The four device checks run in this order, and only the first that matches is
		    	// shown as a toast; when none match the method returns at once, so the
		    	// RemoteDao.isReleased check below runs only after a warning was shown.
		    	if (MyApplication.isRooted() || MyApplication.getInstance().checkUsbDebugging(context) || MyApplication.getInstance().checkRunningonEmulator() || (!MyApplication.getInstance().isSecurityUpdated(context)))
		    	{
			    	if (MyApplication.isRooted())
			    	{
			    		 MyApplication.getInstance().showToast(context, getString(R.string.deviceisrooted));
			    	}
			    	else if (MyApplication.getInstance().checkUsbDebugging(context))
			    	{
			    		
			    		MyApplication.getInstance().showToast(context, getString(R.string.checkusbdeugging));
			    	}
			    	else if (MyApplication.getInstance().checkRunningonEmulator())
			    	{
			    		MyApplication.getInstance().showToast(context, getString(R.string.checkandroidemulator));
			    	}
			    	else if (!MyApplication.getInstance().isSecurityUpdated(context))
			    	{
			    		MyApplication.getInstance().showToast(context, getString(R.string.securitynotupdated));
			    	}
			    	
		    	}
		    	else
		    	{
		    		return;
		    	}
		    if(RemoteDao.isReleased)
			{
				finish();
			}
			    
		}
		@Override
		public void onBackPressed ()
		{
			 // Example: with [EULA, license] on the stack, back removes the license fragment and
			 // shows the EULA again; with one fragment or none, the default back handling takes
			 // over.
			 if(fragmentStack.size() >= 2)
			 {
		            FragmentTransaction shift = fragmentManager.beginTransaction();
		            // show() does not drive the fragment lifecycle, so onPause and onResume are
		            // called directly to let the fragments react to being covered or uncovered.
		            fragmentStack.lastElement().onPause();
		            shift.remove(fragmentStack.pop());
		            fragmentStack.lastElement().onResume();
		            shift.show(fragmentStack.lastElement());
		            shift.commit();
			 }
			 else
		           super.onBackPressed();
		}

	  @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        // Hands the permission result to every attached fragment, so a fragment whose request
	        // went through this activity still gets its callback.
	        List<Fragment> fragments = getSupportFragmentManager().getFragments();
	        if (fragments != null) {
	            for (Fragment fragment : fragments) {
	                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            }
	        }
	    }

		
}
