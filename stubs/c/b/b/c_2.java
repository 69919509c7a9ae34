// Stand-in for the USB serial driver library that UsbService calls, which no registry serves:
// the CDC serial port type, the one n.v returns.
package c.b.b;

public class c_2 extends n {
}
