/*
 * Finds the device's current network addresses and reports them, encrypted, to a server built from
 * stored credentials. The constructor takes a snapshot of connectivity, Wi-Fi state and
 * credentials, and later calls read those fields. So an instance reflects the network as it was
 * when it was built. ipMethod checks that snapshot and reads the local IPv4 address. runAsync then
 * fetches the public address off the main thread, and updateIp posts it. Results reach the caller
 * as status strings through definingiPCallback. Failures set an alarm through SampleAlarmReceiver,
 * and an accepted update cancels it.
 */
package com.vallelia.authshield.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vallelia.authshield.activity.CryptLib;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.dataaccess.RemoteDao;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.NotificationModel;
import com.vallelia.authshield.receivers.SampleAlarmReceiver;
import com.vallelia.authshieldapp.R;

import cz.msebera.android.httpclient.Header;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * handles all the network logic
 * 
 */
public class IPlogic {

	private String lastprivateIp;

	private boolean isVisibility = true;

	/**
	 * Local address found by ipMethod. runAsync compares it with the public address to choose the
	 * ip type, and an accepted update saves it to preferences.
	 */
	private String privateIP = "";

	/**
	 * Public address parsed from the lookup reply. A failed lookup leaves the previous value here,
	 * because the background task returns this field rather than a local.
	 */
	private String publicIP = "";

	private static final String TAG = "InternetReceiver";

	/**
	 * Set once in the constructor. Each request method checks it first and reports NO_INTERNET
	 * when it is false.
	 */
	private boolean isConnectingtoInternet = false;

	/**
	 * Assigned only in the constructor, and only when a network is connected. It stays false with
	 * no connection and is not refreshed afterwards.
	 */
	private boolean isWifiConnected;
	private String lastpublicIP;
	String logRes = "";
	String[] response = new String[2];

	/**
	 * Static, so each new instance replaces the context used by every instance and by callbacks
	 * still pending.
	 */
	private static Context context;

	/**
	 * Credentials row loaded once at construction. ipMethod and the public-address lookup rely on
	 * it, while both updateIp methods read a fresh record.
	 */
	Credentials credentialsGlobal;

	URL url;

	/**
	 * Status codes handed to iPcallBack.myIpCallBack. A server reply without "success" is passed
	 * on as its raw body instead of one of these.
	 */
	public static final String NO_INTERNET = "no_internet";
	public static final String NO_CREDENTIALS = "no_credentials";
	public static final String NO_IPCHANGE = "no_ipchange";
	public static final String NO_VISIBILITY = "no_visibility";
	public static final String STARTING_ALARM = "starting_alarm";
	public static final String SUCCESS_0 = "success_0";
	public static final String SUCCESS_1 = "success_1";
	public static final String NO_WIFi = "nowifi";
	public static final String EXCEPTION_OCCURED = "exception_occured";

