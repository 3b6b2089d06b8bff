/*
 * Encodes bytes to standard Base64 (A-Z, a-z, 0-9, +, /) with '=' padding, optionally inserting
 * CRLF after every 76 output characters. The static block fills the alphabet tables once.
 * encodeChunked sizes the output first, encodes whole 3-byte groups in a loop, then handles a 1-
 * or 2-byte tail.
 */
package com.galtenor.kxqp.crypto;

public class Base64Encoder {
  /**
   * decodeTable maps an ASCII code to its 6-bit value and holds -1 for bytes outside the alphabet;
   * encodeTable maps 0..63 to the alphabet.
   */
  private static byte[] decodeTable = new byte[0xff],
      encodeTable = new byte[0x40];

  final static byte[] lineSeparator = "\r\n".getBytes();
  
  static {
    int i;
    int j;
    for (i = 0; i < decodeTable.length; i++) {
      decodeTable[i] = -1;
    }
    for (i = 'Z'; i >= 'A'; i--) {
      decodeTable[i] = (byte) (i - 'A');
    }
    for (i = 'z'; i >= 'a'; i--) {
      decodeTable[i] = (byte) (i - 'a' + 26);
    }
    for (i = '9'; i >= '0'; i--) {
      decodeTable[i] = (byte) (i - '0' + 52);
    }
    decodeTable['+'] = 62;
    decodeTable['/'] = 63;
    for (i = 0; i <= 25; i++)
      encodeTable[i] = (byte) ('A' + i);
    for (i = 26, j = 0; i <= 51; i++, j++)
      encodeTable[i] = (byte) ('a' + j);
    for (i = 52, j = 0; i <= 61; i++, j++)
      encodeTable[i] = (byte) ('0' + j);
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }

  /**
   * Unchunked output has 4 * ceil(n / 3) characters, so 16 input bytes give 24.
   */
  public static byte[] encode(byte[] in) {
    return encodeChunked(in, false);
  }
  public static byte[] encodeChunked(byte[] in, boolean lineSeparator) {
    // fragments is the number of leftover bits: 0, 8 or 16. For 5 bytes there are 40 bits, so max3
    // = 1 + 1 = 2 and max4 = 8.
    int bits = in.length * 8;
    int fragments = bits % 24;

    int max3 = bits / 24; 
    if (fragments != 0) {
      max3++;
    }

    int max4 = max3 * 4; 
    int newlines = 0;
    if (lineSeparator) {
      int length = Base64Encoder.lineSeparator.length;

      // One separator is reserved per started 76-character line; 100 characters give ceil(100 /
      // 76) = 2 separators and 104 bytes.
      newlines = length == 0 ? 0 : (int) Math.ceil(max4 / 76f);
      max4 += length * newlines;
    }
    byte[] out = new byte[max4];

    int inpos = 0;
    int outpos = 0;
    int chunks = 0;
    int separators = 0;
    int lastsep = 76;

    // only complete 3-byte groups here; a trailing fragment is handled below
    while (chunks < bits / 24) {
      int inpos3 = inpos + chunks * 3;
      
      byte a = in[inpos3];
      byte b = in[inpos3 + 1];
      byte c = in[inpos3 + 2];
      
      byte b1 = (byte) (b & 0xf);
      byte a1 = (byte) (a & 3);
      // Java's >> copies the sign bit, so for a negative byte the XOR clears those copied bits and
      // leaves 0..63. For (byte) 0xFF, a >> 2 is -1, and -1 ^ 0xC0 cast to byte is 0x3F = 63.
      byte high = (a & -0x80) == 0 ? (byte) (a >> 2)
          : (byte) ((a >> 2) ^ 0xc0);
      byte hb = (b & -0x80) == 0 ? (byte) (b >> 4) 
          : (byte) ((b >> 4) ^ 0xf0);
      byte hc = (c & -0x80) == 0 ? (byte) (c >> 6) 
          : (byte) ((c >> 6) ^ 0xfc);
      
      out[outpos] = encodeTable[high];
      out[outpos + 1] = encodeTable[a1 << 4 | hb];
      out[outpos + 2] = encodeTable[b1 << 2 | hc];
      out[outpos + 3] = encodeTable[c & 0x3f];
      
      outpos += 4;

      // lastsep is the output position of the next separator; after inserting one it moves ahead
      // by 76 plus the separator length, to skip both the next line and this separator.
      if (lineSeparator && outpos == lastsep) {
        System.arraycopy(Base64Encoder.lineSeparator, 0, out, outpos, Base64Encoder.lineSeparator.length);
        
        outpos += Base64Encoder.lineSeparator.length;
        lastsep += 76 + Base64Encoder.lineSeparator.length;
        separators++;
        chunks++;
      }
      else {
        chunks++;
      }
    }
    
    // After the loop, chunks equals the number of full groups, so inpos3 points at the first
    // leftover byte.
    int inpos3 = inpos + chunks * 3;
    // One leftover byte gives two characters and "==", and two give three characters and one "=";
    // the single byte 0x4D encodes as "TQ==".
    if (fragments == 8) {
      byte a = in[inpos3];
      byte a1 = (byte) (a & 3);
      byte high = (a & -0x80) == 0 ? (byte) (a >> 2)
          : (byte) ((a >> 2) ^ 0xc0);
      
      out[outpos] = encodeTable[high];
      out[outpos + 1] = encodeTable[a1 << 4];
      out[outpos + 2] = (byte) '=';
      out[outpos + 3] = (byte) '=';
    }
    else if (fragments == 16) {
      byte a = in[inpos3];
      byte b = in[inpos3 + 1];
      
      byte b1 = (byte) (b & 0xf);
      byte a1 = (byte) (a & 3);
      byte high = (a & -0x80) == 0 ? (byte) (a >> 2)
          : (byte) ((a >> 2) ^ 0xc0);
      byte hb = (b & -0x80) == 0 ? (byte) (b >> 4) 
          : (byte) ((b >> 4) ^ 0xf0);
      
      
      out[outpos] = encodeTable[high];
      out[outpos + 1] = encodeTable[a1 << 4 | hb];
      out[outpos + 2] = encodeTable[b1 << 2];
      out[outpos + 3] = (byte) '=';
    }

    // When the loop placed fewer separators than were reserved, the last one is written into the
    // final bytes. For 100 characters, the loop inserts one at 76 and this adds the second at the
    // end.
    if (lineSeparator && separators < newlines) {
      System.arraycopy(Base64Encoder.lineSeparator, 0, out, out.length
          - Base64Encoder.lineSeparator.length, Base64Encoder.lineSeparator.length);
    }
    return out;
  }
}
