/*
 * Implements the on-change declarative rule of class "Rule-Declare-OnChange", which watches
 * properties and names activities to run. applyFullImplDefinition copies the activity keys,
 * activity parameters and when-rule keys from the definition page into fields while holding the
 * instance lock. extractWatchReferencesForDeclarativeRule turns each .pyOnChanges entry into
 * BoundReference objects tagged "When". The public getters call validateUse() and then read those
 * fields under the same lock, so a reader sees the set written by the last apply.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OnChangeRule extends DeclarativeRule
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: OnChangeRule.java,v 1.4 2007/05/01 23:55:15 devuser Exp $");
  /**
   * The class object is resolved once through classForName and kept in cachedOnChangeRuleClass.
   * That field has no initializer of its own, so the value stored here during class initialization
   * is not overwritten later.
   */
  private static final LogHelper oLog = new LogHelper(OnChangeRule.cachedOnChangeRuleClass == null ? (OnChangeRule.cachedOnChangeRuleClass = classForName("com.lanritec.belvarex.engine.infengine.cbi.OnChangeRule")) : OnChangeRule.cachedOnChangeRuleClass);
  
  /**
   * Holds pyActivityName, pxObjClass and pyClassName for the activity, or an empty map when the
   * definition names no activity. The else-map works the same way.
   */
  private StringMap mActivityKeys;
  private StringMap mElseActivityKeys;
  /**
   * Holds only string-mode call parameters. An absent parameter page yields an empty map, not
   * null.
   */
  private StringMap mActivityParams;
  private StringMap mElseActivityParams;
  /**
   * Stays null unless .pyOnChangeWhen is non-empty, so getWhenRuleKeys can return null.
   */
  private StringMap mWhenKeys;
    
  public OnChangeRule
  (
    PRThreadImpl aThread,
    StringMap    aDefinition
  )
    throws
    DatabaseException
  {
    super(aThread, aDefinition);
  }
  
  public final String getObjClass ()
  {
    return "Rule-Declare-OnChange";
  }

  protected void applyFullImplDefinition (ClipboardPage aDefinition)
  {
    // The getters lock the same monitor, so all five fields are published together.
    synchronized(this)
    {
      this.mActivityKeys = extractActivityKeys(aDefinition, ".pyActivityName");
      this.mElseActivityKeys = extractActivityKeys(aDefinition, ".pyElseActivityName");
      this.mActivityParams = extractActivityParams(aDefinition, ".pyActivityCallParams");
      this.mElseActivityParams = extractActivityParams(aDefinition, ".pyElseActivityCallParams");
      
      String sWhen = aDefinition.getString(".pyOnChangeWhen");
      // Only the length of the when value is tested. The keys stored come from the definition's
      // own class, pyClassName and pyPurpose.
      if (sWhen.length() > 0)
      {
        this.mWhenKeys = new HashStringMap();
          
        this.mWhenKeys.putString("pxObjClass", aDefinition.getClassName());
        this.mWhenKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
        this.mWhenKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));
      }
    }
  }
  
  /**
   * Never returns null. A missing or empty activity name gives an empty map.
   */
  private StringMap extractActivityKeys (ClipboardPage aDefinition, String aPropertyName)
  {
    StringMap hsmKeys = new HashStringMap();
    
    String sActivityName = aDefinition.getStringIfPresent(aPropertyName);
    if ((sActivityName == null) || (sActivityName.length() == 0))
      return hsmKeys;
    
    hsmKeys.putString("pyActivityName", sActivityName);
    hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
    
    // The page context class wins when it is set. For example, pyPageContextClass "" and
    // pyClassName "Work-A" give the key pyClassName "Work-A".
    String sActivityClass = aDefinition.getString("pyPageContextClass");
    if (sActivityClass.length() == 0)
      sActivityClass = aDefinition.getString("pyClassName");
    hsmKeys.putString("pyClassName", sActivityClass);
    
    if (OnChangeRule.oLog.isDebugEnabled())
      OnChangeRule.oLog.debug("processOnChangeRulePage(): Using "+aPropertyName+" keys = "+hsmKeys.toString());
    return hsmKeys;
  }
  
  /**
   * Skips null keys and the pyTempPlaceHolder entry. Any other entry whose mode is not 's' is left
   * out and logged with the rule's pzInsKey.
   */
  private static StringMap extractActivityParams (ClipboardPage aRulePage, String aPropertyName)
  {
    HashStringMap hsmParams = new HashStringMap();
    
    ClipboardProperty propParams = aRulePage.getIfPresent(aPropertyName);
    if (propParams != null)
    {
      ClipboardPage cpParams = propParams.getPageValue();
      Iterator iterParams = cpParams.keySet().iterator();
      while (iterParams.hasNext())
      {
        String sKey = (String)iterParams.next();
        if ((sKey != null)&&(!sKey.equals("pyTempPlaceHolder")))
        {
          if (cpParams.getMode(sKey) == 's')
          {
            String sValue = cpParams.getString(sKey);
            hsmParams.putString(sKey, sValue);
          }
          else
          {
            OnChangeRule.oLog.warn("OnChange rule '" + aRulePage.getString("pzInsKey") + "' has non-String activity parameter: " + sKey);
          }
        }
      }
      if (oLog.isDebugEnabled())
        oLog.debug("processOnChangeRulePage(): Using "+aPropertyName+" params = "+hsmParams.toString());
    }
    
    return hsmParams;
  }

  protected boolean isStubDefinition (ClipboardPage aDefinition)
  {
    // A definition without .pyOnChanges counts as a stub.
    return(aDefinition.getIfPresent(".pyOnChanges") == null);
  }
  
  public int getScope ()
  {
    return 1;
  }
  
  protected ArrayList extractWatchReferencesForDeclarativeRule (PRThreadImpl aThread, ClipboardPage aInstance)
    throws
    DatabaseException
  {
    // A missing or empty .pyOnChanges list gives a warning and an empty result.
    ArrayList alResults = new ArrayList();
    
    ClipboardProperty propOnChangeProperties = aInstance.getIfPresent(".pyOnChanges");
    if ((propOnChangeProperties == null) || (propOnChangeProperties.size() == 0))
    {
      oLog.warn("Malformed Rule-Declare-OnChange definition (no values for pyOnChanges): " + getInsKey());
      return alResults;
    }
    
    String sPageContext = aInstance.getString("pyPageContext");
    String sPageContextClass = aInstance.getString("pyPageContextClass");
    if (sPageContextClass.equals(""))
      sPageContextClass = aInstance.getString("pyClassName");
    List lstPageNames = ReferenceEmitter.extractPageNames(aInstance);

    // Created lazily and at most once, only when the first entry needs the emitter path, then
    // reused for later entries.
    RulesetContext rcEnv = null;

    for (int i = 0; i < propOnChangeProperties.size(); i++)
    {
      // List elements are read with 1-based indexes, hence i + 1.
      ClipboardPage cpOnChangeWatch = propOnChangeProperties.getPageValue(i + 1);
        
      String sWatchedReference = cpOnChangeWatch.getString(".pyOnChangeProperty");
        
      int nLastSep = sWatchedReference.lastIndexOf('.');
      // A reference with no period gets one prepended and is treated as top-level. For example,
      // "Status" becomes ".Status" with nLastSep 0.
      if (nLastSep == -1)
      {
        oLog.warn("Watch property reference \"" + sWatchedReference + "\" does not start with a leading period. Rewriting reference!");
        sWatchedReference = '.' + sWatchedReference;
        nLastSep = 0;
      }
        
      // A single-level reference with no page context binds straight to the context class. For
      // example, ".Status" gives one BoundReference. "Order.Total" has its last period at 5 and
      // takes the emitter path.
      if ((nLastSep == 0)&&(sPageContext.equals("")))
      {
        alResults.add(new BoundReference(this, sPageContextClass, sWatchedReference, "When"));
      }
      else
      {
        if (rcEnv == null)
          rcEnv = new RulesetContextImpl(aInstance, (DatabaseImpl)aThread.getDatabase());
        
        // Each part produced by the emitter becomes its own reference, bound to getAppliesTo()
        // instead of the page context class.
        ReferenceEmitter reCollect = new ReferenceEmitter(rcEnv, getAppliesTo(), sPageContext, sPageContextClass, sWatchedReference, lstPageNames);
        List lstParts = reCollect.getReferenceParts();
        for (int j = 0; j < lstParts.size(); j++)
        {
          ReferencePart rpEntry = (ReferencePart)lstParts.get(j);
          alResults.add(new BoundReference(this, getAppliesTo(), rpEntry, "When"));
        }
      }
    }
    return alResults;
  }
  
  public int getLegacyFlavorConst ()
  {
    return 4;
  }
    
  public char getLegacyInvocationMode ()
  {
    return 'i';
  }
  
  /**
   * Only index 0 is accepted; any other index throws IllegalStateException before validateUse
   * runs.
   */
  public StringMap getActivityKeys (int aIndex)
  {
    if (aIndex != 0)
      throw new IllegalStateException("must always be 0");
    validateUse();
    synchronized(this)
    {
      return this.mActivityKeys;
    }
  }
  
  public StringMap getActivityParams (int aIndex)
  {
    if (aIndex != 0)
      throw new IllegalStateException("must always be 0");
    validateUse();
    synchronized(this)
    {
      return this.mActivityParams;
    }
  }

  public StringMap getElseActivityKeys (int aIndex)
  {
    if (aIndex != 0)
      throw new IllegalStateException("must always be 0");
    validateUse();
    synchronized(this)
    {
      return this.mElseActivityKeys;
    }
  }
  
  public StringMap getElseActivityParams (int aIndex)
  {
    if (aIndex != 0)
      throw new IllegalStateException("must always be 0");
    validateUse();
    synchronized(this)
    {
      return this.mElseActivityParams;
    }
  }

  /**
   * May return null when the definition had no when condition.
   */
  public StringMap getWhenRuleKeys ()
  {
    validateUse();
    synchronized(this)
    {
      return this.mWhenKeys;
    }
  }
  
  protected boolean isForwardChaining ()
  {
    return true;
  }
 
  static Class cachedOnChangeRuleClass;
    
  /**
   * Rethrows ClassNotFoundException as NoClassDefFoundError, an unchecked Error, so the lookup can
   * run in a static field initializer.
   */
  static Class classForName (String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException _ex)
    {
      throw new NoClassDefFoundError(_ex.getMessage());
    }
  }
}
