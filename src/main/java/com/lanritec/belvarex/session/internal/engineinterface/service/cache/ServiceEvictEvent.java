/*
 * Gives listeners a one-pass view of evicted services: the constructor copies the collection into
 * a list and keeps only an iterator over it.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import com.lanritec.belvarex.exec.external.async.IServiceEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.ServiceEntry;

/**
 * The services removed from the service cache at one time, handed to the heartbeat listeners;
 * reading them consumes the event.
 */
public class ServiceEvictEvent implements IServiceEvent
{
  private static final String VERSION = ModuleVersion.register("$Id: ServiceEvictEvent.java $");

  private final Iterator<ServiceEntry> mServices;

  public ServiceEvictEvent(Collection<ServiceEntry> aServices)
  {
    // The copy keeps later changes to the caller's collection out of the event. The iterator
    // cannot be reset, so only the first reader sees the services.
    mServices = new ArrayList<ServiceEntry>(aServices).iterator();
  }

  public boolean hasNext()
  {
    return mServices.hasNext();
  }

  /**
   * Throws NoSuchElementException once every service has been read.
   */
  public Service next()
  {
    return mServices.next();
  }
}
