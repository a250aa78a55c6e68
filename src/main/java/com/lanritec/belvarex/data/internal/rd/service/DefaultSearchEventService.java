/*
 * Keeps a thread-safe list of search event observers and passes each event to all of them in
 * subscription order.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.SearchEvent;
import com.lanritec.belvarex.data.external.service.SearchEventObserver;
import com.lanritec.belvarex.data.external.service.SearchEventService;
import com.lanritec.belvarex.priv.LogHelper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events of the search (report queries run on the search index) to the observers that
 * subscribed, such as the index health check. Each observer is subscribed once; one that fails
 * is logged and does not keep the others from the event.
 */
class DefaultSearchEventService implements SearchEventService
{
  private static final LogHelper oLog = new LogHelper(DefaultSearchEventService.class);

  /**
   * Copy-on-write lets notify walk a snapshot while subscribe and unsubscribe run on other
   * threads; an observer added during notify misses that event.
   */
  private final CopyOnWriteArrayList<SearchEventObserver> mObservers = new CopyOnWriteArrayList<SearchEventObserver>();

  @Override
  public boolean subscribe(SearchEventObserver aObserver)
  {
    // Null is refused, and an observer already present by equals is not added twice.
    return aObserver != null && mObservers.addIfAbsent(aObserver);
  }

  @Override
  public boolean unsubscribe(SearchEventObserver aObserver)
  {
    return mObservers.remove(aObserver);
  }

  @Override
  public void notify(SearchEvent aEvent)
  {
    for (SearchEventObserver observer : mObservers)
    {
      try
      {
        // Only RuntimeException is caught; an Error from an observer ends the loop.
        observer.onEvent(aEvent);
      }
      catch (RuntimeException e)
      {
        oLog.error("Search event observer " + observer + " failed on " + aEvent, e);
      }
    }
  }
}
