// Stand-in for the USB serial driver library that UsbService calls, which no registry serves.
// Written from the calls in UsbService: only the members it uses, under the names it uses them.
// No cable here: write hands the bytes to the plugged-in unit (n.unit), and the unit's answers
// come back through the read callback set with e().
package c.b.b;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.function.Consumer;

/**
 * A serial port on a USB device.
 */
public abstract class n {

    /**
     * The unit at the other end of the cable, set by a launcher or test. It gets each written
     * chunk and may answer through reply, at once or later, from any thread. With no unit plugged
     * in, written bytes are dropped.
     */
    public interface Unit {
        void onWrite(byte[] data, Consumer<byte[]> reply);
    }

    public static volatile Unit unit;

    private volatile o.g callback;
    private volatile boolean open;

    /**
     * Port for the device over the given connection; every device gets the CDC type here.
     */
    public static n v(UsbDevice device, UsbDeviceConnection connection) {
        return new c_2();
    }

    /**
     * Opens the port; the stand-in always succeeds.
     */
    public boolean i() {
        open = true;
        return true;
    }

    /** Baud rate: nothing to set on the stand-in line. */
    public void s(int baudRate) {
    }

    /** Data bits. */
    public void f(int dataBits) {
    }

    /** Stop bits. */
    public void j(int stopBits) {
    }

    /** Parity. */
    public void p(int parity) {
    }

    /** Flow control. */
    public void c(int flowControl) {
    }

    /**
     * Starts reading: each chunk the unit sends back is passed to callback.
     */
    public void e(o.g callback) {
        this.callback = callback;
    }

    /**
     * Writes the bytes to the unit. Answers reach the read callback while the port is open.
     */
    public void a(byte[] data) {
        Unit peer = unit;
        if (!open || peer == null)
            return;
        peer.onWrite(data.clone(), reply -> {
            o.g cb = callback;
            if (open && cb != null)
                cb.a(reply);
        });
    }

    public void close() {
        open = false;
        callback = null;
    }
}
