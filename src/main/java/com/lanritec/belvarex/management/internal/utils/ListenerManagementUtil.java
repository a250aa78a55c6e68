/*
 * Static helpers for listener management: a tenant filter, a builder for the list page that holds
 * listener info entries, lookups of a class label and of a listener's description, and the current
 * requestor's tenant. The methods keep no state of their own and read engine or thread services at
 * call time.
 */
package com.lanritec.belvarex.management.internal.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

public class ListenerManagementUtil {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Allowed when the filter is null, empty or blank, when it is "ALL" in any case, or when it
   * equals the listener's tenant exactly; e.g. "all" lets every listener through, while "t1" lets
   * through only listeners of tenant "t1". The blank check runs first, so equals is never called
   * on a null filter.
   */
  public static boolean isListenerProcessingAllowed(final String tenantName, final String listenerTenantName) {
    return StringUtils.isBlank(tenantName) ||
            ("ALL".equalsIgnoreCase(tenantName)) ||
            (tenantName.equals(listenerTenantName));
  }

  public static ClipboardPage createBasePageListOfListenerClass() {
    final ClipboardPage runningListenersPage = ClipboardPageFactory.acquire();
    // These two class entries mark the page as a list whose entries are of the listener info
    // class.
    runningListenersPage.putString("pxObjClass", "Code-Pega-List");
    runningListenersPage.putString("pyObjClass", "Data-SystemOperations-ListenerManagement-ListenerInfo");
    return runningListenersPage;
  }

  public static String getLabelForClass(final String aClassName) {
    EngineClassDefinition.I classDef = null;

    try {
      classDef = PREngineProvider.getData().getClassMap().getDef(aClassName);
    } catch (BadClassDefinitionException e) {
      // A bad class definition is rethrown as PRRuntimeException, with the class name in the
      // message, so callers need no checked exception.
      throw new PRRuntimeException( String.format("Could not get definition for class %s", aClassName), e);
    }

    return classDef.getLabel();
  }

  /**
   * Looks the listener up by id in the integration engine's listener state manager and returns
   * that state's description; the engine must be a PRIntegrationEngineProvider for the cast to
   * pass.
   */
  public static String getPyLabelForListener(final String aListenerId) {
    return ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).
            getListenerStateManager().getListenerState(aListenerId).getDescription();

  }

  public static String getTenantId(final boolean isMTEnv) {
    final PRThread thread = ThreadContainer.get();

    // Only in a multi-tenant environment is the tenant read from the thread's requestor; otherwise
    // null is returned, which isListenerProcessingAllowed treats as no filter.
    if (isMTEnv) {
      return  ((IPRRequestor)thread.getRequestor()).getTenantName();
    }

    return null;
  }
}
