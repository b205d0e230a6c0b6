package com.vallelia.authshield.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallelia.authshield.util.IpLogicOnlyService;

/**
 * On a connectivity change, reports a changed IP; IpLogicOnlyService does nothing without a
 * connection.
 */
public class InternetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new IpLogicOnlyService(context).ipMethod();
    }

}
