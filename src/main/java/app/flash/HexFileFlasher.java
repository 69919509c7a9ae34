/*
 * Flashes a hex-record file to the device over USB in packets of 56 data bytes. flashFile sends
 * the start command and parses each record, and fillPacket gathers record data into a
 * 112-character packet, cutting it short near flash sector ends. writePacket then adds the address
 * and a CRC, sends the packet, waits for the device's reply and copies the data into memoryBuffer
 * at its image offset. After the last record, the CRC of the whole memoryBuffer image is sent.
 * Every wait polls MainActivity.flashAllowed and clears it once responseCode has been read, so
 * each reply is consumed once.
 */
package app.flash;

import android.app.ProgressDialog;
import android.util.Log;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.activities.MainActivity;
import com.dorbevia.gcuflashingapp.methods.DeviceUtils;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;

import app.config.constants.Constants;

public class HexFileFlasher extends FlashTask {

    /**
     * Last nonzero memoryBuffer index that fillBuffer started writing at; flashFile adds the jump
     * between two addresses to it to place the packet that follows a gap.
     */
    private int sectorOffset;
    /**
     * Set by writePacket when the records ahead reach the sector end, and cleared there once
     * pendingBlock has been set from it.
     */
    private boolean sectorFinished;
    /**
     * End of the current flash sector as 6 hex digits. It starts one sector past
     * FirmwareSectorStartAddress and moves on one sector each time writePacket sees the records
     * reach it.
     */
    private String sectorAddress;
    /**
     * Bytes added to the previous packet's address when writePacket derives the address itself: 56
     * after a full packet, or 16, 32 or 24 when fillPacket sets it after a packet cut to that many
     * real bytes.
     */
    private int lineLength;
    /**
     * Index in memoryBuffer where the bytes of the next written packet go.
     */
    private int pointerIndex;
    /**
     * Firmware image with one two-character hex byte per entry. Entries hold FF until packets
     * overwrite them, and the CRC of all entries is sent at the end.
     */
    private ArrayList<String> memoryBuffer;
    /**
     * 32, 48 or 64 make fillPacket cut the next packet to that many hex characters. 1, 2 and 3
     * then record which cut was made, so the following full packet can rewind pointerIndex.
     */
    private int pendingBlock;
    /**
     * Static 8-digit address of the last written packet, shared by every instance and kept between
     * runs.
     */
    private static String currentAddress;
    /**
     * Characters of the current record's data already placed in the packet; the rest of the record
     * starts the next packet.
     */
    private int nextIndex;
    /**
     * Bytes of the last sent packet, which waitForAck resends.
     */
    private static byte[] lastPacket;
    private int progress;
    private int lastLength;
    /**
     * True selects the firmware start command, false the icon/language one.
     */
    public static boolean firmwareMode;
    private int packetCount;
    private boolean packetFinished;
    /**
     * Latest record read. writePacket reads its count and address to look ahead for a sector end.
     */
    private String lastLine;
    private static String progressTitle;
    private StringBuilder sentLog;
    private int startAddress;
    /**
     * Set by fillPacket once the packet holds 112 characters or has been cut and padded.
     */
    private static boolean packetReady;
    /**
     * When true, the closing HEADER_BYTES_2 write is skipped.
     */
    public static boolean cancelled;
    /**
     * True makes writePacket use the address passed in; false makes it derive the address from the
     * previous packet plus lineLength. writePacket flips it on every send.
     */
    private static boolean addressFlag;

    public static ProgressDialog progressDialog;

    public HexFileFlasher() {
    }

