package com.lanritec.belvarex.pub.runtime;

/**
 * The state of a structured parse over a byte stream or a character stream. A parse activity
 * finds it on its step page under "pyParseState" and reads the input column by column; each
 * parse call advances the position in the stream and returns the value it read, or null at the
 * end of the stream. Obtained through {@link PublicAPI#getParseState(java.io.InputStream)} or
 * {@link PublicAPI#getParseState(java.io.Reader)}.
 */
public interface ParseState
{
  /**
   * Parses a fixed size binary column of the given number of bytes from the current position and
   * returns it as a long integer value in text form.
   *
   * @param columnWidth the number of bytes in the column
   * @param littleEndian true for little endian encoding, false for big endian (network order)
   * @return the parsed value, or null at the end of the stream
   */
  public String parseFixedBinary(int columnWidth, boolean littleEndian);

  /**
   * Parses a packed decimal value from the current position.
   *
   * @param totalDigits the total number of digits in the number
   * @param decimalPlaces the number of digits after the decimal point
   * @return the parsed value, or null at the end of the stream
   */
  public String parsePackedDecimal(int totalDigits, int decimalPlaces);

  /**
   * Skips skipSize bytes, then parses columnWidth bytes as text.
   *
   * @param skipSize the number of bytes to skip first
   * @param columnWidth the number of bytes to parse
   * @return the parsed value, or null at the end of the stream
   */
  public String parseBytesText(long skipSize, int columnWidth);

  /**
   * Skips skipSize characters, then parses columnWidth characters as text.
   *
   * @param skipSize the number of characters to skip first
   * @param columnWidth the number of characters to parse
   * @return the parsed value, or null at the end of the stream
   */
  public String parseCharsText(long skipSize, int columnWidth);
}
