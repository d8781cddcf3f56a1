package com.dalnoro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void statusScreenShowsEnrollmentAndOwnerState() {
        assertEquals("MDM Hub Agent 1.0.0\n\nEnrolled: no\n"
                + "Device Owner: no (limited: device admin only)\nServer: -",
                DeviceStandIn.launch(new Intent()));
        DeviceStandIn.makeOwner();
        assertTrue(DeviceStandIn.launch(new Intent())
                .contains("Device Owner: yes (full management)"));
    }

    @Test
    public void provisioningAnswersFullyManagedAndCompliant() throws Exception {
        Activity mode = answer(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE);
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                shadowOf(mode).getResultIntent().getIntExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        answer(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE);
    }

    /** Starts the activity that the system would resolve for the action; it must finish with OK. */
    private static Activity answer(String action) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(action), 0);
        Activity a = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        return a;
    }
}
