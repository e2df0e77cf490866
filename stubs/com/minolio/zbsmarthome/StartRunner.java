// The host's part of starting the app here: Robolectric plays the phone. It has BLE with the
// adapter on, hands BluetoothLeService's binder to MainActivity's bindService, points the update
// address at the stand-in update server, puts a stand-in Dimmer and Aircon in range, launches
// MainActivity, runs the app's clock, prints what the screen shows and saves a screenshot under
// target/. Run it with the README's start command; the tests start the app through launch().
package com.minolio.zbsmarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /** The phone's Bluetooth adapter, with BLE, switched on. */
    public static BluetoothAdapter phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Starts the app as the phone does: the service to bind, then the activity in front. */
    public static ActivityController<MainActivity> launch(UpdateServer updateServer) {
        Application app = RuntimeEnvironment.getApplication();
        UpdateManager.UPDATE_URL = updateServer.url();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = phone();
        new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        new StandInDevice(adapter, "Aircon-01", "11:22:33:44:55:77");
        ActivityController<MainActivity> controller = launch(new UpdateServer(1, "", new byte[0]));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View root = controller.get().getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        int background = ReflectionHelpers.getField(view, "mBackgroundResource");
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + (background != 0 ? " " + view.getResources().getResourceEntryName(background) : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
