package com.dalnoro.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background agent: finishes the bootstrap, then checks in with the server,
 * runs the queued commands, reports their results and enforces the server's
 * config document. One sync cycle at a time, off the main thread, so that
 * installer result broadcasts can still arrive while a command waits for them.
 */
public class AgentService extends Service {

    private static final String TAG = "AgentService";
    static final int INTERVAL_SECONDS = 30;

    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    static void start(Context ctx) {
        ctx.startService(new Intent(ctx, AgentService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Commands.prepare(this);
        Commands.reapply(this);
        executor.scheduleWithFixedDelay(this::sync, INTERVAL_SECONDS, INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    /** Every start syncs at once; the schedule then repeats it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(this::sync);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void sync() {
        try {
            if (Config.pending(this)) {
                JSONObject creds = Api.enroll(this);
                Config.saveCredentials(this, creds.getString("device_id"),
                        creds.getString("secret"));
            }
            if (Config.enrolled(this)) {
                checkIn();
            } else if (!Config.pending(this)) {
                // Config cleared (uninstall_agent): nothing left to do.
                executor.shutdown();
                stopSelf();
            }
        } catch (Exception e) {
            Log.w(TAG, "sync failed, retrying in " + INTERVAL_SECONDS + " s", e);
        }
    }

    private void checkIn() throws Exception {
        SharedPreferences prefs = Config.prefs(this);
        String applied = prefs.getString("applied_revision", null);
        String result = prefs.getString("config_result", null);
        JSONObject reply = Api.checkIn(this, new JSONObject()
                .put("inventory", inventory(prefs))
                .put("capabilities", Commands.capabilities(this))
                .putOpt("applied_revision", applied)
                .putOpt("config_result", result == null ? null : new JSONObject(result)));
        JSONObject config = reply.optJSONObject("config");
        if (config != null && !config.optString("revision").equals(applied)) {
            // its stored per-key result goes back on the next check-in
            Commands.applyConfig(this, config.optString("revision"),
                    config.getJSONObject("document"));
        }
        JSONArray commands = reply.optJSONArray("commands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject cmd = commands.getJSONObject(i);
            JSONObject args = cmd.optJSONObject("args");
            Commands.Result r;
            try {
                r = Commands.run(this, cmd.getString("action"),
                        args == null ? new JSONObject() : args);
            } catch (Exception e) {
                r = new Commands.Result(false, String.valueOf(e.getMessage()));
            }
            Api.result(this, cmd.get("id"), r.ok, r.output);
            // reboot, wipe and uninstall_agent happen only once they are reported
            if (r.after != null) r.after.run();
        }
    }

    private JSONObject inventory(SharedPreferences prefs) throws Exception {
        return new JSONObject()
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("device_owner", Commands.isOwner(this))
                .put("policies", new JSONObject(prefs.getString("policies", "{}")));
    }
}
