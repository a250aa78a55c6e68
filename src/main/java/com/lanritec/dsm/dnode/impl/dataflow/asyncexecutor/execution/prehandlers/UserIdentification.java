/*
 * Prepares a queue processor execution before it runs, in two steps that beforeExecution always
 * calls in order: first the requestor's authentication is marked as authenticated, then, only in a
 * multi-tenant environment, the requestor is switched to the tenant named by the config. The
 * tenant switch rejects a blank tenant id and looks up tenant information in the session
 * provider's tenant cache. If either check fails, a QueueProcessorException is logged with the
 * processor name and message id and then thrown. Otherwise the tenant name is written to the
 * requestor, to the log context and to the requestor page.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.prehandlers;

import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorConstants;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration.QueueProcessorExecutionConfig;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.executor.PreExecutionHandler;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorException;

@SuppressWarnings("unused")
public class UserIdentification implements PreExecutionHandler<QueueProcessorExecutionConfig> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOGGER = QueueProcessorConstants.getLogger();

  private final PRDataProviderForModules prDataProvider;
  private final PRSessionProviderForModules prSessionProvider;

  public UserIdentification(PRDataProviderForModules prDataProvider,
      PRSessionProviderForModules prSessionProvider) {
    this.prDataProvider = prDataProvider;
    this.prSessionProvider = prSessionProvider;
  }

  @Override
  public void beforeExecution(QueueProcessorExecutionConfig config)
      throws QueueProcessorException {
    setUserAuthenticated(config);
    setTenantContext(config);
  }

  private void setUserAuthenticated(QueueProcessorExecutionConfig config) {
    // The requestor is cast to IPRRequestor, so a requestor of any other type fails here with a
    // ClassCastException.
    final IAuthentication iAuth = ((IPRRequestor) config.getAPI().getRequestor()).getAuthentication();
    // The flag is set only when it is not already set, so running this handler again for an
    // authenticated requestor changes nothing.
    if (!iAuth.isAuthenticated()) {
      iAuth.setUserAuthenticated(true);
    }
  }

  private void setTenantContext(QueueProcessorExecutionConfig config)
      throws QueueProcessorException {
    // In a single-tenant environment the tenant id is never read, so a blank id is accepted there.
    if (prDataProvider.isMultiTenantEnvironment()) {
      switchTenantContext(config);
    }
  }

  private void switchTenantContext(QueueProcessorExecutionConfig config)
      throws QueueProcessorException {

    // The blank check runs before the cache lookup, so a blank id never reaches getInfoFromHash.
    assertNotBlankTenantId(config);

    ITenantInformation tenantInfo = prSessionProvider.getTenantInformationCache()
        .getInfoFromHash(config.getTenantId());

    // A null lookup result is turned into a logged QueueProcessorException here rather than a
    // NullPointerException on the next line.
    assertNotNullTenantInfo(config, tenantInfo);

    ((IPRRequestor) config.getAPI().getRequestor()).setTenantName(tenantInfo.getTenantName());
    // The log context gets the tenant name under the key "tenantid", so later log lines on this
    // thread carry it.
    LogContext.put("tenantid", tenantInfo.getTenantName());
    config.getAPI().getRequestor().getRequestorPage()
        .putString("pzTenantName", tenantInfo.getTenantName());

    LOGGER.debug(
        "[QueueProcessor:%s] [MessageID : %s] Context has been changed to %s",
        config.getProcessorName(), config.getMessageId(), tenantInfo.getTenantName());
  }

  private void assertNotNullTenantInfo(QueueProcessorExecutionConfig config,
      ITenantInformation tenantInfo) throws QueueProcessorException {
    if (tenantInfo == null) {
      String exceptionMsg = String.format(
          "NULL Tenant Information encountered for QueueProcessor : '%s' message '%s'",
          config.getProcessorName(),
          config.getMessageId());
      QueueProcessorException qpException = new QueueProcessorException(exceptionMsg);
      // The same exception instance is logged and then thrown, so the caller receives exactly the
      // logged error.
      logErrorMessage(config, exceptionMsg, qpException);
      throw qpException;
    }
  }

  private void assertNotBlankTenantId(QueueProcessorExecutionConfig config)
      throws QueueProcessorException {
    if (StringUtils.isBlank(config.getTenantId())) {
      String exceptionMsg = String.format(
          "Blank tenant context encountered for QueueProcessor : '%s', message '%s'",
          config.getProcessorName(),
          config.getMessageId());
      QueueProcessorException qpException = new QueueProcessorException(exceptionMsg);
      logErrorMessage(config, exceptionMsg, qpException);
      throw qpException;
    }
  }

  private void logErrorMessage(QueueProcessorExecutionConfig config,
      String aMessage, Throwable t) {
    LOGGER.error(t, "[QueueProcessor:%s] [MessageID : %s] %s", config.getProcessorName(),
        config.getMessageId(), aMessage);
  }
}