    /**
     * Appends one record's hex data to curPacket and sets packetReady when the packet is due to be
     * sent. A packet is full at 112 characters (56 bytes), so only the first rem characters go in
     * and nextIndex marks where the rest of data begins. For example, with 96 characters held and
     * 32 offered, rem is 16: 16 go in and nextIndex is 16. Returns the builder to keep using,
     * which is a new one after padding.
     */
    private StringBuilder fillPacket(String data, StringBuilder curPacket) {
        if (curPacket.length() + data.length() >= 56 * 2) {
            // A packet cut to N bytes was padded to 56, so fillBuffer moved pointerIndex 56
            // places. Taking 56 - N off rewinds it to just past the real data, for example 40 for
            // the 16-byte cut, and lineLength N makes writePacket place the next packet N bytes
            // on.
            if (pendingBlock == 1) {
                packetCount = 0;
                pendingBlock = 0;
                pointerIndex = pointerIndex - 40;
                lineLength = 16;
            } else if (pendingBlock == 2) {
                packetCount = 0;
                pendingBlock = 0;
                pointerIndex = pointerIndex - 24;
                lineLength = 32;
            } else if (pendingBlock == 3) {
                packetCount = 0;
                pendingBlock = 0;
                pointerIndex = pointerIndex - 32;
                lineLength = 24;
            }

            // Because the total reaches 112 here, rem never exceeds data's length, so exactly one
            // of the two branches below runs.
            int rem = 56 * 2 - curPacket.length();
            if (rem < data.length()) {
                curPacket.append(data.substring(0, rem));
                nextIndex = rem;
                packetReady = true;
            }
            if (rem == data.length()) {
                curPacket.append(data.substring(0, rem));
                nextIndex = 0;
                packetReady = true;
            }

        } else if (pendingBlock == 16 * 4 && curPacket.length() + data.length() >= 16 * 4) {
            nextIndex = pendingBlock - curPacket.length();
            curPacket.append(data.substring(0, pendingBlock - curPacket.length()));
            curPacket = new StringBuilder(DeviceUtils.padRight(curPacket.toString(), 56 * 2, 'F'));
            packetReady = true;
            pendingBlock = 2;
            addressFlag = false;
        } else if (pendingBlock == 16 * 2 && curPacket.length() + data.length() >= 16 * 2) {
            nextIndex = pendingBlock - curPacket.length();
            curPacket.append(data.substring(0, pendingBlock - curPacket.length()));
            curPacket = new StringBuilder(DeviceUtils.padRight(curPacket.toString(), 56 * 2, 'F'));
            packetReady = true;
            pendingBlock = 1;
            addressFlag = false;
        } else if (pendingBlock == 16 * 3 && curPacket.length() + data.length() >= 16 * 3) {
            nextIndex = pendingBlock - curPacket.length();
            curPacket.append(data.substring(0, pendingBlock - curPacket.length()));
            curPacket = new StringBuilder(DeviceUtils.padRight(curPacket.toString(), 56 * 2, 'F'));
            packetReady = true;
            pendingBlock = 3;
            addressFlag = false;
        } else {
            // Below every limit the whole record goes in and no packet is ready.
            curPacket.append(data.substring(0, data.length()));

        }

        return curPacket;

    }

    /**
     * Copies the packet's hex bytes into memoryBuffer starting at memPointer and returns the index
     * after the last one written. For example, memPointer 112 with 112 characters fills entries
     * 112 to 167 and returns 168. From zero it returns the byte count, which is the same index. An
     * index past the image size throws, which ends the flash through flashFile's catch.
     */
    private int fillBuffer(int memPointer, String data) {
        int i = 0;
        if (memPointer == 0) {
            int offset = 0;
            for (i = 0; i < data.length() / 2; i++) {
                memoryBuffer.set(i, data.substring(offset, offset + 2));
                offset += 2;
            }
        } else {
            sectorOffset = memPointer;
            int offset = 0;
            for (i = 0; i < data.length() / 2; i++) {
                memoryBuffer.set(memPointer, data.substring(offset, offset + 2));
                memPointer++;
                offset += 2;
            }
            i = memPointer;
        }
        return i;
    }

