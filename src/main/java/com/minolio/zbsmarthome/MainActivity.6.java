package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();
	
	private static TextView[] debugTextView;
	
	private static BluetoothDimmerClass Dimmer;
	
	private BluetoothLeService mBluetoothLeService = null;
	private boolean mConnected = false;
	private static BluetoothGattCharacteristic gattCharacteristic_char5 = null;
	
	private static ProgressBar sendingProgressBar = null;
	
	private static Handler linkTimerHandler;
	private static boolean bDisLinkTimer;	
    private static boolean sendBufEmpty = true;
	private static boolean mScanning = false;
    private static boolean btnLongPress = false;
	private static int settingPage = 0;
	private static int settingSwitch = 0;
	
	private static Handler disconnectLinkTimerHandler;
	private static boolean bDisconnectLinkTimer;
	
	private static SharedPreferences settings;
	
	private static Button airconditionScreenBtnReturn;
	private static TextView airconditionScreenTextView;
	private static Button airconditionScreenBtnOn;
	private static Button airconditionScreenBtnOff;
	private static Button airconditionScreenHomeBtn;
	private static boolean isAirconditionScreen = false;
	private static boolean isAirconditionScreenBtnOnPressed = false;
	private static TextView submitTextView2; 
	private static int airconditionBtnWidth;
	private static int airconditionBtnHeight;
	private static int aircondition_Switch_num = 0;
	
    private static boolean isBluetoothSettingEnable = false;
    private static AlertDialog bleOutRangeDialog;
    private static boolean isRestartBle = false;
    private static String phoneModel;
    private static boolean bDebug = false;
	
    /**
     * Starts one pending run of runnable and cancels any pending disconnect check first. The flag
     * keeps repeated calls from stacking timers. phoneModel must be non-null here.
     */
    private void checkLink() {	
    	if(!bDisLinkTimer)
    	{
	    	disDisconnectLink();
	    	linkTimerHandler = new Handler();
	    	bDisLinkTimer = true;
	    	// this phone model needs a longer delay before the command is sent
	    	if  (phoneModel.contains("vivo Y913")){
	    		linkTimerHandler.postDelayed(runnable, 10000L);
	    	}else{
	    		linkTimerHandler.postDelayed(runnable, 1500L);
	    	}
	    	Log.i(TAG,"checkLink");
    	}
    }
    
    /**
     * Cancels the pending link run. A second call does nothing because the flag is already false.
     */
    private void disLink() {	
    	if(bDisLinkTimer)
    	{
	    	bDisLinkTimer = false;
	    	if (linkTimerHandler != null) {
	    		linkTimerHandler.removeCallbacks(runnable);
	    	}
	    	Log.i(TAG,"disLink");
    	}
    }
    
    /**
     * One-shot disconnect check after 2 s, guarded the same way as checkLink. The new Handler runs
     * on the calling thread's looper.
     */
    private void checkDisconnectLink() {
    	if(!bDisconnectLinkTimer)
    	{
	    	disconnectLinkTimerHandler = new Handler();
	    	bDisconnectLinkTimer = true;
	    	disconnectLinkTimerHandler.postDelayed(runnableDisconnectLink, 2000L);
	    	Log.i(TAG,"checkDisconnectLink");
    	}
    }
    
    private void disDisconnectLink() {
    	if(bDisconnectLinkTimer)
    	{
	    	bDisconnectLinkTimer = false;
	    	if (disconnectLinkTimerHandler != null) {
	    		disconnectLinkTimerHandler.removeCallbacks(runnableDisconnectLink);
	    	}
	    	Log.i(TAG,"disDisconnectLink");
    	}
    }
    
    /**
     * sendBufEmpty is a single-slot busy flag. Once cleared here, this method and the switch click
     * handler refuse further commands until it is true again. It stays false even when nothing was
     * written, such as when no characteristic is cached or a connection is in progress.
     */
    private void sendBleCommand() {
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
		    	if (mBluetoothLeService.mConnectionState == 1) {
					Log.e(TAG,"sendBleCommand: mConnectionState == BluetoothLeService.STATE_CONNECTING");
				}else{
					if(mScanning){
						scanLeDevice(false);
					}
					// Dropping the cached characteristic keeps the write branch above from being
					// used until it is set again. Any running scan is stopped before
					// sendMessage(1).
					gattCharacteristic_char5 = null;
					Log.i(TAG,"Dimmer.pairedDeviceAddress: "+Dimmer.pairedDeviceAddress+", Dimmer.pairedDeviceName: "+Dimmer.pairedDeviceName);
					sendMessage(1);
					showSendingProgressDialog();
				}
			}
    	}
    }
    
    private static SwitchGroupClass[] switchGroup;
    
    /**
     * commit() writes synchronously, and its success result is ignored.
     */
    private void SaveCurrPage(int pageno){
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("currPage", pageno);
        editor.commit();
    }
    
    /**
     * Maps 0, 1 and 2 to pages 1, 2 and 3. Any other value, negatives included, gives page 1.
     */
    private int GetDimmerPage(int value){
    	int page;
    	switch(value){
    		case 0:
    			page = 1;
    			break;
    		case 1:
    			page = 2;
    			break;
    		case 2:
    			page = 3;
    			break;
    		default:
    			page = 1;
    			break;
    	}
    	return page;
    }

    /**
     * Builds one toggle and one label per slot. The tag stores the slot index, which the listeners
     * use to find their slot. bleDeviceName must be non-null. The literal text "null" (any case)
     * marks an unpaired slot.
     */
    private void AddMainPageSwitch() {      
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
	    			// Checks run in order: restart in progress, progress dialog shown, command
	    			// busy, Bluetooth setting off. Only then are pairing, presence and device type
	    			// checked.
	    			int switchNum = (int)v.getTag();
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
			    			// Device type comes from a substring of the name. A paired, present
			    			// device whose name has neither "Dimmer" nor "Aircon" does nothing
			    			// here beyond logging.
			    			if(switchGroup[0].BleSwitch[switchNum].bleDeviceName.contains("Dimmer")){		    		
				    			Dimmer.page = 0;
				    			Dimmer.switchNum=switchNum;
				    			Dimmer.pairedDeviceAddress = switchGroup[0].BleSwitch[switchNum].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchGroup[0].BleSwitch[switchNum].bleDeviceName;
				    			// toggle: message code depends on the current on/off state
				    			if(switchGroup[0].BleSwitch[switchNum].OnOff){
									sendMessage(144);
							    }else{
									sendMessage(135);
							    } 
				    		}else if(switchGroup[0].BleSwitch[switchNum].bleDeviceName.contains("Aircon")){
	            				Dimmer.page = 0;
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
	    			// Records the target only when no command is pending. Returning false leaves
	    			// the event unconsumed, so the context menu registered above still opens.
	    			if(sendBufEmpty){
		    			settingPage = 0;
		    			settingSwitch = (int)v.getTag();
	    			}
	    			return false;
	    		}
	    	});
		}		
	}
    
    private void ArrangeMainPageSwitch() {
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.MainRelativeLayout);
        
    	Window window = getWindow();
    	Rect outRect1 = new Rect();
    	window.findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect1);
    	int width = outRect1.right - outRect1.left;
    	int height = outRect1.bottom - outRect1.top;
    	int default_margins_top = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
    	int default_margins_left = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
    	// Removes 300/1557 of the content height before sizing the grid; for example 1557 px
    	// leaves 1257.
    	height -= height*300/1557;
    	int num1 = 3;
    	int num2 = 3;
    	// Three columns share the width with four margins; for example width 1080 and margin 32
    	// give (1080-128)/3 = 317.
    	int BtnWidth = (width-default_margins_left*(num1+1))/num1;
    	int BtnHeight = (height-default_margins_top*1)/num2;
    	// integer ratio of the available button height to width
    	float heightwidthrate = BtnHeight/BtnWidth;
    	// Because of the integer division above, this branch is taken only when the height is at
    	// least twice the width; for example 500/300 gives 1 and falls to the else branch.
    	if(heightwidthrate>1.0f){
        	// Locks buttons to a 144:274 width-to-height shape and spreads the leftover height
        	// over four gaps; for example a width of 300 gives a height of 570.
        	BtnHeight = BtnWidth*274/144;
        	default_margins_top = (height-BtnHeight*num2)/(num2+1);
    	}else{
        	// Same 144:274 shape driven by height, with the leftover width spread over four gaps;
        	// for example a height of 548 gives a width of 288.
        	BtnWidth = BtnHeight*144/274;
        	default_margins_left = (width-BtnWidth*num1)/(num1+1);    		
    	}
    	airconditionBtnWidth = BtnWidth;
    	airconditionBtnHeight = BtnHeight;
    	for (int i = 0; i < switchGroup[0].BleSwitch.length; i++) {	    	
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
	        // Fills row by row, three per row: index 4 lands in column 1 of row 1.
	        int leftmargin = default_margins_left+(i%num1)*(default_margins_left+BtnWidth);
	        int topmargin = default_margins_top+(i/num1)*(default_margins_top+BtnHeight);
	        lp.leftMargin = leftmargin;
	        lp.topMargin = topmargin;
	    	switchGroup[0].BleSwitch[i].btn.setLayoutParams(lp);
	    	if(bDebug){
	    		// debugTextView needs at least as many entries as there are switches. Removal
	    		// below always walks exactly 9.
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
	        // The label shares the button's box but starts 60% of the way down it, so the text
	        // sits over the lower part of the button.
	        lp1.topMargin = (int) (topmargin+BtnHeight*0.6);
	        switchGroup[0].BleSwitch[i].tv.setLayoutParams(lp1);
	        layout.addView(switchGroup[0].BleSwitch[i].tv);
	        
	    	if(bDebug){
	    		layout.addView(debugTextView[i]);
	    	}
		}
        // Added after the buttons so the text and progress bar draw on top of them.
        layout.addView(submitTextView2);
        layout.addView(sendingProgressBar);
    }
    
    private void RemoveMainPageSwitch() {
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.MainRelativeLayout);
    	for (int i = 0; i < switchGroup[0].BleSwitch.length; i++) {
	        layout.removeView(switchGroup[0].BleSwitch[i].btn);
	        layout.removeView(switchGroup[0].BleSwitch[i].tv);
    	}
    	layout.removeView(sendingProgressBar);
    	layout.removeView(submitTextView2);
    	if(bDebug){
	    	for(int i=0;i<9;i++){
	        	layout.removeView(debugTextView[i]);
	    	}
    	}
    } 
    
    private void RemoveAirconditionScreen() {    	
    	isAirconditionScreen = false;
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.MainRelativeLayout);
        layout.removeView(airconditionScreenHomeBtn);
        layout.removeView(airconditionScreenTextView);
        layout.removeView(airconditionScreenBtnOn);
        layout.removeView(airconditionScreenBtnOff);
        layout.removeView(airconditionScreenBtnReturn);
    } 
    
    /**
     * Creates the air-conditioner views but does not add them to the layout. The home button is
     * disabled and half transparent, so it only shows.
     */
    private void AddAirconditionSrceen() {
    	isAirconditionScreen = false;
    	airconditionScreenHomeBtn = new Button(this,null);
    	airconditionScreenHomeBtn.setAlpha(0.5f);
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
    			// The flag is set before sending 135, the same code the main-page toggle sends for
    			// a switch that is off.
    			isAirconditionScreenBtnOnPressed = true;
    			sendMessage(135);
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
    			// 144 matches the code the main-page toggle sends for a switch that is on.
    			sendMessage(144);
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
}
