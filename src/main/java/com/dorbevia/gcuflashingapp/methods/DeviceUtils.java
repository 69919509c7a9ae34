package com.dorbevia.gcuflashingapp.methods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import app.config.constants.Constants;
import app.hex.HexUtils;

/**
 * Helpers for building what is sent to the device: hex strings and bytes, addresses, packets and
 * their CRC, the values of parameter files, plus a few device and dialog helpers.
 * <p>
 * Addresses are hex strings. The address arithmetic returns uppercase hex as wide as the address
 * it was given, so results of the same address can be compared as strings.
 */
public class DeviceUtils {

    /**
     * Completion command sent at the end of a flash: code 0003 and an empty address, in the same
     * 6-byte layout as the other commands.
     */
    private static final byte[] COMPLETION_COMMAND = {0x00, 0x03, 0x00, 0x00, 0x00, 0x00};

    /**
     * Values read by readValues, in document order.
     */
    public ArrayList<String> values = new ArrayList<>();

    private Context context;

    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * Pads on the left with padChar up to length; a longer string is returned unchanged.
     */
    public static String padLeft(String text, int length, char padChar) {
        StringBuilder builder = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            builder.append(padChar);
        }
        return builder.append(text).toString();
    }

    /**
     * Pads on the right with padChar up to length; a longer string is returned unchanged.
     */
    public static String padRight(String text, int length, char padChar) {
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < length) {
            builder.append(padChar);
        }
        return builder.toString();
    }

    /**
     * Two hex characters per byte, so "0004" gives {0x00, 0x04}.
     */
    public static byte[] hexToBytes(String hex) {
        return HexUtils.hexStringToBytes(hex);
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * CRC-16/MODBUS: polynomial 0x8005 reflected (0xA001), initial value 0xFFFF, no final XOR.
     * The check value of "123456789" is 0x4B37. Callers send it low byte first.
     */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Reverses the byte order of a hex string, so "00012000" gives "00200100". An odd-length string
     * is first given a leading 0.
     */
    public String swapBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = hex.length(); i > 0; i -= 2) {
            builder.append(hex, i - 2, i);
        }
        return builder.toString();
    }

    /**
     * Hex address plus a decimal byte count, e.g. addHex("0001FFC8", 56) gives "00020000".
     */
    public String addHex(String address, int offset) {
        return toAddress(Long.parseLong(address, 16) + offset, address.length());
    }

    /**
     * Start of the sector that holds address, for a sector size given in hex.
     */
    public String getSectorStart(String address, String hexSectorSize) {
        long value = Long.parseLong(address, 16);
        return toAddress(value - value % Long.parseLong(hexSectorSize, 16), address.length());
    }

    /**
     * Uppercase hex of value, left-padded with zeros to width.
     */
    private static String toAddress(long value, int width) {
        return padLeft(Long.toHexString(value).toUpperCase(), width, '0');
    }

    /**
     * The dummy packet: the bytes of the invalid flash address, which close a transfer.
     */
    public byte[] buildDummyPacket(String dummyAddress) {
        return hexToBytes(dummyAddress);
    }

    /**
     * data followed by the dummy packet.
     */
    public byte[] appendDummy(byte[] data, String dummyAddress) {
        return concatBytes(data, buildDummyPacket(dummyAddress));
    }

    public byte[] getCompletionCommand() {
        return COMPLETION_COMMAND.clone();
    }

    /**
     * Adds the values of a CFGC or CFGZ file to values, in document order, and returns values.
     * Each NumericData element gives its number. Each StringData element gives its text, except
     * that in CFGC it is one letter, added quoted ('A'), and that in CFGZ the first one is
     * preceded by the end marker "|END|" that separates the numbers from the strings. XmlFileFlasher
     * reads the second character of every CFGC value, so CFGC numbers get at least two digits
     * ("5" gives "05").
     */
    public ArrayList<String> readValues(InputStream inputStream, String fileType)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(inputStream, null);
        boolean endMarkerAdded = false;
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
             eventType = parser.next()) {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(Constants.NUMERIC_DATA)) {
                String text = parser.nextText().trim();
                values.add(fileType.equals(Constants.CFGC_TYPE) ? padLeft(text, 2, '0') : text);
            } else if (parser.getName().equals(Constants.STRING_DATA)) {
                String text = parser.nextText();
                if (fileType.equals(Constants.CFGC_TYPE)) {
                    text = "'" + text.trim() + "'";
                } else if (fileType.equals(Constants.CFGZ_FILE_TYPE) && !endMarkerAdded) {
                    values.add(Constants.END_MARKER);
                    endMarkerAdded = true;
                }
                values.add(text);
            }
        }
        return values;
    }

    /**
     * The entries of folder in name order; empty if it is not a folder.
     */
    public TreeSet<File> getSortedFiles(File folder) {
        TreeSet<File> files = new TreeSet<>();
        File[] entries = folder.listFiles();
        if (entries != null) {
            files.addAll(Arrays.asList(entries));
        }
        return files;
    }

    /**
     * "1" when airplane mode is on, otherwise "0".
     */
    public String getAirplaneMode() {
        return String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
    }

    /**
     * Today as dd-MMM-yyyy, e.g. 05-Mar-2024.
     */
    public String getCurrentDate() {
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
    }

    public void showAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
