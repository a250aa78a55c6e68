/*
 * Ties one requestor to lookups of its data page definitions. Each lookup asks the engine's
 * declarative page definition cache for the named definition as that requestor resolves it, on the
 * thread current at the call.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * Finds the data page definitions of one requestor, for the containers that hold that
 * requestor's read-only data pages outside its threads (the caching container of a session).
 */
public class DataPageDefinitionProvider
{
  private static final String VERSION = ModuleVersion.register("$Id: DataPageDefinitionProvider.java $");

  /**
   * Fixed at construction, while the thread is taken fresh at each call, so results follow the
   * calling thread's context.
   */
  private final IPRRequestor mRequestor;

  public DataPageDefinitionProvider(IPRRequestor aRequestor)
  {
    mRequestor = aRequestor;
  }

  /**
   * The definition of the data page of that name as the requestor's rules resolve it, looked up
   * on the thread now running; null when there is none.
   */
  public DeclarativePageDefinition getDataPageDefinition(String aDataPageName)
  {
    PRThread thread = ThreadContainer.get();
    // Whatever thread ThreadContainer holds for the caller is passed through unchecked, together
    // with the stored requestor and the name.
    return PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(thread, mRequestor, aDataPageName);
  }
}
