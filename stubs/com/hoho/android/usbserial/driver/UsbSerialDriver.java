/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver (no registry here serves that library):
 * only the members that the scanners call.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
