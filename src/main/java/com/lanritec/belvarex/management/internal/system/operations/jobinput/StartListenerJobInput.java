package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Input class for the passing data to start a listener
 *
 */
public class StartListenerJobInput
extends ListenerJobInput
{
  /**
   * The class comment and the field comments only restate names. The listener class and the
   * listener Java class are separate values.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final long serialVersionUID = 1L;

  // listener class
  private String mListenerClass;
  // listener name
  private String mListenerName;
  // server name
  private String mServerName;

  /**
   * This is kept apart from mListenerClass, and toString prints it inside the parentheses.
   */
  private String mListenerJavaClass;

  /**
   * Constructor
   *
   * @param aListenerClass
   *            listener class
   * @param aListenerName
   *            listener name
   * @param aServerName
   *            server name
   * @param aListenerJavaClass
   *            listener Java class
   */
  public StartListenerJobInput(
    String aListenerClass,
    String aListenerName,
    String aServerName,
    String aListenerJavaClass)
  {
    mListenerClass = aListenerClass;
    mListenerName = aListenerName;
    mServerName = aServerName;
    mListenerJavaClass = aListenerJavaClass;
  }

  /**
   * @return listener class to start
   */
  public String getListenerClass()
  {
    return mListenerClass;
  }

  /**
   * @return listener name to start
   */
  public String getListenerName()
  {
    return mListenerName;
  }

  /**
   * @return server name
   */
  public String getServerName()
  {
    return mServerName;
  }

  public String getListenerJavaClass()
  {
    return mListenerJavaClass;
  }
  /**
   * @return token to identify this object
   */
  @Override
  public String toString()
  {
    // With class "A", name "B", server "C" and Java class "D", this yields "A:B.C(D)". Null fields
    // appear as the text "null".
    return
      mListenerClass + ":" +
        mListenerName + "." +
        mServerName + "(" +
        mListenerJavaClass + ")";
  }

}
