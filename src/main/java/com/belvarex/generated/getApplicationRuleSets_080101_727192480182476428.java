package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

// -----------------------------------------------------------------------------
// NOTE: THIS FILE IS GENERATED.  DO NOT MODIFY.  CHANGES MADE TO THIS FILE WILL
// BE LOST.
// -----------------------------------------------------------------------------

/*
 * This function is the one to use if you need to create a list of all RuleSets
 * associated with the user's application stack.
 */
public class getApplicationRuleSets_080101_727192480182476428 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper (pega_rules_utilities.class);
  /*
   * Wrapper method called by the rules engine
   * 
   * The arguments (in order) are:
   * 
   * aArgs[0] - Type: String
   * 
   * aArgs[1] - Type: String
   * 
   * aArgs[2] - Type: ClipboardProperty
   * 
   * aArgs[3] - Type: Boolean
   * 
   * aArgs[4] - Type: String
   * 
   * aArgs[5] - Type: HashMap
   */

  public Object invoke (Object[] aArgs) throws Exception
  { 
    // The six arguments are cast in the fixed order listed above; a wrong type at any position
    // fails with ClassCastException before the rule runs, and a null aArgs[3] fails when the
    // Boolean is unboxed.
    boolean pzReturnValue = getApplicationRuleSets08_01_01(
		         (String) (aArgs[0]),		// Type: String    
		   		   (String) (aArgs[1]),		// Type: String    
		   		   (ClipboardProperty) (aArgs[2]),		// Type: ClipboardProperty    
		   		   (Boolean) (aArgs[3]),		// Type: Boolean    
		   		   (String) (aArgs[4]),		// Type: String    
		   		   (HashMap) (aArgs[5])		// Type: HashMap    
                 );

    return pzReturnValue;
  } 

  /*
   * Rule method code
   * Walks the application stack of the given application and adds each RuleSet
   * (without version) once to cpAppRuleSetsStringList, in stack order.
   */
  public static final boolean getApplicationRuleSets08_01_01(
    String strAppName,
    String strAppVersion,
    ClipboardProperty cpAppRuleSetsStringList,
    boolean bInitializeApplication,
    String strWorkPoolRuleSet,
    HashMap hmRuleSetList)
  {
    // Without a target list there is nothing to fill, so the call reports failure before any page
    // or parameter is created.
    if (cpAppRuleSetsStringList == null)
    {
      return false;
    }

    PublicAPI tools = getPublicApi();

    ClipboardPage pgThread = tools.getThread().getThreadPage();
    ClipboardPage pgApplication = tools.createPage("Rule-Application", "");
    pgApplication.putString("pyProductName", strAppName);
    pgApplication.putString("pyProductVersion", strAppVersion);
    ClipboardPage pgAppStack = null;
    // The data page is looked up against the current parameter page, so these two parameters must
    // be set before findPage to select the right stack.
    tools.putParamValue("TopAppName", strAppName);
    tools.putParamValue("TopAppVersion", strAppVersion);
    pgAppStack = tools.findPage("D_ApplicationStack", tools.getParameterPage());

    if (pgAppStack != null)
    {
      // Each result is opened in turn; the order of pxResults becomes the order of RuleSets in the
      // output list.
      Iterator itr = pgAppStack.getProperty("pxResults").iterator();
      while (itr.hasNext())
      {
        ClipboardProperty resultsProp = (ClipboardProperty)itr.next();
        ClipboardPage resultsPage = resultsProp.getPageValue();
        ClipboardPage pgOpenResult = null;
        try
        {
          // A database error or a missing record stops the whole walk with false, leaving any
          // RuleSets already added in the list.
          pgOpenResult = tools.getDatabase().open(resultsPage, false);
        }
        catch (DatabaseException dbEx)
        {
          oLog.error("Unable to open user's application", dbEx);
     	  return false;
        }
        if (pgOpenResult == null)
        {
          return false;
        }
        // The map is created only on the first pass when the caller passes none; the list is then
        // emptied from the highest index down because clipboard indices start at 1, e.g. size 3
        // removes 3, 2, then 1.
        if (hmRuleSetList == null)
        {
          hmRuleSetList = new HashMap();
          // Get the current size of AppRuleSets List
          int listSize = cpAppRuleSetsStringList.size();

          // Now that we have the hashmap, clear out the StringCollection.
          while (listSize > 0)
          {
            // The property indices begin at 1, not zero.
            cpAppRuleSetsStringList.remove(listSize--);
          }
        }

        // Add the development RuleSet first.
        if (bInitializeApplication)
        {
          // The development RuleSet is added ahead of the current application's RuleSets on each
          // pass, but the map check keeps it to one entry.
          String strDevelopRuleSet = pgThread.getString("pxDevelopRuleSet");
          if ((strDevelopRuleSet.length() != 0) && (!hmRuleSetList.containsKey(strDevelopRuleSet)))
          {
            cpAppRuleSetsStringList.add(strDevelopRuleSet);
            hmRuleSetList.put(strDevelopRuleSet, strDevelopRuleSet);
          }
        }

        // Collect the RuleSets listed on the opened application.
        ClipboardProperty cpRuleAppRuleSets = pgOpenResult.getProperty(".pyRuleSetList");
        Iterator itRuleAppRuleSets = cpRuleAppRuleSets.iterator();

        while (itRuleAppRuleSets.hasNext())
        {
          // Each one can only be added once.
          // In case the Application RuleSets are specified with
          // versions, we split them out.
          String strAppRuleSet = ((ClipboardProperty)itRuleAppRuleSets.next() ).getStringValue();

          // The colon is searched from the end and cut only when it is past position 0, so
          // "MyRules:01-01-01" becomes "MyRules" while a name starting with a colon is kept whole.
          if (!strAppRuleSet.equals("") && strAppRuleSet != null)
          {
            int nColon = strAppRuleSet.lastIndexOf(":");
            if (nColon > 0)
            {
              strAppRuleSet = strAppRuleSet.substring(0, nColon);
            }
            // The hashmap speeds up the duplicate check; adding to the list
            // at this point preserves the sequence of rulesets.
            if (!hmRuleSetList.containsKey(strAppRuleSet))
            {
              cpAppRuleSetsStringList.add(strAppRuleSet);
              hmRuleSetList.put(strAppRuleSet, strAppRuleSet); // add it into the hashmap
            }

            // The work pool check runs even when the RuleSet was already in the map, so a
            // duplicate can still set the thread flag.
            if (bInitializeApplication)
            {
              // Flag the thread when the work pool RuleSet is among the application RuleSets.
              if (strAppRuleSet.equals(strWorkPoolRuleSet))

              {
                pgThread.getProperty("pxApplicationRuleSetsMatchWorkpool").setValue(true);
              }
            }
          }
        } // End while over AppRuleSets in Application referenced rule
      }
      // Reaching the end of the stack returns true even if pxResults was empty and nothing was
      // added.
      return true;
    }

    return true;
  }

  /**
   * Index 4 holds the RuleSet name and index 2 its version, which getRuleSetForUnqualifiedVersion
   * returns as a pair.
   */
  private final static String[] pzMetadataString =
    {
      "getApplicationRuleSets",
      "RULE-UTILITY-FUNCTION UTILITIES GETAPPLICATIONRULESETS #20180713T131443.093 GMT",
      "08-01-01",
      "20180713T131443.093 GMT",
      "Pega-RULES",
      "Final"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return (new String[] {pzMetadataString[4] , pzMetadataString[2]});
  } 
