/*
 * Device stand-in: Robolectric is the Android device here. It does the host's
 * part and no more: makes the agent Device Owner as
 * `adb shell dpm set-device-owner com.dalnoro.agent/.AdminReceiver` would,
 * launches MainActivity with the extras given as -Dserver, -Dtoken and -Dpin
 * as `adb shell am start` would (the shell is the launching package),
 * runs the service that MainActivity asked for, keeps the device running for
 * -Dseconds (main looper idled, installer answering through InstallerShadow)
 * and prints the status screen at start and at the end. Surefire runs it only
 * when named (README); the tests use its host steps.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoro.agent.AgentService;
import com.dalnoro.agent.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {

    public static void makeOwner() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, "com.dalnoro.agent.AdminReceiver"));
    }

    /** Starts MainActivity with these extras from adb's shell; returns the text of its status screen. */
    public static String launch(Intent extras) {
        return launch(extras, "com.android.shell");
    }

    /** The same, launched by the package {@code launchedBy}. */
    public static String launch(Intent extras, String launchedBy) {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, extras);
        ReflectionHelpers.setField(started.get(), "mReferrer", launchedBy);
        Activity a = started.setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /** Runs the service that the app passed to startService(), as the system does. */
    public static ServiceController<AgentService> runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(AgentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void run() throws Exception {
        makeOwner();
        Intent extras = new Intent();
        for (String name : new String[]{"server", "token", "pin"}) {
            extras.putExtra(name, System.getProperty(name));
        }
        System.out.println(launch(extras));
        ServiceController<AgentService> service = runStartedService();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 120);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println(launch(new Intent()));
        service.destroy();
    }
}
