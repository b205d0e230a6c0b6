/*
 * Fetches a version text over HTTP off the main thread and delivers it to a callback on the main
 * thread. The constructor resolves the URL from resources. doInBackground reads the whole body and
 * reduces every failure, whether a non-200 status, a network error or a timeout, to an empty
 * string. onPostExecute then passes that result to the callback if one was given.
 */
package com.vallelia.authshield.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.vallelia.authshield.interfaces.OnMessageRecieveCallBack;
import com.vallelia.authshieldapp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the store's current version name from R.string.store_version_url in the background and
 * hands the trimmed text, or "" on any failure, to the callback on the main thread.
 */
public class CheckVersionAsync extends AsyncTask<Void, Void, String> {

    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow server can take
     * longer than 15 s overall.
     */
    private static final int TIMEOUT = 15000;
    private final String versionUrl;
    private final OnMessageRecieveCallBack callBack;

    public CheckVersionAsync(Activity activity, OnMessageRecieveCallBack callBack) {
        this.versionUrl = activity.getString(R.string.store_version_url);
        this.callBack = callBack;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(versionUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            // Any status but 200 yields the same empty string as an exception, so the callback
            // cannot tell the two apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            // trim drops the newline appended after the last line, so a one-line body "1.0" comes
            // back as "1.0".
            return body.toString().trim();
        } catch (Exception e) {
            ErrorLogger.logError(CheckVersionAsync.class.getName(), "doInBackground", e.toString());
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String version) {
        if (callBack != null) {
            callBack.onMessageRecieve(version);
        }
    }
}
