/*
 * Stand-in for a serial GPS receiver or range finder on a USB cable (no device here). It is
 * plugged for a UsbDevice with a data file and a baud. A port opened on it sends the file's bytes,
 * then again after a 1 s pause, while it is open; at another baud it is silent (a read times out
 * and returns 0). What the app writes is printed in hex on stdout with vendor:product. After
 * unplugging, reads throw IOException.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SerialDevice implements UsbSerialDriver {
    private static final Map<String, SerialDevice> PLUGGED = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final byte[] data;
    private final int baud;
    private volatile boolean unplugged;

    private SerialDevice(final UsbDevice device, final byte[] data, final int baud) {
        this.device = device;
        this.data = data;
        this.baud = baud;
    }

    public static void plug(final UsbDevice device, final File data, final int baud) throws IOException {
        PLUGGED.put(device.getDeviceName(), new SerialDevice(device, Files.readAllBytes(data.toPath()), baud));
    }

    public static void unplug(final UsbDevice device) {
        final SerialDevice d = PLUGGED.remove(device.getDeviceName());
        if (d != null) {
            d.unplugged = true;
        }
    }

    public static SerialDevice find(final UsbDevice device) {
        return PLUGGED.get(device.getDeviceName());
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // Each call gives a new Port reading from byte 0, unlike the library's drivers, which
        // return the same ports.
        return Collections.singletonList(new Port());
    }

    private final class Port implements UsbSerialPort {
        private int baudRate;
        private int position;
        private long pauseUntil;
        private boolean open;

        @Override
        public void open(final UsbDeviceConnection connection) throws IOException {
            if (unplugged) {
                throw new IOException("device unplugged");
            }
            open = true;
        }

        @Override
        public void setParameters(final int baudRate, final int dataBits, final int stopBits, final int parity) {
            // Only the baud is kept, whereas the library also applies the data bits, stop bits and
            // parity.
            this.baudRate = baudRate;
        }

        @Override
        public int read(final byte[] dest, final int timeout) throws IOException {
            if (unplugged || !open) {
                throw new IOException(unplugged ? "device unplugged" : "port closed");
            }
            final long wait = baudRate != baud ? timeout : pauseUntil - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(Math.min(wait, timeout));
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            final int n = Math.min(dest.length, data.length - position);
            System.arraycopy(data, position, dest, 0, n);
            position += n;
            if (position == data.length) {
                position = 0;
                pauseUntil = System.currentTimeMillis() + 1000;
            }
            return n;
        }

        @Override
        public void write(final byte[] src, final int timeout) throws IOException {
            if (unplugged) {
                throw new IOException("device unplugged");
            }
            final StringBuilder hex = new StringBuilder();
            for (final byte b : src) {
                hex.append(String.format(Locale.US, " %02x", b & 0xFF));
            }
            System.out.println(String.format(Locale.US, "%04x:%04x received:%s",
                    device.getVendorId(), device.getProductId(), hex));
        }

        @Override
        public void close() {
            open = false;
        }
    }
}
