/*
 * Stand-in for the device's Protected Confirmation (its trusted UI), a Robolectric shadow of
 * android.security.ConfirmationPrompt: it keeps what presentPrompt was given, and its static calls
 * play the user, delivering through the kept executor from another thread as a device does.
 */
package at.prilara.biometrictests.stubs;

import android.content.Context;
import android.security.ConfirmationCallback;
import android.security.ConfirmationPrompt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

@Implements(value = ConfirmationPrompt.class, minSdk = 28)
public class ConfirmationPromptStandIn {
    private static boolean supported = true;
    private static byte[] message;
    private static Executor executor;
    private static ConfirmationCallback callback;

    @RealObject
    private ConfirmationPrompt realPrompt;

    /** A device as it starts: Protected Confirmation supported, no prompt shown. */
    public static void reset() {
        supported = true;
        callback = null;
    }

    public static void setSupported(boolean isSupported) {
        supported = isSupported;
    }

    /**
     * Ignores the context and returns the flag set here, where the platform asks the device.
     */
    @Implementation
    protected static boolean isSupported(Context context) {
        return supported;
    }

    /**
     * Never throws, unlike the platform, which throws ConfirmationNotAvailableException or
     * ConfirmationAlreadyPresentingException; the message is raw text then extra data, not the
     * platform's CBOR.
     */
    @Implementation
    protected void presentPrompt(Executor executor, ConfirmationCallback callback) {
        CharSequence promptText = ReflectionHelpers.getField(realPrompt, "mPromptText");
        byte[] extraData = ReflectionHelpers.getField(realPrompt, "mExtraData");
        ByteArrayOutputStream confirmed = new ByteArrayOutputStream();
        confirmed.writeBytes(promptText.toString().getBytes(StandardCharsets.UTF_8));
        confirmed.writeBytes(extraData);
        message = confirmed.toByteArray();
        ConfirmationPromptStandIn.executor = executor;
        ConfirmationPromptStandIn.callback = callback;
    }

    /** The user confirms; returns the confirmed message: the prompt text, then the extra data. */
    public static byte[] confirm() throws InterruptedException {
        deliver(c -> c.onConfirmed(message));
        return message;
    }

    public static void dismiss() throws InterruptedException {
        deliver(ConfirmationCallback::onDismissed);
    }

    public static void cancel() throws InterruptedException {
        deliver(ConfirmationCallback::onCanceled);
    }

    public static void error(Throwable e) throws InterruptedException {
        deliver(c -> c.onError(e));
    }

    private static void deliver(Consumer<ConfirmationCallback> event) throws InterruptedException {
        ConfirmationCallback target = callback;
        Thread thread = new Thread(() -> executor.execute(() -> event.accept(target)));
        thread.start();
        thread.join();
    }
}
