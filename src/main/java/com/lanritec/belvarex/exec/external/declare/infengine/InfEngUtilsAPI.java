package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;

/**
 * API's exposed from InfEngUtils.
 */
public interface InfEngUtilsAPI extends InfEngUtils
{
  public final static String VERSION = ModuleVersion.register("$Id: InfEngUtilsAPI.java 96598 2014-07-07 06:56:59Z DeveloperD $");

  /**
   * Tells the engine, for the given stack frame, that the end user has disabled auto chaining.
   */
  public void endUserDisabledAutoChaining(IPRStackFrame stackFrame);

  /**
   * Source of the listener to which declarative events are reported.
   */
  public DeclarativeReporterListener getDeclarativeReporterListener();

  public String checkTarget(String topClass, String topName, String propRef);

  public String isTarget(ClipboardPage topClip, String topClass, String topName, String propRef);

  /**
   * Determines if change tracking is enabled for the specified property reference. This method
   * normally returns <code>true</code>. But if no rules sets have been specified for declarative
   * rule execution, then it will likely return <code>false</code> if there are no matching rules.
   * 
   * @param effectiveReference Property reference.
   */
  public boolean requiresChangeTracking(String effectiveReference);

  /**
   * Called by declarative rule evaluation to start change tracking.
   */
  public void startTrackingOutput();

  /**
   * Called by declarative rule evaluation to finish change tracking.
   * 
   * @return A map of changed property values.
   */
  public StringMap finishTrackingOutput();

  /**
   * The collection-expression flags below are a set: note marks one as identified, disable clears
   * the flag, and isCollectionExpressionIdentified reads it.
   */
  public boolean isEvaluatingCollectionExpression();

  public String getCurrentTargetPropertyReference();

  public void noteCollectionExpressionWasIdentified();

  public void disableCollectionExpressionFlag();

  public boolean isCollectionExpressionIdentified();

}
