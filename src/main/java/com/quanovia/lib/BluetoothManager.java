/*
 * Singleton that ties the Android Bluetooth adapter and a BluetoothChatService to a game's peer
 * messaging. Call create() first to supply the context and listener, then startService() or
 * joinServer() to build and start the chat service through setUpChat. sendServer and sendClient
 * wrap text in BluetoothData JSON and write the bytes to a device id. Traffic from the service
 * arrives on mHandler, which decodes the JSON, records a two-way mapping between game peer ids and
 * device peer ids, and forwards data, join results and disconnects to the listener. joinServer
 * registers mReceiver, which collects discovered devices in bluetoothDevices; disconnect and
 * stopSearch unregister it.
 */
package com.quanovia.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.cocos2dx.cpp.DLog;

public class BluetoothManager {

	private final String TAG = BluetoothManager.class.getSimpleName();

	/**
	 * Created on the first call to getInstance and kept for the life of the process.
	 */
	private static BluetoothManager instance;

	/**
	 * Request codes passed to startActivityForResult, so the Activity's onActivityResult can tell
	 * the enable prompt from the discoverable prompt.
	 */
	public static int REQUEST_ENABLE_BLUETOOTH = 1002;
	public static int REQUEST_BLUETOOTH_DISCOVERABLE = 1003;

	/**
	 * Set by setName and sent as the sender peerId in every outgoing BluetoothData. It stays null
	 * until setName runs.
	 */
	private String myPeerId;

	private Context context;

	/**
	 * joinServer replaces this with a new empty list, and mReceiver appends each device that
	 * discovery finds.
	 */
	public List<BluetoothDevice> bluetoothDevices;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;

	public enum Mode {
		NONE, CLIENT, SERVER
	};

	public Mode mode;

	/**
	 * Values reported as newState to BluetoothManagerListener.onStateChanged. The handler sends
	 * NOT_CONNECTED when a device drops.
	 */
	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;

	private BluetoothManagerListener listener;

	/**
	 * Kept in step by the MESSAGE_DATA_RECEIVED case. For example, device id "AA" sending peer_id
	 * "alice" stores alice→AA here and AA→alice in the other map. sendClient routes through
	 * devicePeerIdByGamePeerId, so a peer can be addressed only after it has sent at least one
	 * message.
	 */
	private HashMap<String, String> gamePeerIdByDevicePeerId = new HashMap<String, String>();
	private HashMap<String, String> devicePeerIdByGamePeerId = new HashMap<String, String>();

	private BluetoothManager() {
	}

	/**
	 * Logs whether the device has an adapter but does not keep it; create() fetches the adapter
	 * again.
	 */
	public static BluetoothManager getInstance() {
		if (instance == null) {
			instance = new BluetoothManager();

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			if (bluetoothAdapter == null) {
				Log.e("", "bluetooth not support");
			} else {
				Log.e("", "bluetooth support");
			}
		}
		return instance;
	}

