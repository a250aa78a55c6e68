/*
 * Static helpers that look up the cached RuntimeDeclarativeClass for a class name through
 * DeclarativeCacheManager and ask it for change references, triggers or index definitions. Each
 * helper returns null when no runtime class is found. The filtering helpers also return null
 * instead of an empty list when nothing matches, so callers must test for null.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class ProcessingSupport
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ProcessingSupport.java,v 1.1 2007/02/26 13:36:12 devuser Exp $");
  
  /**
   * Returns every change reference registered for the property on the class, unfiltered. The other
   * helpers narrow this down.
   */
  public static final List getPropertyCandidates (PRThreadImpl aThread, String aClassName, String aPropertyName)
  {
    RuntimeDeclarativeClass rdcOnClass = DeclarativeCacheManager.getRuntimeClass(aThread, aClassName);
    if (rdcOnClass == null)
      return null;
    
    return rdcOnClass.getChangeRefsForProperty(aThread, aPropertyName);
  }
  
  public static final List getUnqualifiedTriggers (PRThreadImpl aThread, String aTopLevelClass, String aAction)
  {
    RuntimeDeclarativeClass rdcOnClass = DeclarativeCacheManager.getRuntimeClass(aThread, aTopLevelClass);
    if (rdcOnClass == null)
      return null;
    
    return rdcOnClass.getTriggersForAction(aAction);
  }
  
  /**
   * Needs two runtime classes: the top-level page class and the class of the page that owns the
   * changed property. It keeps only references whose rule is an IndexRule and whose insKey the
   * top-level class considers, and returns their legacy forms.
   */
  public static final List getIndexDefinitionsForChange (PRThreadImpl aThread, String aTopLevelPageClass, VariableChange aChange)
  {
    RuntimeDeclarativeClass rdcTopLevelPageClass = DeclarativeCacheManager.getRuntimeClass(aThread, aTopLevelPageClass);
    RuntimeDeclarativeClass rdcChangeClass = DeclarativeCacheManager.getRuntimeClass(aThread, aChange.getParentPage().getClassName());
    
    if ((rdcTopLevelPageClass == null)||(rdcChangeClass == null))
      return null;

    List lstAllRefs = rdcChangeClass.getChangeRefsForProperty(aThread, aChange.getPropertyName());
    
    // The list is allocated only on the first match, so no match yields null.
    List lstResults = null;
    for (int i = 0; i < lstAllRefs.size(); i++)
    {
      AtomicChangeReference acrEntry = (AtomicChangeReference)lstAllRefs.get(i);
      if (!(acrEntry.getRule() instanceof IndexRule))
        continue;
      
      IndexRule irDef = (IndexRule)acrEntry.getRule();
      if (rdcTopLevelPageClass.considersInsKey(acrEntry.getRule().getInsKey()))
      {
        if (lstResults == null)
          lstResults = new ArrayList();
        lstResults.add(irDef.getLegacyForm());
      }
    }
    return lstResults;
  }
  
  public static List getIndexDefinitionsForClass (PRThreadImpl aThread, String aTopLevelClassName)
  {
    RuntimeDeclarativeClass rdcTopLevelPageClass = DeclarativeCacheManager.getRuntimeClass(aThread, aTopLevelClassName);
    if (rdcTopLevelPageClass == null)
      return null;
    
    return rdcTopLevelPageClass.getIndexesForClass();
  }
  
  /**
   * Keeps only references whose change type is "Will". The result is null both when the class is
   * unknown and when nothing matches.
   */
  public static List getAutoChainCandidates (PRThreadImpl aThread, String aClassName, String aPropertyName)
  {
    List lstResults = null;
    
    List lstAllRefs = getPropertyCandidates(aThread, aClassName, aPropertyName);
    if (lstAllRefs == null)
      return null;
    
    for (int i = 0; i < lstAllRefs.size(); i++)
    {
      AtomicChangeReference acrEntry = (AtomicChangeReference)lstAllRefs.get(i);
      if (acrEntry.getChangeType().equals("Will"))
      {
        if (lstResults == null)
          lstResults = new ArrayList();
        lstResults.add(acrEntry);
      }
    }
    return lstResults;
  }
}
