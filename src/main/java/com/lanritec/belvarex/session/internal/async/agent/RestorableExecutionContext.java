/*
 * Snapshots a thread's tenant and access-group context at creation and puts it back when closed,
 * so the body of a try-with-resources block can switch either one. The tenant name is saved from
 * three places: the requestor, the requestor page's pzTenantName property, and the log context's
 * tenantid entry. Closing restores all three first, then resets the thread's authorization to the
 * saved access group.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.Authorization;

class RestorableExecutionContext implements AutoCloseable
{
  @SuppressWarnings("nls")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String PZ_TENANT_NAME = "pzTenantName";
  private static final String TENANT_ID = "tenantid";

  private final IPRThread aThread;
  private final IPRRequestor requestor;
  private final LogHelper oLog;
  /**
   * Read once in the constructor; each of its three values may be null, and close restores that
   * absence.
   */
  private final TenantState savedTenantState;
  /**
   * The current access group, or the default group when the current one is blank.
   */
  private final String savedAccessGroup;

  static RestorableExecutionContext create(IPRThread aThread, LogHelper oLog)
  {
    return new RestorableExecutionContext(aThread, aThread.getRequestor(), oLog);
  }

  private RestorableExecutionContext(IPRThread aThread, IPRRequestor requestor, LogHelper oLog)
  {
    this.aThread = aThread;
    this.requestor = requestor;
    this.oLog = oLog;
    // Both snapshots read the fields assigned above, so these two lines must stay after those
    // assignments.
    this.savedTenantState = getTenantState();
    this.savedAccessGroup = getAuthorizationState();
  }

  private TenantState getTenantState()
  {
    return new TenantState(requestor.getTenantName(), requestor.getRequestorPage().getString(PZ_TENANT_NAME), LogContext
        .get(TENANT_ID));
  }

  private String getAuthorizationState()
  {
    Authorization auth = (Authorization)aThread.getAuthorization();
    return StringUtils.isBlank(auth.getCurrentAccessGroup()) ? auth.getDefaultAccessGroup() : auth
        .getCurrentAccessGroup();
  }

  @Override
  public void close()
  {
    // Tenant state is restored before authorization. An exception in either step is logged, not
    // thrown, and one from the tenant step skips the authorization step.
    try
    {
      restoreTenantContext();
      restoreAuthorizationContext();
    }
    catch(Exception ex)
    {
      oLog.error(ex, "Error while restoring execution context");
    }
  }

  private void restoreTenantContext()
  {
    requestor.setTenantName(savedTenantState.tenantNameInRequestor);
    // A null snapshot clears the property instead of storing null, so a property that was absent
    // at creation is absent again after close.
    if(savedTenantState.tenantNameInRequestorPage == null)
    {
      requestor.getRequestorPage().clearValue(PZ_TENANT_NAME);
    }
    else
    {
      requestor.getRequestorPage().putString(PZ_TENANT_NAME, savedTenantState.tenantNameInRequestorPage);
    }
    // In the same way, a missing tenantid entry is removed rather than left holding the tenant set
    // in between.
    if(savedTenantState.tenantNameInLogContext == null)
    {
      LogContext.remove(TENANT_ID);
    }
    else
    {
      LogContext.put(TENANT_ID, savedTenantState.tenantNameInLogContext);
    }
  }

  private void restoreAuthorizationContext() throws BadRulesetException, InvalidConfigurationException
  {
    Authorization authorization = (Authorization)aThread.getAuthorization();
    authorization.resetForAgent(null, savedAccessGroup);
  }

  /**
   * Immutable holder for the three tenant values read at creation.
   */
  private static class TenantState
  {
    private final String tenantNameInRequestor;
    private final String tenantNameInRequestorPage;
    private final String tenantNameInLogContext;

    private TenantState(String tenantNameInRequestor, String tenantNameInRequestorPage, String tenantNameInLogContext)
    {
      this.tenantNameInRequestor = tenantNameInRequestor;
      this.tenantNameInRequestorPage = tenantNameInRequestorPage;
      this.tenantNameInLogContext = tenantNameInLogContext;
    }
  }

}
