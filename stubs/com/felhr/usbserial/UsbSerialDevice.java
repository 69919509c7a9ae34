// Stand-in for the UsbSerial library (com.felhr.usbserial) that UsbService calls, which no
// registry here serves. Written from the calls in UsbService: only the members it uses.
// No cable here: write hands the bytes to the plugged-in unit (UsbSerialDevice.unit), and the
// unit's answers come back through the read callback.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.function.Consumer;

/**
 * A serial port on a USB device.
 */
public abstract class UsbSerialDevice {

    /**
     * The unit at the other end of the cable, set by a launcher or test. It gets each written
     * chunk and may answer through reply, at once or later, from any thread. With no unit plugged
     * in, written bytes are dropped.
     */
    public interface Unit {
        void onWrite(byte[] data, Consumer<byte[]> reply);
    }

    public static volatile Unit unit;

    private volatile UsbSerialInterface.UsbReadCallback callback;
    private volatile boolean open;

    /**
     * Port for the device over the given connection; every device gets the CDC type here.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new CDCSerialDevice();
    }

    /**
     * Opens the port; the stand-in always succeeds.
     */
    public boolean open() {
        open = true;
        return true;
    }

    /** Baud rate: nothing to set on the stand-in line. */
    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    /**
     * Starts reading: each chunk the unit sends back is passed to callback.
     */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        this.callback = callback;
    }

    /**
     * Writes the bytes to the unit. Answers reach the read callback while the port is open.
     */
    public void write(byte[] data) {
        Unit peer = unit;
        if (!open || peer == null)
            return;
        peer.onWrite(data.clone(), reply -> {
            UsbSerialInterface.UsbReadCallback cb = callback;
            if (open && cb != null)
                cb.onReceivedData(reply);
        });
    }

    public void close() {
        open = false;
        callback = null;
    }
}
