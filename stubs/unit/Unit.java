// Stand-in for the controller unit at the other end of the serial cable, which can't be had here.
// It answers every write the way MainActivity.ResponseHandler reads a unit's answers, after a short
// delay and from its own thread, and keeps what it received; after a LANGUAGE or ICON & STRING file
// it restarts (see onRestart). It checks and computes nothing else.
package unit;

import app.config.constants.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.felhr.usbserial.UsbSerialDevice;

/**
 * The unit on the cable. Plug it in with {@code UsbSerialDevice.unit = new unit.Unit();}
 * (identity from stubs/unit/unit.properties, relative to the working directory) or
 * {@code new unit.Unit(file)}.
 * The identity fields are public and read at each HEADER_BYTES_3, so a test may change them (for
 * example the revision) between two connects.
 */
public class Unit implements UsbSerialDevice.Unit {

    /** The settings shipped with the stand-in, relative to the project folder. */
    public static final File DEFAULT_SETTINGS = new File("stubs/unit/unit.properties");

    /**
     * The acknowledgement. ResponseHandler appends Integer.toHexString of each (sign-extended)
     * byte until it has two characters: 0x0F, 0x0F give "f" + "f" = "ff". A single 0xFF would
     * give "ffffffff".
     */
    public static final byte[] ACK = {0x0F, 0x0F};

    /** The identity block's length: ResponseHandler reads it into arrays of 62. */
    public static final int IDENTITY_LENGTH = 62;

    /** How long the unit takes to answer a write. */
    public static final long DELAY_MS = 5;

    /** Two prefix letters and the product number, e.g. GC510. */
    public volatile String productId;
    /** The four PCB bytes, each in decimal, two digits, e.g. 01000203. */
    public volatile String pcbIdByte;
    /** The unit's revision, 0 to 99. */
    public volatile int revision;

    /** How long the unit takes to go off the bus after the closing header of a restarting file. */
    public static final long RESTART_MS = 1000;

    /**
     * Optional: called from the unit's thread when it restarts, RESTART_MS after the closing
     * header (HEADER_BYTES_2) of a file sent with the icon/language command (code 000D), i.e. a
     * LANGUAGE or ICON & STRING file. The host then delivers what Android would: the detach, the
     * attach and the permission answer.
     */
    public volatile Runnable onRestart;

    private volatile boolean restartPending;

    /** Every chunk written to the unit, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "unit");
        thread.setDaemon(true);
        return thread;
    });

    public Unit() throws IOException {
        this(DEFAULT_SETTINGS);
    }

    public Unit(File settings) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            properties.load(in);
        }
        productId = properties.getProperty("productId").trim();
        pcbIdByte = properties.getProperty("pcbIdByte").trim();
        revision = Integer.parseInt(properties.getProperty("revision").trim());
    }

    @Override
    public void onWrite(byte[] data, Consumer<byte[]> reply) {
        received.add(data);
        if (data.length == 6 && data[0] == 0x00 && data[1] == 0x0D && data[5] == 0x00) {
            restartPending = true;
        } else if (restartPending && Arrays.equals(data, Constants.HEADER_BYTES_2)) {
            restartPending = false;
            Runnable restart = onRestart;
            if (restart != null) {
                executor.schedule(restart, RESTART_MS, TimeUnit.MILLISECONDS);
            }
        }
        byte[] answer = Arrays.equals(data, Constants.HEADER_BYTES_3) ? identityBlock() : ACK.clone();
        executor.schedule(() -> reply.accept(answer), DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The answer to HEADER_BYTES_3, laid out as ResponseHandler reads it. It starts with the
     * acknowledgement, since the handler parses the block only when its first bytes read "ff".
     * The handler turns each byte into two hex digits and reads them back as follows.
     */
    public byte[] identityBlock() {
        byte[] block = new byte[IDENTITY_LENGTH];
        block[0] = ACK[0];
        block[1] = ACK[1];
        // Product number: byte 2 in decimal, then byte 3 in decimal padded to two digits.
        int number = Integer.parseInt(productId.substring(2));
        block[2] = (byte) (number / 100);
        block[3] = (byte) (number % 100);
        // Prefix characters: each byte's decimal value is the character code.
        block[40] = (byte) productId.charAt(0);
        block[41] = (byte) productId.charAt(1);
        // Revision: the byte's two hex digits go through Float.parseFloat, so they carry the
        // decimal digits (3 -> 0x03 -> "03" -> 3.0).
        block[43] = (byte) Integer.parseInt(String.valueOf(revision), 16);
        // PCB bytes: each byte in decimal, padded to two digits, joined into pcbCode.
        for (int i = 0; i < 4; i++) {
            block[44 + i] = (byte) Integer.parseInt(pcbIdByte.substring(2 * i, 2 * i + 2));
        }
        return block;
    }

    /** The chunks written so far, in order. */
    public List<byte[]> writes() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Forgets what was received. */
    public void clear() {
        received.clear();
    }

    /** Stops answering; answers not yet sent are dropped. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
