/*
 * Sets the primary page's query timeout interval before a report runs. A non-empty
 * .pyQueryTimeoutValue on the primary page is used as is. Otherwise the default from the
 * requestor's report settings is copied. Primary page and thread come from the Context given to
 * the factory.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class TimeoutResolver extends Resolver
{
  private static final String VERSION = ModuleVersion.register("$Id: TimeoutResolver.java 163643 2015-11-17 08:20:01Z devuser $");
  private ClipboardPage primaryPage;
  private PRThread thread;

  private TimeoutResolver(Context context)
  {
    this.primaryPage = context.getPrimaryPage();
    this.thread = context.getThread();
  }
  public static TimeoutResolver getInstance(Context context)
  {
    return new TimeoutResolver(context);
  }
  
  /**
   * Any message on the step page aborts with SkipProcessingException, so true is the only value
   * returned.
   */
  protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage)
    throws SkipProcessingException
  {
    if (stepPage.hasMessages())
    {
      throw new SkipProcessingException("TimeoutResolver");
    }
    return true;
  }
  
  protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    String queryTimeoutValue = this.primaryPage.getString(".pyQueryTimeoutValue");
    // An empty string means no explicit value, so the requestor default is used.
    if (!queryTimeoutValue.equals("")) {
      this.primaryPage.putString("pyQueryTimeoutInterval", queryTimeoutValue);
    } else {
      this.primaryPage.putString("pyQueryTimeoutInterval", this.thread.getPublicAPI().findPage("pxRequestor").getString(".pyReportSettings.pyQueryTimeOutInterval"));
    }
  }
}
