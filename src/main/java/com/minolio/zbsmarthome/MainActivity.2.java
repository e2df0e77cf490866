package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class MainActivity extends Activity {
	private final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Counts consecutive ACTION_GATT_DISCONNECTED events. The retry branch returns before the
	 * reset at the end of that handler, so the count only grows across retries. It goes back to 0
	 * on a write success or once the handler falls through.
	 */
	private static int repeatSendCnt = 0;
	/**
	 * Switches still waiting for the all-off command. The head is sent and removed on each
	 * disconnect, so the switches are handled one connection at a time.
	 */
	private static ArrayList<SwitchClass> arrayAllOffSwitch = new ArrayList<SwitchClass>();
	private static ProgressDialog processingAllOffProgressDialog = null;
	private static ProgressDialog restartBleDialog = null;

	private static boolean bDebug = false;

	public class SwitchClass {
		public TextView tv;
		public ToggleButton btn;
		
		public boolean isPaired;
		public String bleDeviceAddress = null;
		public String bleDeviceName = null;
		public int id = 0;
		public int groupId = 0;
		public boolean isBleExist;
		public int checkBleExistCnt = 0;
		public String name = "开关";
		public boolean OnOff = false;
		public int status;
	}
	
	private BluetoothLeService mBluetoothLeService = null;
	
	/**
	 * Set only when service discovery finds the expected characteristic. Every teardown path nulls
	 * it, so null means there is no writable link.
	 */
	private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
	private boolean mConnected = false;

	private static ProgressDialog settingProgressDialog = null;
	private static int pairedTimeCnt = 0;	
	/**
	 * False while Dimmer.commandBuf is still waiting to be written. The reconnect handlers read it
	 * to decide whether to reconnect to the paired address or go back to scanning.
	 */
	private static boolean sendBufEmpty = true;
	
	private static BluetoothAdapter mBluetoothAdapter;
	private static boolean mScanning = false;
	private static boolean btnLongPress = false;
	
	private static boolean bProcessingAllOff = false;
	private static boolean isSamsungPhone = false;
	private static boolean isBluetoothSettingEnable = false;
	private static boolean isRestartBle = false;
	
	private static BluetoothDimmerClass Dimmer;
	private static boolean isWriteCharactersBusy = false;
	
	private static SwitchGroupClass[] switchGroup;
	private static SwitchDimmerClass[] switchDimmer;
	private static TextView[] debugTextView;
	
	// Handles various events fired by the Service. ACTION_GATT_CONNECTED:
	// ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED and
	// ACTION_DATA_AVAILABLE.

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// 广播接受者
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			/////////////////////////////////////////////////////
			if ("com.minolio.ZBSmartHome.ACTION_GATT_CONNECTED".equals(action)) {	
				Log.i(TAG, "BluetoothLeService.ACTION_GATT_CONNECTED");
				disLink();
				disFindServiceLink();
				
				// Only the first CONNECTED event on an idle link starts service discovery. A
				// repeated CONNECTED while already connected is answered by disconnecting.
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
				// Other phones are handed off through sendMessage(4).
				if (isSamsungPhone != true) {
					sendMessage(4);
				} else {
					disFindServiceLink();
					mBluetoothLeService.close();
		
					if (Dimmer.page == 0) {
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
					// Guards the adapter restart so it runs once. mBluetoothAdapterReceiver
					// re-enables the adapter on STATE_OFF and clears this flag on STATE_ON.
					if (isRestartBle != true) {
						isRestartBle = true;
						restartBleDialog = new ProgressDialog(MainActivity.this);		
						restartBleDialog.setTitle("系统错误，重启蓝牙");
						restartBleDialog .setMessage("完成后请重新操作");
						restartBleDialog .setProgressStyle(ProgressDialog.STYLE_SPINNER);
						restartBleDialog .setCancelable(false);
						restartBleDialog.show();

						// A false return means the disable request was not accepted. The user is
						// asked to toggle Bluetooth by hand, and the app exits.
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
				disFindServiceLink();
				disReadWriteLink();
				// Pairing reconnects to the candidate device. A pending command reconnects to the
				// already paired address. With nothing pending, the link is dropped and scanning
				// resumes.
				if (Dimmer.isPairing == true) {
					Log.e(TAG, "BluetoothLeService.ACTION_GATT_DISCONNECTED_FROM_GATT_SERVER,Dimmer.isPairing");
					mBluetoothLeService.close();
					disLink();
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
				mConnected = false;
				disFindServiceLink();
				disReadWriteLink();
				disLink();
				disDisconnectLink();	
				repeatSendCnt++;
				// Retries happen only when a command or a pairing is pending. The count is checked
				// after the increment, so the first and second disconnects reconnect and the third
				// gives up.
				if (repeatSendCnt < 3) {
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
				
				mBluetoothLeService.close();
				gattCharacteristic_char5 = null;
								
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
				// Each disconnect during all-off moves on to the next queued switch. An empty
				// queue ends the all-off run and resumes scanning.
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
				// After the third consecutive failure with a command still unsent, the target
				// switch is shown as unreachable and the command is dropped.
				if (repeatSendCnt >= 3) {	
					if (sendBufEmpty != true) {
						if (isRestartBle != true) showBleIsNotExistAlertDialog() ;

						int id = Dimmer.switchNum;
		
						if (Dimmer.page == 0) {
							switchGroup[0].BleSwitch[id].isBleExist = false;
							if (switchGroup[0].BleSwitch[id].bleDeviceName.contains("Dimmer")) {
								switchGroup[0].BleSwitch[id].btn.setBackgroundResource(R.layout.button_bulb_unconnect_selector);
							}
							if (bDebug) debugTextView[id].setText("");
						} else {
							switchDimmer[id].isBleExist = false;
							switchDimmer[id].btn.setBackgroundResource(R.layout.button_mpg_dimmer_unconnect_selector);
							switchDimmer[id].btn.setTextColor(getResources().getColor(R.color.black));
							// Page-0 switches use debugTextView[id] directly, and dimmer-page
							// entries are offset by 9. For example, switchNum 2 on the dimmer page
							// uses debugTextView[11].
							if (bDebug) debugTextView[id +9].setText("");						
						}	
						
						sendBufEmpty = true;
					}
				}
				repeatSendCnt = 0;	 		
			}
			/////////////////////////////////////////////////////////////////			
			else if ("com.minolio.ZBSmartHome.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");	 
				GetGattServices( mBluetoothLeService.getSupportedGattServices() );	
				if ( gattCharacteristic_char5 != null ) {
					disFindServiceLink();	
					// Cleared again in the ACTION_DATA_WRITE_SUCCESS handler.
					isWriteCharactersBusy = true;
					// Pairing runs in steps: 0 after discovery, 1 after a write succeeds, 2 after
					// a read succeeds. The step-2 call returns the pairing result.
					if (Dimmer.isPairing == true) {						
						Dimmer.pairingStep = 0;
						Log.e(TAG, "Dimmer.isPairing writeCharacters");
						Dimmer.Pairing(mBluetoothLeService, gattCharacteristic_char5);
						checkReadWriteLink();
					} else if(sendBufEmpty != true) { 						
						// With no pairing in progress, the pending Dimmer.commandBuf is written as
						// soon as the characteristic is found.
						gattCharacteristic_char5.setValue(Dimmer.commandBuf);
						mBluetoothLeService.writeCharacteristic(gattCharacteristic_char5);	
						checkReadWriteLink();
					} else {						
						sendMessage(4);
					}
				}
			} 
			//读
			else if ("com.minolio.ZBSmartHome.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_AVAILABLE: "+ intent.getStringExtra("com.minolio.ZBSmartHome.EXTRA_DATA"));
			}
			else if ("com.minolio.ZBSmartHome.ACTION_DATA_READ_SUCCESS".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_READ_SUCCESS");      
				disReadWriteLink();
				sendBufEmpty = true;
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_READ_SUCCESS: "+ intent.getStringExtra("com.minolio.ZBSmartHome.EXTRA_DATA"));
				// Only a read during pairing has a follow-up. Other reads just mark the send
				// buffer empty.
				if (Dimmer.isPairing == true) {
					Dimmer.pairingStep = 2;
					String pairResultText;
					if (Dimmer.Pairing(mBluetoothLeService, gattCharacteristic_char5) == true) {
						pairResultText = "配对成功";
						Dimmer.isPaired = true;	
						Dimmer.pairedDeviceAddress = Dimmer.device.getAddress();
						Dimmer.pairedDeviceName = Dimmer.device.getName();
						Dimmer.isExist = true;
						sendMessage(10);
					} else {
						pairResultText = "配对失败";
						Dimmer.isExist = false;
					}
					if (settingProgressDialog != null) {
						if (settingProgressDialog.isShowing()) {
							settingProgressDialog.dismiss();
						}
					}
					
					// The characteristic is dropped after pairing whatever the result, so the next
					// command has to connect again.
					gattCharacteristic_char5 = null;	
					showPairResultDialog(pairResultText );
					sendMessage(4);					
					if (mScanning != true) scanLeDevice(true);					
				}	
			}		
			/////////////////////////////////////////////////////////////////			
			else if ("com.minolio.ZBSmartHome.ACTION_DATA_WRITE_SUCCESS".equals(action)) {
				Log.i(TAG, "BluetoothLeService.ACTION_DATA_WRITE_SUCCESS");
				isWriteCharactersBusy = false;
		        disReadWriteLink();
		        repeatSendCnt = 0;
		        sendBufEmpty = true;
		        if ( gattCharacteristic_char5 != null ) {
					if (Dimmer.isPairing == true) {
						Dimmer.pairingStep = 1;
						// This sleeps on the thread running onReceive for 50 ms before the next
						// pairing step is sent.
						try {Thread.sleep(50); }
						catch (InterruptedException e) {e.printStackTrace();}											
						Dimmer.Pairing(mBluetoothLeService, gattCharacteristic_char5);
					} else {
						// A long press suppresses sendMessage(4) after each write.
						if (btnLongPress != true) {
							sendMessage(4);
						}
						// The bulb picture on page 0 is flipped on every successful write,
						// whatever command was sent. All-off runs are excluded, as are devices
						// whose name lacks "Dimmer".
						if ((Dimmer.page == 0) && (bProcessingAllOff != true)) {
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
	
	private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			// Falls back to BluetoothAdapter.ERROR when the extra is missing, which matches
			// neither STATE_OFF nor STATE_ON.
			int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if (status == BluetoothAdapter.STATE_OFF) {	
					Log.e(TAG, "蓝牙关闭 isRestartBle: "+isRestartBle);
					isBluetoothSettingEnable = false;
				    // During a restart, STATE_OFF triggers the re-enable. If enable() is refused,
				    // the restart is abandoned, the user is told, and the app exits.
				    if (isRestartBle == true) {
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
					// both flags are reset before sendMessage(2).
					mScanning = false;
					isBluetoothSettingEnable = true;
					sendBufEmpty = true;
					closeSendingProgressDialog();
					sendMessage(2);
					if (isRestartBle == true) {
						if (restartBleDialog != null) restartBleDialog.dismiss();
						isRestartBle = false;
					}
				}
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				Log.e(TAG, "扫描方式改变");
				// The status variable is reused here to hold the scan mode rather than the adapter
				// state.
				status = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
				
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
}
