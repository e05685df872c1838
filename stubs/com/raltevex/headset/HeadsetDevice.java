// Stand-in for the headset accessory (a device): answers GAIA frames on the far end of its serial link.
package com.raltevex.headset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A DualMike-class accessory. It reads the app's command frames from its link, answers each from
 * its own state (firmware version, mode, battery, serial, and the settings it keeps per command)
 * and sends its PTT button's press and release as event notifications once the app registered for
 * them. Frames: 0xFF, version 1, flags 0, payload length, vendor 0x000A, command (answers carry
 * bit 0x8000 and start with a status byte), payload.
 */
public final class HeadsetDevice implements Runnable {
    public static final int VENDOR = 0x000A;
    public static final int ACK = 0x8000;
    public static final int GET_VERSION = 0x0304;
    public static final int GET_BATTERY = 0x0302;
    public static final int GET_SERIAL = 0x0F0A;
    public static final int REGISTER_NOTIFICATION = 0x4001;
    public static final int EVENT_NOTIFICATION = 0x4003;
    public static final byte USER_ACTION = 0x0B;
    public static final byte STATUS_SUCCESS = 0;
    public static final byte STATUS_NOT_SUPPORTED = 1;

    /** Each setting command and the command that reads the same value back. */
    public static final int[][] SET_AND_GET = {
            {3841, 3843}, {3842, 3844}, {3846, 3847}, {3848, 3849}, {3859, 3858}, {3867, 3866},
            {3869, 3868}, {3871, 3870}, {3875, 3874}, {3877, 3876}, {3879, 3878}, {3881, 3880},
            {3887, 3886}, {3891, 3890}, {3893, 3892}, {3895, 3894}, {3915, 3914}, {3917, 3916}};

    /** Commands the device takes without keeping anything to read back. */
    public static final int[] ACCEPTED = {3883, 3885, 3909, 3911, 3913};

    private final InputStream fromApp;
    private final OutputStream toApp;

    /** Firmware version as one number (110 is 1.1.0) and the hardware mode. */
    public int version = 110;
    public int mode = 6;
    public int batteryMillivolts = 3950;
    public final byte[] serial = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Current value of each setting, by the command that reads it. */
    public final Map<Integer, byte[]> values = new HashMap<>();
    public boolean userActionsRegistered;

    public HeadsetDevice(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        values.put(3843, new byte[] {0});                     // reverse PTT off
        values.put(3844, new byte[] {3});                     // colour
        values.put(3847, new byte[] {0});                     // language
        values.put(3849, new byte[] {1});                     // roger beep
        values.put(3858, new byte[] {1});                     // LED on
        values.put(3860, new byte[] {0});                     // flag shown with the battery
        values.put(3866, new byte[] {(byte) 0x80, (byte) 0xC9, (byte) 0x80, (byte) 0xC9});  // headset gain 2
        values.put(3868, new byte[] {2});                     // loopback gain
        values.put(3870, new byte[] {0});                     // loopback off
        values.put(3874, new byte[] {0});                     // equaliser off
        values.put(3876, new byte[] {0x77, 0x77, 0x77, 0x77}); // equaliser bands, 7 each
        values.put(3878, new byte[] {0});                     // echo off
        values.put(3880, new byte[] {0x44, 0x44});            // echo settings
        values.put(3886, new byte[] {0});                     // PTT dual toggle
        values.put(3890, new byte[] {2});                     // noise reduction
        values.put(3892, new byte[] {2});                     // roger beep volume
        values.put(3894, new byte[] {2});                     // phone gain
        values.put(3914, new byte[] {2});                     // CB gain
        values.put(3916, new byte[] {0});                     // handsfree off
    }

    /** Starts answering on a thread of its own, which has to stay alive while the link is used. */
    public Thread start() {
        Thread thread = new Thread(this, "headset device");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void run() {
        try {
            byte[] header = new byte[8];
            while (true) {
                int first = fromApp.read();
                if (first == -1) {
                    return;
                }
                if (first != 0xFF) {
                    continue;
                }
                header[0] = (byte) first;
                readFully(header, 1, 7);
                int length = header[3] & 0xFF;
                byte[] payload = new byte[length];
                readFully(payload, 0, length);
                if ((header[2] & 1) != 0) {
                    readFully(new byte[1], 0, 1);
                }
                answer(((header[6] & 0xFF) << 8) | (header[7] & 0xFF), payload);
            }
        } catch (IOException e) {
            // The app closed the link
        }
    }

    private void readFully(byte[] buffer, int offset, int count) throws IOException {
        while (count > 0) {
            int read = fromApp.read(buffer, offset, count);
            if (read == -1) {
                throw new IOException("link closed");
            }
            offset += read;
            count -= read;
        }
    }

    /** Answers one command from the app. */
    public void answer(int command, byte[] payload) throws IOException {
        if ((command & ACK) != 0) {
            return;
        }
        if (command == GET_VERSION) {
            byte[] reply = new byte[13];
            reply[8] = (byte) version;
            reply[12] = (byte) mode;
            send(command | ACK, reply);
        } else if (command == GET_BATTERY) {
            send(command | ACK, new byte[] {STATUS_SUCCESS, (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts});
        } else if (command == GET_SERIAL) {
            byte[] reply = new byte[serial.length + 1];
            System.arraycopy(serial, 0, reply, 1, serial.length);
            send(command | ACK, reply);
        } else if (command == REGISTER_NOTIFICATION && payload.length > 0) {
            if (payload[0] == USER_ACTION) {
                userActionsRegistered = true;
            }
            send(command | ACK, new byte[] {STATUS_SUCCESS, payload[0]});
        } else if (values.containsKey(command)) {
            byte[] value = values.get(command);
            // A single value comes after a spare byte; longer values follow the status at once
            byte[] reply = new byte[value.length == 1 ? 3 : value.length + 1];
            System.arraycopy(value, 0, reply, reply.length - value.length, value.length);
            send(command | ACK, reply);
        } else {
            for (int[] pair : SET_AND_GET) {
                if (pair[0] == command) {
                    values.put(pair[1], Arrays.copyOf(payload, payload.length));
                    send(command | ACK, new byte[] {STATUS_SUCCESS});
                    return;
                }
            }
            for (int accepted : ACCEPTED) {
                if (accepted == command) {
                    send(command | ACK, new byte[] {STATUS_SUCCESS});
                    return;
                }
            }
            send(command | ACK, new byte[] {STATUS_NOT_SUPPORTED});
        }
    }

    /** The PTT button goes down. */
    public void pressPtt() throws IOException {
        userAction(0x80);
    }

    /** The PTT button comes up. */
    public void releasePtt() throws IOException {
        userAction(0x81);
    }

    /** Reports a button event (0x40nn), only after the app registered for button events. */
    public void userAction(int event) throws IOException {
        if (userActionsRegistered) {
            send(EVENT_NOTIFICATION, new byte[] {USER_ACTION, 0x40, (byte) event});
        }
    }

    public synchronized void send(int command, byte[] payload) throws IOException {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 1;
        frame[2] = 0;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (VENDOR >> 8);
        frame[5] = (byte) VENDOR;
        frame[6] = (byte) (command >> 8);
        frame[7] = (byte) command;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        toApp.write(frame);
        toApp.flush();
    }
}
