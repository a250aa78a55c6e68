/*
 * Thread event of kind Startup that removes one declarative page, by name, from the thread it is
 * processed against. Because equals and hashCode use only that name, a set of pending events holds
 * at most one flush per page.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;

/**
 * Flushes a declarative page from a thread when the thread next starts, so that each thread of
 * the requestor loads the page again instead of keeping its own copy.
 */
public class FlushDeclarativePageEvent implements IThreadEventProcessor
{
  private static final long serialVersionUID = 1L;

  /** The name of the page, kept rather than the page so that the event passivates with the requestor */
  private final String mPageName;

  public FlushDeclarativePageEvent(ClipboardPage aPage)
  {
    // Only the name is read, so a later rename of the page does not change which page is flushed.
    mPageName = aPage.getName();
  }

  @Override
  public void processEvent(PRThread aThread)
  {
    // A null thread is ignored rather than failing.
    if (aThread != null)
    {
      ((IPRThread) aThread).removeDeclarativePage(mPageName);
    }
  }

  @Override
  public EventExec getEventExec()
  {
    return EventExec.Startup;
  }

  /** Two flushes of the same page are one event of a thread */
  @Override
  public boolean equals(Object aOther)
  {
    return aOther instanceof FlushDeclarativePageEvent && mPageName.equals(((FlushDeclarativePageEvent) aOther).mPageName);
  }

  @Override
  public int hashCode()
  {
    return mPageName.hashCode();
  }
}
