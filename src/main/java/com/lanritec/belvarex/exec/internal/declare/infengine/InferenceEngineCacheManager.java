package com.lanritec.belvarex.exec.internal.declare.infengine;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Inference Engine cache manager class holding the caches of the inference
 * engine, such as the variable designation classes. INTERNAL USE ONLY.
 */
class InferenceEngineCacheManager extends InferenceEngineBase
{
  //////////////////////////////////////////////////////////////////////////////
  private static final String VERSION = ModuleVersion.register(
      "$Id: InferenceEngineCacheManager.java 596 2009-10-05 15:57:42Z jdoe $" );

  ///////////////////////////////////////////////////////////////////////////////
  //
  //  D A T A   M E M B E R S
  //
  ///////////////////////////////////////////////////////////////////////////////
  private static final int DEFAULT_MINUTES_TO_MRU_CLEAR = 30;

  // Shared marker object for network cache entries.
  public static final Object gNetNotInitialized = new Object();

  protected Map gExpressionNetworks;

  // The set of variable designation classes.
  protected Set gVariableDesignationClasses;

  protected Map gIndexReferenceCache;

  protected Map gRuleReferenceSets;

  protected Map gConstraintNetworks;

  protected Map gOnChangeNetworks;

  protected Map gTriggerDependencyNetworks;
  protected Map gTriggerActionNetworks;

  protected Map gPropertyToExpressionMap;

  /**
   * Both alert settings are read once, when the instance is created. Later changes to the settings
   * reach an existing manager only through the setters below.
   */
  private boolean gDeclarativeLookupTimeAlertEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/declarative/lookupTime/enabled", true);
  private int gDeclarativeLookupTimeThresholdMS = PREngineProvider.getExec().getSettings().getAsInt("alerts/declarative/lookupTime/thresholdMS", 1000);


  /////////////////////////////////////////////////////////////////////////////
  //
  //  P U B L I C   M E T H O D S
  //
  /////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////
  /**
   *  Instantiates the <code>InferenceEngineCacheManager</code> object and
   *  creates its empty caches.
   */
  public InferenceEngineCacheManager()
  {
    // Every cache is a concurrent or synchronized collection because it may be read and updated
    // from several requestor threads at the same time.
    gExpressionNetworks = new ConcurrentHashMap();
    // A synchronized set guards single calls such as contains, but iterating over it still needs a
    // lock on the set.
    gVariableDesignationClasses = Collections.synchronizedSet(new HashSet());
    gIndexReferenceCache = new ConcurrentHashMap();
    gConstraintNetworks = new ConcurrentHashMap();
    gOnChangeNetworks = new ConcurrentHashMap();
    gTriggerDependencyNetworks = new ConcurrentHashMap();
    gTriggerActionNetworks = new ConcurrentHashMap();
    gRuleReferenceSets = new ConcurrentHashMap();
    gPropertyToExpressionMap = new ConcurrentHashMap();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Returns true if className is a variable designation class or a class
   * that inherits from one.
   */

  boolean containsClass(String aClassName, PRThread aThread)
  {
    boolean res = false;

    // Restricted system classes are rejected before any lookup, so they never count as variable
    // designation classes, even when listed in the set or inheriting from a listed class.
    if (isRestrictedSystemClass(aClassName))
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("containsClass returning " + res + " for all system classes, including:  " + aClassName);
      }
      return res;
    }

    // method 1:

    if (gVariableDesignationClasses.contains(aClassName))
    {
      res = true;
    }

    // method 2:

    else
    {
      // Without a thread there is no database to resolve the class definition, so only an exact
      // match in the set is recognised and inherited designation is reported as false.
      if (aThread != null)
      {
        // This holds the name currently being checked, so the debug output traces each ancestor in
        // turn.
        String parentClassName = aClassName;  // For debug message
        if (oLog.isDebugEnabled())
        {
          oLog.debug("containsClass: Checking " + parentClassName);
        }
        ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
        if (classDef != null)
        {
          Iterator ancestorIter = classDef.getAncestorIter();
          // The ancestors are searched in the order the class definition returns them, and the
          // loop stops at the first one found in the set. An unknown class (null definition) is
          // treated as not contained rather than raising an error.
          while (ancestorIter.hasNext())
          {
            ClassDefinition ancestor = (ClassDefinition)ancestorIter.next();
            parentClassName = ancestor.getName();
            if (oLog.isDebugEnabled())
            {
              oLog.debug("containsClass: Checking " + parentClassName);
            }
            if (gVariableDesignationClasses.contains(parentClassName))
            {
              res = true;
              break;
            }
          }
        }
        else
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("containsClass: Class def not found.");
          }
        }
      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("containsClass has no Thread to use");
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("containsClass: returning " + res + " for:  " + aClassName);
    }

    return res;
  }

  /**
   * This method is used by the system pulse. It opens the instance and, if it
   * is found, calls the parameterized noteChange().
   */
  public void noteChange(EngineDatabase aDb,
      ClassDefinition aClassDef,
      String aInsKey)
  {
    String instanceClass = aClassDef.getName();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("noteChange()  (via System Pulse): " + instanceClass + ", key='" + aInsKey + "'");
    }

    try
    {

      // If the instance cannot be opened, the result is null and the change is skipped silently.
      // Only a page that was actually read is passed on, and it is always reported as a non-delete
      // change.
      ClipboardPage instancePage = aDb.open(aInsKey, false);

      if (instancePage != null)
      {
        // Call noteChange overload.
        noteChange(instancePage, false, aDb.getThread());
      }
    }
    // If the data is bad, we don't want to stop processing, we'll
    // just log the instance where it broke down and continue.
    catch (BadClassDefinitionException bcdEx)
    {
      // A bad class definition is logged as a warning, not rethrown, so one broken instance does
      // not stop the system pulse from processing the remaining changes.
      oLog.warn("Bad class definition encountered in Inference Engine: " +
          bcdEx.getMessage(), bcdEx);
    }
    catch (DatabaseException de)
    {
      // Database failures are also logged and swallowed here, so the caller never sees an
      // exception from this method.
      oLog.error("Unable to open specified instance", de);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  /**
   * Called when instances are added or deleted. Currently performs no
   * processing; a null page is ignored.
   */
  public void noteChange(StringMap aInstancePage,
      boolean aIsDelete,
      PRThread aThread)
  {
    // A null page returns immediately. A non-null page also falls through with no effect.
    if (aInstancePage == null)
    {
      return;
    }
  }

  public boolean isGDeclarativeLookupTimeAlertEnabled()
  {
    return gDeclarativeLookupTimeAlertEnabled;
  }

  public void setGDeclarativeLookupTimeAlertEnabled(boolean declarativeLookupTimeAlertEnabled)
  {
    gDeclarativeLookupTimeAlertEnabled = declarativeLookupTimeAlertEnabled;
  }

  public int getGDeclarativeLookupTimeThresholdMS()
  {
    return gDeclarativeLookupTimeThresholdMS;
  }

  public void setGDeclarativeLookupTimeThresholdMS(int declarativeLookupTimeThresholdMS)
  {
    gDeclarativeLookupTimeThresholdMS = declarativeLookupTimeThresholdMS;
  }
}
