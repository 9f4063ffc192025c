package com.fensaro.rotate.rotate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.data.TemporarilySaveData;
import com.fensaro.rotate.rotate.rum.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import app.bluetooth.ble.BleDeviceManager;
import app.bluetooth.ble.LeScanner;
import com.sz.fensaro.ewaylink.LinkManager;
import headunit.HeadUnit;

/** Test helper: resets the app's process-wide state, launches it as Android would, and runs time. */
public class Rig {
    public static HeadUnit unit;

    /** A fresh process: Bluetooth on, BLE or classic, no saved state; a head unit nearby. */
    public static void reset(boolean ble) {
        try {
            set(BleDeviceManager.class, "instance", null);
            set(LeScanner.class, "instance", null);
            set(LinkManager.class, "instance", null);
            set(ModeActivity.class, "deviceReady", false);
            set(TemporarilySaveData.class, "instance", construct(TemporarilySaveData.class));
            set(TemporarilySaveData.class, "deviceInfo", construct(TemporarilySaveData.DeviceInfo.class));
            set(PlayerState.class, "instance", new PlayerState());
            set(DspDataManager.class, "handler", null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        DspDataManager.getInstance().setAudioChip(7);
        ModeActivity.listener = null;
        ModeActivity.audioOut = null;
        ModeActivity.audioOutOpened = false;
        ModeActivity.volumePanelVisible = false;
        BTClientActivity.running = false;
        CarMediaPlayer.setDevice(null);
        CarMediaPlayer.activities.clear();
        CarMediaPlayer.chatView = null;
        CarMediaPlayer.preferences = null;
        Arrays.fill(CarMediaPlayer.enabledFlags, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        unit = ble ? HeadUnit.ble("00:11:22:33:44:55", "HeadUnit") : HeadUnit.classic("00:11:22:33:44:77", "HeadUnit");
    }

    private static Object construct(Class<?> c) throws Exception {
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the manifest's launcher activity. */
    public static ActivityController<ModeActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(ModeActivity.class, launcher).setup();
    }

    /**
     * Launches the app and connects to the head unit as a user does: the picker comes to the front
     * (the main screen pauses), finds it, a tap on its row connects and the picker closes (the main
     * screen resumes).
     */
    public static ActivityController<ModeActivity> connect() {
        ActivityController<ModeActivity> controller = launch();
        run(200);
        controller.pause();
        ActivityController<BTClientActivity> picker = follow(controller.get(), BTClientActivity.class);
        unit.advertise(-50);
        run(100);
        ListView found = picker.get().findViewById(R.id.new_devices);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        run(3000);
        picker.pause();
        controller.resume();
        picker.stop().destroy();
        settle();
        return controller;
    }

    /** Starts the activity the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("not started: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Lets ms of app time pass, with the writer thread and the head unit running in between. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            unit.pump();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(12);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            unit.pump();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until every queued command has gone out and been answered. */
    public static void settle() {
        run(400);
        for (int i = 0; i < 40 && !queueEmpty(); i++) run(300);
        run(300);
    }

    private static boolean queueEmpty() {
        try {
            Field f = CarMediaPlayer.class.getDeclaredField("cachedata");
            f.setAccessible(true);
            return ((java.util.List<?>) f.get(null)).isEmpty();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
