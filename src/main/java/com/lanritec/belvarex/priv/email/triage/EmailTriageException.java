package com.lanritec.belvarex.priv.email.triage;

/**
 * Exception thrown by the email triage module.
 */
public class EmailTriageException extends Exception
{
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: EmailTriageException.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Fixed so serialized instances stay compatible across builds; changing it makes previously
   * serialized exceptions fail to deserialize.
   */
  private static final long serialVersionUID = 7859011858481166877L;

  /**
   * Constructor
   * 
   * @param strMessage Message describing the exception.
   */
  public EmailTriageException(String strMessage)
  {
    super(strMessage);
  }

  /**
   * Constructor
   * 
   * @param strMessage Message describing the exception.
   * @param oNestedException Another exception nested into this one.
   */
  public EmailTriageException(String strMessage, Throwable oNestedException)
  {
    super(strMessage, oNestedException);
  }

  /**
   * Constructor
   * 
   * @param oNestedException Another exception nested into this one.
   */
  public EmailTriageException(Throwable oNestedException)
  {
    // The message defaults to the nested exception's toString(), or null when no cause is given.
    super(oNestedException);
  }
}
