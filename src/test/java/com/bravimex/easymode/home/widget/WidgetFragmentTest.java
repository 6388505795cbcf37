/*
 * Drives the launcher's quick-settings page, at pager index 0, against Robolectric's shadowed
 * system services. Tests set service state or send system broadcasts through the launcher. They
 * then read each tile's icon by the drawable resource it came from, its label text, or the next
 * started activity. The brightness slider is checked on both scales: a 0 to 1023 gamma scale and a
 * float scale with max 102. The write-settings permission path and usage logging are checked too.
 * The last test moves the pager away and checks that broadcasts and settings changes no longer
 * reach the tiles.
 */
package com.bravimex.easymode.home.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.easymode.AppTestCase;
import com.bravimex.easymode.TestSupport;
import com.bravimex.easymode.home.LauncherActivity;
import com.bravimex.easymode1.R;
import com.bravimex.stubs.StandInApps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

public class WidgetFragmentTest extends AppTestCase {
    /**
     * Kept by start so helpers can send broadcasts through it and read the activities it started.
     */
    private LauncherActivity launcher;

    /**
     * The pager is put on item 0 before the lookup so the widget page is current and its views
     * exist.
     */
    private WidgetFragment start() throws Exception {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ViewPager) launcher.findViewById(R.id.launcher_pager)).setCurrentItem(0);
        TestSupport.waitFor(() -> true);
        return TestSupport.page(launcher, WidgetFragment.class, 0);
    }

    /**
     * Looks up a tile by id within the page's own view, which is null once the pager has dropped
     * the page.
     */
    private static View tile(WidgetFragment page, int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Identifies the icon by the resource id Robolectric recorded when the drawable was created.
     */
    private static int icon(View tile) {
        ImageView image = tile.findViewById(R.id.widget_iv);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String label(View tile) {
        return ((TextView) tile.findViewById(R.id.widget_tv)).getText().toString();
    }

    private Intent next() {
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Broadcasts go out from the launcher, and the wait lets the tile receivers run before the
     * caller checks.
     */
    private void send(Intent intent) throws Exception {
        launcher.sendBroadcast(intent);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void tilesFollowTheSystemBroadcasts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION);
        context.getSystemService(WifiManager.class).setWifiEnabled(true);
        WidgetFragment page = start();
        View wifi = tile(page, R.id.widget_wifi);
        assertEquals(R.drawable.ic_wifi, icon(wifi));

        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(R.drawable.ic_wifi_disabled, icon(wifi));
        // The SSID is set on the connection info before the network broadcast, since the label is
        // expected as soon as that broadcast is handled.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        assertEquals("Home", label(wifi));

        View bluetooth = tile(page, R.id.widget_bluetooth);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(R.drawable.ic_bluetooth_disabled, icon(bluetooth));
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        // A connected A2DP device must both change the icon and put the device's name on the
        // label.
        send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        assertEquals(R.drawable.ic_bluetooth_connected, icon(bluetooth));
        assertEquals("Headset", label(bluetooth));

        // The state extra true gives the lit airplane icon. The last test sends the same broadcast
        // after leaving the page and expects the disabled icon.
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals(R.drawable.ic_airplane, icon(tile(page, R.id.widget_airplane)));
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        assertEquals(R.drawable.ic_silent, icon(tile(page, R.id.widget_ring)));
    }

    @Test
    public void ringModeGoesFromNormalToVibrateAndBack() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Starting from normal with a vibrator present, one tap goes to vibrate and a second goes
        // back to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(context.getSystemService(Vibrator.class)).setHasVibrator(true);
        View ring = tile(start(), R.id.widget_ring);

        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The switch to vibrate is confirmed with a 50 ms buzz.
        assertEquals(50, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        ring.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring.performClick();
        // From silent, a tap opens sound settings instead of cycling the mode.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, next().getAction());
    }

    @Test
    public void flashlightIsRefusedAtLowBatteryAndOtherwiseLit() throws Exception {
        // A back-facing camera with a flash is registered as id 0, giving the torch a camera to
        // use.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = context.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", back);
        BatteryManager battery = context.getSystemService(BatteryManager.class);
        // At capacity 10 a tap is refused with a toast and the disabled icon. Raising it to 80 on
        // the same page lets the next tap light the torch, so capacity is read on each tap.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        View flashlight = tile(start(), R.id.widget_flashlight);

        flashlight.performClick();
        assertEquals("Battery too low for the flashlight", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_highlight_disabled, icon(flashlight));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        flashlight.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    /**
     * Sends a touch at a fraction of the bar's height through dispatchTouchEvent, so the bar's
     * enabled check and listeners run as for a finger.
     */
    private static void drag(SeekBar bar, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, bar.getHeight() * fraction, 0));
    }

    @Test
    public void sliderWithoutWritePermissionAsksForItAndPutsTheProgressBack() throws Exception {
        // MODE_ERRORED for WRITE_SETTINGS means the app lacks write permission for system
        // settings.
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        SeekBar bar = tile(start(), R.id.widget_brightness).findViewById(R.id.widget_sb);
        int before = bar.getProgress();

        // The first touch raises a dialog, and its positive button starts the
        // manage-write-settings screen for this package, for a result.
        drag(bar, MotionEvent.ACTION_DOWN, 0.5f);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        Intent ask = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertEquals("package:" + context.getPackageName(), ask.getData().toString());
        // Progress goes back to its starting value and no float brightness is written, so the -1
        // default is read back.
        assertEquals(before, bar.getProgress());
        assertEquals(-1f, Settings.System.getFloat(context.getContentResolver(),
                "screen_brightness_float", -1f), 0f);
    }

    @Test
    public void sliderOnTheGammaScaleWritesTheBrightnessWithPermission() throws Exception {
        // With this build product the page uses the gamma scale, shown by max 1023, and a stored
        // brightness of 255 sits at the top position.
        ShadowSystemProperties.override("ro.build.product", "k510");
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        SeekBar bar = tile(start(), R.id.widget_brightness).findViewById(R.id.widget_sb);
        assertEquals(1023, bar.getMax());
        assertEquals(1023, bar.getProgress());

        // Time is moved on two minutes first. The drag after it logs, while the touch right after
        // clearing the log does not, so the shortcut log is spaced out by time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        drag(bar, MotionEvent.ACTION_DOWN, 0.5f);
        drag(bar, MotionEvent.ACTION_UP, 0.5f);
        int progress = bar.getProgress();
        // A touch at half height lands near the middle of 0 to 1023. The stored brightness must
        // equal that position converted back with bounds 10 and 255.
        assertTrue(progress > 400 && progress < 600);
        assertEquals(BrightnessGamma.gammaToBrightness(progress, 10, 255), Settings.System.getInt(
                context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(TestSupport.logged("settings_shortcut_pressed", "setting_name=brightness"));
        ShadowLog.clear();
        drag(bar, MotionEvent.ACTION_DOWN, 0.25f);
        assertFalse(TestSupport.logged("settings_shortcut_pressed", "setting_name=brightness"));
    }

    @Test
    public void floatScaleSliderIsDisabledInAutomaticMode() throws Exception {
        // In automatic mode the float-scale slider, max 102, is disabled and shows the auto icon.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        View brightness = tile(start(), R.id.widget_brightness);
        SeekBar bar = brightness.findViewById(R.id.widget_sb);
        assertEquals(102, bar.getMax());
        assertFalse(bar.isEnabled());
        assertEquals(R.drawable.ic_brightness_auto, icon(brightness));

        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Switching to manual sends no broadcast, so the page must be watching the setting; the
        // wait polls until the bar is enabled again.
        TestSupport.waitFor(() -> bar.isEnabled());
        assertEquals(R.drawable.ic_brightness, icon(brightness));
        drag(bar, MotionEvent.ACTION_DOWN, 0.5f);
        drag(bar, MotionEvent.ACTION_UP, 0.5f);
        // Any non-negative float shows a write happened, since the read default is -1.
        assertTrue(Settings.System.getFloat(context.getContentResolver(),
                "screen_brightness_float", -1f) >= 0f);
    }

    @Test
    public void calculatorTileHandlesMissingDisabledAndInstalledCalculators() throws Exception {
        // With nothing installed, a tap starts nothing. With the calculator installed but
        // disabled, it toasts and starts nothing. Once it is enabled, the tap starts that
        // package's activity.
        View calculator = tile(start(), R.id.widget_calculator);
        calculator.performClick();
        assertNull(next());

        StandInApps.install(context, "com.google.android.calculator",
                "com.android.calculator2.Calculator", "Calculator", true);
        context.getPackageManager().setApplicationEnabledSetting("com.google.android.calculator",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        calculator.performClick();
        assertEquals("The calculator is turned off", ShadowToast.getTextOfLatestToast());
        assertNull(next());

        context.getPackageManager().setApplicationEnabledSetting("com.google.android.calculator",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        calculator.performClick();
        assertEquals("com.android.calculator2.Calculator", next().getComponent().getClassName());
    }

    @Test
    public void clicksAndLongPressesOpenTheirScreens() throws Exception {
        WidgetFragment page = start();
        tile(page, R.id.widget_camera).performClick();
        // Short taps and long presses open different screens: wifi, bluetooth, brightness and ring
        // open their settings on long press.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, next().getAction());
        tile(page, R.id.widget_airplane).performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, next().getAction());
        tile(page, R.id.widget_wifi).performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        tile(page, R.id.widget_bluetooth).performLongClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next().getAction());
        tile(page, R.id.widget_brightness).performLongClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, next().getAction());
        tile(page, R.id.widget_ring).performLongClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, next().getAction());

        // A bluetooth tap toggles the adapter, so the state is read first and the check expects it
        // flipped.
        boolean wasEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        tile(page, R.id.widget_bluetooth).performClick();
        assertEquals(!wasEnabled, BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void leavingThePageUndoesItsRegistrations() throws Exception {
        WidgetFragment page = start();
        View airplane = tile(page, R.id.widget_airplane);
        View brightness = tile(page, R.id.widget_brightness);
        ((ViewPager) launcher.findViewById(R.id.launcher_pager)).setCurrentItem(2);
        TestSupport.waitFor(() -> page.getView() == null);

        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // Airplane on would have lit the icon if the receiver were still registered, so the kept
        // views still show the disabled icon.
        assertEquals(R.drawable.ic_airplane_disabled, icon(airplane));
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        TestSupport.waitFor(() -> true);
        // The automatic-mode change would have switched to the auto icon if the settings observer
        // were still registered.
        assertEquals(R.drawable.ic_brightness, icon(brightness));
    }
}