	/**
	 * Must run before the other methods, which use context and mBluetoothAdapter. On a device
	 * without Bluetooth the adapter stays null, which supportBluetooth() reports.
	 */
	public void create(Context context, BluetoothManagerListener listener) {
		this.context = context;

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
		}
		this.listener = listener;
	}

	public void onStart() {

	}

	/**
	 * Renames the local adapter and uses the same string as this side's peer id in outgoing
	 * messages.
	 */
	public void setName(String name) {
		mBluetoothAdapter.setName(name);
		myPeerId = name;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver isn't registered.
	 * Catching it lets disconnect run repeatedly or without a prior joinServer. Setting
	 * mChatService to null makes the next startService or joinServer build a fresh service.
	 */
	public void disconnect() {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}

		if (mChatService != null) {
			mChatService.stop();

			mChatService = null;

			onStart();
		}
	}

	public void onResume() {
		if (mChatService != null) {
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
			}
		}
	}

	public void onDestroy() {
		disconnect();
	}

	public boolean supportBluetooth() {
		return mBluetoothAdapter != null;
	}

	/**
	 * Looks the device up again by hardware address, and needs mChatService, so startService or
	 * joinServer must come first.
	 */
	public void connectDevice(BluetoothDevice bluetoothDevice) {
		Log.e(TAG, "connectDevice:" + bluetoothDevice.getName());
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(bluetoothDevice.getAddress());

		mChatService.connect(device, false);
	}

	/**
	 * An empty message is ignored. For example, myPeerId "bob" and message "hi" serialise to
	 * {"peer_id":"bob","to_peer_id":"","data":"hi"}, which is written to the device name saved
	 * from MESSAGE_DEVICE_NAME.
	 */
	public void sendServer(String message) {
		// Check that there's actually something to send
		if (message.length() > 0) {
			BluetoothData bluetoothData = new BluetoothData(myPeerId, "",
					message);
			String sentString = bluetoothData.toJson();
			DLog.e(TAG, "sentString:" + sentString);
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = sentString.getBytes();
			mChatService.writeClient(mConnectedDeviceName, send);

			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}

	/**
	 * Looks up the target device from the game peer id. devicePeerID is null for a peer that
	 * hasn't sent anything yet.
	 */
	public void sendClient(String peerId, String message) {
		// Check that there's actually something to send
		if (message.length() > 0) {
			BluetoothData bluetoothData = new BluetoothData(myPeerId, peerId,
					message);
			String sentString = bluetoothData.toJson();
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = sentString.getBytes();
			String devicePeerID = devicePeerIdByGamePeerId.get(peerId);
			mChatService.writeClient(devicePeerID, send);

			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}

	public boolean isBluetoothEnabled() {
		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Prompts only when Bluetooth is off. context must be an Activity, or the cast throws
	 * ClassCastException.
	 */
	public void enableBluetooth() {
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) context).startActivityForResult(enableIntent,
					REQUEST_ENABLE_BLUETOOTH);
		}
	}

	/**
	 * Asks the user to make this device discoverable for 300 seconds. It doesn't start the chat
	 * service; startService does that.
	 */
	public void createServer() {

		DLog.e(TAG, "createServer(A)");

		DLog.e(TAG, "createServer(B)");

		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

		((Activity) context).startActivityForResult(
				discoverableIntent, REQUEST_BLUETOOTH_DISCOVERABLE);

	}

	/**
	 * Does nothing while a service already exists, so repeated calls keep the running one.
	 */
	public void startService() {
		if (mChatService == null) {
			setUpChat();
		}
	}

	public void destroyServer() {
		disconnect();
	}

	/**
	 * Paired devices are only logged, not added to the list, so bluetoothDevices fills only from
	 * discovery results.
	 */
	public void joinServer() {
		Log.e(TAG, "joinServer(A) ");

		if (mChatService == null) {
			setUpChat();
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		Log.e(TAG, "joinServer(B)");

		bluetoothDevices = new ArrayList<BluetoothDevice>();

		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				String deviceName = device.getName();
				String deviceHardwareAddress = device.getAddress();

				Log.e(TAG, "1 deviceName:" + deviceName
						+ "deviceHardwareAddress:" + deviceHardwareAddress);
			}
		}

		Log.e(TAG, "joinServer(C)");
		// The list must exist before the receiver is registered, because onReceive appends to it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(mReceiver, filter); // unregistered in disconnect() and stopSearch()

		Log.e(TAG, "joinServer(D)");
		// A false result means discovery didn't start; it is only logged.
		boolean success = mBluetoothAdapter.startDiscovery();
		Log.e(TAG, "discover:" + success);
	}
	
	/**
	 * Only unregisters the receiver, so no further devices are appended; bluetoothDevices keeps
	 * what was found.
	 */
	public void stopSearch() {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	public void leaveServer() {
		destroyServer();
	}

	public void sendServer() {

	}

	public void sendClient() {

	}

	public void keepAwake(boolean keepAwake) {

	}

	// The BroadcastReceiver that listens for discovered devices
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Runs for each ACTION_FOUND broadcast while registered and appends the found device.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceName = device.getName();
				String deviceHardwareAddress = device.getAddress();

				Log.e(TAG, "2 deviceName:" + deviceName
						+ "deviceHardwareAddress:" + deviceHardwareAddress);

				bluetoothDevices.add(device);
			}
		}
	};

	/**
	 * Passes mHandler so the service's messages are handled on the handler's thread.
	 */
	private void setUpChat() {
		Log.e(TAG, "setUpChat()");

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(context, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");

		mChatService.start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance. That
	 * thread must have a Looper, or construction throws.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what takes the message type codes from Constants.
			switch (msg.what) {
			case Constants.MESSAGE_STATE_CHANGE:
				// arg1 carries a BluetoothChatService state; it is only logged.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_NONE:
					Log.e(TAG, "STATE_NONE");
					break;
				case BluetoothChatService.STATE_LISTEN:
					Log.e(TAG, "STATE_LISTEN");
					break;
				case BluetoothChatService.STATE_CONNECTING:
					Log.e(TAG, "STATE_CONNECTING");
					break;
				case BluetoothChatService.STATE_CONNECTED:
					Log.e(TAG, "STATE_CONNECTED");
					break;
				}
				break;
			case Constants.MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				break;
			case Constants.MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				break;
			// This name becomes the write target for sendServer.
			case Constants.MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(
						Constants.DEVICE_NAME);
				break;
			case Constants.MESSAGE_SERVER_JOINED:
				boolean success = msg.getData().getBoolean(Constants.SUCCESS);

				if (listener != null) {
					listener.onServerJoined(success);
				}
				break;
			// msg.obj is a Pair of device peer id and buffer, and arg1 is the count of valid
			// bytes. Text that fails to parse is dropped, leaving the maps unchanged and the
			// listener uncalled.
			case Constants.MESSAGE_DATA_RECEIVED:
				try {
					Pair<String, byte[]> message = (Pair<String, byte[]>) msg.obj;
					String devicePeerID = message.first;
					byte[] readBuffer = message.second;
					// construct a string from the valid bytes in the buffer
					String readMessageString = new String(readBuffer, 0, msg.arg1);

					DLog.e(TAG, "readMessageString:" + readMessageString);

					BluetoothData bluetoothData = BluetoothData
							.fromJson(readMessageString);

					DLog.e(TAG, "devicePeerID:" + devicePeerID + " userPeerID"
							+ bluetoothData.peerId + " message:"
							+ readMessageString);

					// Recorded before notifying the listener, so a reply sent through sendClient
					// from inside onDataReceived can already be routed.
					devicePeerIdByGamePeerId.put(bluetoothData.peerId,
							devicePeerID);
					gamePeerIdByDevicePeerId.put(devicePeerID,
							bluetoothData.peerId);

					if (listener != null) {
						listener.onDataReceived(bluetoothData.peerId,
								bluetoothData.data);
					}

				} catch (JsonParseException e) {
				}
				break;
			case Constants.MESSAGE_DISCONNECTED:
				// The device id is translated back to a game peer id, which is null for a device
				// that never sent a message.
				String devicePeerID = (String) msg.obj;
				if (listener != null) {
					String gamePeerId = gamePeerIdByDevicePeerId.get(devicePeerID);
					listener.onStateChanged(gamePeerId,
							BluetoothManager.NOT_CONNECTED);
				}
				break;
			}
		}
	};
}
