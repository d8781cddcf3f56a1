package com.dalnoro.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Result callback of a PackageInstaller session. Real outcome is delivered as
 * an intent extra — no FLAG-and-forget: every install/uninstall command gets a
 * verified STATUS_SUCCESS or a precise failure reason reported back.
 */
public class InstallResultReceiver extends BroadcastReceiver {

    static final ConcurrentHashMap<Integer, CountDownLatch> LATCHES = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<Integer, String> RESULTS = new ConcurrentHashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        int key = intent.getIntExtra("key", -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Device Owner normally confirms silently; this only happens if the
            // agent is NOT the device owner.
            RESULTS.put(key, "FAILED: needs user confirmation - this app is not Device Owner");
        } else {
            RESULTS.put(key, (status == PackageInstaller.STATUS_SUCCESS ? "OK"
                    : "FAILED(" + status + ")") + (msg == null ? "" : ": " + msg));
        }
        CountDownLatch latch = LATCHES.get(key);
        if (latch != null) latch.countDown();
    }
}
