package app.hex;

/**
 * Some public static methods to convert a byte array into a hex string,
 * and vice versa.
 */
public class HexUtils
{
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    private static final String HEX_PREFIX = "0x";
    private static final String SEPARATOR = " ";

    // Prevent instantiation
    private HexUtils() { }

    /**
     * Left-pads a hex string with zeros to four characters.
     * 
     * @param hexNumber
     *            the hex string to pad
     * @return the padded string, or the input unchanged if it is empty or
     *         already has four or more characters
     */
    public static String padHex(String hexNumber)
    {
        if (hexNumber.length() == 1)
            return "000" + hexNumber;
        if (hexNumber.length() == 2)
            return "00" + hexNumber;
        if (hexNumber.length() == 3)
            return "0" + hexNumber;
        if (hexNumber.length() == 4)
            return hexNumber;
        return hexNumber;
    }

    /**
     * Returns a byte array in a hex form, each byte prefixed with 0x and
     * followed by a space.
     * 
     * @param pBuffer
     *            The data to convert.
     * 
     */
    public static String toHexString(byte[] pBuffer)
    {
        if (pBuffer != null)
        {
            StringBuilder lineBuffer = new StringBuilder(2 * pBuffer.length);

            /*
             * Extract the 4 MSBs then 4 LSBs of each byte of pBuffer as a
             * hexadecimal digit and append them to lineBuffer.
             */
            for (int i = 0; i <= pBuffer.length - 1; i++)
            {
                byte lDecByteValue = pBuffer[i];

                /* Mask the 4 MSBs of lDecByteValue */
                int nibble1 = lDecByteValue & 0xF0;

                /* Shift the 4MSBs to 4 LSBs */
                nibble1 = nibble1 >> 4;

                /* Mask the 4 LSBs of lDecByteValue */
                int nibble0 = lDecByteValue & 0x0F;

                /* Append them to buffer */
                lineBuffer.append(HEX_PREFIX);
                lineBuffer.append(HEX_DIGITS.charAt(nibble1));
                lineBuffer.append(HEX_DIGITS.charAt(nibble0));
                lineBuffer.append(SEPARATOR);
            }
            return lineBuffer.toString();
        }
        return null;
    }

    /**
     * Convert an hex string to a byte array.
     * 
     * @param hexString
     *            The hex string to convert.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        String hexDataString = hexString.trim();

        hexDataString = hexDataString.replaceAll(HEX_PREFIX, ""); // Remove 0x
        hexDataString = hexDataString.replaceAll("\\s+", ""); // Remove spaces

        byte[] data = new byte[hexDataString.length() / 2];

        // An odd last character has no pair and is left out, as the array size above has it.
        for (int i = 0, j = i; i < hexDataString.length() - 1; i++, j++)
        {
            // For each couple of chars (2 chars represent 1 byte in ASCII)
            String currentHexDataString = hexDataString.substring(i, i + 2);

            byte currentData = (byte) Integer.parseInt(currentHexDataString, 16);

            data[j] = currentData;

            i++;
        }

        return data;
    }
}
