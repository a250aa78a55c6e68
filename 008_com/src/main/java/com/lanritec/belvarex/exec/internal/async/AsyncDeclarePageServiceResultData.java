/*
 * Holds the declarative page instance from an asynchronous declare page service run. The instance
 * is given to the constructor and read back through getDPI. No other member assigns it.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.exec.external.async.AsyncServiceResultData;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

public class AsyncDeclarePageServiceResultData extends AsyncServiceResultData
{
  public AsyncDeclarePageServiceResultData(DeclarativePageInstance aDpi)
  {
    mDPI = aDpi;
  }

  private static final String VERSION = ModuleVersion.register("$Id: AsyncDeclarePageServiceResultData.java 127813 2015-03-12 05:34:35Z PatMorgan $");

  /**
   * The declarative page instance 
   */
  private DeclarativePageInstance mDPI;
  
  public DeclarativePageInstance getDPI()
  {
    return mDPI;
  }
}
