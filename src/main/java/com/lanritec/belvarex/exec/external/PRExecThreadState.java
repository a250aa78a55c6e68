/*
 * Thread-level state for the execution subsystem. It extends PRThreadState with per-thread flags
 * for declarative processing, auto-chaining, the inference engine, change tracking, data page
 * loading and static content. It also keeps per-name records of data page freshness checks and
 * rule alerts. Most settings come as get/set pairs, and some setters return a boolean instead of
 * void.
 */
package com.lanritec.belvarex.exec.external;

import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

public interface PRExecThreadState
extends PRThreadState
{
  static final String VERSION = ModuleVersion.register("$Id: PRExecThreadState.java 168585 2015-12-21 14:54:46Z DevUserC $");

  public void clearDeclarativePageData();

  /**
   * Checked before a freshness evaluation and recorded with setEvaluatedFreshness under the same
   * page name; haveAlreadyGeneratedAlert and generatedAlertForRule do the same per rule name.
   */
  public boolean haveAlreadyEvaluatedFreshness(String pageName);

  public boolean haveAlreadyGeneratedAlert(String ruleName);

  public void generatedAlertForRule(String ruleName);

  public void setEvaluatedFreshness(String pageName);

  public DeclarativeContext getDeclarativeContext();

  /**
   * Start and end hooks for the alternate run-activities path, declared as a pair around it.
   */
  void handle_runActivitiesAltStart();

  void handle_runActivitiesAltEnd();

  public boolean isDeclarativePageName(String pageName);

  public boolean isDeclarativePageName(
      String pageName,
      DeclarativePageDefinition dataPageDef);

  public boolean isReadOnlyDeclarativePageName(String pageName);

  /**
   * Deprecated; isDeclarativePageName and isReadOnlyDeclarativePageName remain the non-deprecated
   * checks.
   */
  @Deprecated
  public boolean isAsyncDeclarativePageName(String pageName);

  public void setIsDeclarativePageName(String pageName, boolean isDeclarativePageName);

  /**
   * Auto-chaining has two flags, this one and getUserDisabledAutoChaining, each written through
   * its own setter.
   */
  public boolean getDisableAutoChaining();

  public void setDisableAutoChaining(boolean disableAutoChaining);

  public boolean getUserDisabledAutoChaining();

  public void setUserDisabledAutoChaining(boolean userDisabledAutoChaining);

  public boolean getInferenceEngineEnabled();

  public void setInferenceEngineEnabled(boolean inferenceEngineEnabled);

  /**
   * Unlike setInferenceEngineEnabled, this setter returns a boolean, as
   * setJavaPageObjectGenerationEnabled does.
   */
  public boolean setInferenceEngineLoad(boolean inferenceEngineLoad);

  public boolean getInferenceEngineLoad();

  public boolean getChangeTrackingEnabled();

  public void setChangeTrackingEnabled(boolean changeTrackingEnabled);

  public boolean getReadDeclareRulesEnabled();

  public void setReadDeclareRulesEnabled(boolean readDeclareRulesEnabled);

  public void setShrinkJavaScriptEnabled(boolean isShrinkJavaScriptEnabled);

  public boolean isShrinkJavaScriptEnabled();

  public RuntimeCache getDeclarativeRuntimeCache();

  /**
   * Stores the RuntimeCache that getDeclarativeRuntimeCache returns for this thread.
   */
  public void storeDeclarativeRuntimeCache(RuntimeCache declarativeRuntimeCache);

  public void setEnforceRelativePathInStaticTag(boolean enforceRelativePathInStaticTag);

  public boolean getEnforceRelativePathInStaticTag();

  public boolean getDisableAutoPopulate();

  public void setDisableAutoPopulate(boolean disableAutoPopulate);

  public boolean getDisableDataPageLoading();

  public void setDisableDataPageLoading(boolean disableDataPageLoading);

  public boolean getDisableDataPageReLoading();

  public void setDisableDataPageReLoading(boolean disableDataPageReLoading);

  public void setOriginRequestor(String origin);

  public String getOriginRequestor();

  public void setOriginThread(String origin);

  public String getOriginThread();

  public int getServiceGraphColor();

  public void setSerivceGraphColor(int serivceGraphColor);

  public void clearAlertData();

  public boolean getJavaPageObjectGenerationEnabled();

  public boolean setJavaPageObjectGenerationEnabled(boolean javaPageObjectGenerationEnabled);

  /**
   * Disable and restore are declared as a pair; restore takes no argument, so the implementation
   * must keep the state to return to.
   */
  void disableClipboardDeclarativeProcessing();

  void restoreClipboardDeclarativeProcessing();

  void logInferenceEngineDisabledStackTrace();

  void logAutochainingDisabledStackTrace();
}
