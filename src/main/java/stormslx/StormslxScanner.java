/*
 * Logs the reading carried in payload, the frame that led to detection, before the inherited loop
 * reads further frames on the given port.
 */
package stormslx;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ralvaza.serialmanager.SerialScanner;

import gps.icd153.Icd153Formatter;

import java.util.Locale;

/**
 * An ICD-153 (Storm SLX) range finder at 9600 baud: logs the payload's reading first, then each
 * range message.
 */
public class StormslxScanner extends SerialScanner {
    private final byte[] payload;

    public StormslxScanner(final Context context, final UsbDevice device, final String serialNumber,
                           final String tag, final String name, final UsbSerialPort port, final byte[] payload) {
        super(context, device, serialNumber, tag, name);
        this.port = port;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (payload != null) {
            // decode checks both checksums again; a null result goes straight to reading.
            final int[] message = Icd153Formatter.decode(payload, 0, payload.length);
            if (message != null) {
                onFrame(message);
            }
        }
        super.run();
    }

    @Override
    protected void onFrame(final int[] m) {
        if (m[0] == Icd153Formatter.RANGE && m.length == 5) {
            // The range is a 32-bit value from two words, the azimuth an unsigned word and the
            // elevation a signed one: {RANGE, 10000, 0, 1600, 0xFFF6} logs range 10000 m azimuth
            // 1600 mils elevation -10 mils.
            message(String.format(Locale.US, "range %d m azimuth %d mils elevation %d mils",
                    Icd153Formatter.int32(m[1], m[2]), m[3], (short) m[4]));
        }
    }
}
