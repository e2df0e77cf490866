package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Holds the switch, dimmer and group data types, the constants and static
 * state for the Bluetooth-controlled screens, and the service connection to
 * the BLE service.
 */
public class MainActivity extends Activity {
    public static Handler mHandler;

    private static final float BUTTON_ALPHA_VALUE = 0.5F;
    private static final int LONG_PRESS_TIMING = 400;
    private static final int Max_RepeatSendCnt = 3;

    /**
     * Ids for the pair, rename and unpair choices; they must stay distinct.
     */
    private static final int ITEM_PAIR=1, ITEM_NAME=2, ITEM_UNPAIR=3;

    /**
     * Request codes must differ so that onActivityResult can tell which activity returned.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_HelpActivity = 2;

    /**
     * Page ids start at PAGE_MAIN = 0, which is also the default of currPage, so the main page is
     * current until currPage is set.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_DIMMER0 = 1;
    private static final int PAGE_DIMMER1 = 2;
    private static final int PAGE_DIMMER2 = 3;

    /**
     * PRESS_NO_BUTTON is 0, the default value of the static int currentPressButton, so no button
     * counts as pressed at start. The other codes must stay distinct.
     */
    private static final int PRESS_NO_BUTTON = 0;
    private static final int PRESS_btnDimmerUp = 1;
    private static final int PRESS_btnDimmerDown = 2;
    private static final int PRESS_btnWhiteDimmer = 3;
    private static final int PRESS_btnYellowDimmer = 4;
    private static final int PRESS_btnAllWhite = 5;
    private static final int PRESS_btnOff = 6;
    private static final int PRESS_btnAllYellow = 7;
    private static final int PRESS_btnOn = 8;
    private static final int PRESS_btnSwitch1 = 9;
    private static final int PRESS_btnSwitch2 = 10;
    private static final int PRESS_BtnAllLight = 11;
    private static final int PRESS_btnHome = 12;
    private static final int PRESS_btnDimmer0 = 13;
    private static final int PRESS_btnDimmer1 = 14;
    private static final int PRESS_btnDimmer2 = 15;
    private static final int PRESS_btnAllOff = 16;

    private static boolean bScanLeDevice;
    private static boolean bForeground=false;
    private static boolean isSamsungPhone = false;
    private static BluetoothAdapter mBluetoothAdapter;
    private UpdateManager updateMan;
    private ProgressDialog updateProgressDialog;
    private Handler mScanHandler;
    /**
     * Written in the Bluetooth base UUID form around the 16-bit value fff5. Public and not final,
     * so any class can read or reassign it.
     */
    public static String UUID_CHAR5 ="0000fff5-0000-1000-8000-00805f9b34fb";
    private static boolean mScanning = false;

    private static BluetoothDevice device_LeScanCallback;
    private static int rssi_LeScanCallback;
    private static byte[] scanRecord_LeScanCallback;

    private static boolean isAirconditionScreen = false;
    private static boolean isAirconditionScreenBtnOnPressed;
    private static int aircondition_Switch_num;

    /**
     * Public on/off values, open to other classes.
     */
    final public static int SWITCH_STATUS_OFF = 0;
    final public static int SWITCH_STATUS_ON = 1;
    private static int num = 0;
    private static boolean isWriteCharactersBusy=false;
    private static AlertDialog notFoundPairedDeviceDialog;

    private static boolean isBluetoothSettingEnable=false;
    private static boolean bRequireOpenBluetoothSetting = true;
    private static boolean bMsgTimerProcessing = false;

    private static ProgressDialog settingProgressDialog=null;
    private static ProgressDialog restartBleDialog = null;
    private static boolean isRestartBle=false;

    private static boolean bProcessingAllOff=false;

    private static ProgressDialog processingAllOffProgressDialog=null;
    private static AlertDialog renameDialog;

    private static Handler readWriteLinkTimerHandler;
    private static Handler disconnectLinkTimerHandler;
    private static boolean bDisReadWriteLinkTimer;
    private static boolean bDisconnectLinkTimer;

    private static boolean bDebug = false;
    private static Button debugBtn;
    private static TextView debugTextView[];
    private static int debugBtnPressCnt = 0;
    private static int debugBtnTimer = 0;
    private static SwitchDatabaseClass switchDB=null;

    private static Handler linkTimerHandler;
    private static boolean bDisLinkTimer;
    private static Handler findServiceLinkTimerHandler;
    private static boolean bDisFindServiceLinkTimer;

    private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
    private static final int CheckBleIsNotExist_MAX_TIME = 50;
    private final static String TAG = MainActivity.class.getSimpleName();

