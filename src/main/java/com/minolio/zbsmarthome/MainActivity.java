/*
 * Drives a Bluetooth LE light-switch app: it scans advertisements to show which paired switches
 * and dimmers are in range and on, and sends one command at a time by connecting, discovering
 * services, writing one characteristic and disconnecting. Button listeners, the GATT broadcast
 * receiver, the scan callback and a 500 ms timer thread all post what-codes to mHandler, which
 * does the real work on the main thread. Shared static flags tie the steps together: sendBufEmpty,
 * mConnected, mScanning and currentPressButton, plus the single Dimmer object holding the target
 * address and command buffer. Four one-shot Handler timeouts guard connecting, service discovery,
 * read/write and disconnecting, and each resets state and may restart the adapter. Switch bindings
 * persist in SQLite through SwitchDatabaseClass and the open page in SharedPreferences.
 */
package com.minolio.zbsmarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.List;

/**
 * Holds the switch, dimmer and group data types, the constants and static
 * state for the Bluetooth-controlled screens, and the service connection to
 * the BLE service.
 *
 * Main screen for the switches: it scans for switch modules, sends commands to one target at a
 * time, and runs timeout handlers that reset the connection state and the UI when a link stalls.
 *
 * All screen state is held in static fields, so it is shared by every instance of this activity.
 */
public class MainActivity extends Activity {

    /**
     * handller for UI
     */
    public static Handler mHandler;

    /**
     * Runs TimerThread, which posts MSG_Timer every 500 ms. It is started at the end of onCreate
     * and interrupted in onDestroy, which ends the loop through its InterruptedException branch.
     */
    private Thread timerThread;

    /**
     * Alpha for page buttons that are not the current page. The selected page button is set to
     * 1.0, so only the active one is drawn fully opaque.
     */
    private static final float BUTTON_ALPHA_VALUE = 0.5F;
    /**
     * Passed as the second argument of setOnLongTouchListener for the four LongTouchBtn dimmer
     * buttons, so all four repeat at the same timing while held.
     */
    private static final int LONG_PRESS_TIMING = 400;
    /**
     * Limit for repeatSendCnt. runnableLink and the ACTION_GATT_DISCONNECTED branch retry while
     * the count stays below 3. Example: a count of 1 or 2 reconnects and resends, and a count of 3
     * gives up on the target.
     */
    private static final int Max_RepeatSendCnt = 3;

    /**
     * Item ids for the long-press context menu built in onCreateContextMenu. onContextItemSelected
     * maps them to MSG_KeySetting, MSG_RENAME and MSG_UNPAIR.
     */
    private static final int ITEM_PAIR=1, ITEM_NAME=2, ITEM_UNPAIR=3;

    /**
     * Request code for the system enable-Bluetooth prompt. onActivityResult matches it to decide
     * whether scanning can start.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the help screen. onActivityResult has no branch for it and passes it to
     * super.
     */
    private static final int REQUEST_HelpActivity = 2;

    /**
     * Page ids, stored in currPage and saved under "currPage". The dimmer pages equal dimmer index
     * plus one, which ShowDimmerPageState(currPage - 1) and GetDimmerPage depend on. Example:
     * PAGE_DIMMER1 is 2, so its dimmer is switchDimmer[1].
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_DIMMER0 = 1;
    private static final int PAGE_DIMMER1 = 2;
    private static final int PAGE_DIMMER2 = 3;

    /**
     * Values for currentPressButton, the one button the code treats as held. PRESS_NO_BUTTON means
     * idle. The currentPressButton_* constants further down reuse the same numbers, so a value set
     * through one name matches a check through the other.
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

    /**
     * Set true by scanLeDevice(true) and false by scanLeDevice(false). MSG_StartScan restarts
     * scanning only while it is true, so an explicit stop also stops the repeating scan windows.
     */
    private static boolean bScanLeDevice;        // 正在扫描蓝牙设备

    /**
     * True between onResume and onPause. scanLeDevice calls startLeScan only while it is true, so
     * no radio scan starts in the background.
     */
    private static boolean bForeground;

    // 手机信息
    private static boolean isSamsungPhone = false;

    /**
     * Taken from BluetoothManager in onCreate; the activity exits if it is null. Used for LE scan
     * start and stop and for the disable/enable cycle when the link is restarted.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Created on MSG_VersionUpdate with appUpdateCb as its callback, which later calls update() or
     * downloadPackage() on it.
     */
    private UpdateManager updateMan;
    /**
     * Download progress dialog read by appUpdateCb. The callback touches it only when it is
     * non-null and showing.
     */
    private ProgressDialog updateProgressDialog;
    /**
     * Runs the delayed runnable that ends each SCAN_PERIOD scan window in scanLeDevice.
     */
    private Handler mScanHandler;

    // Unicast_Server     UUID : 0000fff0-0000-1000-8000-00805f9b34fb
    // Unicast_ReadServer UUID : 0000fff1-0000-1000-8000-00805f9b34fb

    // Unicast_WriteServer_Challenge UUID:fff2
    // Unicast_WriteServer_Temp      UUID:fff3
    // Unicast_WriteServer_SetPass   UUID:fff4
    // Unicast_WriteServer_Control   UUID:fff5

    public static String UUID_CHAR5 = "0000fff5-0000-1000-8000-00805f9b34fb";

    /**
     * Set true only when startLeScan is called and false whenever stopLeScan is called or the
     * adapter comes back on. Scan results are accepted only while it is true.
     */
    private static boolean mScanning = false;	//BLE蓝牙扫描状态标志

    /**
     * Hand-off slots between mLeScanCallback and MSG_UpdateSwitchStatus. Only the latest result is
     * kept. The callback skips writing while isUpdateSwitchStatus is true, so the handler never
     * reads a half-updated set.
     */
    private static BluetoothDevice device_LeScanCallback;
    private static int rssi_LeScanCallback;
    private static byte[] scanRecord_LeScanCallback;

    /**
     * True while the air-conditioner overlay built by ArrangeAirconditionScreen is shown.
     * showSendingProgressDialog then puts the spinner over the overlay's on or off button instead
     * of a switch button.
     */
    private static boolean isAirconditionScreen;
	/**
	 * Records which overlay button sent the last command, so the spinner covers the on button when
	 * true and the off button when false.
	 */
	private static boolean isAirconditionScreenBtnOnPressed = false;
	/**
	 * Index into switchGroup[0].BleSwitch. ArrangeAirconditionScreen reads it to put that switch's
	 * name in the overlay title.
	 */
	private static int aircondition_Switch_num = 0;//空调开关在开关列表中的编号

    final public static int SWITCH_STATUS_OFF = 0;
    final public static int SWITCH_STATUS_ON = 1;

    /**
     * Repeat counter for the long-press dimmer buttons. Each onLongTouch adds one and the release
     * click sets it back to 0. It is only written to the log.
     */
    private static int num = 0;
    /**
     * Set true just before a write on service discovery and false when a write success arrives.
     */
    private static boolean isWriteCharactersBusy = false;

    /**
     * Shown by the scan-window runnable when pairing finds no all-zero-status device within ten
     * windows.
     */
    private static AlertDialog notFoundPairedDeviceDialog;    // 窗口对象
    /**
     * Every button handler checks it before sending. onResume, onActivityResult and the adapter
     * STATE_ON and STATE_OFF broadcasts set it.
     */
    private static boolean isBluetoothSettingEnable = false;        // true:蓝牙打开，false:蓝牙关闭

    /**
     * Makes onResume fire the enable-Bluetooth request at most once. It is set true again in
     * onCreate and onStop, so a return from the background asks again.
     */
    private static boolean bRequireOpenBluetoothSetting = true;
    /**
     * Re-entry guard around the presence-check loop in MSG_Timer.
     */
    private static boolean bMsgTimerProcessing = false;

    /**
     * Pairing spinner. showSettingProgressDialog replaces it each time, and it is dismissed on
     * pairing success, failure, timeout or its own cancel button.
     */
    private static ProgressDialog settingProgressDialog = null;

    /**
     * Shown while the adapter is being turned off and on again after a stalled link.
     */
    private static ProgressDialog restartBleDialog = null;
    /**
     * True from the moment an adapter restart is requested until STATE_ON arrives or enable fails.
     * While set, most send buttons return at once and the find-service and read/write timer
     * helpers do nothing.
     */
    private static boolean isRestartBle = false;
    /**
     * True while arrayAllOffSwitch is being drained. Each disconnect or timeout that ends one
     * switch's command starts the next one from the queue.
     */
    private static boolean bProcessingAllOff = false;

    /**
     * Non-cancellable spinner for the all-off run. It is dismissed when the queue empties or a
     * timeout ends the run.
     */
    private static ProgressDialog processingAllOffProgressDialog = null;

    // 各种对话框
    private static AlertDialog renameDialog;

    /**
     * A new Handler is created each time the matching check method arms its timeout, and the dis
     * method removes the pending runnable from it.
     */
    private static Handler readWriteLinkTimerHandler;
    private static Handler disconnectLinkTimerHandler;
	 
	/**
	 * True while runnableReadWrite is pending. The runnable acts only if the flag is still set, so
	 * clearing it and removing the callback together cancel the timeout.
	 */
	private static boolean bDisReadWriteLinkTimer = false;
	 
	/**
	 * True while runnableDisconnectLink is pending; it follows the same arm and cancel pattern as
	 * bDisReadWriteLinkTimer.
	 */
	private static boolean bDisconnectLinkTimer = false;

    /**
     * Turns on the RSSI debug labels after five quick taps on debugBtn. The shown code never sets
     * it back to false.
     */
    private static boolean bDebug = false;

    /**
     * Transparent button in the top-left corner laid out in onCreate's layout pass. Each click
     * adds one to debugBtnPressCnt and restarts debugBtnTimer.
     */
    private static Button debugBtn;

	/**
	 * Twelve labels: 0 to 8 sit over the main-page switches and 9 to 11 over the three dimmer page
	 * buttons, indexed as k + MAIN_PAGE_SWITCH_NUMBER. They show the last advertised RSSI.
	 */
	private static TextView[] debugTextView = null;
    /**
     * MSG_Timer adds one to debugBtnTimer each tick. Once it passes 6, the tap count resets, so
     * after about 3.5 s without a tap the count starts again from zero.
     */
    private static int debugBtnPressCnt = 0;
    private static int debugBtnTimer = 0;

    /**
     * Created in onCreate, read once, then closed. updateSwitch and updateSwitchDimmer reopen and
     * close the database around each write.
     */
    private static SwitchDatabaseClass switchDB = null;


    // BLE link timer
    private static Handler linkTimerHandler;

	 
	/**
	 * True while runnableLink is pending, armed by checkLink or checkLinkLong and cancelled by
	 * disLink.
	 */
	private static boolean bDisLinkTimer = false;
    /**
     * Holds the runnableFindService timeout that checkFindServiceLink posts for 15 s after a
     * connection.
     */
    private static Handler findServiceLinkTimerHandler;
	 
	/**
	 * True while runnableFindService is pending, so a second checkFindServiceLink does not stack
	 * another timeout.
	 */
	private static boolean bDisFindServiceLinkTimer = false;
	
	/**
	 * The writable characteristic found by GetGattServices. Null means there is nothing to write
	 * to, so sendBleCommand connects first. Every disconnect and timeout path clears it so a stale
	 * object from a closed link is never written.
	 */
	private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
    /**
     * Threshold, in 500 ms MSG_Timer ticks, after which a paired device that stops advertising is
     * shown as unconnected.
     */
    private static final int CheckBleIsNotExist_MAX_TIME = 50;

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * One spinner moved over whichever button sent the current command. Its visibility doubles as
     * the busy signal: isShowSendingProgressDialog reads isShown, and main-page clicks are ignored
     * while it shows.
     */
    private static ProgressBar sendingProgressBar = null;

    /**
     * Counts scan windows while pairing. At 10 pairing gives up, and it is reset to 0 each time a
     * connection to a candidate device is started.
     */
    private static int pairedTimeCnt = 0;
	
	/**
	 * The one-command-at-a-time flag. sendBleCommand sets it false and refuses new commands until
	 * a write success, a timeout or a disconnect path sets it true again. The scan-window runnable
	 * also keeps scanning going while it is false.
	 */
	private static boolean sendBufEmpty = true;
	/**
	 * Consecutive failed attempts for the current target, compared with Max_RepeatSendCnt. A write
	 * success or the end of a disconnect round resets it to 0.
	 */
	private static int repeatSendCnt = 0;
    /**
     * True while a dimmer button is in repeat mode. The write-success branch then skips
     * MSG_DisConnect so the link stays up between repeats, and the unpaired and out-of-range
     * dialogs are suppressed.
     */
    private static boolean btnLongPress = false;
    /**
     * closeSendingProgressDialog sets it back to PRESS_NO_BUTTON, and so does MSG_Timer after
     * three ticks with no spinner showing.
     */
    private static int currentPressButton = 0;        // 0：表示没有任何按钮按下
    /**
     * MSG_Timer ticks counted while a press is recorded but no spinner is showing. At 3, about 1.5
     * s, the press is cleared and the link is closed.
     */
    private static int buttonReleaseCnt = 0;

    private static ToggleButton btnAllOff;
    /**
     * The four dimmer-page controls are LongTouchBtn so they can repeat while held; on, off and
     * the two switch buttons are plain Buttons.
     */
    private static LongTouchBtn btnDimmerDown;

    private static LongTouchBtn btnDimmerUp;
    private static LongTouchBtn btnWhiteDimmer;
    private static LongTouchBtn btnYellowDimmer;
    private static Button btnOff;

    private static Button btnOn;
    private static Button btnSwitch1;
    private static Button btnSwitch2;
    /**
     * Title over the dimmer page's bottom row. Label 1 shows the current dimmer's name and label 2
     * a fixed status text.
     */
    private static TextView dimmerTitleTextView1;
    private static TextView dimmerTitleTextView2;
    /**
     * Fixed hint texts. Label 1 sits above the bottom row on every page, and label 2 is added and
     * removed with the main page.
     */
    private static TextView submitTextView1;
    private static TextView submitTextView2;
    /**
     * The one shared command object. Every send path overwrites page, switchNum and
     * pairedDeviceAddress/Name before posting a key message, and the Key* methods fill its
     * commandBuf. Scan parsing writes its Status, UUID, device and rssi, and pairing uses
     * isPairing, pairingStep and device.
     */
    private static BluetoothDimmerClass Dimmer;

    /**
     * One main-page switch: its database row (id, groupId, address, name, label) plus runtime
     * display state. A bleDeviceName equal to the text "null" marks an empty slot. MSG_AllOff also
     * uses it as a plain address record in arrayAllOffSwitch.
     */
    public class SwitchClass{
        public ToggleButton btn;
        public TextView tv;

        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public int id = 0;
        public int groupId = 0;

        /**
         * MSG_Timer ticks since the last matching advertisement; each sighting resets it to 0.
         */
        public int checkBleExistCnt = 0;
        /**
         * True while advertisements from this device keep arriving. It picks connected or
         * unconnected icons and decides whether a click sends or shows the out-of-range dialog.
         */
        public boolean isBleExist;
        public String name = "开关";
        /**
         * Last known on state of a Dimmer-named switch. Advertisements set it, and the
         * write-success branch flips it after a toggle command.
         */
        public boolean OnOff = false;
        public int status;
        /**
         * Derived at load from bleDeviceName not being "null", and updated by unpair and pairing
         * success.
         */
        public boolean isPaired;
    }

    /**
     * One row of the group table with its switches. Only switchGroup[0] is laid out, and its btn
     * is the home-page button in the bottom row.
     */
    public class SwitchGroupClass{
        public int id = 0;
        public String name = "主页";
        public ToggleButton btn;

        /**
         * Loaded by GetSwitch for this group's id, nine rows on first run.
         */
        public SwitchClass BleSwitch[];
    }
    /**
     * Loaded from the database in onCreate. Code throughout indexes [0], the single group seeded
     * on first run.
     */
    private static SwitchGroupClass[] switchGroup;

    /**
     * One dimmer page's device. Besides the main light it mirrors two relay outputs and a
     * night-light flag decoded from advertisement bytes in MSG_UpdateSwitchStatus.
     */
    public class SwitchDimmerClass{
        public ToggleButton btn;
        public String bleDeviceAddress = null;
        public String bleDeviceName = null;
        public int id = 0;
        public int checkBleExistCnt = 0;
        public boolean isBleExist;
        public String name = "调光灯";
        public boolean OnOff = false;
        public boolean Switch1OnOff = false;
        public boolean Switch2OnOff = false;
        public boolean NightLightOnOff = false;
        public int status;
        public boolean isPaired;
    }
    /**
     * Loaded from the dimmer table; three rows are seeded on first run, matching the three page
     * buttons laid out in onCreate.
     */
    private static SwitchDimmerClass[] switchDimmer;

    private static int onScanLeDeviceCnt = 0;

    /**
     * Number of switches seeded per group, laid out as a 3×3 grid. It is also the offset of the
     * dimmer debug labels in debugTextView.
     */
    private static final int MAIN_PAGE_SWITCH_NUMBER = 9;
    /**
     * Views of the air-conditioner overlay, created once in AddAirconditionSrceen and added or
     * removed by Arrange/RemoveAirconditionScreen.
     */
    private static TextView airconditionScreenTextView;
    private static Button airconditionScreenBtnOn;
    private static Button airconditionScreenBtnOff;
    private static Button airconditionScreenBtnReturn;
    private static Button airconditionScreenHomeBtn;
    /**
     * Copied from the main-page grid size in ArrangeMainPageSwitch so the overlay's on/off buttons
     * match the switch buttons. They stay 0 until that method has run.
     */
    private static int airconditionBtnWidth, airconditionBtnHeight;

    // 当前页面
    private static int currPage = 0;

    /**
     * Target of context-menu actions. Long clicks set them, and rename, unpair and
     * MSG_SwitchToSettingPage read them to pick the slot to change.
     */
    private static int settingPage = 0;
    private static int settingSwitch = 0;
    /**
     * This activity's private preferences, holding only the last shown page.
     */
    private static SharedPreferences settings;
	
	//service、控件等
	private BluetoothLeService mBluetoothLeService = null;	//声明mBluetoothLeService对象(重要)
    /**
     * Set true on ACTION_GATT_CONNECTED and false on every disconnect and timeout path.
     * MSG_Connect and sendBleCommand use it to choose between connecting and writing.
     */
    private boolean mConnected = false;	//BLE蓝牙连接状态标志

    /**
     * Queue used inside MSG_UpdateSwitchStatus. The handler adds Dimmer and drains the list in the
     * same call, so it holds at most one entry between messages.
     */
    private static ArrayList<BluetoothDimmerClass> arrayUpdateDimmer = new ArrayList<BluetoothDimmerClass>();
	/**
	 * Pending all-off targets. MSG_AllOff fills it without duplicate addresses, and the head is
	 * removed each time a command for it is started.
	 */
	private static ArrayList<SwitchClass> arrayAllOffSwitch = new ArrayList<SwitchClass>();
    /**
     * Pairing result dialog; showPairResultDialog sets its message before each show.
     */
    private static AlertDialog pairResultDialog;    // 窗口对象
    private static AlertDialog bleIsNotExistAlertDialog = null;    // 窗口对象
    private static AlertDialog bluetoothSettingIsCloseAlertDialog = null;    // 窗口对象
    private static AlertDialog unPairAlertDialog = null;    // 窗口对象
    /**
     * Shown when a paired device is clicked while no advertisement from it is current.
     */
    private static AlertDialog bleOutRangeDialog;
    private static AlertDialog cancelPairedDialog;
    /**
     * Length in milliseconds of one scan window; see scanLeDevice.
     */
    private static final long SCAN_PERIOD = 3000L;

