/*
 * Converts between BigInteger values, 48-character bit strings and 6-byte arrays, with each
 * 8-character chunk passed through ByteUtils.BinToGray on the way to bytes. toBigInteger chains
 * toBytes and fromBytes, so a string is padded, split into six bytes and then read back as a
 * number.
 */
package it.cybenex.app.and.helper;

import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

import java.math.BigInteger;

public class BitStringCodec {



    /**
     * The binary digits least significant first (BinToGray), padded with zeros on the right up to
     * 48 bits; longer results are not cut. toBigInteger reads it back.
     */
    public static String toBitString(BigInteger bigInteger) {
        String bitString = ByteUtils.BinToGray(bigInteger.toString(2));
        while (bitString.length() < 48) {
            bitString += "0";
        }
        return bitString;
    }

    public static BigInteger toBigInteger(String bitString) {
        // toBytes returns a new array, so whatever fromBytes does to its argument stays local to
        // this call.
        return fromBytes(toBytes(bitString));
    }

    public static byte[] toBytes(String bitString) {
        // Short strings are padded with zeros, and only the first 48 characters are read, so
        // anything beyond them is ignored.
        while (bitString.length() < 48) {
            bitString = bitString + "0";
        }
        byte[] bytes = new byte[6];
        int index = 0;
        for (int i = 0; i < 48; i += 8) {
            String grayByte = ByteUtils.BinToGray(bitString.substring(i, i + 8));
            byte[] grayBytes = new BigInteger(grayByte, 2).toByteArray();
            // toByteArray can prepend a sign byte: a chunk value of 255 gives {0x00, (byte) 0xFF}.
            // Taking the last element therefore always keeps the low-order byte.
            bytes[index] = grayBytes[grayBytes.length - 1];
            index++;
        }
        return bytes;
    }

    public static BigInteger fromBytes(byte[] bytes) {
        // The caller's array is passed to ByteUtils.reverse as it is, not a copy.
        ByteUtils.reverse(bytes);
        // Parsing with radix 16 and no sign gives a non-negative result, even when the top byte
        // has its high bit set.
        return new BigInteger(ByteUtils.toHex(bytes), 16);
    }
}