    private static ProgressBar sendingProgressBar = null;
    private static int pairedTimeCnt = 0;
    private static boolean sendBufEmpty = true;
    private static int repeatSendCnt = 0;

    private static boolean btnLongPress = false;
    private static int currentPressButton;
    private static int buttonReleaseCnt = 0;

    private static ToggleButton btnAllOff;
    private static LongTouchBtn btnDimmerDown;
    private static LongTouchBtn btnDimmerUp;
    private static LongTouchBtn btnWhiteDimmer;
    private static LongTouchBtn btnYellowDimmer;
    private static Button btnOff;
    private static Button btnOn;
    private static Button btnSwitch1;
    private static Button btnSwitch2;
    private static TextView dimmerTitleTextView1;
    private static TextView dimmerTitleTextView2;
    private static TextView submitTextView1;
    private static TextView submitTextView2;

    private static BluetoothDimmerClass Dimmer;

    /**
     * Per-switch state plus its widgets. As a non-static inner class, each instance needs an
     * enclosing MainActivity and keeps a reference to it.
     */
    public class SwitchClass {
        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public boolean isBleExist;
        public boolean isPaired;
        public int id = 0;
        public int groupId = 0;
        public int status;
        public int checkBleExistCnt = 0;
        public String name = "开关";
        public boolean OnOff = false;
        public ToggleButton btn;
        public TextView tv;
    }

    /**
     * A group of switches; each group also has its own toggle button.
     */
    public class SwitchGroupClass{
        public SwitchClass[] BleSwitch;
        public ToggleButton btn;
        public int id=0;
        public String name="主页";
    }
    /**
     * Static, so the groups and the widgets they hold outlive any single MainActivity instance.
     */
    private static SwitchGroupClass[] switchGroup;
    /**
     * Like SwitchClass but without groupId or a TextView, and with extra on/off flags for two
     * switches and a night light.
     */
    public class SwitchDimmerClass{
        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public boolean isBleExist;
        public boolean isPaired;
        public int id = 0;
        public int status;
        public int checkBleExistCnt = 0;
        public String name = "调光灯";
        public boolean OnOff = false;
        public boolean Switch1OnOff = false;
        public boolean Switch2OnOff = false;
        public boolean NightLightOnOff = false;
        public ToggleButton btn;
    }
    private static SwitchDimmerClass[] switchDimmer;

    private static int onScanLeDeviceCnt = 0;

    private static final int MAIN_PAGE_SWITCH_NUMBER = 9;
    private static TextView airconditionScreenTextView;
    private static Button airconditionScreenBtnOn;
    private static Button airconditionScreenBtnOff;
    private static Button airconditionScreenBtnReturn;
    private static Button airconditionScreenHomeBtn;
    private static int airconditionBtnWidth, airconditionBtnHeight;
    private static int currPage;
    private static int settingPage;
    private static int settingSwitch;
    private static SharedPreferences settings;
    private BluetoothLeService mBluetoothLeService = null;
    private boolean mConnected = false;

    /**
     * Shared static lists that start empty and are created once per process, not once per screen.
     */
    private static ArrayList<BluetoothDimmerClass> arrayUpdateDimmer = new ArrayList<BluetoothDimmerClass>();
    private static ArrayList<SwitchClass> arrayAllOffSwitch = new ArrayList<SwitchClass>();
    private static AlertDialog pairResultDialog;
    private static AlertDialog bleIsNotExistAlertDialog=null;
    private static AlertDialog bluetoothSettingIsCloseAlertDialog=null;
    private static AlertDialog unPairAlertDialog = null;
    private static AlertDialog bleOutRangeDialog;
    private static AlertDialog cancelPairedDialog;
    private static final long SCAN_PERIOD = 3000L;
    private static String phoneModel;
    private static String phoneManufacturer;
    private static boolean isUpdateSwitchStatus=false;
    /**
     * Binds to BluetoothLeService; mBluetoothLeService stays null until onServiceConnected runs,
     * so every use must check for null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG,"mServiceConnection onServiceConnected");
            // The cast only works when the binder is BluetoothLeService's LocalBinder, meaning the
            // service runs in this process; any other binder throws ClassCastException.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // A failed initialize is not retried: finish() closes this screen and System.exit(0)
            // then ends the whole process.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                System.exit(0);
            }else {
                Log.i(TAG,"mServiceConnection onServiceConnected successful");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service's connection is lost, not after
            // unbindService, so later code must expect the reference to vanish at any time.
            mBluetoothLeService = null;
        }
    };
}
