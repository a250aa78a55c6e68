/*
 * Adapts SystemRuntimeContextManagerImpl and AsyncRequestorUtils to the
 * SystemRuntimeContextRulesResolveManager interface, holding no state beyond those two injected
 * collaborators. The two rule-resolvability checks go to AsyncRequestorUtils, and every other
 * method forwards unchanged to the context manager. Results, exceptions and thread safety are
 * therefore those of the delegates. As a Guice singleton, one instance is shared by every
 * injection point.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.systemruntimecontext.SystemRuntimeContextRulesResolveManager;

import java.util.List;
import java.util.Objects;

import javax.inject.Singleton;

@Singleton
public class SystemRuntimeContextConditionManagerImpl implements SystemRuntimeContextRulesResolveManager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SystemRuntimeContextManagerImpl systemRuntimeContextManager;
  private final AsyncRequestorUtils asyncRequestorUtils;

  @Inject
  public SystemRuntimeContextConditionManagerImpl(final SystemRuntimeContextManagerImpl systemRuntimeContextManager,
                                                  final AsyncRequestorUtils asyncRequestorUtils) {
    // requireNonNull makes a missing binding fail at construction with NullPointerException
    // instead of at the first delegated call.
    this.systemRuntimeContextManager = Objects.requireNonNull(systemRuntimeContextManager);
    this.asyncRequestorUtils = Objects.requireNonNull(asyncRequestorUtils);
  }

  @Override
  public boolean isRuleResolvableInSysRuntimeContext(final String className,
                                                     final String ruleID, final String ruleKey) {
    // Resolvability is decided by AsyncRequestorUtils, not by the context manager, so a change to
    // how rules resolve belongs there.
    return this.asyncRequestorUtils.isRuleResolvableInSysRuntimeContext(className, ruleID, ruleKey);
  }

  @Override
  public boolean isRuleResolvableInSysRuntimeContext(final String className, final StringMap keys) {
    return this.asyncRequestorUtils.isRuleResolvableInSysRuntimeContext(className, keys);
  }

  @Override
  public List<String> getRulesetsFromContext() {
    return this.systemRuntimeContextManager.getRulesetsFromContext();
  }

  @Override
  public boolean validateApplication(final String appName, final String appVersion) {
    return this.systemRuntimeContextManager.validateApplication(appName, appVersion);
  }

  @Override
  public void validateSystemRuntimeContext() throws InvalidConfigurationException, DatabaseException {
    this.systemRuntimeContextManager.validateSystemRuntimeContext();
  }

  @Override
  public void setContextInThread(final PRThread thread) {
    // This overload always passes false as the second argument, so callers of this interface
    // cannot ask for the other mode.
    this.systemRuntimeContextManager.setContextInThread(thread, false);
  }

  @Override
  public ClipboardPage getSystemRuntimeContextAsApplication() throws DatabaseException {
    return this.systemRuntimeContextManager.getSystemRuntimeContextAsApplication();
  }
}
