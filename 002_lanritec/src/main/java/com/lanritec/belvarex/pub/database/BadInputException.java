package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Exception thrown when input to the Database Software is inconsistent with the data mapping rules.
 */
public class BadInputException extends DatabaseException
{
  
  /**
   *  Internal message Id for the generic bad input message
   */
  private static final String sGenericBadInput = "Database-BadInput";

  /**
   *  Internal message Id for the "can't save a shortcut" message
   */
  private static final String sMsgShortcutPage = "Database-BadInput-Shortcut";

  /**
   *  Internal message Id for the invalid page message
   */
  private static final String sMsgInvalidPage = "Database-BadInput-InvalidPage";

  /**
   *  Internal message Id for the "bad SQL" message
   */
  private static final String sMsgInvalidSQL = "Database-BadInput-InvalidSQL";

  /**
   *  Internal message Id for the inconsistent input message
   */
  public static final String sMsgClassCannotHaveInstances = "Database-BadInput-ClassCannotHaveInstances";

  /**
   * Exception from JDBC, with a valid SQL string
   */
  public BadInputException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }

  /**
   * Protected so that subclasses such as AuthorizationException can supply a description together
   * with a severity.
   */
  protected BadInputException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aStatus, String aDescr, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aStatus, aDescr, aSQL, aSQLInserts);
  }

  public BadInputException(Throwable pException, String pMsg)
  {
    super(pException, pMsg);
  }

  public BadInputException(String pMsg)
  {
    super(pMsg);
  }

  public BadInputException(int pStatus, String pMsg)
  {
    super(pStatus, pMsg);
  }

  /**
   * Create a Bad User SQL exception
   */
  static public BadInputException createBadSQLException(Throwable pCause, String aBadSQL, String aParseError)
  {
    // The bad SQL goes in the SQL slot rather than among the message inserts; only the parse error
    // is inserted.
    return new BadInputException(pCause, sMsgInvalidSQL, new String[]{ aParseError }, 30, "Problem parsing user SQL", aBadSQL, (String[])null);
  }

  /**
   * Returns an Exception telling the user that a shortcut page can't be saved
   */
  public static BadInputException createShortcutException( ClipboardPage aShortcutPage, String aDescr)
  {
    // aShortcutPage must not be null. Its name and its pzInsKey value become the inserts.
    return new BadInputException(null, sMsgShortcutPage, new String[] {aShortcutPage.getName(), aShortcutPage.getString("pzInsKey")}, 30, aDescr, (String)null, (String[])null);
  }

  /**
   * Returns an Exception telling the user that a DB mechanism has been used against a class which is not an instantiable data table
   */
  public static BadInputException createClassCannotHaveInstancesException(String aClassName, String aDescr)
  {
    return new BadInputException(null, sMsgClassCannotHaveInstances, new String[] {aClassName}, 30, aDescr, (String)null, (String[])null);
  }

  /**
   * Returns a generic bad input Exception with the given description
   */
  public static BadInputException createGenericBadInputException(String aDescr)
  {
    // The description serves both as the only message insert and as the description.
    return new BadInputException(null, sGenericBadInput, new String[] {aDescr}, 30, aDescr, (String)null, (String[])null);
  }


  /**
   * Return an exception when the target page is invalid.
   */
  public BadInputException(ClipboardPage aPage, String aDescr)
  {
    // aPage must not be null. All of its messages are joined into the single insert.
    super(null, sMsgInvalidPage, new String[] {aPage.getMessagesAll()}, 30, aDescr, (String)null, (String[])null);
  }

  /**
   * Version comment
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadInputException.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
  
}
