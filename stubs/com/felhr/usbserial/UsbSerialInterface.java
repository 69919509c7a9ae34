// Stand-in for the UsbSerial library (com.felhr.usbserial) that UsbService calls, which no
// registry here serves: the holder of the read callback type.
package com.felhr.usbserial;

public interface UsbSerialInterface {

    /**
     * Read callback: gets each chunk of bytes that arrives from the unit.
     */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
