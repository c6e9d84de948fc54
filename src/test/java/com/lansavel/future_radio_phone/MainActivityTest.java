/*
 * Exercises MainActivity through its method channels, with DartSide playing Dart. Each test starts
 * the activity, changes Robolectric shadows of system services (UI mode, package features, audio
 * mode, resolvable intents), and checks the replies. Replies are compared either through their
 * toString form, which joins kind and value, or through value and kind directly.
 */
package com.lansavel.future_radio_phone;

import static com.lansavel.future_radio_phone.DartSide.DEVICE;
import static com.lansavel.future_radio_phone.DartSide.LAUNCHER;
import static com.lansavel.future_radio_phone.DartSide.OPEN_LIST;
import static com.lansavel.future_radio_phone.DartSide.UPDATER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts with its channels, answers device checks, launches apps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        // DartSide builds and sets up MainActivity. The activity is kept to reach its system
        // services and its shadow.
        dart = new DartSide();
        activity = dart.activity;
    }

    @Test
    public void appStartsWithFourChannelsThatRejectUnknownMethods() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TunePrimeApplication);
        // takePending with nothing shared answers success with null.
        assertEquals("success null", dart.call(OPEN_LIST, "takePending", null).toString());
        // getAbi is expected to answer the first entry of Build.SUPPORTED_ABIS.
        assertEquals("success " + Build.SUPPORTED_ABIS[0], dart.call(UPDATER, "getAbi", null).toString());
        // Each of the four channels must answer notImplemented, not an error, to an unknown
        // method. The channel name serves as the assertion message, so a failure shows which
        // channel broke.
        for (String channel : new String[] {DEVICE, LAUNCHER, UPDATER, OPEN_LIST}) {
            assertEquals(channel, "notImplemented", dart.call(channel, "noSuchMethod", null).kind);
        }
    }

    @Test
    public void isTvFollowsUiModeAndLeanback() {
        // The default Robolectric device has normal UI mode and no leanback feature, so the answer
        // is false.
        assertEquals(false, dart.call(DEVICE, "isTv", null).value);
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, dart.call(DEVICE, "isTv", null).value);
        // The mode is reset to normal before leanback is turned on, so the third true comes from
        // the feature alone. Either condition is enough.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(true, dart.call(DEVICE, "isTv", null).value);
    }

    @Test
    public void isCallActiveFollowsAudioMode() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The audio mode starts normal, so false. In-call, ringtone and in-communication modes
        // each count as an active call.
        assertEquals(false, dart.call(DEVICE, "isCallActive", null).value);
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(true, dart.call(DEVICE, "isCallActive", null).value);
        audio.setMode(AudioManager.MODE_RINGTONE);
        assertEquals(true, dart.call(DEVICE, "isCallActive", null).value);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(true, dart.call(DEVICE, "isCallActive", null).value);
    }

    @Test
    public void launchWazeOnlyWhenAnAppResolvesIt() {
        // With nothing resolving the view intent, the call answers false and starts no activity.
        assertEquals(false, dart.call(LAUNCHER, "launchWaze", null).value);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo waze = new ResolveInfo();
        waze.activityInfo = new ActivityInfo();
        waze.activityInfo.packageName = "com.waze";
        waze.activityInfo.name = "com.waze.FreeMapAppActivity";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://"));
        // Registers a resolver entry for a view intent on the scheme's bare URI. The call then
        // answers true, and the started intent carries that URI as its data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, waze);
        assertEquals(true, dart.call(LAUNCHER, "launchWaze", null).value);
        assertEquals(Uri.parse("waze://"), shadowOf(activity).getNextStartedActivity().getData());

        // With no resolver entry added for it, launchCarPlay answers false.
        assertEquals(false, dart.call(LAUNCHER, "launchCarPlay", null).value);
    }
}
