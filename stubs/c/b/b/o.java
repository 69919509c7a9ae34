// Stand-in for the USB serial driver library that UsbService calls, which no registry serves:
// the holder of the read callback type.
package c.b.b;

public final class o {

    private o() {
    }

    /**
     * Read callback: gets each chunk of bytes that arrives from the unit.
     */
    public interface g {
        void a(byte[] data);
    }
}
