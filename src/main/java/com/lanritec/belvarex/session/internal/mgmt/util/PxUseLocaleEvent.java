package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;

/**
 * Class to set UseLocale snapshot value for thread
 */
public class PxUseLocaleEvent implements IThreadEventProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id: PxUseLocaleEvent.java 80878 2014-02-07 09:50:03Z AuthorC $");
  private static final long serialVersionUID = 1L;

  private String mLocale;

  /**
   * Creates an event that sets the given locale on the thread's security snapshot
   */
  public PxUseLocaleEvent ( String aLocale )
  {
    mLocale = aLocale;
  }

  /**
   * Sets the locale on the thread page's security snapshot.
   *
   * @param aThread
   */
  @Override
  public void processEvent (PRThread aThread)
  {
    // A null thread or a thread with no thread page is ignored silently.
    if ( null != aThread )
    {
      ClipboardPage pxThreadPage = aThread.getThreadPage();
      if ( pxThreadPage != null )
        pxThreadPage.putString(".pxSecuritySnapshot.pxUseLocale", mLocale);
    }
  }

  /**
   * @return An value representing when to execute this thread processor.
   */
  @Override
  public EventExec getEventExec ()
  {
    // The event runs at thread startup.
    return EventExec.Startup;
  }
}
