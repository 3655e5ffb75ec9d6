package gps;

import android.hardware.usb.UsbDevice;

/**
 * Told by detectors and scanners what a device turned out to be, or what became of it.
 */
public interface DeviceStatusListener {
    /**
     * status is null when a detector found nothing.
     */
    void onDeviceStatus(String serialNumber, UsbDevice device, String status);
}