/**
 * Links the call on first use and caches the call site in cell 0; a linkage failure is cached too
 * and rethrown on every later call.
 */
private static PublicAPI getPublicApi()
{
  Linkage linked = Linkage.cells.get(0);
  if (linked == null)
  {
  try
  {
    // The call site's target type must equal getPublicApiType, or createCallSite rejects it with
    // WrongMethodTypeException.
    linked = Linkage.store(0, Linkage.createCallSite(linkFunctionHandle(), MethodHandles.lookup(), "getPublicAPI", getPublicApiType(), "pega_rules_utilities", "getPublicAPI--()"), null);
  }
  catch (LinkageError e)
  {
    linked = Linkage.store(0, null, e);
  }
  }
  try
  {
    // invokeExact requires the exact cast to PublicAPI and no arguments to match the linked type.
    return (PublicAPI) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact();
  }
  catch (Throwable tt)
  {
    throw Linkage.<RuntimeException>rethrow(tt);
  }
}

private static MethodHandle linkFunctionHandle()
{
  Linkage linked = Linkage.cells.get(1);
  if (linked == null)
  {
  try
  {
    linked = Linkage.store(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
  }
  catch (ReflectiveOperationException e)
  {
    linked = Linkage.store(1, null, Linkage.toLinkageError(e));
  }
  catch (LinkageError e)
  {
    linked = Linkage.store(1, null, e);
  }
  }
  return (MethodHandle)linked.get();
}

private static MethodType linkFunctionType()
{
  Class<?>[] tt = new Class<?>[4];
  tt[0] = java.lang.invoke.MethodHandles.Lookup.class;
  tt[1] = String.class;
  tt[2] = java.lang.invoke.MethodType.class;
  tt[3] = Object[].class;
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, tt);
}

