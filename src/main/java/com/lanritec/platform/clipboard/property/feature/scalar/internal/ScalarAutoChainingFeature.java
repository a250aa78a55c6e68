/*
 * Before a scalar's value is read, may run a declared expression against the scalar's parent page,
 * then returns whatever the next feature holds. Evaluation runs only when bit 8 is set in the
 * design-time flags, the evaluator under AUTOCHAIN is present and not EMPTY, and the clipboard
 * utility has not disabled autochaining. Chaining must also not already be in progress for this
 * scalar, its ancestor link must name a page parent, and its recorded inputs must have changed.
 * During evaluation a read tracker on the page collects the trackers of the properties that are
 * read. Those trackers, minus the scalar's own, are stored in the runtime tree as the inputs that
 * decide whether a later read evaluates again.
 */
package com.lanritec.platform.clipboard.property.feature.scalar.internal;

import com.lanritec.belvarex.exec.external.declare.autochain.ExpressionEvaluator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapter;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.changetracking.ChangeTracker;
import com.lanritec.platform.clipboard.feature.changetracking.DeclarativeInputs;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.feature.internal.ReadTrackerFeature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;

public class ScalarAutoChainingFeature<T> extends AbstractScalarFeature<T>
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * Used only for the forced warning logged when evaluation throws UnsupportedOperationException.
   */
  LogHelper                   oLog    = new LogHelper(ScalarAutoChainingFeature.class);

  public static final String  LIGHT_WEIGHT_DECLARE_EXPRESSION_LIFECYCLE = "LightWeightDeclareExpressionLifecycle";
  /**
   * The debug level of this shared logger switches the lifecycle messages on; getValue checks it
   * once per call and passes the result down.
   */
  public static final LogHelper lightWeightDeclareExpressionLifecycle = new LogHelper(LIGHT_WEIGHT_DECLARE_EXPRESSION_LIFECYCLE);

  public ScalarAutoChainingFeature(ScalarFeature aNext)
  {
    super(aNext);
  }

  @Override
  public T getValue(ScalarInternal<T> aScalar, FeatureDataTree aDesigntimeTree, FeatureDataTree aRuntimeTree)
  {

    // The data stored under the null key is read as an Integer of flags; a null result means no
    // autochain.
    Integer features = (Integer)aDesigntimeTree.getNodeInfo().getFeatureData(null);
    boolean isLightWeightDeclareExpressionLifecycleEnabled = lightWeightDeclareExpressionLifecycle.isDebugEnabled();
    AncestorLinkInfo ancLInfo = aScalar.getAncestorLinkInfo();
    // The in-progress check prevents recursion: while the expression runs, a read of this scalar
    // through the same runtime tree finds the flag set and just returns the stored value.
    if (probableAutochain(features)&& !(aDesigntimeTree.getNodeInfo().getFeatureData(Feature.AUTOCHAIN) == ExpressionEvaluator.EMPTY)
        &&! aScalar.getFeatureFactory().getClipboardUtility().isAutochainDisabled() && !isChainingInProgress(aRuntimeTree))
    {
      if (ancLInfo != null)
      {
        PropertyInternal parent = (PropertyInternal) ancLInfo.getParent();

        // Expressions are run against a page, so a missing parent or a parent of another type
        // means the value is read without evaluation.
        if (parent == null || parent.type() != ValueType.PAGE)
        {
          if(isLightWeightDeclareExpressionLifecycleEnabled){
            logMessage(aScalar, "Need not autochain as parent is null or not a page");
          }
        }
        else
        {
          autoChainIfNeeded((PageInternal) parent, ancLInfo.getName(), aDesigntimeTree, aRuntimeTree, aScalar,
              isLightWeightDeclareExpressionLifecycleEnabled);
        }
      }
      else
      {
        if(isLightWeightDeclareExpressionLifecycleEnabled) {
          logMessage(aScalar, "Running expression for target property : AncestorLinkInfo is null");
        }
      }
    }else{
      if(isLightWeightDeclareExpressionLifecycleEnabled){
        logMessage(aScalar, String.format("Not performing autochain." +
                " Features: %d, ExpressionEvaluator: %s, IsAutoChainDisabled: %s, isChainingInProgress: %s",
            features,
            aDesigntimeTree.getNodeInfo().getFeatureData(Feature.AUTOCHAIN),
            aScalar.getFeatureFactory().getClipboardUtility().isAutochainDisabled(),
            isChainingInProgress(aRuntimeTree)));
      }
    }
    // Reached on every path, so the result is always the stored value, which evaluation may have
    // just updated.
    return next().getValue(aScalar, aDesigntimeTree, aRuntimeTree);
  }

  private boolean probableAutochain(Integer features)
  {
    // Example: flags 12 (binary 1100) pass, flags 4 (binary 0100) do not, and null never passes.
    return features != null && (features & 8) == 8;
  }

  private boolean isChainingInProgress(FeatureDataTree aRuntimeTree)
  {
    FeatureDataImpl.ChainingInfo chainingInfo = (FeatureDataImpl.ChainingInfo) aRuntimeTree.getNodeInfo().getFeatureData(Feature.AUTOCHAIN);
    // A missing ChainingInfo counts as not chaining.
    return chainingInfo != null && chainingInfo.isChaining;
  }

  private void autoChainIfNeeded(PageInternal aPage, String leafPropName, FeatureDataTree aDesigntimeTree,
                                 FeatureDataTree aRuntimeTree, ScalarInternal<T> aScalar,
                                 boolean isLightWeightDeclareExpressionLifecycleEnabled)
  {
    ExpressionEvaluator expressionEvaluator = (ExpressionEvaluator) aDesigntimeTree.getNodeInfo().getFeatureData(Feature.AUTOCHAIN);

    if(expressionEvaluator != null && expressionEvaluator != ExpressionEvaluator.EMPTY){
      // With no input tracker recorded yet, evaluation always runs; once inputs are recorded, it
      // runs only when they report changes.
      if (inputsHaveChanged(aRuntimeTree))
      {
        evaluateExpressionWithDependencies(aPage, leafPropName, aRuntimeTree, aScalar, expressionEvaluator,
            isLightWeightDeclareExpressionLifecycleEnabled);
      } else {
        if (isLightWeightDeclareExpressionLifecycleEnabled)
        {
          logMessage(aScalar, "Inputs have not changed. Skipping expression evaluation");
        }
      }
    } else {
      if(isLightWeightDeclareExpressionLifecycleEnabled) {
        logMessage(aScalar,
            String.format("Skipping autochain as Expression evaluator is :%s", expressionEvaluator));
      }
    }
  }

  private boolean inputsHaveChanged(FeatureDataTree aRuntimeTree)
  {
    FeatureDataImpl.ChainingInfo chainingInfo = (FeatureDataImpl.ChainingInfo) aRuntimeTree.getNodeInfo().getFeatureData(Feature.AUTOCHAIN);
    DeclarativeInputs inputsTracker = chainingInfo != null ? chainingInfo.declarativeInputs : null;
    return inputsTracker == null || inputsTracker.hasChanges();
  }

  private void evaluateExpressionWithDependencies(PageInternal aPage, String leafPropName,
      FeatureDataTree aRuntimeTree, ScalarInternal<T> aScalar, ExpressionEvaluator expressionEvaluator,
      boolean isLightWeightDeclareExpressionLifecycleEnabled) {
    // Remembers whether the page already had a read tracker, so that a tracker added here is
    // removed afterwards while one that was already there stays; aPage becomes the page returned
    // by addFeatures, and tracking and evaluation use that page.
    boolean readTrackerPreExists = aPage.hasFeature(Feature.READ_TRACKER);
    if (! readTrackerPreExists) {
      aPage = (PageInternal) aPage.addFeatures(Feature.READ_TRACKER);
    }
    startTrackingDependencies(aPage, isLightWeightDeclareExpressionLifecycleEnabled, aScalar);

    try {
      evaluateExpression(aPage, leafPropName, aRuntimeTree, aScalar, expressionEvaluator);
    } finally {
      // Done in finally so the scope is popped and the inputs are stored even when evaluation
      // throws; otherwise the page would keep a pushed scope and the scalar would have no inputs
      // recorded.
      DeclarativeInputs inputsTracker = stopAndGetTrackingDependencies(aPage,
          isLightWeightDeclareExpressionLifecycleEnabled, aScalar, readTrackerPreExists);
      // Replaces the in-progress marker with a ChainingInfo whose flag is false and which carries
      // the collected inputs; inputsHaveChanged reads these on the next getValue.
      aScalar.getRuntimeTree().getWithFeatureAndData(Feature.AUTOCHAIN, aScalar, new FeatureDataImpl.ChainingInfo(false, inputsTracker));
    }
  }

  private DeclarativeInputs stopAndGetTrackingDependencies(PageInternal aPage,
      boolean isLightWeightDeclareExpressionLifecycleEnabled, ScalarInternal<T> aScalar, boolean readTrackerPreExists) {
    // ALWAYS_CHANGED is what gets stored when the page has no read tracker to ask.
    DeclarativeInputs declarativeInputs = DeclarativeInputs.ALWAYS_CHANGED;
    if(aPage.hasFeature(Feature.READ_TRACKER)) {
      ReadTrackerFeature feature = (ReadTrackerFeature) aPage .getFeature(Feature.READ_TRACKER);
      declarativeInputs = feature.getTrackersForPropertiesAccessed();
      // the target scalar's own change tracker is not counted among its inputs
      ChangeTracker currentTracker = (ChangeTracker) aScalar.getFeature(Feature.CHANGETRACKER);
      currentTracker.registerTracker();
      declarativeInputs.remove(currentTracker);
      // Pops the scope pushed in startTrackingDependencies, keeping pushes and pops paired on the
      // tracker.
      feature.popScope();
      if (!readTrackerPreExists) {
        aPage.removeFeatures(Feature.READ_TRACKER);
      }
    } else {
      if (isLightWeightDeclareExpressionLifecycleEnabled) {
        logMessage(aScalar,
            String.format("READ_TRACKER feature not present. The inputs are: %s",
                declarativeInputs));
      }
    }
    if (isLightWeightDeclareExpressionLifecycleEnabled) {
      logMessage(aScalar, String.format("The inputs are: %s", declarativeInputs));
    }
    return declarativeInputs;
  }

  private boolean startTrackingDependencies(PageInternal aPage,
      boolean isLightWeightDeclareExpressionLifecycleEnabled, ScalarInternal<T> aScalar) {
    boolean readTrackerPreExists = aPage.hasFeature(Feature.READ_TRACKER);
    if (! readTrackerPreExists) {
      aPage = (PageInternal) aPage.addFeatures(Feature.READ_TRACKER);
    }
    ReadTrackerFeature feature = (ReadTrackerFeature) aPage .getFeature(Feature.READ_TRACKER);
    if (isLightWeightDeclareExpressionLifecycleEnabled) {
      logMessage(aScalar, " Pushing scope for property read tracking");
    }
    // Opens a new scope so that only reads made during this evaluation are collected.
    feature.pushScope();
    return readTrackerPreExists;
  }

  private void evaluateExpression(PageInternal aPage, String leafPropName, FeatureDataTree aRuntimeTree,
                                  ScalarInternal<T> aScalar, ExpressionEvaluator expressionEvaluator)
  {
    // Marks the scalar as chaining before the expression runs, so getValue calls on this scalar
    // made during evaluation skip evaluation.
    chainingInProgress(aScalar, aRuntimeTree, true);
    try
    {
      // The expression sees the page through LegacyPageAdapter and is given the target property
      // name and the scalar itself.
      expressionEvaluator.evaluate(new LegacyPageAdapter(aPage, new PageFactoryImpl(aPage.getFeatureFactory())),
                                   leafPropName, aScalar);
    } catch (UnsupportedOperationException  e)
    {
      // Only UnsupportedOperationException is caught. It is rethrown when the scalar has
      // THROW_ERRORS; otherwise it is logged as a forced warning and the read goes on with the
      // stored value.
      if (aScalar.hasFeature(Feature.THROW_ERRORS))
      {
        throw e;
      }

      oLog.warnForced(new Throwable(), e.getMessage());

    } finally {
      // Clears the chaining flag in finally, so a failed evaluation does not leave the scalar
      // marked as chaining.
      chainingInProgress(null, aScalar.getRuntimeTree(), false);
    }
  }

  private void chainingInProgress(ScalarInternal<T> aScalar, FeatureDataTree aRuntimeTree, boolean state)
  {

    // Stores a ChainingInfo that carries only the flag; its inputs field is null.
    aRuntimeTree.getWithFeatureAndData(Feature.AUTOCHAIN, aScalar, new FeatureDataImpl.ChainingInfo(state, null));

  }

  private void logMessage(ScalarInternal<T> aScalar, String message )
  {
    AncestorLinkInfo ancLInfo = aScalar.getAncestorLinkInfo();
    // Each message is prefixed with the target property name, or with a marker when the scalar has
    // no ancestor link.
    lightWeightDeclareExpressionLifecycle.debug(String.format("Target Property : %s : %s",
        ancLInfo != null ?  ancLInfo.getName() : "#AncestorLinkAbsent#", message));
  }

}
