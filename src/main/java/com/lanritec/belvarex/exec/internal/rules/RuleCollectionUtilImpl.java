/*
 * Runs a Rule-Declare-Collection against a clipboard page through one shared instance. It opens
 * the collection rule keyed by the page's class and the given purpose, then pushes a stack frame
 * holding the parameters and the page. With that frame in place it lets RuleCollection process the
 * collection, and it pops the frame afterwards even if processing throws.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.exec.external.rules.RuleCollectionUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public final class RuleCollectionUtilImpl implements RuleCollectionUtil
{
  // Maintenance Markers
  public static final String COPYRIGHT = "Copyright (c) 2009  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register ("$Id: RuleCollectionUtilImpl.java 0 2019-10-10 14:59:01Z - $");

  private static final LogHelper oLog = new LogHelper(RuleCollectionUtilImpl.class);

  private RuleCollectionUtilImpl()
  {
  }

  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance.
   */
  private static final RuleCollectionUtilImpl gInstance = new RuleCollectionUtilImpl();

  public static final RuleCollectionUtilImpl getInstance()
  {
    return gInstance;
  }

  public void apply(ClipboardPage aInstance, String aPurpose, ParameterPage aParams, PegaAPI aPega)
  {
    // The guard avoids building the message string when debug logging is off.
    if (oLog.isDebugEnabled())
      oLog.debug("Applying Collection Rule " + aPurpose + " to instance of class " + aInstance.getClassName());

    try
    {
      // The rule is looked up by its class plus the instance's class name and the purpose.
      StringMap collectionKeys = new HashStringMap();
      collectionKeys.putString("pxObjClass", "Rule-Declare-Collection");
      collectionKeys.putString("pyClassName", aInstance.getClassName());
      collectionKeys.putString("pyPurpose", aPurpose);

      ClipboardPage collectionRule = aPega.getDatabase().open(collectionKeys, true);

      // A missing rule becomes an unchecked exception whose message shows the lookup keys.
      if (collectionRule == null)
        throw new PRRuntimeException("Could not find collection rule " + collectionKeys);

      // The rule's pyTrace flag decides whether processing runs with tracing.
      boolean runTrace = collectionRule.getBoolean("pyTrace");

      PRStackFrame frame = aPega.pushStackFrame(aParams, aInstance, false, false, PRStackFrame.Type.DEFAULT,
          "Apply Collection ", aPurpose);
      try
      {
        RuleCollection.processCollection(collectionRule, aInstance, runTrace, aPega);
      }
      finally
      {
        // Popping in finally keeps the stack frames balanced when processing throws.
        aPega.popStackFrame(frame, false);
      }
    }
    catch (DatabaseException ex)
    {
      // Database failures are rethrown unchecked, so callers need not handle DatabaseException.
      throw new PRRuntimeException(ex);
    }
  }
}
