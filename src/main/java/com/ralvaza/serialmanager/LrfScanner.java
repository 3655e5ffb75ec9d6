/*
 * Waits up to WAIT_MILLIS for one reading and names the device by it: a checksummed sentence
 * starting $PLRF, or $MOSKITO, gives PLRF or MOSKITO, and an ICD-153 frame with the RANGE id gives
 * STORMSLX and keeps that frame as payload. On a match the open port moves into handedPort for
 * getPort to pass on; otherwise it is closed. Either way report tells the listener the mode, null
 * meaning nothing came.
 */
package com.ralvaza.serialmanager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import gps.DeviceStatusListener;
import gps.icd153.Icd153Formatter;

import java.io.IOException;
import java.util.Arrays;

/**
 * Detects a range finder: waits at 9600 baud up to 30 s for a shot, and reports STORMSLX (an
 * ICD-153 range message), PLRF or MOSKITO, or null when none came. The port stays open for the
 * scanner that takes over.
 */
public class LrfScanner extends SerialScanner {
    public static final long WAIT_MILLIS = 30000;

    /**
     * Volatile because other threads read it through getMode; both handlers check it is still
     * null, so the first match wins.
     */
    private volatile String mode;
    private byte[] payload;
    private UsbSerialPort handedPort;

    public LrfScanner(final Context context, final UsbDevice device, final String serialNumber,
                      final DeviceStatusListener listener) {
        super(context, device, serialNumber, "lrfscanner", "Laser Range Finder Detection");
        this.statusListener = listener;
        this.instructions = "Set the range finder to PC mode and take a shot.";
    }

    public String getMode() {
        return mode;
    }

    public UsbSerialPort getPort() {
        return handedPort;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void run() {
        final long end = System.currentTimeMillis() + WAIT_MILLIS;
        try {
            open(baud);
            while (!closed && mode == null && System.currentTimeMillis() < end) {
                poll(200);
            }
        } catch (final IOException e) {
            Log.d(tag, "read failed", e);
        }
        if (mode != null) {
            // Nulling port hands the open port to whoever calls getPort, so a later close() or
            // closePort on this scanner leaves it open.
            handedPort = port;
            port = null;
        } else {
            closePort();
        }
        report(mode);
    }

    @Override
    protected void onSentence(final String sentence) {
        if (mode == null && sentence.startsWith("$PLRF,")) {
            mode = SerialManager.PLRF;
        } else if (mode == null && sentence.startsWith("$MOSKITO,")) {
            mode = SerialManager.MOSKITO;
        }
    }

    @Override
    protected void onFrame(final int[] message) {
        if (mode == null && message[0] == Icd153Formatter.RANGE) {
            // Re-encodes the id and data words into a fresh frame with zero flags; it is set
            // before the volatile mode, so a thread that reads STORMSLX also sees the payload.
            payload = Icd153Formatter.encode(message[0], Arrays.copyOfRange(message, 1, message.length));
            mode = SerialManager.STORMSLX;
        }
    }
}
