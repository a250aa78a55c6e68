/*
 * Builds three lookup tables keyed by capability when the object is constructed, filling them from
 * injected sets of activators, actions and togglers, and rejects any capability that is supplied
 * twice within one table. isActivated asks the registered activator for a checker; a missing
 * activator or checker counts as not activated. execute runs the mapped action only when that
 * check passes and turns any exception thrown during the run into a failure result. toggle calls
 * the mapped toggler. The maps are filled only in the constructor and are only read afterwards.
 */
package com.lanritec.platform.search;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

@SuppressWarnings({"checkstyle:genericwhitespace", "unchecked", "rawtypes"})
public class CapabilityCheckerImpl implements CapabilityChecker
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(CapabilityCheckerImpl.class);
  // Keyed by each action's own getCapability(), so each capability holds at most one action.
  private final EnumMap<SearchCapability, CapabilityAction> capabilityActions = new EnumMap<>(SearchCapability.class);
  // Holds the activator rather than the checker from its map, so isActivated asks it again through
  // provideCapabilityActivationRule. The checkers returned by provideCapabilityActivationRules
  // serve only to list the keys.
  private final EnumMap<SearchCapability, CapabilityActivator> capabilityActivators = new EnumMap<>(SearchCapability.class);
  private final EnumMap<SearchCapability, CapabilityToggler.Toggler> capabilityToggler = new EnumMap<>(SearchCapability.class);

  @Inject
  public CapabilityCheckerImpl(Set<CapabilityActivator> capabilityActivators, Set<CapabilityAction> capabilityActions, Set<CapabilityToggler> capabilityTogglers)
  {
    // A null set fails here with NullPointerException, before any map is filled.
    initCapabilityActivatorMap(Objects.requireNonNull(capabilityActivators));
    initCapabilityActionMap(Objects.requireNonNull(capabilityActions));
    initCapabilityTogglerMap(Objects.requireNonNull(capabilityTogglers));
  }

  private void initCapabilityActivatorMap(Set<CapabilityActivator> capabilityActivators)
  {
    for (CapabilityActivator activator : capabilityActivators)
    {
      Map<SearchCapability, CapabilityActivator.Checker> map = activator.provideCapabilityActivationRules();
      map.forEach((capability, checker) ->
      {
        // For example, if activators A and B both list the same capability, construction throws,
        // so the injection wiring fails at startup instead of one activator silently replacing the
        // other.
        if (this.capabilityActivators.containsKey(capability))
        {
          throw new IllegalArgumentException("Duplicate activator for capability '" + capability + "'");
        }
        this.capabilityActivators.put(capability, activator);
      });
    }
  }

  private void initCapabilityActionMap(Set<CapabilityAction> capabilityActions)
  {
    for (CapabilityAction capabilityAction : capabilityActions)
    {
      SearchCapability capability = capabilityAction.getCapability();
      if (this.capabilityActions.containsKey(capability))
      {
        throw new IllegalArgumentException(
          "Duplicate action for capability '" + capability + "': trying to add " + capabilityAction.getClass().getCanonicalName());
      }
      this.capabilityActions.put(capability, capabilityAction);
    }
  }

  private void initCapabilityTogglerMap(Set<CapabilityToggler> togglers)
  {
    for (CapabilityToggler capabilityToggler : togglers)
    {
      Map<SearchCapability, CapabilityToggler.Toggler> map = capabilityToggler.provideTogglers();
      map.forEach((capability, toggler) ->
      {
        if (this.capabilityToggler.containsKey(capability))
        {
          throw new IllegalArgumentException("Duplicate toggler for capability '" + capability + "'");
        }
        this.capabilityToggler.put(capability, toggler);
      });
    }
  }

  @Override
  public boolean isActivated(SearchCapability capability)
  {
    CapabilityActivator activator = capabilityActivators.get(capability);
    // If an activator returns null for a capability it listed, the call also lands in the
    // not-activated branch below.
    CapabilityActivator.Checker checker = activator == null ? null : activator.provideCapabilityActivationRule(capability);
    if (Objects.isNull(checker))
    {
      if (oLog.isWarnEnabled())
      {
        oLog.warn("[Search][%s] Can't find a capability activator for the given capability.", capability);
      }
      return false;
    }

    boolean activated = checker.accepts();

    if (oLog.isDebugEnabled())
    {
      oLog.debug("[Search][%s] Capability activated: " + activated, capability);
    }
    return activated;
  }

  @Override
  public ExecutionResult execute(SearchCapability capability)
  {
    // An inactive capability is reported as success and its action is never looked up, so an
    // inactive capability with no action does not throw.
    if (!isActivated(capability))
    {
      return ExecutionResult.success();
    }
    CapabilityAction action = capabilityActions.get(capability);
    if (Objects.isNull(action))
    {
      // This is reached only for an activated capability that has no action. It is thrown outside
      // the try, so the caller gets the exception rather than a failure result.
      throw new IllegalArgumentException("There is no action associated with the capability '" + capability + "'");
    }
    try
    {
      oLog.infoForced("[Search][%s] Executing action '%s'", action.getCapability(), action.getName());
      ExecutionResult executionResult = action.execute();
      logIssues(action, executionResult);
      return executionResult;
    }
    catch (Exception exception)
    {
      // Exceptions from action.execute() and from logIssues both end here. The returned failure
      // carries the exception message, which may be null.
      oLog.error(exception, "[Search][%s] Unable to complete the action '%s' capability due to an exception%s",
        action.getCapability(), action.getName(), prepareAdditionalInstruction(action.describeOnFailure()));
      return ExecutionResult.failure(exception.getMessage());
    }
  }

  @Override
  public boolean toggle(SearchCapability capability)
  {
    CapabilityToggler.Toggler toggler = capabilityToggler.get(capability);
    // Returns true only because a toggler was found and called; the value does not report the
    // resulting on or off state.
    if (null != toggler)
    {
      toggler.toggle();
      return true;
    }
    oLog.warnForced("[Search][%s] Can't find capability toggler for the given activity.", capability);
    return false;
  }

  private void logIssues(CapabilityAction action, ExecutionResult result)
  {
    if (result.isSuccessful())
    {
      oLog.infoForced("[Search][%s] Action '%s' completes successfully%s",
        action.getCapability(), action.getName(), prepareAdditionalInstruction(action.describeOnSuccess()));
    }
    else
    {
      String actionName = action.getCapability().name();
      for (String issue : result.getIssues())
      {
        oLog.warnForced("[Search][%s] Issue: %s", actionName, issue);
      }
      // The failure description is logged as a separate warning after the individual issues, and
      // only when it is non-null.
      if (null != action.describeOnFailure())
      {
        oLog.warnForced("[Search][%s] %s", action.getCapability(), action.describeOnFailure());
      }
    }
  }

  // Produces the ending of a log message. The input "index rebuilt" gives ", index rebuilt." and
  // null gives ".", so messages built from templates ending in %s always close with a period.
  private String prepareAdditionalInstruction(String instruction)
  {
    if (null != instruction)
    {
      return ", " + instruction + ".";
    }
    return ".";
  }

}
