package netapp.daemons.sntp;

import java.io.PrintStream;

/**
 * DumpBytes
 * <ul><li>
 * Dumps bytes to an output stream - or system.out. Mostly useful for
 * debugging.
 * </ul><br>
 */
public class DumpBytes {

  // Members
  // -------

  /** Length of a line */
  public static final int LINE_LENGTH = 16;

  /** Length of an integer - to print hex value in address field */
  public static final int INT_LENGTH = 8;

  /** Length of a byte value in a line - to print hex value */
  public static final int BYTE_LENGTH = 2;


  // Methods
  // -------

  /**
   * Print bytes to a print stream
   * @param str Print stream
   * @param b Byte array with messages bytes
   * @param offset Offset within byte array to start
   * @param length Number of bytes to dump
   * @param startAddress Address for the offset
   */
  public static void dump(PrintStream str, byte[] b, int offset, int length,
   int startAddress) {

    // Verify length
    if ( (offset + length) > b.length) {
      // If offset plus length runs past the array, the problem is printed to the same stream
      // instead of thrown, and nothing is dumped.
      String msg = "Illegal length: " + b.length + ", " + offset
       + ", " + length;
      str.println(msg);
      return;
    }

    // Print header
    String msg = "Dumping " + length + "/" + b.length + " bytes, offset "
     + offset;
    str.println(msg);

    // Iterate over bytes
    int byteCount = 0;
    // Each pass prints one line of up to LINE_LENGTH bytes: address, hex column, then characters.
    // A length of 0 prints only the header.
    for (byteCount=0; byteCount < length; byteCount += LINE_LENGTH) {

      // Get bytes in one line
      int lineCount = 0;
      // The last line may be short. For example, a length of 20 gives one line of 16 bytes and one
      // of 4.
      int curLength = LINE_LENGTH;
      if ( (length - byteCount) < LINE_LENGTH) {
        curLength = length - byteCount;
      }

      // Print current address
      String str_addr = fillHexValue(startAddress + byteCount, INT_LENGTH);
      str.print(str_addr + "  ");

      // Print hex values for bytes in one line
      for (lineCount = 0; lineCount < curLength; ) {
        String str_byte =
         fillHexValue(b[byteCount + lineCount + offset],
         BYTE_LENGTH);
        str.print(str_byte + " ");
        ++lineCount;
        // An extra space after every fourth byte splits the hex column into groups of four.
        if (lineCount != 0 && (lineCount % 4) == 0) {
          str.print(" ");
        }
      }

      // Pad spaces for fancy formatting of unfilled lines
      for ( ; lineCount < LINE_LENGTH; ) {
        // Missing bytes are padded with three spaces each, plus one more at every fourth position,
        // so the character column lines up on a short last line.
        ++lineCount;
        if (lineCount != 0 && (lineCount % 4) == 0) {
          str.print("    ");
        } else {
          str.print("   ");
        }
      }

      // Print characters in one line
      for (lineCount = 0; lineCount < curLength; ++lineCount) {
        // Bytes are signed, so values of 0x80 and above are negative and fail the first test. Only
        // 0x20 to 0x7F print as characters; everything else prints as a dot.
        if (b[byteCount + lineCount + offset] >= 0x20
         && b[byteCount + lineCount + offset] <= 0x7F) {
          str.print(((char) b[byteCount + lineCount + offset]));
        } else {
          str.print(".");
        }
      }
      str.println();
    }

  }

  /**
   * Print bytes to a System.out
   * @param b Byte array with messages bytes
   * @param offset Offset within byte array to start
   * @param length Number of bytes to dump
   * @param startAddress Address for the offset
   */
  public static void dump(byte[] b, int offset, int length, int startAddress) {
    dump(System.out, b, offset, length, startAddress);
  }

  /** Hex format an int on maxDigits characters */
  public static String fillHexValue(int value, int maxDigits) {

    // Digits are filled from the right, lowest nibble first, and anything beyond maxDigits is
    // dropped. For example, 0x1234 on 2 digits gives "34". A byte of -1 widens to 0xFFFFFFFF but
    // prints as "FF".
    char[] byteRep = new char[maxDigits];

    char temp = 0;
    for (int i=0, j=byteRep.length - 1; i < byteRep.length; ++i, --j) {
      temp = (char) (value & 0xF);
      if (temp >= 10) {
        byteRep[j] = (char) ((temp - 10) + 'A');
      } else {
        byteRep[j] = (char) (temp + '0');
      }
      value >>= 4;
    }

    return new String(byteRep);
  }

  /** Hex format a long on maxDigits characters */
  public static String fillHexValue(long value, int maxDigits) {

    // Same as the int version. With INT_LENGTH the address keeps only its low 32 bits.
    char[] byteRep = new char[maxDigits];

    long temp = 0;
    for (int i=0, j=byteRep.length - 1; i < byteRep.length; ++i, --j) {
      temp = value & 0xF;
      if (temp >= 10) {
        byteRep[j] = (char) ((temp - 10) + 'A');
      } else {
        byteRep[j] = (char) (temp + '0');
      }
      value >>= 4;
    }

    return new String(byteRep);
  }

}
