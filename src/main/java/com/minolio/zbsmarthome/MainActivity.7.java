package com.minolio.zbsmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static LongTouchBtn btnYellowDimmer;
    private static LongTouchBtn btnWhiteDimmer;
    private static LongTouchBtn btnDimmerUp;
    private static LongTouchBtn btnDimmerDown;
    private static Button btnOn;
    private static Button btnOff;
    private static Button btnSwitch1;
    private static Button btnSwitch2;
    private static AlertDialog bleOutRangeDialog;
    /**
     * This is true from the first long-click of a dimmer button until the click that ends that
     * hold. One flag serves all four dimmer buttons, relying on the lock to keep them apart.
     */
    private static boolean btnLongPress = false;
    /**
     * The on, off and switch buttons test this flag before building a command. When it is false
     * they show the Bluetooth setting dialog instead.
     */
    private static boolean isBluetoothSettingEnable = false;
    /**
     * While this is true, the on, off and switch handlers return at once.
     */
    private static boolean isRestartBle = false;
    /**
     * These are the values stored in currentPressButton. Handlers only compare them for equality,
     * so each must differ from the others and from currentPressButton_null.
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
    /**
     * This is the id of the button whose command is in progress, and 0 means no button holds the
     * lock. It is static and shared by every handler below.
     */
    private static int currentPressButton = 0;
    private static int currPage;
    /**
     * There is one entry per page. The handlers below read entries 0 to 2, using isPaired,
     * isBleExist, the address and the name.
     */
    private static SwitchDimmerClass[] switchDimmer;

    //全局消息发送标志
    private static boolean sendBufEmpty = true;
    /**
     * This is the single target object that every command button fills in just before calling
     * sendMessage.
     */
    private static BluetoothDimmerClass Dimmer;

    /**
     * This counts repeat ticks of the current hold and is reset to 0 on release.
     */
    private static int num = 0;

    /**
     * This method builds every control button and wires its listeners. All buttons share the
     * static lock and flags above, so state left by one button decides whether the others respond.
     */
    private void AddDimmerSwitch() {
        //////////////////////////////up change brightness up///////////////////
        Log.i(TAG, "Create btnDimmerUp");
        btnDimmerUp = new LongTouchBtn(this, null);
        btnDimmerUp.setBackgroundResource(R.layout.button_dimmer_up_selector);
        btnDimmerUp.setText("");
        btnDimmerUp.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dimmer button acts only when the lock is free or already held by this same
                // button. If any other button holds currentPressButton, the event is logged and
                // dropped.
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerUp))
                {Log.e(TAG, "ignore btnDimmerUp"); return;}
                // When onLongClick returns false, Android still delivers onClick once the finger
                // lifts. So this branch is the release of a hold, not a tap. It ends the repeat,
                // zeroes the tick counter and sets sendBufEmpty back to true.
                if(btnLongPress){
                    Log.i(TAG, "buttonDimmerUp press btnLongPress = true");
                    btnLongPress = false;
                    num = 0;
                    sendBufEmpty = true;
                }
                else{
                    Log.i(TAG, "buttonDimmerUp press btnLongPress = false");
                    // A tap takes the lock before sending, and other buttons stay blocked until
                    // currentPressButton returns to currentPressButton_null. Nothing in this
                    // method sets it back.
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
                // Only the first long-click of a hold sends a step and sets btnLongPress. A second
                // long-click while the flag is still set only logs.
                if (btnLongPress == false) {
                    Log.i(TAG, "btnDimmerUp 自定义按钮处理长按一次相应,btnLongPress = false;");
                    btnLongPress = true;
                    currentPressButton = currentPressButton_dimmerUp;
                    btnDimmerUpProcess();
                }
                else{
                    Log.i(TAG, "btnDimmerUp 自定义按钮处理长按一次相应,btnLongPress = true;");
                }
                // Returning false leaves the click pending, so onClick above sees the release and
                // clears btnLongPress. Returning true here would leave btnLongPress set after the
                // finger lifts.
                return false;
            }
        });

        // The listener fires repeatedly while the button stays down. Steps are sent only once
        // onLongClick has set btnLongPress, so earlier ticks just increase num.
        btnDimmerUp.setOnLongTouchListener(new LongTouchBtn.LongTouchListener() {
            public void onLongTouch() {
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_dimmerUp))
                {Log.e(TAG, "ignore btnDimmerUp 正在长按"); return;}
                // num counts ticks within one hold. Here it is only written to the log, and the
                // release branch in onClick sets it back to 0.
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
        }, 400);



        //////////////////////////////down change brightness down///////////////////
        Log.i(TAG, "Create btnDimmerDown");
        btnDimmerDown = new LongTouchBtn(this, null);
        btnDimmerDown.setBackgroundResource(R.layout.button_dimmer_down_selector);
        btnDimmerDown.setTextColor(getResources().getColor(R.color.blue));
        btnDimmerDown.setText("夜灯");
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
        }, 400);



        //////////////////////////////down change white temp///////////////////
        Log.i(TAG, "Create btnWhiteDimmer");
        btnWhiteDimmer = new LongTouchBtn(this, null);
        btnWhiteDimmer.setBackgroundResource(R.layout.button_white_dimmer_selector);
        btnWhiteDimmer.setText("");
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
        }, 400);


        //////////////////////////////up change yellow temp///////////////////
        Log.i(TAG, "Create btnYellowDimmer");
        btnYellowDimmer = new LongTouchBtn(this, null);
        btnYellowDimmer.setBackgroundResource(R.layout.button_yellow_dimmer_selector);
        btnYellowDimmer.setText("");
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
        }, 400);


        //////////////////////////////ON OFF NIGHT ONOFF///////////////////
        btnOn = new Button(this);
        btnOn.setBackgroundResource(R.layout.button_on_selector);
        btnOn.setText("");
        btnOn.setTextColor(Color.BLUE);
        btnOn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While isRestartBle is true the press is dropped with no log and no dialog. The
                // lock is not touched.
                if(isRestartBle){
                    return;
                }
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_on))
                {Log.e(TAG, "ignore btnOn"); return;}
                // When the Bluetooth setting flag is false, the user sees the setting dialog and
                // no command is built.
                if (isBluetoothSettingEnable == false) {
                    showBluetoothSettingIsCloseAlertDialog();
                    return;
                }

                // currPage 1 to 3 picks slot currPage - 1 of switchDimmer. For example, page 2
                // uses switchDimmer[1] with Dimmer.page = 2 and switchNum = 1. Any other value
                // falls to default and the press does nothing, so switchDimmer needs at least
                // three entries.
                switch (currPage){
                    case 1:
                        // Checks run in this order: paired, then in range. An unpaired slot
                        // returns before isBleExist is read, and neither failure path takes the
                        // lock.
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            // The unpair dialog is held back while btnLongPress is set, so such a
                            // press returns silently.
                            if(btnLongPress ==  false) showUnPairAlertDialog();
                            return;
                        }

                        if(switchDimmer[0].isBleExist == true) {
                             //发送指令
                            Dimmer.page = 1;
                            Dimmer.switchNum = 0;
                            Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                            // The lock is taken only on the path that sends. The dialog paths
                            // leave currentPressButton as it was, so a later press can still
                            // proceed.
                            currentPressButton = currentPressButton_on;
                            sendMessage(0x87);

                        }
                        else
                        {
                            // This is the paired but out-of-range case. bleOutRangeDialog is
                            // reused, so it must exist before the first press reaches this branch.
                            bleOutRangeDialog.show();
                        }

                        break;
                    case 2:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false) showUnPairAlertDialog();
                            return;
                        }  if(switchDimmer[1].isBleExist == true) {
                             //发送指令
                            Dimmer.page = 2;
                            Dimmer.switchNum = 1;
                            Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                            currentPressButton = currentPressButton_on;
                            sendMessage(0x87);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case 3:
                        if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false) showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 3;
                            Dimmer.switchNum = 2;
                            Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                            currentPressButton = currentPressButton_on;
                            sendMessage(0x87);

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
                // Returning true consumes the long press, so no onClick follows when a held On
                // button is released and nothing is sent. This differs from the dimmer buttons,
                // which rely on that trailing click.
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

                // Checks run in this order: restart flag, lock, send flag, Bluetooth setting, then
                // page. Any failing check ends the press, and only the last two show a dialog.
                if(isRestartBle){
                    return;
                }
                if((currentPressButton != currentPressButton_null) && (currentPressButton != currentPressButton_off))
                {Log.e(TAG, "ignore btnOff"); return;}
                // Off and both switch buttons refuse to send while sendBufEmpty is false. Among
                // the handlers here, only the dimmer release branches set it back to true.
                if(sendBufEmpty == false){
                    Log.i(TAG,"sendBufEmpty == false");
                    return;
                }
                if (isBluetoothSettingEnable == false) {
                    showBluetoothSettingIsCloseAlertDialog();
                    return;
                }

                switch (currPage){
                    case 1:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[0].isBleExist == true) {

                            // Both branches set the same target fields, take the same lock value
                            // and send the same command.
                            if (switchDimmer[0].NightLightOnOff || switchDimmer[0].OnOff) {
                                //发送指令
                                Dimmer.page = 1;
                                Dimmer.switchNum = 0;
                                Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(0x90);
                            }
                            else {
                                //发送指令
                                Dimmer.page = 1;
                                Dimmer.switchNum = 0;
                                Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(0x90);
                            }
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case 2:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[1].isBleExist == true) {

                            if ((switchDimmer[1].NightLightOnOff)||(switchDimmer[1].OnOff)) {
                                //发送指令
                                Dimmer.page = 2;
                                Dimmer.switchNum = 1;
                                Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(0x90);

                            }
                            else {
                                //发送指令
                                Dimmer.page = 2;
                                Dimmer.switchNum = 1;
                                Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(0x90);
                            }
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case 3: if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {

                            if ((switchDimmer[2].NightLightOnOff)||(switchDimmer[2].OnOff)) {
                                //发送指令
                                Dimmer.page = 3;
                                Dimmer.switchNum = 2;
                                Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(0x90);

                            }
                            else {
                                //发送指令
                                Dimmer.page = 3;
                                Dimmer.switchNum = 2;
                                Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                                Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                                currentPressButton = currentPressButton_off;
                                sendMessage(0x90);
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
        btnSwitch1.setBackgroundResource(R.layout.button_switch1_on_selector);
        btnSwitch1.setText("");
        btnSwitch1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"buttonSwitch1 press");
                if(isRestartBle){
                    return;
                }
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
                    case 1:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[0].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 1;
                            Dimmer.switchNum = 0;
                            Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                            currentPressButton = currentPressButton_Switch1;
                            sendMessage(0x8a);

                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case 2:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[1].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 2;
                            Dimmer.switchNum = 1;
                            Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;
                            currentPressButton = currentPressButton_Switch1;
                            sendMessage(0x8a);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case 3:
                        if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 3;
                            Dimmer.switchNum = 2;
                            Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                            currentPressButton = currentPressButton_Switch1;
                            sendMessage(0x8a);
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
                // In this handler the lock is tested before isRestartBle, and either one blocks
                // the press. Both checks come before sendBufEmpty and the Bluetooth setting.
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
                    case 1:
                        if(switchDimmer[0].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[0].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 1;
                            Dimmer.switchNum = 0;
                            Dimmer.pairedDeviceAddress = switchDimmer[0].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[0].bleDeviceName;
                            currentPressButton = currentPressButton_Switch2;
                            sendMessage(0x8b);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }

                        break;
                    case 2:
                        if(switchDimmer[1].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[1].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 2;
                            Dimmer.switchNum = 1;
                            Dimmer.pairedDeviceAddress = switchDimmer[1].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[1].bleDeviceName;

                            currentPressButton = currentPressButton_Switch2;
                            sendMessage(0x8b);
                        }
                        else
                        {
                            bleOutRangeDialog.show();
                        }
                        break;
                    case 3:
                        if(switchDimmer[2].isPaired ==  false)
                        {
                            if(btnLongPress ==  false)  showUnPairAlertDialog();
                            return;
                        }
                        if(switchDimmer[2].isBleExist == true) {
                            //发送指令
                            Dimmer.page = 3;
                            Dimmer.switchNum = 2;
                            Dimmer.pairedDeviceAddress = switchDimmer[2].bleDeviceAddress;
                            Dimmer.pairedDeviceName = switchDimmer[2].bleDeviceName;
                            currentPressButton = currentPressButton_Switch2;
                            sendMessage(0x8b);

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

}
