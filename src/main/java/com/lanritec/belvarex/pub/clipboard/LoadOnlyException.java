/*
 * Runtime exception whose detailed constructors pass the fixed string "LoadOnlyPageOrProperty" to
 * PRRuntimeException together with a tab-separated parameter string.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class LoadOnlyException
  extends PRRuntimeException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
  public static final String VERSION
    = ModuleVersion.register("$Id: LoadOnlyException.java 0 2019-10-10 14:59:53Z - $");
  
  static final long serialVersionUID = 1605070119251920000L;

  public LoadOnlyException()
  {
    super("LoadOnlyPageOrProperty");
  }
  
  public LoadOnlyException(String aMessage)
  {
    super(aMessage);
  }
  
  /**
   * Package-private, so only classes in this package can supply both strings directly.
   */
  LoadOnlyException(String aMessage,String aMessageParms)
  {
    super(aMessage,aMessageParms);
  }
  
  public LoadOnlyException(String aProperty,String aClass,String aMethod)
  {
    // Example: ("Amount","Order","save") yields "Amount\tOrder.save".
    super("LoadOnlyPageOrProperty",aProperty + "\t" + aClass + "." + aMethod);
  }
  
  public LoadOnlyException(String aProperty,String aClass,String aMethod,String aDetail)
  {
    // Adds aDetail after a second tab, e.g. "Amount\tOrder.save\tnegative"; a null argument
    // appears as the text "null".
    super("LoadOnlyPageOrProperty",aProperty + "\t" + aClass + "." + aMethod + "\t" + aDetail);
  }
  
}
