/*
 * Describes the options of one tracer session: which event types and rulesets to trace, with
 * switches to trace all of either, which named pages to trace, and flags for begin and end events,
 * breaks on warn, fail or exception, and display options. update takes the options from a raw Map.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

public abstract interface TracerSettings
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerSettings.java 205752 2016-07-28 10:29:09Z DevUserF $");

  /**
   * The options of a tracer session as the client sends them and as toMap writes them back: each
   * constant's text is the key of its option in the settings map ("Y" or "N" as value; the page
   * names to trace as one value separated by ";").
   */
  public static enum SETTING_TYPES
  {
    TAG_STATUSWARNBREAK("pzOptStatusWarnBreak"),
    TAG_STATUSFAILBREAK("pzOptStatusFailBreak"),
    TAG_EXCEPTIONBREAK("pzOptExceptionBreak"),
    TAG_TRACEEXCEPTION("pzOptTraceException"),
    TAG_TRACESTEPBEGIN("pzOptTraceStepBegin"),
    TAG_TRACESTEPEND("pzOptTraceStepEnd"),
    TAG_TRACEACTIVITYBEGIN("pzOptTraceActivityBegin"),
    TAG_TRACEACTIVITYEND("pzOptTraceActivityEnd"),
    TAG_TRACEWHENBEGIN("pzOptTraceWhenBegin"),
    TAG_TRACEWHENEND("pzOptTraceWhenEnd"),
    TAG_TRACEMODELBEGIN("pzOptTraceModelBegin"),
    TAG_TRACEMODELEND("pzOptTraceModelEnd"),
    TAG_TRACEACTIONBEGIN("pzOptTraceActionBegin"),
    TAG_TRACEACTIONEND("pzOptTraceActionEnd"),
    TAG_TRACEACCESSDENIED("pzOptTraceAccessDenied"),
    TAG_EXPANDJAVAPAGE("pzOptExpandJavaPage"),
    TAG_ABBREVIATEEVENTS("pzOptAbbreviateEvents"),
    TAG_LOCALVARS("pzOptLocalVars"),
    TAG_SETPAGENAMES("pzOptSetPageNames");

    /**
     * Set once by the constructor and final, so each constant keeps the same key for the life of
     * the program.
     */
    private final String mKey;

    private SETTING_TYPES(String aKey)
    {
      mKey = aKey;
    }

    /**
     * Returns the map key in place of the constant name. For example, string concatenation with
     * TAG_LOCALVARS yields "pzOptLocalVars", not "TAG_LOCALVARS", so code that needs the constant
     * name must call name().
     */
    @Override
    public String toString()
    {
      return mKey;
    }
  }

  public abstract boolean isEventTraceable(String aEventType);

  public abstract boolean isRuleSetTraceable(String aRuleSet);

  public abstract List<String> getNamedPagesToTrace();

  /**
   * The trace-all switches for event types and rulesets each have a getter and a setter. The other
   * option flags have only getters here, and update is the one remaining mutator.
   */
  public abstract boolean isTraceAllEventTypes();

  public abstract boolean isTraceAllRulesets();

  public abstract void setTraceAllEventTypes(boolean b);

  public abstract void setTraceAllRulesets(boolean b);

  /**
   * Takes a raw Map, the same type that toMap returns.
   */
  public abstract void update(Map aParamMap);

  public abstract boolean isTraceAccessDenied();

  public abstract boolean isTraceActivityBegin();

  public abstract boolean isTraceActivityEnd();

  public abstract boolean isTraceException();

  public abstract boolean isTraceModelBegin();

  public abstract boolean isTraceModelEnd();

  public abstract boolean isTraceActionBegin();

  public abstract boolean isTraceActionEnd();

  public abstract boolean isTraceStepBegin();

  public abstract boolean isTraceStepEnd();

  public abstract boolean isTraceWhenBegin();

  public abstract boolean isTraceWhenEnd();

  public abstract boolean isExpandJavaPage();

  public abstract boolean isAbbreviateEvents();

  public abstract boolean isExceptionBreak();

  public abstract boolean isStatusWarnBreak();

  public abstract boolean isStatusFailBreak();

  public abstract boolean isLocalVariableCollectionEnabled();

  /**
   * Returns a raw Map, so callers must cast its keys and values. The SETTING_TYPES constants
   * supply the key strings through toString.
   */
  public abstract Map toMap();
}
