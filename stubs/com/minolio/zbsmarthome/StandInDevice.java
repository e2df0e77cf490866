// Stand-in for a switch module (a "Dimmer" light or an "Aircon" switch) on Robolectric's
// Bluetooth shadows, for tests and the start runner. Not the module's firmware: it advertises
// its status through the app's scan callbacks and answers GATT connections with service fff0,
// characteristic fff5, computing its answers from what the app writes, and ends a link that
// stays idle for a second.
package com.minolio.zbsmarthome;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInDevice {
    private static final long ADVERTISING_INTERVAL = 1000L;
    /** A link on which nothing is written for this long is ended by the module. */
    private static final long IDLE_LINK_TIMEOUT = 1000L;
    /** The status a module reports when it ends the link itself. */
    private static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    private static int count = 0;

    public final String name;
    public final BluetoothDevice device;
    /** Out of range it neither advertises nor answers. */
    public boolean inRange = true;
    /** Stuck, it takes a link but answers nothing on it. */
    public boolean stuck = false;
    public boolean paired = false;
    /** The 8 status bytes it advertises: all zero until paired. */
    public final byte[] status = new byte[8];
    /** Every key command accepted, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    private final byte[] address;
    private boolean endingLink = false;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            advertise();
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    public StandInDevice(BluetoothAdapter adapter, String name, String address) {
        this.adapter = adapter;
        this.name = name;
        this.address = macBytes(address);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // Devices in range advertise apart from each other, as real ones do.
        handler.postDelayed(advertising, 100L * (count++ % 10));
    }

    /** Delivers one advertisement to every scan that runs. */
    public void advertise() {
        if (!inRange) return;
        byte[] record = new byte[31];
        record[0] = 3;
        record[1] = 0x02;
        record[2] = (byte) 0xf0;
        record[3] = (byte) 0xff;
        record[4] = 9;
        record[5] = 0x16;
        System.arraycopy(status, 0, record, 6, 8);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    public boolean lightOn() {
        return (status[5] & 1) != 0;
    }

    public byte lastKey() {
        return commands.isEmpty() ? BluetoothDimmerClass.KEY_INVALID : commands.get(commands.size() - 1)[1];
    }

    private void accept(BluetoothGatt gatt) {
        if (!inRange) return;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(MainActivity.UUID_CHAR5),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        final Runnable endIdleLink = () -> {
            if (!stuck && shadowOf(gatt).isConnected()) {
                endingLink = true;
                shadowOf(gatt).notifyDisconnection(device.getAddress());
                endingLink = false;
            }
        };
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, endingLink ? GATT_CONN_TERMINATE_PEER_USER : status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (!stuck) app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c, shadowOf(g).getLatestWrittenBytes());
                handler.removeCallbacks(endIdleLink);
                handler.postDelayed(endIdleLink, IDLE_LINK_TIMEOUT);
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // A real link comes up a moment later, never inside connectGatt, and not once closed.
        handler.post(() -> {
            if (!shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(device.getAddress());
            handler.postDelayed(endIdleLink, IDLE_LINK_TIMEOUT);
        });
    }

    private void received(BluetoothGattCharacteristic c, byte[] frame) {
        if (frame[0] == BluetoothDimmerClass.COMMAND_PAIR_MOBILE_REQUIRE && !paired) {
            byte[] answer = new byte[BluetoothDimmerClass.SIMPLEPROFILE_CHAR5_LEN];
            boolean forMe = true;
            for (int i = 0; i < 6; i++) {
                forMe &= (byte) (frame[i + 1] ^ 0x88) == address[i];
                answer[i + 1] = (byte) (address[i] ^ 0x66);
            }
            if (forMe) {
                answer[0] = BluetoothDimmerClass.COMMAND_PAIR_MOBILE_ANSWER;
                paired = true;
                status[5] = 1; // the light was powered on to pair
                status[2] = 5; // brightness step
                status[3] = 5; // colour step, white up, yellow down
            }
            c.setValue(answer);
        } else if (frame[0] == BluetoothDimmerClass.COMMAND_BUTTON && paired && forMe(frame)) {
            commands.add(frame.clone());
            press(frame[1]);
        }
    }

    private boolean forMe(byte[] frame) {
        for (int i = 0; i < 6; i++) {
            if (frame[10 + i] != address[i]) return false;
        }
        return true;
    }

    private void press(byte key) {
        switch (key) {
        case BluetoothDimmerClass.KEY_ON:
            set(5, 1, true);
            set(6, 1, false);
            break;
        case BluetoothDimmerClass.KEY_OFF:
            set(5, 1, false);
            break;
        case BluetoothDimmerClass.KEY_ALL_OFF:
            status[5] = 0;
            status[6] = 0;
            break;
        case BluetoothDimmerClass.KEY_NIGHT_LIGHT:
            set(5, 1, false);
            set(6, 1, true);
            break;
        case BluetoothDimmerClass.KEY_DIMMER_UP:
            status[2] = (byte) Math.min(10, status[2] + 1);
            break;
        case BluetoothDimmerClass.KEY_DIMMER_DOWN:
            status[2] = (byte) Math.max(1, status[2] - 1);
            break;
        case BluetoothDimmerClass.KEY_WHITE_DIMMER:
            status[3] = (byte) Math.min(10, status[3] + 1);
            break;
        case BluetoothDimmerClass.KEY_YELLOW_DIMMER:
            status[3] = (byte) Math.max(0, status[3] - 1);
            break;
        case BluetoothDimmerClass.KEY_SWITCH1_ONOFF:
            status[5] ^= 2;
            break;
        case BluetoothDimmerClass.KEY_SWITCH2_ONOFF:
            status[5] ^= 4;
            break;
        default:
            break;
        }
    }

    private void set(int index, int bit, boolean on) {
        status[index] = (byte) (on ? status[index] | bit : status[index] & ~bit);
    }

    private static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        return bytes;
    }
}
