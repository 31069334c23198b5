/*
 * Stand-in for the device's process start under Robolectric (robolectric.properties names it as
 * the application): installs the key store stand-in before the app starts, as the platform does,
 * and removes it after, as java.security.Security is JVM-wide; Protected Confirmation starts
 * supported, as on a device that has it.
 */
package at.prilara.biometrictests.stubs;

import android.app.Application;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        ConfirmationPromptStandIn.reset();
    }

    @Override
    public void onTerminate() {
        // A production device never calls onTerminate, so only test runs reach this removal.
        AndroidKeyStoreProvider.uninstall();
        super.onTerminate();
    }
}
