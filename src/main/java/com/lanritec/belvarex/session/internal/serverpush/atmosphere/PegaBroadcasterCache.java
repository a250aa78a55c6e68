/*
 * Extends the Atmosphere UUID broadcaster cache only to add debug logging. Both overrides call the
 * superclass first and return its result unchanged, logging only when debug is enabled. Storage,
 * expiry and pruning all remain with the superclass.
 */
package com.lanritec.belvarex.session.internal.serverpush.atmosphere;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

import org.atmosphere.cache.BroadcastMessage;
import org.atmosphere.cache.CacheMessage;
import org.atmosphere.cache.UUIDBroadcasterCache;

/**
 * The message cache of the push server (server-push/message-cache/*): messages broadcast while a
 * client is between connections are kept per client UUID and handed over when it reconnects,
 * for the idle time and prune interval the push settings give the UUID cache. It reports each
 * message kept and each set handed over in this product's log.
 */
public class PegaBroadcasterCache extends UUIDBroadcasterCache
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(PegaBroadcasterCache.class);

  @Override
  public CacheMessage addToCache(String aBroadcasterId, String aUuid, BroadcastMessage aMessage)
  {
    // A null result from the superclass means the message was not kept, which the log reports as
    // "not cached".
    CacheMessage cached = super.addToCache(aBroadcasterId, aUuid, aMessage);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Push message " + (cached == null ? "not cached" : "cached") + " for client " + aUuid + " of broadcaster " + aBroadcasterId);
    }
    return cached;
  }

  @Override
  public List<Object> retrieveFromCache(String aBroadcasterId, String aUuid)
  {
    List<Object> messages = super.retrieveFromCache(aBroadcasterId, aUuid);
    // Empty hand-overs are not logged, so reconnects that find nothing cached leave no debug line.
    if (oLog.isDebugEnabled() && !messages.isEmpty())
    {
      oLog.debug(messages.size() + " cached push messages handed to client " + aUuid + " of broadcaster " + aBroadcasterId);
    }
    return messages;
  }
}
