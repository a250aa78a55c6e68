package com.lanritec.belvarex.data.ddl;

/**
 * Exception used to wrap exceptions that occur during transformation of the PRDDL
 * into different renditions.  Most of these will indicate DDL-local issues.
 */
public class XmlException extends RuntimeException
{
	/**
	 * CVS version string
	 */
	private static final String VERSION = "$Id: XmlException.java 205771 2016-07-28 12:38:56Z jdoe $";

	static final long serialVersionUID = 160507011920000L;
  /**
   * Constructor.  The cause should not be null--if you have nothing better do with it, wrap it in a java.lang.Exception.
   * @param aCause   the Throwable that is the cause of your exception
   */
  public XmlException(Throwable aCause)
  {
    // Passing a null cause yields an exception with no message and no cause, leaving nothing to
    // diagnose.
    super(aCause);
  }
}
