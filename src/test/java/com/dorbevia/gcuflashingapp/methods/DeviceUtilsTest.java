/*
 * Plain JUnit tests, with no Android runner, that pin the hex arithmetic, byte swap, CRC and
 * padding helpers of DeviceUtils and HexUtils to exact strings and bytes.
 */
package com.dorbevia.gcuflashingapp.methods;

import app.hex.HexUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DeviceUtilsTest {

    private final DeviceUtils utils = new DeviceUtils(null);

    @Test
    public void hexAddressArithmeticKeepsWidthAndCase() {
        // Results keep the input's digit count: 0x1FFC8 + 56 = 0x20000 prints as 00020000, but
        // FFFFFF + 1 grows to 1000000. The sector start rounds 00801FFF down to a multiple of
        // 0x1000.
        assertEquals("00020000", utils.addHex("0001FFC8", 56));
        assertEquals("020000", utils.addHex("01fff8", 8));
        assertEquals("00801000", utils.getSectorStart("00801FFF", "1000"));
        assertEquals("1000000", utils.addHex("FFFFFF", 1));
    }

    @Test
    public void packetAddressReversesByteOrder() {
        // Byte pairs reverse: 00 01 20 00 becomes 00 20 01 00, and 12C is first padded to 012C.
        assertEquals("00200100", utils.swapBytes("00012000"));
        assertEquals("2C01", utils.swapBytes("12C"));
    }

    @Test
    public void crc16HasTheModbusCheckValue() {
        // 0x4B37 is the standard CRC-16/MODBUS check value for 123456789; empty input returns the
        // initial value 0xFFFF.
        assertEquals(0x4B37, DeviceUtils.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, DeviceUtils.crc16(new byte[0]));
    }

    @Test
    public void paddingFillsOnTheRequestedSideOnly() {
        assertEquals("000A", DeviceUtils.padLeft("A", 4, '0'));
        assertEquals("AB  ", DeviceUtils.padRight("AB", 4, ' '));
        assertEquals("ABCDE", DeviceUtils.padRight("ABCDE", 4, ' '));
        assertEquals("0012", HexUtils.padHex("12"));
        assertEquals("12345", HexUtils.padHex("12345"));
    }

    @Test
    public void hexConversionsRoundTrip() {
        byte[] bytes = {0x00, 0x04, (byte) 0xAB, 0x7F};
        assertArrayEquals(bytes, DeviceUtils.hexToBytes("0004ab7F"));
        assertArrayEquals(bytes, HexUtils.hexStringToBytes("0x00 0x04 0xAB 0x7F"));
        assertEquals("0x00 0x04 0xAB 0x7F ", HexUtils.toHexString(bytes));
        assertArrayEquals(new byte[]{1, 2, 3}, DeviceUtils.concatBytes(new byte[]{1}, new byte[]{2, 3}));
        assertArrayEquals(new byte[]{9, 0x12, 0x34}, utils.appendDummy(new byte[]{9}, "1234"));
    }
}
