package com.raltevex.btaccessories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.AudioFocusManager;
import app.bluetooth.BleGattConnection;
import app.bluetooth.CallController;
import app.bluetooth.ScoController;
import app.devices.DeviceItem;
import app.dialogs.ActionDialogFragment;

import com.raltevex.R;
import com.raltevex.TestAccount;
import com.raltevex.activity.StartActivity;
import com.raltevex.gaia.GaiaLayer;
import com.raltevex.headset.HeadsetHost;
import com.raltevex.mainapp.MainApp;

import connection.GaiaScanCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The accessories screen connects the headset, the headset's replies land where the screens read them, and its PTT
 * button talks on the current channel once the headset's audio link is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {

	private ActivityController<AccessoriesActivity> screen;
	private AccessoriesActivity accessories;
	private ListView list;

	@Before
	public void registeredPhone() throws Exception {
		// The audio controllers are process-wide too.
		TestAccount.startOver();
		// Nulled so that new audio controllers are built against the current MainApp.instance
		// before registering.
		ScoController.instance = null;
		AudioFocusManager.instance = null;
		CallController.getInstance();
		AudioFocusManager.getInstance(MainApp.instance);
		TestAccount.register("Ann");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// Runs the app's start for a registered user before any test opens the accessories screen.
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the accessories screen (leaving it first if open) and lets a second go by, as a person looking at it does. */
	private void openAccessories() {
		// The earlier screen is torn down, so only one accessories screen is live.
		if (screen != null) screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(AccessoriesActivity.class).setup();
		accessories = screen.get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		HeadsetHost.settle();
		list = accessories.findViewById(R.id.device_list);
	}

	private int row(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((DeviceItem) list.getAdapter().getItem(i)).name.equals(name)) return i;
		}
		throw new AssertionError(name + " is not listed");
	}

	private void tap(String name) {
		shadowOf(list).performItemClick(row(name));
		HeadsetHost.settle();
	}

	private String status(String name) {
		// Builds the row's view to read its status text.
		return ((TextView) list.getAdapter().getView(row(name), null, list).findViewById(R.id.device_status)).getText().toString();
	}

	@Test
	public void tapConnectsTheHeadsetAndItsRepliesAreRead() throws Exception {
		// 3980 mV: the low byte of the reading is above 0x7F
		HeadsetHost.switchOn("DUALMIKE").batteryMillivolts = 3980;
		openAccessories();
		// Before any connection the status is "--".
		assertEquals("--", status("DUALMIKE"));
		tap("DUALMIKE");

		assertEquals("Connected, battery 97%", status("DUALMIKE"));
		GaiaLayer gaia = MainApp.instance.gaiaLayer;
		// These values are what HeadsetHost.device reports on connection. The screens read them
		// from GaiaLayer and the preferences.
		assertEquals("1.1.0", gaia.dualMikeSlot.firmwareVersion);
		assertEquals(6, gaia.deviceMode);
		assertEquals("0102030405060708", gaia.dualMikeSlot.serialNumber);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("77777777", prefs.getString("DUAL_MIKE_EQ_SETTINGS", null));
		assertEquals("4444", prefs.getString("DUAL_MIKE_ECHO_SETTINGS", null));
		assertEquals(1, prefs.getInt("DUAL_MIKE_ROGER_BEEP", -1));
		assertEquals(3, prefs.getInt("DUAL_MIKE_COLOR", -1));
		assertTrue(prefs.getBoolean("DUAL_MIKE_LED_STATUS", false));
		assertTrue(HeadsetHost.device.userActionsRegistered);
	}

	@Test
	public void pttButtonTalksOnceTheAudioLinkIsUp() throws Exception {
		HeadsetHost.switchOn("DUALMIKE");
		openAccessories();
		tap("DUALMIKE");
		CallController call = CallController.getInstance();

		// The headset holds its audio link back: the talk waits for it
		HeadsetHost.answerAudio = false;
		HeadsetHost.press();
		// The talk waits: scoPending stays set and the state stays 2 until settle lets the headset
		// answer.
		assertTrue(ScoController.getInstance().scoPending);
		assertEquals(2, call.state);
		HeadsetHost.answerAudio = true;
		HeadsetHost.settle();
		assertEquals(3, call.state);
		assertFalse(ScoController.getInstance().scoPending);

		HeadsetHost.release();
		assertEquals(2, call.state);
		// The settings path started the older SCO link in communication mode; the stop ends both
		assertEquals(AudioManager.MODE_NORMAL, RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).getMode());

		// The audio link was let go with the talk; the next press opens it again
		HeadsetHost.press();
		assertEquals(3, call.state);
		HeadsetHost.release();
		assertEquals(2, call.state);
	}

	@Test
	public void scanStartsOnceBluetoothIsSwitchedOnAndListsHeadsetsByTheirAdvertisedNameBondedFirst() throws Exception {
		// Bluetooth is off: the screen asks to switch it on, and scans once the user agrees
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		openAccessories();
		ShadowActivity.IntentForResult enable = shadowOf(accessories).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		GaiaLayer gaia = MainApp.instance.gaiaLayer;
		// Scanning starts only after the user agrees and the adapter is on.
		assertFalse(gaia.scanning);
		shadowOf(adapter).setEnabled(true);
		shadowOf(accessories).receiveResult(enable.intent, Activity.RESULT_OK, null);
		assertTrue(gaia.scanning);

		// Unnamed devices: one whose advertisement has a structure length above 0x7F, and a name cut short by the
		// end of its record
		GaiaScanCallback scan = gaia.scanCallback;
		// After the 3-byte flags structure, 0x90 claims 144 bytes but only 2 follow, and as a
		// signed byte it is negative. No row may come from it.
		scan.onScanResult(0, advert("00:11:22:33:44:00", 0x02, 0x01, 0x06, 0x90, 0x09, 'D', 'U'));
		// 0x0C claims 12 bytes (type and 11 name bytes), but only the type and 8 characters are
		// present. DUALMIKE is still read.
		scan.onScanResult(0, advert("00:11:22:33:44:01", 0x0C, 0x09, 'D', 'U', 'A', 'L', 'M', 'I', 'K', 'E'));
		assertEquals(Collections.singleton("00:11:22:33:44:01"), gaia.devicesByAddress.keySet());
		assertEquals("DUALMIKE", ((DeviceItem) gaia.devicesByAddress.get("00:11:22:33:44:01")).name);

		// 32 more, bonded or not, arranged so that an ordering which is not symmetric breaks the sort
		List<String> addresses = new ArrayList<>();
		// Addresses 00:11:22:33:45:00 to 00:11:22:33:45:1F.
		for (int i = 0; i < 32; i++) addresses.add(String.format("00:11:22:33:45:%02X", i));
		HashMap<String, Boolean> listed = new HashMap<>();
		listed.put("00:11:22:33:44:01", true);
		for (String address : addresses) listed.put(address, true);
		// One mark per key in the HashMap's iteration order: 33 marks, 14 of them bonded. charAt
		// throws if more keys are listed.
		String bondedInListOrder = "222122222111122112222221112112211";
		Set<BluetoothDevice> bonded = new HashSet<>();
		int position = 0;
		for (String address : listed.keySet()) {
			if (bondedInListOrder.charAt(position++) == '1') bonded.add(adapter.getRemoteDevice(address));
		}
		// The bonded set is in place before the scan results arrive, so each row knows it when it
		// is added.
		shadowOf(adapter).setBondedDevices(bonded);
		// Here 0x09 covers exactly the type and 8 characters, so the name is complete.
		for (String address : addresses) scan.onScanResult(0, advert(address, 0x09, 0x09, 'D', 'U', 'A', 'L', 'M', 'I', 'K', 'E'));
		shadowOf(Looper.getMainLooper()).idle();

		list = accessories.findViewById(R.id.device_list);
		assertEquals(33, list.getAdapter().getCount());
		for (int i = 0; i < 33; i++) {
			// The first bonded.size() rows are bonded and the rest are not.
			assertEquals(i < bonded.size(), ((DeviceItem) list.getAdapter().getItem(i)).isBondedDevice());
		}
	}

	private static ScanResult advert(String address, int... record) {
		byte[] bytes = new byte[record.length];
		// The ints are cast to bytes so that values above 0x7F, such as 0x90, fit the record.
		for (int i = 0; i < record.length; i++) bytes[i] = (byte) record[i];
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -60, 0);
	}

	@Test
	public void anotherHeadsetReplacesTheConnectedOneOnlyWhenConfirmed() throws Exception {
		HeadsetHost.switchOn("DUALMIKE");
		openAccessories();
		tap("DUALMIKE");
		HeadsetHost.switchOn("DUALHEADSET");
		openAccessories();

		tap("DUALHEADSET");
		GaiaLayer gaia = MainApp.instance.gaiaLayer;
		ActionDialogFragment confirm = (ActionDialogFragment) accessories.getFragmentManager().findFragmentByTag("confirm_dialog");
		// Until the dialog is confirmed, slot 1 stays connected and slot 4 does not.
		assertTrue(gaia.isSlotConnected(1));
		assertFalse(gaia.isSlotConnected(4));

		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HeadsetHost.settle();
		assertFalse(gaia.isSlotConnected(1));
		assertTrue(gaia.isSlotConnected(4));
		assertEquals("Connected", status("DUALHEADSET"));
	}

	@Test
	public void bttButtonConnectsOverLowEnergyReadsItsBatteryAfterSubscribingAndTalks() throws Exception {
		// The BTT Button: bonded, and once the phone opens its GATT link, connected with its button and battery services
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice button = adapter.getRemoteDevice("00:02:5B:00:B0:01");
		shadowOf(button).setName("Midland BTT Button");
		shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
		// A bonded device shows up in the list without a scan.
		shadowOf(adapter).setBondedDevices(Collections.singleton(button));
		openAccessories();
		tap("Midland BTT Button");
		// The GATT client that the tap opened.
		BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
		BluetoothGattService buttons = new BluetoothGattService(BleGattConnection.GAIA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic events = new BluetoothGattCharacteristic(BleGattConnection.GAIA_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// 0x2902 is the Client Characteristic Configuration descriptor. Notifications are switched
		// on by writing to it.
		events.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		buttons.addCharacteristic(events);
		BluetoothGattService battery = new BluetoothGattService(BleGattConnection.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleGattConnection.BATTERY_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(new byte[] {40});
		battery.addCharacteristic(level);
		shadowOf(gatt).addDiscoverableService(buttons);
		shadowOf(gatt).addDiscoverableService(battery);
		// The services are added before the connection change, so service discovery finds them.
		shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();

		BleGattConnection link = (BleGattConnection) MainApp.instance.gaiaLayer.buttonSlot.client;
		assertTrue(MainApp.instance.gaiaLayer.isSlotConnected(8));
		// The descriptor holds the enable value, so the subscription was written.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, events.getDescriptors().get(0).getValue());
		assertEquals(40, link.batteryLevel);
		// No GATT operation is left queued once the subscription and the battery read are done.
		assertTrue(link.pendingOperations.isEmpty());

		// A press arrives as a notification: GAIA vendor 0x000A, event 0x4003, user action 0x40 0x80
		events.setValue(new byte[] {0, 0x0A, 0x40, 0x03, 0x0B, 0x40, (byte) 0x80});
		// The value is passed explicitly, as this form of the callback takes it as an argument.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, events, events.getValue());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, CallController.getInstance().state);
	}
}
