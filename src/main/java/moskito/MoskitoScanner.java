/*
 * Reuses PlrfScanner's sentence parsing with MOSKITO as the default mode and its own tag and name;
 * a port given already open is used at its current settings.
 */
package moskito;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ralvaza.serialmanager.SerialManager;

import plrf.PlrfScanner;

/**
 * A Moskito range finder: PLRF's sentences under the MOSKITO tag.
 */
public class MoskitoScanner extends PlrfScanner {
    public MoskitoScanner(final Context context, final UsbDevice device, final String serialNumber,
                          final UsbSerialPort port, final String mode) {
        super(context, device, serialNumber, port, mode, SerialManager.MOSKITO, "moskito", "Moskito Range Finder");
    }
}
