/*
 * Shows a grid of eight device tiles (Wi-Fi, Bluetooth, brightness, flashlight, airplane mode,
 * ringer, calculator, camera) and keeps their icons and labels in step with system state.
 * onCreateView first calls setupViews, which reads the current state and attaches the click,
 * long-click and slider listeners. It then registers a broadcast receiver, a torch callback and a
 * settings observer that repaint tiles as the system reports changes, and onDestroyView removes
 * all three. The brightness slider uses one of three scales: a gamma curve, a float scale from API
 * 30, or raw integer brightness. Every read and write path repeats the same mGamma-then-API-level
 * test, and brightnessAdjusting is shared by the slider's touch callbacks, the progress listener
 * and the observer.
 */
package com.bravimex.easymode.home.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.easymode.util.AnalyticsUtils;
import com.bravimex.easymode.util.AppUtils;
import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.ReflectUtils;
import com.bravimex.easymode1.R;

import java.lang.reflect.Method;
import java.util.Set;

public class WidgetFragment extends Fragment {

    private static final String TAG = "WidgetFragment";
    /**
     * Matched with contains against ro.build.product in setupViews, and the match is
     * case-sensitive, so this lowercase form and the uppercase K420 are tested exactly as written.
     */
    private static final String PRODUCT_K510 = "k510";
    private static final String PRODUCT_K420 = "K420";
    /**
     * Passed to startActivityForResult for the write-settings screen, and also the only request
     * code onRequestPermissionsResult reacts to.
     */
    private static final int PERMISSION_REQUEST_CODE = 300;
    /**
     * 60 000 ms, the smallest gap between two brightness analytics events; it is compared with
     * SystemClock.elapsedRealtime differences, which are also in milliseconds.
     */
    private static final long TIME_DELTA_BRIGHTNESS_ANALYTICS = 60 * 1000;
    /**
     * Settings.System key that is read, written and observed for brightness on API 30 and above,
     * where the slider works on the float scale.
     */
    private static final String SCREEN_BRIGHTNESS_FLOAT = "screen_brightness_float";

    /**
     * Root views of the tiles. Each holds a widget_iv icon and a widget_tv label, and the
     * brightness tile also holds widget_sb. They stay null if setupViews returned early.
     */
    private View wifiView, bluetoothView, brightnessView, flashlightView,
            airplaneView, ringView, calculatorView, cameraView;

    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;
    private SeekBar brightnessSeekBar;

    /**
     * Integer brightness bounds read from PowerManager in setupViews. The gamma conversions take
     * them as arguments, and on the raw scale they become the slider's min and max.
     */
    private int minBrightness;
    private int maxBrightness;
    /**
     * Float bounds used by the API 30+ conversions; they are assigned only on API 30 and above and
     * stay 0 otherwise.
     */
    private float minBrightnessConstraint;
    private float maxBrightnessConstraint;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch. While it is set, the observer
     * skips float-brightness changes and the progress listener writes even when fromUser is false.
     */
    private boolean brightnessAdjusting = false;
    /**
     * elapsedRealtime of the last brightness analytics event; 0 means none has been logged yet.
     */
    private long lastBrightnessShortcutTime = 0;
    /**
     * Set once in setupViews, from the build product on API 28 and above; it selects the gamma
     * scale over both other scales everywhere.
     */
    private boolean mGamma = false;

    private CameraManager cameraManager;
    /**
     * First back-facing camera with a flash, found in onCreateView. It stays null when there is
     * none or the lookup throws, and then the flashlight tile cannot toggle the torch.
     */
    private String cameraId = null;
    /**
     * Mirrors the torch state that torchCallback reports for cameraId. It starts false, so the
     * first tap asks to turn the torch on until a callback says otherwise.
     */
    private boolean torchOn = false;

    private Vibrator vibrator;
    /**
     * Decided once in setupViews; the ring tile buzzes only when it is true.
     */
    private boolean hasVibrator;

    /**
     * Seeded from Settings.Global in setupViews and updated by the receiver; it only chooses the
     * airplane icon.
     */
    private boolean airplaneModeOn = false;

