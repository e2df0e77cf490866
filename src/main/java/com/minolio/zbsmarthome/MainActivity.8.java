package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * All screen state is held in static fields, so it is shared by every instance of this activity.
 */
public class MainActivity extends Activity {
	private final static String TAG = MainActivity.class.getSimpleName();
	
	//service、控件等
	private BluetoothLeService mBluetoothLeService = null;	
	private static BluetoothDimmerClass Dimmer;
	private static boolean isAirconditionScreen;
	private static TextView[] debugTextView;
	private static int airconditionBtnWidth;
	private static int airconditionBtnHeight;
	private static Button airconditionScreenHomeBtn;
	private static ProgressBar sendingProgressBar = null;
	private static Button airconditionScreenBtnOn;
	private static Button airconditionScreenBtnOff;
	private static Button airconditionScreenBtnReturn;
	private static TextView airconditionScreenTextView;
	private static TextView dimmerTitleTextView1;
	private static TextView dimmerTitleTextView2;
	private static LongTouchBtn btnWhiteDimmer;
	private static LongTouchBtn btnYellowDimmer;
	private static LongTouchBtn btnDimmerDown;
	private static LongTouchBtn btnDimmerUp;
	private static Button btnSwitch1;
	private static Button btnSwitch2;
	private static Button btnOn;
	private static Button btnOff;
	private static SwitchDimmerClass[] switchDimmer;
	private static int currPage;
	private static SwitchGroupClass[] switchGroup;
	private static boolean btnLongPress = false;
	private static AlertDialog bleOutRangeDialog;
	private static boolean isBluetoothSettingEnable = false;
	private static boolean isRestartBle = false;
	private static boolean bDebug = false;
	private static int aircondition_Switch_num;//空调开关在开关列表中的编号

