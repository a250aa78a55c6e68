/*
 * Supplies the System-Runtime-Context record whose pyID is "Default", read through the tools'
 * database. When no such record is found, it returns a new context with that id, and nothing is
 * written. A DatabaseException from the read propagates to the caller.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Optional;

public class ReadOrCreateDefaultSystemRuntimeContextProvider implements SystemRuntimeContextProvider
{

   private static final String VERSION = ModuleVersion.register("$Id:$");

   @VisibleForTesting
   static final String DEFAULT_ID = "Default";

   @Override
   public SystemRuntimeContext provide(PublicAPI tools) throws DatabaseException
   {
      // orElseGet builds the fallback only when the read comes back empty.
      return read(tools).orElseGet(() -> new SystemRuntimeContext(DEFAULT_ID));
   }

   private Optional<SystemRuntimeContext> read(PublicAPI tools) throws DatabaseException
   {
      StringMap keys = new HashStringMap();

      keys.put("pxObjClass", "System-Runtime-Context");
      keys.put("pyID", DEFAULT_ID);

      ClipboardPage systemRuntimeContextPage = tools.getDatabase().open(keys, false, false, false, null);
      // A null page maps to an empty Optional, which triggers the fallback in provide.
      return Optional.ofNullable(systemRuntimeContextPage)
                     .map(SystemRuntimeContext::new);
   }


}
