package com.quanovia.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the device's insecure RFCOMM socket, which Robolectric's BluetoothDevice lacks:
 * createInsecureRfcommSocketToServiceRecord hands out the socket that its secure sibling gives.
 */
@Implements(BluetoothDevice.class)
public class ShadowInsecureBluetoothDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}
}
