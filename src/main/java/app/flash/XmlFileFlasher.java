/*
 * Writes configuration values read from an XML file to a USB-connected device, as CFGC or CFGZ
 * according to the file's parent directory name. execute calls flashFile, which parses the values
 * and sends a command through sendCommand. It then sends address-plus-data packets through
 * sendPacket and ends each block with sendDummyPacket. Each send busy-waits until
 * MainActivity.flashAllowed is set, clears that flag, and reads MainActivity.responseCode into the
 * static status. Any reply other than "ff" makes the step resend. sendPacket writes only while
 * status is "ff", so a command must be acknowledged before its packets go out.
 */
package app.flash;

import android.app.ProgressDialog;
import android.util.Log;

import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.DeviceUtils;
import com.dorbevia.gcuflashingapp.methods.HexEncoder;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the usbService, activity and lock fields it inherits from FlashTask; none of them is
 * declared here.
 */
public class XmlFileFlasher extends FlashTask {

    private static final String TAG = "XMLFileFlasher";
    /**
     * Set by flashFile and held by sendCommand while it waits for a command's reply.
     */
    private static Object replyLock;
    /**
     * Last reply code read from MainActivity.responseCode; sendPacket checks it for "ff" before
     * writing, and "f0" drives awaitF0Response.
     */
    static String status = "";
    /**
     * Full packet from the latest sendPacket call, kept so awaitF0Response can write it again
     * after a nack.
     */
    private static byte[] lastPacket;
    /**
     * Static, so it counts CFGZ files across every instance; nothing here resets it. It sets the
     * dialog title, whether a new dialog is built, and each profile's address offset.
     */
    public static int profileCount = 0;
    /**
     * Static and shared by both file types; the CFGZ path leaves it open so the next profile can
     * reuse it.
     */
    public static ProgressDialog progressDialog;

    private DeviceUtils xmlCodec = new DeviceUtils(MainActivity.activityContext);

    /**
     * Becomes 1 at the "|END|" entry and is not cleared here, so every later entry takes the
     * string path.
     */
    private int endMarkerSeen = 0;
    /**
     * Collects each numeric entry as four hex digits after swapBytes; it is appended to and not
     * cleared by flashFile.
     */
    private StringBuilder dataHex = new StringBuilder();
    /**
     * Collects the string entries after the end marker, each encoded by HexEncoder and
     * space-padded.
     */
    private StringBuilder numericHex = new StringBuilder();
    volatile int state = 0;

    /**
     * Sends 112 bytes as two 56-byte packets, at address and at address+56 in addHex's units, and
     * returns the address after the second. data needs 56 to 112 bytes; a shorter array leaves the
     * tail of the second chunk zero.
     */
    private String buildCfgcPacket(byte[] data, DeviceUtils codec, Object lock,
                                   UsbService usbService, String address) {
        Log.v("XMLFileFlasher", "In createPacketCFGC()");

        byte[] firstChunk = new byte[56];
        int i = 0;
        for (; i < 56; i++) {
            firstChunk[i] = data[i];
        }

        sendPacket(firstChunk, address, lock, usbService);
        String nextAddress = codec.addHex(address, 56);

        // i carries on from 56, where the first copy stopped, while j fills secondChunk from index
        // 0.
        int j = 0;
        byte[] secondChunk = new byte[56];
        for (; i < data.length; i++) {
            secondChunk[j] = data[i];
            j++;
        }

        sendPacket(secondChunk, nextAddress, lock, usbService);
        return codec.addHex(nextAddress, 56);
    }

