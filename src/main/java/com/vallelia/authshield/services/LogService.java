package com.vallelia.authshield.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.vallelia.authshield.util.MyConstant;

public class LogService extends IntentService {

    private static Thread timer;

    public LogService(String name) {
        super(name);
    }

    public LogService() {
        super(LogService.class.getSimpleName());
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // Counting runs on its own thread, logging once a second. onHandleIntent returns at once,
        // so the thread keeps running after the IntentService worker finishes. A later start
        // keeps the running thread and adds none.
        if (timer != null && timer.isAlive())
            return;
        timer = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (i != -1) {
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        if (MyConstant.isPrintException)
                            e.printStackTrace();
                    }
                    Log.e("i Val ", "" + i);
                }
            }
        });
        timer.start();

        Log.e("tag", "app timer started");
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, in place of the
        // value IntentService returns.
        return START_STICKY;
    }

}
