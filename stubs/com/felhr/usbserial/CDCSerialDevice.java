// Stand-in for the UsbSerial library (com.felhr.usbserial) that UsbService calls, which no
// registry here serves: the CDC serial port type, the one createUsbSerialDevice returns.
package com.felhr.usbserial;

public class CDCSerialDevice extends UsbSerialDevice {
}
