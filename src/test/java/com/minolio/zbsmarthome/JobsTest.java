package com.minolio.zbsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JobsTest extends AppTestBase {

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With the adapter off at launch the activity asks for ACTION_REQUEST_ENABLE; cancelling
        // leaves Bluetooth off, and a tap then shows the prompt to turn it on.
        shadowOf(adapter).setEnabled(false);
        start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        button("客厅调光开").performClick();
        assertEquals("请打开蓝牙设置！", dialogMessage());
        dismissDialogs();

        // Bringing the activity back to the foreground asks again; this time the adapter is
        // switched on before RESULT_OK, and the app must start an LE scan.
        controller.pause().stop().start().resume();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue((boolean) field("mScanning"));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void advertisementsDriveIconsAndSilenceShowsNotConnected() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        // Five taps on the hidden debug button turn debug on at the next tick.
        for (int tap = 0; tap < 5; tap++) ((View) field("debugBtn")).performClick();
        activity.sendMessage(MainActivity.MESSAGE.MSG_Timer);
        pair(dimmerButton(0), dimmer);
        // 0b110 is expected to show both relays on with the dimmer off, and 0b001 the dimmer on
        // with switch 1 off.
        dimmer.status[5] = 0b110;
        idle(2);
        assertEquals("button_mpg_dimmer_off_selector", background(dimmerButton(0)));
        assertEquals("button_switch1_on_selector", background(field("btnSwitch1")));
        assertEquals("button_switch2_on_selector", background(field("btnSwitch2")));
        assertTrue(texts().contains("-60"));
        dimmer.status[5] = 0b001;
        idle(2);
        assertEquals("button_mpg_dimmer_on_selector", background(dimmerButton(0)));
        assertEquals("button_switch1_off_selector", background(field("btnSwitch1")));
        // Bytes 2 to 7 all zero read as on, with the relays off.
        dimmer.status[5] = 0b110;
        idle(2);
        java.util.Arrays.fill(dimmer.status, 2, 8, (byte) 0);
        dimmer.status[0] = 1;
        idle(2);
        assertEquals("button_mpg_dimmer_on_selector", background(dimmerButton(0)));
        assertEquals("button_switch2_off_selector", background(field("btnSwitch2")));

        // Sixty ticks half a second apart, with the device still advertising, keep the on icon;
        // the same run after inRange goes false must turn it into the not-connected icon.
        for (int tick = 0; tick < 60; tick++) {
            activity.sendMessage(MainActivity.MESSAGE.MSG_Timer);
            idle(0.5);
        }
        assertEquals("button_mpg_dimmer_on_selector", background(dimmerButton(0)));
        dimmer.inRange = false;
        for (int tick = 0; tick < 60; tick++) {
            activity.sendMessage(MainActivity.MESSAGE.MSG_Timer);
            idle(0.5);
        }
        assertEquals("button_mpg_dimmer_unconnect_selector", background(dimmerButton(0)));
    }

    private static void type(AlertDialog dialog, String text) {
        // Walks the dialog's views breadth first and sets the text of every EditText it finds.
        View root = dialog.getWindow().getDecorView();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof EditText) ((EditText) view).setText(text);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void renameAndUnpairAreShownAndStored() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        pair(dimmerButton(0), dimmer);
        menu(dimmerButton(0), 2);
        type(latestAlert(), "书房");
        // The positive button stores the name, which must then appear on the slot, on the page's
        // on and off buttons and in row 1 of SWITCH_DIMMER_TABLE.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0.5);
        button("书房");
        button("书房开");
        button("书房关");
        assertTrue(texts().contains("书房"));
        assertEquals("书房", row("SWITCH_DIMMER_TABLE", 1)[0]);

        button("其它开关").performClick();
        // Slot index 3 on the other-switches page is stored as row ID 4, as the row check shows.
        menu(mainSlot(3), 2);
        type(latestAlert(), "走廊");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0.5);
        assertTrue(texts().contains("走廊"));
        assertEquals("走廊", row("SWITCH_TABLE", 4)[0]);

        menu(dimmerButton(0), 3);
        // Unpairing is confirmed with this dialog's negative button; the address and name columns
        // then hold the text "null", not SQL NULL, since getString would return null for the
        // latter.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0.5);
        assertEquals("null", row("SWITCH_DIMMER_TABLE", 1)[1]);
        assertEquals("null", row("SWITCH_DIMMER_TABLE", 1)[2]);
        assertEquals("button_mpg_dimmer_unpaired_selector", background(dimmerButton(0)));
    }

    @Test
    public void pairingAndRenamingFromAnotherDimmerPageLeaveThePageShownItsOwnCaptions() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        // Slot index 1 is paired, and its page's off button must reach the device; renaming slot
        // index 2 afterwards must leave this page's title and captions unchanged.
        pair(dimmerButton(1), dimmer);
        button("主卧调光关").performClick();
        idle(3);
        assertEquals(BluetoothDimmerClass.KEY_ALL_OFF, dimmer.lastKey());

        menu(dimmerButton(2), 2);
        type(latestAlert(), "客房");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0.5);
        assertEquals("客房", ((TextView) dimmerButton(2)).getText().toString());
        assertEquals("主卧调光", ((TextView) field("dimmerTitleTextView1")).getText().toString());
        button("主卧调光开");
        button("主卧调光关");
    }

    @Test
    public void airconScreenSendsOnAndOffAndCloses() {
        StandInDevice aircon = new StandInDevice(adapter, "Aircon-01", "11:22:33:44:55:77");
        start();
        button("其它开关").performClick();
        // Aircon-01 paired to slot index 1 must take the air-conditioner icon, and tapping the
        // slot opens a control screen captioned for switch 2.
        pair(mainSlot(1), aircon);
        assertEquals("button_aircondition_selector", background(mainSlot(1)));
        mainSlot(1).performClick();
        idle(0.5);
        assertTrue(texts().contains("开关2 控制中..."));
        button("开").performClick();
        idle(3);
        assertEquals(BluetoothDimmerClass.KEY_ON, aircon.lastKey());
        button("关").performClick();
        idle(3);
        assertEquals(BluetoothDimmerClass.KEY_ALL_OFF, aircon.lastKey());
        // Exactly two frames, so opening the screen sends nothing of its own.
        assertEquals(2, aircon.commands.size());
        button("返回").performClick();
        assertFalse(texts().contains("返回"));
        assertTrue(mainSlot(1).isShown());
    }

    @Test
    public void allOffTurnsOffEachDeviceThatIsOnOnce() {
        StandInDevice first = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        StandInDevice second = new StandInDevice(adapter, "Dimmer-02", "11:22:33:44:55:88");
        StandInDevice off = new StandInDevice(adapter, "Dimmer-03", "11:22:33:44:55:99");
        // Each device is brought into range just before its own pairing.
        second.inRange = false;
        off.inRange = false;
        start();
        pair(dimmerButton(0), first);
        off.inRange = true;
        pair(dimmerButton(1), off);
        second.inRange = true;
        button("其它开关").performClick();
        pair(mainSlot(0), second);
        off.status[5] = 0;
        idle(2);
        button("全关").performClick();
        // Ten seconds covers both devices; by then the progress dialog with the all-off message
        // must be closed.
        idle(10);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertEquals("正在关闭全部灯......", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals(1, first.commands.size());
        assertEquals(1, second.commands.size());
        // The device that reports status byte 5 as zero counts as off and gets no frame.
        assertEquals(0, off.commands.size());
        assertEquals(BluetoothDimmerClass.KEY_ALL_OFF, first.lastKey());
        assertEquals(BluetoothDimmerClass.KEY_ALL_OFF, second.lastKey());
        assertFalse(first.lightOn() || second.lightOn());
    }

    @Test
    public void allOffSendsOnceToADeviceStoredInTwoSlots() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        pair(dimmerButton(0), dimmer);
        // Writes the same device into SWITCH_TABLE row 2 outside the app, then restarts so both
        // slots load from the database; all-off must still send a single frame.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("SwitchDataBase.db").getPath(), null, 0);
        db.execSQL("UPDATE SWITCH_TABLE SET bleDeviceAddress = ?, bleDeviceName = ? WHERE ID = ?",
                new Object[] {"11:22:33:44:55:66", "Dimmer-01", 2});
        db.close();
        restart();
        idle(2);
        button("全关").performClick();
        idle(10);
        assertEquals(1, dimmer.commands.size());
        assertFalse(dimmer.lightOn());
    }

    @Test
    public void silentDeviceIsRetriedThenGivenUp() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        pair(dimmerButton(0), dimmer);
        // GATT objects created so far are counted, so only the attempts caused by this tap are
        // measured.
        int links = shadowOf(dimmer.device).getBluetoothGatts().size();
        dimmer.inRange = false;
        button("客厅调光开").performClick();
        idle(6);
        // Three connect attempts within six seconds, then the timeout toast, and no frame reaches
        // the device.
        assertEquals(3, shadowOf(dimmer.device).getBluetoothGatts().size() - links);
        assertEquals("连接超时中断", ShadowToast.getTextOfLatestToast());
        assertTrue(dimmer.commands.isEmpty());
    }

    @Test
    public void stuckLinkRestartsBluetoothAndTheAppRecovers() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        pair(dimmerButton(0), dimmer);
        dimmer.stuck = true;
        button("客厅调光开").performClick();
        idle(16);
        // With stuck set, sixteen seconds after the tap the app is expected to show a dialog, mark
        // the slot not connected, set isRestartBle and turn the adapter off.
        AlertDialog restart = latestAlert();
        assertTrue(restart.isShowing());
        assertEquals("button_mpg_dimmer_unconnect_selector", background(dimmerButton(0)));
        assertTrue((boolean) field("isRestartBle"));
        assertFalse(adapter.isEnabled());

        // The test sends the adapter's state broadcasts itself: on STATE_OFF the app must enable
        // the adapter again, and on STATE_ON it must close the dialog and clear isRestartBle.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0.1);
        assertTrue(adapter.isEnabled());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(2);
        assertFalse(restart.isShowing());
        assertFalse((boolean) field("isRestartBle"));
        dimmer.stuck = false;
        idle(2);
        assertEquals("button_mpg_dimmer_on_selector", background(dimmerButton(0)));
    }
}
