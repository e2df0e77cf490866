package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.List;

public class MainActivity extends Activity {

    private final static String TAG = MainActivity.class.getSimpleName();

    // Unicast_Server     UUID : 0000fff0-0000-1000-8000-00805f9b34fb
    // Unicast_ReadServer UUID : 0000fff1-0000-1000-8000-00805f9b34fb

    // Unicast_WriteServer_Challenge UUID:fff2
    // Unicast_WriteServer_Temp      UUID:fff3
    // Unicast_WriteServer_SetPass   UUID:fff4
    // Unicast_WriteServer_Control   UUID:fff5

    public static String UUID_CHAR5 = "0000fff5-0000-1000-8000-00805f9b34fb";
    /**
     * Null means the current link has no usable control characteristic; it is cleared on every
     * discovery and in onPause.
     */
    private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;

    private static int pairedTimeCnt = 0;
    /**
     * True when no command is waiting. It gates both stopping the scan and message 2, and is reset
     * by pairing cancel and onPause.
     */
    private static boolean sendBufEmpty = true;

    private static SwitchDatabaseClass switchDB = null;

    static private String phoneModel;

    private BluetoothLeService mBluetoothLeService = null;	//声明mBluetoothLeService对象(重要)

    private static boolean bForeground;

    private boolean mConnected= false;	//BLE蓝牙连接状态标志
    private Handler mScanHandler;

    /**
     * handller for UI
     */
    public static Handler mHandler;

    private static BluetoothAdapter mBluetoothAdapter;

    private static boolean mScanning = false;	//BLE蓝牙扫描状态标志

    private static AlertDialog notFoundPairedDeviceDialog;    // 窗口对象
    private static AlertDialog pairResultDialog;    // 窗口对象
    private static AlertDialog bleIsNotExistAlertDialog = null;    // 窗口对象
    private static AlertDialog bluetoothSettingIsCloseAlertDialog = null;    // 窗口对象
    private static AlertDialog unPairAlertDialog = null;    // 窗口对象


    // BLE link timer
    private static Handler linkTimerHandler;
    private static Handler findServiceLinkTimerHandler;
    private static Handler readWriteLinkTimerHandler;

    private static boolean bDisLinkTimer;
    private static boolean bDisReadWriteLinkTimer;
    private static boolean bDisFindServiceLinkTimer;

    private static SwitchDimmerClass[] switchDimmer;

    private static SwitchGroupClass[] switchGroup;

    private static BluetoothDimmerClass Dimmer;

    private static int currPage;

    private static int repeatSendCnt = 0;

    private static TextView[] debugTextView;
    private static boolean bDebug = false;
    private static boolean bScanLeDevice;        // 正在扫描蓝牙设备
    private static int currentPressButton;        // 0：表示没有任何按钮按下
    private static boolean isBluetoothSettingEnable = false;        // true:蓝牙打开，false:蓝牙关闭

    private static boolean isAirconditionScreen;
    private static boolean isAirconditionScreenBtnOnPressed;
    private static Button airconditionScreenBtnOn;
    private static Button airconditionScreenBtnOff;