	/**
	 * Marks Wi-Fi only when the active network's type is TYPE_WIFI; mobile and any other type both
	 * leave the flag false. Credentials are read last, and a null record makes ipMethod report
	 * NO_CREDENTIALS.
	 */
	@SuppressWarnings("unused")
	public IPlogic(Context mcontext) {

		context = mcontext;
		try {
			Log.e("tag", "starting log");			
		} catch (Exception e) {
			if(MyConstant.isPrintException)e.printStackTrace();
		}
		ConnectivityManager connMgr = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

		isConnectingtoInternet = isNetworkAvailable(context);

		if (isConnectingtoInternet) {
			if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				isWifiConnected = true;
			} else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				isWifiConnected = false;
			} else {
				isWifiConnected = false;
			}
		}
		credentialsGlobal = DatabaseHandler.getInstance(context).getRecord();
	}

	/**
	 * Single exit for status reporting: it logs the code and forwards it only if a callback was
	 * given, so a null callback is allowed.
	 */
	public void definingiPCallback(iPcallBack mIpcallbackInterface, String responseMessage) {
		Log.e(TAG, "point callback : " + responseMessage);

		if (mIpcallbackInterface != null)
			mIpcallbackInterface.myIpCallBack(responseMessage);

	}

	/**
	 * Wi-Fi names captured by runAsync or by the five-argument updateIp, then written into the
	 * update payload. Until a capture happens they stay empty strings.
	 */
	String ssid = "";
	String bssid = "";

	/**
	 * Runs its checks in order: online, credentials present, visibility, then a valid local IPv4
	 * address. Each failed check ends with one status code. A valid address continues in runAsync;
	 * an invalid one sets the alarm and reports STARTING_ALARM.
	 */
	public void ipMethod(iPcallBack mipCallBack) {

		try {

			if (isConnectingtoInternet) {

						if(credentialsGlobal==null){
							Log.e("tag", "No Valid Credentials");
							definingiPCallback(mipCallBack,NO_CREDENTIALS);
							return;
						}
						lastpublicIP = "";
						lastprivateIp = "";

						if (isVisibility) {
							if (isWifiConnected) {
								// When Wi-Fi is disabled, getIPfromWifi returns an empty string,
								// which reaches the same isIpAddress check.
								privateIP = getIPfromWifi(context.getApplicationContext());
								if(Utilities.isIpAddress(privateIP)){
									runAsync(mipCallBack);
								}else{
									Log.e("No Valid Ip","No valid Ip ie"+privateIP);
									Log.e(TAG, "starting alarm");									
									SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
									definingiPCallback(mipCallBack,STARTING_ALARM);
								}
							} else {
								// On mobile data the first non-loopback IPv4 address of any
								// interface is used.
								privateIP = getIpfromNetwork();
								if(Utilities.isIpAddress(privateIP)){
									if (privateIP.equalsIgnoreCase(lastprivateIp)) {
										definingiPCallback(mipCallBack,NO_IPCHANGE);
									} else
										runAsync(mipCallBack);
								}else{
									Log.e("No Valid Ip","No valid Ip ie"+privateIP);
									Log.e(TAG, "starting alarm");									
									SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
									definingiPCallback(mipCallBack,STARTING_ALARM);
								}
							}
						}else{
							definingiPCallback(mipCallBack,NO_VISIBILITY);
						}

			} else {
				Log.e("tag", "no internet connection");
				definingiPCallback(mipCallBack,NO_INTERNET);
			}
 
		} catch (Exception e) {
			if(MyConstant.isPrintException)e.printStackTrace();
			definingiPCallback(mipCallBack,EXCEPTION_OCCURED);
		}
	}

	/**
	 * Looks up the public address on a background thread, then on the main thread picks the ip
	 * type and hands off to updateIp. It reads credentialsGlobal without a null check, relying on
	 * ipMethod having checked it first.
	 */
	public void runAsync(final iPcallBack ipcallBack) {
		if (!isConnectingtoInternet) {
			Log.e("tag", "no internet connection");
			definingiPCallback(ipcallBack,NO_INTERNET);
			return;
		}
		new AsyncTask<Void, Void, String>() {


			@Override
			protected String doInBackground(Void... params) {
				try {


				
						String appIp = credentialsGlobal.getAppIp();
						String port = credentialsGlobal.getAppPort();
						int isSecure = credentialsGlobal.getSecureFlag();
						// The lookup URL's scheme picks the https or http helper. The reply must
						// be JSON whose "query" field holds the address.
						String publicUrl = credentialsGlobal.getPi();
						
						if (publicUrl.startsWith("https")) {
							String response = RemoteDao.getInstance().postDataFromHttps(context, publicUrl, null);

							JSONObject rootObj = new JSONObject(response);
							if (rootObj.has("query") && rootObj.getString("query") != null)
								publicIP = rootObj.getString("query");

						} else {

							String response = RemoteDao.getInstance().postDataFromHttp(context, publicUrl, null);
							JSONObject rootObj = new JSONObject(response);
							if (rootObj.has("query") && rootObj.getString("query") != null)
								publicIP = rootObj.getString("query");

						}

						publicIP=publicIP.trim();
			
					Log.e(TAG, "public url : " + publicUrl);
					Log.e(TAG, "mypublic ip"+ publicIP);

				} catch (Exception e) {
					if(MyConstant.isPrintException)e.printStackTrace();
				}
				return publicIP;
			}

			// Reads the publicIP field rather than the returned data; both hold the same value
			// once the task finishes.
			@Override
			protected void onPostExecute(String data) {
				super.onPostExecute(data);
				try {

						if (!isWifiConnected) {  // for mobile data 
					
							if(Utilities.isIpAddress(publicIP)){
								updateIp(publicIP,1, ipcallBack);
							}else{
								Log.e("No Valid Ip","No valid Ip ie"+privateIP);
								Log.e(TAG, "starting alarm");								
								SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
								definingiPCallback(ipcallBack,STARTING_ALARM);
							}

						} else {  ///  for wifi				
							
							if(Utilities.isIpAddress(publicIP)){
									 
								if (publicIP.equalsIgnoreCase(lastpublicIP)) {

									definingiPCallback(ipcallBack,NO_IPCHANGE);				

								} else {
									WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
									WifiInfo wifiInfo = wifiManager.getConnectionInfo();
									String  macaddress = wifiInfo.getMacAddress();

									// BSSID and SSID go into the shared fields before updateIp
									// runs, because updateIp reads them when it builds the
									// payload. Null values become empty strings.
									bssid=wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "";
									ssid=wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "";
									System.out.println("macaddress = "+macaddress +"  bssid = "+bssid +" ssid = "+wifiInfo.getSSID() 
											 +  " cont = "  + wifiInfo.describeContents()  +" rssi = " + wifiInfo.getRssi());

								
									if (publicIP.equalsIgnoreCase(privateIP)){
										updateIp(publicIP,1, ipcallBack);
									}
									else{
										updateIp(publicIP,0, ipcallBack); //public
									}
								}
							
						}else{
							Log.e("No Valid Public Ip","No valid Ip ie"+publicIP);
							Log.e(TAG, "starting alarm");							
							SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());							
							definingiPCallback(ipcallBack,STARTING_ALARM);
						}

					}

			
				} catch (Exception e) {
					if(MyConstant.isPrintException)e.printStackTrace();
					definingiPCallback(ipcallBack,EXCEPTION_OCCURED);
				}
			}
		}.execute();
	}

	/**
	 * Posts one address update. It returns without any callback when no credentials are stored, so
	 * callers cannot count on always hearing back.
	 */
	public void updateIp(final String ip,final int IpType ,final iPcallBack ipcallBack) {
		if (!isConnectingtoInternet) {
			Log.e("tag", "no internet connection");
			definingiPCallback(ipcallBack,NO_INTERNET);
			return;
		}
		try {

			AsyncHttpClient mClient = new AsyncHttpClient();
			RequestParams mParams = new RequestParams();
			Credentials mCredentials = DatabaseHandler.getInstance(context).getRecord();

			if (mCredentials == null) {
				Log.e(TAG, "credentials is null");
				return;
			}

			String myUrl = "";
			// Only a secure flag of exactly 1 selects https; any other value uses http. An
			// unparsable host or port throws, and the outer catch reports EXCEPTION_OCCURED.
			if (mCredentials.getSecureFlag() == 1) {

				myUrl = "https://" + mCredentials.getAppIp() + ":" + mCredentials.getAppPort()
						+ "/mfid/requestSession_updateDeviceIp.action";

				url = new URL(myUrl);

			} else {

				myUrl = "http://" + mCredentials.getAppIp() + ":" + mCredentials.getAppPort()
						+ "/mfid/requestSession_updateDeviceIp.action";
				url = new URL(myUrl);
			}
			// li and deviceId travel as plain form fields; everything else goes inside the
			// encrypted payload.
			mParams.put("li", mCredentials.getLi());
			mParams.put("deviceId", MyApplication.getInstance().getDeviceId(context));

			JSONObject jo = new JSONObject();
			jo.put("ip", ip);
			jo.put("ipType", IpType);
			jo.put("userLogonId", mCredentials.getUsrName());
			jo.put("appId", mCredentials.getAppId());	
			
			// bssidFlag marks the link type, 1 for Wi-Fi and 2 for mobile. The stored Wi-Fi names
			// are sent in both cases.
			if(isWifiConnected){
				
				jo.put("bssid", bssid);
				jo.put("ssid", ssid);
				jo.put("bssidFlag", 1);//1 means wifi
				
				 
			}else{
				
				jo.put("bssid", bssid);
				jo.put("ssid", ssid);
				jo.put("bssidFlag", 2);//2 means mobile data
				
			}

			String json_payload = jo.toString();

			// A fresh random 16-character password is made per request. CryptLib.SHA256 with
			// length 32 derives the key that encrypts the JSON. The password itself is
			// RSA-encrypted with the stored public key and sent Base64 without line breaks as
			// challengeResponse.
			KeyGeneration genClass = new KeyGeneration();
			String ranKey_gen = LckRandom.createLckPass(16, null);
			CryptLib mCryptLib = new CryptLib();
			String encrypt_ranKey = CryptLib.SHA256(ranKey_gen, 32);
			String payload = mCryptLib.encrypt(json_payload, encrypt_ranKey);
			mParams.put("payload", payload);
			Log.e("payload", payload);
			byte[] encryptedBytes = genClass.RSAEncrypt(ranKey_gen, mCredentials.getPublicKey());
			String ecryptetranKey = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
			mParams.put("challengeResponse", ecryptetranKey);
			Log.e("challengeResponse", ecryptetranKey);


			if (myUrl.isEmpty()) {
				Log.e(TAG, "url field is coming empty");
				SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
				definingiPCallback(ipcallBack,STARTING_ALARM);
				return;
			}
			RemoteDao.getInstance().trustHost(mClient, context);
			mClient.post(context, myUrl, mParams, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {

						// Any body containing "success" counts as accepted. Since "success_1" also
						// contains it, the inner check only separates SUCCESS_1 from SUCCESS_0. On
						// acceptance the alarm is cancelled and both address fields are saved in
						// the "sp" preferences.
						String temp = new String(responseBody);
						if (temp.contains("success")) {
							Log.e(TAG, "cancelling alarm");							
							SampleAlarmReceiver.getInstance().cancelAlarm(context.getApplicationContext());
							context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit()
									.putString(context.getString(R.string.publicip), publicIP).commit();
							context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit()
									.putString(context.getString(R.string.privateip), privateIP).commit();
						
								if(temp.contains("success_1")){
									definingiPCallback(ipcallBack,SUCCESS_1);	
								}else{
									definingiPCallback(ipcallBack,SUCCESS_0);	
								}								

						} else {
							// Any other body sets the alarm and is passed to the callback
							// verbatim.
							Log.e(TAG, "starting alarm");							
							SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());							
							definingiPCallback(ipcallBack,temp);
						}
					} catch (Exception e) {
						if(MyConstant.isPrintException)e.printStackTrace();
						definingiPCallback(ipcallBack,EXCEPTION_OCCURED);
					}
				}

				// Transport errors and failing HTTP statuses set the alarm and report
				// STARTING_ALARM.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.e(TAG, "starting alarm");						
					SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
					definingiPCallback(ipcallBack,STARTING_ALARM);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			definingiPCallback(ipcallBack,EXCEPTION_OCCURED);
 		}

	}


	/**
	 * Joins a JSON object's entries into a form-encoded string in the iterator's key order,
	 * encoding keys and values as UTF-8. With keys a = "b c" then n = 1 it yields a=b+c&n=1. An
	 * empty object yields an empty string.
	 */
	public String getPostDataString(JSONObject params) throws Exception {

		StringBuilder result = new StringBuilder();
		boolean first = true;

		Iterator<String> itr = params.keys();

		while (itr.hasNext()) {

			String key = itr.next();
			Object value = params.get(key);

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value.toString(), "UTF-8"));

		}
		Log.e("params", result.toString());
		return result.toString();
	}

	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first IPv4 address
	 * that is not loopback. It returns an empty string if none is found or the listing throws
	 * SocketException.
	 */
	public static String getIpfromNetwork() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					Log.e(TAG, "111 inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						Log.e(TAG, "111 return inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			if(MyConstant.isPrintException)e.printStackTrace();
		}
		return "";
	}

	/**
	 * WifiManager gives the IPv4 address as an int with the first octet in the low byte, so the
	 * bytes are printed from low to high. For example, 0x0100A8C0 becomes 192.168.0.1. Returns an
	 * empty string when Wi-Fi is disabled.
	 */
	public  static  String getIPfromWifi(Context mContext) {


		String ipString="";

		WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();

			ipString = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),
					(ip >> 24 & 0xff));

			Log.e(TAG, ipString);

		}
		return ipString;

	}

	/**
	 * True if any Wi-Fi or mobile network is both connected and available. Other network types are
	 * ignored, and a null info array gives false.
	 */
	public static boolean isNetworkAvailable(Context mcontext) {
		ConnectivityManager connectivity = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		boolean wifi=false;
		boolean mobile=false;
		
		if (info != null) {
			for (NetworkInfo eachInfo : info) {
				
				
				if (eachInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (eachInfo.isConnected() && eachInfo.isAvailable()) {
						wifi = true;
					}
				}
				
				if (eachInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (eachInfo.isConnected() && eachInfo.isAvailable()) {
						mobile = true;
					}
				} 
			}
		}
		return mobile || wifi;
	}

	/// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> update IP Method with status difference >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	public void updateIp(final String ip,final int IpType,final int bssidFlag,final iPcallBack ipcallBack,NotificationModel nmodel){

		if (!isWifiConnected) {
			Log.e(TAG, "No wifi connection");
			definingiPCallback(ipcallBack,NO_WIFi);
			return;
		}

		if(credentialsGlobal==null){
			Log.e("tag", "No Valid Credentials");
			definingiPCallback(ipcallBack,NO_CREDENTIALS);
			return;
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String  macaddress = wifiInfo.getMacAddress();

		
		bssid=wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "";
		ssid=wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "";

		if (!isConnectingtoInternet) {
			Log.e("tag", "no internet connection");
			definingiPCallback(ipcallBack,NO_INTERNET);
			return;
		}
		try {

			AsyncHttpClient mClient = new AsyncHttpClient();
			RequestParams mParams = new RequestParams();
			Credentials mCredentials = DatabaseHandler.getInstance(context).getRecord();

			// Unlike the three-argument version, a missing record also sets the alarm, though
			// still without a callback.
			if (mCredentials == null) {
				Log.e(TAG, "credentials is null");
				SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
				return;
			}

			String myUrl = "";
			if (mCredentials.getSecureFlag() == 1) {

				myUrl = "https://" + mCredentials.getAppIp() + ":" + mCredentials.getAppPort()
						+ "/mfid/requestSession_updateDeviceIp.action";

				url = new URL(myUrl);

			} else {

				myUrl = "http://" + mCredentials.getAppIp() + ":" + mCredentials.getAppPort()
						+ "/mfid/requestSession_updateDeviceIp.action";
				url = new URL(myUrl);
			}
			mParams.put("li", mCredentials.getLi());
			mParams.put("deviceId", MyApplication.getInstance().getDeviceId(context));

			JSONObject jo = new JSONObject();
			jo.put("ip", ip);
			jo.put("ipType", IpType);
			// nmodel must be non-null. A null value throws here and the outer catch reports
			// EXCEPTION_OCCURED.
			jo.put("userLogonId", nmodel.getUser()+"");
			jo.put("appId", nmodel.getAppId());	

			if (isWifiConnected) {		     

				jo.put("bssid", bssid);
				jo.put("ssid", ssid);
				// The caller's bssidFlag is sent as given.
				jo.put("bssidFlag", bssidFlag);

			} else {

				jo.put("bssid", bssid);
				jo.put("ssid", ssid);
				jo.put("bssidFlag", 2);

			}

			String json_payload = jo.toString();

			KeyGeneration genClass = new KeyGeneration();
			String ranKey_gen = LckRandom.createLckPass(16, null);
			CryptLib mCryptLib = new CryptLib();
			String encrypt_ranKey = CryptLib.SHA256(ranKey_gen, 32);
			String payload = mCryptLib.encrypt(json_payload, encrypt_ranKey);
			mParams.put("payload", payload);
			Log.e("payload", payload);
			byte[] encryptedBytes = genClass.RSAEncrypt(ranKey_gen, mCredentials.getPublicKey());
			String ecryptetranKey = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
			mParams.put("challengeResponse", ecryptetranKey);
			Log.e("challengeResponse", ecryptetranKey);

			RemoteDao.getInstance().trustHost(mClient, context);

			if (myUrl.isEmpty()) {
				Log.e(TAG, "url field is coming empty");
				SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
				definingiPCallback(ipcallBack,STARTING_ALARM);
				return;
			}
			mClient.post(context, myUrl, mParams, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {

						String temp = new String(responseBody);
						// Reply handling matches the three-argument updateIp. The saved addresses
						// are the publicIP and privateIP fields, not the ip argument, so they may
						// come from an earlier lookup or still be empty.
						if (temp.contains("success")) {
							Log.e(TAG, "cancelling alarm");							
							SampleAlarmReceiver.getInstance().cancelAlarm(context.getApplicationContext());
							context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit()
									.putString(context.getString(R.string.publicip), publicIP).commit();
							context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit()
									.putString(context.getString(R.string.privateip), privateIP).commit();
							
							if(temp.contains("success_1")){
								definingiPCallback(ipcallBack,SUCCESS_1);	
							}else{
								definingiPCallback(ipcallBack,SUCCESS_0);	
							}
						} else {
							Log.e(TAG, "starting alarm");							
							SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
							definingiPCallback(ipcallBack,temp);
						}

						try {
							Log.e("tag", "starting log");							
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						if(MyConstant.isPrintException)e.printStackTrace();
						definingiPCallback(ipcallBack,EXCEPTION_OCCURED);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {										
					Log.e(TAG, "starting alarm");							
					SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
					definingiPCallback(ipcallBack,STARTING_ALARM);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			definingiPCallback(ipcallBack,EXCEPTION_OCCURED);
		}



	}


}
