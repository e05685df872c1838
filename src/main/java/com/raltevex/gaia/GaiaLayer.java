/*
 * Coordinates the app's Bluetooth accessories. It discovers devices from the bonded list, a cached
 * name map and BLE scans, and keeps device items keyed by address. Each device goes into one of
 * four accessory slots whose types are the bit flags 1, 2, 4 and 8. connectDevice picks either the
 * dual mike path or the push-to-talk/button path, and the links report back through
 * onLinkConnected, onLinkDisconnected, handleResponse and handleButtonPacket. Values about to be
 * written are staged in the int, boolean and string maps keyed by command, and are saved as
 * preferences once the device acknowledges the command.
 */
package com.raltevex.gaia;

import app.common.PreferenceWriter;

import app.devices.DeviceItem;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.bluetooth.BleGattConnection;
import app.bluetooth.ScoController;
import app.bluetooth.SettingsStore;
import app.scheduling.Constants;
import app.scheduling.CountdownListener;

import com.raltevex.activity.DualMikeSettingsActivity;
import com.raltevex.mainapp.MainApp;

import connection.DeviceGattCallback;
import connection.DeviceTask;
import connection.GaiaClient;
import connection.AccessorySlot;
import connection.GaiaScanCallback;
import connection.GaiaTask;
import connection.AccessoryLink;
import connection.HeadsetProfileListener;


import ptt.PttDualHandler;

import tasks.ClientTask;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a broadcast receiver in its constructor and as a countdown listener, so adapter
 * and bond broadcasts and timer ticks both land here. Lint's missing-permission warning is
 * silenced for every Bluetooth call in the class.
 */
@SuppressLint("MissingPermission")
public class GaiaLayer extends BroadcastReceiver implements CountdownListener {
    /**
     * Flipped on each tick, so the dual mike's LED alternates between the stored color and off;
     * see onTick.
     */
    public boolean ledOn;
    /**
     * Set when startScan is called with a zero duration. While it is set, each link connect or
     * disconnect starts a fresh scan, and a follow-up task is posted five seconds after a scan
     * starts.
     */
    public boolean oneShotScan;
    /**
     * Counts started scans; a requested duration of -1 becomes 120 s while this is 0 and 15 s
     * afterwards.
     */
    public int scanCount;
    /**
     * Device items keyed by Bluetooth address string. saveDevice and onDeviceFound add entries,
     * removeStaleDevices drops them, and they are all cleared when the adapter turns off.
     */
    public final HashMap devicesByAddress = new HashMap();
    /**
     * Receiver of change notifications such as notifyDevicesChanged; every use in this class
     * checks it for null first.
     */
    public MainApp app;
    /**
     * The four slots carry the type flags 1, 2, 4 and 8 given in the constructor. Each holds at
     * most one link, because the connect paths create a client only when the slot's client is
     * null.
     */
    public final AccessorySlot dualMikeSlot;
    public final AccessorySlot pttSlot;
    public final AccessorySlot dualHeadsetSlot;
    public final AccessorySlot buttonSlot;
    /**
     * The same MainApp passed to the constructor, used for broadcasts, GATT connects and new
     * links; unlike app it is never null here.
     */
    public final MainApp context;
    /**
     * Maps each link to the slot it was created for. getSlot reads it, so a link must be
     * registered here before its callbacks arrive.
     */
    public final HashMap slotByConnection = new HashMap();
    /**
     * Last value from a 3860 read reply, reported through onReadyFlag.
     */
    public boolean readyFlag;
    /**
     * Battery level 0..100 from the latest 770 reply of the dual mike slot; reset to 0 whenever
     * the dual mike connects.
     */
    public int batteryPercent;
    /**
     * Runs scan timers and posted tasks. startScan may swap in a new handler, and stopScan clears
     * its queue unless gatt is set.
     */
    public Handler handler = new Handler();
    /**
     * Created lazily in startScan together with scanCallback, and reused for later scans.
     */
    public BluetoothLeScanner leScanner;
    public boolean scanning = false;
    /**
     * Cleared whenever startScan runs with reset set.
     */
    public final HashSet ignoredAddresses = new HashSet();
    /**
     * Address-to-name map filled from scan records, the remembered last PTT device and the JSON
     * cache file. getDeviceName falls back to it when the system reports no name, and saveDevice
     * writes the whole map to the cache file.
     */
    public final HashMap deviceNames = new HashMap();
    /**
     * GATT handle opened by connectDevice for a bonded PTT device that is the stored dual target;
     * while it is non-null, stopScan leaves the handler's queued tasks alone.
     */
    public BluetoothGatt gatt = null;
    public GaiaScanCallback scanCallback;
    public static final int NO_FLAGS;
    /**
     * Values staged by command number before a write is sent, and read back in handleResponse when
     * the device acknowledges that command. setColor stages -1 for colors that must not be
     * persisted.
     */
    public final HashMap intSettingValues = new HashMap();
    public final HashMap booleanValues = new HashMap();
    public final HashMap stringValues = new HashMap();
    /**
     * Taken from byte 12 of the dual mike's 772 reply; mode 6 adds the loopback and hands-free
     * reads.
     */
    public int deviceMode;
    public final SettingsStore settings;

    static {
        NO_FLAGS = 0;
    }

    /**
     * The slots are built before the receiver is registered, because an adapter-off broadcast
     * reaches closeSlots, which reads the slots.
     */
    public GaiaLayer(MainApp mainApp) {
        this.context = mainApp;
        this.settings = new SettingsStore(mainApp);
        this.dualMikeSlot = new AccessorySlot(this, 1);
        this.pttSlot = new AccessorySlot(this, 2);
        this.dualHeadsetSlot = new AccessorySlot(this, 4);
        this.buttonSlot = new AccessorySlot(this, 8);
        // Listens for adapter power changes and bond changes; onReceive handles both.
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        Constants.registerReceiver(mainApp, this, intentFilter);
    }

