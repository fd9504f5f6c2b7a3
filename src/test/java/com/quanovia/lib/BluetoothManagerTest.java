/*
 * Tests BluetoothManager under Robolectric. The listener writes each callback into calls as a line
 * of text. waitFor idles the main looper until an expected line appears, so callbacks posted to
 * that looper get delivered. ShadowListeningAdapter exposes the server socket the service listens
 * on, which lets a test connect clients to it. written reads back what the manager sent on a
 * socket. tearDown disconnects so that open sockets do not carry into the next test.
 */
package com.quanovia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothManagerTest.ShadowListeningAdapter.class)
public class BluetoothManagerTest {

	/** Keeps the server socket that the chat service last listened on. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * This is static because the test reads it through the class. Each listen overwrites it,
		 * so it holds only the newest socket, which may come from an earlier test.
		 */
		static BluetoothServerSocket serverSocket;

		@Implementation
		protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
			// Calling the parent shadow still creates a working server socket; this method only
			// keeps it before returning it.
			serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
			return serverSocket;
		}
	}

	/**
	 * Calls stay in arrival order, because one test compares the whole list.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final BluetoothManagerListener listener = new BluetoothManagerListener() {
		public void onServerCreated(boolean success) {
			calls.add("created " + success);
		}

		public void onServerJoined(boolean success) {
			calls.add("joined " + success);
		}

		public void onDataReceived(String peerId, String data) {
			calls.add("data " + peerId + " " + data);
		}

		public void onStateChanged(String peerId, int newState) {
			calls.add("state " + peerId + " " + newState);
		}
	};

	private Activity activity;
	private BluetoothAdapter adapter;
	private BluetoothManager manager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		manager = BluetoothManager.getInstance();
		manager.create(activity, listener);
	}

	@After
	public void tearDown() {
		manager.disconnect();
	}

	/** Runs the main looper until the listener has heard call, for five seconds at most. */
	private void waitFor(String call) throws InterruptedException {
		// This runs up to 500 rounds of a 10 ms sleep, so 500 × 10 ms = 5 s at most.
		for (int i = 0; i < 500 && !calls.contains(call); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(calls + " lacks " + call, calls.contains(call));
	}

	private static String written(BluetoothSocket socket) throws IOException {
		// Reading the pipe consumes its bytes, so each call returns only what was written since
		// the previous call, or an empty string if nothing was.
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	@Test
	public void hostHearsClientsAndAnswersOne() throws Exception {
		manager.setName("host");
		manager.startService();
		BluetoothServerSocket serverSocket = ShadowListeningAdapter.serverSocket;
		// Each deviceConnected gives the listening socket a client from that address and returns
		// that client's socket, whose streams the test uses to act as the client.
		BluetoothSocket alice = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:01"));
		BluetoothSocket bob = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:02"));

		OutputStream fromAlice = shadowOf(alice).getInputStreamFeeder();
		// The listener is expected to report the payload's peer id, alice, and not the address the
		// bytes arrived from.
		fromAlice.write(new BluetoothData("alice", "", "hi").toJson().getBytes());
		waitFor("data alice hi");

		manager.sendClient("alice", "hello");
		// sendClient finds alice's socket by that peer id and names the host as the sender. bob's
		// socket stays empty.
		assertEquals("{\"peer_id\":\"host\",\"to_peer_id\":\"alice\",\"data\":\"hello\"}", written(alice));
		assertEquals("", written(bob));

		// The final list check shows that bytes that are not JSON produce no data call. Closing
		// the feeder then ends alice's stream.
		fromAlice.write("not json".getBytes());
		fromAlice.close();
		waitFor("state alice 0");
		assertEquals(Arrays.asList("data alice hi", "state alice 0"), calls);
	}

	@Test
	public void joinFindsHostConnectsAndSends() throws Exception {
		manager.setName("guest");
		manager.joinServer();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice host = adapter.getRemoteDevice("00:11:22:33:44:03");
		// Idling the main looper lets the manager's receiver handle this broadcast and add the
		// host to its list.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, host));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(host), manager.bluetoothDevices);

		manager.connectDevice(manager.bluetoothDevices.get(0));
		waitFor("joined true");
		// Robolectric hands out one RFCOMM socket for every device.
		BluetoothSocket socket = host.createRfcommSocketToServiceRecord(UUID.randomUUID());
		manager.sendServer("move");
		// Only the first message appears in the expected bytes, so sending an empty string writes
		// nothing.
		manager.sendServer("");
		assertEquals("{\"peer_id\":\"guest\",\"to_peer_id\":\"\",\"data\":\"move\"}", written(socket));

		// Every connect to this host gets this same socket, which is now closed, so the next join
		// is expected to fail.
		socket.close();
		manager.connectDevice(host);
		waitFor("joined false");
	}

	@Test
	public void promptsAskToEnableAndToBeDiscoverable() {
		manager.enableBluetooth();
		IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertEquals(BluetoothManager.REQUEST_ENABLE_BLUETOOTH, enable.requestCode);

		manager.createServer();
		IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		assertEquals(300, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals(BluetoothManager.REQUEST_BLUETOOTH_DISCOVERABLE, discoverable.requestCode);
	}

	@Test
	public void disconnectClosesConnectionsAndListensAnewLater() throws Exception {
		manager.joinServer();
		BluetoothDevice host = adapter.getRemoteDevice("00:11:22:33:44:03");
		manager.connectDevice(host);
		waitFor("joined true");
		BluetoothSocket socket = host.createRfcommSocketToServiceRecord(UUID.randomUUID());
		BluetoothServerSocket firstServerSocket = ShadowListeningAdapter.serverSocket;

		// The repeated call checks that disconnecting again completes without error.
		manager.disconnect();
		manager.disconnect();
		assertFalse(socket.isConnected());

		// Starting the service again must listen on a new server socket.
		manager.startService();
		assertNotSame(firstServerSocket, ShadowListeningAdapter.serverSocket);
	}
}
