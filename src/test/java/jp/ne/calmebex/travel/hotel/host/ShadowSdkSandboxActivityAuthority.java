/*
 * Replaces one static method of a class outside the public SDK so that it always answers false.
 */
package jp.ne.calmebex.travel.hotel.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shim for Robolectric on SDK 35: no intent is an SDK sandbox activity intent. Without it
 * LocalActivityManager.startActivity throws a NullPointerException in
 * ActivityThread.performLaunchActivity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Both arguments are ignored, so every caller gets false whatever the context and intent.
        return false;
    }
}
