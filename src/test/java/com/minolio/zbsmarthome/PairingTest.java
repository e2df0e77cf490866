/*
 * Drives pairing against StandInDevice modules. A dimmer whose address matches the pair request
 * answers it and is stored in its dimmer slot. Without any device, the search ends with a "none
 * found" message and leaves the slot empty. A paired main slot toggles its module between the
 * all-off and on keys, and its icon follows the light bit the module advertises.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PairingTest extends AppTestBase {

    @Test
    public void pairsDimmerIntoDimmerSlotAndStoresIt() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-01", "11:22:33:44:55:66");
        start();
        pair(dimmerButton(0), dimmer);
        assertTrue(dimmer.paired);
        // A row reads label, address, then device name.
        assertArrayEquals(new String[] {"客厅调光", "11:22:33:44:55:66", "Dimmer-01"}, row("SWITCH_DIMMER_TABLE", 1));
    }

    @Test
    public void pairingEndsWhenNoPairableDeviceIsFound() {
        start();
        menu(dimmerButton(1), 1);
        // After 25 seconds the search must still be running, and by 35 seconds it must have ended.
        idle(25);
        assertFalse("没有找到可配对的设备".equals(dialogMessage()));
        idle(10);
        assertEquals("没有找到可配对的设备", dialogMessage());
        // The string "null" marks an unpaired slot, as in the seeded table.
        assertEquals("null", row("SWITCH_DIMMER_TABLE", 2)[1]);
    }

    @Test
    public void tappingPairedMainSlotSendsKeyOnAndFlipsItsIcon() {
        StandInDevice dimmer = new StandInDevice(adapter, "Dimmer-02", "11:22:33:44:55:88");
        start();
        button("其它开关").performClick();
        pair(mainSlot(0), dimmer);
        assertArrayEquals(new String[] {"开关1", "11:22:33:44:55:88", "Dimmer-02"}, row("SWITCH_TABLE", 1));
        // Lets an advertisement arrive; pairing set the light bit, so the icon shows on.
        idle(2);
        assertEquals("button_bulb_on_selector", background(mainSlot(0)));
        mainSlot(0).performClick();
        idle(3);
        // The first tap on a lit slot sends KEY_ALL_OFF, which clears status bytes 5 and 6.
        assertEquals(BluetoothDimmerClass.KEY_ALL_OFF, dimmer.lastKey());
        assertFalse(dimmer.lightOn());
        assertEquals("button_bulb_off_selector", background(mainSlot(0)));
        mainSlot(0).performClick();
        idle(3);
        assertEquals(BluetoothDimmerClass.KEY_ON, dimmer.lastKey());
        byte[] frame = dimmer.commands.get(1);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, (byte) 0x88}, Arrays.copyOfRange(frame, 10, 16));
        assertTrue(dimmer.lightOn());
        assertEquals("button_bulb_on_selector", background(mainSlot(0)));
    }
}
