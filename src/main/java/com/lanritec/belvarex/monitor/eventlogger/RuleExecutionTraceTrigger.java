/*
 * Fires a trace when an intercepted call's first argument is a StringMap whose class and rule
 * name, joined by a dot, fully match a regular expression. Each instance takes the next id of a
 * counter shared by the whole class.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Starts a trace when a rule whose name matches a pattern is executed: the executed rule's keys
 * (the first argument of the execution's join point) name it as class.name (pyClassName and
 * pyActivityName), which the pattern, a regular expression, must match whole. Serializable, as a
 * passivated requestor keeps its triggers.
 */
public class RuleExecutionTraceTrigger implements MethodExecutionTraceTrigger, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Static, so it is shared by every instance in the JVM and is not serialized; ids start at 1 and
   * only grow.
   */
  private static final AtomicLong oLastId = new AtomicLong();

  /**
   * Final and serialized with the trigger, so a restored trigger keeps its id, while new ones
   * continue from the live counter.
   */
  private final long mId = oLastId.incrementAndGet();
  /**
   * Pattern is Serializable, so the compiled expression travels with the trigger.
   */
  private final Pattern mPattern;

  public RuleExecutionTraceTrigger(final String aPattern) {
    // An invalid expression throws PatternSyntaxException here, so no trigger exists with a bad
    // pattern.
    mPattern = Pattern.compile(aPattern);
  }

  @Override
  public boolean trigger(final MethodExecutionTraceEvent aEvent) {
    final Object[] args = aEvent.getJoinPoint().getArgs();
    // Calls with no arguments or a first argument that is not a StringMap never start a trace.
    if (args.length == 0 || !(args[0] instanceof StringMap)) {
      return false;
    }
    final StringMap keys = (StringMap) args[0];
    // matches() needs the whole string to fit, e.g. "Work-.*\.Save" matches "Work-Cover.Save" but
    // not "Work-Cover.SaveAs".
    return mPattern.matcher(keys.getString("pyClassName") + "." + keys.getString("pyActivityName")).matches();
  }

  @Override
  public long getId() {
    return mId;
  }

  @Override
  public String getCategory() {
    return "RuleExecution";
  }

  /**
   * The pattern the executed rules are matched against.
   */
  @Override
  public String toString() {
    return mPattern.pattern();
  }
}
