/*
 * Runs server-queued commands and server-computed config documents on an Android device through
 * DevicePolicyManager, checking device-admin and Device Owner state on each call. run maps each
 * known action string to a handler that returns a Result. Reboot, wipe and agent removal are
 * stored in Result.after rather than run directly. applyConfig, reapply and setPolicy keep their
 * state in Config.prefs: "policies", "config_keys", "kiosk_by_config", "config_doc",
 * "config_revision", "applied_revision" and "config_result". Installs and uninstalls are tied to
 * InstallResultReceiver by a key from KEYS, a latch in its LATCHES map and a status string in its
 * RESULTS map.
 */
package com.dalnoro.agent;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whitelisted command executor. Never executes arbitrary strings from the server:
 * every action is a known case; policy toggles only apply keys from a fixed table.
 */
final class Commands {

    /**
     * Outcome of one command: ok and output are fixed at construction, while after is an optional
     * deferred action. run returns before a reboot, wipe or ownership release happens, and
     * executing after is left to the caller.
     */
    static final class Result {
        final boolean ok;
        final String output;
        Runnable after;

        Result(boolean ok, String output) {
            this.ok = ok;
            this.output = output;
        }

        /**
         * Returns this so a handler can build and attach the deferred step in one return
         * expression; a second call replaces the first runnable.
         */
        Result then(Runnable r) {
            after = r;
            return this;
        }
    }

    // Request codes correlating installer sessions with their result broadcasts
    private static final AtomicInteger KEYS = new AtomicInteger(1);

    /** Key in config document -> DevicePolicyManager user restriction. */
    private static final String[][] RESTRICTIONS = {
        {"install_apps_blocked", UserManager.DISALLOW_INSTALL_APPS},
        {"uninstall_apps_blocked", UserManager.DISALLOW_UNINSTALL_APPS},
        {"usb_file_transfer_blocked", UserManager.DISALLOW_USB_FILE_TRANSFER},
        {"factory_reset_blocked", UserManager.DISALLOW_FACTORY_RESET},
        {"safe_boot_blocked", UserManager.DISALLOW_SAFE_BOOT},
        {"wifi_config_blocked", UserManager.DISALLOW_CONFIG_WIFI},
        {"bluetooth_config_blocked", UserManager.DISALLOW_CONFIG_BLUETOOTH},
        {"tethering_blocked", UserManager.DISALLOW_CONFIG_TETHERING},
        {"add_user_blocked", UserManager.DISALLOW_ADD_USER},
        {"debugging_blocked", UserManager.DISALLOW_DEBUGGING_FEATURES},
    };

    /**
     * Only static members, so the class is never instantiated.
     */
    private Commands() {
    }

