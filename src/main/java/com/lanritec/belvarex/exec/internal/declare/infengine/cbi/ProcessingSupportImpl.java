package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.IndexRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

/**
 *<p/>See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport} for more details
 *
 *@see com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport
 */
public class ProcessingSupportImpl extends LazyDeclarativeCacheManagerMember
  implements ProcessingSupport {
  private static final java.lang.String VERSION = ModuleVersion.register("$Id: ProcessingSupportImpl.java 14285 2011-09-19 18:25:19Z devuser1 $");

  ProcessingSupportImpl() { }
  
  /**
   * See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport#hasDeclaratives} for more information.
   */
  public final boolean hasDeclaratives(IPRThread aThread, String aClassName) {
    // Returns false both when the class has no runtime entry and when it has one with a rule count
    // of zero.
    RuntimeDeclarativeClass rdcOnClass = getManager().getRuntimeClass(aThread,aClassName);
    if (rdcOnClass == null)
      return false;
    return (rdcOnClass.getRuleCount() > 0);
  }  
  
  /**
   * See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport#getPropertyCandidates} for more information.
   */
  public final List<AtomicChangeReference> getPropertyCandidates(IPRThread aThread, String aClassName, String aPropertyName) {
    // Null means the class has no runtime entry; whatever getChangeRefsForProperty returns is
    // passed through unchanged.
    RuntimeDeclarativeClass rdcOnClass = getManager().getRuntimeClass(aThread,aClassName);
    if (rdcOnClass == null)
      return null;

    return rdcOnClass.getChangeRefsForProperty(aThread,aPropertyName);
  }
   
  /**
   * See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport#getUnqualifiedTriggers} for more information.
   */
  public final List getUnqualifiedTriggers(IPRThread aThread, String aTopLevelClass, String aAction) {
    // Null means the top-level class has no runtime entry; the triggers list for the action is
    // returned as the class holds it.
    RuntimeDeclarativeClass rdcOnClass = getManager().getRuntimeClass(aThread,aTopLevelClass);
    if (rdcOnClass == null)
      return null;

    return rdcOnClass.getTriggersForAction(aAction);
  }
  
  /**
   * See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport#getIndexDefinitionsForChange} for more information.
   */  
  public final List<IndexDefinition> getIndexDefinitionsForChange(IPRThread aThread, String aTopLevelPageClass, VariableChange aChange) {
    // Two lookups are needed: the change's own page class supplies the candidate references, while
    // the top-level page class decides which index rules apply in that context.
    RuntimeDeclarativeClass rdcTopLevelPageClass = getManager().getRuntimeClass(aThread,aTopLevelPageClass);
    RuntimeDeclarativeClass rdcChangeClass = getManager().getRuntimeClass(aThread,aChange.getParentPage().getClassName());
    
    // Null is returned when either class is unknown, when the property has no references, or when
    // no index rule applies; callers never get an empty list from this method.
    if (rdcTopLevelPageClass == null || rdcChangeClass == null)
      return null;

    // use the correct case version of the property name from the change here...
    List<AtomicChangeReference> lstAllRefs = rdcChangeClass.getChangeRefsForProperty(aThread,aChange.getPropertyName());
    if (lstAllRefs == null)
      return null;
    
    // Walk through looking for index ATOMIC change references, and collect the index rules on top,
    // checking to make sure that the rule is valid for the requested top level class context
    List<IndexDefinition> lstResults = null;
    for (int i = 0; i < lstAllRefs.size(); i++) {
      AtomicChangeReference acrEntry = lstAllRefs.get(i);
      if (acrEntry.getRule() instanceof IndexRule) {
        // index rule.  Confirm that it applies, and if so, add to the results
        IndexRuleImpl irDef = (IndexRuleImpl)acrEntry.getRule();
        // An index rule on the changed property is kept only when the top-level class considers
        // its handle, so the same embedded change can yield different indexes under different
        // top-level pages.
        if (rdcTopLevelPageClass.considersInsKey(acrEntry.getRule().getHandle())) {
          // The result list is created lazily, so no match leaves the return value null.
          if (lstResults == null)
            lstResults = new ArrayList<IndexDefinition>();
          lstResults.add(irDef.getLegacyForm());
        }
      }
    }
    
    return lstResults;
  }

  /**
   * See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport#getIndexDefinitionsForClass} for more information.
   */
  public List getIndexDefinitionsForClass(IPRThread aThread,
                                                            String aTopLevelClassName) {
    // Null means the class has no runtime entry; otherwise the class's own index list is returned.
    RuntimeDeclarativeClass rdcTopLevelPageClass = getManager().getRuntimeClass(aThread,aTopLevelClassName);
    if (rdcTopLevelPageClass == null)
      return null;

    return rdcTopLevelPageClass.getIndexesForClass();
  }

  /**
   * See {@link com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport#getAutoChainCandidates} for more information.
   */
  public List<AtomicChangeReference> getAutoChainCandidates(IPRThread aThread,
                                                          String aClassName,
                                                          String aPropertyName) {
    // Filters getPropertyCandidates down to "Will" change references; like that method it returns
    // null rather than an empty list.
    List<AtomicChangeReference> lstResults = null;
    List<AtomicChangeReference> lstAllRefs = getPropertyCandidates(aThread,aClassName,aPropertyName);
    if (lstAllRefs == null)
      return null;

    // walk through and find entries that are "Will" derived and add them to the list.  These are the ones
    // that may need auto updates.
    for (int i = 0; i < lstAllRefs.size(); i++) {
      AtomicChangeReference acrEntry = lstAllRefs.get(i);
      // The comparison is exact and case-sensitive, and it throws if a reference has a null change
      // type.
      if (acrEntry.getChangeType().equals("Will")) {
        if (lstResults == null)
          lstResults = new ArrayList<AtomicChangeReference>();
        lstResults.add(acrEntry);
      }
    }
    return lstResults;
  }
}
