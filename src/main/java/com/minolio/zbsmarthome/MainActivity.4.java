package com.minolio.zbsmarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private final static String TAG = MainActivity.class.getSimpleName();
    private boolean mConnected = false;
    private BluetoothLeService mBluetoothLeService = null;
    private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
    private static ProgressBar sendingProgressBar = null;
    private static SwitchGroupClass[] switchGroup;
    private static SwitchDimmerClass[] switchDimmer;
    private static int pairedTimeCnt = 0;
    private static boolean sendBufEmpty = true;
    private static boolean mScanning = false;
    private static boolean bScanLeDevice;
    private Handler mScanHandler;
    private static SwitchDatabaseClass switchDB = null;
    private static ArrayList<BluetoothDimmerClass> arrayUpdateDimmer = new ArrayList<BluetoothDimmerClass>();
    // 全关开关数组
    private static ArrayList<SwitchClass> arrayAllOffSwitch = new ArrayList<SwitchClass>();
    private static boolean bProcessingAllOff = false;
    private static boolean isBluetoothSettingEnable = false;
    private static boolean bRequireOpenBluetoothSetting = true;
    private static boolean isRestartBle = false;
    private static int currentPressButton;
    private static ToggleButton btnAllOff;

    // 手机信息
    private static boolean isSamsungPhone = false;
    private static String phoneModel;
    private static String phoneManufacturer;

    // 各种对话框
    private static AlertDialog renameDialog;
    private static AlertDialog pairResultDialog;
    private static AlertDialog notFoundPairedDeviceDialog;
    private static AlertDialog cancelPairedDialog;
    private static AlertDialog bleIsNotExistAlertDialog = null;
    private static AlertDialog bluetoothSettingIsCloseAlertDialog = null;
    private static AlertDialog unPairAlertDialog = null;
    private static AlertDialog bleOutRangeDialog;
    private static BluetoothAdapter mBluetoothAdapter;
    private static boolean isUpdateSwitchStatus = false;
    private static boolean isWriteCharactersBusy = false;

    // 当前页面
    private static int currPage = 0;
    private static int buttonReleaseCnt = 0;

    private static Button btnOn;
    private static Button btnOff;
    private static Button btnSwitch1;
    private static Button btnSwitch2;
    private static TextView dimmerTitleTextView1;
    private static TextView dimmerTitleTextView2;
    private static TextView submitTextView1;
    private static TextView submitTextView2;
    private static SharedPreferences settings;

    private static Button debugBtn;
    private static TextView[] debugTextView;
    private static int debugBtnPressCnt = 0;
    private static int debugBtnTimer = 0;
    private static boolean bDebug = false;
    private static boolean bMsgTimerProcessing = false;
    private static BluetoothDimmerClass Dimmer = null;

    private static int settingPage = 0;
    private static int settingSwitch = 0;
    private static int rssi_LeScanCallback;
    private static byte[] scanRecord_LeScanCallback;
    private static BluetoothDevice device_LeScanCallback;

    public static Handler mHandler;
    private UpdateManager updateMan;

    public class SwitchClass {//Smart Home Class
        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public int id = 0;
        public int groupId = 0;
        public int checkBleExistCnt = 0;
        public String name = "开关";
        public boolean OnOff = false;
        public int status;
        public ToggleButton btn;
        public boolean isPaired;
        public boolean isBleExist;
        public TextView tv;
    }

    /**
     * 定时器，每500ms发送一次定时消息
     */
    public class TimerThread implements Runnable {
        @Override
        public void run() {
            // Posts message 8 every 500 ms for the life of the process. An interrupt is only
            // logged and the loop continues, so the thread never stops.
            while (true) {
                try {
                    Thread.sleep(500);
                    sendMessage(8);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These fields are static and outlive the activity, so press, scan and send state are
        // reset on every create.
        currentPressButton = 0;
        mScanning = false;
        isRestartBle = false;
        sendBufEmpty = true;
        isWriteCharactersBusy = false;

        // 手机型号
        phoneModel = Build.MODEL;
        // 手机厂商
        phoneManufacturer = Build.MANUFACTURER;
        Log.i(TAG, "手机型号: " + phoneModel + ","
                + "\nSDK版本:" + Build.VERSION.SDK_INT + ","
                + "\n系统版本:" + Build.VERSION.RELEASE + "," + "\n手机厂商:"
                + phoneManufacturer);
        if (phoneManufacturer.contains("samsung")) {
            isSamsungPhone = true;
            Log.i(TAG, "isSamsungPhone = true;");
        } else {
            isSamsungPhone = false;
            Log.i(TAG, "isSamsungPhone = false;");
        }

        bRequireOpenBluetoothSetting = true;

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE the activity ends and the process exits, so nothing below runs.
            Toast.makeText(this, "蓝牙4.0不支持", Toast.LENGTH_SHORT).show();
            finish();
            System.exit(0);
        } else {
            Log.i(TAG, "initialize Bluetooth, has BLE system");
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            System.exit(0);
        } else {
            Log.i(TAG, "mBluetoothAdapter = " + mBluetoothAdapter);
        }

        Dimmer = new BluetoothDimmerClass();

        sendingProgressBar = new ProgressBar(this);

        // 设置通讯失败提示
        bleIsNotExistAlertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("连接已中断！")
                .setCancelable(false)
                .setNegativeButton("按确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // 蓝牙设置未打开提示
        bluetoothSettingIsCloseAlertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("请打开蓝牙设置！")
                .setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // 开关未配对提示
        unPairAlertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("开关没有配对！"
                        + "配对方法：先关掉电灯电源，"
                        + "然后长按本按钮，在弹出菜单点“配对”后，再打开电灯电源。")
                .setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // 取消配对确认
        cancelPairedDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("取消配对后需要对开关重新配对，确认取消吗")
                .setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Unpairing stores the string "null" as address and name, which is what
                        // onCreate tests to decide isPaired.
                        switch (settingPage) {
                        case 0:
                            switchGroup[0].BleSwitch[settingSwitch].bleDeviceAddress = "null";
                            switchGroup[0].BleSwitch[settingSwitch].bleDeviceName = "null";
                            switchGroup[0].BleSwitch[settingSwitch].isPaired = false;
                            switchGroup[0].BleSwitch[settingSwitch].isBleExist = false;
                            switchGroup[0].BleSwitch[settingSwitch].btn
                                    .setBackgroundResource(R.layout.button_bulb_unpaired_selector);
                            switchDB.updateSwitch(switchGroup[0].BleSwitch[settingSwitch]);
                            break;
                        case 1:
                            switchDimmer[0].bleDeviceAddress = "null";
                            switchDimmer[0].bleDeviceName = "null";
                            switchDimmer[0].isPaired = false;
                            switchDimmer[0].isBleExist = false;
                            switchDimmer[0].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unpaired_selector);
                            switchDB.updateSwitchDimmer(switchDimmer[0]);
                            break;
                        case 2:
                            switchDimmer[1].bleDeviceAddress = "null";
                            switchDimmer[1].bleDeviceName = "null";
                            switchDimmer[1].isPaired = false;
                            switchDimmer[1].isBleExist = false;
                            switchDimmer[1].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unpaired_selector);
                            switchDB.updateSwitchDimmer(switchDimmer[1]);
                            break;
                        case 3:
                            switchDimmer[2].bleDeviceAddress = "null";
                            switchDimmer[2].bleDeviceName = "null";
                            switchDimmer[2].isPaired = false;
                            switchDimmer[2].isBleExist = false;
                            switchDimmer[2].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unpaired_selector);
                            switchDB.updateSwitchDimmer(switchDimmer[2]);
                            break;
                        default:
                            break;
                        }
                        dialog.cancel();
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // 设备重命名
        final EditText et = new EditText(this);
        renameDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("请输入")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et.getText().toString();
                        switch (settingPage) {
                        case 0:
                            switchGroup[0].BleSwitch[settingSwitch].tv.setText(name);
                            switchGroup[0].BleSwitch[settingSwitch].name = name;
                            switchDB.updateSwitch(switchGroup[0].BleSwitch[settingSwitch]);
                            break;
                        case 1:
                            switchDimmer[0].btn.setText(name);
                            switchDimmer[0].btn.setTextOn(name);
                            switchDimmer[0].btn.setTextOff(name);
                            switchDimmer[0].name = name;
                            switchDB.updateSwitchDimmer(switchDimmer[0]);
                            dimmerTitleTextView1.setText(name);
                            btnOn.setText(switchDimmer[0].name + "开");
                            btnOff.setText(switchDimmer[0].name + "关");
                            break;
                        case 2:
                            switchDimmer[1].btn.setText(name);
                            switchDimmer[1].btn.setTextOn(name);
                            switchDimmer[1].btn.setTextOff(name);
                            switchDimmer[1].name = name;
                            switchDB.updateSwitchDimmer(switchDimmer[1]);
                            dimmerTitleTextView1.setText(name);
                            btnOn.setText(switchDimmer[1].name + "开");
                            btnOff.setText(switchDimmer[1].name + "关");
                            break;
                        case 3:
                            switchDimmer[2].btn.setText(name);
                            switchDimmer[2].btn.setTextOn(name);
                            switchDimmer[2].btn.setTextOff(name);
                            switchDimmer[2].name = name;
                            switchDB.updateSwitchDimmer(switchDimmer[2]);
                            dimmerTitleTextView1.setText(name);
                            btnOn.setText(switchDimmer[2].name + "开");
                            btnOff.setText(switchDimmer[2].name + "关");
                            break;
                        default:
                            break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();

        // 配对结果提示
        pairResultDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("")
                .setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        notFoundPairedDeviceDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("没有找到可配对的设备")
                .setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        bleOutRangeDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage("蓝牙设备不在控制范围内")
                .setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // 注册广播，响应蓝牙状态变化
        registerReceiver(mBluetoothAdapterReceiver, connectedFilter());
        mScanHandler = new Handler();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 1: // 连接设备
                    if (!mConnected) {
                        if (mScanning) {
                            scanLeDevice(false);
                        }
                        // While pairing, the link goes to the device just found by the scan.
                        // Otherwise it goes to the stored paired address.
                        if (Dimmer.isPairing) {
                            mBluetoothLeService.connect(Dimmer.device.getAddress());
                            Log.i(TAG, "MSG_Connect: Dimmer.device.getAddress() = " + Dimmer.device.getAddress());
                        } else {
                            mBluetoothLeService.connect(Dimmer.pairedDeviceAddress);
                            Log.i(TAG, "MSG_Connect: Dimmer.pairedDeviceAddress = " + Dimmer.pairedDeviceAddress);
                        }
                        checkLink();
                    }
                    break;
                case 2: // 开始搜索
                    // The sleep runs on the thread that handles these messages, so all other
                    // messages wait 500 ms behind it. The scan only starts if bScanLeDevice still
                    // allows it after the wait.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (bScanLeDevice) {
                        scanLeDevice(true);
                    }
                    break;
                case 3: // 停止搜索
                    scanLeDevice(false);
                    break;
                case 4: // 断开连接
                    Log.e(TAG, "MSG_DisConnect: " + Dimmer.pairedDeviceAddress);
                    // Disconnect is only requested when a link is up.
                    if (mConnected) {
                        mBluetoothLeService.disconnect();
                        checkDisconnectLink();
                    }
                    break;
                // Runs every 500 ms, posted by TimerThread. While the sending progress dialog is
                // shown, the release counter stays at 0. Otherwise, if a button is still recorded
                // as pressed, three ticks in a row (about 1.5 s) clear the press, mark the send
                // buffer empty and close the BLE service. This keeps a lost ACTION_UP from
                // blocking every other button.
                case 8: // 定时器
                    if (isShowSendingProgressDialog()) {
                        buttonReleaseCnt = 0;
                    } else if (currentPressButton != 0) {
                        buttonReleaseCnt = buttonReleaseCnt + 1;
                        if (buttonReleaseCnt >= 3) {
                            Log.e(TAG, "MSG_Timer buttonReleaseCnt currentPressButton = " + currentPressButton);
                            currentPressButton = 0;
                            sendBufEmpty = true;
                            mBluetoothLeService.close();
                        }
                    }
                    // 连续点击调试按钮后打开调试显示
                    if (debugBtnPressCnt >= 5 && !bDebug) {
                        if (currPage == 0) {
                            RemoveMainPageSwitch();
                        }
                        bDebug = true;
                        debugBtnPressCnt = 0;
                        Log.i(TAG, "bDebug = true");
                        for (int k = 0; k < debugTextView.length; k++) {
                            debugTextView[k].setVisibility(View.VISIBLE);
                        }
                        if (currPage == 0) {
                            ArrangeMainPageSwitch();
                        }
                    }
                    // Each press resets debugBtnTimer to 0. After 7 ticks (3.5 s) with no press,
                    // the press count is cleared. Clamping at 6 makes the next tick reach 7 again,
                    // so the count keeps being cleared and the timer never grows.
                    debugBtnTimer = debugBtnTimer + 1;
                    if (debugBtnTimer > 6) {
                        debugBtnPressCnt = 0;
                        debugBtnTimer = 6;
                    }
                    // Guard flag, so the presence check below is never entered twice at once.
                    if (!bMsgTimerProcessing) {
                        bMsgTimerProcessing = true;
                        // 长时间未收到广播的设备显示为未连接
                        if (!Dimmer.isPairing && mScanning && !mConnected) {
                            int len = switchGroup[0].BleSwitch.length;
                            for (int k = 0; k < len; k++) {
                                if (switchGroup[0].BleSwitch[k].isBleExist && switchGroup[0].BleSwitch[k].isPaired) {
                                    switchGroup[0].BleSwitch[k].checkBleExistCnt++;
                                    // The counter only rises while scanning, not pairing and not
                                    // connected, and every matching advertisement in message 11
                                    // resets it. So more than 50 ticks (51 × 500 ms ≈ 25.5 s)
                                    // without an advertisement shows the switch as unconnected,
                                    // with the aircon or bulb icon picked by device name.
                                    if (switchGroup[0].BleSwitch[k].checkBleExistCnt > 50) {
                                        Log.e(TAG, "BleSwitch[" + k + "] checkBleExistCnt>50," + switchGroup[0].BleSwitch.length);
                                        if (switchGroup[0].BleSwitch[k].isBleExist) {
                                            switchGroup[0].BleSwitch[k].isBleExist = false;
                                            if (switchGroup[0].BleSwitch[k].bleDeviceName.contains("Aircon")) {
                                                switchGroup[0].BleSwitch[k].btn
                                                        .setBackgroundResource(R.layout.button_aircondition_unconnect_selector);
                                            } else {
                                                switchGroup[0].BleSwitch[k].btn
                                                        .setBackgroundResource(R.layout.button_bulb_unconnect_selector);
                                            }
                                            if (bDebug) {
                                                // Debug text views 0–8 belong to main-page switches
                                                // by their BleSwitch index, so that index must stay
                                                // below 9.
                                                debugTextView[k].setText("");
                                            }
                                        }
                                        // Switches restart from 0 after a timeout. Because
                                        // isBleExist is now false, the counter does not rise again
                                        // until an advertisement brings the switch back.
                                        switchGroup[0].BleSwitch[k].checkBleExistCnt = 0;
                                    }
                                }
                            }
                            len = switchDimmer.length;
                            for (int i = 0; i < len; i++) {
                                if (switchDimmer[i].isBleExist && switchDimmer[i].isPaired) {
                                    switchDimmer[i].checkBleExistCnt++;
                                    if (switchDimmer[i].checkBleExistCnt > 50) {
                                        Log.e(TAG, "switchDimmer[" + i + "] checkBleExistCnt>50");
                                        if (switchDimmer[i].isBleExist) {
                                            switchDimmer[i].isBleExist = false;
                                            switchDimmer[i].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
                                            switchDimmer[i].btn.setTextColor(getResources().getColor(R.color.black));
                                            if (bDebug) {
                                                // Debug text views 9–11 belong to dimmers 0–2,
                                                // offset by 9 from the dimmer index.
                                                debugTextView[i + 9].setText("");
                                            }
                                        }
                                        // Dimmers restart from -1 rather than 0. Nothing counts
                                        // here until an advertisement sets isBleExist again and
                                        // resets the counter to 0.
                                        switchDimmer[i].checkBleExistCnt = -1;
                                    }
                                }
                            }
                        }
                        bMsgTimerProcessing = false;
                    }
                    break;
                case 9: // 重命名
                    renameDialog.show();
                    break;
                case 10: // 配对成功
                    // settingPage picks the slot that receives the paired address and name: 0 is
                    // the main-page switch at settingSwitch, and 1–3 are switchDimmer[0]–[2]. The
                    // slot is saved to the database before the page changes.
                    switch (settingPage) {
                    case 0:
                        switchGroup[0].BleSwitch[settingSwitch].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchGroup[0].BleSwitch[settingSwitch].bleDeviceName = Dimmer.pairedDeviceName;
                        switchGroup[0].BleSwitch[settingSwitch].isPaired = true;
                        switchGroup[0].BleSwitch[settingSwitch].isBleExist = true;
                        if (switchGroup[0].BleSwitch[settingSwitch].bleDeviceName.contains("Aircon")) {
                            switchGroup[0].BleSwitch[settingSwitch].btn
                                    .setBackgroundResource(R.layout.button_aircondition_selector);
                        } else {
                            switchGroup[0].BleSwitch[settingSwitch].btn
                                    .setBackgroundResource(R.layout.button_bulb_on_selector);
                        }
                        switchDB.updateSwitch(switchGroup[0].BleSwitch[settingSwitch]);
                        break;
                    case 1:
                        switchDimmer[0].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchDimmer[0].bleDeviceName = Dimmer.pairedDeviceName;
                        switchDimmer[0].isPaired = true;
                        switchDimmer[0].isBleExist = true;
                        switchDimmer[0].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                        switchDB.updateSwitchDimmer(switchDimmer[0]);
                        // After pairing a dimmer, its page is shown. Coming from the main page,
                        // the main-page switches are swapped for the dimmer layout first. Then
                        // only the new dimmer's button is checked and fully opaque, and the page
                        // is saved.
                        if (currPage != 1) {
                            int prePage = currPage;
                            currPage = 1;
                            if (prePage == 0) {
                                RemoveMainPageSwitch();
                                ArrangeDimmerSwitch();
                                switchGroup[0].btn.setChecked(false);
                                switchGroup[0].btn.setAlpha(0.5f);
                            }
                            switchDimmer[0].btn.setChecked(true);
                            switchDimmer[0].btn.setAlpha(1.0f);
                            switchDimmer[1].btn.setChecked(false);
                            switchDimmer[1].btn.setAlpha(0.5f);
                            switchDimmer[2].btn.setChecked(false);
                            switchDimmer[2].btn.setAlpha(0.5f);
                            SaveCurrPage(currPage);
                        }
                        break;
                    case 2:
                        switchDimmer[1].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchDimmer[1].bleDeviceName = Dimmer.pairedDeviceName;
                        switchDimmer[1].isPaired = true;
                        switchDimmer[1].isBleExist = true;
                        switchDimmer[1].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                        switchDB.updateSwitchDimmer(switchDimmer[1]);
                        if (currPage != 2) {
                            int prePage = currPage;
                            currPage = 2;
                            if (prePage == 0) {
                                RemoveMainPageSwitch();
                                ArrangeDimmerSwitch();
                                switchGroup[0].btn.setChecked(false);
                                switchGroup[0].btn.setAlpha(0.5f);
                            }
                            switchDimmer[1].btn.setChecked(true);
                            switchDimmer[1].btn.setAlpha(1.0f);
                            switchDimmer[0].btn.setChecked(false);
                            switchDimmer[0].btn.setAlpha(0.5f);
                            switchDimmer[2].btn.setChecked(false);
                            switchDimmer[2].btn.setAlpha(0.5f);
                            SaveCurrPage(currPage);
                        }
                        break;
                    case 3:
                        switchDimmer[2].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchDimmer[2].bleDeviceName = Dimmer.pairedDeviceName;
                        switchDimmer[2].isPaired = true;
                        switchDimmer[2].isBleExist = true;
                        switchDimmer[2].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                        switchDB.updateSwitchDimmer(switchDimmer[2]);
                        if (currPage != 3) {
                            int prePage = currPage;
                            currPage = 3;
                            if (prePage == 0) {
                                RemoveMainPageSwitch();
                                ArrangeDimmerSwitch();
                                switchGroup[0].btn.setChecked(false);
                                switchGroup[0].btn.setAlpha(0.5f);
                            }
                            switchDimmer[2].btn.setChecked(true);
                            switchDimmer[2].btn.setAlpha(1.0f);
                            switchDimmer[0].btn.setChecked(false);
                            switchDimmer[0].btn.setAlpha(0.5f);
                            switchDimmer[1].btn.setChecked(false);
                            switchDimmer[1].btn.setAlpha(0.5f);
                            SaveCurrPage(currPage);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                // Reads the last scan result stored in the *_LeScanCallback fields. Only devices
                // whose name contains "Dimmer" or "Aircon" and whose advertisement ParaseAvertData
                // accepts are handled. A null name is tested first, so contains() is never called
                // on null.
                case 11: // 处理扫描到的广播数据，更新开关状态
                    isUpdateSwitchStatus = true;
                    if (device_LeScanCallback.getName() != null
                            && (device_LeScanCallback.getName().contains("Dimmer")
                            || device_LeScanCallback.getName().contains("Aircon"))
                            && Dimmer.ParaseAvertData(scanRecord_LeScanCallback)) {
                        Dimmer.device = device_LeScanCallback;
                        Dimmer.rssi = rssi_LeScanCallback;
                        String str;
                        if (Dimmer.isPairing) {
                            int i;
                            // Counts leading zero status bytes; i reaches 8 only when all eight
                            // Status bytes are 0.
                            for (i = 0; i < 8 && Dimmer.Status[i] == 0; i++) {}
                            // 状态全为0的设备才可配对
                            if (i == 8) {
                                Log.i("Dimmer.device", "device:" + Dimmer.device.getName() + ",addr: "
                                        + Dimmer.device.getAddress() + ", RSSI: " + Dimmer.rssi + "dB");
                                str = "";
                                for (i = 0; i < 2; i++) {
                                    str = str + String.format("%02X ", Byte.valueOf(Dimmer.UUID[i]));
                                }
                                Log.i("Dimmer.UUID: ", str);
                                str = "";
                                for (i = 0; i < 8; i++) {
                                    str = str + String.format("%02X ", Byte.valueOf(Dimmer.Status[i]));
                                }
                                Log.i("Dimmer.Status: ", str);
                                // Dimmer devices can be paired from any page. Aircon devices are
                                // taken only when the long-pressed page is the main page
                                // (settingPage 0). Scanning stops before connecting, and
                                // pairedTimeCnt restarts for the new attempt.
                                if (Dimmer.device.getName().contains("Dimmer")) {
                                    if (mScanning) {
                                        scanLeDevice(false);
                                    }
                                    mBluetoothLeService.connect(Dimmer.device.getAddress());
                                    pairedTimeCnt = 0;
                                } else if (Dimmer.device.getName().contains("Aircon") && settingPage == 0) {
                                    if (mScanning) {
                                        scanLeDevice(false);
                                    }
                                    mBluetoothLeService.connect(Dimmer.device.getAddress());
                                    pairedTimeCnt = 0;
                                }
                            }
                        }
                        // The queue only ever holds the shared Dimmer object added here. The loop
                        // drains it, so it is empty again when this message finishes.
                        arrayUpdateDimmer.add(Dimmer);
                        while (arrayUpdateDimmer.size() != 0) {
                            BluetoothDimmerClass dm = arrayUpdateDimmer.get(0);
                            str = "";
                            int i;
                            for (i = 0; i < 8; i++) {
                                str = str + String.format("%02X ", Byte.valueOf(dm.Status[i]));
                            }
                            for (i = 0; i < switchGroup[0].BleSwitch.length; i++) {
                                // Advertisements are matched to stored switches by device name,
                                // ignoring case, not by address. Every switch with that name is
                                // updated.
                                if (switchGroup[0].BleSwitch[i].bleDeviceName.equalsIgnoreCase(dm.device.getName())) {
                                    if (bDebug) {
                                        debugTextView[i].setText(String.valueOf(dm.rssi));
                                    }
                                    if (switchGroup[0].BleSwitch[i].bleDeviceName.contains("Dimmer")) {
                                        // Status bytes 2–7 all zero are shown as on; the dimmer
                                        // branch below also shows both relays and the night light
                                        // as off.
                                        if (dm.Status[2] == 0 && dm.Status[3] == 0 && dm.Status[4] == 0
                                                && dm.Status[5] == 0 && dm.Status[6] == 0 && dm.Status[7] == 0) {
                                            switchGroup[0].BleSwitch[i].OnOff = true;
                                            switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_on_selector);
                                        } else if ((dm.Status[5] & 1) == 1) {
                                            if (!switchGroup[0].BleSwitch[i].OnOff || !switchGroup[0].BleSwitch[i].isBleExist) {
                                                switchGroup[0].BleSwitch[i].OnOff = true;
                                                switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_on_selector);
                                            }
                                        } else if (switchGroup[0].BleSwitch[i].OnOff || !switchGroup[0].BleSwitch[i].isBleExist) {
                                            switchGroup[0].BleSwitch[i].OnOff = false;
                                            switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_off_selector);
                                        }
                                    } else if (!switchGroup[0].BleSwitch[i].isBleExist) {
                                        switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_aircondition_selector);
                                    }
                                    // Marking the switch present comes after the checks above,
                                    // which rely on the old isBleExist value to repaint the first
                                    // advertisement after a timeout.
                                    switchGroup[0].BleSwitch[i].checkBleExistCnt = 0;
                                    switchGroup[0].BleSwitch[i].isBleExist = true;
                                }
                            }
                            for (i = 0; i < switchDimmer.length; i++) {
                                if (switchDimmer[i].bleDeviceName.equalsIgnoreCase(dm.device.getName())) {
                                    if (bDebug) {
                                        debugTextView[i + 9].setText(String.valueOf(dm.rssi));
                                    }
                                    switchDimmer[i].checkBleExistCnt = 0;
                                    // All-zero bytes 2–7 on a dimmer: shown as on, and relay 1,
                                    // relay 2 and the night light all cleared. The relay buttons
                                    // are only repainted when this dimmer's page is shown, because
                                    // btnSwitch1 and btnSwitch2 are shared by all dimmer pages.
                                    if (dm.Status[2] == 0 && dm.Status[3] == 0 && dm.Status[4] == 0
                                            && dm.Status[5] == 0 && dm.Status[6] == 0 && dm.Status[7] == 0) {
                                        switchDimmer[i].OnOff = true;
                                        switchDimmer[i].btn.setChecked(false);
                                        switchDimmer[i].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                                        switchDimmer[i].Switch1OnOff = false;
                                        if (currPage == GetDimmerPage(i)) {
                                            btnSwitch1.setBackgroundResource(R.layout.button_switch1_off_selector);
                                        }
                                        switchDimmer[i].Switch2OnOff = false;
                                        if (currPage == GetDimmerPage(i)) {
                                            btnSwitch2.setBackgroundResource(R.layout.button_switch2_off_selector);
                                        }
                                        switchDimmer[i].NightLightOnOff = false;
                                    } else {
                                        if ((dm.Status[5] & 1) == 1) {
                                            if (!switchDimmer[i].OnOff || !switchDimmer[i].isBleExist) {
                                                switchDimmer[i].OnOff = true;
                                                switchDimmer[i].btn.setChecked(false);
                                                switchDimmer[i].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                                            }
                                        } else if (switchDimmer[i].OnOff || !switchDimmer[i].isBleExist) {
                                            switchDimmer[i].OnOff = false;
                                            switchDimmer[i].btn.setChecked(false);
                                            switchDimmer[i].btn.setBackgroundResource(R.layout.button_mpg_dimmer_off_selector);
                                        }
                                        // Bit 1 of Status[5] is relay 1 and bit 2 is relay 2. As
                                        // with on/off, the shared buttons are only repainted on
                                        // this dimmer's page.
                                        if ((dm.Status[5] & 2) == 2) {
                                            if (!switchDimmer[i].Switch1OnOff) {
                                                switchDimmer[i].Switch1OnOff = true;
                                                if (currPage == GetDimmerPage(i)) {
                                                    btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
                                                }
                                            }
                                        } else if (switchDimmer[i].Switch1OnOff) {
                                            switchDimmer[i].Switch1OnOff = false;
                                            if (currPage == GetDimmerPage(i)) {
                                                btnSwitch1.setBackgroundResource(R.layout.button_switch1_off_selector);
                                            }
                                        }
                                        if ((dm.Status[5] & 4) == 4) {
                                            if (!switchDimmer[i].Switch2OnOff) {
                                                switchDimmer[i].Switch2OnOff = true;
                                                if (currPage == GetDimmerPage(i)) {
                                                    btnSwitch2.setBackgroundResource(R.layout.button_switch2_on_selector);
                                                }
                                            }
                                        } else if (switchDimmer[i].Switch2OnOff) {
                                            switchDimmer[i].Switch2OnOff = false;
                                            if (currPage == GetDimmerPage(i)) {
                                                btnSwitch2.setBackgroundResource(R.layout.button_switch2_off_selector);
                                            }
                                        }
                                        // Bit 0 of Status[6] is the night-light state; it has no
                                        // button to repaint here.
                                        if ((dm.Status[6] & 1) == 1) {
                                            switchDimmer[i].NightLightOnOff = true;
                                        } else {
                                            switchDimmer[i].NightLightOnOff = false;
                                        }
                                    }
                                    switchDimmer[i].btn.setTextColor(getResources().getColor(R.color.blue));
                                    if (!switchDimmer[i].isBleExist) {
                                        switchDimmer[i].isBleExist = true;
                                    }
                                }
                            }
                            arrayUpdateDimmer.remove(0);
                        }
                    }
                    isUpdateSwitchStatus = false;
                    break;
                case 12: // 全关
                    // While an all-off run is in progress, further all-off requests are ignored.
                    if (!bProcessingAllOff) {
                        int i;
                        for (i = 0; i < switchGroup[0].BleSwitch.length; i++) {
                            // Aircon switches are queued whenever they are present, whatever their
                            // OnOff state. Bulb switches are queued only when shown as on.
                            if (switchGroup[0].BleSwitch[i].isBleExist
                                    && (switchGroup[0].BleSwitch[i].OnOff
                                    || switchGroup[0].BleSwitch[i].bleDeviceName.contains("Aircon"))) {
                                SwitchClass sw = new SwitchClass();
                                sw.bleDeviceAddress = switchGroup[0].BleSwitch[i].bleDeviceAddress;
                                sw.bleDeviceName = switchGroup[0].BleSwitch[i].bleDeviceName;
                                sw.name = switchGroup[0].BleSwitch[i].name;
                                int j;
                                // Linear search by address, ignoring case, so one device is never
                                // queued twice even when it appears in both groups.
                                for (j = 0; j < arrayAllOffSwitch.size()
                                        && !sw.bleDeviceAddress.equalsIgnoreCase(arrayAllOffSwitch.get(j).bleDeviceAddress); j++) {}
                                if (j == arrayAllOffSwitch.size()) {
                                    arrayAllOffSwitch.add(sw);
                                }
                            }
                        }
                        for (i = 0; i < switchDimmer.length; i++) {
                            // A dimmer is queued if its light or either relay is shown as on.
                            if (switchDimmer[i].isBleExist && (switchDimmer[i].OnOff
                                    || switchDimmer[i].Switch1OnOff || switchDimmer[i].Switch2OnOff)) {
                                SwitchClass sw = new SwitchClass();
                                sw.bleDeviceAddress = switchDimmer[i].bleDeviceAddress;
                                sw.bleDeviceName = switchDimmer[i].bleDeviceName;
                                sw.name = switchDimmer[i].name;
                                int j;
                                for (j = 0; j < arrayAllOffSwitch.size()
                                        && !sw.bleDeviceAddress.equalsIgnoreCase(arrayAllOffSwitch.get(j).bleDeviceAddress); j++) {}
                                if (j == arrayAllOffSwitch.size()) {
                                    arrayAllOffSwitch.add(sw);
                                }
                            }
                        }
                        // Only the first queued device gets the all-off command now. Dimmer is
                        // retargeted to its stored address and name before sending, and the rest
                        // stay in arrayAllOffSwitch. With nothing queued, no command is sent and
                        // bProcessingAllOff stays false.
                        if (arrayAllOffSwitch.size() > 0) {
                            closeSendingProgressDialog();
                            SwitchClass sw = arrayAllOffSwitch.get(0);
                            Dimmer.pairedDeviceAddress = sw.bleDeviceAddress;
                            Dimmer.pairedDeviceName = sw.bleDeviceName;
                            arrayAllOffSwitch.remove(0);
                            Dimmer.KeyAllOff();
                            sendBleCommand();
                            bProcessingAllOff = true;
                            showProcessingAllOffProgressDialog();
                        }
                    }
                    break;
                case 13: // 检查版本更新
                    updateMan = new UpdateManager(MainActivity.this, appUpdateCb);
                    updateMan.checkUpdate();
                    break;
                case 15: // 取消配对
                    cancelPairedDialog.show();
                    break;
                case 128: // 开始配对
                    // Pairing restarts its time count and drops the cached characteristic. Any
                    // current link is dropped so the scan can pick a new device with all-zero
                    // status, and scanning is only started if it is not already running.
                    pairedTimeCnt = 0;
                    Dimmer.isPairing = true;
                    gattCharacteristic_char5 = null;
                    showSettingProgressDialog();
                    if (mConnected) {
                        mBluetoothLeService.disconnect();
                        checkDisconnectLink();
                    }
                    if (!mScanning) {
                        scanLeDevice(true);
                    }
                    break;
                case 129:
                    Dimmer.KeyDimmerUp();
                    sendBleCommand();
                    break;
                case 130:
                    Dimmer.KeyDimmerDown();
                    sendBleCommand();
                    break;
                case 131:
                    Dimmer.KeyWhiteDimmer();
                    sendBleCommand();
                    break;
                case 132:
                    Dimmer.KeyYellowDimmer();
                    sendBleCommand();
                    break;
                case 135:
                    // mConnectionState 为 1 时表示正在连接
                    if (mBluetoothLeService.mConnectionState != 1) {
                        Dimmer.KeyOn();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyOn: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case 136:
                    Dimmer.KeyOff();
                    sendBleCommand();
                    break;
                case 137:
                    if (mBluetoothLeService.mConnectionState != 1) {
                        Dimmer.KeyNightLight();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case 138:
                    if (mBluetoothLeService.mConnectionState != 1) {
                        Dimmer.KeySwitch1();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case 139:
                    if (mBluetoothLeService.mConnectionState != 1) {
                        Dimmer.KeySwitch2();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case 144:
                    if (mBluetoothLeService.mConnectionState != 1) {
                        Dimmer.KeyAllOff();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                default:
                    break;
                }
            }
        };

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // 查找已经添加的开关
        switchDB = new SwitchDatabaseClass();
        switchGroup = switchDB.GetSwitchGroup();
        switchDimmer = switchDB.GetDimmer();
        switchDB.close();

        settings = getPreferences(0);
        // currPage 0 is the main page and 1–3 are the pages for switchDimmer[0]–[2]. Without a
        // saved value, the first dimmer page opens.
        currPage = settings.getInt("currPage", 1);
        for (int idx = 0; idx < switchGroup.length; idx++) {
            Log.i(TAG, "GroupID: " + switchGroup[idx].id + ", name: " + switchGroup[idx].name);
            switchGroup[idx].btn = new ToggleButton(this);
            switchGroup[idx].btn.setId(idx + 2000);
            switchGroup[idx].btn.setText("其它开关");
            switchGroup[idx].btn.setTextOn("其它开关");
            switchGroup[idx].btn.setTextOff("其它开关");
            switchGroup[idx].btn.setPadding(0, 0, 0, 0);
            switchGroup[idx].btn.setTag(idx);
            if (currPage == 0) {
                switchGroup[idx].btn.setChecked(true);
                switchGroup[idx].btn.setAlpha(1.0f);
            } else {
                switchGroup[idx].btn.setAlpha(0.5f);
            }

            // 切换到主页面
            switchGroup[idx].btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton btn = (ToggleButton) v;
                    // currentPressButton records which button is held: 12 home, 13–15 dimmers 0–2,
                    // 16 all off, 0 none. A click is ignored while a different button is held.
                    if (currentPressButton != 0 && currentPressButton != 12) {
                        Log.e(TAG, "ignore btnHome");
                    } else if (currPage != 0) {
                        currPage = 0;
                        for (int j = 0; j < switchDimmer.length; j++) {
                            switchDimmer[j].btn.setChecked(false);
                            switchDimmer[j].btn.setAlpha(0.5f);
                        }
                        RemoveDimmerSwitch();
                        SaveCurrPage(currPage);
                        ArrangeMainPageSwitch();
                        btn.setAlpha(1.0f);
                    }
                }
            });

            // OnTouchListener
            switchGroup[idx].btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int i = (Integer) v.getTag();
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "switchGroup[" + i + "].btn MotionEvent.ACTION_DOWN");
                        // The press is claimed only if no other button holds it, and released only
                        // by the same button. Returning false lets the click and toggle handling
                        // still run.
                        if (currentPressButton == 0) {
                            currentPressButton = 12;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "switchGroup[" + i + "].btn MotionEvent.ACTION_UP");
                        if (currentPressButton == 12) {
                            currentPressButton = 0;
                        }
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });

            // setOnCheckedChangeListener 当ToggleButton的状态发生变化的时候，会调用这个方法
            switchGroup[idx].btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    int i = (Integer) btn.getTag();

                    // While another button is held, a toggle is undone: the button stays unchecked
                    // when not on the main page.
                    if (currentPressButton != 0 && currentPressButton != 12) {
                        Log.e(TAG, "ignore btnHome setOnCheckedChangeListener");
                        if (currPage != 0) {
                            switchGroup[i].btn.setChecked(false);
                        }
                        return;
                    }

                    // On the main page the home button cannot be unchecked by tapping it.
                    if (checked == false) {
                        if (currPage == 0) switchGroup[i].btn.setChecked(true);
                    }
                }
            });

            for (int j = 0; j < switchGroup[idx].BleSwitch.length; j++) {
                Log.i(TAG, "groupId: " + switchGroup[idx].BleSwitch[j].groupId + ",name: " + switchGroup[idx].BleSwitch[j].name + ","
                        + "bleDeviceAddress:" + switchGroup[idx].BleSwitch[j].bleDeviceAddress + ","
                        + "bleDeviceName:" + switchGroup[idx].BleSwitch[j].bleDeviceName);
            }
        }

        for (int idx = 0; idx < switchDimmer.length; idx++) {
            switchDimmer[idx].isBleExist = false;
            switchDimmer[idx].btn = new ToggleButton(this);
            switchDimmer[idx].btn.setId(idx + 2000);
            switchDimmer[idx].btn.setText(switchDimmer[idx].name);
            switchDimmer[idx].btn.setTextOn(switchDimmer[idx].name);
            switchDimmer[idx].btn.setTextOff(switchDimmer[idx].name);
            switchDimmer[idx].btn.setTextColor(getResources().getColor(R.color.cyan));

            switchDimmer[idx].btn.setTag(idx);

            // A stored name of "null" (any case) marks an unpaired dimmer. Every dimmer starts as
            // not present until an advertisement arrives.
            if (switchDimmer[idx].bleDeviceName.equalsIgnoreCase("null")) {
                switchDimmer[idx].isPaired = false;
            } else switchDimmer[idx].isPaired = true;// 已经配对

            float alpha = 0.5f;
            if (currPage == 1 && idx == 0) {
                switchDimmer[idx].btn.setChecked(true);
                alpha = 1.0f;
            }
            if (currPage == 2 && idx == 1) {
                switchDimmer[idx].btn.setChecked(true);
                alpha = 1.0f;
            }
            if (currPage == 3 && idx == 2) {
                switchDimmer[idx].btn.setChecked(true);
                alpha = 1.0f;
            }
            switchDimmer[idx].btn.setAlpha(alpha);

            // 按状态显示不同图标
            if (switchDimmer[idx].isPaired) {
                switchDimmer[idx].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
                switchDimmer[idx].btn.setTextColor(getResources().getColor(R.color.black));
            } else {
                switchDimmer[idx].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unpaired_selector);
                switchDimmer[idx].btn.setTextColor(getResources().getColor(R.color.black));
            }

            // 调用系统的长按快捷菜单（要先注册）
            registerForContextMenu(switchDimmer[idx].btn);

            // setOnCheckedChangeListener 当ToggleButton的状态发生变化的时候，会调用这个方法
            switchDimmer[idx].btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    int i = (Integer) btn.getTag();

                    // 其它按键按下时保持原有状态
                    if (currentPressButton != 0) {
                        switch (i) {
                        case 0:
                            if (currentPressButton != 13) {
                                Log.e(TAG, "ignore btnDimmer0 onCheckedChanged");
                                if (currPage != 1) {
                                    switchDimmer[0].btn.setChecked(false);
                                    return;
                                }
                                switchDimmer[0].btn.setChecked(true);
                                return;
                            }
                            break;
                        case 1:
                            if (currentPressButton != 14) {
                                Log.e(TAG, "ignore btnDimmer1 onCheckedChanged");
                                if (currPage != 2) {
                                    switchDimmer[1].btn.setChecked(false);
                                    return;
                                }
                                switchDimmer[1].btn.setChecked(true);
                                return;
                            }
                            break;
                        case 2:
                            if (currentPressButton != 15) {
                                Log.e(TAG, "ignore btnDimmer2 onCheckedChanged");
                                if (currPage != 3) {
                                    switchDimmer[2].btn.setChecked(false);
                                    return;
                                }
                                switchDimmer[2].btn.setChecked(true);
                                return;
                            }
                            break;
                        default:
                            break;
                        }
                    }

                    boolean bleExist = switchDimmer[i].isBleExist;
                    // The button of the current page stays checked; tapping it does not uncheck
                    // it.
                    if (checked == false) {
                        if (GetDimmerPage(i) == currPage) {
                            switchDimmer[i].btn.setChecked(true);
                        }
                    }
                }
            });

            // OnTouchListener
            switchDimmer[idx].btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int i = (Integer) v.getTag();
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "switchDimmer[" + i + "].btn MotionEvent.ACTION_DOWN");
                        // Maps dimmer button 0–2 to press codes 13–15.
                        if (currentPressButton == 0) {
                            switch (i) {
                            case 0:
                                currentPressButton = 13;
                                break;
                            case 1:
                                currentPressButton = 14;
                                break;
                            case 2:
                                currentPressButton = 15;
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "switchDimmer[" + i + "].btn MotionEvent.ACTION_UP");
                        switch (i) {
                        case 0:
                            if (currentPressButton == 13) {
                                currentPressButton = 0;
                            }
                            break;
                        case 1:
                            if (currentPressButton == 14) {
                                currentPressButton = 0;
                            }
                            break;
                        case 2:
                            if (currentPressButton == 15) {
                                currentPressButton = 0;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });

            // 切换到对应的调光开关页面
            switchDimmer[idx].btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    if (currentPressButton != 0) {
                        switch (index) {
                        case 0:
                            if (currentPressButton != 13) {
                                Log.e(TAG, "ignore btnDimmer0");
                                return;
                            }
                            break;
                        case 1:
                            if (currentPressButton != 14) {
                                Log.e(TAG, "ignore btnDimmer1");
                                return;
                            }
                            break;
                        case 2:
                            if (currentPressButton != 15) {
                                Log.e(TAG, "ignore btnDimmer2");
                                return;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // With the Bluetooth setting off, the page does not change and a prompt is
                    // shown.
                    if (isBluetoothSettingEnable == false) {
                        showBluetoothSettingIsCloseAlertDialog();
                        return;
                    }

                    int j = 0;
                    int prePage = currPage;
                    currPage = GetDimmerPage(index);
                    // Leaving the main page swaps the main-page switches for the dimmer layout and
                    // greys out the home button.
                    if (prePage == 0) {
                        RemoveMainPageSwitch();
                        ArrangeDimmerSwitch();

                        for (j = 0; j < switchGroup.length; j++) {
                            switchGroup[j].btn.setChecked(false);
                            switchGroup[j].btn.setAlpha(0.5f);
                        }
                    }

                    // 其它开关变灰
                    int id = v.getId() - 2000;
                    for (j = 0; j < switchDimmer.length; j++) {
                        if (j != id) {
                            switchDimmer[j].btn.setChecked(false);
                            switchDimmer[j].btn.setAlpha(0.5f);
                        } else {
                            switchDimmer[j].btn.setAlpha(1.0f);
                        }
                    }

                    SaveCurrPage(currPage);
                    dimmerTitleTextView1.setText(switchDimmer[index].name);
                    btnOn.setText(switchDimmer[index].name + "开");
                    btnOff.setText(switchDimmer[index].name + "关");

                    // 开关状态
                    if (switchDimmer[index].Switch1OnOff == true) {
                        btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
                    } else {
                        btnSwitch1.setBackgroundResource(R.layout.button_switch1_off_selector);
                    }

                    // 开关状态
                    if (switchDimmer[index].Switch2OnOff == true) {
                        btnSwitch2.setBackgroundResource(R.layout.button_switch2_on_selector);
                    } else {
                        btnSwitch2.setBackgroundResource(R.layout.button_switch2_off_selector);
                    }
                }
            });

            // OnLongClickListener: 记录长按的页面，交给系统的长按快捷菜单处理
            switchDimmer[idx].btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int i = (Integer) v.getTag();
                    if (currentPressButton != 0) {
                        switch (i) {
                        case 0:
                            if (currentPressButton != 13) {
                                Log.e(TAG, "ignore btnDimmer0 LongPress");
                                return false;
                            }
                            break;
                        case 1:
                            if (currentPressButton != 14) {
                                Log.e(TAG, "ignore btnDimmer1 LongPress");
                                return false;
                            }
                            break;
                        case 2:
                            if (currentPressButton != 15) {
                                Log.e(TAG, "ignore btnDimmer2 LongPress");
                                return false;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // Records which dimmer page the long press belongs to, so the context menu and
                    // dialogs act on that slot. Returning false lets the registered context menu
                    // open.
                    settingPage = GetDimmerPage((Integer) v.getTag());
                    return false;
                }
            });

            Log.i(TAG, "id: " + switchDimmer[idx].id + ",name: " + switchDimmer[idx].name + ","
                    + "bleDeviceAddress:" + switchDimmer[idx].bleDeviceAddress + ","
                    + "bleDeviceName:" + switchDimmer[idx].bleDeviceName);
        }

        // Turnoff all switches
        btnAllOff = new ToggleButton(this);
        btnAllOff.setText("全关");
        btnAllOff.setTextOn("全关");
        btnAllOff.setTextOff("全关");
        btnAllOff.setPadding(0, 0, 0, 0);
        btnAllOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-off command is only sent when no other button is held.
                if (currentPressButton != 0 && currentPressButton != 16) {
                    Log.e(TAG, "ignore btnAllOff");
                } else {
                    sendMessage(12);
                }
            }
        });
        btnAllOff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "btnAllOff MotionEvent.ACTION_DOWN");
                    if (currentPressButton == 0) {
                        currentPressButton = 16;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "btnAllOff MotionEvent.ACTION_UP");
                    if (currentPressButton == 16) {
                        currentPressButton = 0;
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        AddMainPageSwitch();
        AddDimmerSwitch();
        AddAirconditionSrceen();

        submitTextView1 = new TextView(this);
        submitTextView1.setTextColor(getResources().getColor(R.color.red));
        submitTextView1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        submitTextView1.setText("控制不灵，重启手机");
        submitTextView2 = new TextView(this);
        submitTextView2.setTextColor(getResources().getColor(R.color.red));
        submitTextView2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        submitTextView2.setText("按钮为灰色时不能控制");
        dimmerTitleTextView1 = new TextView(this);
        dimmerTitleTextView1.setTextColor(getResources().getColor(R.color.yellow));
        dimmerTitleTextView1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dimmerTitleTextView2 = new TextView(this);
        dimmerTitleTextView2.setTextColor(getResources().getColor(R.color.yellow));
        dimmerTitleTextView2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dimmerTitleTextView2.setText("控制中...");

        // 隐藏的调试按钮，连续点击打开调试显示
        debugBtn = new Button(this);
        debugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugBtnPressCnt = debugBtnPressCnt + 1;
                debugBtnTimer = 0;
                Log.i(TAG, "debugBtnPressCnt = " + debugBtnPressCnt);
            }
        });
        // Twelve debug texts: 0–8 sit at the top of main-page switches, and 9–11 at the bottom of
        // the three dimmer buttons.
        debugTextView = new TextView[12];
        for (int idx = 0; idx < debugTextView.length; idx++) {
            debugTextView[idx] = new TextView(this);
            debugTextView[idx].setTextColor(getResources().getColor(R.color.black));
            if (idx < 9) {
                debugTextView[idx].setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
                debugTextView[idx].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
            debugTextView[idx].setVisibility(View.INVISIBLE);
        }

        // 布局完成后再按窗口大小排列按键
        Button arrangeBtn = new Button(this);
        arrangeBtn.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.MainRelativeLayout);
                Rect rect = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;
                int contentViewTop = window.findViewById(android.R.id.content).getTop();
                int contentViewLeft = window.findViewById(android.R.id.content).getLeft();
                int contentViewBottom = window.findViewById(android.R.id.content).getBottom();
                int contentViewRight = window.findViewById(android.R.id.content).getRight();
                Rect outRect = new Rect();
                window.findViewById(android.R.id.content).getDrawingRect(outRect);
                int titleBarHeight = contentViewTop - statusBarHeight;
                Log.i(TAG, "contentViewTop;" + contentViewTop);
                Log.i(TAG, "contentViewLeft;" + contentViewLeft);
                Log.i(TAG, "contentViewBottom;" + contentViewBottom);
                Log.i(TAG, "contentViewRight;" + contentViewRight);
                Log.i(TAG, "window.getDecorView().getWindowVisibleDisplayFrame(rect);" + rect.left + "," + rect.right + ","
                        + rect.top + "," + rect.bottom);
                Log.i(TAG, "标题栏高度" + titleBarHeight);
                Log.i(TAG, "outRect;" + outRect.left + "," + outRect.right + "," + outRect.top + "," + outRect.bottom);
                int width = outRect.right - outRect.left;
                int height = outRect.bottom - outRect.top;
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                Log.i(TAG, "dm.densityDpi = " + dm.densityDpi + ",dm.density = " + dm.density);
                int vert = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
                int horz = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                Log.i(TAG, "horz = " + horz + ",vert = " + vert);
                // Sizes scale from a 1080 × 1557 reference area. For example, a 720 × 1038 area
                // gives BtnWidth 720*217/1080 = 144 and BtnHeight 1038*150/1557 = 100.
                int BtnHeight = height * 150 / 1557;
                int BtnWidth = width * 217 / 1080;
                int HorInterval;
                // Three buttons and two gaps must fit between the horizontal margins. Width
                // shrinks in 5 px steps, and height follows at a 280:217 ratio. Example: width
                // 300, horz 64 gives BtnWidth 60 and gap (300-128-180)/2 = -4. One step gives 55
                // and gap 3, with BtnHeight 55*280/217 = 70.
                for (HorInterval = (width - horz * 2 - BtnWidth * 3) / 2; HorInterval < 0;
                        HorInterval = (width - horz * 2 - BtnWidth * 3) / 2) {
                    BtnWidth -= 5;
                    BtnHeight = BtnWidth * 280 / 217;
                }
                int VerInterval;
                // Five rows with four gaps must fit between the vertical margins. Only BtnHeight
                // shrinks here, in 5 px steps.
                for (VerInterval = (height - BtnHeight * 5 - vert * 2) / 4; VerInterval < 0;
                        VerInterval = (height - BtnHeight * 5 - vert * 2) / 4) {
                    BtnHeight -= 5;
                    int scaledWidth = BtnHeight * 217 / 280;
                }
                // A gap wider than the margin is averaged with it. Example: horz 32 and gap 100
                // give 66.
                if (HorInterval > horz) {
                    HorInterval = (horz + HorInterval) / 2;
                }
                if (VerInterval > vert) {
                    int averagedVerInterval = (vert + VerInterval) / 2;
                }
                // The hidden debug button is transparent, sits at the top-left, and is one gap
                // wide.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(HorInterval, BtnHeight);
                lp.leftMargin = rect.left;
                lp.topMargin = 0;
                debugBtn.setLayoutParams(lp);
                debugBtn.setBackgroundColor(0);
                layout.addView(debugBtn);
                int LeftMargin = 0;
                // The bottom row is anchored to the bottom of the content area.
                int TopMargin = height - BtnHeight;
                int btnSpacing = width * 5 / 1080;
                Log.i(TAG, "LeftMargin = " + LeftMargin + ",TopMargin = " + TopMargin);

                // 底部一排：三个调光开关、主页按键、全关按键
                BtnWidth = width * 150 / 1080;
                int dimmerBtnWidth = (width - BtnWidth * 2) / 3;
                Log.i(TAG, "dimmerBtnWidth: " + dimmerBtnWidth);
                int k;
                for (k = 0; k < 3; k++) {
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(dimmerBtnWidth, BtnHeight);
                    lp1.leftMargin = LeftMargin;
                    lp1.topMargin = TopMargin;
                    switchDimmer[k].btn.setLayoutParams(lp1);
                    debugTextView[k + 9].setLayoutParams(lp1);
                    switchDimmer[k].btn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    // Smaller text on narrow screens so dimmer names fit.
                    if (width <= 480) {
                        switchDimmer[k].btn.setTextSize(12.0f);
                    }
                    layout.addView(switchDimmer[k].btn);
                    layout.addView(debugTextView[k + 9]);
                    LeftMargin += dimmerBtnWidth;
                }
                bDebug = true;
                debugBtnPressCnt = 0;
                if (bDebug) {
                    for (k = 9; k < debugTextView.length; k++) {
                        debugTextView[k].setVisibility(View.VISIBLE);
                    }
                }
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
                lp1.leftMargin = LeftMargin;
                lp1.topMargin = TopMargin;
                switchGroup[0].btn.setLayoutParams(lp1);
                switchGroup[0].btn.setBackgroundResource(R.layout.button_mainpage_selector);
                switchGroup[0].btn.setTextColor(getResources().getColor(R.color.white));
                layout.addView(switchGroup[0].btn);
                LeftMargin += BtnWidth;
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
                lp2.leftMargin = LeftMargin;
                lp2.topMargin = TopMargin;
                btnAllOff.setLayoutParams(lp2);
                btnAllOff.setTextColor(getResources().getColor(R.color.white));
                btnAllOff.setBackgroundResource(R.layout.button_mpg_alloff_selector);
                layout.addView(btnAllOff);

                // 提示文字
                submitTextView1.setTextSize(20.0f);
                // Height scales with density. Example: density 3.0 gives 100*3/4 = 75 px here, and
                // the second hint gets 75*3/4 = 56 px.
                int submitTextViewHeight = (int) (100.0f * dm.density / 4.0);
                RelativeLayout.LayoutParams lpSubmitTextView = new RelativeLayout.LayoutParams(width, submitTextViewHeight);
                lpSubmitTextView.topMargin = TopMargin - submitTextViewHeight;
                lpSubmitTextView.leftMargin = 0;
                submitTextView1.setLayoutParams(lpSubmitTextView);
                layout.addView(submitTextView1);
                submitTextView2.setTextSize(15.0f);
                int submitTextView2Height = (int) (75.0f * dm.density / 4.0);
                RelativeLayout.LayoutParams lpSubmitTextView1 = new RelativeLayout.LayoutParams(width, submitTextViewHeight);
                lpSubmitTextView1.topMargin = TopMargin - submitTextView2Height - submitTextViewHeight;
                lpSubmitTextView1.leftMargin = 0;
                submitTextView2.setLayoutParams(lpSubmitTextView1);
                // Lays out the page saved in currPage now that sizes are known.
                if (currPage == 0) {
                    ArrangeMainPageSwitch();
                } else {
                    ArrangeDimmerSwitch();
                }
                sendingProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        // The timer starts only after every button and debug view it touches has been created.
        new Thread(new TimerThread()).start();
        // 检查版本更新
        sendMessage(13);
    }
}
