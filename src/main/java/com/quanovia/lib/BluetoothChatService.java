package com.quanovia.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Runs the RFCOMM connections behind BluetoothManager: a thread that accepts clients while the
 * service runs, a thread that connects to a host, and one thread that reads each connection.
 * Everything it learns goes to the handler with the codes in Constants. A connection is known by
 * its device peer id, the remote device's address.
 */
public class BluetoothChatService {

	private final String TAG = BluetoothChatService.class.getSimpleName();

	// Name and UUID of this library's service record
	private static final String NAME = "QuanoviaBluetooth";
	private static final UUID MY_UUID = UUID
			.fromString("199fa32a-1c49-407f-bf60-44f1be895e4f");

	// States, as BluetoothManager's handler logs them
	static final int STATE_NONE = 0;
	static final int STATE_LISTEN = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private final HashMap<String, ConnectedThread> mConnectedThreads = new HashMap<String, ConnectedThread>();
	private int mState = STATE_NONE;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	/**
	 * The state when no connection is being made: connected while any connection is open, else
	 * listening while the accept thread runs.
	 */
	private synchronized void updateState() {
		if (!mConnectedThreads.isEmpty()) {
			setState(STATE_CONNECTED);
		} else if (mConnectThread != null) {
			setState(STATE_CONNECTING);
		} else if (mAcceptThread != null) {
			setState(STATE_LISTEN);
		} else {
			setState(STATE_NONE);
		}
	}

	/**
	 * Listens for clients until stop().
	 */
	public synchronized void start() {
		if (mAcceptThread == null) {
			try {
				mAcceptThread = new AcceptThread(mAdapter
						.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID));
				mAcceptThread.start();
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
		}
		updateState();
	}

	/**
	 * Connects to a host off the calling thread.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		if (mConnectThread != null) {
			mConnectThread.cancel();
		}
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		updateState();
	}

	/**
	 * Closes the listening socket and every connection. Connections closed here are not reported
	 * as disconnected.
	 */
	public synchronized void stop() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// The readers wait for this lock before they report, and then find nothing to report.
		for (ConnectedThread thread : mConnectedThreads.values()) {
			thread.cancel();
		}
		mConnectedThreads.clear();
		updateState();
	}

	/**
	 * Writes to the connection with that device peer id; with no such connection nothing is sent.
	 */
	public void writeClient(String devicePeerId, byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			thread = mConnectedThreads.get(devicePeerId);
		}
		if (thread != null) {
			thread.write(out);
		}
	}

	private synchronized void connected(BluetoothSocket socket, String devicePeerId) {
		ConnectedThread thread = new ConnectedThread(socket, devicePeerId);
		ConnectedThread old = mConnectedThreads.put(devicePeerId, thread);
		if (old != null) {
			old.cancel();
		}
		thread.start();
		updateState();
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThreads.get(thread.devicePeerId) == thread) {
			mConnectedThreads.remove(thread.devicePeerId);
			mHandler.obtainMessage(Constants.MESSAGE_DISCONNECTED,
					thread.devicePeerId).sendToTarget();
			updateState();
		}
	}

	private void sendServerJoined(boolean success) {
		Message msg = mHandler.obtainMessage(Constants.MESSAGE_SERVER_JOINED);
		Bundle bundle = new Bundle();
		bundle.putBoolean(Constants.SUCCESS, success);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mServerSocket = serverSocket;
		}

		public void run() {
			while (true) {
				BluetoothSocket socket;
				try {
					socket = mServerSocket.accept();
				} catch (IOException e) {
					// The server socket was closed by stop(), or failed.
					break;
				}
				synchronized (BluetoothChatService.this) {
					if (mAcceptThread != this) {
						close(socket);
						break;
					}
					connected(socket, socket.getRemoteDevice().getAddress());
				}
			}
		}

		void cancel() {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			try {
				mSocket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
		}

		public void run() {
			// Discovery slows a connection down
			mAdapter.cancelDiscovery();
			boolean success = false;
			try {
				if (mSocket != null) {
					mSocket.connect();
					success = true;
				}
			} catch (IOException e) {
				Log.e(TAG, "connect() failed", e);
			}
			synchronized (BluetoothChatService.this) {
				if (mConnectThread != this) {
					// Cancelled by stop() or a newer connect()
					return;
				}
				mConnectThread = null;
				if (!success) {
					close(mSocket);
					sendServerJoined(false);
					updateState();
					return;
				}
				String devicePeerId = mDevice.getAddress();
				Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
				Bundle bundle = new Bundle();
				bundle.putString(Constants.DEVICE_NAME, devicePeerId);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				connected(mSocket, devicePeerId);
				sendServerJoined(true);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final String devicePeerId;

		ConnectedThread(BluetoothSocket socket, String devicePeerId) {
			mSocket = socket;
			this.devicePeerId = devicePeerId;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mSocket.getInputStream();
				int bytes;
				while ((bytes = in.read(buffer)) != -1) {
					// The handler reads the buffer later, so each message gets its own copy.
					mHandler.obtainMessage(Constants.MESSAGE_DATA_RECEIVED, bytes, -1,
							new Pair<String, byte[]>(devicePeerId,
									Arrays.copyOf(buffer, bytes))).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "connection lost: " + devicePeerId, e);
			}
			close(mSocket);
			connectionLost(this);
		}

		void write(byte[] out) {
			try {
				OutputStream outStream = mSocket.getOutputStream();
				outStream.write(out);
			} catch (IOException e) {
				Log.e(TAG, "write() failed: " + devicePeerId, e);
			}
		}

		void cancel() {
			close(mSocket);
		}
	}

	private void close(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}
}