    private static DevicePolicyManager dpm(Context ctx) {
        return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Queried on every call rather than cached, so a loss of Device Owner status is seen at once
     * by each command and by capabilities.
     */
    static boolean isOwner(Context ctx) {
        return dpm(ctx).isDeviceOwnerApp(ctx.getPackageName());
    }

    /**
     * Prepare runtime-only prerequisites (API 33+): POST_NOTIFICATIONS is a runtime
     * permission, so as Device Owner grant it to ourselves silently here
     * (setPermissionGrantState works without a prompt).
     */
    static void prepare(Context ctx) {
        // Any failure is swallowed, so calling this without Device Owner status or on an older
        // platform leaves things unchanged.
        try {
            if (!isOwner(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            ComponentName admin = AdminReceiver.component(ctx);
            dpm(ctx).setPermissionGrantState(admin, ctx.getPackageName(),
                    "android.permission.POST_NOTIFICATIONS",
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Run one queued command {@code action} with its {@code args}.
     */
    static Result run(Context ctx, String action, JSONObject args) throws Exception {
        DevicePolicyManager dpm = dpm(ctx);
        ComponentName admin = AdminReceiver.component(ctx);
        // Checked before the switch, so every action, even sync, fails when the agent is not an
        // active device admin.
        if (!dpm.isAdminActive(admin)) return new Result(false, "device admin is not active");

        switch (action) {
            case "sync":
                return new Result(true, "inventory refreshed");

            case "reboot":
                if (!isOwner(ctx)) return new Result(false, NEED_DO);
                // The reboot is deferred into after, so the "rebooting" reply is produced before
                // dpm.reboot is called.
                return new Result(true, "rebooting").then(() -> dpm.reboot(admin));

            case "lock":
                // lockNow needs only an active admin, so unlike reboot this action has no Device
                // Owner check.
                dpm.lockNow();
                return new Result(true, "screen locked");

            case "message":
                return message(ctx, args);

            case "wipe":
                // optString returns an empty string when "confirm" is absent, so a missing field
                // fails the same way as a wrong one; only the exact text WIPE passes.
                if (!isOwner(ctx)) return new Result(false, NEED_DO);
                // A wipe must never run without explicit confirmation in its arguments.
                if (!"WIPE".equals(args.optString("confirm"))) {
                    return new Result(false, "wipe not confirmed");
                }
                // wipeData gets flag 0, which asks for no extra wipe options.
                return new Result(true, "factory reset started").then(() -> dpm.wipeData(0));

            case "kiosk_on":
                return kioskOn(ctx, dpm, admin, args);

            case "kiosk_off":
                if (!isOwner(ctx)) return new Result(false, NEED_DO);
                // Clears the lock task list with an empty array but leaves the kiosk_by_config
                // flag unchanged, so a later applyConfig whose document enables a kiosk starts it
                // again.
                dpm.setLockTaskPackages(admin, new String[0]);
                return new Result(true, "kiosk disabled");

            case "set_policy":
                return setPolicy(ctx, dpm, admin, args);

            case "install_apk_url":
                return installApk(ctx, args);

            case "uninstall_app":
                // A missing "package" arrives as an empty string, which the regex check in
                // uninstall rejects.
                return uninstall(ctx, args.optString("package"));

            case "uninstall_agent":
                // Deferred: if the agent is owner it clears ownership, then removes the admin with
                // errors ignored, and Config.clear then erases every stored preference whatever
                // happened before.
                return new Result(true, "agent releasing device ownership").then(() -> {
                    try {
                        if (isOwner(ctx)) dpm.clearDeviceOwnerApp(ctx.getPackageName());
                        dpm.removeActiveAdmin(admin);
                    } catch (Throwable ignored) { }
                    Config.clear(ctx);
                });

            default:
                return new Result(false, "unsupported command: " + action);
        }
    }

    /** Show a notification with the IT message (works in DO and basic modes). */
    private static Result message(Context ctx, JSONObject args) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on each message; creating an existing channel id again does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                    "mdm_msgs", "Messages from IT", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, "mdm_msgs")
                : new Notification.Builder(ctx);
        Notification n = b.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(args.optString("title", "Message from IT"))
                .setContentText(args.optString("text"))
                .setStyle(new Notification.BigTextStyle().bigText(args.optString("text")))
                .build();
        // Masking with Integer.MAX_VALUE clears the sign bit of the millisecond clock, giving a
        // non-negative id. Each message therefore gets a new id and does not replace an earlier
        // one, unless two are posted in the same millisecond.
        nm.notify((int) (System.currentTimeMillis() & Integer.MAX_VALUE), n);
        return new Result(true, "notification posted");
    }

    // --- set_policy ------------------------------------------------------

    private static Result setPolicy(Context ctx, DevicePolicyManager dpm, ComponentName admin,
            JSONObject args) throws Exception {
        // Each key in args goes through applyOne. optBoolean treats anything other than a boolean
        // or the strings true/false as false. The result is ok even when every key fails.
        if (!isOwner(ctx)) return new Result(false, NEED_DO);
        // Persist the successfully applied keys merged into the stored "policies" map.
        JSONObject merging = new JSONObject(
                Config.prefs(ctx).getString("policies", "{}"));
        StringBuilder applied = new StringBuilder();
        for (Iterator<String> it = args.keys(); it.hasNext();) {
            String key = it.next();
            boolean on = args.optBoolean(key, false);
            String note = applyOne(dpm, admin, key, on);
            // Only keys that applied are merged into the stored map; failed or unsupported keys
            // appear in the report only. Example output: "camera_disabled=true" then "foo:
            // unsupported".
            if (note == null) {
                merging.put(key, on);
                applied.append(key).append('=').append(on).append('\n');
            } else {
                applied.append(key).append(": ").append(note).append('\n');
            }
        }
        // Written even when nothing applied, which rewrites the previous map unchanged.
        Config.prefs(ctx).edit().putString("policies", merging.toString()).apply();
        return new Result(true, applied.toString().trim());
    }

    /** @return null on success, else a reason string. */
    private static String applyOne(DevicePolicyManager dpm, ComponentName admin, String key,
            boolean on) {
        // Returns null on success, "unsupported" for an unknown key, or "failed: " plus the
        // exception message. applyConfig relies on the "failed" prefix to tell real errors from
        // unknown keys.
        try {
            if (key.equals("camera_disabled")) {
                dpm.setCameraDisabled(admin, on);
                return null;
            }
            if (key.equals("screen_capture_disabled")) {
                dpm.setScreenCaptureDisabled(admin, on);
                return null;
            }
            // Linear scan of the fixed table; the first entry whose config key matches decides the
            // restriction.
            for (String[] r : RESTRICTIONS) {
                if (r[0].equals(key)) {
                    if (on) dpm.addUserRestriction(admin, r[1]);
                    else dpm.clearUserRestriction(admin, r[1]);
                    return null;
                }
            }
            return "unsupported";
        } catch (Throwable t) {
            return "failed: " + t.getMessage();
        }
    }

    /**
     * Apply the server-computed effective device config. Keys we applied before
     * but the document no longer has are released. The per-key result is stored
     * and returned so it can be reported back.
     */
    static JSONObject applyConfig(Context ctx, String revision,
            JSONObject config) throws Exception {
        DevicePolicyManager dpm = dpm(ctx);
        ComponentName admin = AdminReceiver.component(ctx);
        JSONObject out = new JSONObject();
        boolean degraded = false;
        SharedPreferences prefs = Config.prefs(ctx);
        // Without ownership no policy or kiosk change is made, and the report holds a single "*"
        // entry.
        if (!isOwner(ctx)) {
            // Without Device Owner the restrictions cannot be enforced.
            out.put("*", "unsupported: not Device Owner");
        } else {
            // A missing or non-object "policies" is treated as empty, so every previously applied
            // key is released below.
            JSONObject effective = config.optJSONObject("policies") == null
                    ? new JSONObject() : config.getJSONObject("policies");
            // Keys we applied earlier but no longer effective -> release them.
            JSONArray had = new JSONArray(
                    prefs.getString("config_keys", "[]"));
            JSONArray nowApplied = new JSONArray();
            // Only keys absent from the new document are released here; keys still present are
            // handled by the next loop. Example: had ["camera_disabled"], effective {} gives
            // camera_disabled=false and "released".
            for (int i = 0; i < had.length(); i++) {
                String key = had.getString(i);
                if (!effective.has(key)) {
                    String note = applyOne(dpm, admin, key, false);
                    // null means released; keep the reason string otherwise
                    out.put(key, note == null ? "released" : note);
                    if (note != null && note.startsWith("failed")) degraded = true;
                    // not released: keep the key so that a later apply retries
                    if (note != null) nowApplied.put(key);
                }
            }
            for (Iterator<String> it = effective.keys(); it.hasNext();) {
                String key = it.next();
                // Each effective key is applied with its boolean value and recorded in nowApplied
                // only on success.
                String note = applyOne(dpm, admin, key,
                        effective.optBoolean(key, false));
                out.put(key, note == null ? "applied" : note);
                if (note != null && note.startsWith("failed")) degraded = true;
                if (note == null) nowApplied.put(key);
            }
            // Replaces the list wholesale: keys applied now plus keys whose release failed.
            prefs.edit().putString("config_keys", nowApplied.toString()).apply();

            // kiosk from the document: {"enabled": bool, "packages": [...]}.
            JSONObject kiosk = config.optJSONObject("kiosk");
            // Release only a kiosk this path started itself.
            boolean enable = kiosk != null && kiosk.optBoolean("enabled", false);
            boolean docManaged = prefs.getBoolean("kiosk_by_config", false);
            // On success the flag marks the kiosk as started by a config document. On failure the
            // previous flag stays and the failure sets degraded.
            if (enable) {
                Result kr = kioskOn(ctx, dpm, admin,
                        new JSONObject().put("packages", kiosk.optJSONArray("packages")));
                out.put("kiosk", kr.ok ? "applied" : "failed: " + kr.output);
                if (!kr.ok) degraded = true;
                else prefs.edit().putBoolean("kiosk_by_config", true).apply();
            } else if (docManaged) {
                dpm.setLockTaskPackages(admin, new String[0]);
                prefs.edit().putBoolean("kiosk_by_config", false).apply();
                out.put("kiosk", "released");
            }
        }
        // The document and revision are stored before the outcome is known, so reapply replays the
        // latest document even after a failed apply.
        prefs.edit()
                .putString("config_doc", config.toString())
                .putString("config_revision", revision)
                .apply();
        JSONObject result = new JSONObject()
                .put("revision", revision).put("ok", !degraded).put("keys", out);
        // applied_revision advances only when nothing failed
        if (!degraded) {
            // applied_revision advances only when no step reported "failed"; "unsupported" keys
            // alone do not block it.
            prefs.edit().putString("applied_revision", revision).apply();
        }
        // Keep the per-key report regardless of the outcome
        prefs.edit().putString("config_result", result.toString()).apply();
        return result;
    }

    /**
     * Re-applies the last stored config document, if any. Idempotent, so it
     * is safe to run repeatedly; errors are ignored.
     */
    static void reapply(Context ctx) {
        // Does nothing until a document has been stored. A missing revision falls back to an empty
        // string. With a kiosk enabled, every call launches the first kiosk package again through
        // kioskOn.
        try {
            SharedPreferences prefs = Config.prefs(ctx);
            String doc = prefs.getString("config_doc", null);
            if (doc == null) return;
            applyConfig(ctx, prefs.getString("config_revision", ""),
                    new JSONObject(doc));
        } catch (Throwable ignored) {
        }
    }

    /**
     * What this device can do right now, computed from the live Device-Owner
     * state: owner-only actions are listed only while the agent is Device Owner.
     */
    static JSONArray capabilities(Context ctx) {
        // Mirrors run's checks: sync, lock and message need no ownership, and uninstall_agent is
        // listed in every case.
        JSONArray c = new JSONArray();
        for (String s : new String[]{"sync", "lock", "message"}) c.put(s);
        if (isOwner(ctx)) {
            for (String s : new String[]{"reboot", "wipe", "kiosk_on", "kiosk_off",
                    "set_policy", "install_apk_url", "uninstall_app"}) c.put(s);
        }
        c.put("uninstall_agent");
        return c;
    }

    // --- kiosk (lock task) ----------------------------------------------

    private static Result kioskOn(Context ctx, DevicePolicyManager dpm, ComponentName admin,
            JSONObject args) throws Exception {
        // The first listed package is the one launched.
        if (!isOwner(ctx)) return new Result(false, NEED_DO);
        JSONArray pkgs = args.optJSONArray("packages");
        if (pkgs == null || pkgs.length() == 0) return new Result(false, "packages[] required");
        // The array has one extra slot for the agent. Example: packages ["a.b"] gives ["a.b",
        // agent package].
        String[] whitelist = new String[pkgs.length() + 1];  // +1: never trap the agent itself
        for (int i = 0; i < pkgs.length(); i++) whitelist[i] = pkgs.getString(i);
        whitelist[whitelist.length - 1] = ctx.getPackageName();
        // The lock task list is set before the launch check, so it stays updated even when the
        // launch fails below.
        dpm.setLockTaskPackages(admin, whitelist);
        String first = whitelist[0];
        PackageManager pm = ctx.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(first);
        if (launch == null) return new Result(false, "package not installed or has no launcher activity: " + first);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions opts = ActivityOptions.makeBasic();
        // Starting the activity with lock task enabled pins it, using the packages allowed above.
        opts.setLockTaskEnabled(true);
        ctx.startActivity(launch, opts.toBundle());
        return new Result(true, "kiosk started with " + first);
    }

    // --- app installation (real install + verify, not FLAG-and-forget) ---

    private static PendingIntent resultIntent(Context ctx, int key) {
        // Mutable on API 31 and later so the installer can add its status extras. Using key as the
        // request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite another pending install's "key" extra.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getBroadcast(ctx, key,
                new Intent(ctx, InstallResultReceiver.class).putExtra("key", key),
                PendingIntent.FLAG_UPDATE_CURRENT | mutable);
    }

    /**
     * Blocks the calling thread for up to 120 seconds.
     */
    private static Result awaitInstall(int key, CountDownLatch latch) throws InterruptedException {
        // Wait for the installer's result broadcast.
        boolean done = latch.await(120, TimeUnit.SECONDS);
        // Both map entries are removed whatever happened, so timed-out or finished keys do not
        // accumulate.
        String res = InstallResultReceiver.RESULTS.remove(key);
        InstallResultReceiver.LATCHES.remove(key);
        if (!done || res == null) {
            return new Result(false, "timed out waiting for the installer");
        }
        // ok follows the "OK" prefix that InstallResultReceiver writes on STATUS_SUCCESS; the full
        // status string becomes the output.
        return new Result(res.startsWith("OK"), res);
    }

    private static Result installApk(Context ctx, JSONObject args) throws Exception {
        if (!isOwner(ctx)) return new Result(false, NEED_DO);
        // Downloaded into the app's private cache and deleted afterwards.
        File apk = new File(ctx.getCacheDir(), "dl-" + System.nanoTime() + ".apk");
        try {
            // getString throws when "url" or "sha256" is missing, which ends the command with an
            // exception. 300L << 20 is 314,572,800.
            Api.download(ctx, args.getString("url"), apk, args.getString("sha256"),
                    300L << 20);
            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sid = installer.createSession(params);
            // A fresh key from the atomic counter keeps concurrent installs and uninstalls apart.
            int key = KEYS.getAndIncrement();
            CountDownLatch latch = new CountDownLatch(1);
            // The latch is registered before commit, so a result broadcast that arrives quickly
            // still finds it.
            InstallResultReceiver.LATCHES.put(key, latch);
            try (PackageInstaller.Session session = installer.openSession(sid)) {
                try (OutputStream out = session.openWrite("app.apk", 0, apk.length());
                        InputStream in = new FileInputStream(apk)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    session.fsync(out);
                }
                // the write stream must be closed before committing
                session.commit(resultIntent(ctx, key).getIntentSender());
            } catch (Exception e) {
                // On any failure before or during commit the session is abandoned and the latch
                // entry dropped, then the exception propagates.
                installer.abandonSession(sid);
                InstallResultReceiver.LATCHES.remove(key);
                throw e;
            }
            // Waiting happens after the session is closed; the finally below deletes the
            // downloaded file on every path, download failures included.
            return awaitInstall(key, latch);
        } finally {
            apk.delete();
        }
    }

    private static Result uninstall(Context ctx, String pkg) throws Exception {
        if (!isOwner(ctx)) return new Result(false, NEED_DO);
        // The regex rejects empty names and any character outside letters, digits, underscore and
        // dot; the agent's own package is refused too.
        if (!pkg.matches("[A-Za-z0-9_.]+") || pkg.equals(ctx.getPackageName())) {
            return new Result(false, "invalid package");
        }
        int key = KEYS.getAndIncrement();
        CountDownLatch latch = new CountDownLatch(1);
        // Registered before requesting the uninstall, for the same reason as in installApk.
        InstallResultReceiver.LATCHES.put(key, latch);
        ctx.getPackageManager().getPackageInstaller()
                .uninstall(pkg, resultIntent(ctx, key).getIntentSender());
        return awaitInstall(key, latch);
    }

    /**
     * Shared failure text for every action that needs Device Owner status.
     */
    private static final String NEED_DO =
            "this action requires the agent to be Device Owner (provision with QR code / adb dpm set-device-owner)";
}
