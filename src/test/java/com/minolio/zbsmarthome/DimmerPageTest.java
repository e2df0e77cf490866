/*
 * Drives the dimmer page of the running app against a StandInDevice paired to the first dimmer
 * slot. Each control must send one frame with its own key, and the device's status must change to
 * match. press clicks, waits three seconds for the connect and the write, and then expects exactly
 * one new command.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class DimmerPageTest extends AppTestBase {

    private StandInDevice dimmer;

    private void startPaired() {
        dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        pair(dimmerButton(0), dimmer);
    }

    private void press(View button, byte key) {
        int before = dimmer.commands.size();
        button.performClick();
        idle(3);
        // Exactly one more frame, so a click must not send twice or be lost.
        assertEquals(before + 1, dimmer.commands.size());
        assertEquals(key, dimmer.lastKey());
    }

    @Test
    public void eachControlSendsItsKeyToThePageDevice() {
        startPaired();
        // Captions are looked up as shown on screen, so this also checks that the page carries the
        // first slot's labels.
        press(button("客厅调光关"), BluetoothDimmerClass.KEY_ALL_OFF);
        assertFalse(dimmer.lightOn());
        press(button("客厅调光开"), BluetoothDimmerClass.KEY_ON);
        assertTrue(dimmer.lightOn());
        press(button("夜灯"), BluetoothDimmerClass.KEY_DIMMER_DOWN);
        assertEquals(4, dimmer.status[2]);
        // These controls are fetched through MainActivity's static fields rather than by caption.
        press(field("btnDimmerUp"), BluetoothDimmerClass.KEY_DIMMER_UP);
        press(field("btnDimmerUp"), BluetoothDimmerClass.KEY_DIMMER_UP);
        assertEquals(6, dimmer.status[2]);
        press(field("btnWhiteDimmer"), BluetoothDimmerClass.KEY_WHITE_DIMMER);
        assertEquals(6, dimmer.status[3]);
        press(field("btnYellowDimmer"), BluetoothDimmerClass.KEY_YELLOW_DIMMER);
        assertEquals(5, dimmer.status[3]);
        press(field("btnSwitch1"), BluetoothDimmerClass.KEY_SWITCH1_ONOFF);
        press(field("btnSwitch2"), BluetoothDimmerClass.KEY_SWITCH2_ONOFF);
        assertEquals(7, dimmer.status[5]);
        assertEquals("button_switch1_on_selector", background(field("btnSwitch1")));
        assertEquals("button_switch2_on_selector", background(field("btnSwitch2")));
    }

    @Test
    public void heldUpButtonRepeatsEvery400msAndControlsAnswerOnceLetGo() {
        startPaired();
        View up = field("btnDimmerUp");
        long down = SystemClock.uptimeMillis();
        // Touch down starts the LongTouchBtn repeat; after one second at least one frame has gone
        // out, and each further 400 ms must add exactly one.
        up.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1);
        int first = dimmer.commands.size();
        assertTrue(first >= 1);
        idle(0.4);
        assertEquals(first + 1, dimmer.commands.size());
        idle(0.4);
        assertEquals(first + 2, dimmer.commands.size());
        long up2 = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(down, up2, MotionEvent.ACTION_UP, 10, 10, 0));
        // After release no frame may arrive in the next two seconds, and every frame sent by the
        // hold carries KEY_DIMMER_UP.
        int released = dimmer.commands.size();
        idle(2);
        assertEquals(released, dimmer.commands.size());
        for (byte[] frame : dimmer.commands) assertEquals(BluetoothDimmerClass.KEY_DIMMER_UP, frame[1]);
        idle(2);
        // After the hold, a plain click on another control must still get through.
        press(button("客厅调光关"), BluetoothDimmerClass.KEY_ALL_OFF);
    }
}
