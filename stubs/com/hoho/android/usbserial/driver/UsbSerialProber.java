/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (no registry here serves that library):
 * it finds the driver of a plugged stand-in serial device (standin.SerialDevice), and none for
 * any other device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import standin.SerialDevice;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public UsbSerialDriver probeDevice(final UsbDevice device) {
        return SerialDevice.find(device);
    }
}