    /**
     * Resolves a display name for a scan result, preferring the system's device name and falling
     * back to parsing the raw advertising record. A non-empty result is remembered in deviceNames
     * under the device address, so getDeviceName finds it later even when the system has no name.
     */
    public static String getScanDeviceName(GaiaLayer gaiaLayer, ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();
        String address = null;

        String name = null;
        if (device != null) {
            address = device.getAddress();
            name = device.getName();
        }
        if (name == null) {
            // Walk the advertising structures for a shortened or complete local name (types 0x08 / 0x09)
            byte[] bytes = scanResult.getScanRecord().getBytes();
            int length = bytes.length;
            // Each advertising structure is one length byte, then a type byte and length-1 data
            // bytes; the length counts the type byte but not itself.
            int offset = 0;
            StringBuilder sb = new StringBuilder();
            int found = 0;
            while (true) {
                // Stops once fewer than three bytes remain, since a name needs a length byte, a
                // type byte and at least one data byte.
                if (offset < length - 2) {
                    // The length byte is unsigned, so the offset always moves ahead.
                    int fieldLength = bytes[offset] & 0xFF;
                    // A zero length marks the padding at the end of the record.
                    if (fieldLength == 0) {
                        break;
                    } else if (found != 0) {
                        break;
                    } else {
                        // A length of 1 is a type byte with no data, so there is nothing to read.
                        if (fieldLength > 1) {
                            int fieldType = bytes[offset + 1];
                            if (fieldType == 8 || fieldType == 9) {
                                int index = 0;
                                // The name takes up the structure length minus one byte for the
                                // type, cut at the end of the record. Bytes are widened to char
                                // one at a time, so only single-byte characters come out as
                                // intended.
                                while (index < fieldLength - 1 && offset + 2 + index < length) {
                                    sb.append((char) bytes[offset + 2 + index]);
                                    index++;
                                }
                                name = sb.toString();
                                found = 1;
                            }
                        }
                        // Example: the structure 05 09 'A' 'B' 'C' 'D' at offset 3 yields the name
                        // ABCD and moves the offset to 3 + 5 + 1 = 9.
                        offset += fieldLength + 1;
                    }
                } else {
                    break;
                }
            }
        }

        if (name == null) {
            return null;
        }
        // An empty name counts as no name, so nothing is cached for it.
        if (name.length() <= 0) {
            return null;
        }
        // Without an address there is no key, so the name is returned but not remembered.
        if (address != null && address.length() > 0) {
            gaiaLayer.deviceNames.put(address, name);
        }
        return name;
    }

    /**
     * Returns devices.json in the app cache directory, creating the directory first. saveDevice
     * writes this file and startScan reads it back.
     */
    public static File getCacheFile() {
        MainApp mainApp = MainApp.instance;
        File cacheDir = mainApp.getCacheDir();
        cacheDir.mkdirs();

        return new File(PreferenceWriter.concat(cacheDir.getAbsolutePath(), "/devices.json"));
    }

    /**
     * A device counts as push-to-talk when its name contains either marker string. The button
     * marker spelled with a space is checked separately in connectDevice and startScan and routes
     * to the button slot.
     */
    public static boolean isPttDeviceName(String name) {
        return name != null && (name.contains("PTT-Dual") || name.contains("Midland BTTButton"));
    }