    /**
     * Handles the six actions registered in onCreateView, dispatching on the action string. Each
     * branch repaints only the tile it concerns and never changes system state itself.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logVerbose(TAG, "onReceive action:" + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                LogUtils.logVerbose(TAG, "onReceive wifi state:" + state);
                ImageView wifiIv = (ImageView) wifiView.findViewById(R.id.widget_iv);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    wifiIv.setImageResource(R.drawable.ic_wifi);
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    wifiIv.setImageResource(R.drawable.ic_wifi_disabled);
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // A connected network shows the SSID as the label, but only with coarse location
                // permission; without it the label is left as it was. A network that is not
                // connected resets the label to the default Wi-Fi text.
                NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected() && wifiManager != null) {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        String wifiName = wifiManager.getConnectionInfo().getSSID();

                        // The SSID normally arrives wrapped in quotes. For example, "\"Home\""
                        // splits into ["", "Home"], and name[1] gives Home. An SSID without quotes
                        // leaves the label unchanged.
                        if (wifiName != null && wifiName.contains("\"")) {
                            String name[] = wifiName.split("\"");

                            if (name.length > 1) {
                                setLabelText(wifiView, name[1]);
                            }
                        }
                    }
                } else {
                    setLabel(wifiView, R.string.wifi);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default 0 matches neither STATE_OFF nor STATE_ON, so an intent without the
                // extra keeps the icon; the label is reset in every case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                LogUtils.logVerbose(TAG, "onReceive bluetooth state:" + state);
                ImageView bluetoothIv = (ImageView) bluetoothView.findViewById(R.id.widget_iv);
                if (state == BluetoothAdapter.STATE_OFF) {
                    bluetoothIv.setImageResource(R.drawable.ic_bluetooth_disabled);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothIv.setImageResource(R.drawable.ic_bluetooth);
                }
                setLabel(bluetoothView, R.string.bluetooth);
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothDevice bluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 获取连接上的设备
                String deviceName = bluetoothDevice.getName(); // 获取连接上的设备的名字
                int connectionState =
                        intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1); // 蓝牙连接状态
                LogUtils.logVerbose(TAG, "onReceive bluetoothDevice:" + deviceName +
                        " state:" + connectionState);
                ImageView bluetoothIv = (ImageView) bluetoothView.findViewById(R.id.widget_iv);
                // While connecting or connected, the label shows the device name. On disconnect it
                // falls back to the default Bluetooth text, and any other state, such as
                // disconnecting, keeps the icon and passes null to setLabelText.
                String name = deviceName;
                if (connectionState == BluetoothA2dp.STATE_CONNECTING) {
                    bluetoothIv.setImageResource(R.drawable.ic_bluetooth_searching);
                } else if (connectionState == BluetoothA2dp.STATE_CONNECTED) {
                    bluetoothIv.setImageResource(R.drawable.ic_bluetooth_connected);
                } else if (connectionState == BluetoothA2dp.STATE_DISCONNECTED) {
                    bluetoothIv.setImageResource(R.drawable.ic_bluetooth);
                    name = getString(R.string.bluetooth);
                } else {
                    name = null;
                }
                setLabelText(bluetoothView, name);
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                ImageView airplaneIv = (ImageView) airplaneView.findViewById(R.id.widget_iv);
                // The airplane-mode broadcast carries its new value in the "state" extra; a
                // missing extra counts as off.
                airplaneModeOn = intent.getBooleanExtra("state", false);
                if (airplaneModeOn) {
                    airplaneIv.setImageResource(R.drawable.ic_airplane);
                } else {
                    airplaneIv.setImageResource(R.drawable.ic_airplane_disabled);
                }
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                ImageView ringIv = (ImageView) ringView.findViewById(R.id.widget_iv);
                // A missing extra counts as normal mode, which shows the ring icon.
                int ringMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE,
                        AudioManager.RINGER_MODE_NORMAL);
                if (ringMode == AudioManager.RINGER_MODE_NORMAL) {
                    ringIv.setImageResource(R.drawable.ic_ring);
                } else if (ringMode == AudioManager.RINGER_MODE_VIBRATE) {
                    ringIv.setImageResource(R.drawable.ic_vibration);
                } else if (ringMode == AudioManager.RINGER_MODE_SILENT) {
                    ringIv.setImageResource(R.drawable.ic_silent);
                }
            }
        }
    };

    /**
     * Only events for the chosen cameraId change torchOn and the icon; torch changes on other
     * cameras are logged and ignored.
     */
    private CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            LogUtils.logVerbose(TAG, "onTorchModeChanged cameraId:" + cameraId + " enabled:" + enabled);
            if (cameraId.equals(WidgetFragment.this.cameraId)) {
                torchOn = enabled;
                ImageView iv = (ImageView) flashlightView.findViewById(R.id.widget_iv);
                if (torchOn) {
                    iv.setImageResource(R.drawable.ic_highlight);
                } else {
                    iv.setImageResource(R.drawable.ic_highlight_disabled);
                }
            }
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
            LogUtils.logVerbose(TAG, "onTorchModeUnavailable cameraId:" + cameraId);
        }
    };

    /**
     * The Handler is created while the field initialises, so onChange runs on that thread's
     * looper. The one observer serves all three URIs registered in onCreateView.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Notifications can still arrive when getActivity() returns null, and every branch below needs
            // it.
            if (getActivity() == null) {
                return;
            }
            // Float brightness changes are ignored while the user drags the slider
            if (Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS).equals(uri)
                    || (Settings.System.getUriFor(SCREEN_BRIGHTNESS_FLOAT).equals(uri) && !brightnessAdjusting)) {
                // Both the integer and the float value are read on every matching change, and the
                // same branch order as setupViews picks which one drives the slider.
                int brightness = Settings.System.getInt(getActivity().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, -1);
                float brightnessfloat = Settings.System.getFloat(getActivity().getContentResolver(),
                        SCREEN_BRIGHTNESS_FLOAT, -1);
                LogUtils.logError(TAG, "onChange screen_brightness:" + brightnessfloat);
                SeekBar brightnessSeekBar = (SeekBar) brightnessView.findViewById(R.id.widget_sb);

                // Each branch calls setProgress only when the position differs, so a value the
                // slider itself just wrote does not cause a second update.
                if (mGamma) {
                    int progress = getProgressFromBrightness(brightness);
                    if (brightnessSeekBar.getProgress() != progress) {
                        brightnessSeekBar.setProgress(progress);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if ((brightnessSeekBar.getProgress() != brightnessfloat)) {
                        brightnessSeekBar.setProgress(getProgressFromFloatBrightness(brightnessfloat));
                    }
                } else if ((brightnessSeekBar.getProgress() != brightness)) {
                    brightnessSeekBar.setProgress(brightness);
                }
            } else if (Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE).equals(uri)) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                int mode = Settings.System.getInt(contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                boolean adjMode = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                LogUtils.logError(TAG, "onChange " + Settings.System.SCREEN_BRIGHTNESS_MODE + " adjMode:" + adjMode);
                if (adjMode) {
                    ((ImageView) brightnessView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_brightness_auto);
                } else {
                    ((ImageView) brightnessView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_brightness);
                }
                brightnessView.findViewById(R.id.widget_sb).setEnabled(!adjMode);
            }
        }
    };

    /**
     * Inflates the layout and binds the tiles first, then registers the receiver, torch callback
     * and content observers. All three are undone in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.widget_fragment, container, false);
        // Views are bound before anything is registered, because the receiver and callbacks use
        // the tile fields as soon as events arrive, and sticky broadcasts such as the Wi-Fi state
        // can arrive right after registration.
        setupViews(v);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Without an activity nothing is registered, which matches setupViews returning before
        // binding any view.
        if (getActivity() != null) {
            getActivity().registerReceiver(stateReceiver, intentFilter);

            cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                // A null handler delivers torch callbacks on the looper of the registering thread,
                // here the one running onCreateView.
                cameraManager.registerTorchCallback(torchCallback, null);
                try {
                    // Stops at the first camera that has both a flash and a back-facing lens. For
                    // example, with ids "0" (back, flash) and "1" (front), cameraId becomes "0".
                    for (String id : cameraManager.getCameraIdList()) {
                        CameraCharacteristics characteristics =
                                cameraManager.getCameraCharacteristics(id);
                        Boolean flashAvailable =
                                characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                        if (flashAvailable != null && flashAvailable && facing != null &&
                                facing == CameraCharacteristics.LENS_FACING_BACK) {
                            cameraId = id;
                            LogUtils.logVerbose(TAG, "mFlashlight mCameraId:" + cameraId);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logException(TAG, "mFlashlight", e);
                }
            }

            // Registration runs after the observer's Handler already exists, since the field
            // initialiser ran when the fragment was constructed.
            ContentResolver resolver = getActivity().getContentResolver();
            // One observer covers three URIs. onChange tells them apart by uri, and a single
            // unregisterContentObserver in onDestroyView removes all of them.
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                    false, brightnessObserver);
            resolver.registerContentObserver(Settings.System.getUriFor(SCREEN_BRIGHTNESS_FLOAT),
                    false, brightnessObserver);
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                    false, brightnessObserver);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 30 and above, the icon, label, slider and its enabled state are re-read from
        // settings every time onResume runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            refreshBrightnessState();
        }
    }

    /**
     * Maps a stored integer brightness to a gamma slider position through BrightnessGamma, passing
     * the PowerManager bounds; it is used only when mGamma is set.
     */
    private int getProgressFromBrightness(int brightness) {
        int result =
               BrightnessGamma.brightnessToGamma(brightness, minBrightness,
                       maxBrightness);

        LogUtils.logVerbose(TAG, "getProgressFromBrightness brightness:" + brightness + " gamma:" +
                result);
        return result;
    }

    /**
     * This is the inverse of getProgressFromBrightness. It turns a gamma slider position back into
     * a raw brightness value.
     */
    private int getBrightnessFromProgress(int progress) {
        int result =
                BrightnessGamma.gammaToBrightness(progress, minBrightness, maxBrightness);

        LogUtils.logVerbose(TAG, "getBrightnessFromProgress gamma:" + progress + " brightness:" +
                result);
        return result;
    }

    /**
     * Integer division by 10 turns the BrightnessGamma result into a position on the 0..102
     * float-mode slider. For example, a result of 523 gives progress 52.
     */
    private int getProgressFromFloatBrightness(float brightness) {
        return BrightnessGamma.floatBrightnessToGamma(brightness, minBrightnessConstraint, maxBrightnessConstraint) / 10;
    }

    /**
     * Multiplies the position by 10 before the inverse mapping, so progress 52 becomes 520. The
     * last digit lost in getProgressFromFloatBrightness is not restored.
     */
    private float getFloatBrightnessFromProgress(int progress) {
        return BrightnessGamma.gammaToFloatBrightness(progress * 10, minBrightnessConstraint, maxBrightnessConstraint);
    }

    /**
     * Requires getActivity() to be non-null and brightnessSeekBar to be set by setupViews. In automatic mode
     * the slider is disabled.
     */
    private void refreshBrightnessState() {
        // A missing mode setting counts as manual, so the slider stays enabled.
        ContentResolver contentResolver = getActivity().getContentResolver();
        int mode = Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        boolean adjMode = (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        if (adjMode) {
            ((ImageView) brightnessView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_brightness_auto);
        } else {
            ((ImageView) brightnessView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_brightness);
        }
        setLabel(brightnessView, R.string.brightness);

        // A missing integer or float value is read as -1 and converted like any other value.
        int brightness = Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
        float brightnessFloat = Settings.System.getFloat(getActivity().getContentResolver(),
                SCREEN_BRIGHTNESS_FLOAT, -1);
        if (mGamma) {
            brightnessSeekBar.setProgress(getProgressFromBrightness(brightness));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            brightnessSeekBar.setProgress(getProgressFromFloatBrightness(brightnessFloat));
        } else {
            brightnessSeekBar.setProgress(brightness);
        }
        brightnessSeekBar.setEnabled(!adjMode);
    }

    /**
     * When getActivity() is null this returns before anything is bound, and every view field stays null.
     */
    private void setupViews(View v) {
        // Called only from onCreateView, before any receiver or observer exists.
        if (getActivity() == null) {
            LogUtils.logError(TAG, "setupView getActivity == null");
            return;
        }
        wifiView = v.findViewById(R.id.widget_wifi);
        setLabel(wifiView, R.string.wifi);
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Read here, before the airplane tile is bound further down, which uses it to choose the
        // initial icon.
        airplaneModeOn = Settings.Global.getInt(contentResolver,
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;

        // The icon and click listener are attached only when a WifiManager exists; the long-click
        // listener at the end is attached regardless.
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                ((ImageView) wifiView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_wifi);
            } else {
                ((ImageView) wifiView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_wifi_disabled);
            }
            wifiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the Wi-Fi tile opens the airplane mode settings screen in a new,
                    // cleared task.
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }

        // Fetched before the Bluetooth section, which queries its output devices.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        bluetoothView = v.findViewById(R.id.widget_bluetooth);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                boolean ishaveBluetooth = false;
                // Scans the audio outputs for an A2DP device; the first one found shows the
                // connected icon and ends the loop.
                AudioDeviceInfo[] audioDeviceInfos =
                        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfos) {
                    if (audioDeviceInfo.getType() ==
                            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        LogUtils.logVerbose(TAG, "AudioDeviceInfo getProductName:" + audioDeviceInfo.getProductName() +
                                " getType:" + audioDeviceInfo.getType());
                        ((ImageView) bluetoothView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_bluetooth_connected);
                        ishaveBluetooth = true;
                        // These lines set widget_tv directly, without setLabelText's small-screen
                        // visibility rule. Below API 29 the product name is used; from API 29 the
                        // name comes from getConnectedBluetoothName, which may return null.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            ((TextView) bluetoothView.findViewById(R.id.widget_tv)).setText(audioDeviceInfo.getProductName());
                        } else {
                            ((TextView) bluetoothView.findViewById(R.id.widget_tv)).setText(getConnectedBluetoothName());
                        }
                        break;
                    }
                }
                if (!ishaveBluetooth) {
                    ((ImageView) bluetoothView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_bluetooth);
                    setLabel(bluetoothView, R.string.bluetooth);
                }
            } else {
                ((ImageView) bluetoothView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_bluetooth_disabled);
                setLabel(bluetoothView, R.string.bluetooth);
            }

            bluetoothView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the adapter from its current state; the icon follows later through
                    // the ACTION_STATE_CHANGED broadcast, not here.
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                        Bundle bundle = new Bundle();
                        bundle.putString("setting_name", "bluetooth_off");
                        AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                    } else {
                        bluetoothAdapter.enable();
                        Bundle bundle = new Bundle();
                        bundle.putString("setting_name", "bluetooth_on");
                        AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                    }
                }
            });
        } else {
            ((ImageView) bluetoothView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_bluetooth);
            setLabel(bluetoothView, R.string.bluetooth);
        }

        brightnessView = v.findViewById(R.id.widget_brightness);
        // A missing mode setting counts as manual.
        boolean adjustMode = Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        if (adjustMode) {
            ((ImageView) brightnessView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_brightness_auto);
        } else {
            ((ImageView) brightnessView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_brightness);
        }
        setLabel(brightnessView, R.string.brightness);
        PowerManager powerManager = (PowerManager)getActivity().getSystemService(
                Context.POWER_SERVICE);

        // Brightness limits come from hidden PowerManager methods
        minBrightness = ((int) ReflectUtils.invokeMethod(powerManager,
                ReflectUtils.getDeclaredMethod2(PowerManager.class,
                        "getMinimumScreenBrightnessSetting")));
        maxBrightness = ((int) ReflectUtils.invokeMethod(powerManager,
                ReflectUtils.getDeclaredMethod2(PowerManager.class,
                        "getMaximumScreenBrightnessSetting")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            minBrightnessConstraint = (float) ReflectUtils.invokeMethod(powerManager,
                    ReflectUtils.getDeclaredMethod2(PowerManager.class,
                            "getBrightnessConstraint", int.class), 0);
            maxBrightnessConstraint = (float) ReflectUtils.invokeMethod(powerManager,
                    ReflectUtils.getDeclaredMethod2(PowerManager.class,
                            "getBrightnessConstraint", int.class), 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // These products drive the slider through a gamma curve
            String product = (String) ReflectUtils.invokeMethod(null,
                    ReflectUtils.getMethodByName("android.os.SystemProperties", "get", String.class),
                    new Object[]{"ro.build.product"});
            if (product != null && (product.contains(PRODUCT_K510) || product.contains(PRODUCT_K420))) {
                mGamma = true;
            }
            LogUtils.logVerbose(TAG, "product:" + product + " mGamma:" + mGamma);
        }

        brightnessSeekBar = (SeekBar) brightnessView.findViewById(R.id.widget_sb);
        // Sets the three slider scales: 0..GAMMA_MAX for gamma, 0..102 for float brightness on API
        // 30+, or minBrightness..maxBrightness for raw values. The starting position is converted
        // with the matching helper.
        if (mGamma) {
            brightnessSeekBar.setMin(0);
            brightnessSeekBar.setMax(BrightnessGamma.GAMMA_MAX);
            int brightness = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            brightnessSeekBar.setProgress(getProgressFromBrightness(brightness));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            brightnessSeekBar.setMin(0);
            brightnessSeekBar.setMax(102);
            float brightness = Settings.System.getFloat(getActivity().getContentResolver(),
                    SCREEN_BRIGHTNESS_FLOAT, -1);
            brightnessSeekBar.setProgress(getProgressFromFloatBrightness(brightness));
        } else {
            brightnessSeekBar.setMin(minBrightness);
            brightnessSeekBar.setMax(maxBrightness);
            int brightness = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            brightnessSeekBar.setProgress(brightness);
        }
        // Progress changes are written back to Settings.System in the scale chosen above;
        // onStartTrackingTouch and onStopTrackingTouch maintain brightnessAdjusting around each
        // drag.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtils.logVerbose(TAG,"progress:"+progress+" fromUser:"+fromUser);
                // Without write permission Settings.System.putInt and putFloat throw
                // SecurityException. In that case nothing is written here and onStartTrackingTouch
                // asks for the permission instead. Only the user's own moves are written (the
                // vertical slider sets its progress itself during a touch), so a value set
                // elsewhere and shown here is not rounded to the slider's scale.
                if ((fromUser || brightnessAdjusting) && Settings.System.canWrite(getActivity())) {
                    int brightness = Settings.System.getInt(getActivity().getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, -1);
                    float brightnessFloat = Settings.System.getFloat(getActivity().getContentResolver(),
                            SCREEN_BRIGHTNESS_FLOAT, -1);
                    // Each branch compares the new value with the stored one and writes only on a
                    // difference, so repeated progress events at the same value cause no write and
                    // no observer callback.
                    if (mGamma) {
                        int newBrightness = getBrightnessFromProgress(progress);
                        if (brightness != newBrightness) {
                            LogUtils.logVerbose(TAG, "put:" + Settings.System.putInt(
                                    getActivity().getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS, newBrightness) + " newBrightness:" + newBrightness);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Float values are compared exactly, so any difference in the converted
                        // value causes a write.
                        if (brightnessFloat != getFloatBrightnessFromProgress(progress)) {
                            LogUtils.logVerbose(TAG, "put:" + Settings.System.putFloat(
                                    getActivity().getContentResolver(),
                                    SCREEN_BRIGHTNESS_FLOAT,
                                    getFloatBrightnessFromProgress(progress))
                                    + " putFloat(progress):" + getFloatBrightnessFromProgress(progress));
                        }
                    } else {
                        if (brightness != progress) {
                            LogUtils.logVerbose(TAG, "put:" + Settings.System.putInt(
                                    getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                                    progress) + " brightness:" + progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtils.logVerbose(TAG, "onStartTrackingTouch");
                brightnessAdjusting = true;

                // The position is captured before the dialog opens, and the dismiss listener
                // restores it after OK, cancel or a back press, undoing any movement made
                // meanwhile.
                if (!Settings.System.canWrite(getActivity())) {
                    final int progress = seekBar.getProgress();
                    new AlertDialog.Builder(getActivity()).
                            setMessage(R.string.write_settings).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    // The package: URI opens the write-settings screen for this
                                    // app itself.
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                                }
                            }). setNegativeButton(android.R.string.cancel, null).
                            setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    seekBar.setProgress(progress);
                                }
                            }).show();
                } else {
                    // Logs at most one event per 60 s window. For example, touches at 100 000, 130
                    // 000 and 161 000 ms log the first and the third but not the second, whose gap
                    // is only 30 000 ms.
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastBrightnessShortcutTime > TIME_DELTA_BRIGHTNESS_ANALYTICS) {
                        lastBrightnessShortcutTime = now;
                        Bundle bundle = new Bundle();
                        bundle.putString("setting_name", "brightness");
                        AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtils.logVerbose(TAG, "onStopTrackingTouch");
                // From here the observer again reacts to float-brightness changes.
                brightnessAdjusting = false;
            }
        });
        // Enabled only in manual mode, the same rule the observer and refreshBrightnessState
        // apply.
        brightnessSeekBar.setEnabled(!adjustMode);

        flashlightView = v.findViewById(R.id.widget_flashlight);
        ((ImageView) flashlightView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_highlight_disabled);
        setLabel(flashlightView, R.string.flashlight);
        flashlightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }
                BatteryManager batteryManager =
                        (BatteryManager) getActivity().getSystemService(Context.BATTERY_SERVICE);
                if (batteryManager != null) {
                    int percent = batteryManager.getIntProperty(
                            BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    // Turning the torch on is refused at 15 % battery or less, but turning it off
                    // always passes. For example, 15 % shows the toast and 16 % proceeds.
                    if (!torchOn && percent <= 15) {
                        Toast.makeText(getActivity(), R.string.flash_light_dlg_msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Without a torch camera nothing happens and no event is logged. A successful
                // setTorchMode is seen only through torchCallback, which updates torchOn and the
                // icon.
                if (cameraManager != null && cameraId != null) {
                    try {
                        cameraManager.setTorchMode(cameraId, !torchOn);
                    } catch (Exception e) {
                        LogUtils.logException(TAG, "mFlashlight", e);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("setting_name", "flashlight");
                    AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                }
            }
        });

        airplaneView = v.findViewById(R.id.widget_airplane);
        // Uses the value read from Settings.Global at the start of setupViews; later changes
        // arrive through the receiver.
        if (airplaneModeOn) {
            ((ImageView) airplaneView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_airplane);
        } else {
            ((ImageView) airplaneView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_airplane_disabled);
        }
        setLabel(airplaneView, R.string.airplane);
        airplaneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {

                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    Bundle bundle = new Bundle();
                    bundle.putString("setting_name", "airplane_mode");
                    AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                }
            }
        });

        ringView = v.findViewById(R.id.widget_ring);
        setLabel(ringView, R.string.ring);
        // hasVibrator is fixed here for this view's lifetime.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            hasVibrator = true;
        } else {
            hasVibrator = false;
        }
        ringView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null || audioManager == null) {
                    return;
                }

                // Cycles normal to vibrate and vibrate to normal. Silent mode is not changed here;
                // the tap opens the sound settings screen instead.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    Bundle bundle = new Bundle();
                    bundle.putString("setting_name", "ring_on");
                    AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    if (hasVibrator) {
                        // A 50 ms buzz confirms the switch to vibrate, on devices that have a
                        // vibrator.
                        vibrator.vibrate(50);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("setting_name", "ring_off");
                    AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    Bundle bundle = new Bundle();
                    bundle.putString("setting_name", "ring_on");
                    AnalyticsUtils.logEvent(getActivity(), "settings_shortcut_pressed", bundle);
                }
            }
        });

        calculatorView = v.findViewById(R.id.widget_calculator);
        setLabel(calculatorView, R.string.caculator);
        ((ImageView) calculatorView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_calculator);
        calculatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The calculator is launched by a fixed package and activity class, after checking
                // the package exists and is enabled.
                String packageName = "com.google.android.calculator";

                ApplicationInfo applicationInfo = null;

                try {
                    if (getActivity() != null) {
                        applicationInfo = getActivity().getPackageManager().getApplicationInfo(packageName, 0);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A missing package, or a missing activity, returns without any message.
                if (applicationInfo == null) {
                    return;
                }
                if (!applicationInfo.enabled) {
                    Toast.makeText(getActivity(),
                            getString(R.string.calculator_unenable),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The explicit class name differs from the package name; a launch failure is
                // caught and only printed.
                String className = "com.android.calculator2.Calculator";
                Intent intent = new Intent();
                try {
                    intent.setClassName(packageName, className);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cameraView = v.findViewById(R.id.widget_camera);
        setLabel(cameraView, R.string.camera);
        ((ImageView) cameraView.findViewById(R.id.widget_iv)).setImageResource(R.drawable.ic_camera);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera tile has no long-click listener; only the five tiles below get one.
                openCamera();
            }
        });

        // Long presses open the matching system settings screen. The flashlight, calculator and
        // camera tiles have no long-press action.
        wifiView.setOnLongClickListener(new ActionLongClickListener(Settings.ACTION_WIFI_SETTINGS));
        bluetoothView.setOnLongClickListener(new ActionLongClickListener(Settings.ACTION_BLUETOOTH_SETTINGS));
        brightnessView.setOnLongClickListener(new ActionLongClickListener(Settings.ACTION_DISPLAY_SETTINGS));
        airplaneView.setOnLongClickListener(new ActionLongClickListener(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
        ringView.setOnLongClickListener(new ActionLongClickListener(Settings.ACTION_SOUND_SETTINGS));
    }

    /**
     * Opens the still-image camera in a new, cleared task; when no app handles it, the error is
     * only logged.
     */
    private void openCamera() {
        Intent camera_intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, null);
        camera_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        camera_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(camera_intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.logError(TAG, "Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns true from onLongClick, consuming the long press so the tile's normal click does not
     * also fire.
     */
    private class ActionLongClickListener implements View.OnLongClickListener {

        private String action;

        public ActionLongClickListener(String action) {
            this.action = action;
        }

        @Override
        public boolean onLongClick(View view) {
            Intent intent = new Intent(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
    }

    private void setLabel(View view, int resId) {
        setLabelText(view, getString(resId));
    }

    /**
     * The label is shown and set only when AppUtils.isSmallScreen is true; otherwise it is hidden
     * and the new text is discarded.
     */
    private void setLabelText(View view, String s) {
        TextView textView = (TextView) view.findViewById(R.id.widget_tv);
        if (AppUtils.isSmallScreen(getActivity())) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(s);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * This must pair with onCreateView: any registration that was skipped there, or that
     * getActivity() cannot reach here, stays unbalanced.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the three registrations made in onCreateView. The receiver and observer are reached through
        // getActivity(), so they are skipped when it returns null.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(stateReceiver);
            getActivity().getContentResolver().unregisterContentObserver(brightnessObserver);
        }
        if(cameraManager!=null){
            cameraManager.unregisterTorchCallback(torchCallback);
        }
    }

    /**
     * Acts only on request code 300 when the first permission is coarse location and it was
     * granted. It then flips Wi-Fi from its current state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE && getActivity() != null) {
            if (permissions.length > 0 && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (wifiManager != null) {
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        } else {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reflects the hidden BluetoothAdapter.getConnectionState and, when it reports connected,
     * returns the name of the first bonded device whose reflected isConnected is true. It returns
     * null when nothing is connected or any reflective call throws.
     */
    public String getConnectedBluetoothName() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class<?>[])null);

            getConnectionState.setAccessible(true);

            int state = (int) getConnectionState.invoke(adapter, (Object[])null);

            // 当已连接状态
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();

                for (BluetoothDevice device : devices) {
                    // Bonded devices are checked in the set's iteration order, and the first
                    // connected one wins.
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class<?>[])null);
                    getConnectionState.setAccessible(true);
                    boolean connected = (boolean) isConnected.invoke(device, (Object[]) null);


                    if (connected) {
                        if (device != null) {
                            Log.i(TAG,"BlueTooth, deviceName:" + device.getName() + ", type:" + device.getType());
                            return device.getName();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
