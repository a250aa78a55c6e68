/*
 * Declares one factory method that builds a SystemRuntimeContext from a PublicAPI and may throw
 * DatabaseException.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface SystemRuntimeContextProvider {

  SystemRuntimeContext provide(PublicAPI tools) throws DatabaseException;

}
