/*
 * Writes calibration values from a comma-separated text file into the device's RAM calibration
 * area. writeCalibration collects the numbers through parseToken and turns each into two bytes. It
 * then sends the start command and hands blocks of up to 56 bytes to XmlFileFlasher.sendChunk,
 * splitting a block that would cross a parameter sector end. sendDummyUntilAck closes the
 * transfer. Each device reply is awaited by polling MainActivity.flashAllowed, which is cleared
 * once the reply is taken.
 */
package app.flash;

import android.app.ProgressDialog;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.DeviceUtils;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class RamCalibWriter extends FlashTask {
    /**
     * Tokenizer over the current line, read by parseToken.
     */
    private StringTokenizer st;
    /**
     * Tokens taken from the current line so far; writeCalibration resets it for each line.
     */
    private int counter = 0;
    private String strTag = "Ram Calib TAG";
    private StringBuilder strHex = null;
    /**
     * Parsed values in file order; each becomes two bytes of the calibration data.
     */
    private ArrayList<Integer> valOfByte = null;

    public static ProgressDialog progressDialog;

    public RamCalibWriter() {
    }

    /**
     * Takes the next token. The first two tokens of each line are dropped, and any later non-empty
     * token must parse as a decimal integer, or the exception ends the write through
     * writeCalibration's catch. For example, the line a,b,12,34 adds 12 and 34.
     */
    private void parseToken() {
        String value = st.nextToken();
        value = value.trim();
        int INITIAL_DATA = 2;

        counter += 1;
        if (counter > INITIAL_DATA) {
            strHex.append(value);
            if (!value.equals("")) {
                valOfByte.add(Integer.parseInt(value));
            }
        }
    }

    /**
     * Runs on the calling thread, which blocks in every reply wait.
     */
    private void writeCalibration(String calibPath, UsbService usbService, final MainActivity mainActivity, Object dummyObject) {
        codec = new DeviceUtils(MainActivity.activityContext);
        File ramFile = new File(calibPath);
        XmlFileFlasher xmlFlasher = new XmlFileFlasher();
        strHex = new StringBuilder();
        valOfByte = new ArrayList<>();

        try {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(MainActivity.activityContext);
                    progressDialog.setTitle("Writing RAM Calib");
                    progressDialog.setMessage("\n\nDo not unplug or exit");
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(android.R.attr.progressBarStyleLarge);
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                    progressDialog.setProgress(0);
                }
            });
            BufferedReader br = new BufferedReader(new FileReader(ramFile));
            String s = null;
            while ((s = br.readLine()) != null) {
                st = new StringTokenizer(s, ",");
                while (st.hasMoreElements()) {
                    parseToken();
                }
                // Resetting per line makes every line drop its own first two tokens.
                counter = 0;
            }
            br.close();

            StringBuilder calibHex = new StringBuilder();

            for (int i = 0; i < valOfByte.size(); i++) {
                // Each value becomes 4 hex digits, i.e. two bytes, put in reverse byte order by
                // swapBytes and re-padded to 4.
                String valueHex = codec.swapBytes(DeviceUtils.padLeft(Integer.toHexString(valOfByte.get(i)), 4, '0'));
                if (valueHex.length() < 4) {
                    valueHex = DeviceUtils.padLeft(valueHex, 4, '0');
                }
                calibHex.append(valueHex);
            }

            // Two bytes per value, so n values give 2n bytes.
            byte[] calibBytes = DeviceUtils.hexToBytes(calibHex.toString());

            // Bytes per block; each block advances the address by this much.
            final int recordSize = 28 * 2;
            int remainSize = 0;
            String calibStart = MainActivity.deviceConfig.get("RAMCalibData");
            String sectorSize = MainActivity.deviceConfig.get("ParameterSectorSize");
            // ParameterSectorSize is decimal and is turned into hex for getSectorStart.
            String strSize = Integer.toHexString(Integer.parseInt(sectorSize));
            String sectorStart = calibStart;
            // The start of the sector being written; the block that would cross its end is split.
            String sectorEnd = codec.getSectorStart(sectorStart, strSize);

            if (usbService != null) {

                mainActivity.setVerifyPending(true);
                usbService.write(MainActivity.flashCommands.get("FLASH_RAM_CALIB_DATA_COMMAND"));
                Object dummy = new Object();
                do {
                    try {
                        synchronized (dummy) {
                            dummy.wait(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!MainActivity.flashAllowed);
                MainActivity.flashAllowed = false;
            }
            XmlFileFlasher.status = MainActivity.responseCode;

            if (progressDialog.isShowing())
                progressDialog.setProgress(50);

            // Each pass sends one block of at most 56 bytes, until every calibration byte has been
            // used.
            while (remainSize < calibBytes.length) {
                String blockEnd = codec.addHex(sectorStart, recordSize);
                String nextSectorEnd = codec.addHex(sectorEnd, Integer.parseInt(MainActivity.deviceConfig.get("ParameterSectorSize")));

                // blockEnd and nextSectorEnd are compared as hex text, not as numbers.
                if (blockEnd.compareTo(nextSectorEnd) >= 1) {
                    // Block crosses the sector end: send the part up to it, padded with 0xFF
                    int len = Integer.parseInt(nextSectorEnd, 16) - Integer.parseInt(sectorStart, 16);
                    // A zero length means the block starts right on the boundary, so a full 56
                    // bytes are sent.
                    if (len == 0)
                        len = 56;
                    byte[] sectorBlock = new byte[56];
                    Arrays.fill(sectorBlock, (byte) -1);
                    // If the data runs out first, copying stops with remainSize at the end, the
                    // rest of the block stays 0xFF and the loop ends.
                    try {
                        for (int j = 0; j < len; j++) {
                            sectorBlock[j] = calibBytes[remainSize];
                            remainSize++;
                        }
                    } catch (ArrayIndexOutOfBoundsException ae) {

                    }
                    xmlFlasher.sendChunk(sectorBlock, codec, dummyObject, usbService, sectorStart, 56);

                    // The next block starts at the boundary, or 56 bytes past it when this block
                    // started there, and sectorEnd moves there so the next limit is one sector
                    // further.
                    sectorStart = len == 56 ? codec.addHex(nextSectorEnd, recordSize) : nextSectorEnd;
                    sectorEnd = nextSectorEnd;
                } else {
                    // Inside the sector a block holds the next 56 bytes, or fewer if fewer remain,
                    // and sendChunk returns the address for the next block.
                    byte[] segment = null;
                    if (calibBytes.length - remainSize <= 56)
                        segment = new byte[calibBytes.length - remainSize];
                    else
                        segment = new byte[56];
                    int segLength = segment.length;
                    for (int index = 0; index < segment.length; index++) {
                        try {
                            segment[index] = calibBytes[remainSize];
                            remainSize++;
                        } catch (Exception ex) {
                        }
                    }
                    sectorStart = xmlFlasher.sendChunk(segment, codec, dummyObject, usbService, sectorStart, segLength);
                }
            }
            progressDialog.setProgress(100);
            // The transfer ends with the dummy packet, resent until the device replies ff.
            sendDummyUntilAck();
            mainActivity.setVerifyPending(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The write stops here: its dialog closes, verify is no longer pending, FlashTask
            // flashes no further files and the user is told.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
            mainActivity.setVerifyPending(false);
            MainActivity.flashingActive = false;
            mainActivity.showLongToast(mainActivity.getString(R.string.flash_error));
        }
    }

    /**
     * Sends the packet built from DummyPkt and waits for the reply. Any answer other than ff sends
     * it again, one recursion level per try.
     */
    private void sendDummyUntilAck() {
        String dummyPacket = MainActivity.deviceConfig.get("DummyPkt");
        usbService.write(codec.buildDummyPacket(dummyPacket));
        Object dummy = new Object();
        do {
            try {
                synchronized (dummy) {
                    dummy.wait(1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!MainActivity.flashAllowed);
        MainActivity.flashAllowed = false;
        response = MainActivity.responseCode;
        if (!response.equalsIgnoreCase("ff")) {
            sendDummyUntilAck();
        }
    }

    /**
     * The lock from setLock is passed on to every sendChunk call.
     */
    @Override
    public void execute(String calibPath) {
        writeCalibration(calibPath, this.usbService, this.activity, lock);
    }

}
