/*
 * Wraps a single BluetoothGatt link for code bound to this service: the caller calls initialize,
 * then connect or autoConnect with a device address, then discoverServices once connected, and
 * then reads or writes characteristics. Each GATT callback is turned into a broadcast Intent whose
 * action names the event, and characteristic values go along as a hex string extra. mBluetoothGatt
 * and mConnectionState are shared by the public methods and the callback. connect closes any
 * earlier GATT object before opening a new one, so only one is held at a time, and unbinding
 * closes it.
 */
package com.minolio.zbsmarthome;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Keeps the GATT link to one switch module at a time and reports what happens on it to
 * MainActivity as broadcasts.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Values of mConnectionState: connect sets CONNECTING, and onConnectionStateChange moves it to
     * CONNECTED or DISCONNECTED.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // 设备主动断开连接时的状态码
    private static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Written by connect, close and the GATT callback alike, and public, so outside code can read
     * the current state without a broadcast.
     */
    public int mConnectionState = STATE_DISCONNECTED;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status=" + status + ", newState=" + newState);
            // Only the connected and disconnected states change mConnectionState; other newState
            // values are only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_GATT_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                // A drop ended by the device gets its own action, so a receiver can tell it apart
                // from every other kind of disconnect.
                if (status == GATT_CONN_TERMINATE_PEER_USER) {
                    broadcastUpdate("com.minolio.ZBSmartHome.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER");
                } else {
                    broadcastUpdate("com.minolio.ZBSmartHome.ACTION_GATT_DISCONNECTED");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is reported under its own action rather than staying silent, so a
            // receiver is not left waiting for services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_ERR_DISCONNECTED");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Success and failure both send the characteristic, so a failure intent still carries
            // whatever value the characteristic holds.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_DATA_READ_SUCCESS", characteristic);
            } else {
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_DATA_READ_FAILURE", characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_DATA_WRITE_SUCCESS", characteristic);
            } else {
                broadcastUpdate("com.minolio.ZBSmartHome.ACTION_DATA_WRITE_FAILURE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so they are always broadcast as DATA_AVAILABLE.
            broadcastUpdate("com.minolio.ZBSmartHome.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Each byte becomes two upper-case hex digits and a space, so the bytes 0x0A and 0xFF give "0A
     * FF " with a trailing space; the builder is sized at three characters per byte. A null or
     * empty value sends the intent without the extra.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length * 3);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            intent.putExtra("com.minolio.ZBSmartHome.EXTRA_DATA", stringBuilder.toString());
        }
        sendBroadcast(intent);
    }

    /**
     * Returned from onBind so a client in the same process can call getService and use the service
     * object directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind releases the GATT object once clients have gone, so the link does not
        // outlive the binding.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The adapter is fetched again on every call, even when the manager was cached by an
        // earlier call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        return connect(address, false);
    }

    public boolean autoConnect(final String address) {
        return connect(address, true);
    }

    /**
     * Returns true once an attempt has started, not when it succeeds; the outcome arrives later
     * through onConnectionStateChange. With autoConnect true the stack waits for the device to
     * become available instead of trying a direct connection once.
     */
    private boolean connect(final String address, boolean autoConnect) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // The old object is closed, not only disconnected, so it stops being registered before the
        // new link is created.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mConnectionState = STATE_CONNECTING;
        mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
        Log.d(TAG, "Trying to create a new connection to " + address);
        return true;
    }

    /**
     * Keeps mBluetoothGatt, so the result still arrives through the callback and close must be
     * called afterwards to release the object.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        // The state is reset here because no disconnect callback is delivered for an object that
        // has been closed.
        mConnectionState = STATE_DISCONNECTED;
    }

    public boolean discoverServices() {
        // False when there is no link or the stack refuses to start; the results arrive through
        // onServicesDiscovered.
        return mBluetoothGatt != null && mBluetoothGatt.discoverServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Asynchronous: the value arrives in onCharacteristicRead and then as a READ_SUCCESS or
        // READ_FAILURE broadcast.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The value to send must already be set on the characteristic; the result arrives as a
        // WRITE_SUCCESS or WRITE_FAILURE broadcast.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connect or after close; the list is complete only after service
        // discovery has succeeded.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }
}