    /**
     * Any exception, including the one the CFGZ block rethrows, reaches the outer catch, which
     * dismisses the dialog, clears the ack flag and stops flashing.
     */
    private void flashFile(String filename, UsbService usbService, MainActivity activity, Object lock) {
        this.usbService = usbService;
        replyLock = lock;
        this.activity = activity;

        try {
            Log.e("XMLFileFlasher", "filename: " + filename);
            FileInputStream inputStream = new FileInputStream(filename);
            xmlCodec.values = new ArrayList<>();

            String[] parts = filename.split("/");
            // For ".../CFGZ/p1.xml" the last two parts are "CFGZ" and "p1.xml", so fileType is
            // "CFGZ". A path with no slash gives index -1, and the outer catch handles that
            // exception.
            String fileType = parts[parts.length - 2];
            ArrayList<String> list = xmlCodec.readValues(inputStream, fileType);

            // A decimal count; the chunk loops add it to the stored sector start to find the next
            // sector boundary.
            String paramSectorSize = MainActivity.deviceConfig.get("ParameterSectorSize");

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                builder.append(list.get(i));
            }

            if (fileType.equals("CFGC")) {
                Log.e("XMLFileFlasher", "filetype is CFGC");

                // The dialog is built on the UI thread while this thread goes on, so the
                // setProgress calls below act on whatever progressDialog holds by then.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(MainActivity.activityContext);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle("Updating Product Information");
                        progressDialog.setMessage("\n\nDo not unplug or exit");
                        progressDialog.setMax(100);
                        progressDialog.setProgressStyle(android.R.attr.progressBarStyleLarge);
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                        progressDialog.setProgress(0);
                    }
                });

                // 112 bytes fill exactly the two 56-byte packets of buildCfgcPacket; unused slots
                // stay zero, and a 113th entry would throw.
                byte[] data = new byte[112];
                Arrays.fill(data, (byte) 0);
                for (int i = 0; i < list.size(); i++) {
                    // An entry whose second character is a capital letter stores that character's
                    // code, so 'Q' gives 81. Any other entry goes through Byte.parseByte and must
                    // lie in -128..127.
                    if (list.get(i).charAt(1) <= 'Z' && list.get(i).charAt(1) >= 'A') {
                        data[i] = (byte) list.get(i).charAt(1);
                    } else {
                        data[i] = Byte.parseByte(list.get(i));
                    }
                }

                String startAddress = MainActivity.deviceConfig.get("CFGCStartAddress");
                // The command comes first because its "ff" reply sets the status that sendPacket
                // needs. The dummy packet then closes the block.
                sendCommand("CFGC", "CFGCData");
                buildCfgcPacket(data, xmlCodec, replyLock, usbService, startAddress);
                sendDummyPacket();

                // Each wait(1000) holds the dialog's monitor and pauses this thread for up to a
                // second, since nothing here notifies it.
                progressDialog.setProgress(50);
                synchronized (progressDialog) {
                    try {
                        progressDialog.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.setProgress(100);
                synchronized (progressDialog) {
                    try {
                        progressDialog.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Clears the ack flag that sendCommand set.
                activity.setAckRequired(false);
            } else if (fileType.equals("CFGZ")) {
                try {
                    Log.e("XMLFileFlasher", "filetype is CFGZ");
                    profileCount++;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first profile builds a dialog; later profiles retitle and
                            // re-show the one left open by the previous profile.
                            if (profileCount == 1) {
                                progressDialog = new ProgressDialog(MainActivity.activityContext);
                            }
                            if (!progressDialog.isShowing()) {
                                progressDialog.setCancelable(false);
                                progressDialog.setMax(100);
                                progressDialog.setTitle("Writing parameter profile " + profileCount);
                            } else {
                                progressDialog.setCancelable(false);
                                progressDialog.setMax(100);
                                progressDialog.setTitle("Writing parameter profile " + profileCount);
                            }
                            progressDialog.setMessage("\n\nDo not unplug or exit");
                            progressDialog.setProgressStyle(android.R.attr.progressBarStyleLarge);
                            progressDialog.setProgressNumberFormat(null);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setProgress(0);
                            progressDialog.show();
                        }
                    });

                    // Entries before "|END|" are numbers and entries after it are strings; the
                    // marker itself adds nothing to either builder.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equals("|END|")) {
                            endMarkerSeen = 1;
                        } else if (endMarkerSeen == 1) {
                            // For "PUMP" (4 characters), 16 pairs of "20" follow its encoding. A
                            // string longer than 20 characters gets no padding and is not cut.
                            String hexStr = HexEncoder.getInstance().encode(list.get(i));
                            int len = list.get(i).length();
                            if (len != 20) {
                                // pad string values with spaces to 20 characters
                                for (int j = list.get(i).length(); j < 20; j++) {
                                    hexStr += "20";
                                }
                            }
                            numericHex.append(hexStr);
                        } else {
                            // Each number becomes 4 hex digits before swapBytes; for example 300
                            // gives "12c", then "012c". A negative value takes its 16-bit two's
                            // complement, so -2 gives "fffe"; values above 0xFFFF give more than 4.
                            int value = Integer.parseInt(list.get(i));
                            String hex = Integer.toHexString(value < 0 ? value & 0xFFFF : value);
                            hex = DeviceUtils.padLeft(hex, 4, '0');
                            String swapped = xmlCodec.swapBytes(hex);
                            dataHex.append(swapped);
                        }
                    }

                    String address;
                    // The first profile also stores the start of the sector holding
                    // CFGZNumericData, with the sector size passed as a hex string. The chunk loop
                    // moves that stored value forward at each sector crossing.
                    if (profileCount == 1) {
                        address = MainActivity.deviceConfig.get("CFGZNumericData");
                        String sectorSize = Integer.toHexString(Integer.parseInt(MainActivity.deviceConfig.get("ParameterSectorSize")));
                        String sectorStart = xmlCodec.getSectorStart(address, sectorSize);
                        MainActivity.deviceConfig.put("sectorStartAddressOfNumericData", sectorStart);
                    } else {
                        String baseAddr = MainActivity.deviceConfig.get("CFGZNumericData");
                        // For example, the third profile with 100 parameters per profile starts
                        // 200 past CFGZNumericData, in addHex's units.
                        int params = Integer.parseInt(MainActivity.deviceConfig.get("GUIIntegerParamsPerProfile")) * (profileCount - 1);
                        String offset = xmlCodec.addHex(baseAddr, params);
                        address = offset;
                        Log.v("XMLFileFlasher", "FILE count  = " + profileCount + " and address : " + address);
                        Log.e("XMLFileFlasher", "FILE count  = " + profileCount + " and address : " + address);
                    }

                    // Prefixes "0004" to the swapped address and stores it under the key that
                    // sendCommand reads for NumericData.
                    String cmdAddr = "0004" + xmlCodec.swapBytes(address);
                    byte[] command = hexToBytes(cmdAddr);
                    MainActivity.flashCommands.put("FLASH_CFGZ_NUMERIC_DATA_COMMAND", command);
                    Log.e("XMLFileFlasher", "Numeric Command" + command);
                    sendCommand("CFGZ", "NumericData");

                    // numericBytes comes from numericHex (the string entries) and dataBytes from
                    // dataHex (the numbers).
                    byte[] numericBytes = DeviceUtils.hexToBytes(numericHex.toString());
                    byte[] dataBytes = hexToBytes(dataHex.toString());
                    String configNumericDataAddress = address;

                    // The loop below makes totalChunks+1 passes. For example, 120 bytes give
                    // totalChunks 2 and remainder 8, so three passes: 56, 56, then 8. With 112
                    // bytes the third pass finds nothing left to copy.
                    int totalChunks = dataBytes.length / 56;
                    int remainder = dataBytes.length % 56;
                    String productSeries = MainActivity.deviceConfig.get("ProductSeries");
                    int realLength = 56;
                    // configDataPrimary stays at the profile start, so configDataSecondary marks
                    // the end of this profile's numeric area: start plus
                    // GUIIntegerParamsPerProfile.
                    String configDataPrimary = address;
                    int dataIndex = 0;

                    for (int chunk = 0; chunk <= totalChunks; chunk++) {
                        byte[] data;
                        String nextNumericDataAddress = xmlCodec.addHex(configNumericDataAddress, 56);
                        String configDataSecondary = xmlCodec.addHex(configDataPrimary,
                                Integer.parseInt(MainActivity.deviceConfig.get("GUIIntegerParamsPerProfile")));
                        String sectorStartIncrement = xmlCodec.addHex(MainActivity.deviceConfig.get("sectorStartAddressOfNumericData"),
                                Integer.parseInt(paramSectorSize));
                        Log.e("XMLFileFlasher", "Product Series = " + productSeries);

                        // compareTo orders the hex strings character by character, which matches
                        // numeric order only for equal length and letter case. When the next 56
                        // would pass the profile's end, all remaining bytes go out as one packet
                        // of that length.
                        if (nextNumericDataAddress.compareTo(configDataSecondary) >= 1) {
                            int length = dataBytes.length - dataIndex;
                            data = new byte[length];
                            Arrays.fill(data, (byte) 0);
                            length = dataBytes.length - dataIndex;

                            int j;
                            // If dataBytes runs out, the exception ends the copy and the rest of
                            // the buffer keeps its fill value.
                            try {
                                for (j = 0; j < data.length; j++) {
                                    data[j] = dataBytes[dataIndex];
                                    dataIndex++;
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                            Log.e("XMLFileFlasher", "configNumericDataAddress = " + configNumericDataAddress + " length = " + length);
                            configNumericDataAddress = sendChunk(data, xmlCodec, replyLock, usbService, configNumericDataAddress, length);
                        } else if (nextNumericDataAddress.compareTo(sectorStartIncrement) >= 1 &&
                                productSeries.equals("1000")) {
                            Log.e("XMLFileFlasher", "Sector boundary crossing?");
                            MainActivity.deviceConfig.put("sectorStartAddressOfNumericData", sectorStartIncrement);

                            // With boundary "2000" and current "1FE0", realLength is 0x20 = 32.
                            // The packet holds 32 data bytes then 24 bytes of 0xFF, is written at
                            // 1FE0, and the next pass starts at 2000. A result of 0 means the
                            // current address is on the boundary, so 56 bytes are taken.
                            realLength = Integer.parseInt(sectorStartIncrement, 16) - Integer.parseInt(configNumericDataAddress, 16);
                            if (realLength == 0) {
                                realLength = 56;
                            }
                            data = new byte[56];
                            Arrays.fill(data, (byte) 0xFF);

                            try {
                                for (int j = 0; j < realLength; j++) {
                                    data[j] = dataBytes[dataIndex];
                                    dataIndex++;
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                            Log.e("XMLFileFlasher", "configNumericDataAddress = " + configNumericDataAddress + " real length = " + realLength);
                            String tempAddress = sendChunk(data, xmlCodec, replyLock, usbService, configNumericDataAddress, 56);

                            // When 56 bytes were taken, the next address is the current one plus
                            // 56 from sendChunk rather than the boundary.
                            if (realLength == 56) {
                                sectorStartIncrement = tempAddress;
                            }
                            // For example, realLength 32 with remainder 40 adds one more pass to
                            // the loop.
                            if (realLength < remainder) {
                                totalChunks++;
                            }
                            configNumericDataAddress = sectorStartIncrement;
                        } else {
                            // Ordinary pass; past the end of dataBytes the buffer stays
                            // zero-padded to 56 bytes.
                            data = new byte[56];
                            Arrays.fill(data, (byte) 0);
                            try {
                                for (int j = 0; j < 56; j++) {
                                    data[j] = dataBytes[dataIndex];
                                    dataIndex++;
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                            Log.e("XMLFileFlasher", "configNumericDataAddress = " + configNumericDataAddress + " length = 56");
                            configNumericDataAddress = sendChunk(data, xmlCodec, replyLock, usbService, configNumericDataAddress, 56);
                        }
                    }

                    // The dummy packet's "ff" reply closes the numeric block and leaves status
                    // "ff".
                    sendDummyPacket();
                    progressDialog.setProgress(50);

                    String stringAddress;
                    if (profileCount == 1) {
                        stringAddress = MainActivity.deviceConfig.get("CFGZStringData");
                        String sectorSize = Integer.toHexString(Integer.parseInt(MainActivity.deviceConfig.get("ParameterSectorSize")));
                        String sectorStart = xmlCodec.getSectorStart(stringAddress, sectorSize);
                        MainActivity.deviceConfig.put("sectorStartAddressOfStringData", sectorStart);
                    } else {
                        String baseAddr = MainActivity.deviceConfig.get("CFGZStringData");
                        // For example, 10 strings of 16 bytes make 160 per profile, so profile 3
                        // starts 320 past CFGZStringData, in addHex's units.
                        int params = Integer.parseInt(MainActivity.deviceConfig.get("AuxStringsPerProfile"))
                                * Integer.parseInt(MainActivity.deviceConfig.get("AuxStringParamLengthPerString"));
                        params *= (profileCount - 1);
                        stringAddress = xmlCodec.addHex(baseAddr, params);
                    }

                    // The same pass counting as the numeric loop, now over the string bytes.
                    int totalChunks2 = numericBytes.length / 56;
                    int remainder2 = numericBytes.length % 56;
                    cmdAddr = "0004" + xmlCodec.swapBytes(stringAddress);
                    byte[] stringCommand = hexToBytes(cmdAddr);
                    MainActivity.flashCommands.put("FLASH_CFGZ_STRING_DATA_COMMAND", stringCommand);
                    Log.e("XMLFileFlasher", "String Command" + command);
                    sendCommand("CFGZ", "StringData");

                    // Restarts the address and read index for the string block.
                    configDataPrimary = stringAddress;
                    configNumericDataAddress = stringAddress;
                    dataIndex = 0;

                    for (int chunk = 0; chunk <= totalChunks2; chunk++) {
                        String nextNumericDataAddr = xmlCodec.addHex(configNumericDataAddress, 56);
                        xmlCodec.addHex(configDataPrimary,
                                Integer.parseInt(MainActivity.deviceConfig.get("AuxStringsPerProfile"))
                                        * Integer.parseInt(MainActivity.deviceConfig.get("AuxStringParamLengthPerString")));
                        String sectorStartIncrement = xmlCodec.addHex(MainActivity.deviceConfig.get("sectorStartAddressOfStringData"),
                                Integer.parseInt(paramSectorSize));
                        byte[] data;

                        // The string loop has no end-of-profile branch, only the series-1000
                        // sector crossing and the ordinary case.
                        if (nextNumericDataAddr.compareTo(sectorStartIncrement) >= 1 &&
                                productSeries.equals("1000")) {
                            Log.v("XMLFileFlasher", "In String IF condition");
                            MainActivity.deviceConfig.put("sectorStartAddressOfStringData", sectorStartIncrement);

                            // Uses the same boundary arithmetic and 0xFF padding as the numeric
                            // loop, here against sectorStartAddressOfStringData.
                            int realLength2 = Integer.parseInt(sectorStartIncrement, 16) - Integer.parseInt(configNumericDataAddress, 16);
                            if (realLength2 == 0) {
                                realLength2 = 56;
                            }
                            data = new byte[56];
                            Arrays.fill(data, (byte) 0xFF);

                            try {
                                for (int j = 0; j < realLength2; j++) {
                                    data[j] = numericBytes[dataIndex];
                                    dataIndex++;
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                            String tempAddress = sendChunk(data, xmlCodec, replyLock, usbService, configNumericDataAddress, 56);

                            if (realLength2 == 56) {
                                sectorStartIncrement = tempAddress;
                            }
                            if (realLength2 < remainder2) {
                                totalChunks2++;
                            }
                            configNumericDataAddress = sectorStartIncrement;
                        } else {
                            Log.v("XMLFileFlasher", "In String ELSE condition");
                            int length;
                            // The last packet carries only what remains; 70 bytes go out as 56 and
                            // then 14.
                            if (numericBytes.length - dataIndex < 56) {
                                data = new byte[numericBytes.length - dataIndex];
                                Arrays.fill(data, (byte) 0);
                                length = numericBytes.length - dataIndex;
                            } else {
                                data = new byte[56];
                                Arrays.fill(data, (byte) 0);
                                length = 56;
                            }

                            try {
                                for (int j = 0; j < data.length; j++) {
                                    data[j] = numericBytes[dataIndex];
                                    dataIndex++;
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                            }
                            configNumericDataAddress = sendChunk(data, xmlCodec, replyLock, usbService, configNumericDataAddress, length);
                        }
                    }

                    // The dialog is not dismissed here; profileCount above 1 makes the next CFGZ
                    // call reuse it.
                    sendDummyPacket();
                    activity.setAckRequired(false);
                    progressDialog.setProgress(100);
                    synchronized (progressDialog) {
                        try {
                            progressDialog.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    // Rethrows so the outer catch runs its cleanup.
                    Log.e("Catch CFGZ  :", e.toString() + " " + e.getMessage());
                    throw e;
                }
            }
        } catch (Exception e) {
            Log.e("Catch XMLFileFlasher:", e.toString() + " " + e.getMessage());
            // The flash stops here: its dialog closes and FlashTask flashes no further files.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
            activity.setAckRequired(false);
            MainActivity.flashingActive = false;
            activity.showLongToast("CFGZ exception");
        }
    }

    /**
     * Two hex digits per byte, high digit first, so "0a1F" gives {0x0A, 0x1F}. The string must
     * have even length.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Resends lastPacket and recurses once for each further reply other than "ff", which counts as
     * "f0", with no retry limit. The busy loop ends only when another thread sets
     * MainActivity.flashAllowed.
     */
    private void awaitF0Response() {
        if (status.equalsIgnoreCase("f0")) {
            status = "";
            // Writes the saved packet again.
            usbService.write(lastPacket);
            activity.flashRetryCount++;
            while (!MainActivity.flashAllowed) {
            }
            // Clears the flag so the next wait needs a fresh reply.
            MainActivity.flashAllowed = false;
            status = MainActivity.responseCode;
            if (!status.equalsIgnoreCase("ff")) {
                status = "f0";
                awaitF0Response();
            }
        }
    }

    /**
     * Writes the packet built from the "DummyPkt" setting and repeats until the reply is "ff"; the
     * recursion has no retry limit. On return status is "ff".
     */
    private void sendDummyPacket() {
        Log.v("XMLFileFlasher", "In sendDummyPacket()");
        String dummyPkt = MainActivity.deviceConfig.get("DummyPkt");
        usbService.write(xmlCodec.buildDummyPacket(dummyPkt));
        // Nothing else can notify this fresh local object, so each wait(1L) is a pause of about 1
        // ms between polls of flashAllowed.
        Object lock = new Object();
        do {
            synchronized (lock) {
                try {
                    lock.wait(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (!MainActivity.flashAllowed);
        MainActivity.flashAllowed = false;
        status = MainActivity.responseCode;
        if (!status.equalsIgnoreCase("ff")) {
            // A non-"ff" reply writes a newly built dummy packet.
            sendDummyPacket();
        }
    }

    /**
     * Does nothing when usbService is null. Holds replyLock while waiting for the reply. Every
     * reply other than "ff" counts as a nack and sends the command again. For CFGZ, any
     * addressType other than NumericData selects the string command.
     */
    private void sendCommand(String fileType, String addressType) {
        if (usbService != null) {
            // Sets the ack flag before writing; flashFile clears it after the last block.
            activity.setAckRequired(true);
            if (fileType.equals("CFGC")) {
                usbService.write(MainActivity.flashCommands.get("FLASH_CFGC_COMMAND"));
            } else if (fileType.equals("CFGZ")) {
                if (addressType.equalsIgnoreCase("NumericData")) {
                    usbService.write(MainActivity.flashCommands.get("FLASH_CFGZ_NUMERIC_DATA_COMMAND"));
                } else {
                    usbService.write(MainActivity.flashCommands.get("FLASH_CFGZ_STRING_DATA_COMMAND"));
                }
            }

            Object lock = new Object();
            String response;
            // replyLock is held only while polling for the reply, not during the write or the
            // retry.
            synchronized (replyLock) {
                do {
                    synchronized (lock) {
                        try {
                            lock.wait(1L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!MainActivity.flashAllowed);
                // Clearing flashAllowed makes the next wait depend on a new reply.
                MainActivity.flashAllowed = false;
                status = MainActivity.responseCode;
                response = status;
            }
            if (!response.equalsIgnoreCase("ff")) {
                activity.flashRetryCount++;
                sendCommand(fileType, addressType);
            }
        }
    }

    /**
     * Sends only while status is "ff", so sendCommand must get an "ff" before any packet goes out;
     * otherwise the call does nothing. Packet layout is the address after swapBytes, then the
     * data, then two check bytes taken from crc16, low byte first.
     */
    private void sendPacket(byte[] data, String cfgcAddress, Object replyLock, UsbService usbService) {
        if (status.equalsIgnoreCase("ff")) {
            // Address bytes come first, taken from the swapped hex address.
            byte[] address = DeviceUtils.hexToBytes(xmlCodec.swapBytes(cfgcAddress));
            byte[] packet = DeviceUtils.concatBytes(address, data);

            // The value is crc16 over address plus data. A result of 0x3a7 pads to "03a7", making
            // bytes {0x03, 0xa7} and check bytes {0xa7, 0x03}.
            int packetLength = DeviceUtils.crc16(packet);
            String hexLength = Integer.toString(packetLength, 16);
            hexLength = DeviceUtils.padLeft(hexLength, 4, '0');
            byte[] crcInput = DeviceUtils.hexToBytes(hexLength);
            byte[] swapped = new byte[]{crcInput[1], crcInput[0]};
            byte[] fullPacket = DeviceUtils.concatBytes(packet, swapped);

            StringBuilder packetHex = new StringBuilder();
            StringBuilder crcHex = new StringBuilder();

            // Saved before writing so awaitF0Response can resend exactly these bytes.
            lastPacket = fullPacket;

            for (byte b : packet) {
                packetHex.append(String.format("%02x", b));
            }
            for (byte b : swapped) {
                crcHex.append(String.format("%02x", b));
            }

            Log.i("Ram Calib TAGzz", "$$$$$$$$ Packet is        : " + packetHex + "\n\n");
            Log.i("Ram Calib TAGzz", "$$$$$$$$ CRC is           : " + crcHex + "\n");
            Log.i("Ram Calib TAGzz", "$$$$$$$$ Address is       : " + cfgcAddress + "\n\n\n");
            Log.i("Ram Calib TAGzz", "-----");

            usbService.write(fullPacket);

            Object lock = new Object();
            do {
                synchronized (lock) {
                    try {
                        lock.wait(1L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!MainActivity.flashAllowed);
            MainActivity.flashAllowed = false;
            status = MainActivity.responseCode;

            if (!status.equalsIgnoreCase("ff")) {
                // Marks the nack as "f0" so awaitF0Response resends until a reply reads "ff".
                status = "f0";
                awaitF0Response();
            }
        }
    }

    @Override
    public void execute(String filePath) {
        flashFile(filePath, usbService, activity, lock);
    }

    /**
     * Copies the first length bytes of data, which must hold at least that many, into their own
     * packet. The returned address is the input plus 56 even when length is smaller, which the
     * sector-crossing branches rely on via tempAddress.
     */
    String sendChunk(byte[] data, DeviceUtils codec, Object replyLock,
                     UsbService usbService, String address, int length) {
        byte[] chunk = new byte[length];
        for (int i = 0; i < length; i++) {
            chunk[i] = data[i];
        }
        sendPacket(chunk, address, replyLock, usbService);
        return codec.addHex(address, 56);
    }
}
