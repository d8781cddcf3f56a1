/*
 * Package installer stand-in for the Robolectric device: answers install
 * sessions and uninstalls with a status, as a device's installer does for a
 * Device Owner (Robolectric's own shadow sends no EXTRA_STATUS). It does not
 * install anything. Named in src/test/resources/robolectric.properties.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.class)
public class InstallerShadow extends ShadowPackageInstaller {

    @Implementation
    protected void uninstall(String pkg, IntentSender receiver) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        int status = PackageInstaller.STATUS_SUCCESS;
        try {
            pm.getPackageInfo(pkg, 0);
            shadowOf(pm).removePackage(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            status = PackageInstaller.STATUS_FAILURE;
        }
        answer(receiver, status);
    }

    static void answer(IntentSender receiver, int status) {
        try {
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class SessionShadow extends ShadowPackageInstaller.ShadowSession {

        @Implementation
        protected void commit(IntentSender receiver) {
            answer(receiver, PackageInstaller.STATUS_SUCCESS);
        }
    }
}
