package com.dalnoro.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.UserManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.DeviceStandIn;

public class AgentServiceTest extends ServerCase {

    private DevicePolicyManager dpm() {
        return app.getSystemService(DevicePolicyManager.class);
    }

    private ComponentName admin() {
        return AdminReceiver.component(app);
    }

    private JSONObject device() throws Exception {
        return server.devices().getJSONObject("device-1");
    }

    /** "ok output" of each reported result, in order. */
    private String results() throws Exception {
        JSONArray all = device().getJSONArray("results");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            s.append(r.getBoolean("ok")).append(' ').append(r.getString("output")).append('\n');
        }
        return s.toString();
    }

    @Test
    public void runsQueuedCommandsAsDeviceOwnerAndReportsThem() throws Exception {
        DeviceStandIn.makeOwner();
        AgentService s = enroll(PIN);
        assertTrue(device().getJSONArray("capabilities").toString().contains("\"install_apk_url\""));
        byte[] apk = "PK not really an apk".getBytes();
        Files.write(new File(files, "app.apk").toPath(), apk);
        server.command("lock", null);
        server.command("message", new JSONObject().put("title", "IT").put("text", "Hello"));
        server.command("set_policy", new JSONObject().put("camera_disabled", true));
        server.command("kiosk_on", new JSONObject().put("packages",
                new JSONArray().put(app.getPackageName())));
        server.command("wipe", new JSONObject());
        server.command("install_apk_url", new JSONObject().put("sha256", sha256(apk))
                .put("url", "https://localhost:" + server.port() + "/files/app.apk"));
        sync(s);
        assertEquals("true screen locked\ntrue notification posted\ntrue camera_disabled=true\n"
                + "true kiosk started with com.dalnoro.agent\nfalse wipe not confirmed\ntrue OK\n",
                results());
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("IT", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(dpm().getCameraDisabled(admin()));
        assertEquals(0, shadowOf(dpm()).getWipeCalledTimes());
        assertArrayEquals(new String[]{app.getPackageName(), app.getPackageName()},
                dpm().getLockTaskPackages(admin()));

        server.command("kiosk_off", null);
        sync(s);
        assertEquals(0, dpm().getLockTaskPackages(admin()).length);
        assertTrue(device().getJSONObject("inventory").getJSONObject("policies")
                .getBoolean("camera_disabled"));
    }

    @Test
    public void appliesReportsReleasesAndReappliesTheConfigDocument() throws Exception {
        DeviceStandIn.makeOwner();
        AgentService s = enroll(PIN);
        UserManager users = app.getSystemService(UserManager.class);
        server.config(new JSONObject().put("policies", new JSONObject()
                .put("camera_disabled", true).put("add_user_blocked", true)));
        sync(s);
        sync(s);
        assertEquals("{\"camera_disabled\":\"applied\",\"add_user_blocked\":\"applied\"}",
                device().getJSONObject("config_result").getJSONObject("keys").toString());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));

        server.config(new JSONObject().put("policies",
                new JSONObject().put("camera_disabled", true)));
        sync(s);
        sync(s);
        assertEquals("2", device().getString("applied_revision"));
        assertEquals("released", device().getJSONObject("config_result")
                .getJSONObject("keys").getString("add_user_blocked"));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));

        // the stored document is enforced again whenever the service starts
        dpm().setCameraDisabled(admin(), false);
        Robolectric.buildService(AgentService.class).create().destroy();
        assertTrue(dpm().getCameraDisabled(admin()));
    }

    @Test
    public void uninstallAgentIsReportedThenClearsConfigAndStops() throws Exception {
        DeviceStandIn.makeOwner();
        AgentService s = enroll(PIN);
        server.command("uninstall_agent", null);
        sync(s);
        assertEquals("true agent releasing device ownership\n", results());
        assertTrue(Config.prefs(app).getAll().isEmpty());
        sync(s);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void refusesWithoutActiveAdminAndOwnerOnlyActionsForDeviceAdmin() throws Exception {
        AgentService s = enroll(PIN);
        server.command("lock", null);
        sync(s);
        shadowOf(dpm()).setActiveAdmin(admin());
        server.command("reboot", null);
        sync(s);
        assertTrue(results().matches("false device admin is not active\n"
                + "false this action requires the agent to be Device Owner.*\n"));
        assertFalse(device().getJSONArray("capabilities").toString().contains("\"reboot\""));
    }
}
