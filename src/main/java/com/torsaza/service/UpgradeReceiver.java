/*
 * Each broadcast is throttled to one check per fifteen hours using the "last_check" setting, and
 * the check runs only when an active network is reported available. The new timestamp is stored
 * before a background thread starts. That thread records a timed analytics event: it sleeps for a
 * random interval, reports the elapsed seconds to MobclickAgent, then flushes. The thread does no
 * other work.
 */
package com.torsaza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsaza.utils.MathUtils;
import com.torsaza.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Stays true only when at least fifteen hours have passed since the stored time; with no
        // stored value the default 0 makes the gap huge, so the first broadcast passes.
        boolean result = true;

        {
            long mills = Utils.readSetting(context, "last_check", 0L);
            long totalMillis = System.currentTimeMillis() - mills;

            // 54000000 ms = 15 h × 3600 s × 1000 ms.
            if (totalMillis < 54000000) // fifteen hours
                result = false;
        }

        if (result) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isAvailable()) {
                    // The time is stored before the thread starts, so a broadcast that arrives
                    // during the long sleep is already throttled.
                    Utils.writeSetting(context, "last_check", System.currentTimeMillis());
                    new Thread() {
                        @Override
                        public void run() {
                            checkDataInThread(context);
                        }
                    }.start();
                }
            }
        }

    }

    private void checkDataInThread(Context context) {
        MobclickAgent.openActivityDurationTrack(false);

        MobclickAgent.onResume(context);

        long stime = System.currentTimeMillis();
        MobclickAgent.onEventBegin(context, "ServiceRequest");
        // The delay is drawn from MathUtils with bounds of 200000 and 900000 ms, roughly 3.3 to 15
        // minutes.
        long nSleepTime = MathUtils.getRandomInteger(200000, 900000);// 随机时间错开
        try {
            Thread.sleep(nSleepTime);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        long etime = System.currentTimeMillis();
        Map<String, String> vals = new HashMap<String, String>();
        // Whole seconds from integer division; for example, 300450 ms is reported as "300s".
        vals.put("t", (etime - stime) / 1000L + "s");
        MobclickAgent.onEvent(context, "ServiceRequest", vals);
        MobclickAgent.onEventEnd(context, "ServiceRequest");

        MobclickAgent.onPause(context);

        MobclickAgent.flush(context);
    }
}
