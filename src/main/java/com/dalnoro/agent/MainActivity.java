package com.dalnoro.agent;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Launcher screen. Takes enrollment extras ("server", "token", "pin") from an
 * intent that adb's shell started, starts the agent service when there is
 * something to do, and shows the enrollment status.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent starter = getIntent();
        if (starter != null && starter.hasExtra("server") && starter.hasExtra("token")
                && fromShell()) {
            if (Config.saveEnrollment(this, starter.getStringExtra("server"),
                    starter.getStringExtra("token"), starter.getStringExtra("pin"))) {
                AgentService.start(this);
            }
        } else if (Config.enrolled(this) || Config.pending(this)) {
            // already enrolled or bootstrap pending: make sure the service runs
            AgentService.start(this);
        }
        boolean deviceOwner = ((DevicePolicyManager) getSystemService(
                DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(getPackageName());
        TextView view = new TextView(this);
        view.setPadding(48, 96, 48, 48);
        view.setTextSize(16);
        view.setText("MDM Hub Agent 1.0.0\n\n"
                + "Enrolled: " + (Config.enrolled(this) ? "yes"
                        : Config.pending(this) ? "connecting..." : "no") + "\n"
                + "Device Owner: " + (deviceOwner ? "yes (full management)"
                        : "no (limited: device admin only)") + "\n"
                + "Server: " + Config.prefs(this).getString("server", "-"));
        setContentView(view);
    }

    /** Any app can start this screen: only adb's shell may hand over a server. */
    private boolean fromShell() {
        // the launching package as the system gives it, not as the extras claim
        getIntent().removeExtra(Intent.EXTRA_REFERRER);
        getIntent().removeExtra(Intent.EXTRA_REFERRER_NAME);
        Uri from = getReferrer();
        return from != null && "com.android.shell".equals(from.getHost());
    }
}
