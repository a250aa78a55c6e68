/*
 * Records which properties an evaluation reads, so its result can later be checked for staleness.
 * A caller pushes a scope on the property that owns the evaluation. Reads then go through
 * recordRead, which finds the nearest open scope up the ancestor chain and adds the read
 * property's change tracker to it. The caller takes the collected inputs and pops the scope. The
 * scope stack lives in the runtime tree as READ_TRACKER data, so nested evaluations share it
 * through that tree, and every push must be paired with a pop.
 */
package com.lanritec.platform.clipboard.feature.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.ChangeTracker;
import com.lanritec.platform.clipboard.feature.changetracking.DeclarativeInputs;
import com.lanritec.platform.clipboard.feature.changetracking.ListChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.PageChangeTrackingFeature;
import com.lanritec.platform.clipboard.feature.changetracking.TrackEventType;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;

import java.util.LinkedList;

/**
 * The READ_TRACKER feature of a property: a stack of scopes, each collecting the change trackers
 * of the properties read below this one while it is open. The stack is the READ_TRACKER data of
 * the property's runtime node, so the properties read below find it through their ancestors.
 */
public class ReadTrackerFeature
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PropertyInternal mProperty;

  public ReadTrackerFeature(PropertyInternal aProperty)
  {
    mProperty = aProperty;
  }

  /**
   * Opens a scope: the reads from now on are collected in it.
   */
  public void pushScope()
  {
    // The stack is created on the first push and stays on the node afterwards, even when it is
    // empty again.
    LinkedList<DeclarativeInputs> scopes = scopes(mProperty);
    if (scopes == null)
    {
      scopes = new LinkedList<>();
      // The tree returned with the new data is stored back on the property, so that later calls to
      // scopes find the stack on this node.
      mProperty.setRuntimeTree(mProperty.getRuntimeTree().getWithFeatureAndData(Feature.READ_TRACKER, mProperty, scopes));
    }
    scopes.addLast(new DeclarativeInputs());
  }

  /**
   * Closes the scope opened last.
   */
  public void popScope()
  {
    LinkedList<DeclarativeInputs> scopes = scopes(mProperty);
    // A pop with no open scope does nothing rather than fail.
    if (scopes != null && !scopes.isEmpty())
    {
      scopes.removeLast();
    }
  }

  /**
   * The trackers collected in the scope opened last; with no open scope the reads are not known,
   * so the inputs count as changed.
   */
  public DeclarativeInputs getTrackersForPropertiesAccessed()
  {
    LinkedList<DeclarativeInputs> scopes = scopes(mProperty);
    // Asked before any push or after the last pop, this gives the shared always-changed inputs, so
    // the caller evaluates again.
    return scopes == null || scopes.isEmpty() ? DeclarativeInputs.ALWAYS_CHANGED : scopes.getLast();
  }

  /**
   * Records that the property was read: its change tracker goes into the scope opened last on the
   * nearest ancestor (or the property itself) that has one open. Nothing is recorded when no scope
   * is open. A page or list read for its entries registers its tracker for the given kinds of
   * change only (all kinds when none is given).
   */
  public static void recordRead(PropertyInternal aProperty, TrackEventType... aEventTypes)
  {
    DeclarativeInputs scope = null;
    Object current = aProperty;
    // The walk starts at the read property itself, so a scope opened on it counts too, and the
    // scope on the nearest node wins over those further up.
    while (scope == null && current instanceof PropertyInternal)
    {
      PropertyInternal property = (PropertyInternal) current;
      LinkedList<DeclarativeInputs> scopes = scopes(property);
      if (scopes != null && !scopes.isEmpty())
      {
        scope = scopes.getLast();
      }
      AncestorLinkInfo link = property.getAncestorLinkInfo();
      current = link == null ? null : link.getParent();
    }
    if (scope == null)
    {
      // With no open scope no tracker is registered and no CHANGETRACKER feature is added, so an
      // untracked read costs only the walk.
      return;
    }
    if (!aProperty.hasFeature(Feature.CHANGETRACKER))
    {
      aProperty.addFeatures(Feature.CHANGETRACKER);
    }
    ChangeTracker tracker = aProperty.getFeature(Feature.CHANGETRACKER);
    // Narrowing the kinds applies only to page and list trackers; a scalar tracker, or a read with
    // no kinds given, registers for all. For example, recordRead(page, ADD) leaves the page's
    // tracker reporting 0 updates and 0 removals.
    if (aEventTypes.length > 0 && tracker instanceof PageChangeTrackingFeature)
    {
      ((PageChangeTrackingFeature) tracker).registerTracker(aEventTypes);
    }
    else if (aEventTypes.length > 0 && tracker instanceof ListChangeTrackingFeature)
    {
      ((ListChangeTrackingFeature) tracker).registerTracker(aEventTypes);
    }
    else
    {
      tracker.registerTracker();
    }
    // Registration happens before the add, so a repeated read registers the tracker again even
    // when the scope keeps its first entry.
    scope.add(tracker);
  }

  @SuppressWarnings("unchecked")
  private static LinkedList<DeclarativeInputs> scopes(PropertyInternal aProperty)
  {
    // Null when the property has no runtime tree or no scope was ever pushed on its node.
    return aProperty.getRuntimeTree() == null ? null
        : (LinkedList<DeclarativeInputs>) aProperty.getRuntimeTree().getNodeInfo().getFeatureData(Feature.READ_TRACKER);
  }
}
