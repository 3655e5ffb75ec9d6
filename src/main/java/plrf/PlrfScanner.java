/*
 * Logs range readings from sentences whose first field is "$" plus the mode, reading on the port
 * it is given.
 */
package plrf;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ralvaza.serialmanager.SerialManager;
import com.ralvaza.serialmanager.SerialScanner;

/**
 * A PLRF range finder at 9600 baud: logs each sentence with its tag (the mode, or PLRF when none).
 */
public class PlrfScanner extends SerialScanner {
    protected final String mode;

    public PlrfScanner(final Context context, final UsbDevice device, final String serialNumber,
                       final UsbSerialPort port, final String mode) {
        this(context, device, serialNumber, port, mode, SerialManager.PLRF, "plrf", "PLRF Range Finder");
    }

    protected PlrfScanner(final Context context, final UsbDevice device, final String serialNumber,
                          final UsbSerialPort port, final String mode, final String defaultMode,
                          final String tag, final String name) {
        super(context, device, serialNumber, tag, name);
        // A non-null port makes open() return at once, so reading goes on at the port's existing
        // settings; a null one is opened at the default 9600 baud.
        this.port = port;
        this.mode = mode != null ? mode : defaultMode;
    }

    @Override
    protected void onSentence(final String sentence) {
        final String[] f = fields(sentence);
        // With mode M, $M,1234,100,5*hh splits into four fields and logs "M range 1234 m azimuth
        // 100 mils elevation 5 mils"; shorter sentences are ignored.
        if (f[0].equals("$" + mode) && f.length > 3) {
            message(mode + " range " + f[1] + " m azimuth " + f[2] + " mils elevation " + f[3] + " mils");
        }
    }
}
