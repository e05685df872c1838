package com.raltevex.headset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import connection.GaiaClient;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host of the headset stand-in: switches a paired headset on next to the phone that Robolectric shadows, as a
 * person does with the real one. The phone's Bluetooth is on, the headset is bonded under its name, its hands-free
 * profile is connected, and the stand-in HeadsetDevice answers on the GAIA serial link. The link's traffic runs on
 * threads; settle() lets it finish and delivers it on the main looper.
 */
public final class HeadsetHost {

	/**
	 * The first headset's address. Each further one counts up the last byte, so the second headset
	 * (one bonded so far) gets 00:02:5B:00:A5:A6.
	 */
	public static final String ADDRESS = "00:02:5B:00:A5:A5";

	/**
	 * The headset switched on last. Each switchOn replaces these three.
	 */
	public static HeadsetDevice device;
	public static BluetoothDevice bluetoothDevice;
	public static BluetoothSocket socket;

	/** Whether the headset opens its audio link when the phone asks; a test may hold it back. */
	public static boolean answerAudio = true;

	/** Bytes through the link, both ways, and whether the headset's audio link is open. */
	private static volatile long traffic;
	/**
	 * Changed only by settle, and reset when a new Application is hosted.
	 */
	private static boolean audioOpen;

	/** The headsets switched on in this run, all bonded with the phone. */
	private static final Set<BluetoothDevice> bonded = new HashSet<>();
	/**
	 * Robolectric makes a fresh Application for each test. The static state above is reset when
	 * this changes.
	 */
	private static Application hostedIn;

	/**
	 * Switches a headset on: "headset on NAME". The first gets ADDRESS. Robolectric gives the phone one socket at a
	 * time, so a further headset's link is the next socket the phone opens (the one before stays with its headset).
	 */
	public static HeadsetDevice switchOn(String name) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		if (hostedIn != app) {
			hostedIn = app;
			bonded.clear();
			audioOpen = false;
			answerAudio = true;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The last byte is 0xA5 plus the number of headsets bonded so far.
		bluetoothDevice = adapter.getRemoteDevice(bonded.isEmpty() ? ADDRESS : String.format("00:02:5B:00:A5:%02X", 0xA5 + bonded.size()));
		shadowOf(bluetoothDevice).setName(name);
		shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED);
		bonded.add(bluetoothDevice);
		shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));

		// The socket the app will open; taking it needs the permission the app may not have been given yet
		if (bonded.size() > 1) ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		// The permission is granted just for this call and taken back only if it was not held
		// before, so the app sees the same permission state afterwards.
		boolean granted = app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		socket = bluetoothDevice.createRfcommSocketToServiceRecord(GaiaClient.GAIA_UUID);
		if (!granted) shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);

		// The headset reads what the app wrote here. Bytes are counted for settle's quiet check.
		InputStream fromApp = new FilterInputStream(shadowOf(socket).getOutputStreamSink()) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				// The end of the stream (-1) is not counted.
				if (b != -1) traffic++;
				return b;
			}

			@Override
			public int read(byte[] buffer, int offset, int count) throws IOException {
				int n = super.read(buffer, offset, count);
				if (n > 0) traffic += n;
				return n;
			}
		};
		// What the headset writes here is what the app reads.
		OutputStream toApp = new FilterOutputStream(shadowOf(socket).getInputStreamFeeder()) {
			@Override
			public void write(byte[] buffer, int offset, int count) throws IOException {
				// Writes the range at once, where FilterOutputStream's own version would pass it
				// on one byte at a time. Bytes are counted only after the write succeeds.
				out.write(buffer, offset, count);
				traffic += count;
			}
		};
		device = new HeadsetDevice(fromApp, toApp);
		// The headset is already answering before the profile broadcast, so an app that opens the
		// link on it gets replies.
		device.start();

		// The hands-free profile connects as the headset comes on
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		// Sent after the adapter state is set, so receivers that query the adapter see it
		// connected.
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice));
		settle();
		return device;
	}

	/** The headset's PTT button: "headset press" / "headset release". */
	public static void press() throws IOException {
		device.pressPtt();
		settle();
	}

	public static void release() throws IOException {
		device.releasePtt();
		settle();
	}

	/**
	 * Runs the main looper until the link has been quiet for a while. Meanwhile the headset opens its audio (SCO)
	 * link when the phone asks for it and drops it when the phone lets it go, as the phone's Bluetooth reports it:
	 * while open, the headset is the phone's communication device, and the phone clearing that device ends it.
	 */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		// With no headset for this Application, this only runs the main looper once.
		if (device == null || hostedIn != app) {
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Traffic is never negative, so the first round never counts as quiet.
		long seen = -1;
		int quiet = 0;
		// At most 500 rounds of about 10 ms, roughly 5 s. It stops earlier after 10 quiet rounds
		// in a row.
		for (int round = 0; round < 500 && quiet < 10; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Once open, a cleared communication device counts as the phone letting go, even while
			// SCO is still on.
			boolean asked = audio.isBluetoothScoOn() && !(audioOpen && audio.getCommunicationDevice() == null);
			// Holding back (answerAudio false) blocks only opening. Closing always follows the
			// phone.
			if (asked != audioOpen && (answerAudio || !asked)) {
				audioOpen = asked;
				if (asked) {
					audio.setCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build());
				} else {
					// Both are cleared, so the next round does not read the old SCO flag as a new
					// request.
					audio.setBluetoothScoOn(false);
					audio.clearCommunicationDevice();
				}
				app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
						asked ? AudioManager.SCO_AUDIO_STATE_CONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
				// A state change restarts the quiet count and runs the looper again before traffic
				// is checked, so the broadcast's receivers run first.
				quiet = 0;
				continue;
			}
			long now = traffic;
			try {
				// Quiet: nothing new went through, and each side has read all that was sent to it
				boolean unread = socket.getInputStream().available() > 0 || shadowOf(socket).getOutputStreamSink().available() > 0;
				quiet = now == seen && !unread ? quiet + 1 : 0;
				seen = now;
				Thread.sleep(10);
			} catch (IOException | InterruptedException e) {
				// Leaves without the final idle.
				return;
			}
		}
		// Delivers what the last rounds posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
