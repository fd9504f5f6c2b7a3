/*
 * Callbacks through which BluetoothManager reports join results, received data and disconnections.
 */
package com.quanovia.lib;

public interface BluetoothManagerListener {
	void onServerCreated(boolean success);
	
	void onServerJoined(boolean success);
	
	void onDataReceived(String peerId, String data);

	void onStateChanged(String peerId, int newState);
}
