package connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.raltevex.mainapp.MainApp;

import ptt.PttDualHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * GAIA link over the accessory's serial channel: mode 0 for DualMike and DualHeadset, mode 1 for
 * the PTT-Dual with its PttDualHandler. The socket is opened and read on a worker thread; every
 * step is handed to the main thread, where frames go to the layer: acknowledgements to
 * handleResponse, event notifications to handleButtonPacket.
 */
@SuppressLint("MissingPermission")
public final class GaiaClient extends AccessoryLink {
    /** Service record of the GAIA serial channel. */
    public static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    /** Frame layout: start byte 0xFF, version 1, flags (bit 0: checksum byte at the end), payload length, vendor, command. */
    public static final int HEADER_LENGTH = 8;
    public static final int EVENT_NOTIFICATION = 0x4003;
    public static final int ACKNOWLEDGEMENT = 0x8000;

    public final int mode;
    public PttDualHandler pttHandler;
    public BluetoothSocket socket;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Bytes read that do not yet make a whole frame. */
    public byte[] pending = new byte[0];

    public GaiaClient(MainApp app, String address, int mode) {
        super(app, address);
        this.mode = mode;
    }

    @Override
    public final void connect(BluetoothDevice device) {
        final BluetoothSocket newSocket;
        try {
            // If the socket cannot be created, the layer is told at once; there is nothing to
            // close.
            newSocket = device.createRfcommSocketToServiceRecord(GAIA_UUID);
        } catch (IOException e) {
            e.printStackTrace();
            this.layer.onLinkDisconnected(this);
            return;
        }
        // Set before the worker starts. Every posted step compares against it, so a replaced or
        // closed link never delivers.
        this.socket = newSocket;
        // Bytes left over from an earlier link must not join this link's frames.
        this.pending = new byte[0];
        new Thread(() -> readLink(newSocket), "GAIA " + this.address).start();
    }

    /** Worker thread: connects, then reads until the link ends. */
    public final void readLink(BluetoothSocket linkSocket) {
        try {
            // This blocks, which is why it runs on the worker thread.
            linkSocket.connect();
            OutputStream out = linkSocket.getOutputStream();
            InputStream in = linkSocket.getInputStream();
            this.mainHandler.post(() -> {
                // If the link was replaced or closed while connecting, no output is installed and
                // readiness is not reported.
                if (this.socket == linkSocket) {
                    this.output = out;
                    onConnectionReady();
                }
            });
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // A copy is needed because the next read reuses buffer while the posted chunk
                // still waits.
                byte[] chunk = Arrays.copyOf(buffer, count);
                this.mainHandler.post(() -> {
                    if (this.socket == linkSocket) {
                        onDataReceived(chunk.length, chunk);
                    }
                });
            }
        } catch (IOException e) {
            // The connect failed or the link dropped
        }
        // Reached both at end of stream and after an error.
        this.mainHandler.post(() -> {
            // A link that was replaced or already closed by disconnect() is not reported again
            if (this.socket == linkSocket) {
                closeSocket();
                this.layer.onLinkDisconnected(this);
            }
        });
    }

    /**
     * The socket must be non-null; every shown caller checks it first.
     */
    public final void closeSocket() {
        BluetoothSocket oldSocket = this.socket;
        this.socket = null;
        // With output cleared, later commands are dropped by sendCommand.
        this.output = null;
        this.connected = false;
        try {
            oldSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes the link; like the BLE button, the layer is told once, and only if a link was open. */
    @Override
    public final void disconnect() {
        if (this.socket != null) {
            closeSocket();
            this.layer.onLinkDisconnected(this);
        }
    }

    @Override
    public final void onConnectionReady() {
        this.connected = true;
        if (this.pttHandler != null) {
            this.pttHandler.onConnected();
        }
        this.layer.onLinkConnected(this);
    }

    /** Collects bytes into frames and hands each whole frame on. */
    @Override
    public final void onDataReceived(int length, byte[] data) {
        // The new bytes are appended to what is left from the previous chunk.
        byte[] buffer = Arrays.copyOf(this.pending, this.pending.length + length);
        System.arraycopy(data, 0, buffer, this.pending.length, length);
        int offset = 0;
        while (true) {
            // Bytes before the next 0xFF are discarded.
            while (offset < buffer.length && buffer[offset] != (byte) 0xFF) {
                offset++;
            }
            // Fewer than 8 bytes from the start byte: they wait for the next chunk.
            if (buffer.length - offset < HEADER_LENGTH) {
                break;
            }
            if (buffer[offset + 1] != 1) {
                // Not a frame start after all
                offset++;
                continue;
            }
            // The length is one byte, 0 to 255. Example: length 3 with flag bit 0 set gives 8 + 3
            // + 1 = 12 bytes.
            int payloadLength = buffer[offset + 3] & 0xFF;
            int frameLength = HEADER_LENGTH + payloadLength + ((buffer[offset + 2] & 1) != 0 ? 1 : 0);
            if (buffer.length - offset < frameLength) {
                break;
            }
            // The command is bytes 6 and 7, big-endian; the vendor bytes are not checked.
            int command = ((buffer[offset + 6] & 0xFF) << 8) | (buffer[offset + 7] & 0xFF);
            byte[] payload = Arrays.copyOfRange(buffer, offset + HEADER_LENGTH, offset + HEADER_LENGTH + payloadLength);
            // The checksum byte is included in frameLength, so offset moves past it.
            offset += frameLength;
            // Acknowledgements carry the request's command with bit 15 set, so 0x8001 reaches
            // handleResponse as 0x0001. Other commands are dropped.
            if (command == EVENT_NOTIFICATION) {
                this.layer.handleButtonPacket(this, payload);
            } else if ((command & ACKNOWLEDGEMENT) != 0) {
                // An acknowledgement starts with its status byte
                this.layer.handleResponse(this, payload.length > 0, command & ~ACKNOWLEDGEMENT, payload);
            }
        }
        // Only the bytes from the last unfinished frame start are kept; with no 0xFF left, pending
        // becomes empty.
        this.pending = Arrays.copyOfRange(buffer, offset, buffer.length);
    }
}
