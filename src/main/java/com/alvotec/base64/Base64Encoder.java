/*
 * Encodes bytes as standard Base64 text with '=' padding, using a 64-character table built once in
 * the static block. encodeString encodes a string's platform-default bytes, encode covers a whole
 * array, and encodeLength does the work on the first iLen bytes.
 */
package com.alvotec.base64;

public class Base64Encoder {
    private static char[] alphabet;
    private static byte[] decodeTable;
    
    static {
        char[] freshAlphabet = new char[64];
        
        int j = 0;
        for (char c = 'A'; c <= 'Z'; c++)
            freshAlphabet[j++] = c;

        for (char c = 'a'; c <= 'z'; c++)
            freshAlphabet[j++] = c;

        for (char c = '0'; c <= '9'; c++)
            freshAlphabet[j++] = c;

        freshAlphabet[j++] = '+';
        freshAlphabet[j++] = '/';
        alphabet = freshAlphabet;
        // Maps ASCII codes below 128 back to their 6-bit value; characters outside the alphabet
        // map to -1.
        decodeTable = new byte[128];
        for (int i = 0; i < decodeTable.length; i++)
            decodeTable[i] = -1;

        for (int i = 0; i < 64; i++)
            decodeTable[alphabet[i]] = (byte) i;

    }
    
    public static String encodeString(String s) {
        return new String(encode(s.getBytes()));
    }

    public static char[] encode(byte[] in) {
        return encodeLength(in, in.length);
    }

    public static char[] encodeLength(byte[] in, int iLen) {
        // oDataLen counts the characters that carry data, and oLen rounds up to whole 4-character
        // groups. iLen 1 gives 2 and 4 (two '='), iLen 2 gives 3 and 4, and iLen 3 gives 4 and 4.
        int oDataLen = (iLen * 4 + 2) / 3;
        int oLen = ((iLen + 2) / 3) * 4;
        char out[] = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Bytes past iLen read as 0, and the padding checks below replace the characters built
            // from them.
            int i1 = ip >= iLen ? 0 : in[ip++] & 0xff;
            int i2 = ip >= iLen ? 0 : in[ip++] & 0xff;
            int o0 = i0 >>> 2;
            int o1 = (i0 & 3) << 4 | i1 >>> 4;
            int o2 = (i1 & 0xf) << 2 | i2 >>> 6;
            int o3 = i2 & 0x3f;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            // Positions past the encoded data are padded with '='
            out[op] = op >= oDataLen ? 61 : alphabet[o2];
            op++;
            out[op] = op >= oDataLen ? 61 : alphabet[o3];
            op++;
        }
        return out;
    }
}
