package com.dalnoro.agent;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * The device admin (and, once provisioned, Device Owner) component.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    static ComponentName component(Context ctx) {
        return new ComponentName(ctx, AdminReceiver.class);
    }
}