	/**
	 * Sends code 132 for the switch on the current page. All four dimmer handlers share one guard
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
    			// Pages 1 to 3 map to switchDimmer[0..2]. Any other page value sends nothing and
    			// shows nothing.
    			switch(currPage)
    			{
    				case 1:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					// Dimmer is filled in before sendMessage, so whoever handles the
	    					// message reads this page, switch and device.
	    					Dimmer.page = 1;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(132);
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
					case 2:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = 2;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(132);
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
					case 3:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = 3;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(132);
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
	 * The same flow as btnYellowDimmerProcess, but it sends code 131.
	 */
	private void btnWhiteDimmerProcess() {
		if(!isRestartBle)
		{
		if(isBluetoothSettingEnable)
		{
    		if(mBluetoothLeService != null)
    		{
    			switch(currPage)
    			{
    				case 1:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = 1;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(131);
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
					case 2:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = 2;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(131);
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
					case 3:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = 3;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(131);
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
	 * The same flow as btnYellowDimmerProcess, but it sends code 129. Unlike the others, it logs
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
    			switch(currPage)
    			{
    				case 1:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = 1;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(129);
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
					case 2:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = 2;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(129);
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
					case 3:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = 3;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(129);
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
	 * The same flow as btnYellowDimmerProcess, but it sends code 130.
	 */
	private void btnDimmerDownProcess() {
		if(!isRestartBle)
		{
		if(isBluetoothSettingEnable)
		{
    		if(mBluetoothLeService != null)
    		{
    			switch(currPage)
    			{
    				case 1:
    				if(switchDimmer[0].isPaired)
    				{
	    				if(switchDimmer[0].isBleExist)
	    				{
	    					Dimmer.page = 1;
	    					Dimmer.switchNum = 0;
			    			Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
			    			Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
			    			sendMessage(130);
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
					case 2:
		    			if(switchDimmer[1].isPaired)
	    				{
		    				if(switchDimmer[1].isBleExist)
		    				{
		    					Dimmer.page = 2;
		    					Dimmer.switchNum = 1;
				    			Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
				    			sendMessage(130);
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
					case 3:
		    			if(switchDimmer[2].isPaired)
	    				{
		    				if(switchDimmer[2].isBleExist)
		    				{
		    					Dimmer.page = 3;
		    					Dimmer.switchNum = 2;
				    			Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
				    			Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
				    			sendMessage(130);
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
		RelativeLayout.LayoutParams params;
		
		// Set before any view is placed, so the flag is already true while this layout is being
		// built.
		isAirconditionScreen = true;
		
	    final RelativeLayout vg = (RelativeLayout) findViewById(R.id.MainRelativeLayout);

	    //获取屏幕尺寸
	    Window window = this.getWindow();  
	    Rect outRect = new Rect();  
	    // Measures the content area, not the whole screen. Before the first layout pass this
	    // rectangle is empty, and every size below comes out as zero or negative.
	    window.findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect);
	    int width = outRect.right - outRect.left;
	    int height = outRect.bottom - outRect.top;
	    
	    int horz = (int) this.getResources().getDimension(R.dimen.activity_horizontal_margin);
	    
		// The bar is detached here and re-added last so it stays above the new views. addView
		// would throw if it still had a parent.
		vg.removeView(sendingProgressBar);
	    
		params = new RelativeLayout.LayoutParams(width, height);
    
		params.leftMargin = 0;
		params.topMargin = 0;
		
		// This full-area button is added first, so every later view draws on top of it.
		airconditionScreenHomeBtn.setLayoutParams(params);
		vg.addView(airconditionScreenHomeBtn);

		params = new RelativeLayout.LayoutParams(width * 2 / 3, height / 2);
      
		// A margin of 1/6 of the width and height around a view 2/3 wide and 1/2 high centres the
		// text in the content area.
		params.leftMargin = width / 6;
		params.topMargin = height / 4;
		
		airconditionScreenTextView.setLayoutParams(params);
		// aircondition_Switch_num must be a valid index into switchGroup[0].BleSwitch.
		airconditionScreenTextView.setText(switchGroup[0].BleSwitch[aircondition_Switch_num].name + " 控制中...");
		airconditionScreenTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		airconditionScreenTextView.setTextSize(18);
		vg.addView(airconditionScreenTextView);

		params = new RelativeLayout.LayoutParams(airconditionBtnWidth, airconditionBtnHeight);
        
		params.leftMargin = width / 6 + horz;
		// The On and Off buttons are both centred on the vertical midpoint. Off mirrors On: its
		// right edge sits width/6 + horz from the right side.
		params.topMargin = height / 2 - airconditionBtnHeight / 2;
		
		airconditionScreenBtnOn.setLayoutParams(params);
		vg.addView(airconditionScreenBtnOn);

		params = new RelativeLayout.LayoutParams(airconditionBtnWidth, airconditionBtnHeight);

		params.leftMargin = width - width / 6 - horz - airconditionBtnWidth;
		params.topMargin = height / 2 - airconditionBtnHeight / 2;
		
		airconditionScreenBtnOff.setLayoutParams(params);
		vg.addView(airconditionScreenBtnOff);

		// The return button spans the same inset as the On and Off buttons, from width/6 + horz to
		// 5/6 width - horz. It is a third of their height, and its bottom edge sits 10 px above
		// the three-quarter height line.
		params = new RelativeLayout.LayoutParams(width - horz * 2 - width / 3, airconditionBtnHeight / 3);

		params.leftMargin = width / 6 + horz;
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
	    if(BtnHeight / (float) BtnWidth > 1)
	    {
	    	// The buttons are kept at a 217:280 width-to-height ratio. When the space is narrow,
	    	// width is kept and height follows. The spare height is then split into five equal
	    	// gaps around the four rows.
	    	BtnHeight = BtnWidth * 280 / 217;
	    	vert = (height - 4 * BtnHeight) / 5;
	    }
	    else
	    {
	    	// When the space is wide, height is kept and width follows. For example, BtnHeight 293
	    	// gives BtnWidth 293*217/280 = 227. On a 1080-wide screen the spare width becomes horz
	    	// = (1080 - 454) / 3 = 208.
	    	BtnWidth = BtnHeight * 217 / 280;
	    	horz = (width - 2 * BtnWidth) / 3;
	    }
	    
	    params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
		        
		// The left column sits 2/3 of horz from the edge. The right column starts at 4/3 horz +
		// horz + BtnWidth. This leaves 5/3 horz between the columns and 2/3 horz on the right, so
		// the spare width is fully used.
		params.leftMargin = horz * 2 / 3;
		// Row r (0 to 3) starts at vert + r * (vert + BtnHeight), with one vert gap above every
		// row.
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
		int dimmerTitleWidth = params.leftMargin;
		int dimmerTitleLeftMargin = params.leftMargin + BtnWidth;
		params.topMargin = vert + 3 * (vert + BtnHeight);
		int dimmerTitleTopMargin = params.topMargin;
		
		btnOn.setLayoutParams(params);
        vg.addView(btnOn);

		params = new RelativeLayout.LayoutParams(BtnWidth, BtnHeight);
	
		params.leftMargin = horz * 2 * 2 / 3 + (horz + BtnWidth) * 1;
		// This becomes the gap between the right edge of btnOn and the left edge of btnOff, which
		// is 5/3 of horz. The two title views are fitted into that gap.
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
		// The second title sits directly under the first, each one third of a button high.
		params.topMargin = dimmerTitleTopMargin + BtnHeight / 3;
		
		dimmerTitleTextView2.setLayoutParams(params);
		dimmerTitleTextView2.setTextSize(15);
		vg.addView(dimmerTitleTextView2);
	    
	    // The button backgrounds and captions follow switchDimmer[currPage - 1]. For a page
	    // outside 1 to 3, they keep whatever they showed before.
	    switch(currPage)
	    {
		    case 1:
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
		    case 2:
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
		    case 3:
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
		
		// The progress bar is added after the buttons so it draws above them. addView throws if
		// the bar or any button still has a parent, so RemoveDimmerSwitch must run before this
		// layout is built again.
		vg.addView(sendingProgressBar);
		
		//调试文本
		if(bDebug)
		{
			// Assumes debugTextView holds at least 9 views when bDebug is true.
			for(int i = 0; i < 9; i++)
			{
				debugTextView[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Detaches every view that ArrangeDimmerSwitch adds, including the progress bar, so that
	 * layout can be built again without addView throwing.
	 */
	private void RemoveDimmerSwitch() {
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
}