private static MethodType getPublicApiType()
{
  Class<?>[] tt = new Class<?>[0];
  return MethodType.methodType(PublicAPI.class, tt);
}

/**
 * Holds one linked value or linkage error per cell; compareAndSet keeps the first result stored,
 * so threads racing to link all end up using the same entry.
 */
private static final class Linkage
{
  Linkage(Object value, LinkageError error)
  {
    this.value = value;
    this.error = error;
  }
  static Linkage store(int position, Object value, LinkageError error)
  {
    // A losing thread's new Linkage is discarded and the stored one is returned instead.
    cells.compareAndSet(position, null, new Linkage(value, error));
    return cells.get(position);
  }
  Object get()
  {
    if (error != null)
    {
      throw error;
    }
    else
    {
      return value;
    }
  }
  static Object createCallSite(MethodHandle b, Object... args)
  {
    try
    {
      Object binding = b.invokeWithArguments(args);
      if (! (binding instanceof java.lang.invoke.CallSite))
      {
        throw new ClassCastException();
      }
      // args[2] is the expected MethodType passed by the caller; it is compared against the target
      // type before the binding is accepted.
      if (!(((java.lang.invoke.CallSite) binding).getTarget().type().equals(args[2])))
      {
        throw new WrongMethodTypeException();
      }
      return binding;
    }
    catch (java.lang.Error e)
    {
      throw e;
    }
    catch (java.lang.Throwable t)
    {
      throw new BootstrapMethodError(t);
    }
  }
  static Object resolveConstant(MethodHandle b, Object... args)
  {
    try
    {
      if(b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class)
      {
        throw new BootstrapMethodError();
      }
      MethodHandle binding = MethodHandles.identity((Class<?>)args[2]);
      return binding.invoke(b.invokeWithArguments(args));
    }
    catch (java.lang.Error e)
    {
      throw e;
    }
    catch (java.lang.Throwable t)
    {
      throw new BootstrapMethodError(t);
    }
  }
  static LinkageError toLinkageError(ReflectiveOperationException working)
  {
    // A cause that is already a LinkageError is returned as is; otherwise the error type follows
    // the reflective exception, defaulting to IncompatibleClassChangeError.
    if (working.getCause() instanceof LinkageError)
    {
      return (LinkageError)working.getCause();
    }
    LinkageError result = new IncompatibleClassChangeError(working.getMessage());
    if (working instanceof IllegalAccessException)
    {
      result = new IllegalAccessError(working.getMessage());
    }
    if (working instanceof NoSuchMethodException)
    {
      result = new NoSuchMethodError(working.getMessage());
    }
    if (working instanceof NoSuchFieldException)
    {
      result = new NoSuchFieldError(working.getMessage());
    }
    result.initCause( working.getCause()==null ? working : working.getCause() );
    return result;
  }
  /**
   * The unchecked cast lets a checked Throwable leave a method that declares none; callers write
   * throw in front only to satisfy the compiler.
   */
  static <T extends Throwable> RuntimeException rethrow(java.lang.Throwable th) throws T
  {
    throw (T) th;
  }
final Object value;
final LinkageError error;
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
}

} // end of class.