    /**
     * True only when the adapter exists, is on and lists a bonded device with the same address; a
     * disabled adapter gives false even for a paired device.
     */
    public static boolean isBondedAndEnabled(BluetoothDevice bluetoothDevice) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return false;
        }
        if (!defaultAdapter.isEnabled()) {
            return false;
        }
        // Null entries in the bonded set are skipped instead of being compared.
        for (BluetoothDevice bondedDevice : defaultAdapter.getBondedDevices()) {
            if (bondedDevice == null) {
                continue;
            }
            if (bondedDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a connection state for a known address. Null or unknown addresses are ignored and
     * the listener is not notified. State 2 also stores the address in preferences, as the last
     * PTT device for types 2 and 8 or as the last dual target for the other types.
     */
    public final void setDeviceState(int state, String address) {
        MainApp mainApp;
        if (address != null) {
            DeviceItem deviceItem = (DeviceItem) devicesByAddress.get(address);
            if (deviceItem != null) {
                deviceItem.connectionState = state;
                // State 2 comes from onLinkConnected; commit writes the preference synchronously.
                if (state == 2) {
                    SettingsStore settingsStore = this.settings;
                    int deviceType = deviceItem.deviceType;
                    if (deviceType == 2 || deviceType == 8) {
                        settingsStore.preferences.edit().putString("last_ptt_dual", address).commit();
                    } else {
                        settingsStore.preferences.edit().putString("last_dual_target", address).commit();
                    }
                }

                mainApp = this.app;
                if (mainApp == null) {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }

        mainApp.notifyDevicesChanged();
    }

    @Override
    public final void onTick() {
        this.ledOn = !this.ledOn;
        setColor(this.ledOn ? this.settings.preferences.getInt("DUAL_MIKE_COLOR", 0) : 0, false);
    }

    /**
     * Closes the links of the given slot types, then resets to 0 every device item of a matching
     * type that is connected or connecting, so the list no longer shows it as active. Example:
     * clearSlots(2, 8) closes the PTT and button slots and resets their items.
     */
    public final void clearSlots(int... slots) {
        for (int index = 0; index < slots.length; index++) {
            closeSlots(slots[index]);
        }
        for (Map.Entry entry : (Set<Map.Entry>) devicesByAddress.entrySet()) {
            DeviceItem deviceItem = (DeviceItem) entry.getValue();
            boolean matches = false;
            // The inner loop stops at the first slot type equal to the item's type.
            for (int slot : slots) {
                if (slot == deviceItem.deviceType) {
                    matches = true;
                }
                if (matches) {
                    break;
                }
            }

            if (matches) {
                // Matching items that are neither connected nor in state 1 keep their current
                // state.
                if (!(deviceItem.isConnected()) && deviceItem.connectionState != 1) {
                    continue;
                }
                deviceItem.connectionState = 0;
            }
        }
    }

    /**
     * Broadcasts a device event limited to this app's own package, carrying the event byte and the
     * type of the slot that produced it.
     */
    public final void sendGaiaEvent(byte eventByte, int hardware) {
        Intent intent = new Intent();
        intent.setAction("gaia_event");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("gaia_event_byte", eventByte);
        intent.putExtra("gaia_hardware", hardware);
        this.context.sendBroadcast(intent);
    }

    /**
     * Drops device items that are not bonded, not connecting and not connected. With checkAge,
     * such items seen in the last 10 seconds are kept: one seen 4000 ms ago stays, one seen 12000
     * ms ago goes. Items with lastSeenTime 0 are removed on any call, and that removal does not
     * count as a change.
     */
    public final void removeStaleDevices(boolean checkAge) {
        Collection values = devicesByAddress.values();
        if (values != null) {
            // Removing through the values iterator also deletes the map entry and avoids a
            // ConcurrentModificationException.
            Iterator it = values.iterator();
            long currentTimeMillis = System.currentTimeMillis();
            boolean changed = false;
            while (it.hasNext()) {
                DeviceItem deviceItem = (DeviceItem) it.next();
                if (!(deviceItem.isBondedDevice()) && deviceItem.connectionState != 1 && !deviceItem.isConnected()) {
                    if (checkAge) {
                        long lastSeen = deviceItem.lastSeenTime;
                        if (lastSeen > 0L) {
                            // Keep devices seen during the last 10 seconds
                            if (currentTimeMillis - lastSeen < 10000L) {
                                continue;
                            }
                            changed = true;
                        }
                    }
                    SettingsStore settingsStore = this.settings;
                    // When the removed device is the stored dual target, the remembered last PTT
                    // address and name are cleared as well.
                    if (settingsStore.isDualTarget(deviceItem.address)) {
                        settingsStore.preferences.edit().remove("last_ptt_dual").remove("last_ptt_dual_name").commit();
                    }
                    it.remove();
                    continue;
                }
                // Every item that survives the pass is marked visible.
                deviceItem.visible = true;
            }

            // The listener is told only when an item was removed by the age check.
            if (changed) {
                MainApp mainApp = this.app;
                if (mainApp != null) {
                    mainApp.notifyDevicesChanged();
                }
            }
        }
    }

    /**
     * Treats its argument as a bit mask of slot types, with 0 meaning all four; for example, 5
     * selects the dual mike (1) and the dual headset (4). For each selected slot it turns off
     * reconnect, drops pending handler work such as the ClientTask from onLinkDisconnected or the
     * GaiaTask from scheduleRequest, and disconnects the link, which also empties the slot.
     */
    public final void closeSlots(int slots) {
        boolean cancel = slots == 0 || (slots & 1) == 1;
        if (cancel) {
            AccessorySlot dualMike = this.dualMikeSlot;
            dualMike.reconnect = false;
            dualMike.handler.removeCallbacksAndMessages(null);
            disconnectSlot(dualMike.client);
        }
        if (slots == 0 || (slots & 2) == 2) {
            AccessorySlot ptt = this.pttSlot;
            ptt.reconnect = false;
            ptt.handler.removeCallbacksAndMessages(null);
            disconnectSlot(ptt.client);
        }
        if (slots == 0 || (slots & 4) == 4) {
            AccessorySlot dualHeadset = this.dualHeadsetSlot;
            dualHeadset.reconnect = false;
            dualHeadset.handler.removeCallbacksAndMessages(null);
            disconnectSlot(dualHeadset.client);
        }
        if (slots == 0 || (slots & 8) == 8) {
            AccessorySlot button = this.buttonSlot;
            button.reconnect = false;
            button.handler.removeCallbacksAndMessages(null);
            disconnectSlot(button.client);
        }
    }

    /**
     * Returns true only when a dual-type device is asked to connect while the dual mike or dual
     * headset slot is already up and ignoreConnected is false. Every other path either starts a
     * connection attempt or gives up, and returns false.
     */
    public final boolean connectDevice(DeviceItem device, boolean ignoreConnected) {
        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
        if (remoteDevice == null) {
            return false;
        }
        // Names that are neither push-to-talk nor the spaced button marker take the dual mike
        // path.
        if (!isPttDeviceName(device.name) && (device.name == null || !device.name.contains("Midland BTT Button"))) {
            boolean dualMikeConnected = isSlotConnected(1);
            boolean dualHeadsetConnected = isSlotConnected(4);
            if ((dualMikeConnected || dualHeadsetConnected) && !ignoreConnected) {
                return true;
            }
            connectDualMike(remoteDevice);
            return false;
        }

        // PTT and button devices share this path, so both of those slots are cleared first, ending
        // any current link in either.
        clearSlots(2, 8);
        // A bonded device on an enabled adapter that is also the stored dual target is marked
        // connecting and opened through a direct GATT connection instead of through a slot link.
        if (isBondedAndEnabled(remoteDevice)) {
            SettingsStore settingsStore = this.settings;
            if (settingsStore.isDualTarget(remoteDevice.getAddress())) {
                setDeviceState(1, remoteDevice.getAddress());
                this.gatt = remoteDevice.connectGatt(this.context, false, new DeviceGattCallback(this, remoteDevice));
                return false;
            }
        }
        connectPtt(remoteDevice);
        return false;
    }

    /**
     * Clears both dual slots, then creates a link for a name carrying one of the two dual mike
     * markers or the dual headset marker; a name carrying both kinds goes to the dual mike slot. A
     * device with no resolvable name or no marker is ignored.
     */
    public final void connectDualMike(BluetoothDevice bluetoothDevice) {
        clearSlots(1, 4);
        String deviceName = getDeviceName(bluetoothDevice);
        if (deviceName != null) {
            boolean isDualMike = deviceName.contains("DUALMIKE") || deviceName.contains("CBTalk");
            boolean isDualHeadset = deviceName.contains("DUALHEADSET");
            if (isDualMike || isDualHeadset) {
                AccessoryLink client;
                AccessorySlot dualMike = this.dualMikeSlot;
                if (dualMike.client == null && isDualMike) {
                    // The link is registered in slotByConnection before connect is called, so its
                    // callbacks can find their slot.
                    client = new GaiaClient(this.context, bluetoothDevice.getAddress(), 0);
                    dualMike.client = client;
                    this.slotByConnection.put(client, dualMike);
                } else {
                    AccessorySlot dualHeadset = this.dualHeadsetSlot;
                    if (dualHeadset.client == null && isDualHeadset) {
                        client = new GaiaClient(this.context, bluetoothDevice.getAddress(), 0);
                        dualHeadset.client = client;
                        this.slotByConnection.put(client, dualHeadset);
                    } else {
                        client = null;
                    }
                }
                // layer is set before connect so the link can call back into this layer, and the
                // device is then marked connecting (state 1).
                if (client != null) {
                    client.layer = this;
                    client.connect(bluetoothDevice);
                    setDeviceState(1, bluetoothDevice.getAddress());
                }
            }
        }
    }

    /**
     * Handles a discovered or bonded device. A known item that is already connecting is left
     * alone, and a known, unconnected stored dual target reconnects at once whatever autoConnect
     * says. Otherwise, with autoConnect set, a dual mike or dual headset name creates an item if
     * needed and connects with ignoreConnected true, which replaces any current dual link.
     */
    public final void onDeviceFound(BluetoothDevice bluetoothDevice, boolean autoConnect) {
        if (bluetoothDevice == null) {
            return;
        }
        DeviceItem deviceItem = (DeviceItem) devicesByAddress.get(bluetoothDevice.getAddress());
        if (deviceItem != null) {
            boolean connecting = deviceItem.connectionState == 1;
            if (connecting) {
                return;
            }
            if (this.settings.isDualTarget(bluetoothDevice.getAddress()) && !deviceItem.isConnected()) {
                connectDevice(deviceItem, false);
                return;
            }
        }

        if (autoConnect) {
            String deviceName = getDeviceName(bluetoothDevice);
            if (deviceName != null) {
                boolean isDualMike = deviceName.contains("DUALMIKE");
                boolean isCbTalk = deviceName.contains("CBTalk");
                boolean isDualHeadset = deviceName.contains("DUALHEADSET");
                if (isDualMike || isCbTalk || isDualHeadset) {
                    // A new item gets signal 0 and lastSeenTime 0, so the age check in
                    // removeStaleDevices does not protect it.
                    if (deviceItem == null) {
                        String address = bluetoothDevice.getAddress();
                        if (isDualMike || isCbTalk) {
                            deviceItem = new DeviceItem(1, bluetoothDevice.getAddress());
                        } else if (isDualHeadset) {
                            deviceItem = new DeviceItem(4, bluetoothDevice.getAddress());
                        }
                        deviceItem.name = deviceName;
                        deviceItem.signalStrength = 0;
                        deviceItem.lastSeenTime = 0L;
                        devicesByAddress.put(address, deviceItem);
                    }
                    connectDevice(deviceItem, true);
                }
            }
        }

    }

    /**
     * Puts a push-to-talk name in the PTT slot, using a link wired to a PttDualHandler, and any
     * other name in the button slot, using a plain GATT connection. Nothing happens when the
     * chosen slot already has a link. Otherwise the scan is stopped, the link connects, and the
     * device is marked connecting (state 1).
     */
    public final void connectPtt(BluetoothDevice bluetoothDevice) {
        AccessoryLink client;
        boolean isPttDeviceName = isPttDeviceName(getDeviceName(bluetoothDevice));
        String address = bluetoothDevice.getAddress();
        if (isPttDeviceName) {
            AccessorySlot ptt = this.pttSlot;
            if (ptt.client == null) {
                // The link and the handler are given references to each other before the slot
                // takes the link.
                GaiaClient gaiaClient = new GaiaClient(this.context, address, 1);
                PttDualHandler pttHandler = new PttDualHandler(this.context);
                gaiaClient.pttHandler = pttHandler;
                pttHandler.client = gaiaClient;
                ptt.client = gaiaClient;
                this.slotByConnection.put(gaiaClient, ptt);
                client = ptt.client;
            } else {
                client = null;
            }
        } else {
            AccessorySlot button = this.buttonSlot;
            if (button.client == null) {
                button.client = new BleGattConnection(this.context, address);
                this.slotByConnection.put(button.client, button);
                client = button.client;
            } else {
                client = null;
            }
        }

        if (client == null) {
            return;
        }
        // The scan stops before connecting, and stopScan also clears queued scan timers unless
        // gatt is set.
        stopScan();
        client.layer = this;
        client.connect(bluetoothDevice);
        setDeviceState(1, bluetoothDevice.getAddress());
    }

    /**
     * Disconnects the link and empties the slot it is registered under; a null link is ignored.
     * The link must be in slotByConnection, because getSlot's result is used directly.
     */
    public final void disconnectSlot(AccessoryLink client) {
        if (client != null) {
            client.disconnect();
            getSlot(client).client = null;
        }
    }

    /**
     * Adds or refreshes a device item. Only a first sighting creates the item, records its name
     * and rewrites the whole name map as one JSON object into devices.json, so later startScan
     * calls can restore the names; a JSONException skips the write. Every call then updates the
     * signal strength and lastSeenTime and notifies the listener.
     */
    public final void saveDevice(String address, String name, int type, int signalStrength) {
        DeviceItem deviceItem = (DeviceItem) this.devicesByAddress.get(address);
        if (deviceItem == null) {
            deviceItem = new DeviceItem(type, address);
            deviceItem.name = name;
            devicesByAddress.put(address, deviceItem);
            deviceNames.put(address, name);

            JSONObject json = new JSONObject();
            boolean complete = true;
            Iterator it = deviceNames.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                try {
                    json.put((String) entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete = false;
                    break;
                }
            }
            if (complete) {
                BufferedWriter writer = null;
                try {
                    // FileWriter truncates the file, so it always holds the complete current map
                    // rather than appended pieces.
                    writer = new BufferedWriter(new FileWriter(getCacheFile()));
                    writer.write(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        writer.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        deviceItem.signalStrength = signalStrength;
        // A zero signal marks an entry from the bonded list rather than a scan; lastSeenTime 0
        // means removeStaleDevices ignores its age.
        if (signalStrength == 0) {
            deviceItem.lastSeenTime = 0L;
        } else {
            deviceItem.lastSeenTime = System.currentTimeMillis();
        }
        MainApp mainApp = this.app;
        if (mainApp != null) {
            mainApp.notifyDevicesChanged();
        }
    }

    /**
     * Returns null for a link that was never registered; the link callbacks below use the result
     * without a check.
     */
    public final AccessorySlot getSlot(AccessoryLink client) {
        return (AccessorySlot) this.slotByConnection.get(client);
    }

    /**
     * Prefers the system name and falls back to deviceNames by address, so names learned from scan
     * records or the cache file still resolve when the system reports none.
     */
    public final String getDeviceName(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return null;
        }
        String name = bluetoothDevice.getName();
        if (name == null && bluetoothDevice.getAddress() != null) {
            name = (String) deviceNames.get(bluetoothDevice.getAddress());
        }
        return name;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            // -1 is the default when the extra is missing, and it matches neither branch.
            int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            if (adapterState == BluetoothAdapter.STATE_OFF) {
                devicesByAddress.clear();
                closeSlots(2);
                MainApp mainApp = this.app;
                if (mainApp != null) {
                    mainApp.notifyDevicesChanged();
                }
            } else if (adapterState == BluetoothAdapter.STATE_ON) {
                // This goes through MainApp.instance rather than app, so it runs even when no
                // listener is set.
                MainApp.instance.refreshGaiaLayer();
            }
        } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Once a device is unpaired, a DeviceTask is posted to deal with it.
            if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                this.handler.post(new DeviceTask(this, bluetoothDevice, 0));
            }
        }
    }

    /**
     * Takes a single type flag (1, 2, 4 or 8), not a mask; 0 or a combination such as 5 returns
     * false. A slot counts as connected only when it holds a link and its connected flag is set;
     * onLinkConnected sets the flag and onLinkDisconnected clears it.
     */
    public final boolean isSlotConnected(int slotType) {
        AccessorySlot slot;
        if (slotType == 1) {
            slot = this.dualMikeSlot;
            if (slot == null) {
                return false;
            }
            if (slot.client == null) {
                return false;
            }
            if (!slot.connected) {
                return false;
            }
        } else if (slotType == 2) {
            slot = this.pttSlot;
            if (slot == null) {
                return false;
            }
            if (slot.client == null) {
                return false;
            }
            if (!slot.connected) {
                return false;
            }
        } else if (slotType == 4) {
            slot = this.dualHeadsetSlot;
            if (slot == null) {
                return false;
            }
            if (slot.client == null) {
                return false;
            }
            if (!slot.connected) {
                return false;
            }
        } else if (slotType == 8) {
            slot = this.buttonSlot;
            if (slot == null) {
                return false;
            }
            if (slot.client == null) {
                return false;
            }
            if (!slot.connected) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Runs when a registered link comes up. It marks the slot connected and reconnectable,
     * broadcasts the button-state intent and cancels pending slot work. For the dual mike it also
     * resets the battery level and the SCO controller and sends the audio state. Then it sends
     * 772, whose reply in handleResponse starts the settings reads, tells the listener, stores
     * state 2 and rescans if the last scan was one-shot.
     */
    public final void onLinkConnected(AccessoryLink client) {
        AccessorySlot slot = getSlot(client);
        String address = client.address;
        slot.connected = true;
        GaiaLayer layer = slot.layer;
        Intent intent = new Intent();
        intent.setAction("bt_button_action");
        layer.context.sendBroadcast(intent);
        if (slot.connected) {
            slot.reconnect = true;
        }
        // This cancels the delayed ClientTask that onLinkDisconnected may have posted for this
        // slot.
        slot.handler.removeCallbacksAndMessages(null);
        int type = slot.type;
        if (type == 1) {
            this.batteryPercent = 0;
            MainApp mainApp = MainApp.instance;
            // The audio state sent is the opposite of whether a phone call is active.
            ScoController.getInstance().reset();
            mainApp.sendAudioState(!mainApp.phoneCallActive);
        }
        // The 772 reply sets the firmware version and triggers the per-slot reads in
        // handleResponse.
        client.sendCommand(772, null);
        MainApp owner = this.app;
        if (owner != null) {
            owner.onSlotConnectionChanged(type, true);
        }
        setDeviceState(2, client.address);
        if (this.oneShotScan) {
            startScan(true, 0L, false);
        }
    }

    /**
     * Marks the slot disconnected, broadcasts the same button-state intent and posts a ClientTask
     * for the link after a delay: 0 ms for the PTT slot and 2000 ms for the others. If a PTT
     * device (type 2) drops while still in state 1, the listener is told the connect failed. It
     * then tells the listener, stores state 0 and rescans if the last scan was one-shot.
     */
    public final void onLinkDisconnected(AccessoryLink client) {
        AccessorySlot slot = getSlot(client);
        slot.connected = false;
        GaiaLayer layer = slot.layer;
        Intent intent = new Intent();
        intent.setAction("bt_button_action");
        layer.context.sendBroadcast(intent);
        if (slot.connected) {
            slot.reconnect = true;
        }
        DeviceItem deviceItem = (DeviceItem) this.devicesByAddress.get(client.address);
        if (deviceItem != null) {
            MainApp mainApp = this.app;
            if (mainApp != null) {
                // State 1 at this point means the link dropped before onLinkConnected could store
                // state 2.
                boolean connecting = deviceItem.connectionState == 1;
                if (connecting && deviceItem.deviceType == 2) {
                    mainApp.onConnectFailed(deviceItem.name);
                }
            }
        }
        AccessorySlot currentSlot = getSlot(client);
        int delay = currentSlot.type == 2 ? 0 : 2000;

        // Older handler work for the slot is removed first, so at most one ClientTask is queued
        // per slot.
        slot.handler.removeCallbacksAndMessages(null);
        slot.handler.postDelayed(new ClientTask(this, client, 3), delay);
        MainApp owner = this.app;
        if (owner != null) {
            owner.onSlotConnectionChanged(slot.type, false);
        }
        setDeviceState(0, client.address);
        if (this.oneShotScan) {
            startScan(true, 0L, false);
        }
    }

    /**
     * Dispatches a reply by command number. A 770 reply with at least three bytes is a battery
     * reading, used only for the dual mike slot. Other replies are handled only when success is
     * set and payload[0] is 0. Read replies copy a payload value into the matching preference,
     * write acknowledgements persist the value staged for that command, and 772 and 3850 carry the
     * firmware version and the serial number.
     */
    public final void handleResponse(AccessoryLink client, boolean success, int command, byte[] payload) {
        int deviceType = getSlot(client).type;
        if (command == 770 && payload.length > 2) {
            // Example: bytes 0x0E and 0x42 at positions 1 and 2 give 0x0E42 = 3650, which maps to
            // (3650 - 3300) / 700 * 100 = 50 percent; readings at or below 3300 clamp to 0 and at
            // or above 4000 to 100.
            int rawLevel = ((payload[1] & 255) << 8) | (payload[2] & 255);
            if (deviceType == 1) {
                // Map the raw battery reading 3300..4000 onto 0..100 percent
                float percent = ((rawLevel - 3300.0f) / 700.0f) * 100.0f;
                if (percent < 0.0f) {
                    percent = 0.0f;
                } else if (percent > 100.0f) {
                    percent = 100.0f;
                }
                // The cast truncates, so 3655 gives 50.71 and is stored as 50.
                this.batteryPercent = (int) percent;
                MainApp mainApp = this.app;
                if (mainApp != null) {
                    mainApp.onBatteryLevel(this.batteryPercent);
                }
            }
        } else if (success && payload[0] == 0) {
            SettingsStore settingsStore = this.settings;
            if (command == 3844) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_COLOR", payload[2]);
                return;
            } else if (command == 3843) {
                PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_REVERSE_PTT", payload[2] == 1);
                return;
            } else if (command == 3847) {
                // The language reply takes its value from the last payload byte instead of
                // payload[2].
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_LANGUAGE", payload[payload.length - 1]);
                return;
            } else if (command == 3849) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_ROGER_BEEP", payload[2]);
                return;
            } else if (command == 3892) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_ROGER_BEEP_VOLUME", payload[2]);
                return;
            } else if (command == 3860) {
                this.readyFlag = payload[2] == 1;
                MainApp mainApp = this.app;
                if (mainApp != null) {
                    mainApp.onReadyFlag(this.readyFlag);
                }
                return;
            } else if (command == 3858) {
                PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_LED_STATUS", payload[2] == 1);
                return;
            } else if (command == 3874) {
                PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_EQ_ON", payload[2] == 1);
                return;
            } else if (command == 3876) {
                // Bytes 1 through 4 are stored as a hex string; the echo reply at 3880 stores
                // bytes 1 and 2 the same way.
                String eqSettings = Constants.toHex(Arrays.copyOfRange(payload, 1, 5));
                settingsStore.preferences.edit().putString("DUAL_MIKE_EQ_SETTINGS", eqSettings).commit();
                return;
            } else if (command == 3914) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_GAIN_CB", payload[2]);
                return;
            } else if (command == 3894) {
                settingsStore.setDualMikeGain(payload[2]);
                return;
            } else if (command == 3890) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_NOISE_REDUCTION", payload[2]);
                return;
            } else if (command == 3878) {
                PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_ECHO", payload[2] == 1);
                return;
            } else if (command == 3880) {
                String echoSettings = Constants.toHex(Arrays.copyOfRange(payload, 1, 3));
                settingsStore.preferences.edit().putString("DUAL_MIKE_ECHO_SETTINGS", echoSettings).commit();
                return;
            } else if (command == 3870) {
                PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_LOOPBACK", payload[2] == 1);
                return;
            } else if (command == 3868) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_LOOPBACK_GAIN", payload[2]);
                return;
            } else if (command == 3916) {
                PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_HANDSFREE", payload[2] == 1);
                return;
            } else if (command == 3886) {
                PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_PTT_DUAL_TOGGLE", payload[2]);
                return;
            } else if (command == 3866) {
                // The four-byte hex value is matched against fixed patterns to give gain levels 4,
                // 3, 1 and 0, and any other value gives level 2, all stored through
                // setDualMikeGain.
                String gain = Constants.toHex(Arrays.copyOfRange(payload, 1, 5));
                settingsStore.setDualMikeGain(gain.equals("80C780C7") ? 4 : gain.equals("80C880C8") ? 3 : gain.equals("80CA80CA") ? 1 : gain.equals("80CB80CB") ? 0 : 2);
                return;
            } else {
                // Acknowledgements of write commands: persist the value that was sent
                HashMap intValues = this.intSettingValues;
                if (command == 3842) {
                    // setColor stages -1 for temporary colors such as the onTick blink, so only a
                    // non-negative staged value reaches the preference.
                    int intValue = (Integer) intValues.get(command);
                    if (intValue >= 0) {
                        PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_COLOR", intValue);
                        return;
                    }
                    return;
                } else {
                    HashMap boolValues = this.booleanValues;
                    if (command == 3841) {
                        // The staged entry for the command must exist, because unboxing a missing
                        // value throws a NullPointerException.
                        boolean booleanValue = (Boolean) boolValues.get(command);
                        PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_REVERSE_PTT", booleanValue);
                        return;
                    } else if (command == 3885) {
                    } else if (command == 3846) {
                        int intValue = (Integer) intValues.get(command);
                        PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_LANGUAGE", intValue);
                        return;
                    } else if (command == 3848) {
                        int intValue = (Integer) intValues.get(command);
                        PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_ROGER_BEEP", intValue);
                        return;
                    } else if (command == 3893) {
                        int intValue = (Integer) intValues.get(command);
                        PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_ROGER_BEEP_VOLUME", intValue);
                        return;
                    } else if (command == 3859) {
                        boolean booleanValue = (Boolean) boolValues.get(command);
                        PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_LED_STATUS", booleanValue);
                        return;
                    } else if (command == 3875) {
                        boolean booleanValue = (Boolean) boolValues.get(command);
                        PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_EQ_ON", booleanValue);
                        return;
                    } else {
                        HashMap stringValues = this.stringValues;
                        if (command == 3877) {
                            String value = (String) stringValues.get(command);
                            settingsStore.preferences.edit().putString("DUAL_MIKE_EQ_SETTINGS", value).commit();
                            return;
                        } else if (command == 3909) {
                        } else if (command == 3915) {
                            int intValue = (Integer) intValues.get(command);
                            PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_GAIN_CB", intValue);
                            return;
                        } else if (command == 3895) {
                            settingsStore.setDualMikeGain((Integer) intValues.get(command));
                            return;
                        } else if (command == 3867) {
                            settingsStore.setDualMikeGain((Integer) intValues.get(command));
                            return;
                        } else if (command == 3891) {
                            int intValue = (Integer) intValues.get(command);
                            PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_NOISE_REDUCTION", intValue);
                            return;
                        } else if (command == 3913) {
                        } else if (command == 3879) {
                            boolean booleanValue = (Boolean) boolValues.get(command);
                            PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_ECHO", booleanValue);
                            return;
                        } else if (command == 3881) {
                            String value = (String) stringValues.get(command);
                            settingsStore.preferences.edit().putString("DUAL_MIKE_ECHO_SETTINGS", value).commit();
                            return;
                        } else if (command == 3911) {
                        } else if (command == 3871) {
                            boolean booleanValue = (Boolean) boolValues.get(command);
                            PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_LOOPBACK", booleanValue);
                            return;
                        } else if (command == 3917) {
                            boolean booleanValue = (Boolean) boolValues.get(command);
                            PreferenceWriter.putBoolean(settingsStore.preferences, "DUAL_MIKE_HANDSFREE", booleanValue);
                            return;
                        } else if (command == 3869) {
                            int intValue = (Integer) intValues.get(command);
                            PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_LOOPBACK_GAIN", intValue);
                            return;
                        } else if (command == 3887) {
                            int intValue = (Integer) intValues.get(command);
                            PreferenceWriter.putInt(settingsStore.preferences, "DUAL_MIKE_PTT_DUAL_TOGGLE", intValue);
                            return;
                        } else if (command == 772) {
                            // Firmware version, encoded as a single decimal number (e.g. 110 -> 1.1.0)
                            byte version = payload[8];
                            // The version byte is signed, so only values from 100 to 127 get past
                            // the check below.
                            AccessorySlot slot = getSlot(client);
                            // Below 100 the method returns, so no version, serial number or
                            // follow-up reads are set for that link.
                            if (version < 100) {
                                return;
                            }

                            // Example: 111 gives 111 / 100 = 1, then 11 / 10 = 1, then 111 % 10 =
                            // 1, so 1.1.1.
                            int remainder = version % 100;
                            slot.firmwareVersion = String.format("%d.%d.%d", Integer.valueOf(version / 100), Integer.valueOf(remainder / 10), Integer.valueOf(version % 10));
                            if (client == this.dualMikeSlot.client) {
                                this.deviceMode = payload[12];
                                MainApp mainApp = this.app;
                                // By the same formula, a value below 102 is firmware older than
                                // 1.0.2 and gets a placeholder serial; newer firmware is asked
                                // with 3850, and that reply fills in the serial.
                                if (version < 102) {
                                    slot.serialNumber = "--------";
                                } else {
                                    client.sendCommand(3850, null);
                                }
                                if (mainApp != null) {
                                    // The listener is given the serial number known at this
                                    // moment; the 3850 reply tells it again.
                                    mainApp.onSerialNumber(slot.serialNumber);
                                }
                                client.onVersionKnown();
                                // From firmware 1.1.0 on, the current values of the extended
                                // settings are read back one command each. Mode 6 adds the
                                // loopback and loopback gain reads, and firmware 1.1.1 also adds
                                // the hands-free read.
                                if (DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0")) {
                                    client.sendCommand(3860, null);
                                    client.sendCommand(3849, null);
                                    client.sendCommand(3892, null);
                                    client.sendCommand(3874, null);
                                    client.sendCommand(3876, null);
                                    client.sendCommand(3914, null);
                                    client.sendCommand(3894, null);
                                    client.sendCommand(3890, null);
                                    client.sendCommand(3878, null);
                                    client.sendCommand(3880, null);
                                    client.sendCommand(3886, null);
                                    if (this.deviceMode == 6) {
                                        client.sendCommand(3870, null);
                                        if (this.deviceMode == 6 && this.isSlotConnected(1)) {
                                            this.dualMikeSlot.client.sendCommand(3868, null);
                                        }
                                        if (DualMikeSettingsActivity.isFirmwareAtLeast("1.1.1")) {
                                            this.dualMikeSlot.client.sendCommand(3916, null);
                                        }
                                    }
                                }
                                // scheduleRequest sends a battery read and queues its next task
                                // before the basic reads of LED status, color, reversed PTT and
                                // language.
                                this.scheduleRequest();
                                client.sendCommand(3858, null);
                                client.sendCommand(3844, null);
                                client.sendCommand(3843, null);
                                client.sendCommand(3847, null);
                            } else if (client == this.dualHeadsetSlot.client) {
                                // The dual headset reads its serial, language and the gain value
                                // that the 3866 reply maps to a level.
                                client.sendCommand(3850, null);
                                client.onVersionKnown();
                                client.sendCommand(3847, null);
                                client.sendCommand(3866, null);
                            } else {
                                // Every other slot type reads only the serial number.
                                client.sendCommand(3850, null);
                            }

                        } else if (command == AccessoryLink.REGISTER_NOTIFICATION) {
                            return;

                        } else if (command == 3850) {
                            // The serial is bytes 1 to 8, each printed as at least two decimal
                            // digits, so the bytes 1 to 8 give 0102030405060708; payloads of eight
                            // bytes or fewer are ignored.
                            StringBuilder sb = new StringBuilder();
                            if (payload.length > 8) {
                                for (int index = 1; index <= 8; index++) {
                                    sb.append(String.format("%02d", Byte.valueOf(payload[index])));
                                }
                                getSlot(client).serialNumber = sb.toString();
                                // Only the dual mike's serial number is passed to the listener.
                                if (client == this.dualMikeSlot.client && this.app != null) {
                                    this.app.onSerialNumber(getSlot(client).serialNumber);
                                }
                                return;
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Accepts only three-byte packets whose first byte is the user-action event code and whose
     * second byte is 64, and forwards the third byte with the slot type through sendGaiaEvent.
     * Every other packet is dropped.
     */
    public final void handleButtonPacket(AccessoryLink client, byte[] packet) {
        int deviceType = getSlot(client).type;
        if (packet.length != 3 || packet[0] != AccessoryLink.USER_ACTION_EVENT || packet[1] != 64) {
            return;
        }
        byte eventByte = packet[2];
        // While the dual mike is locked only the listed events are forwarded
        if (deviceType == 1 && this.settings.preferences.getBoolean("DUAL_MIKE_LOCK", false)) {
            // The event byte is signed, so -128 to -125 are the bytes 0x80 to 0x83; those and 112
            // to 115 pass the lock, and any other event from a locked dual mike returns early.
            switch (eventByte) {
                case -128:
                case -127:
                case -126:
                case -125:
                    break;
                default:
                    switch (eventByte) {
                        case 112:
                        case 113:
                        case 114:
                        case 115:
                            break;
                        default:
                            return;
                    }
                    break;
            }
        }
        sendGaiaEvent(eventByte, deviceType);
    }

    /**
     * Does nothing unless the dual mike slot is connected. Otherwise it sends a battery read (770)
     * and posts a GaiaTask 60 seconds later on the slot's own handler, so closeSlots on the dual
     * mike cancels that task.
     */
    public final void scheduleRequest() {
        if (!isSlotConnected(1)) {
            return;
        }
        this.dualMikeSlot.client.sendCommand(770, null);
        this.dualMikeSlot.handler.postDelayed(new GaiaTask(this, 1), 60000L);
    }

    /**
     * Loads names and bonded devices into the list and restarts the BLE scan when the list is
     * empty or reset is set, provided the app has scan permission. Bonded devices with known
     * markers are saved with signal 0. With connectBonded set, bonded PTT and button devices go
     * through onDeviceFound, and bonded dual devices are passed to a headset profile listener. A
     * disabled adapter ends the call after the names are loaded.
     */
    public final void startScan(boolean reset, long duration, boolean connectBonded) {
        // One-shot is decided from the raw argument, before -1 is replaced.
        this.oneShotScan = duration == 0L;
        if (duration == -1L) {
            // Example: the first scan with -1 runs for 120000 ms; once scanCount is above 0, the
            // same call gives 15000 ms.
            duration = this.scanCount == 0 ? 120000 : 15000;
        }
        if (reset) {
            // Reset clears the learned names before they are reloaded from preferences and the
            // cache file.
            this.deviceNames.clear();
            this.ignoredAddresses.clear();
        }
        // Without the age check, every non-bonded device that is neither connecting nor connected
        // is dropped here.
        removeStaleDevices(false);
        SettingsStore settingsStore = this.settings;
        String lastAddress = settingsStore.preferences.getString("last_ptt_dual", "");
        String lastName = settingsStore.preferences.getString("last_ptt_dual_name", "");
        // The remembered PTT device is added only when both its address and name are non-empty.
        if (lastAddress.length() > 0 && lastName.length() > 0) {
            this.deviceNames.put(lastAddress, lastName);
        }
        File cacheFile = getCacheFile();
        byte[] content = null;
        if (cacheFile != null) {
            if (cacheFile.exists()) {
                try {
                    content = new byte[(int) cacheFile.length()];
                    DataInputStream dataInputStream = new DataInputStream(new FileInputStream(cacheFile));
                    dataInputStream.readFully(content);
                    dataInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cached names are merged after the preference entry, so a cache entry for the
                // same address wins.
                try {
                    if (content != null) {
                        JSONObject json = new JSONObject(new String(content));
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            this.deviceNames.put(key, json.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // This early return also skips the listener notification at the end.
        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
            return;
        }
        Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
        ArrayList headsetDevices = new ArrayList();
        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            String deviceName = getDeviceName(bluetoothDevice);
            if (deviceName != null) {
                boolean isDualMike = deviceName.contains("DUALMIKE");
                boolean isCbTalk = deviceName.contains("CBTalk");
                boolean isDualHeadset = deviceName.contains("DUALHEADSET");
                boolean isPttDeviceName = isPttDeviceName(deviceName);
                boolean isButton = deviceName.contains("Midland BTT Button");
                // The checks run in this order, so a name with a dual mike marker is saved as type
                // 1 even if it also matches another marker.
                if (isDualMike || isCbTalk) {
                    saveDevice(bluetoothDevice.getAddress(), deviceName, 1, 0);
                    headsetDevices.add(bluetoothDevice);
                } else if (isPttDeviceName) {
                    saveDevice(bluetoothDevice.getAddress(), deviceName, 2, 0);
                    if (connectBonded) {
                        onDeviceFound(bluetoothDevice, false);
                    }
                } else if (isButton) {
                    saveDevice(bluetoothDevice.getAddress(), deviceName, 8, 0);
                    if (connectBonded) {
                        onDeviceFound(bluetoothDevice, false);
                    }
                } else if (isDualHeadset) {
                    saveDevice(bluetoothDevice.getAddress(), deviceName, 4, 0);
                    headsetDevices.add(bluetoothDevice);
                }
            }
        }
        // The headset profile proxy is requested only when a bonded dual device exists and
        // connectBonded is set; the listener receives the collected devices and the adapter.
        if (headsetDevices.size() > 0 && connectBonded) {
            defaultAdapter.getProfileProxy(this.context, new HeadsetProfileListener(this, headsetDevices, defaultAdapter), BluetoothProfile.HEADSET);
        }
        // stopScan runs first, so the running scan and its queued timers end before a new scan
        // starts.
        if ((devicesByAddress.size() == 0 || reset) && MainApp.instance.hasScanPermission()) {
            stopScan();
            if (!this.scanning) {
                if (this.leScanner == null) {
                    this.leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                    this.scanCallback = new GaiaScanCallback(this);
                }
                BluetoothLeScanner bluetoothLeScanner = this.leScanner;
                if (bluetoothLeScanner != null) {
                    // A positive duration posts a GaiaTask after that many milliseconds on a newly
                    // created handler, which also becomes the field.
                    if (duration > 0L) {
                        Handler handler = new Handler();
                        this.handler = handler;
                        handler.postDelayed(new GaiaTask(this, 3), duration);
                    }
                    this.scanning = true;
                    // Counting here makes later -1 requests use the shorter 15 s duration.
                    this.scanCount++;
                    this.leScanner.startScan(this.scanCallback);
                }
            }
            // One-shot scans post a GaiaTask after 5000 ms.
            if (this.oneShotScan) {
                this.handler.postDelayed(new GaiaTask(this, 4), 5000L);
            }
        }
        MainApp mainApp = this.app;
        if (mainApp == null) {
            return;
        }
        mainApp.notifyDevicesChanged();
    }

    /**
     * Sends a one-byte color write (3842) to the dual mike when it is connected. The staged value
     * is the color when persist is set and -1 otherwise; on acknowledgement, handleResponse stores
     * only non-negative values. Example: setColor(5, true) stages 5, while setColor(5, false) from
     * onTick stages -1 and leaves the preference unchanged.
     */
    public final void setColor(int color, boolean persist) {
        if (!isSlotConnected(1)) {
            return;
        }
        HashMap intValues = this.intSettingValues;
        intValues.put(3842, persist ? color : -1);
        // The color is cast to one byte, so only its low eight bits are sent.
        byte[] data = {(byte) color};
        this.dualMikeSlot.send(3842, data);
    }

    /**
     * Marks the scan stopped, posts a GaiaTask to run on the handler and stops the LE scan,
     * swallowing any exception from the scanner.
     */
    public final void stopScan() {
        if (this.gatt == null) {
            // Clearing the queue cancels any timed scan task and one-shot follow-up; it happens
            // before the post below, so the newly posted task survives.
            this.handler.removeCallbacksAndMessages(null);
        }
        this.scanning = false;
        this.handler.post(new GaiaTask(this, 0));
        BluetoothLeScanner bluetoothLeScanner = this.leScanner;
        if (bluetoothLeScanner != null) {
            try {
                bluetoothLeScanner.stopScan(this.scanCallback);
            } catch (Exception ignored) {
            }
        }

    }
}