    /**
     * Resends lastPacket while the device replies f0, counting each resend in flashRetryCount. Any
     * reply other than ff to a resend counts as f0. Each retry recurses one level.
     */
    private void waitForAck(){
        if (response.equalsIgnoreCase("f0")) {
            response = "";
            usbService.write(lastPacket);
            activity.flashRetryCount++;
            while (!MainActivity.flashAllowed) {
            }
            // Clearing the flag right away means the next wait needs a new reply.
            MainActivity.flashAllowed = false;
            response = MainActivity.responseCode;
            if (!response.equalsIgnoreCase("ff")) {
                response = "f0";
                waitForAck();
            }
        }
    }

    /**
     * Writes packet and spins while holding lock until a reply is flagged, then returns that
     * reply. If the write throws, the stack trace is printed and the response held from before is
     * returned.
     */
    private String sendAndWait(byte[] packet, Object lock) {
        try {
            usbService.write(packet);
            synchronized (lock) {
                while (!MainActivity.flashAllowed) {
                }
                MainActivity.flashAllowed = false;
                response = MainActivity.responseCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Runs the whole flash of one file on the calling thread, which blocks in every reply wait.
     * With a null path only the configuration is read and nothing is sent.
     */
    private void flashFile(final String fileAddress, UsbService usbService, Object dummyObject, final MainActivity mainActivity) {
        sentLog = new StringBuilder();
        addressFlag = true;
        packetCount = 0;
        String strCurrentAddress;
        StringBuilder strToBeSent = null;
        String strSendAddress;
        String strValue;
        String previousAddress = "";

        nextIndex = 0;
        pointerIndex = 0;
        progress = 0;
        lineLength = 56;
        this.usbService = usbService;
        strToBeSent = new StringBuilder(112);

        String strStartAddress = MainActivity.deviceConfig.get("FirmwareStartAddress");
        // Parsed as hex; writePacket measures image offsets from it.
        startAddress = Integer.parseInt(strStartAddress, 16);
        String strSectorStartAddress = MainActivity.deviceConfig.get("FirmwareSectorStartAddress");

        String strImageSize = MainActivity.deviceConfig.get("FirmwareImageSize");
        String strSectorSize = MainActivity.deviceConfig.get("FirmwareSectorSize");
        // Hex byte count, giving memoryBuffer one entry per image byte.
        int intImageSize = Integer.parseInt(strImageSize, 16);

        StringBuilder completeFile = new StringBuilder(intImageSize);
        memoryBuffer = new ArrayList<String>(Collections.nCopies(intImageSize, "FF"));
        // The sector size is read as decimal, unlike the addresses.
        int intSectorSize = Integer.parseInt(strSectorSize);
        sectorAddress = DeviceUtils.padLeft(codec.addHex(strSectorStartAddress, intSectorSize), 6, '0');
        MainActivity.statusCounter++;
        if (fileAddress != null) {
            try {
                final FileInputStream inputStream = new FileInputStream(fileAddress);
                strCurrentAddress = strStartAddress;
                String[] str = fileAddress.split("/");

                // The name of the file's parent folder picks the dialog title. Any other name
                // leaves the title of an earlier run, since progressTitle is static. A path
                // without a slash fails here and ends in the catch.
                switch (str[str.length - 2]) {
                    case "LANGUAGE":
                        progressTitle = "Updating Regional Languages\n";
                        break;
                    case "ICON & STRING":
                        progressTitle = "Updating Icon & String\n";
                        break;
                    case "FIRMWARE":
                        progressTitle = "Updating Firmware Image\n";
                        break;
                }

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(MainActivity.activityContext);
                        codec = new DeviceUtils(MainActivity.activityContext);
                        int fileSize = 0;
                        try {
                            fileSize = inputStream.available();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(progressTitle);
                        progressDialog.setMessage("\nDo not unplug or exit");
                        // The bar's maximum is the file size divided by 45, while progress gains
                        // one per record and three per sector end.
                        progressDialog.setMax(fileSize / 45);

                        progressDialog.setProgressStyle(android.R.attr.progressBarStyleLarge);
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                    }
                });

                if (this.usbService != null) {

                    mainActivity.setInitLoaded(true);
                    if (firmwareMode) {
                        this.usbService.write(MainActivity.flashCommands.get("FLASH_FIRMWARE_COMMAND"));
                    } else {
                        mainActivity.resumeFlash = true;
                        this.usbService.write(MainActivity.flashCommands.get("FLASH_ICON_LANG_COMMAND"));
                    }
                    // Polls every millisecond until the reply handler raises flashAllowed.
                    Object dummy = new Object();
                    do {
                        synchronized (dummy) {
                            dummy.wait(1);
                        }
                    } while (!MainActivity.flashAllowed);
                    MainActivity.flashAllowed = false;
                    response = MainActivity.responseCode;
                }
                // Only ff accepts the start command; anything else closes this attempt's file and
                // dialog and calls flashFile again from the top, which flashes the file.
                if (!response.equalsIgnoreCase("ff")) {
                    inputStream.close();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    flashFile(fileAddress, usbService, dummyObject, mainActivity);
                    return;
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String strLine = "";
                // The first two lines of the file are skipped without being parsed.
                br.readLine();
                br.readLine();
                previousAddress = strCurrentAddress;

                // An empty line ends the records just as the end of the file does.
                while ((strLine = br.readLine()) != null && strLine.length() != 0) {
                    this.lastLine = strLine;
                    Log.v("HEXFileFlasher", "While loop started");
                    // Lines starting S8 are skipped. Other lines are read by position: characters
                    // 4 to 9 give a 6-digit address, and the data runs from character 10 to two
                    // characters before the end.
                    if (strLine.startsWith("S8") == false) {
                        Log.v("HEXFileFlasher", "In 1st if()");
                        progress++;
                        strSendAddress = strLine.substring(4, 10);
                        strValue = strLine.substring(10, strLine.length() - 2);
                        if (strSendAddress != strCurrentAddress) {
                            Log.v("HEXFileFlasher", "In 2nd if()");
                            // The first record after a written packet gives the new packet its
                            // address.
                            if (packetFinished) {
                                Log.v("HEXFileFlasher", "isPacketFinishedFlag  == true");
                                packetFinished = false;
                                strCurrentAddress = strSendAddress;
                            }
                            // The address this record would have if it followed the previous one
                            // directly: the previous address plus the previous record's byte
                            // length.
                            String nextAddress = DeviceUtils.padLeft(codec.addHex(previousAddress, lastLength), 6, '0');
                            if (strSendAddress.equalsIgnoreCase(nextAddress)) {
                                Log.v("HEXFileFlasher", "In 4th if()");
                                lastLength = strValue.length() / 2;
                                strToBeSent = fillPacket(strValue, strToBeSent);

                                // A full packet is written under the address it was started with.
                                if (packetReady) {
                                    Log.v("HEXFileFlasher", "In 5th if() is56Achieved == true");
                                    packetFinished = true;
                                    // writePacket runs before nextIndex is cleared, so it sees
                                    // how many of this record's characters went into the packet.
                                    writePacket(strCurrentAddress, strToBeSent, dummyObject);
                                    strToBeSent = new StringBuilder();
                                    if (nextIndex != 0) {
                                        Log.v("HEXFileFlasher", "In 6th if() nextIndexFromStart :" + nextIndex);
                                        strToBeSent.append(strValue.substring(nextIndex, strValue.length()));
                                        nextIndex = 0;
                                        addressFlag = false;
                                    }
                                    packetReady = false;
                                }//End of 5th if()

                            }//End of 4th if()
                            else {
                                // A gap in addresses. A record at the packet's own start address
                                // is appended, with addressFlag set so writePacket uses that
                                // address.
                                if (strCurrentAddress.equalsIgnoreCase(strSendAddress)) {
                                    Log.v("HEXFileFlasher", "In  if (strSendAddress.equalsIgnoreCase(strCurrentAddress))");
                                    lastLength = strValue.length() / 2;
                                    addressFlag = true;
                                    strToBeSent = fillPacket(strValue, strToBeSent);
                                } else {
                                    // Pad with F's, write the packet, then start a new one
                                    String strVal = DeviceUtils.padRight(strToBeSent.toString(), 56 * 2, 'F');
                                    writePacket(strCurrentAddress, new StringBuilder(strVal), dummyObject);

                                    strToBeSent = new StringBuilder();
                                    packetReady = false;
                                    packetFinished = false;

                                    // The new packet starts on the far side of the gap, and
                                    // pointerIndex jumps by the same distance in the image: the
                                    // last fillBuffer start plus the new address minus the last
                                    // packet's address.
                                    strCurrentAddress = strSendAddress;
                                    strToBeSent = fillPacket(strValue, strToBeSent);

                                    // For products whose id starts with GC2, writePacket uses the
                                    // new packet's given address.
                                    if (MainActivity.productId.startsWith("GC2")) {
                                        addressFlag = true;
                                    }
                                    lastLength = strValue.length() / 2;
                                    int baseFlashAddress = Integer.parseInt(currentAddress, 16);
                                    int currentFileAddress = Integer.parseInt(strSendAddress, 16);
                                    pointerIndex = sectorOffset + currentFileAddress - baseFlashAddress;
                                }
                            }
                        }//else of 2nd if()
                        else {
                            Log.v("HEXFileFlasher", "else of 2nd if :");
                            strToBeSent = fillPacket(strValue, strToBeSent);
                            lastLength = strValue.length() / 2;
                        }
                        previousAddress = strSendAddress;
                    }//end of If(-S8)
                }//end of while loop

                Log.e("HEXFileFlasher", "@@ Remaining data ");
                // Data left after the last record is padded to 56 bytes and sent. A leftover that
                // already fills 112 characters is not sent here.
                if (strToBeSent.length() > 0) {// For remaining data
                    Log.v("HEXFileFlasher", "if(strToBeSent.length() > 0)");
                    if (strToBeSent.length() != 112) {
                        String strVal = DeviceUtils.padRight(strToBeSent.toString(), 56 * 2, 'F');
                        if (MainActivity.productId.startsWith("GC2")) {
                            // For GC2 products, a cut still marked 1, 2 or 3 rewinds pointerIndex
                            // as in fillPacket, and addressFlag makes writePacket use the given
                            // address.
                            if (pendingBlock == 1) {
                                pointerIndex = pointerIndex - 40;
                                addressFlag = true;
                            } else if (pendingBlock == 2) {
                                addressFlag = true;
                                pointerIndex = pointerIndex - 24;
                            } else if (pendingBlock == 3) {
                                pointerIndex = pointerIndex - 32;
                                addressFlag = true;
                            } else if (pendingBlock == 0) {
                                addressFlag = false;
                            }
                        }
                        writePacket(strCurrentAddress, new StringBuilder(strVal), dummyObject);
                    }
                }

                // The image CRC covers every memoryBuffer entry, including FF entries that no
                // packet wrote.
                for (int i = 0; i < memoryBuffer.size(); i++) {
                    completeFile.append(memoryBuffer.get(i));
                }

                int imageCrc = DeviceUtils.crc16(DeviceUtils.hexToBytes(completeFile.toString()));

                // The CRC is written as 4 hex digits, padded with leading zeros.
                String crc = DeviceUtils.padLeft(Integer.toString(imageCrc, 16), 4, '0');

                Log.v("HexFileFlasher", "Full File CRC :" + crc);

                byte[] CRC = DeviceUtils.hexToBytes(crc);
                String dummyPacket = MainActivity.deviceConfig.get("DummyPkt");
                // appendDummy combines the CRC bytes with the DummyPkt pattern from the
                // configuration.
                byte[] bytesCRC = codec.appendDummy(CRC, dummyPacket);

                for (byte b : bytesCRC) {
                    sentLog.append(b);
                }

                strToBeSent.delete(0, strToBeSent.length());
                usbService.write(bytesCRC);
                Object dummy = new Object();
                do {
                    synchronized (dummy) {
                        dummy.wait(1);
                    }
                } while (!MainActivity.flashAllowed);
                MainActivity.flashAllowed = false;
                response = MainActivity.responseCode;
                // Any reply other than ff to the CRC makes sendAndWait resend it until the device
                // answers ff.
                if (!response.equalsIgnoreCase("ff")) {
                    while (!sendAndWait(bytesCRC, dummyObject).equals("ff")) {
                    }
                }
                packetCount++;
                br.close();
                inputStream.close();

                // A one-second pause comes before the dialog closes.
                if (progressDialog.isShowing()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                }

                // Unless cancelled, HEADER_BYTES_2 is written while holding the lock.
                if (!cancelled) {
                    synchronized (dummyObject) {
                        usbService.write(Constants.HEADER_BYTES_2);
                    }
                }
            } catch (Exception e) {
                // The flash stops here: its dialog closes, FlashTask flashes no further files and
                // the user is told.
                e.printStackTrace();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
                MainActivity.flashingActive = false;
                mainActivity.showLongToast(mainActivity.getString(R.string.flash_error));
            }
            // Reached after any failure too.
            mainActivity.setInitLoaded(false);
        }//if( fileAddress != null)
    }

    /**
     * Sends one packet and records it in the image. It sends only when the last reply held in
     * response was ff; otherwise it returns without doing anything. Failed parsing, an interrupted
     * wait or a write past the image throws, and flashFile turns that into a flash error.
     */
    private void writePacket(String currentAddress, StringBuilder packetData, Object dummyObject) throws Exception {
        Log.v("writePacket", "In writePacket()");
        Object obj = new Object();
        if (response.equalsIgnoreCase("ff")) {
            response = "";
            int sectorSkip = 8;
            int spanSize = 16;
            // With addressFlag false, the address is the previous packet's address plus lineLength
            // bytes, and lineLength goes back to 56; with it true, the passed address is used. The
            // flag is flipped either way, so derived and given addresses alternate unless a caller
            // sets it again.
            if (!addressFlag) {
                Log.v("writePacket", "if() ,addressFlag: ");
                addressFlag = true;
                HexFileFlasher.currentAddress = DeviceUtils.padLeft(codec.addHex(HexFileFlasher.currentAddress, lineLength), 8, '0');
                lineLength = 56;
            } else {
                Log.v("writePacket", "else ,addressFlag: ");
                addressFlag = false;
                HexFileFlasher.currentAddress = DeviceUtils.padLeft(currentAddress, 8, '0');
            }
            final String packetAddress = codec.swapBytes(HexFileFlasher.currentAddress);
            byte[] addr = DeviceUtils.hexToBytes(packetAddress);
            byte[] data = DeviceUtils.hexToBytes(packetData.toString());

            // Packet layout: address bytes, the 56 data bytes, then the CRC16 of both, with its
            // two bytes in the reverse of their order in the hex string.
            byte[] dataPacket = DeviceUtils.concatBytes(addr, data);
            int crcValue = DeviceUtils.crc16(dataPacket);
            String crc = DeviceUtils.padLeft(Integer.toString(crcValue, 16), 4, '0');
            byte[] CRC = DeviceUtils.hexToBytes(crc);
            byte[] swappedCrc = new byte[]{CRC[1], CRC[0]};
            dataPacket = DeviceUtils.concatBytes(dataPacket, swappedCrc);
            sentLog.append(packetAddress).append("\t").append(packetData.toString()).append("\t").append(crc).append("\n");
            Log.e("writePacket()", "Packet_Address   :" + packetAddress);
            Log.e("writePacket()", "Only_Packet      :" + packetData.toString());
            Log.e("writePacket()", "Packet_CRC       :" + crc);
            // Kept so waitForAck can resend the same bytes.
            lastPacket = dataPacket;
            usbService.write(dataPacket);
            do {
                synchronized (obj) {
                    obj.wait(1);
                }
            } while (!MainActivity.flashAllowed);
            MainActivity.flashAllowed = false;
            response = MainActivity.responseCode;
            // A reply other than ff starts the resend loop in waitForAck.
            if (!response.equalsIgnoreCase("ff")) {
                response = "f0";
                waitForAck();
            }
            packetCount++;
            // Offset of this packet in the image; for example, address 0x10038 with start address
            // 0x10000 gives 56. The offset overrides pointerIndex when the two differ, except
            // while pointerIndex is still 0.
            int i = Integer.parseInt(HexFileFlasher.currentAddress, 16) - startAddress;
            if (i != pointerIndex && pointerIndex != 0) {
                Log.v("writePacket", "intDestAddrInFlash is NOT same as pointerIndex!!!");
                pointerIndex = i;
            }
            pointerIndex = fillBuffer(pointerIndex, packetData.toString());

            // Check whether the next lines cross into the next flash sector
            if (lastLine != null) {
                String tmp = lastLine.substring(4, 10);
                // The record's data length is its hex count minus 4. The two probe addresses lie
                // 16 and 32 bytes past the record's end.
                int length = Integer.parseInt(lastLine.substring(2, 4), 16) - 4;
                String contiguousAddress = DeviceUtils.padLeft(codec.addHex(tmp, length + 16), 6, '0');
                String contiguousAddress2 = DeviceUtils.padLeft(codec.addHex(tmp, length + 32), 6, '0');
                BigInteger contiguousAddressVal = new BigInteger(contiguousAddress, 16);
                BigInteger contiguousAddressVal2 = new BigInteger(contiguousAddress2, 16);
                BigInteger sectorValue = new BigInteger(sectorAddress, 16);

                // If the point 16 bytes on reaches the sector end, the sector is done and no extra
                // skip is added.
                if (contiguousAddressVal.compareTo(sectorValue) != -1) {
                    sectorAddress = DeviceUtils.padLeft(codec.addHex(sectorAddress, Integer.parseInt(MainActivity.deviceConfig.get("FirmwareSectorSize"))), 6, '0');
                    sectorFinished = true;
                    sectorSkip = 0;
                } else if (contiguousAddressVal2.compareTo(sectorValue) != -1) {
                    String tmpSector = sectorAddress;
                    sectorAddress = DeviceUtils.padLeft(codec.addHex(tmpSector, Integer.parseInt(MainActivity.deviceConfig.get("FirmwareSectorSize"))), 6, '0');
                    sectorFinished = true;
                    if (contiguousAddressVal2.compareTo(sectorValue) == 1) {
                        Integer intSectorVal = Integer.parseInt(tmpSector, 16);
                        System.out.println(intSectorVal);
                        Integer intContVal = Integer.parseInt(contiguousAddress2, 16);
                        System.out.println(intContVal);
                        int difference = intContVal - intSectorVal;

                        if (contiguousAddressVal2.compareTo(sectorValue) > 0) {
                            spanSize = difference * 2;
                        }
                        if (nextIndex != 24) {
                            sectorSkip = spanSize;
                        }
                    } else {
                        sectorSkip = 32;
                    }
                } else {
                    sectorSkip = 0;
                }
            } else {
                sectorSkip = 0;
            }
            //Pending block will account for start of next sector
            if (sectorFinished) {
                Log.v("writePacket", "SectorFinished == true");
                pendingBlock = sectorSkip + nextIndex + 32;
                sectorFinished = false;
                progress += 3;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(progress);
                    }
                });
            }
        }
    }

    /**
     * The lock from setLock guards the CRC resends and the final HEADER_BYTES_2 write.
     */
    @Override
    public void execute(String fileAddress) {
        flashFile(fileAddress, this.usbService, lock, activity);
    }

}
