package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's instance id (a push service that needs Google's
 * servers, so it can't run here). It hands out this install's push token: made at random and kept
 * in the app's private preferences, like the real token until a refresh. As on a phone, an install
 * has no token at first: getToken() returns null, the token is made shortly after, and then the
 * app's FirebaseInstanceIdService is started with the INSTANCE_ID_EVENT action.
 */
public class FirebaseInstanceId {

    static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    /** How long the first token takes to arrive. */
    static final long FETCH_MILLIS = 1000;

    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        final Context app = application();
        String token = prefs(app).getString("token", null);
        if (token == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    makeToken(app);
                }
            }, FETCH_MILLIS);
        }
        return token;
    }

    /** Makes the token unless an earlier fetch did, then tells the app's token service. */
    private synchronized void makeToken(Context app) {
        if (prefs(app).getString("token", null) != null) {
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        prefs(app).edit().putString("token", token).commit();
        app.startService(new Intent(INSTANCE_ID_EVENT).setPackage(app.getPackageName()));
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }

    /** The running application, found the way Firebase's own start-up provider would be handed it. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