    /**
     * Read from Build.MODEL in onCreate. checkLink and runnableLink compare it with one model
     * string for a longer timeout and a no-retry path.
     */
    static private String phoneModel;
    private static String phoneManufacturer;
    /**
     * True while MSG_UpdateSwitchStatus runs, so the scan callback does not overwrite the hand-off
     * fields during processing.
     */
    private static boolean isUpdateSwitchStatus = false;
    /**
     * Receives the local binder once bindService in onCreate completes. Until then
     * mBluetoothLeService is null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG,"mServiceConnection onServiceConnected");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // If the service cannot initialize Bluetooth, the activity finishes and System.exit
            // ends the process.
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
            // Clearing the reference makes the null checks in the btn*Process methods skip
            // sending.
            mBluetoothLeService = null;
        }
    };
	
	// Handles various events fired by the Service. ACTION_GATT_CONNECTED:
	// ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED and
	// ACTION_DATA_AVAILABLE.

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// 广播接受者
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles broadcasts from BluetoothLeService for the actions in
			// makeGattUpdateIntentFilter. It is registered only between onResume and onPause, so
			// GATT events while paused are not seen here.
			final String action = intent.getAction();
			/////////////////////////////////////////////////////
			if ("com.minolio.ZBSmartHome.ACTION_GATT_CONNECTED".equals(action)) {	
				Log.i(TAG, "BluetoothLeService.ACTION_GATT_CONNECTED");
				// A connection ends both the connect timeout and any older find-service timeout,
				// then a fresh 15 s find-service timeout is armed around discoverServices.
				disLink();
				disFindServiceLink();
				
				// Only the first CONNECTED event starts discovery. A repeat while mConnected is
				// already true disconnects instead.
				if (mConnected != true && mBluetoothLeService != null) {
					mConnected = true;
					//close scan
					scanLeDevice(false);
					checkFindServiceLink();
					mBluetoothLeService.discoverServices();
				} else {
					mBluetoothLeService.disconnect();
				}
				
			} /////////////////////////////////////////////////////////////////
			else if ("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_ERR_DISCONNECTED".equals(action)) {
				// Only the Samsung path tears down the link here and may restart the adapter.
				// Other phones are handed off through MSG_DisConnect.
				if (isSamsungPhone != true) {
					sendMessage(MESSAGE.MSG_DisConnect);
				} else {
					// Same teardown as runnableFindService: mark the target unconnected, release
					// the send flag and spinners, end pairing, then disable the adapter once so
					// mBluetoothAdapterReceiver re-enables it on STATE_OFF.
					disFindServiceLink();
					mBluetoothLeService.close();
		
					if (Dimmer.page == PAGE_MAIN) {
						// Dimmer.page and Dimmer.switchNum identify which array entry the failed
						// command was for.
						switchGroup[0].BleSwitch[Dimmer.switchNum].isBleExist = false;
						if (switchGroup[0].BleSwitch[Dimmer.switchNum].bleDeviceName.contains("Dimmer")) {
							switchGroup[0].BleSwitch[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
						}
					} else {
						switchDimmer[Dimmer.switchNum].isBleExist = false;
						switchDimmer[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
						switchDimmer[Dimmer.switchNum].btn.setTextColor(getResources().getColor(R.color.black));
					}
					
					sendBufEmpty = true;
					if (bProcessingAllOff != true) {
						closeSendingProgressDialog();
					} else {
						bProcessingAllOff = false;
						processingAllOffProgressDialog.dismiss();
						closeSendingProgressDialog();
					}
					gattCharacteristic_char5 = null;
					if (Dimmer.isPairing == true) {
						if (settingProgressDialog != null) settingProgressDialog.dismiss();
						Dimmer.isPairing = false;
					}
					mConnected = false;	
					// isRestartBle lets only one restart run at a time. If disable() returns
					// false, the user is told to toggle Bluetooth by hand and the flag is cleared.
					if (isRestartBle != true) {
						isRestartBle = true;
						restartBleDialog = new ProgressDialog(MainActivity.this);		
						restartBleDialog.setTitle("系统错误，重启蓝牙");
						restartBleDialog .setMessage("完成后请重新操作");
						restartBleDialog .setProgressStyle(ProgressDialog.STYLE_SPINNER);
						restartBleDialog .setCancelable(false);
						restartBleDialog.show();

						if (!mBluetoothAdapter.disable()) {
					        String alertText = "关闭蓝牙设置失败，请手动关闭蓝牙后再打开，然后再启动APP";
					    	new AlertDialog.Builder(MainActivity.this)    		
                   	        .setMessage(alertText)
							.setCancelable(false)
                   	        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                   	        	public void onClick(DialogInterface dialog, int id) {                    		
                   	        		dialog.cancel();
                   	                finish();
                   	                System.exit(0);
                        		}
                   	         })
                   	        .create()
                   	        .show();
					    	isRestartBle = false;
				        }
					}
				}
				Log.e(TAG, "BluetoothLeService.ACTION_GATT_SERVICES_ERR_DISCONNECTED");
			}		
			/////////////////////////////////////////////////////////////////
			else if ("com.minolio.ZBSmartHome.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER".equals(action)) {
				// Server-side drop. With pairing or an unsent command still pending it reconnects
				// with autoConnect under the long link timeout; otherwise it releases the link and
				// resumes scanning.
				disFindServiceLink();
				disReadWriteLink();
				if (Dimmer.isPairing == true) {
					Log.e(TAG, "BluetoothLeService.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER,Dimmer.isPairing");
					mBluetoothLeService.close();
					disLink();
					// checkLinkLong also sets repeatSendCnt to 6, so if runnableLink fires it
					// counts 7, which is past Max_RepeatSendCnt, and it gives up instead of
					// resending.
					checkLinkLong();
		        	mBluetoothLeService.autoConnect(Dimmer.device.getAddress());
					pairedTimeCnt = 0;
				} else if (sendBufEmpty != true) {		
					Log.e(TAG, "BluetoothLeService.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER,sendBufEmpty == false");
					mBluetoothLeService.close();
					disLink();
					checkLinkLong();
					mBluetoothLeService.autoConnect(Dimmer.pairedDeviceAddress);
				} else {
					// Nothing pending: drop the characteristic, close the GATT object and start
					// scanning again if it is not already running.
					Log.e(TAG, "BluetoothLeService.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER,sendBufEmpty == true, mScanning = "+mScanning);
					gattCharacteristic_char5 = null;
					mBluetoothLeService.close();
					mConnected = false;
					closeSendingProgressDialog();
					if (mScanning != true)
						scanLeDevice(true);
				}
			}	
			/////////////////////////////////////////////////////////////////
			else if ("com.minolio.ZBSmartHome.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.e(TAG, "BluetoothLeService.ACTION_GATT_DISCONNECTED, repeatSendCnt="+repeatSendCnt+",sendBufEmpty="+sendBufEmpty+",Dimmer.isPairing="+Dimmer.isPairing);
				// A normal drop cancels every link timeout first, including the 2 s disconnect
				// check armed by MSG_DisConnect.
				mConnected = false;
				disFindServiceLink();
				disReadWriteLink();
				disLink();
				disDisconnectLink();	
				// Counts consecutive drops. Example: the first drop with work pending makes it 1
				// and reconnects, the second makes it 2 and reconnects, and the third makes it 3
				// and falls through to give up. It is reset to 0 at the end.
				repeatSendCnt++;
				if (repeatSendCnt < Max_RepeatSendCnt) {
					// Reconnect only if something is still pending: an unsent command, or a
					// pairing run that targets Dimmer.device instead of the paired address.
					if ((sendBufEmpty != true) || (Dimmer.isPairing == true)) {		
						mBluetoothLeService.close();
						if (Dimmer.isPairing == true) {
							mBluetoothLeService.connect(Dimmer.device.getAddress());
							pairedTimeCnt = 0;
						} else {
							mBluetoothLeService.connect(Dimmer.pairedDeviceAddress);						
						}						
						checkLink();
						return;
					}
				}
				
				// Fall-through for an idle drop or a third failure: close GATT and forget the
				// characteristic.
				mBluetoothLeService.close();
				gattCharacteristic_char5 = null;
								
				// Pairing gave up after the retries: report failure, release the send flag and
				// resume scanning.
				if (Dimmer.isPairing == true) {
					String pairResultText = "配对失败";
					Dimmer.isExist = false;
					if (settingProgressDialog != null) {
						if (settingProgressDialog.isShowing()) {
							settingProgressDialog.dismiss();
						}
					}
	
					showPairResultDialog(pairResultText );
					sendBufEmpty = true;
					gattCharacteristic_char5 = null;
					Dimmer.isPairing = false;

					closeSendingProgressDialog();
					if (mScanning != true) {
						Log.i(TAG, "ACTION_GATT_DISCONNECTED start scanLeDevice");
						scanLeDevice(true);
					}	
				} 
				// All-off chaining: this disconnect ended one switch's command, so the next queued
				// address becomes the target and KeyAllOff is sent to it. sendBufEmpty is set true
				// first because sendBleCommand refuses while it is false.
				if (bProcessingAllOff) {	
					if (arrayAllOffSwitch.size() > 0) {
						SwitchClass sw;
						sw = arrayAllOffSwitch.get(0);
						sendBufEmpty = true;
						Dimmer.pairedDeviceAddress = sw.bleDeviceAddress;
						Dimmer.pairedDeviceName = sw.bleDeviceName;

						Dimmer.KeyAllOff();
						sendBleCommand();	
						arrayAllOffSwitch.remove(0);
					} else {
						// Queue empty: end the all-off run and go back to scanning.
						bProcessingAllOff = false;
						if (processingAllOffProgressDialog != null ) processingAllOffProgressDialog.dismiss();
						closeSendingProgressDialog();
						
						if (mScanning != true) {
							Log.i(TAG, "ACTION_GATT_DISCONNECTED start scanLeDevice");
							scanLeDevice(true);
						}
					}
				} else {	
					Log.i(TAG, "ACTION_GATT_DISCONNECTED: mScanning = "+mScanning);
					closeSendingProgressDialog();
					if (mScanning != true) {
						Log.i(TAG, "ACTION_GATT_DISCONNECTED start scanLeDevice");
						scanLeDevice(true);
					}	
				}
				// After the third drop with a command still unsent, the target is marked
				// unconnected and the lost-link dialog is shown unless an adapter restart is
				// already running.
				if (repeatSendCnt >= Max_RepeatSendCnt) {	
					if (sendBufEmpty != true) {
						if (isRestartBle != true) showBleIsNotExistAlertDialog() ;

						int id = Dimmer.switchNum;
		
						if (Dimmer.page == PAGE_MAIN) {
							switchGroup[0].BleSwitch[id].isBleExist = false;
							if (switchGroup[0].BleSwitch[id].bleDeviceName.contains("Dimmer")) {
								switchGroup[0].BleSwitch[id].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
							}
							if (bDebug) debugTextView[id].setText("");
						} else {
							switchDimmer[id].isBleExist = false;
							switchDimmer[id].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
							switchDimmer[id].btn.setTextColor(getResources().getColor(R.color.black));
							if (bDebug) debugTextView[id + MAIN_PAGE_SWITCH_NUMBER].setText("");						
						}	
						
						sendBufEmpty = true;
					}
				}
				// Reset so the next command starts its retries from zero.
				repeatSendCnt = 0;	 		
			}
			/////////////////////////////////////////////////////////////////			
			else if ("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");	 
				// GetGattServices refills gattCharacteristic_char5. If the characteristic is
				// missing, nothing happens here and the find-service timeout cleans up after 15 s.
				GetGattServices( mBluetoothLeService.getSupportedGattServices() );	
				if ( gattCharacteristic_char5 != null ) {
					disFindServiceLink();	
					// Three outcomes: pairing runs step 0 of Dimmer.Pairing, a pending command
					// writes commandBuf, and no work disconnects. Each write arms the 15 s
					// read/write timeout.
					isWriteCharactersBusy = true;
					if (Dimmer.isPairing == true) {						
						Dimmer.pairingStep = 0;
						Log.e(TAG, "Dimmer.isPairing writeCharacters");
						Dimmer.Pairing(mBluetoothLeService, gattCharacteristic_char5);
						checkReadWriteLink();
					} else if(sendBufEmpty != true) { 						
						gattCharacteristic_char5.setValue(Dimmer.commandBuf);
						mBluetoothLeService.writeCharacteristic(gattCharacteristic_char5);	
						checkReadWriteLink();
					} else {						
						sendMessage(MESSAGE.MSG_DisConnect);
					}
				}
			} 
			//读
			else if ("com.minolio.ZBSmartHome.ACTION_DATA_AVAILABLE".equals(action)) {
				// Data notifications are only logged.
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_AVAILABLE: "+ intent.getStringExtra("com.minolio.ZBSmartHome.EXTRA_DATA"));
			}
			else if ("com.minolio.ZBSmartHome.ACTION_DATA_READ_SUCCESS".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_READ_SUCCESS");      
				// Read success is part of pairing. Step 2 hands the reply to Dimmer.Pairing, and
				// true makes the scanned device the paired target and posts
				// MSG_SwitchToSettingPage to store it in the slot chosen by settingPage.
				disReadWriteLink();
				sendBufEmpty = true;
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_READ_SUCCESS: "+ intent.getStringExtra("com.minolio.ZBSmartHome.EXTRA_DATA"));
				if (Dimmer.isPairing == true) {
					Dimmer.pairingStep = 2;
					String pairResultText;
					if (Dimmer.Pairing(mBluetoothLeService, gattCharacteristic_char5) == true) {
						pairResultText = "配对成功";
						Dimmer.isPaired = true;	
						Dimmer.pairedDeviceAddress = Dimmer.device.getAddress();
						Dimmer.pairedDeviceName = Dimmer.device.getName();
						Dimmer.isExist = true;
						sendMessage(MESSAGE.MSG_SwitchToSettingPage);
					} else {
						pairResultText = "配对失败";
						Dimmer.isExist = false;
					}
					if (settingProgressDialog != null) {
						if (settingProgressDialog.isShowing()) {
							settingProgressDialog.dismiss();
						}
					}
					
					gattCharacteristic_char5 = null;	
					showPairResultDialog(pairResultText );
					// Either way the link is dropped and scanning resumes.
					sendMessage(MESSAGE.MSG_DisConnect);					
					if (mScanning != true) scanLeDevice(true);					
				}	
			}		
			/////////////////////////////////////////////////////////////////			
			else if ("com.minolio.ZBSmartHome.ACTION_DATA_WRITE_SUCCESS".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_WRITE_SUCCESS");
				// Write success ends the current command: it clears the busy flags, cancels the
				// read/write timeout and resets the retry count.
				isWriteCharactersBusy = false;
		        disReadWriteLink();
		        repeatSendCnt = 0;
		        sendBufEmpty = true;
		        if ( gattCharacteristic_char5 != null ) {
					if (Dimmer.isPairing == true) {
						// Pairing continues with step 1 after a 50 ms pause on the receiver's
						// thread.
						Dimmer.pairingStep = 1;
						try {Thread.sleep(50); }
						catch (InterruptedException e) {e.printStackTrace();}											
						Dimmer.Pairing(mBluetoothLeService, gattCharacteristic_char5);
					} else {
						// A long press suppresses MSG_DisConnect after each write.
						if (btnLongPress != true) {
							sendMessage(MESSAGE.MSG_DisConnect);
						}
						// On the main page, outside an all-off run, a Dimmer-named switch flips
						// its OnOff and icon locally, since the click sent KeyOn when off and
						// KeyAllOff when on. The next advertisement confirms or corrects it.
						if ((Dimmer.page == PAGE_MAIN) && (bProcessingAllOff != true)) {
						if (switchGroup[0].BleSwitch[Dimmer.switchNum].bleDeviceName.contains("Dimmer")) {
							if (switchGroup[0].BleSwitch[Dimmer.switchNum].OnOff == true) {
								switchGroup[0].BleSwitch[Dimmer.switchNum].OnOff = false;
								switchGroup[0].BleSwitch[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_bulb_off_selector);
							} else {
								switchGroup[0].BleSwitch[Dimmer.switchNum].OnOff = true;
								switchGroup[0].BleSwitch[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_bulb_on_selector);
							}
						}	
						}
					}				
				}
			}
		}
	};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it sees adapter changes while
	 * paused too. STATE_OFF during a restart turns the adapter back on, and STATE_ON clears scan
	 * and send state and scans again.
	 */
	private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			// EXTRA_STATE is read for both actions; the scan-mode branch reads EXTRA_SCAN_MODE
			// into the same variable.
			int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if (status == BluetoothAdapter.STATE_OFF) {	
					Log.e(TAG, "蓝牙关闭 isRestartBle: "+isRestartBle);
					isBluetoothSettingEnable = false;
				    if (isRestartBle == true) {
						// Second half of the restart: the adapter went off as requested, so it is
						// turned back on. If enable() fails, the user is asked to do it by hand
						// and the app exits when the dialog is confirmed.
						if (!mBluetoothAdapter.enable()) {
					        isRestartBle = false;
					        if (restartBleDialog != null) restartBleDialog.dismiss();
					        String alertText = "打开蓝牙设置失败，请手动关闭蓝牙后再打开";
					    	new AlertDialog.Builder(MainActivity.this)    		
                   	        .setMessage(alertText)
							.setCancelable(false)
                   	        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                   	        	public void onClick(DialogInterface dialog, int id) {                    		
                   	        		dialog.cancel();
                   	                finish();
                   	                System.exit(0);
                        		}
                   	         })
                   	        .create()
                   	        .show();
	
				        }
				    }
				} else if (status == BluetoothAdapter.STATE_ON) {	
					Log.e(TAG, "蓝牙打开 mConnected:"+mConnected + ", mScanning:" + mScanning + ",isRestartBle:"+isRestartBle);
					// The adapter coming back on invalidates any scan and any pending command, so
					// the flags are reset before MSG_StartScan, which scans again.
					mScanning = false;
					// MSG_StartScan calls scanLeDevice only while bScanLeDevice is true, so it is
					// set before the message is posted.
					bScanLeDevice = true;
					isBluetoothSettingEnable = true;
					sendBufEmpty = true;
					closeSendingProgressDialog();
					sendMessage(MESSAGE.MSG_StartScan);
					// The restart finished: its spinner is dismissed and the buttons accept input
					// again.
					if (isRestartBle == true) {
						if (restartBleDialog != null) restartBleDialog.dismiss();
						isRestartBle = false;
					}
				}
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				Log.e(TAG, "扫描方式改变");
				status = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
				
				// The scan-mode branches only log.
				if (status == BluetoothAdapter.SCAN_MODE_NONE) {
					Log.e(TAG, "查询扫描和页面扫描都失效");
				} else if (status == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
					Log.e(TAG, "查询扫描失效, 页面扫描有效");
				} else if (status == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					Log.e(TAG, "查询扫描和页面扫描都有效");
				}
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// LE scan results can arrive off the main thread. runOnUiThread moves the hand-off to
			// the thread mHandler runs on, so the three fields are written and read on one thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results are ignored unless scanning and not updating switch status; each
					// accepted result overwrites the three static fields before MSG_UpdateSwitchStatus is
					// sent.
					if (mScanning && !isUpdateSwitchStatus) {
						device_LeScanCallback = device;
						rssi_LeScanCallback = rssi;
						scanRecord_LeScanCallback = scanRecord;
						sendMessage(MESSAGE.MSG_UpdateSwitchStatus);
					}
				}
			});
		}
	};
	// 找不到在线蓝牙模块
	Runnable runnableFindService = new Runnable() {
		// Fires 15 s after checkFindServiceLink unless disFindServiceLink cleared the flag first.
		// It marks the target unconnected, resets send and pairing state and disables the adapter
		// once to restart it. Any exception is printed and swallowed.
		public void run() {
			try{
				if(bDisFindServiceLinkTimer == true)
				{
					bDisFindServiceLinkTimer = false;
		
					mBluetoothLeService.close();
					if(Dimmer.page == PAGE_MAIN){
						switchGroup[0].BleSwitch[Dimmer.switchNum].isBleExist = false;
						switchGroup[0].BleSwitch[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
					}else{
						switchDimmer[Dimmer.switchNum].isBleExist = false;
						switchDimmer[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
						switchDimmer[Dimmer.switchNum].btn.setTextColor(getResources().getColor(R.color.black));
					}
					// Releasing the send flag and spinner lets the next click start a fresh
					// attempt after the restart.
					sendBufEmpty = true;
					if(!bProcessingAllOff)
						closeSendingProgressDialog();
					else {
						bProcessingAllOff = false;
						processingAllOffProgressDialog.dismiss();
						closeSendingProgressDialog();
					}
					gattCharacteristic_char5 = null;
					if(Dimmer.isPairing == true){
						if(settingProgressDialog != null)
							settingProgressDialog.dismiss();
						Dimmer.isPairing = false;
					}
					
					mConnected = false;
					
					// 重启蓝牙
					if(isRestartBle == false){
						isRestartBle = true;
						restartBleDialog = new ProgressDialog(MainActivity.this);
						restartBleDialog.setTitle("系统错误，重启蓝牙");
						restartBleDialog.setMessage("完成后请重新操作");
						restartBleDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						restartBleDialog.setCancelable(false);
						restartBleDialog.show();
						
						if (mBluetoothAdapter.disable() == false) {	  
							String message = "关闭蓝牙设置失败，请手动关闭蓝牙后再打开，然后再启动APP";  
						    new AlertDialog.Builder(MainActivity.this)  
							    .setMessage(message)  
							    .setCancelable(false)
							    .setNegativeButton("确定", new DialogInterface.OnClickListener() {  
						        public void onClick(DialogInterface dialog, int id) {  
							        dialog.cancel();
							        MainActivity.this.finish();
							        System.exit(0);
						        }  
						     })  
						    .create().show();
							isRestartBle = false;
						}
					}
				}
				
				Log.i(TAG, "findServiceLinkTimerHandler");
			}catch(Exception e) {
				e.printStackTrace();
			} 
		}
	};
	
	Runnable runnableReadWrite = new Runnable() {
		// Fires 15 s after a write or pairing step with no write or read success. It resets the
		// send state and restarts the adapter like runnableFindService, but it leaves the switch's
		// presence flag and icon unchanged.
		public void run() {
			try{
				if(bDisReadWriteLinkTimer == true)
				{
					bDisReadWriteLinkTimer = false;
			       
					sendBufEmpty = true;
					
					mBluetoothLeService.close();
					if(!bProcessingAllOff)
						closeSendingProgressDialog();
					else {
						bProcessingAllOff = false;
						processingAllOffProgressDialog.dismiss();
						closeSendingProgressDialog();
					}
					gattCharacteristic_char5 = null;
					if(Dimmer.isPairing == true){
						if(settingProgressDialog != null)
							settingProgressDialog.dismiss();
						Dimmer.isPairing = false;
					}
					
					mConnected = false;
					// 只运行一个退出程序
					if(isRestartBle == false){
						isRestartBle = true;
						restartBleDialog = new ProgressDialog(MainActivity.this);
						restartBleDialog.setTitle("系统错误，重启蓝牙");
						restartBleDialog.setMessage("完成后请重新操作");
						restartBleDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						restartBleDialog.setCancelable(false);
						restartBleDialog.show();
						
						if (mBluetoothAdapter.disable() == false) {	  
							String message = "关闭蓝牙设置失败，请手动关闭蓝牙后再打开,然后重启APP";  
						    new AlertDialog.Builder(MainActivity.this)  
							    .setMessage(message)  
							    .setCancelable(false)
							    .setNegativeButton("确定", new DialogInterface.OnClickListener() {  
						        public void onClick(DialogInterface dialog, int id) {  
							        dialog.cancel();
							        MainActivity.this.finish();
							        System.exit(0);
						        }  
						     })  
						    .create().show(); 
						  }  
					}
					Log.i(TAG, "readWriteLinkTimerHandler reset setting");
				}
				Log.i(TAG, "readWriteLinkTimerHandler");
			}catch(Exception e) {
				e.printStackTrace();
			} 
		}
	};
	/**
	 * 连接超时处理
	 */
	Runnable runnableLink = new Runnable() {
		// Fires when a connect attempt produced no ACTION_GATT_CONNECTED in time: 1.5 s from
		// checkLink, or 10 s for the matched phone model and for checkLinkLong. Below
		// Max_RepeatSendCnt it closes and resends the same commandBuf. At the limit it ends
		// pairing, moves the all-off queue on, or reports a timeout.
		public void run() {
			try{
				if(bDisLinkTimer == true)
				{
					bDisLinkTimer = false;
					// For this phone model there is no retry: disconnect, report the lost link and
					// scan again.
					if(phoneModel.contains("vivo Y913")){	// VIVO Y913
						sendBufEmpty = true;
						gattCharacteristic_char5 = null;
						mBluetoothLeService.disconnect();			
						closeSendingProgressDialog();
		
						showBleIsNotExistAlertDialog();
						scanLeDevice(true);
						Log.i(TAG, "vivo Y913---linkTimerHandler");
					}else{
						Log.e(TAG, "linkTimerHandler");
						Log.i(TAG, "mBluetoothAdapter.isDiscovering()=" + mBluetoothAdapter.isDiscovering());
						
						if(isSamsungPhone){
							mBluetoothLeService.close();
						}else{
							mBluetoothLeService.close();
						}
						
						// Example: the first timeout makes it 1 and resends, the second makes it 2
						// and resends, and the third makes it 3 and gives up. sendBufEmpty is set
						// true first because sendBleCommand refuses while it is false.
						repeatSendCnt++;
						if(repeatSendCnt < Max_RepeatSendCnt){	// 同一只灯连续发送3遍
							sendBufEmpty = true;
							sendBleCommand();
						}else{
							repeatSendCnt = 0;
							if(Dimmer.isPairing == true){
								String strPaired = "配对失败";
								Dimmer.isExist = false;
								if(settingProgressDialog != null){
									if(settingProgressDialog.isShowing())
										settingProgressDialog.dismiss();
								}
								showPairResultDialog(strPaired);
								sendBufEmpty = true;
								gattCharacteristic_char5 = null;
								Dimmer.isPairing = false;
		
								if(mScanning == false){
									Log.i(TAG, "linkTimerHandler start scanLeDevice");
									scanLeDevice(true);
								}
								closeSendingProgressDialog();
							}
							
							// The all-off run survives a failed target: the next queued switch is
							// started, or the run ends when the queue is empty.
							if(bProcessingAllOff == true){
								if(arrayAllOffSwitch.size() > 0){
									sendBufEmpty = true;
									SwitchClass sw = arrayAllOffSwitch.get(0);
									Dimmer.pairedDeviceAddress = sw.bleDeviceAddress;
									Dimmer.pairedDeviceName = sw.bleDeviceName;
									Dimmer.KeyAllOff();
									sendBleCommand();
									arrayAllOffSwitch.remove(0);
								}else{
									bProcessingAllOff = false;
									if(processingAllOffProgressDialog != null){
										processingAllOffProgressDialog.dismiss();
									}
									if(mScanning == false){
										Log.i(TAG, "linkTimerHandler start scanLeDevice");
										scanLeDevice(true);
									}
									closeSendingProgressDialog();
									sendBufEmpty = true;
									gattCharacteristic_char5 = null;
								}
							}else{
								// Ordinary command timeout: release everything, scan again and
								// show a short toast.
								sendBufEmpty = true;
								gattCharacteristic_char5 = null;
								closeSendingProgressDialog();
								if(mScanning == false){
									Log.i(TAG, "linkTimerHandler start scanLeDevice");
									scanLeDevice(true);
								}
								Toast.makeText(MainActivity.this, "连接超时中断", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			} 
		}
	};
	/**
	 * Disconnect
	 */
	Runnable runnableDisconnectLink = new Runnable() {
		// Armed for 2 s by checkDisconnectLink after a disconnect request. If
		// ACTION_GATT_DISCONNECTED has not cancelled it, the link is force-closed and the same
		// follow-ups run as for a disconnect: pairing fails, all-off moves on, or the target is
		// marked unconnected.
		public void run() {
			try{
				if(bDisconnectLinkTimer == true)
				{
					bDisconnectLinkTimer = false;
					mBluetoothLeService.close();
					sendBufEmpty = true;
					gattCharacteristic_char5 = null;

					mConnected = false;

					if(Dimmer.isPairing == true){
						String strPaired = "配对失败";
						Dimmer.isExist = false;
						if(settingProgressDialog != null){
							if(settingProgressDialog.isShowing())
								settingProgressDialog.dismiss();
						}
						showPairResultDialog(strPaired);
						Dimmer.isPairing = false;
						closeSendingProgressDialog();
						if(mScanning == false)
							scanLeDevice(true);
					}else if(bProcessingAllOff == true){
						if(arrayAllOffSwitch.size() > 0){
							SwitchClass sw = arrayAllOffSwitch.get(0);
							sendBufEmpty = true;
							Dimmer.pairedDeviceAddress = sw.bleDeviceAddress;
							Dimmer.pairedDeviceName = sw.bleDeviceName;
							Dimmer.KeyAllOff();
							sendBleCommand();
							arrayAllOffSwitch.remove(0);
						}else{
							bProcessingAllOff = false;
							if(processingAllOffProgressDialog != null){
								processingAllOffProgressDialog.dismiss();
							}
							closeSendingProgressDialog();
							if(mScanning == false)
								scanLeDevice(true);
						}
					}else{
						closeSendingProgressDialog();

						// Dimmer.page picks the main-page array or the dimmer array for the index
						// in Dimmer.switchNum.
						int switchNum = Dimmer.switchNum;
						if(Dimmer.page == PAGE_MAIN){
							switchGroup[0].BleSwitch[switchNum].isBleExist = false;
							if(switchGroup[0].BleSwitch[switchNum].bleDeviceName.contains("Dimmer")){
								switchGroup[0].BleSwitch[switchNum].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
							}
							
							if(bDebug)
								debugTextView[switchNum].setText("");
						}else{
							switchDimmer[switchNum].isBleExist = false;		// 调光灯界面
							switchDimmer[switchNum].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
							switchDimmer[switchNum].btn.setTextColor(getResources().getColor(R.color.black));

							if(bDebug)
								debugTextView[switchNum + MAIN_PAGE_SWITCH_NUMBER].setText("");
						}
						
						if(mScanning == false){
							Log.i(TAG, "disconnectLinkTimerHandler start scanLeDevice");
							scanLeDevice(true);
						}
						Toast.makeText(MainActivity.this, "解除连接超时中断", Toast.LENGTH_SHORT).show();
					}

					Log.i(TAG, "disconnectLinkTimerHandler");
				}
			}catch(Exception e) {
				e.printStackTrace();
			} 
		}
	};
	// 更新APK
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback () {
		// Progress updates are dropped unless the progress dialog exists and is showing.
		public void downloadProgressChanged(int progress) {
			if (updateProgressDialog == null || !updateProgressDialog.isShowing()) { return; } 
			updateProgressDialog.setProgress(progress);
		}

		// A finished download calls update(). A failed one offers a retry through
		// downloadPackage().
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			if (sucess) {
				updateMan.update();
			} else {
				DialogHelper. Confirm(MainActivity. this,
						R.string. dialog_error_title, R.string. dialog_downfailed_msg,
						R.string. dialog_downfailed_btndown,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								updateMan.downloadPackage();
							}
				}, R.string. dialog_downfailed_btnnext, null);
			}
		}

		@Override 
		public void downloadCanceled() {

		}

		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
			if (hasUpdate) {
				DialogHelper.Confirm(MainActivity. this, getText(R. string.dialog_update_title),
						getText(R. string.dialog_update_msg).toString() + updateInfo
						+ getText(R. string.dialog_update_msg2).toString(),
						getText(R. string.dialog_update_btnupdate),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog , int which) {
								final String url="https://downloads.example/app/update.apk";
								Uri u = Uri.parse(url);
								Intent it = new Intent(Intent.ACTION_VIEW,u);
								startActivity(it);
							}
				}, getText(R.string. dialog_update_btnnext), null);

			}
		}
	};

    /**
     * 定时器，每500ms发送一次定时消息
     */
    public class TimerThread implements Runnable {
        @Override
        public void run() {
            // Posts MSG_Timer every 500 ms until onDestroy interrupts the thread.
            while (true) {
                try {
                    // sendMessage posts to mHandler, so each tick is handled on the main thread
                    // even though this loop runs on its own thread.
                    Thread.sleep(500);
                    sendMessage(MESSAGE.MSG_Timer);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Builds the whole screen in order: resets static flags, checks BLE support, creates Dimmer
     * and the dialogs, defines mHandler, binds the service, loads switches from the database,
     * creates and wires buttons, posts the layout pass, then starts the timer and the update
     * check. Dimmer and the dialogs exist before any handler branch can use them.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Static fields outlive a recreated activity in the same process, so the send and scan
        // flags are reset here.
        currentPressButton = PRESS_NO_BUTTON;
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
        // isSamsungPhone picks the teardown path in the ACTION_GATT_SERVICES_ERR_DISCONNECTED
        // branch.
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
            // finish alone would let onCreate continue; System.exit ends the process so nothing
            // below runs without BLE.
            Toast.makeText(this, "蓝牙4.0不支持", Toast.LENGTH_SHORT).show();
            finish();
            System.exit(0);
        } else {
            Log.i(TAG, "initialize Bluetooth, has BLE system");
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means no Bluetooth at all; the same exit path follows.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            System.exit(0);
        } else {
            Log.i(TAG, "mBluetoothAdapter = " + mBluetoothAdapter);
        }

        // Created before the handler and every listener that read or write its fields.
        Dimmer = new BluetoothDimmerClass();

        // Created here but placed by the Arrange methods, which add it last on each page so it
        // draws on top.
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
                        // Unpair writes the text "null" into name and address, the marker that
                        // AddMainPageSwitch and onCreate read back as unpaired, then saves the
                        // row.
                        switch (settingPage) {
                        case PAGE_MAIN:
                            switchGroup[0].BleSwitch[settingSwitch].bleDeviceAddress = "null";
                            switchGroup[0].BleSwitch[settingSwitch].bleDeviceName = "null";
                            switchGroup[0].BleSwitch[settingSwitch].isPaired = false;
                            switchGroup[0].BleSwitch[settingSwitch].isBleExist = false;
                            switchGroup[0].BleSwitch[settingSwitch].btn
                                    .setBackgroundResource(R.layout.button_bulb_unpaired_selector);
                            switchDB.updateSwitch(switchGroup[0].BleSwitch[settingSwitch]);
                            break;
                        case PAGE_DIMMER0:
                            switchDimmer[0].bleDeviceAddress = "null";
                            switchDimmer[0].bleDeviceName = "null";
                            switchDimmer[0].isPaired = false;
                            switchDimmer[0].isBleExist = false;
                            switchDimmer[0].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unpaired_selector);
                            switchDB.updateSwitchDimmer(switchDimmer[0]);
                            break;
                        case PAGE_DIMMER1:
                            switchDimmer[1].bleDeviceAddress = "null";
                            switchDimmer[1].bleDeviceName = "null";
                            switchDimmer[1].isPaired = false;
                            switchDimmer[1].isBleExist = false;
                            switchDimmer[1].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unpaired_selector);
                            switchDB.updateSwitchDimmer(switchDimmer[1]);
                            break;
                        case PAGE_DIMMER2:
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
                        // Rename saves the new label. For a dimmer whose page is showing, the
                        // title and the on/off captions are refreshed too.
                        String name = et.getText().toString();
                        switch (settingPage) {
                        case PAGE_MAIN:
                            switchGroup[0].BleSwitch[settingSwitch].tv.setText(name);
                            switchGroup[0].BleSwitch[settingSwitch].name = name;
                            switchDB.updateSwitch(switchGroup[0].BleSwitch[settingSwitch]);
                            break;
                        case PAGE_DIMMER0:
                            switchDimmer[0].btn.setText(name);
                            switchDimmer[0].btn.setTextOn(name);
                            switchDimmer[0].btn.setTextOff(name);
                            switchDimmer[0].name = name;
                            switchDB.updateSwitchDimmer(switchDimmer[0]);
                            if (currPage != PAGE_DIMMER0) break;
                            dimmerTitleTextView1.setText(name);
                            btnOn.setText(switchDimmer[0].name + "开");
                            btnOff.setText(switchDimmer[0].name + "关");
                            break;
                        case PAGE_DIMMER1:
                            switchDimmer[1].btn.setText(name);
                            switchDimmer[1].btn.setTextOn(name);
                            switchDimmer[1].btn.setTextOff(name);
                            switchDimmer[1].name = name;
                            switchDB.updateSwitchDimmer(switchDimmer[1]);
                            if (currPage != PAGE_DIMMER1) break;
                            dimmerTitleTextView1.setText(name);
                            btnOn.setText(switchDimmer[1].name + "开");
                            btnOff.setText(switchDimmer[1].name + "关");
                            break;
                        case PAGE_DIMMER2:
                            switchDimmer[2].btn.setText(name);
                            switchDimmer[2].btn.setTextOn(name);
                            switchDimmer[2].btn.setTextOff(name);
                            switchDimmer[2].name = name;
                            switchDB.updateSwitchDimmer(switchDimmer[2]);
                            if (currPage != PAGE_DIMMER2) break;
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
        // Must exist before scanLeDevice first runs, which onResume does after onCreate returns.
        mScanHandler = new Handler();

        // Central dispatcher. It is created on the main thread, so every message, including
        // MSG_Timer from the timer thread, runs here one at a time.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MESSAGE.MSG_Connect: // 连接设备
                    // Connects only when idle. A running scan is stopped first, the pairing
                    // candidate or the paired target is chosen, and the connect timeout is armed.
                    if (!mConnected) {
                        if (mScanning) {
                            scanLeDevice(false);
                        }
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
                case MESSAGE.MSG_StartScan: // 开始搜索
                    try {
                        // Waits 500 ms on the main thread, then starts the next scan window if
                        // scanning is still wanted.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (bScanLeDevice) {
                        scanLeDevice(true);
                    }
                    break;
                case MESSAGE.MSG_StopScan: // 停止搜索
                    scanLeDevice(false);
                    break;
                case MESSAGE.MSG_DisConnect: // 断开连接
                    Log.e(TAG, "MSG_DisConnect: " + Dimmer.pairedDeviceAddress);
                    // Requests a disconnect and arms the 2 s check that force-closes the link if
                    // no DISCONNECTED broadcast arrives.
                    if (mConnected) {
                        mBluetoothLeService.disconnect();
                        checkDisconnectLink();
                    }
                    break;
                case MESSAGE.MSG_Timer: // 定时器
                    // Release watchdog: a press with no spinner showing is cleared after three
                    // ticks, about 1.5 s, and the link is closed.
                    if (isShowSendingProgressDialog()) {
                        buttonReleaseCnt = 0;
                    } else if (currentPressButton != PRESS_NO_BUTTON) {
                        buttonReleaseCnt = buttonReleaseCnt + 1;
                        if (buttonReleaseCnt >= 3) {
                            Log.e(TAG, "MSG_Timer buttonReleaseCnt currentPressButton = " + currentPressButton);
                            currentPressButton = PRESS_NO_BUTTON;
                            sendBufEmpty = true;
                            mBluetoothLeService.close();
                        }
                    }
                    // 连续点击调试按钮后打开调试显示
                    if (debugBtnPressCnt >= 5 && !bDebug) {
                        if (currPage == PAGE_MAIN) {
                            // Main-page views are removed and re-added so ArrangeMainPageSwitch
                            // adds the debug labels along with them.
                            RemoveMainPageSwitch();
                        }
                        bDebug = true;
                        debugBtnPressCnt = 0;
                        Log.i(TAG, "bDebug = true");
                        for (int k = 0; k < debugTextView.length; k++) {
                            debugTextView[k].setVisibility(View.VISIBLE);
                        }
                        if (currPage == PAGE_MAIN) {
                            ArrangeMainPageSwitch();
                        }
                    }
                    // Tap window: see debugBtnPressCnt.
                    debugBtnTimer = debugBtnTimer + 1;
                    if (debugBtnTimer > 6) {
                        debugBtnPressCnt = 0;
                        debugBtnTimer = 6;
                    }
                    if (!bMsgTimerProcessing) {
                        bMsgTimerProcessing = true;
                        // 长时间未收到广播的设备显示为未连接
                        if (!Dimmer.isPairing && mScanning && !mConnected) {
                            int len = switchGroup[0].BleSwitch.length;
                            for (int k = 0; k < len; k++) {
                                if (switchGroup[0].BleSwitch[k].isBleExist && switchGroup[0].BleSwitch[k].isPaired) {
                                    switchGroup[0].BleSwitch[k].checkBleExistCnt++;
                                    // The counter only rises while scanning, not pairing and not
                                    // connected, and every matching advertisement in MSG_UpdateSwitchStatus
                                    // resets it. So more than 50 ticks (51 × 500 ms ≈ 25.5 s)
                                    // without an advertisement shows the switch as unconnected,
                                    // with the aircon or bulb icon picked by device name.
                                    if (switchGroup[0].BleSwitch[k].checkBleExistCnt > CheckBleIsNotExist_MAX_TIME) {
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
                                                debugTextView[k].setText("");
                                            }
                                        }
                                        switchGroup[0].BleSwitch[k].checkBleExistCnt = 0;
                                    }
                                }
                            }
                            // Dimmer counterpart of the loop above: past the threshold, the page
                            // button turns grey with black text.
                            len = switchDimmer.length;
                            for (int i = 0; i < len; i++) {
                                if (switchDimmer[i].isBleExist && switchDimmer[i].isPaired) {
                                    switchDimmer[i].checkBleExistCnt++;
                                    if (switchDimmer[i].checkBleExistCnt > CheckBleIsNotExist_MAX_TIME) {
                                        Log.e(TAG, "switchDimmer[" + i + "] checkBleExistCnt>50");
                                        if (switchDimmer[i].isBleExist) {
                                            switchDimmer[i].isBleExist = false;
                                            switchDimmer[i].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
                                            switchDimmer[i].btn.setTextColor(getResources().getColor(R.color.black));
                                            if (bDebug) {
                                                debugTextView[i + MAIN_PAGE_SWITCH_NUMBER].setText("");
                                            }
                                        }
                                        switchDimmer[i].checkBleExistCnt = -1;
                                    }
                                }
                            }
                        }
                        bMsgTimerProcessing = false;
                    }
                    break;
                case MESSAGE.MSG_RENAME: // 重命名
                    renameDialog.show();
                    break;
                // Pairing succeeded: the address and name in Dimmer go into the slot chosen by
                // settingPage and settingSwitch and are saved. For a dimmer, the app also switches
                // to that dimmer's page.
                case MESSAGE.MSG_SwitchToSettingPage: // 配对成功
                    switch (settingPage) {
                    case PAGE_MAIN:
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
                    case PAGE_DIMMER0:
                        switchDimmer[0].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchDimmer[0].bleDeviceName = Dimmer.pairedDeviceName;
                        switchDimmer[0].isPaired = true;
                        switchDimmer[0].isBleExist = true;
                        switchDimmer[0].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                        switchDB.updateSwitchDimmer(switchDimmer[0]);
                        if (currPage != PAGE_DIMMER0) {
                            int prePage = currPage;
                            currPage = PAGE_DIMMER0;
                            if (prePage == PAGE_MAIN) {
                                RemoveMainPageSwitch();
                                ArrangeDimmerSwitch();
                                switchGroup[0].btn.setChecked(false);
                                switchGroup[0].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            }
                            switchDimmer[0].btn.setChecked(true);
                            switchDimmer[0].btn.setAlpha(1.0f);
                            switchDimmer[1].btn.setChecked(false);
                            switchDimmer[1].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            switchDimmer[2].btn.setChecked(false);
                            switchDimmer[2].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            SaveCurrPage(currPage);
                        }
                        break;
                    case PAGE_DIMMER1:
                        switchDimmer[1].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchDimmer[1].bleDeviceName = Dimmer.pairedDeviceName;
                        switchDimmer[1].isPaired = true;
                        switchDimmer[1].isBleExist = true;
                        switchDimmer[1].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                        switchDB.updateSwitchDimmer(switchDimmer[1]);
                        if (currPage != PAGE_DIMMER1) {
                            int prePage = currPage;
                            currPage = PAGE_DIMMER1;
                            if (prePage == PAGE_MAIN) {
                                RemoveMainPageSwitch();
                                ArrangeDimmerSwitch();
                                switchGroup[0].btn.setChecked(false);
                                switchGroup[0].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            }
                            switchDimmer[1].btn.setChecked(true);
                            switchDimmer[1].btn.setAlpha(1.0f);
                            switchDimmer[0].btn.setChecked(false);
                            switchDimmer[0].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            switchDimmer[2].btn.setChecked(false);
                            switchDimmer[2].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            SaveCurrPage(currPage);
                        }
                        break;
                    case PAGE_DIMMER2:
                        switchDimmer[2].bleDeviceAddress = Dimmer.pairedDeviceAddress;
                        switchDimmer[2].bleDeviceName = Dimmer.pairedDeviceName;
                        switchDimmer[2].isPaired = true;
                        switchDimmer[2].isBleExist = true;
                        switchDimmer[2].btn.setBackgroundResource(R.layout.button_mpg_dimmer_on_selector);
                        switchDB.updateSwitchDimmer(switchDimmer[2]);
                        if (currPage != PAGE_DIMMER2) {
                            int prePage = currPage;
                            currPage = PAGE_DIMMER2;
                            if (prePage == PAGE_MAIN) {
                                RemoveMainPageSwitch();
                                ArrangeDimmerSwitch();
                                switchGroup[0].btn.setChecked(false);
                                switchGroup[0].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            }
                            switchDimmer[2].btn.setChecked(true);
                            switchDimmer[2].btn.setAlpha(1.0f);
                            switchDimmer[0].btn.setChecked(false);
                            switchDimmer[0].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            switchDimmer[1].btn.setChecked(false);
                            switchDimmer[1].btn.setAlpha(BUTTON_ALPHA_VALUE);
                            SaveCurrPage(currPage);
                        }
                        break;
                    default:
                        break;
                    }
                    // currPage - 1 turns a dimmer page id into its index. Example: PAGE_DIMMER2
                    // (3) shows switchDimmer[2].
                    if (settingPage != PAGE_MAIN) ShowDimmerPageState(currPage - 1);
                    break;
                case MESSAGE.MSG_UpdateSwitchStatus: // 处理扫描到的广播数据，更新开关状态
                    // Only devices whose name contains Dimmer or Aircon and whose advertisement
                    // ParaseAvertData accepts are processed. The parsed bytes land in
                    // Dimmer.Status and Dimmer.UUID.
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
                            // The loop stops at the first non-zero status byte, so i == 8 means
                            // all eight are zero.
                            for (i = 0; i < 8 && Dimmer.Status[i] == 0; i++) {}
                            // 状态全为0的设备才可配对
                            if (i == 8) {
                                Log.i("Dimmer.device", "device:" + Dimmer.device.getName() + ",addr: "
                                        + Dimmer.device.getAddress() + ", RSSI: " + Dimmer.rssi + "dB");
                                str = "";
                                for (i = 0; i < 2; i++) {
                                    str = str + String.format("%02X ", Dimmer.UUID[i]);
                                }
                                Log.i("Dimmer.UUID: ", str);
                                str = "";
                                for (i = 0; i < 8; i++) {
                                    str = str + String.format("%02X ", Dimmer.Status[i]);
                                }
                                Log.i("Dimmer.Status: ", str);
                                // A Dimmer-named candidate is connected from any settings page. An
                                // Aircon candidate is taken only when pairing a main-page slot.
                                if (Dimmer.device.getName().contains("Dimmer")) {
                                    if (mScanning) {
                                        scanLeDevice(false);
                                    }
                                    mBluetoothLeService.connect(Dimmer.device.getAddress());
                                    pairedTimeCnt = 0;
                                } else if (Dimmer.device.getName().contains("Aircon") && settingPage == PAGE_MAIN) {
                                    if (mScanning) {
                                        scanLeDevice(false);
                                    }
                                    mBluetoothLeService.connect(Dimmer.device.getAddress());
                                    pairedTimeCnt = 0;
                                }
                            }
                        }
                        // The queue only ever holds this one Dimmer and is emptied in the same
                        // pass.
                        arrayUpdateDimmer.add(Dimmer);
                        while (arrayUpdateDimmer.size() != 0) {
                            BluetoothDimmerClass dm = arrayUpdateDimmer.get(0);
                            str = "";
                            int i;
                            for (i = 0; i < 8; i++) {
                                str = str + String.format("%02X ", dm.Status[i]);
                            }
                            for (i = 0; i < switchGroup[0].BleSwitch.length; i++) {
                                // Devices are matched to slots by advertised name, ignoring case.
                                // Every main-page switch with that name is updated.
                                if (switchGroup[0].BleSwitch[i].bleDeviceName.equalsIgnoreCase(dm.device.getName())) {
                                    if (bDebug) {
                                        debugTextView[i].setText(String.valueOf(dm.rssi));
                                    }
                                    if (switchGroup[0].BleSwitch[i].bleDeviceName.contains("Dimmer")) {
                                        // Bytes 2 to 7 all zero counts as on. Otherwise bit 0 of
                                        // byte 5 is the light state. The icon changes only when
                                        // the state differs or the switch was unconnected.
                                        // Example: Status[5] = 0x01 shows on and 0x00 shows off.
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
                                    // Each sighting restarts the presence count that MSG_Timer
                                    // checks.
                                    switchGroup[0].BleSwitch[i].checkBleExistCnt = 0;
                                    switchGroup[0].BleSwitch[i].isBleExist = true;
                                }
                            }
                            for (i = 0; i < switchDimmer.length; i++) {
                                if (switchDimmer[i].bleDeviceName.equalsIgnoreCase(dm.device.getName())) {
                                    if (bDebug) {
                                        debugTextView[i + MAIN_PAGE_SWITCH_NUMBER].setText(String.valueOf(dm.rssi));
                                    }
                                    switchDimmer[i].checkBleExistCnt = 0;
                                    // Dimmer pages decode more bits: byte 5 bit 0 is the light,
                                    // bit 1 is switch 1, bit 2 is switch 2, and byte 6 bit 0 is
                                    // the night light. Example: Status[5] = 0x05 means light on,
                                    // switch 1 off, switch 2 on. Switch buttons are repainted only
                                    // when that dimmer's page is showing.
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
                // Builds the all-off queue: reachable main switches that are on or named Aircon,
                // and reachable dimmers with any output on, with duplicate addresses skipped. The
                // first target starts at once; disconnect and timeout handlers start the rest.
                case MESSAGE.MSG_AllOff: // 全关
                    if (!bProcessingAllOff) {
                        int i;
                        for (i = 0; i < switchGroup[0].BleSwitch.length; i++) {
                            if (switchGroup[0].BleSwitch[i].isBleExist
                                    && (switchGroup[0].BleSwitch[i].OnOff
                                    || switchGroup[0].BleSwitch[i].bleDeviceName.contains("Aircon"))) {
                                SwitchClass sw = new SwitchClass();
                                sw.bleDeviceAddress = switchGroup[0].BleSwitch[i].bleDeviceAddress;
                                sw.bleDeviceName = switchGroup[0].BleSwitch[i].bleDeviceName;
                                sw.name = switchGroup[0].BleSwitch[i].name;
                                int j;
                                // The loop stops at the first matching address, so j == size means
                                // the address is not yet queued.
                                for (j = 0; j < arrayAllOffSwitch.size()
                                        && !sw.bleDeviceAddress.equalsIgnoreCase(arrayAllOffSwitch.get(j).bleDeviceAddress); j++) {}
                                if (j == arrayAllOffSwitch.size()) {
                                    arrayAllOffSwitch.add(sw);
                                }
                            }
                        }
                        for (i = 0; i < switchDimmer.length; i++) {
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
                case MESSAGE.MSG_VersionUpdate: // 检查版本更新
                    updateMan = new UpdateManager(MainActivity.this, appUpdateCb);
                    updateMan.checkUpdate();
                    break;
                case MESSAGE.MSG_UNPAIR: // 取消配对
                    cancelPairedDialog.show();
                    break;
                // Starts pairing: it marks Dimmer as pairing, shows the spinner, drops any current
                // link and scans. MSG_UpdateSwitchStatus then connects to the first device whose
                // status bytes are all zero.
                case MESSAGE.MSG_KeySetting: // 开始配对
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
                // Each key message fills commandBuf through a Dimmer.Key* method and hands it to
                // sendBleCommand, which writes it or connects first.
                case MESSAGE.MSG_KeyDimmerUp:
                    Dimmer.KeyDimmerUp();
                    sendBleCommand();
                    break;
                case MESSAGE.MSG_KeyDimmerDown:
                    Dimmer.KeyDimmerDown();
                    sendBleCommand();
                    break;
                case MESSAGE.MSG_KeyWhiteDimmer:
                    Dimmer.KeyWhiteDimmer();
                    sendBleCommand();
                    break;
                case MESSAGE.MSG_KeyYellowDimmer:
                    Dimmer.KeyYellowDimmer();
                    sendBleCommand();
                    break;
                case MESSAGE.MSG_KeyOn:
                    // mConnectionState 为 1 时表示正在连接
                    if (mBluetoothLeService.mConnectionState != BluetoothLeService.STATE_CONNECTING) {
                        Dimmer.KeyOn();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyOn: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case MESSAGE.MSG_KeyOff:
                    Dimmer.KeyOff();
                    sendBleCommand();
                    break;
                case MESSAGE.MSG_KeyNightLight:
                    // Night light, the switches and all-off are likewise not sent while a
                    // connection attempt is under way.
                    if (mBluetoothLeService.mConnectionState != BluetoothLeService.STATE_CONNECTING) {
                        Dimmer.KeyNightLight();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case MESSAGE.MSG_KeySwitch1:
                    if (mBluetoothLeService.mConnectionState != BluetoothLeService.STATE_CONNECTING) {
                        Dimmer.KeySwitch1();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case MESSAGE.MSG_KeySwitch2:
                    if (mBluetoothLeService.mConnectionState != BluetoothLeService.STATE_CONNECTING) {
                        Dimmer.KeySwitch2();
                        sendBleCommand();
                        break;
                    }
                    Log.e(TAG, "MESSAGE.MSG_KeyAllOff: mConnectionState == BluetoothLeService.STATE_CONNECTING");
                    break;
                case MESSAGE.MSG_KeyAllOff:
                    if (mBluetoothLeService.mConnectionState != BluetoothLeService.STATE_CONNECTING) {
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
        // bindService returns at once; mBluetoothLeService is set later in onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // 查找已经添加的开关
        switchDB = new SwitchDatabaseClass();
        // Loads groups with their switches, then dimmers, creating tables and default rows on
        // first run, then closes the database.
        switchGroup = switchDB.GetSwitchGroup();
        switchDimmer = switchDB.GetDimmer();
        switchDB.close();

        settings = getPreferences(Context.MODE_PRIVATE);
        // With no saved page, the first dimmer page is shown.
        currPage = settings.getInt("currPage", PAGE_DIMMER0);
        for (int idx = 0; idx < switchGroup.length; idx++) {
            Log.i(TAG, "GroupID: " + switchGroup[idx].id + ", name: " + switchGroup[idx].name);
            // Home button. Ids are index + 2000, and the dimmer click handler recovers its index
            // by subtracting 2000.
            switchGroup[idx].btn = new ToggleButton(this);
            switchGroup[idx].btn.setId(idx + 2000);
            switchGroup[idx].btn.setText("其它开关");
            switchGroup[idx].btn.setTextOn("其它开关");
            switchGroup[idx].btn.setTextOff("其它开关");
            switchGroup[idx].btn.setPadding(0, 0, 0, 0);
            switchGroup[idx].btn.setTag(idx);
            if (currPage == PAGE_MAIN) {
                switchGroup[idx].btn.setChecked(true);
                switchGroup[idx].btn.setAlpha(1.0f);
            } else {
                switchGroup[idx].btn.setAlpha(BUTTON_ALPHA_VALUE);
            }

            // 切换到主页面
            switchGroup[idx].btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton btn = (ToggleButton) v;
                    // currentPressButton records which button is held. A click is ignored while a
                    // different button is held.
                    if (currentPressButton != PRESS_NO_BUTTON && currentPressButton != PRESS_btnHome) {
                        Log.e(TAG, "ignore btnHome");
                    } else if (currPage != PAGE_MAIN) {
                        // Going to the main page: grey out the dimmer buttons, remove the dimmer
                        // controls, save the page and lay out the switch grid.
                        currPage = PAGE_MAIN;
                        for (int j = 0; j < switchDimmer.length; j++) {
                            switchDimmer[j].btn.setChecked(false);
                            switchDimmer[j].btn.setAlpha(BUTTON_ALPHA_VALUE);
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
                    // Records this button as held on down and clears it on up only if it was this
                    // button. Returning false lets the click and checked-change listeners still
                    // run.
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "switchGroup[" + i + "].btn MotionEvent.ACTION_DOWN");
                        if (currentPressButton == PRESS_NO_BUTTON) {
                            currentPressButton = PRESS_btnHome;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "switchGroup[" + i + "].btn MotionEvent.ACTION_UP");
                        if (currentPressButton == PRESS_btnHome) {
                            currentPressButton = PRESS_NO_BUTTON;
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

                    // If another button is held, the toggle is undone on dimmer pages so the home
                    // button stays unchecked there.
                    if (currentPressButton != PRESS_NO_BUTTON && currentPressButton != PRESS_btnHome) {
                        Log.e(TAG, "ignore btnHome setOnCheckedChangeListener");
                        if (currPage != PAGE_MAIN) {
                            switchGroup[i].btn.setChecked(false);
                        }
                        return;
                    }

                    // ToggleButton flips on every click, so it is checked again to stay lit while
                    // the main page is showing.
                    if (checked == false) {
                        if (currPage == PAGE_MAIN) switchGroup[i].btn.setChecked(true);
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
            // Every dimmer starts unconnected until its first advertisement arrives.
            switchDimmer[idx].isBleExist = false;
            switchDimmer[idx].btn = new ToggleButton(this);
            switchDimmer[idx].btn.setId(idx + 2000);
            switchDimmer[idx].btn.setText(switchDimmer[idx].name);
            switchDimmer[idx].btn.setTextOn(switchDimmer[idx].name);
            switchDimmer[idx].btn.setTextOff(switchDimmer[idx].name);
            switchDimmer[idx].btn.setTextColor(getResources().getColor(R.color.cyan));

            switchDimmer[idx].btn.setTag(idx);

            // The text "null" in the name column marks an unpaired slot.
            if (switchDimmer[idx].bleDeviceName.equalsIgnoreCase("null")) {
                switchDimmer[idx].isPaired = false;
            } else switchDimmer[idx].isPaired = true;// 已经配对

            // Only the button for the saved page starts checked and fully opaque.
            float alpha = BUTTON_ALPHA_VALUE;
            if (currPage == PAGE_DIMMER0 && idx == 0) {
                switchDimmer[idx].btn.setChecked(true);
                alpha = 1.0f;
            }
            if (currPage == PAGE_DIMMER1 && idx == 1) {
                switchDimmer[idx].btn.setChecked(true);
                alpha = 1.0f;
            }
            if (currPage == PAGE_DIMMER2 && idx == 2) {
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
                    if (currentPressButton != PRESS_NO_BUTTON) {
                        // When a different button is held, this dimmer button's toggle is undone:
                        // it stays checked only if its page is the current one.
                        switch (i) {
                        case 0:
                            if (currentPressButton != PRESS_btnDimmer0) {
                                Log.e(TAG, "ignore btnDimmer0 onCheckedChanged");
                                if (currPage != PAGE_DIMMER0) {
                                    switchDimmer[0].btn.setChecked(false);
                                    return;
                                }
                                switchDimmer[0].btn.setChecked(true);
                                return;
                            }
                            break;
                        case 1:
                            if (currentPressButton != PRESS_btnDimmer1) {
                                Log.e(TAG, "ignore btnDimmer1 onCheckedChanged");
                                if (currPage != PAGE_DIMMER1) {
                                    switchDimmer[1].btn.setChecked(false);
                                    return;
                                }
                                switchDimmer[1].btn.setChecked(true);
                                return;
                            }
                            break;
                        case 2:
                            if (currentPressButton != PRESS_btnDimmer2) {
                                Log.e(TAG, "ignore btnDimmer2 onCheckedChanged");
                                if (currPage != PAGE_DIMMER2) {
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

                    // ToggleButton flips on every click; the current page's button is checked
                    // again so it stays lit.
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
                        // Maps dimmer button 0–2 to PRESS_btnDimmer0–2.
                        if (currentPressButton == PRESS_NO_BUTTON) {
                            switch (i) {
                            case 0:
                                currentPressButton = PRESS_btnDimmer0;
                                break;
                            case 1:
                                currentPressButton = PRESS_btnDimmer1;
                                break;
                            case 2:
                                currentPressButton = PRESS_btnDimmer2;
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
                            if (currentPressButton == PRESS_btnDimmer0) {
                                currentPressButton = PRESS_NO_BUTTON;
                            }
                            break;
                        case 1:
                            if (currentPressButton == PRESS_btnDimmer1) {
                                currentPressButton = PRESS_NO_BUTTON;
                            }
                            break;
                        case 2:
                            if (currentPressButton == PRESS_btnDimmer2) {
                                currentPressButton = PRESS_NO_BUTTON;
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
                    if (currentPressButton != PRESS_NO_BUTTON) {
                        switch (index) {
                        case 0:
                            if (currentPressButton != PRESS_btnDimmer0) {
                                Log.e(TAG, "ignore btnDimmer0");
                                return;
                            }
                            break;
                        case 1:
                            if (currentPressButton != PRESS_btnDimmer1) {
                                Log.e(TAG, "ignore btnDimmer1");
                                return;
                            }
                            break;
                        case 2:
                            if (currentPressButton != PRESS_btnDimmer2) {
                                Log.e(TAG, "ignore btnDimmer2");
                                return;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // With Bluetooth off, switching pages is refused and the enable-Bluetooth
                    // dialog is shown.
                    if (isBluetoothSettingEnable == false) {
                        showBluetoothSettingIsCloseAlertDialog();
                        return;
                    }

                    int j = 0;
                    int prePage = currPage;
                    currPage = GetDimmerPage(index);
                    if (prePage == PAGE_MAIN) {
                        RemoveMainPageSwitch();
                        ArrangeDimmerSwitch();

                        for (j = 0; j < switchGroup.length; j++) {
                            switchGroup[j].btn.setChecked(false);
                            switchGroup[j].btn.setAlpha(BUTTON_ALPHA_VALUE);
                        }
                    }

                    // 其它开关变灰
                    int id = v.getId() - 2000;
                    for (j = 0; j < switchDimmer.length; j++) {
                        if (j != id) {
                            switchDimmer[j].btn.setChecked(false);
                            switchDimmer[j].btn.setAlpha(BUTTON_ALPHA_VALUE);
                        } else {
                            switchDimmer[j].btn.setAlpha(1.0f);
                        }
                    }

                    SaveCurrPage(currPage);
                    ShowDimmerPageState(index);
                }
            });

            // OnLongClickListener: 记录长按的页面，交给系统的长按快捷菜单处理
            switchDimmer[idx].btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int i = (Integer) v.getTag();
                    if (currentPressButton != PRESS_NO_BUTTON) {
                        switch (i) {
                        case 0:
                            if (currentPressButton != PRESS_btnDimmer0) {
                                Log.e(TAG, "ignore btnDimmer0 LongPress");
                                return false;
                            }
                            break;
                        case 1:
                            if (currentPressButton != PRESS_btnDimmer1) {
                                Log.e(TAG, "ignore btnDimmer1 LongPress");
                                return false;
                            }
                            break;
                        case 2:
                            if (currentPressButton != PRESS_btnDimmer2) {
                                Log.e(TAG, "ignore btnDimmer2 LongPress");
                                return false;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // Records which dimmer page the context menu applies to. Returning false lets
                    // the menu open.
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
                // All-off runs only when no other button is held.
                if (currentPressButton != PRESS_NO_BUTTON && currentPressButton != PRESS_btnAllOff) {
                    Log.e(TAG, "ignore btnAllOff");
                } else {
                    sendMessage(MESSAGE.MSG_AllOff);
                }
            }
        });
        btnAllOff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "btnAllOff MotionEvent.ACTION_DOWN");
                    if (currentPressButton == PRESS_NO_BUTTON) {
                        currentPressButton = PRESS_btnAllOff;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "btnAllOff MotionEvent.ACTION_UP");
                    if (currentPressButton == PRESS_btnAllOff) {
                        currentPressButton = PRESS_NO_BUTTON;
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        // These create the views and listeners; the posted layout pass and the Arrange methods set
        // their positions.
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
        // Twelve labels: nine for main-page switches and three for the dimmer page buttons.
        debugTextView = new TextView[12];
        for (int idx = 0; idx < debugTextView.length; idx++) {
            debugTextView[idx] = new TextView(this);
            debugTextView[idx].setTextColor(getResources().getColor(R.color.black));
            if (idx < MAIN_PAGE_SWITCH_NUMBER) {
                debugTextView[idx].setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
                debugTextView[idx].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
            debugTextView[idx].setVisibility(View.INVISIBLE);
        }

        // 布局完成后再按窗口大小排列按键
        findViewById(R.id.MainRelativeLayout).post(new Runnable() {
            @Override
            public void run() {
                // Runs after the first layout so the content view reports its real size.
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
                // Sizes scale from a 1080 × 1557 reference. Example: at exactly that size
                // BtnHeight is 150 and BtnWidth is 217. The loops then shrink by 5 px until the
                // gaps are not negative.
                int BtnHeight = height * 150 / 1557;
                int BtnWidth = width * 217 / 1080;
                int HorInterval;
                // Three buttons and two margins must fit across. The width shrinks and the height
                // follows at 280:217 until HorInterval is 0 or more.
                for (HorInterval = (width - horz * 2 - BtnWidth * 3) / 2; HorInterval < 0;
                        HorInterval = (width - horz * 2 - BtnWidth * 3) / 2) {
                    BtnWidth -= 5;
                    BtnHeight = BtnWidth * 280 / 217;
                }
                int VerInterval;
                // Five rows and two margins must fit down the screen; only the height shrinks
                // here.
                for (VerInterval = (height - BtnHeight * 5 - vert * 2) / 4; VerInterval < 0;
                        VerInterval = (height - BtnHeight * 5 - vert * 2) / 4) {
                    BtnHeight -= 5;
                }
                // A gap wider than the margin is averaged with it. Example: margin 32 and gap 100
                // give 66.
                if (HorInterval > horz) {
                    HorInterval = (horz + HorInterval) / 2;
                }
                // The hidden debug button is one gap wide and one button high at the top-left
                // corner.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(HorInterval, BtnHeight);
                lp.leftMargin = rect.left;
                lp.topMargin = 0;
                debugBtn.setLayoutParams(lp);
                debugBtn.setBackgroundColor(Color.TRANSPARENT);
                layout.addView(debugBtn);
                int LeftMargin = 0;
                // The bottom row of page buttons sits flush with the bottom of the content area.
                int TopMargin = height - BtnHeight;
                int btnSpacing = width * 5 / 1080;
                Log.i(TAG, "LeftMargin = " + LeftMargin + ",TopMargin = " + TopMargin);

                // 底部一排：三个调光开关、主页按键、全关按键
                BtnWidth = width * 150 / 1080;
                // The home and all-off buttons are each width × 150/1080, and the three dimmer
                // buttons share the rest. Example: width 1080 gives 150 each and three dimmers of
                // 260.
                int dimmerBtnWidth = (width - BtnWidth * 2) / 3;
                Log.i(TAG, "dimmerBtnWidth: " + dimmerBtnWidth);
                int k;
                for (k = 0; k < 3; k++) {
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(dimmerBtnWidth, BtnHeight);
                    lp1.leftMargin = LeftMargin;
                    lp1.topMargin = TopMargin;
                    switchDimmer[k].btn.setLayoutParams(lp1);
                    debugTextView[k + MAIN_PAGE_SWITCH_NUMBER].setLayoutParams(lp1);
                    switchDimmer[k].btn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    if (width <= 480) {
                        switchDimmer[k].btn.setTextSize(12.0f);
                    }
                    layout.addView(switchDimmer[k].btn);
                    layout.addView(debugTextView[k + MAIN_PAGE_SWITCH_NUMBER]);
                    LeftMargin += dimmerBtnWidth;
                }
                debugBtnPressCnt = 0;
                if (bDebug) {
                    for (k = MAIN_PAGE_SWITCH_NUMBER; k < debugTextView.length; k++) {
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
                // Heights scale with screen density. Example: density 3.0 gives 75 px for label 1
                // and 56 px for label 2.
                int submitTextViewHeight = (int) (100.0f * dm.density / 4.0);
                RelativeLayout.LayoutParams lpSubmitTextView = new RelativeLayout.LayoutParams(width, submitTextViewHeight);
                lpSubmitTextView.topMargin = TopMargin - submitTextViewHeight;
                lpSubmitTextView.leftMargin = 0;
                submitTextView1.setLayoutParams(lpSubmitTextView);
                layout.addView(submitTextView1);
                submitTextView2.setTextSize(15.0f);
                int submitTextView2Height = (int) (75.0f * dm.density / 4.0);
                RelativeLayout.LayoutParams lpSubmitTextView1 = new RelativeLayout.LayoutParams(width, submitTextView2Height);
                lpSubmitTextView1.topMargin = TopMargin - submitTextView2Height - submitTextViewHeight;
                lpSubmitTextView1.leftMargin = 0;
                submitTextView2.setLayoutParams(lpSubmitTextView1);
                // The saved page is drawn now that the sizes are known.
                if (currPage == PAGE_MAIN) {
                    ArrangeMainPageSwitch();
                } else {
                    ArrangeDimmerSwitch();
                }
                sendingProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        // The timer starts only after mHandler exists.
        timerThread = new Thread(new TimerThread());
        timerThread.start();
        // 检查版本更新
        sendMessage(MESSAGE.MSG_VersionUpdate);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit finishes the activity and ends the process. Help opens HelpActivity with a request
        // code that onActivityResult passes to super.
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            finish();
            System.exit(0);

            return true;

        } else if (id == R.id.action_help) {
            Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
            helpIntent.putExtra("request_text_for_main", "HelpActivity");
            startActivityForResult(helpIntent, REQUEST_HelpActivity);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Makes the next onResume ask to enable Bluetooth again if it is off.
        bRequireOpenBluetoothSetting = true;
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself, outside any child view, call clearClick on all
        // four repeat buttons.
        btnDimmerUp.clearClick();
        btnDimmerDown.clearClick();
        btnWhiteDimmer.clearClick();
        btnYellowDimmer.clearClick();

        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        bForeground = true;
        // GATT broadcasts are received only while in the foreground; onPause unregisters the
        // receiver.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // With the adapter off, the enable request fires at most once per
        // bRequireOpenBluetoothSetting cycle. With it on, scanning starts at once.
        if (!mBluetoothAdapter.isEnabled()) {
            if (bRequireOpenBluetoothSetting) {
                bRequireOpenBluetoothSetting = false;
                // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                // fire an intent to display a dialog asking the user to grant permission to enable it.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // REQUEST_ENABLE_BT is matched in onActivityResult, which starts scanning only if the
                // user did not cancel.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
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

        // Leaving the foreground abandons any pending command, closes the link and stops scanning.
        unregisterReceiver(mGattUpdateReceiver);
        sendBufEmpty = true;
        gattCharacteristic_char5 = null;

        mBluetoothLeService.close();

        closeSendingProgressDialog();

        scanLeDevice(false);

        // Every device is shown unconnected, so icons stay grey until fresh advertisements arrive
        // after resume.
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

        len = switchDimmer.length;
        // Only the first three dimmers have page buttons and debug labels, so the loop stops at 3.
        if (len > 3) {
            len = 3;
        }
        for (int k = 0; k < len; k++) {
            if (switchDimmer[k].isBleExist) {
                switchDimmer[k].isBleExist = false;
                switchDimmer[k].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
                switchDimmer[k].btn.setTextColor(getResources().getColor(R.color.black));

                if (bDebug) {
                    debugTextView[k + MAIN_PAGE_SWITCH_NUMBER].setText("");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds and unregisters the adapter receiver. The GATT receiver was already removed in
        // onPause.
        unbindService(mServiceConnection);
        unregisterReceiver(mBluetoothAdapterReceiver);
        mBluetoothLeService = null;

        switchDB.close();
        // Interrupting the timer ends its sleep loop.
        timerThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only REQUEST_ENABLE_BT, the enable-Bluetooth request, is handled here; the help
        // screen's REQUEST_HelpActivity falls through to super.
        if (requestCode == REQUEST_ENABLE_BT) {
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
        // The home and all-off buttons get no menu. Each item becomes a handler message in
        // onContextItemSelected.
        if ((currentPressButton != PRESS_btnHome) && (currentPressButton != PRESS_btnAllOff)) {
            menu.add(0, ITEM_PAIR, 0, "配对");
            menu.add(0, ITEM_NAME, 0, "命名");
            menu.add(0, ITEM_UNPAIR, 0, "删除配对");

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long click already stored the target in settingPage/settingSwitch; each item only
        // posts the matching message.
        boolean result = true;

        switch (item.getItemId()) {
            case ITEM_PAIR:
                sendMessage(MESSAGE.MSG_KeySetting);
                Log.i(TAG, "ITEM_PAIR selected");
                break;

            case ITEM_NAME:
                sendMessage(MESSAGE.MSG_RENAME);
                Log.i(TAG, "ITEM_NAME selected");
                break;

            case ITEM_UNPAIR:
                sendMessage(MESSAGE.MSG_UNPAIR);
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

    public void sendMessage(int message) {
        // Messages are dropped silently until onCreate has created mHandler.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = message;
            mHandler.sendMessage(msg);
        }
    }

    private void GetGattServices(List<BluetoothGattService> gattServices) {
        // Starts from null so a link without the expected service leaves nothing to write. The
        // last matching characteristic wins.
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
                    // UUID.toString() gives lowercase text and UUID_CHAR5 is lowercase, so exact
                    // equals matches here while the service UUID is compared ignoring case.
                    if (gattCharacteristic.getUuid().toString().equals(UUID_CHAR5)) {
                        gattCharacteristic_char5 = gattCharacteristic;
                        Log.e(TAG, "+++++++++UUID_CHAR5");
                    }

                }
            }
        }

    }

    private static IntentFilter makeGattUpdateIntentFilter() {

        // Registered in onResume. Actions with no branch in mGattUpdateReceiver arrive and are
        // ignored.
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
        // Adapter on/off and scan-mode changes, registered for the activity's whole lifetime.
        final IntentFilter intentFilter_ad = new IntentFilter();

        intentFilter_ad.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter_ad.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        return intentFilter_ad;
    }

    private void scanLeDevice(final boolean enable) {
        // Scanning runs in repeating windows. enable posts a SCAN_PERIOD runnable and starts a
        // scan if in the foreground. The runnable stops the scan only when idle and unconnected,
        // counts pairing windows, and posts MSG_StartScan, which starts the next window 500 ms
        // later.
        if (mLeScanCallback == null)
            return;
        if (enable) {
            //Stops scanning after a pre-defined scan period.
            bScanLeDevice = true;

            if (!mScanning) {
                mScanHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // A scan is left running while a command is pending or a link is up.
                        if (mScanning && sendBufEmpty && !mConnected) {
                            mScanning = false;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        if (Dimmer.isPairing) {
                            pairedTimeCnt++;
                            // Example: each window is 3000 ms plus the 500 ms wait in
                            // MSG_StartScan, so ten windows end pairing after about 35 s with no
                            // candidate.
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
                        // MSG_StartScan is posted only when idle and unconnected, the same condition
                        // that stopped the scan above.
                        if (sendBufEmpty && !mConnected) sendMessage(MESSAGE.MSG_StartScan);
                    }
                }, SCAN_PERIOD);

                // Off-screen, the window runnable still fires and re-posts, but no radio scan
                // starts until bForeground is true again.
                if (bForeground) {
                    if (!mScanning) {
                        mScanning = true;
                        mBluetoothAdapter.startLeScan(mLeScanCallback);//开启扫描
                    }

                }
            }
        } else {
            // An explicit stop also clears bScanLeDevice, so a later MSG_StartScan does not
            // restart it.
            bScanLeDevice = false;
            if (mScanning) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);//关闭扫描
            }

        }
    }

    private void showSettingProgressDialog() {
        // Any showing pairing dialog is replaced with a new one. Its cancel button ends pairing
        // and releases the send flag.
        if ((settingProgressDialog != null) && settingProgressDialog.isShowing()) {
            settingProgressDialog.dismiss();
        }
        settingProgressDialog = new ProgressDialog(this);

        settingProgressDialog.setTitle("配对中......");
        settingProgressDialog.setMessage("如果电灯已经打开，请手工关掉电灯1秒以后再打开,否则请直接开灯。");

        settingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        settingProgressDialog.setCancelable(true);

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
        // Replaces any showing all-off spinner. It is not cancellable, so only the all-off
        // handlers dismiss it.
        if ((processingAllOffProgressDialog != null) && processingAllOffProgressDialog.isShowing()) {
            processingAllOffProgressDialog.dismiss();
        }
        processingAllOffProgressDialog = new ProgressDialog(this);

        processingAllOffProgressDialog.setMessage("正在关闭全部灯......");
        processingAllOffProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        processingAllOffProgressDialog.setCancelable(false);
        processingAllOffProgressDialog.show();
    }

    private void showSendingProgressDialog() {
        // Puts the spinner over the button that sent the command, as a square of that button's
        // width. On the main page that is the overlay on/off button or the switch itself. On
        // dimmer pages commandBuf[1], the key code set by Dimmer.Key*, picks the button.
        if (sendingProgressBar != null) {
            if (currPage == PAGE_MAIN) {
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
                    case BluetoothDimmerClass.KEY_DIMMER_UP:
                        int width = btnDimmerUp.getWidth();
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnDimmerUp.getLeft();
                        lp.topMargin = btnDimmerUp.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_DIMMER_DOWN:
                        width = btnDimmerDown.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnDimmerDown.getLeft();
                        lp.topMargin = btnDimmerDown.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_WHITE_DIMMER:
                        width = btnWhiteDimmer.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnWhiteDimmer.getLeft();
                        lp.topMargin = btnWhiteDimmer.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_YELLOW_DIMMER:
                        width = btnYellowDimmer.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnYellowDimmer.getLeft();
                        lp.topMargin = btnYellowDimmer.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_ON:
                        width = btnOn.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnOn.getLeft();
                        // Moves the spinner down by 3% of the button's top. Example: top 1000
                        // gives 1030.
                        lp.topMargin = (int)(btnOn.getTop() * 1.03);
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_OFF:
                    case BluetoothDimmerClass.KEY_NIGHT_LIGHT:
                    // Off, night light and all-off share the off button's position. Unknown codes
                    // hide the spinner.
                    case BluetoothDimmerClass.KEY_ALL_OFF:
                        width = btnOff.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnOff.getLeft();
                        lp.topMargin = (int)(btnOff.getTop() * 1.03);
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_SWITCH1_ONOFF:
                        width = btnSwitch1.getWidth();
                        lp = new RelativeLayout.LayoutParams(width, width);
                        lp.leftMargin = btnSwitch1.getLeft();
                        lp.topMargin = btnSwitch1.getTop();
                        sendingProgressBar.setLayoutParams(lp);
                        sendingProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothDimmerClass.KEY_SWITCH2_ONOFF:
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
     * Resetting currentPressButton to PRESS_NO_BUTTON means no button is pressed, which also lets
     * the context menu appear again.
     */
    private void closeSendingProgressDialog() {
        currentPressButton = PRESS_NO_BUTTON;
        if (sendingProgressBar != null)
            sendingProgressBar.setVisibility(View.INVISIBLE);
    }

    private boolean isShowSendingProgressDialog() {
        // isShown is false when the spinner is invisible or not attached to a visible view tree.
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
        // Arms the 15 s service-discovery timeout once. It does nothing during an adapter restart
        // or when one is already armed.
        if (!isRestartBle && !bDisFindServiceLinkTimer) {
            findServiceLinkTimerHandler = new Handler();
            bDisFindServiceLinkTimer = true;
            findServiceLinkTimerHandler.postDelayed(runnableFindService, 15000);
            Log.i(TAG, "checkFindServiceLink");
        }
    }

    private void disFindServiceLink() {
        // Cancels the pending find-service timeout and clears its flag, so a late run does
        // nothing.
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
        // Arms the 15 s write/read timeout once per command; it does nothing during an adapter
        // restart.
        if (!isRestartBle && !bDisReadWriteLinkTimer) {
            readWriteLinkTimerHandler = new Handler();
            bDisReadWriteLinkTimer = true;
            readWriteLinkTimerHandler.postDelayed(runnableReadWrite, 15000);
            Log.i(TAG, "checkReadWriteLink");
        }
    }

    private void disReadWriteLink() {
        // Cancels the write/read timeout; called on read or write success and on every disconnect.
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
        // Long connect timeout used when reconnecting after a server-side drop. The delay is 10 s
        // on both branches, and repeatSendCnt 6 makes the timeout give up rather than resend.
        if (!bDisLinkTimer) {
            repeatSendCnt = 6;
            linkTimerHandler = new Handler();
            bDisLinkTimer = true;
            if (phoneModel.contains("vivo Y913")) {
                linkTimerHandler.postDelayed(runnableLink, 10000);
            } else {
                linkTimerHandler.postDelayed(runnableLink, 10000);
            }
            Log.i(TAG, "checkLinkLong");
        }
    }
	
    /**
     * Starts one pending run of runnableLink and cancels any pending disconnect check first. The flag
     * keeps repeated calls from stacking timers. phoneModel must be non-null here.
     */
    private void checkLink() {	
    	if(!bDisLinkTimer)
    	{
	    	// A new connect attempt supersedes any pending disconnect check.
	    	disDisconnectLink();
	    	linkTimerHandler = new Handler();
	    	bDisLinkTimer = true;
	    	// this phone model needs a longer delay before the command is sent
	    	if  (phoneModel.contains("vivo Y913")){
	    		linkTimerHandler.postDelayed(runnableLink, 10000L);
	    	}else{
	    		linkTimerHandler.postDelayed(runnableLink, 1500L);
	    	}
	    	Log.i(TAG,"checkLink");
    	}
    }
    
    private void disLink() {	
    	// Cancels the connect timeout; called on connect and on every disconnect path.
    	if(bDisLinkTimer)
    	{
	    	bDisLinkTimer = false;
	    	if (linkTimerHandler != null) {
	    		linkTimerHandler.removeCallbacks(runnableLink);
	    	}
	    	Log.i(TAG,"disLink");
    	}
    }
    
    private void checkDisconnectLink() {
    	// Arms the 2 s disconnect check once.
    	if(!bDisconnectLinkTimer)
    	{
	    	disconnectLinkTimerHandler = new Handler();
	    	bDisconnectLinkTimer = true;
	    	disconnectLinkTimerHandler.postDelayed(runnableDisconnectLink, 2000L);
	    	Log.i(TAG,"checkDisconnectLink");
    	}
    }
    
    private void disDisconnectLink() {
    	// Cancels the disconnect check when the DISCONNECTED broadcast arrives or a new connect
    	// starts.
    	if(bDisconnectLinkTimer)
    	{
	    	bDisconnectLinkTimer = false;
	    	if (disconnectLinkTimerHandler != null) {
	    		disconnectLinkTimerHandler.removeCallbacks(runnableDisconnectLink);
	    	}
	    	Log.i(TAG,"disDisconnectLink");
    	}
    }
    
    private void sendBleCommand() {
    	// The single gate for commands. If busy it only logs. If connected with a known
    	// characteristic it writes commandBuf at once. If a connection is in progress it waits for
    	// that attempt. Otherwise it stops scanning, clears the characteristic, posts MSG_Connect
    	// and shows the spinner, and the write then happens on ACTION_GATT_SERVICES_DISCOVERED.
    	if(!sendBufEmpty){
			Log.e(TAG,"sendBleCommand sendBufEmpty == false");
    	}else if(sendBufEmpty){
    		sendBufEmpty=false;
			if(mConnected){
				if(gattCharacteristic_char5 != null){
					Log.i(TAG,"sendCommand: writeCharacteristic, gattCharacteristic_char5="+gattCharacteristic_char5);
					gattCharacteristic_char5.setValue(Dimmer.commandBuf);
					mBluetoothLeService.writeCharacteristic(gattCharacteristic_char5);
				}else if(!btnLongPress){
					Log.i(TAG,"sendBleCommand mConnected==true");
				}
			}else{
				// state 1: connection in progress
		    	if (mBluetoothLeService.mConnectionState == BluetoothLeService.STATE_CONNECTING) {
					// sendBufEmpty stays false here, so a later write success, timeout or
					// disconnect must release it.
					Log.e(TAG,"sendBleCommand: mConnectionState == BluetoothLeService.STATE_CONNECTING");
				}else{
					if(mScanning){
						scanLeDevice(false);
					}
					// Dropping the cached characteristic keeps the write branch above from being
					// used until it is set again. Any running scan is stopped before
					// MSG_Connect.
					gattCharacteristic_char5 = null;
					Log.i(TAG,"Dimmer.pairedDeviceAddress: "+Dimmer.pairedDeviceAddress+", Dimmer.pairedDeviceName: "+Dimmer.pairedDeviceName);
					sendMessage(MESSAGE.MSG_Connect);
					showSendingProgressDialog();
				}
			}
    	}
    }
    
    /**
     * The title, the 开/关 captions and the switch 1/2 icons of the dimmer page switchDimmer[index].
     */
    private void ShowDimmerPageState(int index) {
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

    private void SaveCurrPage(int pageno){
    	// commit() writes the page synchronously before returning.
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("currPage", pageno);
        editor.commit();
    }
    
    /**
     * Maps 0, 1 and 2 to PAGE_DIMMER0, PAGE_DIMMER1 and PAGE_DIMMER2. Any other value, negatives
     * included, gives PAGE_DIMMER0.
     */
    private int GetDimmerPage(int value){
    	int page;
    	switch(value){
    		case 0:
    			page = PAGE_DIMMER0;
    			break;
    		case 1:
    			page = PAGE_DIMMER1;
    			break;
    		case 2:
    			page = PAGE_DIMMER2;
    			break;
    		default:
    			page = PAGE_DIMMER0;
    			break;
    	}
    	return page;
    }

    private void AddMainPageSwitch() {      
    	// Creates a button and a label for every switch in group 0, picks the icon from pairing
    	// state and name, and registers the context menu. It is called once from onCreate; the
    	// grid positions come from ArrangeMainPageSwitch.
    	for (int i = 0; i < switchGroup[0].BleSwitch.length; i++) {
	    	switchGroup[0].BleSwitch[i].isBleExist = false;
	    	switchGroup[0].BleSwitch[i].btn = new ToggleButton(this);
    		switchGroup[0].BleSwitch[i].btn.setText("");
	    	switchGroup[0].BleSwitch[i].btn.setTextOn("");
	    	switchGroup[0].BleSwitch[i].btn.setTextOff("");
	    	switchGroup[0].BleSwitch[i].btn.setTextColor(getResources().getColor(R.color.lightgray));
	    	switchGroup[0].BleSwitch[i].btn.setTag(i);
       
	    	switchGroup[0].BleSwitch[i].tv = new TextView(this);
	    	switchGroup[0].BleSwitch[i].tv.setText(switchGroup[0].BleSwitch[i].name);
	    	switchGroup[0].BleSwitch[i].tv.setTextColor(getResources().getColor(R.color.lightgray));
	    	switchGroup[0].BleSwitch[i].tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    	
	    	switchGroup[0].BleSwitch[i].btn.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM);
	    	if(switchGroup[0].BleSwitch[i].bleDeviceName.equalsIgnoreCase("null")){
	    		switchGroup[0].BleSwitch[i].isPaired = false;
	    		switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_unpaired_selector);
	    	}else{
	    		switchGroup[0].BleSwitch[i].isPaired = true;
	    		if(switchGroup[0].BleSwitch[i].bleDeviceName.contains("Aircon")){
	    			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_aircondition_selector);
	    		}else{
	    			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_off_selector);
	    		}
	    	}
	    	registerForContextMenu(switchGroup[0].BleSwitch[i].btn);
	    	
	    	switchGroup[0].BleSwitch[i].btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		@Override
	    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    			Log.i(TAG,"switchGroup[0].BleSwitch["+(int)buttonView.getTag()+"] isChecked:"+isChecked);
	    		}
	    	});
	        
	    	switchGroup[0].BleSwitch[i].btn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			int switchNum = (int)v.getTag();
	    			// Click guards in order: adapter restart, spinner showing, command pending,
	    			// Bluetooth off. Then paired, then reachable, then the device kind decides
	    			// what happens.
	    			if(isRestartBle){
	    				return; 
	    			}
		    		if(isShowSendingProgressDialog()){
		    			Log.e(TAG,"switchGroup[0].BleSwitch["+switchNum+"].btn ignore");
		    			return; 
		    		}
	    			if(!sendBufEmpty){
	    				Log.i(TAG,"sendBufEmpty == false");
	    				return;
	    			}
	    			if(!isBluetoothSettingEnable){
	    				showBluetoothSettingIsCloseAlertDialog();
	    				return;
	    			}
		    		if(switchGroup[0].BleSwitch[switchNum].isPaired){
		    			if(switchGroup[0].BleSwitch[switchNum].isBleExist){	
			    			if(switchGroup[0].BleSwitch[switchNum].bleDeviceName.contains("Dimmer")){		    		
				    			Dimmer.page = PAGE_MAIN;
				    			Dimmer.switchNum=switchNum;
				    			Dimmer.pairedDeviceAddress = switchGroup[0].BleSwitch[switchNum].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchGroup[0].BleSwitch[switchNum].bleDeviceName;
				    			// toggle: message code depends on the current on/off state
				    			if(switchGroup[0].BleSwitch[switchNum].OnOff){
									sendMessage(MESSAGE.MSG_KeyAllOff);
							    }else{
									sendMessage(MESSAGE.MSG_KeyOn);
							    } 
				    		}else if(switchGroup[0].BleSwitch[switchNum].bleDeviceName.contains("Aircon")){
	            				// An Aircon switch opens the overlay instead of sending. The
	            				// overlay's buttons then send with this target.
	            				Dimmer.page = PAGE_MAIN;
				    			Dimmer.switchNum = switchNum;
				    			Dimmer.pairedDeviceAddress = switchGroup[0].BleSwitch[switchNum].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchGroup[0].BleSwitch[switchNum].bleDeviceName;	
				    			aircondition_Switch_num = switchNum;				    			
				    			ArrangeAirconditionScreen();
	            			}
		    			}else{
		    				bleOutRangeDialog.show();
		    			}
		    		}else{
		    			showUnPairAlertDialog();
		    		}
	    			Log.i(TAG,"switchGroup[0].BleSwitch["+(int)v.getTag()+"] Click");
	    		}
	    	});
	    	switchGroup[0].BleSwitch[i].btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override  
	    		public boolean onLongClick(View v) {
					Log.i(TAG,"switchGroup[0].BleSwitch["+(int)v.getTag()+"] Long Click");
	    			// The long click records the target only when no command is pending. Returning
	    			// false lets the context menu open.
	    			if(sendBufEmpty){
		    			settingPage = PAGE_MAIN;
		    			settingSwitch = (int)v.getTag();
	    			}
	    			return false;
	    		}
	    	});
		}		
	}
    
    private void ArrangeMainPageSwitch() {
    	// Lays out the switch grid in the top part of the content area, minus a 300/1557 share for
    	// the bottom row. Example with 1080 × 1557 and 16 px margins: the height becomes 1257, the
    	// cells 338 × 413 before the ratio step, then the width 217 and the left gap 107.
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.MainRelativeLayout);
        
    	Window window = getWindow();
    	Rect outRect1 = new Rect();
    	window.findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect1);
    	int width = outRect1.right - outRect1.left;
    	int height = outRect1.bottom - outRect1.top;
    	int default_margins_top = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
    	int default_margins_left = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
    	height -= height*300/1557;
    	int num1 = 3;
    	int num2 = 3;
    	int BtnWidth = (width-default_margins_left*(num1+1))/num1;
    	int BtnHeight = (height-default_margins_top*1)/num2;
    	// integer ratio of the available button height to width
    	float heightwidthrate = BtnHeight/BtnWidth;
    	if(heightwidthrate>1.0f){
        	BtnHeight = BtnWidth*274/144;
        	default_margins_top = (height-BtnHeight*num2)/(num2+1);
    	}else{
        	BtnWidth = BtnHeight*144/274;
        	default_margins_left = (width-BtnWidth*num1)/(num1+1);    		
    	}
    	// Saved so the air-conditioner overlay uses the same button size.
    	airconditionBtnWidth = BtnWidth;
    	airconditionBtnHeight = BtnHeight;
    	for (int i = 0; i < switchGroup[0].BleSwitch.length; i++) {	    	
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
	        // Column i % 3 and row i / 3. Example: i = 4 is the middle cell.
	        int leftmargin = default_margins_left+(i%num1)*(default_margins_left+BtnWidth);
	        int topmargin = default_margins_top+(i/num1)*(default_margins_top+BtnHeight);
	        lp.leftMargin = leftmargin;
	        lp.topMargin = topmargin;
	    	switchGroup[0].BleSwitch[i].btn.setLayoutParams(lp);
	    	if(bDebug){
	    		debugTextView[i].setLayoutParams(lp);
	    		debugTextView[i].setVisibility(View.VISIBLE);
	    	}
	        if(switchGroup[0].BleSwitch[i].bleDeviceName.equalsIgnoreCase("null")){
	        	switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_unpaired_selector);
	        }else{
	        	if(switchGroup[0].BleSwitch[i].bleDeviceName.contains("Aircon")){
	        		if(switchGroup[0].BleSwitch[i].isBleExist){
	        			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_aircondition_selector);
		    		}else{
		    			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_aircondition_unconnect_selector);
		    		}
	    		}else{
	    			if(switchGroup[0].BleSwitch[i].isBleExist){
		        		if(switchGroup[0].BleSwitch[i].OnOff){
		        			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_on_selector);
			    		}else{
			    			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_off_selector);
			    		}
		    		}else{
		    			switchGroup[0].BleSwitch[i].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
		    		}
	    		}
	        }
	        layout.addView(switchGroup[0].BleSwitch[i].btn);
	        
	        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);	        
	        lp1.leftMargin = leftmargin;
	        // Each label starts 60% of the way down its button.
	        lp1.topMargin = (int) (topmargin+BtnHeight*0.6);
	        switchGroup[0].BleSwitch[i].tv.setLayoutParams(lp1);
	        layout.addView(switchGroup[0].BleSwitch[i].tv);
	        
	    	if(bDebug){
	    		layout.addView(debugTextView[i]);
	    	}
		}
        // The spinner and hint are added with each page and removed by the Remove methods, since a
        // view can only be in one parent at a time.
        layout.addView(submitTextView2);
        layout.addView(sendingProgressBar);
    }
    
    private void RemoveMainPageSwitch() {
    	// Removes everything ArrangeMainPageSwitch added, including the debug labels when they are
    	// on.
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.MainRelativeLayout);
    	for (int i = 0; i < switchGroup[0].BleSwitch.length; i++) {
	        layout.removeView(switchGroup[0].BleSwitch[i].btn);
	        layout.removeView(switchGroup[0].BleSwitch[i].tv);
    	}
    	layout.removeView(sendingProgressBar);
    	layout.removeView(submitTextView2);
    	if(bDebug){
	    	for(int i=0;i<MAIN_PAGE_SWITCH_NUMBER;i++){
	        	layout.removeView(debugTextView[i]);
	    	}
    	}
    }
 
    
    private void RemoveAirconditionScreen() {    	
    	// Closes the overlay; the switch grid beneath stays in place.
    	isAirconditionScreen = false;
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.MainRelativeLayout);
        layout.removeView(airconditionScreenHomeBtn);
        layout.removeView(airconditionScreenTextView);
        layout.removeView(airconditionScreenBtnOn);
        layout.removeView(airconditionScreenBtnOff);
        layout.removeView(airconditionScreenBtnReturn);
    }
 
    
    private void AddAirconditionSrceen() {
    	// Creates the overlay views once. The disabled, half-transparent full-size button is added
    	// first in ArrangeAirconditionScreen and covers the content area behind the overlay.
    	isAirconditionScreen = false;
    	airconditionScreenHomeBtn = new Button(this,null);
    	airconditionScreenHomeBtn.setAlpha(BUTTON_ALPHA_VALUE);
    	airconditionScreenHomeBtn.setEnabled(false);
    	
    	airconditionScreenTextView = new TextView(this,null);
    	airconditionScreenTextView.setBackgroundColor(getResources().getColor(R.color.white));
       
    	airconditionScreenBtnOn = new Button(this,null);
    	airconditionScreenBtnOn.setText("开");
    	airconditionScreenBtnOn.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM);
    	airconditionScreenBtnOn.setBackgroundResource(R.drawable.button_aircondition_keyon);
    	airconditionScreenBtnOn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The flag is set before sending MSG_KeyOn, the same code the main-page toggle sends for
    			// a switch that is off.
    			isAirconditionScreenBtnOnPressed = true;
    			sendMessage(MESSAGE.MSG_KeyOn);
    		}
    	});
    	
    	airconditionScreenBtnOff = new Button(this,null);
    	airconditionScreenBtnOff.setText("关");
    	airconditionScreenBtnOff.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM);
    	airconditionScreenBtnOff.setBackgroundResource(R.drawable.button_aircondition_keyoff);
    	airconditionScreenBtnOff.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			isAirconditionScreenBtnOnPressed = false;
    			// MSG_KeyAllOff matches the code the main-page toggle sends for a switch that is on.
    			sendMessage(MESSAGE.MSG_KeyAllOff);
    		}
    	});
       
    	airconditionScreenBtnReturn = new Button(this,null);
    	airconditionScreenBtnReturn.setText("返回");
    	airconditionScreenBtnReturn.setPadding(0, 0, 0, 0);
    	airconditionScreenBtnReturn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			RemoveAirconditionScreen();
    		}
    	});
    }
    /**
     * Same numbers as the matching PRESS_* values, for example 8 is PRESS_btnOn and 6 is
     * PRESS_btnOff, so both names test the same state.
     */
    private final static int currentPressButton_null = 0;
    private final static int currentPressButton_dimmerUp = 1;
    private final static int currentPressButton_dimmerDown = 2;
    private final static int currentPressButton_dimmerWhite = 3;
    private final static int currentPressButton_dimmerYellow = 4;
    private final static int currentPressButton_on = 8;
    private final static int currentPressButton_off = 6;
    private final static int currentPressButton_Switch1 = 9;
    private final static int currentPressButton_Switch2 = 10;

    private void AddDimmerSwitch() {
        //////////////////////////////up change brightness up///////////////////
        Log.i(TAG, "Create btnDimmerUp");
        // The four dimmer buttons share one pattern: a click sends once, a long click enters
        // repeat mode and sends, each long-touch callback resends while in repeat mode, and the
        // click on release leaves repeat mode.
        btnDimmerUp = new LongTouchBtn(this, null);
        btnDimmerUp.setBackgroundResource(R.layout.button_dimmer_up_selector);
        btnDimmerUp.setText("");
        btnDimmerUp.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerUp))
                {Log.e(TAG, "ignore btnDimmerUp"); return;}
                // Because the long-click listener returns false, a click still arrives when the
                // finger lifts. Here it ends repeat mode and releases the send flag without
                // sending again.
                if(btnLongPress){
                    Log.i(TAG, "buttonDimmerUp press btnLongPress = true");
                    btnLongPress = false;
                    num = 0;
                    sendBufEmpty = true;
                }
                else{
                    Log.i(TAG, "buttonDimmerUp press btnLongPress = false");
                    currentPressButton = currentPressButton_dimmerUp;
                    btnDimmerUpProcess();
                }

            }
        });

        btnDimmerUp.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerUp))
                {Log.e(TAG, "ignore btnDimmerUp 自定义按钮处理长按一次相应"); return false;}
                // The first long click starts repeat mode; later long clicks only log.
                if (btnLongPress == false) {
                    Log.i(TAG, "btnDimmerUp 自定义按钮处理长按一次相应,btnLongPress = false;");
                    btnLongPress = true;
                    currentPressButton = currentPressButton_dimmerUp;
                    btnDimmerUpProcess();
                }
                else{
                    Log.i(TAG, "btnDimmerUp 自定义按钮处理长按一次相应,btnLongPress = true;");
                }
                return false;
            }
        });

        btnDimmerUp.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            public void onLongTouch() {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerUp))
                {Log.e(TAG, "ignore btnDimmerUp 正在长按"); return;}
                // Only resends while repeat mode is on, so long touches that come before or
                // without a long click send nothing.
                num = num + 1;
                if(btnLongPress){
                    Log.i(TAG, "btnDimmerUp 正在长按: ,btnLongPress = true;" + num);
                    currentPressButton = currentPressButton_dimmerUp;
                    btnDimmerUpProcess();
                }
                else{
                    Log.i(TAG, "btnDimmerUp 正在长按: ,btnLongPress = false;" + num);
                }
            }
        }, LONG_PRESS_TIMING);



        //////////////////////////////down change brightness down///////////////////
        Log.i(TAG, "Create btnDimmerDown");
        btnDimmerDown = new LongTouchBtn(this, null);
        btnDimmerDown.setBackgroundResource(R.layout.button_dimmer_down_selector);
        btnDimmerDown.setTextColor(getResources().getColor(R.color.blue));
        btnDimmerDown.setText("夜灯");
        // Same click, long-click and long-touch pattern as btnDimmerUp, sending MSG_KeyDimmerDown.
        btnDimmerDown.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerDown))
                {Log.e(TAG, "ignore btnDimmerDown"); return;}
                if(btnLongPress){
                    Log.i(TAG, "btnDimmerDown press btnLongPress = true");
                    btnLongPress = false;
                    num = 0;
                    sendBufEmpty = true;
                }
                else {
                    Log.i(TAG, "btnDimmerDown press btnLongPress = false");
                    currentPressButton = currentPressButton_dimmerDown;
                    btnDimmerDownProcess();
                }
            }
        });
        btnDimmerDown.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerDown))
                {Log.e(TAG, "ignore btnDimmerDown 自定义按钮处理长按一次相应"); return false;}
                if (btnLongPress == false) {
                    Log.i(TAG,"btnDimmerDown 自定义按钮处理长按一次相应,btnLongPress = false");
                    btnLongPress = true;
                    currentPressButton = currentPressButton_dimmerDown;
                    btnDimmerDownProcess();
                }
                else{
                    Log.i(TAG, "btnDimmerDown 自定义按钮处理长按一次相应,btnLongPress = true");
                }
                return false;
            }
        });
        btnDimmerDown.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            public void onLongTouch() {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerDown))
                {Log.e(TAG, "ignore btnDimmerDown 自定义按钮处理长按一次相应"); return;}
                num = num + 1;
                if(btnLongPress){
                    Log.i(TAG,"btnDimmerDown 正在长按: ,btnLongPress = true" + num);
                    currentPressButton = currentPressButton_dimmerDown;
                    btnDimmerDownProcess();
                }
                else{
                    Log.i(TAG,"btnDimmerDown 正在长按: ,btnLongPress = false" + num);
                }

            }
        }, LONG_PRESS_TIMING);



        //////////////////////////////down change white temp///////////////////
        Log.i(TAG, "Create btnWhiteDimmer");
        btnWhiteDimmer = new LongTouchBtn(this, null);
        btnWhiteDimmer.setBackgroundResource(R.layout.button_white_dimmer_selector);
        btnWhiteDimmer.setText("");
        // Same pattern, sending MSG_KeyWhiteDimmer.
        btnWhiteDimmer.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerWhite))
                {Log.e(TAG, "ignore btnWhiteDimmer"); return;}
                if(btnLongPress){
                    Log.i(TAG, "btnWhiteDimmer press btnLongPress = true");
                    btnLongPress = false;
                    num = 0;
                    sendBufEmpty = true;
                }
                else{
                    Log.i(TAG, "btnWhiteDimmer press btnLongPress = false");
                    currentPressButton = currentPressButton_dimmerWhite;
                    btnWhiteDimmerProcess();
                }
            }
        });
        btnWhiteDimmer.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerWhite))
                {Log.e(TAG, "ignore btnWhiteDimmer 自定义按钮处理长按一次相应"); return false;}
                if (btnLongPress == false) {
                    Log.i(TAG,"btnWhiteDimmer 自定义按钮处理长按一次相应,btnLongPress = false;");
                    btnLongPress = true;
                    currentPressButton = currentPressButton_dimmerWhite;
                    btnWhiteDimmerProcess();
                }
                else{
                    Log.i(TAG, "btnWhiteDimmer 自定义按钮处理长按一次相应,btnLongPress = true;");
                }
                return false;
            }
        });

        btnWhiteDimmer.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            public void onLongTouch() {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerWhite))
                {Log.e(TAG, "ignore btnWhiteDimmer 正在长按"); return;}
                num = num + 1;
                if(btnLongPress){
                    Log.i(TAG,"btnWhiteDimmer 正在长按: ,btnLongPress = true;" + num);
                    currentPressButton = currentPressButton_dimmerWhite;
                    btnWhiteDimmerProcess();
                }
                else{
                    Log.i(TAG,"btnWhiteDimmer 正在长按: ,btnLongPress = false;" + num);
                }
            }
        }, LONG_PRESS_TIMING);


        //////////////////////////////up change yellow temp///////////////////
        Log.i(TAG, "Create btnYellowDimmer");
        btnYellowDimmer = new LongTouchBtn(this, null);
        btnYellowDimmer.setBackgroundResource(R.layout.button_yellow_dimmer_selector);
        btnYellowDimmer.setText("");
        // Same pattern, sending MSG_KeyYellowDimmer.
        btnYellowDimmer.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerYellow))
                {Log.e(TAG, "ignore btnYellowDimmer"); return;}
                if(btnLongPress){
                    Log.i(TAG, "btnYellowDimmer press btnLongPress = true");
                    btnLongPress = false;
                    num = 0;
                    sendBufEmpty = true;
                }
                else{
                    Log.i(TAG, "btnYellowDimmer press btnLongPress = false");
                    currentPressButton = currentPressButton_dimmerYellow;
                    btnYellowDimmerProcess();
                }
            }
        });
        btnYellowDimmer.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerYellow))
                {Log.e(TAG, "ignore btnYellowDimmer 自定义按钮处理长按一次相应"); return false;}
                if (btnLongPress == false) {
                    Log.i(TAG,"btnYellowDimmer 自定义按钮处理长按一次相应,btnLongPress = false;");
                    btnLongPress = true;
                    currentPressButton = currentPressButton_dimmerYellow;
                    btnYellowDimmerProcess();
                }
                else{
                    Log.i(TAG, "btnYellowDimmer 自定义按钮处理长按一次相应,btnLongPress = true;");
                }
                return false;
            }
        });

        btnYellowDimmer.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            public void onLongTouch() {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerYellow))
                {Log.e(TAG, "ignore btnYellowDimmer 自定义按钮处理长按一次相应"); return;}
                num = num + 1;
                if(btnLongPress){
                    Log.i(TAG,"btnYellowDimmer 正在长按: ,btnLongPress = true;" + num);
                    currentPressButton = currentPressButton_dimmerYellow;
                    btnYellowDimmerProcess();
                }
                else{
                    Log.i(TAG,"btnYellowDimmer 正在长按: ,btnLongPress = false;" + num);
                }
            }
        }, LONG_PRESS_TIMING);


        //////////////////////////////ON OFF NIGHT ONOFF///////////////////
        btnOn = new Button(this);
        btnOn.setBackgroundResource(R.layout.button_on_selector);
        btnOn.setText("");
        btnOn.setTextColor(Color.BLUE);
        // Sends MSG_KeyOn to the current page's dimmer after the restart, press and Bluetooth
        // guards. On the main page no case matches and nothing is sent.
        btnOn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRestartBle){
                    return;
                }
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_on))
                {Log.e(TAG, "ignore btnOn"); return;}
                if (isBluetoothSettingEnable == false) {
                    showBluetoothSettingIsCloseAlertDialog();
                    return;
                }

                switch (currPage){
                    case PAGE_DIMMER0:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false) showUnPairAlertDialog();
                            return;
                        }

                        if(switchDimmer[0].isBleExist == true) {
                             //发送指令
                            Dimmer.page = PAGE_DIMMER0;
                            Dimmer.switchNum = 0;
                            Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                            currentPressButton = currentPressButton_on;
                            sendMessage(MESSAGE.MSG_KeyOn);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case PAGE_DIMMER1:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false) showUnPairAlertDialog();
                            return;
                        }  if(switchDimmer[1].isBleExist == true) {
                             //发送指令
                            Dimmer.page = PAGE_DIMMER1;
                            Dimmer.switchNum = 1;
                            Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                            currentPressButton = currentPressButton_on;
                            sendMessage(MESSAGE.MSG_KeyOn);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case PAGE_DIMMER2:
                        if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false) showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER2;
                            Dimmer.switchNum = 2;
                            Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                            currentPressButton = currentPressButton_on;
                            sendMessage(MESSAGE.MSG_KeyOn);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    default:

                        break;
                }
            }
        });
        btnOn.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Log.i(TAG,"buttonAllOn long press");
                // Returning true consumes the long press, so no click follows it and no context
                // menu opens.
                return true;
            }
        });

        //关灯
        btnOff = new Button(this);
        btnOff.setBackgroundResource(R.layout.button_off_selector);
        btnOff.setText("");
        btnOff.setTextColor(Color.BLUE);
        btnOff.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isRestartBle){
                    return;
                }
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_off))
                {Log.e(TAG, "ignore btnOff"); return;}
                // A pending command blocks the off button; the next press after release is
                // accepted.
                if(sendBufEmpty == false){
                    Log.i(TAG,"sendBufEmpty == false");
                    return;
                }
                if (isBluetoothSettingEnable == false) {
                    showBluetoothSettingIsCloseAlertDialog();
                    return;
                }

                switch (currPage){
                    case PAGE_DIMMER0:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[0].isBleExist == true) {

                            // Both branches send MSG_KeyAllOff with the same target.
                            if (switchDimmer[0].NightLightOnOff || switchDimmer[0].OnOff) {
                                //发送指令
                                Dimmer.page = PAGE_DIMMER0;
                                Dimmer.switchNum = 0;
                                Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(MESSAGE.MSG_KeyAllOff);
                            }
                            else {
                                //发送指令
                                Dimmer.page = PAGE_DIMMER0;
                                Dimmer.switchNum = 0;
                                Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(MESSAGE.MSG_KeyAllOff);
                            }
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case PAGE_DIMMER1:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[1].isBleExist == true) {

                            if ((switchDimmer[1].NightLightOnOff)||(switchDimmer[1].OnOff)) {
                                //发送指令
                                Dimmer.page = PAGE_DIMMER1;
                                Dimmer.switchNum = 1;
                                Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(MESSAGE.MSG_KeyAllOff);

                            }
                            else {
                                //发送指令
                                Dimmer.page = PAGE_DIMMER1;
                                Dimmer.switchNum = 1;
                                Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(MESSAGE.MSG_KeyAllOff);
                            }
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case PAGE_DIMMER2: if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {

                            if ((switchDimmer[2].NightLightOnOff)||(switchDimmer[2].OnOff)) {
                                //发送指令
                                Dimmer.page = PAGE_DIMMER2;
                                Dimmer.switchNum = 2;
                                Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(MESSAGE.MSG_KeyAllOff);

                            }
                            else {
                                //发送指令
                                Dimmer.page = PAGE_DIMMER2;
                                Dimmer.switchNum = 2;
                                Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(MESSAGE.MSG_KeyAllOff);
                            }
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    default:

                        break;
                }
            }
        });

        //////////////////////////////Switch///////////////////
        btnSwitch1 = new Button(this);
        // Starts with the on icon until ArrangeDimmerSwitch or an advertisement repaints it from
        // switchDimmer state.
        btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
        btnSwitch1.setText("");
        btnSwitch1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"buttonSwitch1 press");
                if(isRestartBle){
                    return;
                }
                // Sends MSG_KeySwitch1 to the current page's dimmer after the same guards as
                // btnOff.
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_Switch1))
                {Log.e(TAG, "ignore btnSwitch1"); return;}
                if(sendBufEmpty == false){
                    Log.i(TAG,"sendBufEmpty == false");
                    return;
                }
                if (isBluetoothSettingEnable == false) {
                    showBluetoothSettingIsCloseAlertDialog();
                    return;
                }

                switch (currPage){
                    case PAGE_DIMMER0:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[0].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER0;
                            Dimmer.switchNum = 0;
                            Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                            currentPressButton = currentPressButton_Switch1;
                            sendMessage(MESSAGE.MSG_KeySwitch1);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case PAGE_DIMMER1:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[1].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER1;
                            Dimmer.switchNum = 1;
                            Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                            currentPressButton = currentPressButton_Switch1;
                            sendMessage(MESSAGE.MSG_KeySwitch1);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case PAGE_DIMMER2:
                        if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER2;
                            Dimmer.switchNum = 2;
                            Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                            currentPressButton = currentPressButton_Switch1;
                            sendMessage(MESSAGE.MSG_KeySwitch1);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    default:

                        break;
                }
            }
        });

        btnSwitch2 = new Button(this);
        btnSwitch2.setBackgroundResource(R.layout.button_switch2_on_selector);
        btnSwitch2.setText("");
        btnSwitch2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"buttonSwitch2 press");
                // Same as btnSwitch1 but sends MSG_KeySwitch2, and it checks the held button
                // before the restart flag.
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_Switch2))
                {Log.e(TAG, "ignore btnSwitch2"); return;}
                if(isRestartBle){
                    return;
                }
                if(sendBufEmpty == false){
                    Log.i(TAG,"sendBufEmpty == false");
                    return;
                }
                if (isBluetoothSettingEnable == false) {
                    showBluetoothSettingIsCloseAlertDialog();
                    return;
                }

                switch (currPage){
                    case PAGE_DIMMER0:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[0].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER0;
                            Dimmer.switchNum = 0;
                            Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                            currentPressButton = currentPressButton_Switch2;
                            sendMessage(MESSAGE.MSG_KeySwitch2);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case PAGE_DIMMER1:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[1].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER1;
                            Dimmer.switchNum = 1;
                            Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;

                            currentPressButton = currentPressButton_Switch2;
                            sendMessage(MESSAGE.MSG_KeySwitch2);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case PAGE_DIMMER2:
                        if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {
                            //发送指令
                            Dimmer.page = PAGE_DIMMER2;
                            Dimmer.switchNum = 2;
                            Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                            currentPressButton = currentPressButton_Switch2;
                            sendMessage(MESSAGE.MSG_KeySwitch2);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    default:

                        break;
                }
            }
        });

    }

	/**
	 * Sends MSG_KeyYellowDimmer for the switch on the current page. All four dimmer handlers share one guard
	 * order. A BLE restart in progress ignores the press silently. A disabled Bluetooth setting
	 * shows a dialog. A null service does nothing.
	 */
	private void btnYellowDimmerProcess() {
		if(!isRestartBle)
		{
		if(isBluetoothSettingEnable)
		{
    		if(mBluetoothLeService != null)
    		{
    			// On the main page currPage matches no case, so nothing is sent.
    			switch(currPage)
    			{
    				case PAGE_DIMMER0:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = PAGE_DIMMER0;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(MESSAGE.MSG_KeyYellowDimmer);
			        	}	   				
	    				else if(!btnLongPress)
	    				{
	                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
	    				}
	    				
	    			}    			
					else if(!btnLongPress)
					{
						//提示设备未配对
						showUnPairAlertDialog();
					}				
					break;
					case PAGE_DIMMER1:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER1;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyYellowDimmer);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
					case PAGE_DIMMER2:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER2;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyYellowDimmer);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
    			}
    		}
		}
		else
		{
			showBluetoothSettingIsCloseAlertDialog();
		}
		}
	}
	
	/**
	 * The same flow as btnYellowDimmerProcess, but it sends MSG_KeyWhiteDimmer.
	 */
	private void btnWhiteDimmerProcess() {
		if(!isRestartBle)
		{
		if(isBluetoothSettingEnable)
		{
    		if(mBluetoothLeService != null)
    		{
    			// On the main page currPage matches no case, so nothing is sent.
    			switch(currPage)
    			{
    				case PAGE_DIMMER0:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = PAGE_DIMMER0;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(MESSAGE.MSG_KeyWhiteDimmer);
			        	}	   				
	    				else if(!btnLongPress)
	    				{
	                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
	    				}
	    				
	    			}    			
					else if(!btnLongPress)
					{
						//提示设备未配对
						showUnPairAlertDialog();
					}				
					break;
					case PAGE_DIMMER1:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER1;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyWhiteDimmer);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
					case PAGE_DIMMER2:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER2;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyWhiteDimmer);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
    			}
    		}
		}
		else
		{
			showBluetoothSettingIsCloseAlertDialog();
		}
		}
	}
	
	/**
	 * The same flow as btnYellowDimmerProcess, but it sends MSG_KeyDimmerUp. Unlike the others, it logs
	 * an error when the service is null.
	 */
	private void btnDimmerUpProcess() {
		if(!isRestartBle)
		{
		if(isBluetoothSettingEnable)
		{
    		if(mBluetoothLeService == null)
    		{
    			Log.e(TAG, "btnDimmerUpProcess: mBluetoothLeService == null");
    		}
    		else
    		{
    			// On the main page currPage matches no case, so nothing is sent.
    			switch(currPage)
    			{
    				case PAGE_DIMMER0:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = PAGE_DIMMER0;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(MESSAGE.MSG_KeyDimmerUp);
			        	}	   				
	    				else if(!btnLongPress)
	    				{
	                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
	    				}
	    				
	    			}    			
					else if(!btnLongPress)
					{
						//提示设备未配对
						showUnPairAlertDialog();
					}				
					break;
					case PAGE_DIMMER1:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER1;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyDimmerUp);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
					case PAGE_DIMMER2:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER2;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyDimmerUp);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
    			}
    		}
		}
		else
		{
			showBluetoothSettingIsCloseAlertDialog();
		}
		}
	}
	
	/**
	 * The same flow as btnYellowDimmerProcess, but it sends MSG_KeyDimmerDown.
	 */
	private void btnDimmerDownProcess() {
		if(!isRestartBle)
		{
		if(isBluetoothSettingEnable)
		{
    		if(mBluetoothLeService != null)
    		{
    			// On the main page currPage matches no case, so nothing is sent.
    			switch(currPage)
    			{
    				case PAGE_DIMMER0:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = PAGE_DIMMER0;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(MESSAGE.MSG_KeyDimmerDown);
			        	}	   				
	    				else if(!btnLongPress)
	    				{
	                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
	    				}
	    				
	    			}    			
					else if(!btnLongPress)
					{
						//提示设备未配对
						showUnPairAlertDialog();
					}				
					break;
					case PAGE_DIMMER1:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER1;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyDimmerDown);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
					case PAGE_DIMMER2:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = PAGE_DIMMER2;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(MESSAGE.MSG_KeyDimmerDown);
				        	}	   				
		    				else if(!btnLongPress)
		    				{
		                    	bleOutRangeDialog.show();//提示请将手机靠近蓝牙
		    				}
		    				
		    			}    			
						else if(!btnLongPress)
						{
							//提示设备未配对
							showUnPairAlertDialog();
						}				
						break;
    			}
    		}
		}
		else
		{
			showBluetoothSettingIsCloseAlertDialog();
		}
		}
	}

	private void ArrangeAirconditionScreen() {
		// Shows the overlay for the air-conditioner switch: a panel 2/3 wide and half high,
		// centred, with on and off buttons inside its left and right edges and a return strip near
		// its bottom. Example: content 1080 × 1800 gives a 720 × 900 panel at 180, 450.
		RelativeLayout.LayoutParams params;
		
		isAirconditionScreen = true;
		
	    final RelativeLayout vg = (RelativeLayout) findViewById(R.id.MainRelativeLayout);

	    //获取屏幕尺寸
	    Window window = this.getWindow();  
	    Rect outRect = new Rect();  
	    window.findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect);
	    int width = outRect.right - outRect.left;
	    int height = outRect.bottom - outRect.top;
	    
	    int horz = (int) this.getResources().getDimension(R.dimen.activity_horizontal_margin);
	    
		// The spinner is taken out first and added back last so it draws above the overlay.
		vg.removeView(sendingProgressBar);
	    
		params = new RelativeLayout.LayoutParams(width, height);
    
		params.leftMargin = 0;
		params.topMargin = 0;
		
		airconditionScreenHomeBtn.setLayoutParams(params);
		vg.addView(airconditionScreenHomeBtn);

		params = new RelativeLayout.LayoutParams(width * 2 / 3, height / 2);
      
		params.leftMargin = width / 6;
		params.topMargin = height / 4;
		
		airconditionScreenTextView.setLayoutParams(params);
		airconditionScreenTextView.setText(switchGroup[0].BleSwitch[aircondition_Switch_num].name + " 控制中...");
		airconditionScreenTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		airconditionScreenTextView.setTextSize(18);
		vg.addView(airconditionScreenTextView);

		params = new RelativeLayout.LayoutParams(airconditionBtnWidth, airconditionBtnHeight);
        
		params.leftMargin = width / 6 + horz;
		params.topMargin = height / 2 - airconditionBtnHeight / 2;
		
		airconditionScreenBtnOn.setLayoutParams(params);
		vg.addView(airconditionScreenBtnOn);

		params = new RelativeLayout.LayoutParams(airconditionBtnWidth, airconditionBtnHeight);

		// Mirrors the on button: the off button's right edge sits the same distance inside the
		// panel's right edge.
		params.leftMargin = width - width / 6 - horz - airconditionBtnWidth;
		params.topMargin = height / 2 - airconditionBtnHeight / 2;
		
		airconditionScreenBtnOff.setLayoutParams(params);
		vg.addView(airconditionScreenBtnOff);

		params = new RelativeLayout.LayoutParams(width - horz * 2 - width / 3, airconditionBtnHeight / 3);

		params.leftMargin = width / 6 + horz;
		// The return strip sits 10 px above a point one third of a button height up from the
		// panel's bottom.
		params.topMargin = height - height / 4 - airconditionBtnHeight / 3 - 10;
		
		airconditionScreenBtnReturn.setLayoutParams(params);
		vg.addView(airconditionScreenBtnReturn);
		
		vg.addView(sendingProgressBar);
	}

	private void ArrangeDimmerSwitch() {
		//切换回调光开关页面
		RelativeLayout.LayoutParams params;
		
	    final RelativeLayout vg = (RelativeLayout) findViewById(R.id.MainRelativeLayout);

	    //获取屏幕尺寸
	    Window window = this.getWindow();  
	    Rect outRect = new Rect();  
	    window.findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect);
	    int width = outRect.right - outRect.left;
	    int height = outRect.bottom - outRect.top;
	    
	    int vert = (int) this.getResources().getDimension(R.dimen.activity_vertical_margin);
	    int horz = (int) this.getResources().getDimension(R.dimen.activity_horizontal_margin);
	    	    
	    //按比例缩减可用高度
	    height -= (height * 350 / 1557);
	    
	    //计算最大尺寸
	    int BtnWidth = (width - 3 * horz) / 2;
	    int BtnHeight = (height - vert) / 4;
	    
	    //根据按键长宽比分情况确定最大尺寸和对应位置
	    if(BtnHeight / (float) BtnWidth > 280 / 217f)
	    {
	    	// The buttons are kept at a 217:280 width-to-height ratio. When the space is narrower
	    	// than that, width is kept and height follows. The spare height is then split into five
	    	// equal gaps around the four rows.
	    	BtnHeight = BtnWidth * 280 / 217;
	    	vert = (height - 4 * BtnHeight) / 5;
	    }
	    else
	    {
	    	BtnWidth = BtnHeight * 217 / 280;
	    	horz = (width - 2 * BtnWidth) / 3;
	    }
	    
	    params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
		        
		// Left column at 2/3 of the horizontal gap. The right column is the left gap doubled plus
		// one gap and one button.
		params.leftMargin = horz * 2 / 3;
		params.topMargin = vert + 0 * (vert + BtnHeight);
		
		btnDimmerDown.setLayoutParams(params);
        vg.addView(btnDimmerDown);

		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);

	    params.leftMargin = horz * 2 * 2 / 3 + (horz + BtnWidth) * 1;
	    
		params.topMargin = vert + 0 * (vert + BtnHeight);
		
		btnDimmerUp.setLayoutParams(params);
        vg.addView(btnDimmerUp);
        
		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);

		params.leftMargin = horz * 2 / 3;
		params.topMargin = vert + 1 * (vert + BtnHeight);
		
		btnWhiteDimmer.setLayoutParams(params);
        vg.addView(btnWhiteDimmer);

		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
	
		params.leftMargin = horz * 2 * 2 / 3 + (horz + BtnWidth) * 1;
		params.topMargin = vert + 1 * (vert + BtnHeight);
		
		btnYellowDimmer.setLayoutParams(params);
        vg.addView(btnYellowDimmer);
	
		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
		
		params.leftMargin = horz * 2 / 3;
		params.topMargin = vert + 2 * (vert + BtnHeight);
		
		btnSwitch1.setLayoutParams(params);
        vg.addView(btnSwitch1);
        
		
		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
	
		params.leftMargin = horz * 2 * 2 / 3 + (horz + BtnWidth) * 1;
		params.topMargin = vert + 2 * (vert + BtnHeight);
		
		btnSwitch2.setLayoutParams(params);
        vg.addView(btnSwitch2);

		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);

		params.leftMargin = horz * 2 / 3;
		// The title fills the space between the two bottom buttons. Example: 710 - 137 - 230 gives
		// 343 px.
		int dimmerTitleWidth = params.leftMargin;
		int dimmerTitleLeftMargin = params.leftMargin + BtnWidth;
		params.topMargin = vert + 3 * (vert + BtnHeight);
		int dimmerTitleTopMargin = params.topMargin;
		
		btnOn.setLayoutParams(params);
        vg.addView(btnOn);

		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
	
		params.leftMargin = horz * 2 * 2 / 3 + (horz + BtnWidth) * 1;
		dimmerTitleWidth = params.leftMargin - dimmerTitleWidth - BtnWidth;
		params.topMargin = vert + 3 * (vert + BtnHeight);
		
		btnOff.setLayoutParams(params);
        vg.addView(btnOff);
        
		//TextView显示当前开关组类型
		params = new RelativeLayout.LayoutParams(dimmerTitleWidth, BtnHeight / 3);
		
		params.leftMargin = dimmerTitleLeftMargin;
		params.topMargin = dimmerTitleTopMargin;
		
		dimmerTitleTextView1.setLayoutParams(params);
		dimmerTitleTextView1.setTextSize(23);
		vg.addView(dimmerTitleTextView1);

		params = new RelativeLayout.LayoutParams(dimmerTitleWidth, BtnHeight / 3);
		
		params.leftMargin = dimmerTitleLeftMargin;
		params.topMargin = dimmerTitleTopMargin + BtnHeight / 3;
		
		dimmerTitleTextView2.setLayoutParams(params);
		dimmerTitleTextView2.setTextSize(15);
		vg.addView(dimmerTitleTextView2);
	    
	    // Paints the switch icons and captions for the shown dimmer; ShowDimmerPageState does the
	    // same after a page change.
	    switch(currPage)
	    {
		    case PAGE_DIMMER0:
		    	if(switchDimmer[0].Switch1OnOff)
		    	{
		    		btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
		    	}
		    	else
		    	{
		    		btnSwitch1.setBackgroundResource(R.layout.button_switch1_off_selector);
		    	}
		        if(switchDimmer[0].Switch2OnOff)
		        {
		        	btnSwitch2.setBackgroundResource(R.layout.button_switch2_on_selector);
		        }
		        else
		        {
		        	btnSwitch2.setBackgroundResource(R.layout.button_switch2_off_selector);
		        }
				dimmerTitleTextView1.setText(switchDimmer[0].name);
				btnOn.setText(switchDimmer[0].name + "开");
				btnOff.setText(switchDimmer[0].name + "关");
		    	break;
		    case PAGE_DIMMER1:
	    		if(switchDimmer[1].Switch1OnOff)
		    	{
		    		btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
		    	}
		    	else
		    	{
		    		btnSwitch1.setBackgroundResource(R.layout.button_switch1_off_selector);
		    	}
		        if(switchDimmer[1].Switch2OnOff)
		        {
		        	btnSwitch2.setBackgroundResource(R.layout.button_switch2_on_selector);
		        }
		        else
		        {
		        	btnSwitch2.setBackgroundResource(R.layout.button_switch2_off_selector);
		        }
				dimmerTitleTextView1.setText(switchDimmer[1].name);
				btnOn.setText(switchDimmer[1].name + "开");
				btnOff.setText(switchDimmer[1].name + "关");
		    	break;
		    case PAGE_DIMMER2:
	    		if(switchDimmer[2].Switch1OnOff)
		    	{
		    		btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
		    	}
		    	else
		    	{
		    		btnSwitch1.setBackgroundResource(R.layout.button_switch1_off_selector);
		    	}
		        if(switchDimmer[2].Switch2OnOff)
		        {
		        	btnSwitch2.setBackgroundResource(R.layout.button_switch2_on_selector);
		        }
		        else
		        {
		        	btnSwitch2.setBackgroundResource(R.layout.button_switch2_off_selector);
		        }
				dimmerTitleTextView1.setText(switchDimmer[2].name);
				btnOn.setText(switchDimmer[2].name + "开");
				btnOff.setText(switchDimmer[2].name + "关");
		    	break;
		}
		
		// The spinner is added last so it draws over the grid.
		vg.addView(sendingProgressBar);
		
		//调试文本
		if(bDebug)
		{
			// Main-page debug labels are hidden while a dimmer page shows.
			for(int i = 0; i < MAIN_PAGE_SWITCH_NUMBER; i++)
			{
				debugTextView[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	private void RemoveDimmerSwitch() {
	    // Removes every view ArrangeDimmerSwitch added.
	    final RelativeLayout vg = (RelativeLayout) findViewById(R.id.MainRelativeLayout);

	    vg.removeView(dimmerTitleTextView1);
	    vg.removeView(dimmerTitleTextView2);
        vg.removeView(btnDimmerDown);
        vg.removeView(btnDimmerUp);
        vg.removeView(btnWhiteDimmer);
        vg.removeView(btnYellowDimmer);
        vg.removeView(btnSwitch1);
        vg.removeView(btnSwitch2);
        vg.removeView(btnOn);
        vg.removeView(btnOff);
        
		vg.removeView(sendingProgressBar);
	}

    /**
     * What-codes for mHandler. Codes 1 to 15 drive scanning, connecting and UI steps, and 128 and
     * up select dimmer commands. Only codes with a case in handleMessage do anything.
     */
    public class MESSAGE {
        final public static int     MSG_Connect  = 1;       //连接
        final public static int     MSG_StartScan  = 2;     //开始扫描
        final public static int     MSG_StopScan  = 3;      //停止扫描
        final public static int     MSG_DisConnect = 4;     //断开连接
        final public static int     MSG_PlaceholderFragment_OnCreate = 5; //PlaceholderFragment初始化完成

        final public static int     MSG_BLE_EXIST = 6;      //模块存在
        final public static int     MSG_BLE_NOT_EXIST = 7;  //模块不存在
        final public static int 	MSG_Timer = 8; 			//定时器

        final public static int 	MSG_RENAME = 9; 		//重命名设备
        final public static int 	MSG_SwitchToSettingPage = 10; 		//切换到设置页面

        final public static int MSG_UpdateSwitchStatus = 11;	//更新开关显示状态
        final public static int	MSG_AllOff = 12; //关闭所有
        final public static int MSG_VersionUpdate = 13; //版本更新

        final public static int	MSG_Exit = 14; //退出
        final public static int MSG_UNPAIR = 15; //UNPAIR

        final public static int     MSG_KeySetting = 128;
        final public static int     MSG_KeyDimmerUp = 129;
        final public static int     MSG_KeyDimmerDown = 130;
        final public static int     MSG_KeyWhiteDimmer = 131;
        final public static int     MSG_KeyYellowDimmer = 132;
        final public static int     MSG_KeyAllWhite = 133;
        final public static int     MSG_KeyAllYellow = 134;
        final public static int     MSG_KeyOn = 135;
        final public static int     MSG_KeyOff = 136;
        final public static int     MSG_KeyNightLight = 137;
        final public static int     MSG_KeySwitch1 = 138;
        final public static int     MSG_KeySwitch2 = 139;
        final public static int     MSG_KeyChangeLight = 140;
        final public static int     MSG_KeySetWhitePwm = 141;
        final public static int     MSG_KeySetYellowPwm = 142;
        final public static int     MSG_KeyAllLight = 143;
        final public static int     MSG_KeyAllOff = 144;
        final public static int     MSG_KeySwitch1On = 145;
        final public static int     MSG_KeySwitch1Off = 146;
        final public static int     MSG_KeySwitch2On = 147;
        final public static int     MSG_KeySwitch2Off = 148;

        final public static int     MSG_BindService = 149;   //绑定BLE服务
    }

    /**
     * Wraps SwitchDataBase.db, which has tables for groups, main switches and dimmers. The
     * constructor opens it. The Get methods create missing tables, seed defaults when empty, then
     * read rows back. The update methods reopen, write by ID and close. An empty slot is stored as
     * the text "null".
     */
    public class SwitchDatabaseClass{
        private final String TAG = SwitchDatabaseClass.class.getSimpleName();

        private final String dbSwitchTableName = "SWITCH_TABLE";
        private final String dbSwitchGroupTableName = "SWITCH_GROUP_TABLE";
        private final String dbSwitchDimmerTableName = "SWITCH_DIMMER_TABLE";
        private final String dbFileName = "SwitchDataBase.db";

        private SQLiteDatabase DataBase;

        public SwitchDatabaseClass(){
            super();
            open();
        }

        public SwitchClass[] GetSwitch(int gID){
            // Rows are read into a fixed array of 10, so a group can hold at most ten rows. The
            // result is trimmed to the rows actually read.
            SwitchClass table[] = new SwitchClass[10];
            int i,len = 0;
            Cursor m_cursor;

            //创建开关数据表
            String sql = "create table if not exists " + dbSwitchTableName + "(" +
                    "ID" + " integer primary key autoincrement " + "," +
                    "groupId" + " integer" + "," +
                    "bleDeviceAddress" + " varchar" + "," +
                    "bleDeviceName" + " varchar" + "," +
                    "name" + " varchar" + ")";
            DataBase.execSQL(sql);

            //查询开关数据表
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_TABLE WHERE groupId = ?", new String[]{Integer.toString(gID)});
            // With no rows for this group, nine empty slots are seeded with numbered labels before
            // reading.
            if(m_cursor.moveToFirst()){
                Log.i(TAG, "开关数据表已存在");
            }else{
                Log.i(TAG, "新建开关数据表");
                for(i=0;i<MAIN_PAGE_SWITCH_NUMBER;i++){
                    ContentValues cv = new ContentValues();
                    cv.put("groupId", Integer.toString(gID));
                    cv.put("bleDeviceAddress", "null");
                    cv.put("bleDeviceName", "null");
                    cv.put("name", "开关"+Integer.toString(i+1));
                    DataBase.insert("SWITCH_TABLE", null, cv);
                }
            }

            m_cursor.close();
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_TABLE WHERE groupId = ?", new String[]{Integer.toString(gID)});
            if(m_cursor.moveToFirst()){
                do {
                    table[len] = new SwitchClass();
                    table[len].id = m_cursor.getInt(m_cursor.getColumnIndex("ID"));
                    table[len].name = m_cursor.getString(m_cursor.getColumnIndex("name"));
                    table[len].groupId = m_cursor.getInt(m_cursor.getColumnIndex("groupId"));
                    table[len].bleDeviceAddress = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceAddress"));
                    table[len].bleDeviceName = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceName"));
                    Log.i(TAG, "groupId: "+table[len].groupId+",name: "+table[len].name+",bleDeviceAddress:"+table[len].bleDeviceAddress+",bleDeviceName:"+table[len].bleDeviceName);
                    len++;
                }while(m_cursor.moveToNext());
            }
            m_cursor.close();

            List<SwitchClass> arrayList = new ArrayList<>();
            for(i=0;i<len;i++){
                arrayList.add(table[i]);
            }

            SwitchClass RetObj[] = new SwitchClass[arrayList.size()];
            arrayList.toArray(RetObj);
            return RetObj;
        }

        public void updateSwitch(SwitchClass sw){
            // Writes by the row ID loaded into sw.id; only the connection is reopened and closed.
            open();

            ContentValues cv = new ContentValues();
            cv.put("bleDeviceAddress", sw.bleDeviceAddress);
            cv.put("bleDeviceName", sw.bleDeviceName);
            cv.put("name", sw.name);
            cv.put("groupId", sw.groupId);

            DataBase.update("SWITCH_TABLE", cv, "ID=?", new String[]{Integer.toString(sw.id)});

            close();
        }

        public void updateSwitchDimmer(SwitchDimmerClass sw){
            // Dimmer rows have no groupId, so only address, name and label are written.
            open();

            ContentValues cv = new ContentValues();
            cv.put("bleDeviceAddress", sw.bleDeviceAddress);
            cv.put("bleDeviceName", sw.bleDeviceName);
            cv.put("name", sw.name);

            DataBase.update("SWITCH_DIMMER_TABLE", cv, "ID=?", new String[]{Integer.toString(sw.id)});

            close();
        }

        public SwitchGroupClass[] GetSwitchGroup(){
            // Seeds a single default group when the table is empty, then loads each group with its
            // switches through GetSwitch.
            SwitchGroupClass table[] = new SwitchGroupClass[10];
            int i,len = 0;
            Cursor m_cursor;

            //创建开关组数据表
            String sql = "create table if not exists " + dbSwitchGroupTableName + "(" +
                    "ID" + " integer primary key autoincrement " + "," +
                    "name" + " varchar" + ")";
            DataBase.execSQL(sql);

            //查询开关组数据表
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_GROUP_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                Log.i(TAG, "开关组数据表已存在");
            }else{
                Log.i(TAG, "新建开关组数据表");
                ContentValues cv = new ContentValues();
                cv.put("name", "主页");
                DataBase.insert("SWITCH_GROUP_TABLE", null, cv);
            }

            m_cursor.close();
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_GROUP_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                do {
                    table[len] = new SwitchGroupClass();
                    table[len].id = m_cursor.getInt(m_cursor.getColumnIndex("ID"));
                    table[len].name = m_cursor.getString(m_cursor.getColumnIndex("name"));
                    Log.i(TAG, "id: "+table[len].id+",name: "+table[len].name);

                    //获取开关组的所有开关
                    table[len].BleSwitch = GetSwitch(table[len].id);

                    len++;
                }while(m_cursor.moveToNext());
            }
            m_cursor.close();

            List<SwitchGroupClass> arrayList = new ArrayList<>();
            for(i=0;i<len;i++){
                arrayList.add(table[i]);
            }

            SwitchGroupClass RetObj[] = new SwitchGroupClass[arrayList.size()];
            arrayList.toArray(RetObj);
            return RetObj;
        }

        public SwitchDimmerClass[] GetDimmer(){
            // Seeds three empty dimmer rows with room labels when the table is empty, then reads
            // back at most ten rows.
            SwitchDimmerClass table[] = new SwitchDimmerClass[10];
            int i,len = 0;
            Cursor m_cursor;

            //创建调光灯数据表
            String sql = "create table if not exists " + dbSwitchDimmerTableName + "(" +
                    "ID" + " integer primary key autoincrement " + "," +
                    "bleDeviceAddress" + " varchar" + "," +
                    "bleDeviceName" + " varchar" + "," +
                    "name" + " varchar" + ")";
            DataBase.execSQL(sql);

            //查询调光灯数据表
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_DIMMER_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                Log.i(TAG, "调光灯数据表已存在");
            }else{
                Log.i(TAG, "新建调光灯数据表");
                for(i=0;i<3;i++){
                    ContentValues cv = new ContentValues();
                    cv.put("bleDeviceAddress", "null");
                    cv.put("bleDeviceName", "null");
                    switch(i){
                        case 0:
                            cv.put("name", "客厅调光");
                            break;
                        case 1:
                            cv.put("name", "主卧调光");
                            break;
                        case 2:
                            cv.put("name", "次卧调光");
                            break;
                    }
                    DataBase.insert("SWITCH_DIMMER_TABLE", null, cv);
                }
            }

            m_cursor.close();
            m_cursor = DataBase.rawQuery("SELECT * FROM SWITCH_DIMMER_TABLE WHERE ID > ?", new String[]{"0"});
            if(m_cursor.moveToFirst()){
                do {
                    table[len] = new SwitchDimmerClass();
                    table[len].id = m_cursor.getInt(m_cursor.getColumnIndex("ID"));
                    table[len].name = m_cursor.getString(m_cursor.getColumnIndex("name"));
                    table[len].bleDeviceAddress = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceAddress"));
                    table[len].bleDeviceName = m_cursor.getString(m_cursor.getColumnIndex("bleDeviceName"));
                    Log.i(TAG, "id: "+table[len].id+",name: "+table[len].name+",bleDeviceAddress:"+table[len].bleDeviceAddress+",bleDeviceName:"+table[len].bleDeviceName);

                    len++;
                }while(m_cursor.moveToNext());
            }
            m_cursor.close();

            List<SwitchDimmerClass> arrayList = new ArrayList<>();
            for(i=0;i<len;i++){
                arrayList.add(table[i]);
            }

            SwitchDimmerClass RetObj[] = new SwitchDimmerClass[arrayList.size()];
            arrayList.toArray(RetObj);
            return RetObj;
        }

        public void open(){
            // Opens only when there is no open connection, so repeated calls are harmless.
            if(DataBase == null || !DataBase.isOpen()){
                DataBase = openOrCreateDatabase(dbFileName, Context.MODE_PRIVATE, null);
                Log.i(TAG,"打开数据库");
            }
        }

        public void close(){
            // Closes only an open connection, so it can follow open() or another close().
            if(DataBase != null && DataBase.isOpen()){
                DataBase.close();
                Log.i(TAG,"关闭数据库");
            }
        }
    }
}
