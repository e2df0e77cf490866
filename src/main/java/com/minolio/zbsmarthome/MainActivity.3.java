package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Main screen for the switches: it scans for switch modules, sends commands to one target at a
 * time, and runs timeout handlers that reset the connection state and the UI when a link stalls.
 */
public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private ProgressDialog updateProgressDialog;
	private UpdateManager updateMan;

    private BluetoothLeService mBluetoothLeService = null;
    private boolean mConnected = false;
    private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
    private static ProgressDialog settingProgressDialog = null;
    private static boolean sendBufEmpty = true;
    /**
     * Counts the timeouts for the current command; runnable resends while it is below 3 and resets
     * it to 0 when it gives up.
     */
    private static int repeatSendCnt = 0;
    private static boolean mScanning = false;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Switches still waiting for an all-off command, served from index 0 one per timeout.
     */
    private static ArrayList<SwitchClass> arrayAllOffSwitch = new ArrayList<SwitchClass>();
    private static boolean bProcessingAllOff = false;
    private static ProgressDialog processingAllOffProgressDialog = null;

    private static ProgressDialog restartBleDialog = null;
    private static boolean isRestartBle = false;

	private static TextView[] debugTextView = null;
	private static boolean bDebug = false;

	private static boolean isUpdateSwitchStatus = false;

	private static String phoneModel;
	private static boolean isSamsungPhone;

	/**
	 * Per-switch state plus the button and label that show it.
	 */
	public class SwitchClass{
		public String bleDeviceAddress = null;
		public String bleDeviceName = null;
		public int id = 0;
		public int groupId = 0;
		public int checkBleExistCnt = 0;
		public String name = "开关";
		public boolean OnOff = false;
		public int status;
		public boolean isPaired;
		public boolean isBleExist;
		public ToggleButton btn;
		public TextView tv;
	};
	
	private static SwitchDimmerClass[] switchDimmer;
	
	private static SwitchGroupClass[] switchGroup;
	private static BluetoothDimmerClass Dimmer;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results are ignored unless scanning and not updating switch status; each
					// accepted result overwrites the three static fields before message 11 is
					// sent.
					if (mScanning && !isUpdateSwitchStatus) {
						device_LeScanCallback = device;
						rssi_LeScanCallback = rssi;
						scanRecord_LeScanCallback = scanRecord;
						sendMessage(11);
					}
				}
			});
		}
	};
	
	private static int rssi_LeScanCallback;
	private static BluetoothDevice device_LeScanCallback;
	private static byte[] scanRecord_LeScanCallback;
	// 找不到在线蓝牙模块
	Runnable runnableFindService = new Runnable() {
		public void run() {
			try{
				// Acts only when the flag was armed and clears it first, so a second run does
				// nothing until it is armed again.
				if(bDisFindServiceLinkTimer == true)
				{
					bDisFindServiceLinkTimer = false;
		
					mBluetoothLeService.close();
					// Page 0 marks the entry in switchGroup[0].BleSwitch; any other page marks the
					// entry in switchDimmer.
					if(Dimmer.page == 0){
						switchGroup[0].BleSwitch[Dimmer.switchNum].isBleExist = false;
						switchGroup[0].BleSwitch[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
					}else{
						switchDimmer[Dimmer.switchNum].isBleExist = false;
						switchDimmer[Dimmer.switchNum].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
						int color = getResources().getColor(R.color.black);
						switchDimmer[Dimmer.switchNum].btn.setTextColor(color);
					}
					sendBufEmpty = true;
					if(!bProcessingAllOff)
						closeSendingProgressDialog();
					else {
						bProcessingAllOff = false;
						processingAllOffProgressDialog.dismiss();
						closeSendingProgressDialog();
					}
					// Every timeout path clears the characteristic and sets sendBufEmpty, so the
					// next command starts with no link.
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
						
						// disable() returns false when the adapter cannot begin turning off; the
						// user is then told to do it by hand, and the app exits on confirm.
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
							// Cleared when disable() fails, so a later timeout can try the restart
							// again.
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
	 
	private static boolean bDisFindServiceLinkTimer = false;
	
	Runnable runnableReadWrite = new Runnable() {
		public void run() {
			try{
				// Same arm-and-clear rule as the other timers.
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
	 
	private static boolean bDisReadWriteLinkTimer = false;
	/**
	 * 连接超时处理
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try{
				// Same arm-and-clear rule as the other timers.
				if(bDisLinkTimer == true)
				{
					bDisLinkTimer = false;
					// On this one model the link is disconnected rather than closed, the command
					// is not retried, and scanning restarts at once.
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
						
						// The counter goes 1 and 2 with a resend each time and reaches 3 on the
						// third timeout, so a command is attempted three times in all before
						// giving up.
						repeatSendCnt++;
						if(repeatSendCnt < 3){	// 同一只灯连续发送3遍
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
							
							// In all-off mode a timeout moves on to the next queued switch instead
							// of stopping.
							if(bProcessingAllOff == true){
								if(arrayAllOffSwitch.size() > 0){
									sendBufEmpty = true;
									SwitchClass sw = arrayAllOffSwitch.get(0);
									// The target address and name are set before KeyAllOff and the
									// send; the entry is removed only after sendBleCommand has
									// been called.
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

	 
	private static boolean bDisLinkTimer = false;
	/**
	 * Disconnect
	 */
	Runnable runnableDisconnectLink = new Runnable() {
		public void run() {
			try{
				// Same arm-and-clear rule as the other timers.
				if(bDisconnectLinkTimer == true)
				{
					bDisconnectLinkTimer = false;
					mBluetoothLeService.close();
					sendBufEmpty = true;
					gattCharacteristic_char5 = null;

					mConnected = false;

					// Pairing, all-off and ordinary sends each recover differently; only the
					// ordinary case marks the switch as missing.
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

						int switchNum = Dimmer.switchNum;
						if(Dimmer.page == 0){
							switchGroup[0].BleSwitch[switchNum].isBleExist = false;
							if(switchGroup[0].BleSwitch[switchNum].bleDeviceName.contains("Dimmer")){
								switchGroup[0].BleSwitch[switchNum].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
							}
							
							if(bDebug)
								debugTextView[switchNum].setText("");
						}else{
							switchDimmer[switchNum].isBleExist = false;		// 调光灯界面
							switchDimmer[switchNum].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
							int color = getResources().getColor(R.color.black);
							switchDimmer[switchNum].btn.setTextColor(color);

							if(bDebug)
								debugTextView[switchNum+9].setText("");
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
	 
	private static boolean bDisconnectLinkTimer = false;
	// 更新APK
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback () {
		public void downloadProgressChanged(int progress) {
			// Progress is ignored while the dialog is absent or hidden.
			if (updateProgressDialog == null || !updateProgressDialog.isShowing()) { return; } 
			updateProgressDialog.setProgress(progress);
		}

		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			// Success hands over to updateMan.update(); on failure the retry button downloads
			// again, and the other button has no action.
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
								// The update button hands a fixed download address to whatever app
								// handles ACTION_VIEW instead of downloading through updateMan.
								final String url="https://downloads.example/app/update.apk";
								Uri u = Uri.parse(url);
								Intent it = new Intent(Intent.ACTION_VIEW,u);
								startActivity(it);
							}
				}, getText(R.string. dialog_update_btnnext), null);

			}
		}
	};
}
