/*
 * Keeps a stored System-Runtime-Context record up to date and uses it to build ruleset and role
 * lists for threads. Each public operation opens a SafeApi in try-with-resources and loads the
 * context through the provider. It then runs initializeContextIfRequired, which adds per-system
 * setup, default apps and roles, and a reference time, and saves only when that reports a change.
 * Ruleset resolution puts the context apps that pass an MBO check on a temporary Rule-Application
 * page and appends the BelvaRex rulesets. Saving switches the requestor's tenant to the context's
 * tenant id and restores it afterwards.
 */
package com.lanritec.platform.executor.systemruntimecontext.internal;

import static java.util.Optional.ofNullable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.DefineTimeAppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.context.IContextUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.executor.internal.util.SafeApiSupplier;
import com.lanritec.platform.executor.internal.util.SafeApiSupplier.SafeApi;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeProvider;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeReader;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Singleton;

/**
 * The class keeps only final collaborators and no mutable state of its own. Every call reads the
 * context again through the provider rather than caching it between calls.
 */
@Singleton
public class SystemRuntimeContextManagerImpl implements SystemRuntimeContextManager, ReferenceTimeProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper LOGGER = new LogHelper(SystemRuntimeContextManager.class);
  /**
   * Holds the major version, plus "." and the minor version only when the minor part is non-empty.
   * For example, major "8" with minor "1" gives "8.1", and major "8" with an empty minor gives
   * "8".
   */
  static final String PEGA_RULES_VERSION = BuildInfo.getApplicationMajorVersion() + (BuildInfo.getApplicationMinorVersion().isEmpty() ? "" : "." + BuildInfo.getApplicationMinorVersion());
  /**
   * Appended to the thread's roles when a context is set for starting, and used as the fallback
   * default role when no configured roles exist.
   */
  static final String ASYNC_PROCESSOR_ROLE = "BelvaRex:AsyncProcessor";
  static final String UPDATE_FAILURE_MESSAGE = "Failed to update System-Runtime-Context";
  static final String PROCESSING_STATUS_UPDATE_FAILURE_MESSAGE = "An automatic update of the System-Runtime-Context has failed";
  private static final String AUTOMATIC_UPDATES_DISABLED_MESSAGE = "Automatic updates od System-Runtime-Context are disabled. The context has not been updated.";
  private static final String FAILED_SRC_READ_MESSAGE = "Failed to read System-Runtime-Context";
  /**
   * Each get() yields a SafeApi that every method closes through try-with-resources before
   * returning.
   */
  private final Supplier<SafeApi> apiSupplier;
  private final IContextUtils contextUtils;
  private final ReferenceTimeReader referenceTimeReader;
  private final SystemRuntimeContextProvider systemRuntimeContextProvider;

  /**
   * Production constructor: wraps the thread supplier and session provider in a SafeApiSupplier
   * and loads contexts with a ReadOrCreateDefaultSystemRuntimeContextProvider.
   */
  @Inject
  public SystemRuntimeContextManagerImpl(final PRSessionProviderForModules sessionProviderForModules,
                                         final Supplier<PRThread> threadSupplier,
                                         final IContextUtils contextUtils, final ReferenceTimeReader referenceTimeReader) {
    this(new SafeApiSupplier(threadSupplier, sessionProviderForModules), contextUtils, referenceTimeReader, new ReadOrCreateDefaultSystemRuntimeContextProvider());
  }

  /**
   * Lets every collaborator be passed in directly. Each one is checked with requireNonNull, so a
   * null argument fails at construction rather than on first use.
   */
  public SystemRuntimeContextManagerImpl(
    final Supplier<SafeApi> apiSupplier,
    final IContextUtils contextUtils,
    final ReferenceTimeReader referenceTimeReader,
    final SystemRuntimeContextProvider systemRuntimeContextProvider) {
    this.contextUtils = Objects.requireNonNull(contextUtils);
    this.apiSupplier = Objects.requireNonNull(apiSupplier);
    this.referenceTimeReader = Objects.requireNonNull(referenceTimeReader);
    this.systemRuntimeContextProvider = Objects.requireNonNull(systemRuntimeContextProvider);
  }

  /**
   * Exposes the reference time to the job scheduler side through ReferenceTimeProvider. Any
   * failure, including a failed save, is logged and rethrown as PRRuntimeException.
   */
  @Override
  public Calendar getReferenceTime() {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
      // Initialization runs before the read because it may fill the reference time from the
      // ReferenceTimeReader when the stored context has none.
      if (initializeContextIfRequired(tools, systemRuntimeContext)) {
        saveSystemRuntimeContext(tools, systemRuntimeContext);
      }

      // When neither the stored context nor the reader supplies a reference time, the context's
      // creation date-time is used instead.
      final Calendar referenceTime = systemRuntimeContext.getReferenceTime().orElseGet(systemRuntimeContext::getCreateDateTime);

      LOGGER.trace("Get reference time %s: %s.", systemRuntimeContext.getReferenceTime().isPresent() ? "configured in system runtime context" : "system runtime context creation", referenceTime);

      return referenceTime;

    } catch (final Exception e) {
      LOGGER.error(FAILED_SRC_READ_MESSAGE, e);
      throw new PRRuntimeException(FAILED_SRC_READ_MESSAGE, e);
    }
  }

  /**
   * Returns true only when this app was inserted or its stored version raised. Initialization
   * changes alone may still cause a save but do not change the result.
   */
  @Override
  public boolean registerApp(final String appName, final String appVersion) {

    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      boolean isDirty = false;

      try {

        final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
        // Checked before initialization, so a context with automatic updates disabled is neither
        // initialized nor saved by this call.
        if(systemRuntimeContext.isAutomaticUpdateDisabled()) {
          LOGGER.warn(AUTOMATIC_UPDATES_DISABLED_MESSAGE);
          return false;
        }

        final SystemRuntimeContextApplication app = new SystemRuntimeContextApplication(appName, appVersion);

        // isDirty gathers changes from initialization and registration so that a single save
        // covers both.
        isDirty |= initializeContextIfRequired(tools, systemRuntimeContext);

        final boolean appRegistered = registerApp(tools, systemRuntimeContext, app);
        isDirty |= appRegistered;

        if (isDirty) {
          saveSystemRuntimeContext(tools, systemRuntimeContext);
        }

        return appRegistered;

      } catch (final DatabaseException dbEx) {
        processDbException(tools, dbEx);
        return false;
      } catch (final Exception e) {
        processDbException(tools, new DatabaseException(e, UPDATE_FAILURE_MESSAGE));
        return false;
      }
    }
  }

  /**
   * Removes the registered entry matching both name and version. It returns true when something
   * was removed, and false when nothing matched or updates are disabled.
   */
  @Override
  public boolean unregisterApp(final String appName, final String appVersion) {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();
      boolean isDirty = false;

      try {
        final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
        if(systemRuntimeContext.isAutomaticUpdateDisabled()) {
          LOGGER.warn(AUTOMATIC_UPDATES_DISABLED_MESSAGE);
          return false;
        }

        final SystemRuntimeContextApplication app = new SystemRuntimeContextApplication(appName, appVersion);

        isDirty |= initializeContextIfRequired(tools, systemRuntimeContext);

        // removeIf drops every entry equal to the given app, not only the first one.
        final boolean isRemoved = systemRuntimeContext.getApps().removeIf(app::equals);
        isDirty |= isRemoved;

        if (isDirty) {
          saveSystemRuntimeContext(tools, systemRuntimeContext);
        }

        return isRemoved;
      } catch (final DatabaseException dbEx) {
        processDbException(tools, dbEx);
        return false;
      } catch (final Exception e) {
        processDbException(tools, new DatabaseException(e, UPDATE_FAILURE_MESSAGE));
        return false;
      }
    }
  }

  /**
   * Rebuilds the thread's ruleset and role lists from the context, passing the same level argument
   * to both alter calls. It then flags the thread page as running in the System-Runtime-Context.
   */
  @Override
  public void setContextInThread(final PRThread thread, final boolean forStarting) {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
      if (initializeContextIfRequired(tools, systemRuntimeContext)) {
        saveSystemRuntimeContext(tools, systemRuntimeContext);
      }

      ((IAuthorization) thread.getAuthorization()).alterRuleSetList(4, resolveRulesetsFromContext(tools, systemRuntimeContext), false);
      // When forStarting is true, the list includes the async processor role. Names with no
      // Rule-Access-Role-Name record, or whose lookup fails, are dropped before the list is
      // applied.
      final List<String> resolvedRoles = resolveRolesForContext(systemRuntimeContext, forStarting);
      resolvedRoles.removeIf(roleName -> !isRoleResolvable(thread, roleName));
      ((IAuthorization) thread.getAuthorization()).alterRoleList(4, resolvedRoles);

      thread.getThreadPage().putString("pzRunInSystemRuntimeContext", Boolean.toString(true));

    } catch (final Exception e) {
      LOGGER.error("Failed set context from async execution", e);
      throw new PRRuntimeException("Failed set context from async execution", e);
    }
  }

  /**
   * Returns whether initialization changed the context, and saves only in that case. A PRException
   * is logged and reported as false, while other runtime failures propagate.
   */
  @Override
  public boolean createDefaultSRCIfNeeded() {
    try(final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
      final boolean initialized = initializeContextIfRequired(tools, systemRuntimeContext);

      if (initialized) {
        saveSystemRuntimeContext(tools, systemRuntimeContext);
      }

      return initialized;
    } catch (PRException e) {
      LOGGER.error("Error during initializing System-Runtime-Context", e);
      return false;
    }
  }

  /**
   * Initializes and saves the context if needed, then returns the merged context-plus-BelvaRex
   * ruleset list. Failures are rethrown as PRRuntimeException.
   */
  @Override
  public List<String> getRulesetsFromContext() {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
      if (initializeContextIfRequired(tools, systemRuntimeContext)) {
        saveSystemRuntimeContext(tools, systemRuntimeContext);
      }

      return resolveRulesetsFromContext(tools, systemRuntimeContext);
    } catch (final Exception e) {
      LOGGER.error(FAILED_SRC_READ_MESSAGE, e);
      throw new PRRuntimeException(FAILED_SRC_READ_MESSAGE, e);
    }
  }

  /**
   * The context part comes from tryMBOforSRCApps, which never throws and may be empty. The
   * BelvaRex part is resolved for the BelvaRex application at PEGA_RULES_VERSION, and a null
   * result becomes an empty list.
   */
  private List<String> resolveRulesetsFromContext(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext) throws InvalidConfigurationException {
    final List<String> srcRulesets = tryMBOforSRCApps(tools, systemRuntimeContext);
    final List<String> pegaRulesets = ofNullable(contextUtils.getRuleSetListForApplication(tools.getThread(), "BelvaRex", PEGA_RULES_VERSION, null, null))
      .map(RulesetList::toListOfStrings)
      .orElse(Lists.newArrayList());

    // Only the name before the first colon is compared, so versions do not matter when deciding
    // overlap.
    final Set<String> pegaRulesetsNames = pegaRulesets.stream().map(SystemRuntimeContextManagerImpl::justNameOfRuleset).collect(Collectors.toSet());
    // BelvaRex entries win over the context apps: any context ruleset whose name part matches a
    // BelvaRex ruleset is removed before the BelvaRex list is appended. For example
    // "Pega-ProcessCommander:08-01" is dropped when BelvaRex has any "Pega-ProcessCommander"
    // version.
    srcRulesets.removeIf(r -> pegaRulesetsNames.contains(justNameOfRuleset(r)));

    // BelvaRex rulesets always end the list, after the context apps' rulesets, keeping their
    // order.
    srcRulesets.addAll(pegaRulesets);

    return srcRulesets;
  }

  /**
   * True when ruleset resolution for that single app succeeds. The context itself is neither
   * loaded nor changed.
   */
  @Override
  public boolean validateApplication(final String appName, final String appVersion) {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      return applicationPassesMBO(tools, new SystemRuntimeContextApplication(appName, appVersion));
    }
  }

  /**
   * Unlike getRulesetsFromContext, this calls MBOforSRCApps directly, so an
   * InvalidConfigurationException reaches the caller instead of falling back to BelvaRex only.
   */
  @Override
  public void validateSystemRuntimeContext() throws InvalidConfigurationException, DatabaseException {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);
      try {
        if (initializeContextIfRequired(tools, systemRuntimeContext)) {
          saveSystemRuntimeContext(tools, systemRuntimeContext);
        }

        MBOforSRCApps(tools, systemRuntimeContext);
      } catch (InvalidConfigurationException e) {
        throw e; // catch and throw to distinguish from general PRExceptions
      } catch (PRException e) {
        LOGGER.error(FAILED_SRC_READ_MESSAGE, e);
        throw new PRRuntimeException(FAILED_SRC_READ_MESSAGE, e);
      }
    }
  }

  /**
   * Returns the context as an unsaved, in-memory Rule-Application page whose depends-on list holds
   * only apps that pass the MBO check.
   */
  public ClipboardPage getSystemRuntimeContextAsApplication() throws DatabaseException {
    try (final SafeApi safeApi = apiSupplier.get()) {
      final PublicAPI tools = safeApi.getTools();

      final SystemRuntimeContext systemRuntimeContext = systemRuntimeContextProvider.provide(tools);

      try {
        if (initializeContextIfRequired(tools, systemRuntimeContext)) {
          saveSystemRuntimeContext(tools, systemRuntimeContext);
        }

        final Stream<SystemRuntimeContextApplication> filteredApps = systemRuntimeContext.getApps().stream()
                .filter(app -> applicationPassesMBO(tools,app));

        return temporaryAppFormContext(tools, filteredApps);
      } catch (PRException e) {
        LOGGER.error(FAILED_SRC_READ_MESSAGE, e);
        throw new PRRuntimeException(FAILED_SRC_READ_MESSAGE, e);
      }
    }
  }


  /**
   * Any failure while resolving the context apps is logged and gives an empty list, so callers
   * still get the BelvaRex rulesets.
   */
  private List<String> tryMBOforSRCApps(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext) {
    // Starts as an empty list so that a failure leaves an empty context part.
    List<String> result = Lists.newArrayList();

    try {
      result = MBOforSRCApps(tools, systemRuntimeContext);
    } catch (final Exception e) {
      LOGGER.warn("Failed to execute MBO from S-R-C application. We we will default to BelvaRex only", e);
    }

    // The step status is cleared whether or not resolution succeeded, so status entries left by
    // the lookups here do not stay on the current step.
    final ProcessingStatus stepStatus = tools.getStepStatus();
    if (stepStatus != null) {
      stepStatus.clear();
    }

    return result;
  }

  /**
   * Apps failing their own check are filtered out one by one. The rest become dependencies of a
   * temporary application, and the ruleset list for that whole application is returned, or an
   * empty list when the lookup gives null.
   */
  private List<String> MBOforSRCApps(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext) throws InvalidConfigurationException {
    final Stream<SystemRuntimeContextApplication> filteredApps = systemRuntimeContext.getApps().stream()
            .filter(app -> applicationPassesMBO(tools,app));

    final ClipboardPage appFormContext = temporaryAppFormContext(tools, filteredApps);
    return ofNullable(contextUtils.getRuleSetListForApplication(tools.getThread(), appFormContext))
      .map(RulesetList::toListOfStrings)
      .orElse(Lists.newArrayList());
  }

  /**
   * Splits at the first colon only. For example, "Name:01-02-03" gives "Name", and a string
   * without a colon is returned unchanged.
   */
  private static String justNameOfRuleset(String ruleset) {
    return ruleset.split(":", 2)[0];
  }

  /**
   * The ruleset list is discarded; only whether the lookup throws matters. A failure is logged at
   * warn level with the exception message and counts as not passing.
   */
  private boolean applicationPassesMBO(final PublicAPI tools, final SystemRuntimeContextApplication appEntry) {
    String appName = appEntry.getAppName();
    String appVersion = appEntry.getAppVersion();
    try {
      contextUtils.getRuleSetListForApplication(tools.getThread(), appName, appVersion, null, null);
      return true;
    } catch (Exception e) {
      LOGGER.warn("Application %s:%s ignored when resolving System-Runtime-Context as it fails MBO check: %s", appName, appVersion, e.getMessage());
      return false;
    }
  }

  /**
   * Keeps the stored role order and appends the async processor role last when forStarting is
   * true. The caller later removes entries from this list.
   */
  private List<String> resolveRolesForContext(final SystemRuntimeContext systemRuntimeContext, final boolean forStarting) {
    final List<String> roles = systemRuntimeContext.getUserRoles().stream().map(SystemRuntimeContextUserRole::getName).collect(Collectors.toList());
    if (forStarting) {
      roles.add(ASYNC_PROCESSOR_ROLE);
    }

    return roles;
  }

  /**
   * A role counts as resolvable when opening the Rule-Access-Role-Name record keyed by the role
   * name returns a page. A DatabaseException is logged and treated as not resolvable.
   */
  private boolean isRoleResolvable(final PRThread thread, final String roleName) {
    final StringMap keys = new HashStringMap();
    keys.put("pyAccessRole", roleName);
    keys.put("pxObjClass", "Rule-Access-Role-Name");

    try {
      final ClipboardPage rolePage = thread.getDatabase().open(keys, false);

      return rolePage != null;
    } catch (final DatabaseException e) {
      LOGGER.error("Exception when reading role", e);
      return false;
    }
  }

  /**
   * Returns true when any step changed the context, telling the caller to save. For example, with
   * a context initialized only for system "A", a call on system "B" adds "B", applies "B"'s
   * configuration and returns true.
   */
  private boolean initializeContextIfRequired(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext) throws PRException {

    // The current system name is read from the thread's pxProcess page and is the key for
    // per-system initialization.
    final String currentSystemName = tools.getThread().getPage("pxProcess").getString("pxSystemName");

    // True when this system name has never been recorded. That alone makes the context dirty,
    // because initializeContextFromCurrent records the name.
    boolean notInitialized = systemRuntimeContext.getInitializedForSystems().stream().noneMatch(currentSystemName::equals);
    if (notInitialized) {
      initializeContextFromCurrent(tools, systemRuntimeContext, currentSystemName);
    }

    // Defaults are applied only when apps or roles are still empty after per-system setup, so
    // configured values from the system take precedence.
    if (shouldInitializeFromDefaults(systemRuntimeContext)) {
      notInitialized |= initializeContextFromDefaults(tools, systemRuntimeContext);
    }

    // A stored reference time is never overwritten here. When the reader has none, the context
    // stays without one and is not marked dirty by this step.
    if (!systemRuntimeContext.getReferenceTime().isPresent()) {
      notInitialized |= initializeReferenceTimeFromClusterStartup(systemRuntimeContext);
    }

    return notInitialized;
  }

  /**
   * Copies the reader's reference time into the context when one is available. It returns whether
   * one was set.
   */
  private boolean initializeReferenceTimeFromClusterStartup(final SystemRuntimeContext systemRuntimeContext) {
    final Optional<Calendar> distributedMapReferenceTime = referenceTimeReader.readReferenceTime();

    if (distributedMapReferenceTime.isPresent()) {
      final Calendar referenceTime = distributedMapReferenceTime.get();
      systemRuntimeContext.setReferenceTime(referenceTime);
      LOGGER.info("Populate reference time from reference time reader %s.", referenceTime);
    } else {
      LOGGER.trace("No reference time provided by reference time reader.");
    }

    return distributedMapReferenceTime.isPresent();
  }

  /**
   * Fills only the parts that are empty, using the configuration read under the name "prpc", and
   * returns whether anything was added.
   */
  private boolean initializeContextFromDefaults(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext) throws DatabaseException {
    boolean initialized = false;
    final Optional<ConfigurationReader> configReader = ConfigurationReader.read(tools, "prpc");

    // With no configured application the fallback is BelvaRex version "8".
    if (systemRuntimeContext.getApps().isEmpty()) {
      initialized |= systemRuntimeContext.getApps()
        .add(configReader
          .flatMap(ConfigurationReader::getApplication)
          .orElse(new SystemRuntimeContextApplication("BelvaRex", "8")));
    }

    // Roles come from the "prpc" configuration when it has any. Otherwise the async processor role
    // is used if it can be read, else nothing. An empty addAll leaves the result unchanged.
    if (systemRuntimeContext.getUserRoles().isEmpty()) {
      final Collection<SystemRuntimeContextUserRole> roles = configReader
        .map(ConfigurationReader::readUserRoles)
        .filter(r -> !r.isEmpty())
        .orElseGet(() -> ConfigurationReader.readRole(tools, ASYNC_PROCESSOR_ROLE)
          .map(ImmutableList::of)
          .orElseGet(ImmutableList::of));
      initialized |= systemRuntimeContext.getUserRoles().addAll(roles);
    }
    return initialized;
  }

  /**
   * Either collection being empty is enough to try the defaults.
   */
  private boolean shouldInitializeFromDefaults(final SystemRuntimeContext systemRuntimeContext) {
    return systemRuntimeContext.getApps().isEmpty() || systemRuntimeContext.getUserRoles().isEmpty();
  }

  /**
   * Records the system name first, so this setup happens once per system even when no
   * configuration exists for it.
   */
  private void initializeContextFromCurrent(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext, final String currentSystemName) throws DatabaseException {
    systemRuntimeContext.getInitializedForSystems().add(currentSystemName);

    final Optional<ConfigurationReader> requestorReader = ConfigurationReader.read(tools, currentSystemName);

    // The configured app goes through registerApp, so an existing entry of the same name only gets
    // a newer version and is not duplicated.
    requestorReader.flatMap(ConfigurationReader::getApplication)
      .ifPresent(app -> registerApp(tools, systemRuntimeContext, app));

    requestorReader.map(ConfigurationReader::readUserRoles).ifPresent(systemRuntimeContext.getUserRoles()::addAll);
  }

  /**
   * Matches an existing entry by exact app name and only ever raises its version. A new app is
   * added at the front of the list unless an app of the same name, ignoring case, already appears
   * in the flattened built-on tree of the current apps. Returns whether the context changed.
   */
  private boolean registerApp(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext, final SystemRuntimeContextApplication app) {
    final Optional<SystemRuntimeContextApplication> appEntry = lookUpAppEntry(systemRuntimeContext, app.getAppName());
    if (appEntry.isPresent()) {
      // Versions are compared as plain strings. For example, current "08.01.01" with proposed
      // "08.02.01" gives true and replaces the stored version.
      if (isVersionNewer(appEntry.get().getAppVersion(), app.getAppVersion())) {
        appEntry.get().setAppVersion(app.getAppVersion());
        return true;
      }
    } else if (!isAppAlreadyIncludedInFlattenedList(tools, systemRuntimeContext, app)) {
      // Index 0 puts newly registered apps ahead of older entries and so ahead of them in the
      // temporary application's depends-on list.
      systemRuntimeContext.getApps().add(0, app);
      return true;
    }
    return false;
  }

  /**
   * Builds an unsaved Rule-Application page named System-Runtime-Context, version "0". It adds one
   * Embed-DependsOnApp entry per app in stream order, and consuming the stream means it can be
   * used only once.
   */
  private ClipboardPage temporaryAppFormContext(final PublicAPI tools, final Stream<SystemRuntimeContextApplication> apps) {

    final ClipboardPage cpApp = tools.createPage("Rule-Application", "");
    cpApp.putString("pyProductName", "System-Runtime-Context");
    cpApp.putString("pyProductVersion", "0");

    apps.forEach(appEntry -> {
      final ClipboardPage dependsOnApp = tools.createPage("Embed-DependsOnApp", "");
      dependsOnApp.putString("pyAppName", appEntry.getAppName());
      dependsOnApp.putString("pyAppVersion", appEntry.getAppVersion());
      cpApp.getProperty("pyDependsOnList").add(dependsOnApp);
    });

    return cpApp;
  }

  /**
   * Name matching here is case-sensitive and returns the first entry found.
   */
  private Optional<SystemRuntimeContextApplication> lookUpAppEntry(final SystemRuntimeContext systemRuntimeContext, final String appName) {
    return systemRuntimeContext.getApps().stream()
          .filter(app -> app.getAppName().equals(appName))
          .findFirst();
  }

  private boolean isVersionNewer(final String currentVersion, final String proposedVersion) {
    return currentVersion.compareTo(proposedVersion) < 0;
  }

  /**
   * The tree is flattened from every stored app, without the MBO filter. If building it fails, the
   * result is false, so the new app is added.
   */
  private boolean isAppAlreadyIncludedInFlattenedList(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext, final SystemRuntimeContextApplication app) {
    final DefineTimeWrapper defineTimeWrapper;
    try {
      defineTimeWrapper = contextUtils.buildDefineTimeWrapperForEditTimeValidationOfApp(temporaryAppFormContext(tools, systemRuntimeContext.getApps().stream()), tools.getThread(), true);
    } catch (Exception ex) {
      LOGGER.warn(ex, "MBO failed when flattening application tree of %s:%s", app.getAppName(), app.getAppVersion());
      return false;
    }

    // Any app of the same name, ignoring case, counts as already included, whatever its version.
    for (DefineTimeAppInfo appInfo : defineTimeWrapper.getFlattenedBuildOnList()) {
      if (appInfo.getAppName().equalsIgnoreCase(app.getAppName())) {
        return true;
      }
    }
    return false;

  }

  /**
   * Saves under the context's tenant id when the requestor is an IPRRequestor, and the finally
   * block restores the previous tenant even if the save throws. Other requestors save under their
   * current tenant.
   */
  private void saveSystemRuntimeContext(final PublicAPI tools, final SystemRuntimeContext systemRuntimeContext) throws DatabaseException {
    final ClipboardPage systemRuntimeContextPage = systemRuntimeContext.toClipboardPage(tools);

    final Optional<IPRRequestor> requestor = SafeCast.on(IPRRequestor.class).cast(tools.getRequestor());
    if (requestor.isPresent()) {
      final String tenantName = requestor.get().getTenantName();
      try {
        requestor.get().setTenantName(systemRuntimeContext.getTenantId());
        saveSystemRuntimeContext(tools, systemRuntimeContextPage);
      } finally {
        requestor.get().setTenantName(tenantName);
      }
    } else {
      saveSystemRuntimeContext(tools, systemRuntimeContextPage);
    }
  }

  private void saveSystemRuntimeContext(final PublicAPI tools, final ClipboardPage systemRuntimeContextPage) throws DatabaseException {
    tools.getDatabase().save(systemRuntimeContextPage, false, false);
  }

  /**
   * Never returns normally: it logs the error, adds a failure status, then throws a
   * PRRuntimeException wrapping the database exception.
   */
  private void processDbException(final PublicAPI tools, final DatabaseException dbException) {
    LOGGER.error(UPDATE_FAILURE_MESSAGE, dbException);

    addFailureActivityStatus(tools);

    throw new PRRuntimeException(UPDATE_FAILURE_MESSAGE, dbException);
  }

  /**
   * A status is added only when the API has an activity status object; otherwise nothing is
   * recorded.
   */
  private void addFailureActivityStatus(final PublicAPI tools) {
    ofNullable(tools.getActivityStatus())
      .ifPresent(activityStatus -> activityStatus.add(30, PROCESSING_STATUS_UPDATE_FAILURE_MESSAGE, ""));
  }
}
