/*
 * Plain unit tests of BluetoothDimmerClass without the app. The key methods must put the command
 * byte at 0, the key at 1 and the PWM level at 2, and the paired address in bytes 10 to 15.
 * ParaseAvertData must walk length-prefixed advertisement structures into UUID and Status.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BluetoothDimmerClassTest {
    private final BluetoothDimmerClass dimmer = new BluetoothDimmerClass();

    private byte[] address() {
        // The end of copyOfRange is exclusive, so this is the six bytes 10 to 15.
        return Arrays.copyOfRange(dimmer.commandBuf, 10, 16);
    }

    @Test
    public void keyFrameCarriesCommandKeyAndPairedAddress() {
        dimmer.pairedDeviceAddress = "AA:BB:CC:DD:EE:FF";
        dimmer.KeyNightLight();
        assertEquals(BluetoothDimmerClass.COMMAND_BUTTON, dimmer.commandBuf[0]);
        assertEquals(BluetoothDimmerClass.KEY_NIGHT_LIGHT, dimmer.commandBuf[1]);
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF}, address());

        // Lower-case hex must parse too, as the expected bytes 0x0A to 0x5F show.
        dimmer.pairedDeviceAddress = "0a:1b:2c:3d:4e:5f";
        dimmer.KeySetWhitePwm((byte) 0x7F);
        assertEquals(BluetoothDimmerClass.KEY_SET_WHITE_PWM, dimmer.commandBuf[1]);
        assertEquals(0x7F, dimmer.commandBuf[2]);
        assertArrayEquals(new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, address());

        dimmer.KeyOff();
        assertEquals(BluetoothDimmerClass.KEY_OFF, dimmer.commandBuf[1]);
        assertEquals("a later key keeps the PWM byte", 0x7F, dimmer.commandBuf[2]);
    }

    @Test
    public void missingOrShortAddress() {
        dimmer.pairedDeviceAddress = "11:22:33:44:55:66";
        dimmer.KeyOn();
        dimmer.pairedDeviceAddress = null;
        dimmer.KeyAllOff();
        assertEquals(BluetoothDimmerClass.KEY_ALL_OFF, dimmer.commandBuf[1]);
        assertArrayEquals("no address keeps the previous bytes", new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, address());

        // The last group has one digit instead of two.
        dimmer.pairedDeviceAddress = "11:22:33:44:55:6";
        dimmer.KeyOn();
        assertArrayEquals("a too-short address gives zero bytes", new byte[6], address());
    }

    @Test
    public void goodAdvertisementFillsUuidAndStatusSkippingZeroLengths() {
        // Each structure is a length byte that counts the type and the payload, then the type:
        // 0x03 covers type 0x02 and two UUID bytes, and 0x09 covers type 0x16 and eight status
        // bytes. Zero lengths in between are stepped over.
        byte[] data = {
                0x00,                                   // zero length: skipped
                0x03, 0x02, 0x12, 0x34,                 // UUID
                0x00, 0x00,
                0x09, 0x16, 1, 2, 3, 4, 5, 6, 7, 8,     // status
                0x00};
        assertTrue(dimmer.ParaseAvertData(data));
        assertArrayEquals(new byte[] {0x12, 0x34}, dimmer.UUID);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, dimmer.Status);
    }

    @Test
    public void shortOrTruncatedStructuresAreIgnored() {
        byte[] before = {9, 9, 9, 9, 9, 9, 9, 9};
        dimmer.Status = before.clone();
        // A length of 8 leaves only seven status bytes after the type, which must be rejected with
        // Status left as it was.
        assertFalse("0x16 with 7 status bytes", dimmer.ParaseAvertData(new byte[] {0x08, 0x16, 1, 2, 3, 4, 5, 6, 7}));
        assertArrayEquals(before, dimmer.Status);

        assertTrue("a status structure running past the end stops the walk; the UUID before it counts",
                dimmer.ParaseAvertData(new byte[] {0x03, 0x02, 0x56, 0x78, 0x09, 0x16, 1, 2, 3}));
        assertArrayEquals(before, dimmer.Status);
        assertArrayEquals(new byte[] {0x56, 0x78}, dimmer.UUID);
    }
}
