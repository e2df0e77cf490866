/*
 * Holds the state of one Bluetooth LE dimmer and builds the 16-byte commands for it. Each Key
 * method writes a command code and a key code into commandBuf, then copies the paired address into
 * its last six bytes; sending the buffer is left to the caller. Pairing is a step machine that the
 * caller drives through pairingStep: it writes a request, reads the reply and checks it over three
 * calls. ParaseAvertData fills UUID and Status from scanned advertising bytes, apart from the
 * command path.
 */
package com.minolio.zbsmarthome;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class BluetoothDimmerClass {
	private static final String TAG = "BluetoothDimmerClass";
	
	/**
	 * Size of every command and pairing buffer; the paired address fills its last six bytes, 10 to
	 * 15.
	 */
	public static final int SIMPLEPROFILE_CHAR5_LEN = 16;

	//primary command code
	public static final byte COMMAND_AVERTDATA			= (byte)0;
	public static final byte COMMAND_BUTTON 			= (byte)1;
	public static final byte COMMAND_PAIR_REMOTE_REQUIRE= (byte)2;
	public static final byte COMMAND_PAIR_REMOTE_ANSWER	= (byte)3;
	public static final byte COMMAND_PAIR_MOBILE_REQUIRE= (byte)4;
	public static final byte COMMAND_PAIR_MOBILE_ANSWER = (byte)5;
	public static final byte COMMAND_STATUS				= (byte)0x55;
	public static final byte KEY_INVALID			= (byte)-1;
	public static final byte KEY_DIMMER_UP			= (byte)1;
	public static final byte KEY_DIMMER_DOWN		= (byte)2;
	public static final byte KEY_WHITE_DIMMER		= (byte)3;
	public static final byte KEY_YELLOW_DIMMER		= (byte)4;
	public static final byte KEY_WHITE_FULL			= (byte)5;
	public static final byte KEY_YELLOW_FULL		= (byte)6;
	public static final byte KEY_ON					= (byte)7;
	public static final byte KEY_OFF				= (byte)8;
	public static final byte KEY_NIGHT_LIGHT		= (byte)9;
	public static final byte KEY_SWITCH1_ONOFF		= (byte)10;
	public static final byte KEY_SWITCH2_ONOFF		= (byte)11;
	public static final byte KEY_CHANGE_LIGHT		= (byte)12;
	public static final byte KEY_SET_WHITE_PWM		= (byte)13;
	public static final byte KEY_SET_YELLOW_PWM		= (byte)14;
	public static final byte KEY_ALL_LIGHT			= (byte)15;
	public static final byte KEY_ALL_OFF			= (byte)16;
	public static final byte KEY_SWITCH1_ON			= (byte)17;
	public static final byte KEY_SWITCH1_OFF		= (byte)18;
	public static final byte KEY_SWITCH2_ON			= (byte)19;
	public static final byte KEY_SWITCH2_OFF		= (byte)20;
	
	/**
	 * Layout: byte 0 is the command code, byte 1 the key code, byte 2 the PWM value for the two
	 * set-PWM keys, and bytes 10 to 15 the paired address. Bytes that a Key method does not write
	 * keep what an earlier call left.
	 */
	public byte[] commandBuf = new byte[SIMPLEPROFILE_CHAR5_LEN];
	/**
	 * UUID and Status are written only by ParaseAvertData, and they keep earlier values when a
	 * later parse lacks the matching record.
	 */
	public byte[] UUID = new byte[2];
	public byte[] Status = new byte[8];
	public BluetoothDevice device;

	public String pairedDeviceAddress;
	public String pairedDeviceName;
	public int rssi;
	public int switchNum;
	public int page;
	public boolean isExist;
	public boolean isPairing = false;
	public boolean isPaired = false;
	/**
	 * Selects which Pairing step runs; nothing in this class changes it, so the caller sets 0, 1
	 * and 2 in turn.
	 */
	public int pairingStep = 0;
	public BluetoothDimmerClass() {
		super();
		for(int i=0;i<commandBuf.length;i++) {
			commandBuf[i] = (byte)0x00;
		}		
		pairedDeviceAddress = null;
		pairedDeviceName = null;
		isExist = false;
	}

	public void KeyOn() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_ON;
		SetMacAddressToCommandBuf();
	}
	public void KeyOff() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_OFF;
		SetMacAddressToCommandBuf();
	}
	public void KeyAllOff() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_ALL_OFF;
		SetMacAddressToCommandBuf();
	}
	public void KeyNightLight() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_NIGHT_LIGHT;
		SetMacAddressToCommandBuf();
	}	
	public void KeyDimmerUp() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_DIMMER_UP;
		SetMacAddressToCommandBuf();
	}	
	public void KeyDimmerDown() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_DIMMER_DOWN;
		SetMacAddressToCommandBuf();
	}	
	public void KeyWhiteDimmer() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_WHITE_DIMMER;
		SetMacAddressToCommandBuf();
	}	
	public void KeyYellowDimmer() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_YELLOW_DIMMER;
		SetMacAddressToCommandBuf();
	}	
	public void KeyChangeLight() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_CHANGE_LIGHT;
		SetMacAddressToCommandBuf();
	}	
	public void KeySwitch1On() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SWITCH1_ON;
		SetMacAddressToCommandBuf();
	}	
	public void KeySwitch1Off() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SWITCH1_OFF;
		SetMacAddressToCommandBuf();
	}	
	public void KeySwitch1() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SWITCH1_ONOFF;
		SetMacAddressToCommandBuf();
	}	
	public void KeySwitch2On() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SWITCH2_ON;
		SetMacAddressToCommandBuf();
	}	
	public void KeySwitch2Off() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SWITCH2_OFF;
		SetMacAddressToCommandBuf();
	}	
	public void KeySwitch2() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SWITCH2_ONOFF;
		SetMacAddressToCommandBuf();
	}	
	public void KeyAllWhite() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_WHITE_FULL;
		SetMacAddressToCommandBuf();
	}	
	public void KeyAllYellow() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_YELLOW_FULL;
		SetMacAddressToCommandBuf();
	}	
	public void KeyAllLight() {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_ALL_LIGHT;
		SetMacAddressToCommandBuf();
	}	
	/**
	 * Of all the Key methods, only the two set-PWM methods write byte 2.
	 */
	public void KeySetWhitePwm(byte Pwm) {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SET_WHITE_PWM;
		commandBuf[2] = Pwm;
		SetMacAddressToCommandBuf();
	}	
	public void KeySetYellowPwm(byte Pwm) {
		commandBuf[0] = COMMAND_BUTTON;
		commandBuf[1] = KEY_SET_YELLOW_PWM;
		commandBuf[2] = Pwm;
		SetMacAddressToCommandBuf();
	}

	/**
	 * Copies address bytes 0 to 5 into commandBuf[10..15], since i+6-16 is i-10. With no paired
	 * address those bytes stay as they were, which is zero on a new object.
	 */
	private void SetMacAddressToCommandBuf() {
		if(pairedDeviceAddress!=null) {
			byte[] address = MacAddressStringToByte(pairedDeviceAddress);
			for(int i=10;i<16;i++) {
				commandBuf[i] = address[i+6-16];
			}
		}else {
			return;
		}
	}
	/**
	 * Returns true when step 0 or 1 has issued its write or read, or when step 2 finds a pairing
	 * answer; any other step value returns false.
	 */
	public boolean Pairing(BluetoothLeService bleService,BluetoothGattCharacteristic character) {
		byte[] buf = new byte[SIMPLEPROFILE_CHAR5_LEN];
		boolean bTrue = false;
		
		switch(pairingStep) {
			case 0: // Write Mac Address
				// device must be set before step 0. Each address byte is XORed with 0x88 into
				// buf[1..6], and bytes 7 to 15 stay zero.
				byte[]  address = MacAddressStringToByte(device.getAddress());
				buf[0] = COMMAND_PAIR_MOBILE_REQUIRE;
				for(int i=0;i<6;i++) {
					buf[i+1] = (byte)(address[i]^0x88);
				}
				
				String str="";
				for(int i=0;i<10;i++) {
					str += String.format("%02X ", buf[i]); 
				}			
				Log.i(TAG,str);				
				character.setValue(buf);
				bleService.writeCharacteristic(character);
				bTrue = true;
				break;
			// Only asks for a read; step 2 takes the reply from the characteristic's stored value.
			case 1: // Read 
				bleService.readCharacteristic(character);
				bTrue = true;
				break;
			case 2: // Pairing result
				// Pairing ends here whatever the reply. The logging loop needs the value to be at
				// least 10 bytes long, and true comes back only when byte 0 equals
				// COMMAND_PAIR_MOBILE_ANSWER; the XOR with 0x66 is used just for the log.
				isPairing = false;
				buf = character.getValue();				
				String str2="";
				for(int i=0;i<10;i++) {
					str2 += String.format("%02X ", buf[i]); 
				}
				Log.i(TAG,"Read Result: "+ str2);
				if(buf[0]==COMMAND_PAIR_MOBILE_ANSWER) {
					str2="";
					for(int i=0;i<6;i++) {
						str2 += String.format("%02X ", (byte)(buf[i+1]^0x66)); 
					}							
					Log.i(TAG,"Read MAC: "+ str2);
					bTrue = true;
				}
				break;
			default:
				break;
		}
		return bTrue;
	}
	/**
	 * Expects the 17-character colon form. A shorter string yields six zero bytes; for example
	 * "01:23:45:67:89:AB" gives 0x01,0x23,0x45,0x67,0x89,0xAB.
	 */
	private static byte[] MacAddressStringToByte(String mac) {
		int i,j;
		byte[] bString = mac.getBytes();
		byte[] bBuf = new byte[6];
		
		for(i = 0; i < 6; i++) {
			bBuf[i] = 0;
		}
		if(bString.length>=17) {
			// Each pass reads a high and a low digit, then skips the separator without checking
			// it: pass 0 reads 0 and 1, pass 1 reads 3 and 4, and so on up to 15 and 16.
			for(i = 0, j = 0; i < 17 ; i++, j++) {
				bBuf[j] = AsciiToHex(bString[i]);
				bBuf[j] = (byte)(bBuf[j]<<4);
				i++;
				bBuf[j] = (byte)(bBuf[j]|AsciiToHex(bString[i]));
				i++;
			}
		}
		return bBuf;
	}
	/**
	 * Maps '0'-'9', 'A'-'F' and 'a'-'f' to 0 to 15, so 'b' (0x62) becomes 11; any other byte
	 * becomes 0.
	 */
	private static byte AsciiToHex(byte data) { 
		if(data>=0x30 && data <= 0x39) {
			return (byte)(data-0x30);
		}else if(data >=0x41 && data <=0x46) {
			return (byte)(data-0x41+10);
		}else if(data >=0x61 && data <=0x66) {
			return (byte)(data-0x61+10);
		}
		return 0;
	}
	/**
	 * Walks records made of a length byte, then a type byte, then length-1 data bytes. Returns
	 * true if a UUID or status record was taken.
	 */
	public boolean ParaseAvertData(byte[] data) {
		boolean bTrue = false;
		
		for(int i=0;i<data.length;) {
			int len = data[i] & 0xFF;
			if(len>0) {
				// Stops at a record whose last byte would lie at or past the end of data.
				if(i+len>=data.length) {
					break;
				}
				// Example: 3,0x02,0xAA,0xBB sets UUID to 0xAA,0xBB, and the next record starts at
				// index 4.
				switch(data[i+1]) {
					case 0x02 : // Get UUID
						if(len>2) {
							UUID[0] = data[i+2];
							UUID[1] = data[i+3];
							bTrue = true;
						}
						break;
					case 0x16 : // Get status
						if(len>8) {
							for(int j=0;j<8;j++) {
								Status[j] = data[i+j+2];
							}
							bTrue = true;
						}
						break;
				}
			}
			// A zero length byte moves on by one, so zero padding is stepped over.
			i = i + len + 1;
		}
		return bTrue;
	}
	
}