    private static Button btnOn;
    private static Button btnOff;
    private static Button btnSwitch1;
    private static Button btnSwitch2;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // System.exit ends the whole process right after finish, including any bound service and
        // open links.
        if (id == R.id.action_exit) {
            finish();
            System.exit(0);

            return true;

        } else if (id == R.id.action_help) {
            Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
            helpIntent.putExtra("request_text_for_main", "HelpActivity");
            startActivityForResult(helpIntent, 2);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cleared before the enable request is launched, so further onResume calls do not launch it
     * again; onStop rearms it.
     */
    private static boolean bRequireOpenBluetoothSetting = true;

    @Override
    protected void onStop() {
        bRequireOpenBluetoothSetting = true;
        super.onStop();
    }

    private static LongTouchBtn btnDimmerUp;
    private static LongTouchBtn btnDimmerDown;
    private static LongTouchBtn btnWhiteDimmer;
    private static LongTouchBtn btnYellowDimmer;

    /**
     * Touches that no child view consumed clear the pending click state of all four long-touch
     * buttons, which must already be set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        btnDimmerUp.clearClick();
        btnDimmerDown.clearClick();
        btnWhiteDimmer.clearClick();
        btnYellowDimmer.clearClick();

        return super.onTouchEvent(event);
    }

    private static boolean isRestartBle = false;

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        bForeground = true;
        // Must stay paired with the unregisterReceiver in onPause; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // mBluetoothAdapter must already be set before the first onResume, or this dereference
        // fails.
        if (!mBluetoothAdapter.isEnabled()) {
            if (bRequireOpenBluetoothSetting) {
                bRequireOpenBluetoothSetting = false;
                // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                // fire an intent to display a dialog asking the user to grant permission to enable it.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 is matched in onActivityResult, which starts scanning only if the
                // user did not cancel.
                startActivityForResult(enableBtIntent, 1);
            }
        } else {
            isBluetoothSettingEnable = true;
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        bForeground = false;

        unregisterReceiver(mGattUpdateReceiver);
        sendBufEmpty = true;
        // The GATT link is closed right after this, so the pending-send flag and the
        // characteristic are dropped with it.
        gattCharacteristic_char5 = null;

        mBluetoothLeService.close();

        closeSendingProgressDialog();

        scanLeDevice(false);

        // Only group 0's switches are reset. Each present one is marked absent and given its
        // unconnected background, with "Aircon" in the device name picking the air-conditioner
        // look.
        int len = switchGroup[0].BleSwitch.length;
        for (int k = 0; k < len; k++) {
            if (switchGroup[0].BleSwitch[k].isBleExist) {
                switchGroup[0].BleSwitch[k].isBleExist = false;

                if (switchGroup[0].BleSwitch[k].bleDeviceName.contains("Aircon")) {
                    switchGroup[0].BleSwitch[k].btn.setBackgroundResource(R.layout.button_aircondition_unconnect_selector);
                } else {
                    switchGroup[0].BleSwitch[k].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
                }
                if (bDebug) {
                    debugTextView[k].setText("");
                }
            }
        }

        // At most three dimmers are reset; their debug slots start at index 9, so they use 9 to
        // 11.
        len = switchDimmer.length;
        if (len > 3) {
            len = 3;
        }
        for (int k = 0; k < len; k++) {
            if (switchDimmer[k].isBleExist) {
                switchDimmer[k].isBleExist = false;
                switchDimmer[k].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
                switchDimmer[k].btn.setTextColor(getResources().getColor(R.color.black));

                if (bDebug) {
                    debugTextView[k + 9].setText("");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding comes before the service reference is dropped, and the database is closed
        // before super.onDestroy.
        unbindService(mServiceConnection);
        unregisterReceiver(mBluetoothAdapterReceiver);
        mBluetoothLeService = null;

        switchDB.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only request code 1, the enable-Bluetooth request, is handled here; the help screen's
        // code 2 falls through to super.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                isBluetoothSettingEnable = false;
            } else {
                isBluetoothSettingEnable = true;
                Log.e(TAG, "onActivityResult打开蓝牙成功");
                scanLeDevice(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Buttons 12 and 16 get no menu. Items 1 to 3 become handler messages 128, 9 and 15 in
        // onContextItemSelected.
        if ((currentPressButton != 12) && (currentPressButton != 16)) {
            menu.add(0, 1, 0, "配对");
            menu.add(0, 2, 0, "命名");
            menu.add(0, 3, 0, "删除配对");

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 1:
                sendMessage(128);
                Log.i(TAG, "ITEM_PAIR selected");
                break;

            case 2:
                sendMessage(9);
                Log.i(TAG, "ITEM_NAME selected");
                break;

            case 3:
                sendMessage(15);
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        Log.i(TAG, "onContextMenuClosed");
        super.onContextMenuClosed(menu);
    }

    /**
     * Dropped silently when mHandler is null; otherwise the code goes in msg.what for mHandler to
     * act on.
     */
    public void sendMessage(int message) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = message;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Clears the control characteristic first, so after a failed or empty discovery it stays null.
     * Service UUIDs match case-insensitively. The characteristic match is case-sensitive, which
     * works because UUID.toString() yields lowercase hex. If several characteristics match, the
     * last one is kept.
     */
    private void GetGattServices(List<BluetoothGattService> gattServices) {
        gattCharacteristic_char5 = null;

        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            Log.e(TAG, "-->service uuid:" + gattService.getUuid());

            if (gattService.getUuid().toString().equalsIgnoreCase(SampleGattAttributes.SimpleBlePerpherial)) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().equals(UUID_CHAR5)) {
                        gattCharacteristic_char5 = gattCharacteristic;
                        Log.e(TAG, "+++++++++UUID_CHAR5");
                    }
                    List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                        byte[] desData = gattDescriptor.getValue();
                        if (desData != null) {
                            int desLen = desData.length;
                        }
                    }

                }
            }
        }

    }

    /**
     * Broadcasts are matched by exact action string, so the sender has to use these names
     * character for character.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter_gatt = new IntentFilter();
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_GATT_CONNECTED");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_GATT_DISCONNECTED");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_ERR_DISCONNECTED");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_DATA_AVAILABLE");

        //通过蓝牙接收发送过来的数据
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_DATA_READ_SUCCESS");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_DATA_READ_FAILURE");

        //通过监听蓝牙数据是否发送完成（onCharacteristicWrite）BluetoothGattCallback发送广播
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_DATA_WRITE_SUCCESS");
        intentFilter_gatt.addAction("com.minolio.ZBSmartHome.ACTION_DATA_WRITE_FAILURE");

        return intentFilter_gatt;
    }

    private static IntentFilter connectedFilter() {
        final IntentFilter intentFilter_ad = new IntentFilter();

        intentFilter_ad.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter_ad.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        return intentFilter_ad;
    }

    private void scanLeDevice(final boolean enable) {
        // Scanning is a no-op until mLeScanCallback exists; start and stop must pass the same
        // callback object.
        if (mLeScanCallback == null)
            return;
        if (enable) {
            //Stops scanning after a pre-defined scan period.
            bScanLeDevice = true;

            if (!mScanning) {
                // The 3-second runnable is posted whenever scanning is not already on, even in the
                // background, where no scan is started. Calling scanLeDevice(false) does not
                // remove it, so it still runs once.
                mScanHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The scan is left running while a command is still pending or a link is
                        // up; otherwise it is stopped at the end of the 3-second window.
                        if (mScanning && sendBufEmpty && !mConnected) {
                            mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        if (Dimmer.isPairing) {
                            pairedTimeCnt++;
                            // Each run of this 3-second runnable while pairing adds one tick, so
                            // ten ticks end pairing after about 30 seconds of scan passes and show
                            // the not-found dialog.
                            if (pairedTimeCnt >= 10) {
                                Dimmer.isPairing = false;
                                if (settingProgressDialog != null && settingProgressDialog.isShowing()) {
                                    settingProgressDialog.dismiss();
                                }
                                notFoundPairedDeviceDialog.show();
                            }
                        } else {
                            pairedTimeCnt = 0;
                        }
                        // Message 2 is posted only when idle and unconnected, the same condition
                        // that stopped the scan above.
                        if (sendBufEmpty && !mConnected) sendMessage(2);
                    }
                }, 3000);

                if (bForeground) {
                    if (!mScanning) {
                        mScanning = true;
                        mBluetoothAdapter.startLeScan(mLeScanCallback);//开启扫描
                    }

                }
            }
        } else {
            bScanLeDevice = false;
            if (mScanning) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);//关闭扫描
            }

        }
    }

    private static ProgressDialog settingProgressDialog = null;
    private static ProgressBar sendingProgressBar = null;

    private static ProgressDialog processingAllOffProgressDialog = null;

    /**
     * Any dialog still showing is dismissed before the reference is replaced; otherwise it would
     * stay on screen with nothing left to close it.
     */
    private void showSettingProgressDialog() {
        if ((settingProgressDialog != null) && settingProgressDialog.isShowing()) {
            settingProgressDialog.dismiss();
        }
        settingProgressDialog = new ProgressDialog(this);

        settingProgressDialog.setTitle("配对中......");
        settingProgressDialog.setMessage("如果电灯已经打开，请手工关掉电灯1秒以后再打开,否则请直接开灯。");

        settingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        settingProgressDialog.setCancelable(true);

        // The positive slot is used as cancel: it ends pairing and clears the pending-send flag so
        // the scan timer treats the link as idle again.
        settingProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Dimmer.isPairing = false;
                sendBufEmpty = true;
                dialog.cancel();
            }
        });

        settingProgressDialog.show();
    }

    private void showProcessingAllOffProgressDialog() {
        if ((processingAllOffProgressDialog != null) && processingAllOffProgressDialog.isShowing()) {
            processingAllOffProgressDialog.dismiss();
        }
        processingAllOffProgressDialog = new ProgressDialog(this);

        processingAllOffProgressDialog.setMessage("正在关闭全部灯......");
        processingAllOffProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so it stays until code elsewhere dismisses it.
        processingAllOffProgressDialog.setCancelable(false);
        processingAllOffProgressDialog.show();
    }

    /**
     * Overlays the spinner as a square the width of the pressed button at its top-left corner.
     * Page 0 picks the air-conditioner button or the switch at Dimmer.switchNum; other pages pick
     * by the opcode in commandBuf[1]. An unknown opcode hides it.
     */
    private void showSendingProgressDialog() {
        if (sendingProgressBar != null) {
            if (currPage == 0) {
                if (isAirconditionScreen) { // board is aircondition

                    if (isAirconditionScreenBtnOnPressed) {
                        int width = airconditionScreenBtnOn.getWidth();
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = airconditionScreenBtnOn.getLeft();
                        lp.topMargin = airconditionScreenBtnOn.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        int width = airconditionScreenBtnOff.getWidth();
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = airconditionScreenBtnOff.getLeft();
                        lp.topMargin = airconditionScreenBtnOff.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                    }

                } else {

                    int width = switchGroup[0].BleSwitch[Dimmer.switchNum].btn.getWidth();
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
                    lp.leftMargin = switchGroup[0].BleSwitch[Dimmer.switchNum].btn.getLeft();
                    lp.topMargin = switchGroup[0].BleSwitch[Dimmer.switchNum].btn.getTop();
                    sendingProgressBar.setLayoutParams(lp);
                    sendingProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                switch (Dimmer.commandBuf[1]) {
                    case 0x01:
                        int width = btnDimmerUp.getWidth();
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnDimmerUp.getLeft();
                        lp.topMargin = btnDimmerUp.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x02:
                        width = btnDimmerDown.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnDimmerDown.getLeft();
                        lp.topMargin = btnDimmerDown.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x03:
                        width = btnWhiteDimmer.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnWhiteDimmer.getLeft();
                        lp.topMargin = btnWhiteDimmer.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x04:
                        width = btnYellowDimmer.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnYellowDimmer.getLeft();
                        lp.topMargin = btnYellowDimmer.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x07:
                        width = btnOn.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnOn.getLeft();
                        // The top is pushed down by 3%, e.g. a top of 200 px becomes 206 px.
                        lp.topMargin = (int)(btnOn.getTop() * 1.03);
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x08:
                    case 0x09:
                    // 0x10 is sixteen, not ten, and it shares the off button with 0x08 and 0x09;
                    // ten is 0x0A, the first switch button.
                    case 0x10:
                        width = btnOff.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnOff.getLeft();
                        lp.topMargin = (int)(btnOff.getTop() * 1.03);
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x0A:
                        width = btnSwitch1.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnSwitch1.getLeft();
                        lp.topMargin = btnSwitch1.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 0x0B:
                        width = btnSwitch2.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnSwitch2.getLeft();
                        lp.topMargin = btnSwitch2.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    default:
                        sendingProgressBar.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Resetting currentPressButton to 0 means no button is pressed, which also lets the context
     * menu appear again.
     */
    private void closeSendingProgressDialog() {
        currentPressButton = 0;
        if (sendingProgressBar != null)
            sendingProgressBar.setVisibility(View.INVISIBLE);
    }

    private boolean isShowSendingProgressDialog() {
        // isShown is true only if the bar and every ancestor are visible. The bar must already
        // exist here.
        return sendingProgressBar.isShown();
    }

    private void showUnPairAlertDialog() {
        unPairAlertDialog.show();
    }

    private void showPairResultDialog(String str) {
        pairResultDialog.setMessage(str);
        pairResultDialog.show();
    }

    private void showBleIsNotExistAlertDialog() {
        bleIsNotExistAlertDialog.show();
    }

    private void showBluetoothSettingIsCloseAlertDialog() {
        bluetoothSettingIsCloseAlertDialog.show();
    }

    ////////////////////////////////////////////////////////////////////
    private void checkFindServiceLink() {
        // Arms a one-shot 15-second check unless one is already armed or a BLE restart is in
        // progress; the flag prevents stacking duplicate posts.
        if (!isRestartBle && !bDisFindServiceLinkTimer) {
            findServiceLinkTimerHandler = new Handler();
            bDisFindServiceLinkTimer = true;
            findServiceLinkTimerHandler.postDelayed(runnableFindService, 15000);
            Log.i(TAG, "checkFindServiceLink");
        }
    }

    private void disFindServiceLink() {
        // Skipped during a BLE restart, so a check armed earlier stays pending and its flag stays
        // set.
        if (!isRestartBle && bDisFindServiceLinkTimer) {
            bDisFindServiceLinkTimer = false;
            if (findServiceLinkTimerHandler != null) {
                findServiceLinkTimerHandler.removeCallbacks(runnableFindService);
            }
            Log.i(TAG, "disFindServiceLink");
        }
    }

    ////////////////////////////////////////////////////////////////////
    private void checkReadWriteLink() {
        // Same rules as the find-service check: one 15-second timer at a time, none while
        // restarting.
        if (!isRestartBle && !bDisReadWriteLinkTimer) {
            readWriteLinkTimerHandler = new Handler();
            bDisReadWriteLinkTimer = true;
            readWriteLinkTimerHandler.postDelayed(runnableReadWrite, 15000);
            Log.i(TAG, "checkReadWriteLink");
        }
    }

    private void disReadWriteLink() {
        if (!isRestartBle && bDisReadWriteLinkTimer) {
            bDisReadWriteLinkTimer = false;
            if (readWriteLinkTimerHandler != null) {
                readWriteLinkTimerHandler.removeCallbacks(runnableReadWrite);
            }
            Log.i(TAG, "disReadWriteLink");
        }
    }

    ////////////////////////////////////////////////////////////////////
    private void checkLinkLong() {
        // Resets the retry count to 6 and arms a single 10-second timer; the flag keeps a second
        // call from posting another.
        if (!bDisLinkTimer) {
            repeatSendCnt = 6;
            linkTimerHandler = new Handler();
            bDisLinkTimer = true;
            if (phoneModel.contains("vivo Y913")) {
                linkTimerHandler.postDelayed(runnable, 10000);
            } else {
                linkTimerHandler.postDelayed(runnable, 10000);
            }
            Log.i(TAG, "checkLinkLong");
        }
    }

}
