package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Way of describing how we terminate a given record being parsed by
 * the delimited parser.
 */

public class ParseTerminate
{
  /***************************************
   *           CLASS ATTRIBUTES          *
   ***************************************/

  private static final String VERSION = ModuleVersion.register("$Id: ParseTerminate.java 440 2009-08-14 16:16:39Z cwriter $");

  /**
   * End of stream: the record runs until the reader returns -1.
   */
  public static final int TERM_TYPE_EOS = 0;
  public static final int TERM_TYPE_LENGTH = 1;
  public static final int TERM_TYPE_DELIM = 2;
  /**
   * Accepted here, but the parser has no branch for it, so it behaves like end of stream.
   */
  public static final int TERM_TYPE_LENGTH_PREFIX = 3;

  /***************************************
   *             ATTRIBUTES              *
   ***************************************/

  /** Type of termination to use */
  private int type = TERM_TYPE_EOS;
  /** Data length if it is applicable */
  private int length = -1;
  /** Data delimiter is it is applicable */
  private String delimiter = null;

  /***************************************
   *            CONSTRUCTORS             *
   ***************************************/

  /**
   * Constructor
   */
  public ParseTerminate()
  {
    type = TERM_TYPE_EOS;
  }

  /**
   * Constructor
   *
   * @param type Type of termination
   * @param qualifier Qualifier for termination type, see programming notes
   *
   * @exception PRException if configuration is invalid
   *
   * NOTE : If type is length this should be an Integer, if its
   *        delimiter it should be a String, else it is ignored.
   */
  public ParseTerminate(int type, Object qualifier)
      throws PRException
  {
    this.type = type;
    switch (type) {
    case TERM_TYPE_EOS:
    case TERM_TYPE_LENGTH_PREFIX:
      break;
    case TERM_TYPE_LENGTH:
      // Throws ClassCastException if the qualifier is not an Integer, and NullPointerException if
      // it is null.
      length = ((Integer)qualifier).intValue();
      break;
    case TERM_TYPE_DELIM:
      // The delimiter is packed first, so escape notation becomes the real characters before the
      // length check.
      delimiter = StringUtils.packString((String)qualifier);
      // An empty delimiter would break the parser's charAt(0) check.
      if (delimiter.length() <= 0)
          throw new PRException("Invalid delimiter, must have length greater than zero.");
      break;
    default:
      throw new PRException("Terminate type not supported.");
    }
  }

  /***************************************
   *             METHODS                 *
   ***************************************/

  /**
   * Has it end of stream termination.
   */
  public boolean isTypeEos()
  {
    return type == TERM_TYPE_EOS;
  }

  /**
   * Has length termination.
   */
  public boolean isTypeLength()
  {
    return type == TERM_TYPE_LENGTH;
  }

  /**
   * Has delimiter termination.
   */
  public boolean isTypeDelim()
  {
    return type == TERM_TYPE_DELIM;
  }

  /**
   * Has Length Prefix termination.
   */
  public boolean isTypeLengthPrefix()
  {
    return type == TERM_TYPE_LENGTH_PREFIX;
  }

  /**
   * Get the type of termination
   */
  public int getType()
  {
    return type;
  }

  /**
   * Length Accessor (see programming notes).
   */
  public int getLength()
  {
    // -1 unless the type is length.
    return length;
  }

  /**
   * Delimiter Accessor (see programming notes).
   */
  public String getDelimiter()
  {
    return delimiter;
  }
}
