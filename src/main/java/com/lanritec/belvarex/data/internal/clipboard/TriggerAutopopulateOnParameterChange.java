/*
 * A declarative action that, when performed, marks the data-page wrapper behind an auto-populated
 * property as dirty and re-notifies that property's change. perform resolves the rule's first
 * target reference against the base page, then chooses the wrapper by the property's shape. For a
 * page it uses the page's wrapper, and for a list the list's own wrapper. For an auto-populate
 * list without a wrapper, it uses the wrappers of matching list elements, found by walking
 * aPropRef backward. When the AutoPopulate Properties trace is enabled, it also logs a trace event
 * for the property handled.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.declare.DeclarativeAction;
import com.lanritec.belvarex.priv.declare.DeclarativeRule;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collection;

/**
 * Implementation of a declarative action that marks auto-populated properties dirty when
 * it is triggered
 */
public class TriggerAutopopulateOnParameterChange implements DeclarativeAction
{

  //- RCS ARTIFACT
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(TriggerAutopopulateOnParameterChange.class);
  
    public void perform(PRThread aThread, ClipboardPage aBasePage, String aPropRef, Collection<ClipboardProperty> aWatchedProperties, DeclarativeRule aDeclarativeRule)
    {
          // Only the first target reference is used. A rule with no target list, or whose first
          // entry is null, ends the action with nothing marked.
          ITrackableReference target = (ITrackableReference )(aDeclarativeRule.getTargetReferences() != null ? aDeclarativeRule.getTargetReferences().get(0) : null);
          if (target == null)
          {
            return;
          }
          
          ClipboardPage topLevelPage = aBasePage.getTopLevelPage();
          IPRThread pegaThread = (IPRThread)aThread;
          // Looked up from aBasePage by the target's original reference; when absent, nothing is
          // marked, re-notified or traced.
          ClipboardPropertyBase apProp = (ClipboardPropertyBase) aBasePage.getIfPresent(target.getOriginalReference(), true);
          if (apProp != null)
          {
              // Stays false unless a wrapper reports that it changed the associated status. That
              // result alone decides whether the change is re-noted below.
              boolean hasStatusChanged = false;
              if (apProp.isPage())
              {
                ClipboardPageBase apPage = (ClipboardPageBase)apProp.getPageValue(true);
                // Only pages whose Java page object is a PropertyDataPageWrapper have an
                // associated status to mark; other pages are left as they are.
                if (apPage != null && apPage.getJavaPageObject() instanceof PropertyDataPageWrapper)
                {
                  PropertyDataPageWrapper pagewrapper = (PropertyDataPageWrapper) apPage.getJavaPageObject();
                  hasStatusChanged = pagewrapper.setAssociatedPropertyStatusDirty(pegaThread);
                }
              }
              else if (apProp.isList())
              {
                // A list with its own wrapper is marked directly. Only lists without one that are
                // defined as auto-populate fall through to the element search.
                if (apProp.getJavaPageWrapper() != null)
                {
                  hasStatusChanged = apProp.getJavaPageWrapper().setAssociatedPropertyStatusDirty(pegaThread);
                }
                else
                {
                  if (apProp.getmIsDefinedAsAutoPopulate())
                  {
                    PropertyReferenceImpl propRef = PropertyReferencePoolImpl.get(aPropRef);
                    PropertyReferenceImpl elem = null;
                    // Walks aPropRef from its end toward its start. Each pass inspects the last
                    // remaining segment, and on a name match resolves the shortened reference
                    // against the top-level page. Every pass ends by dropping the last property.
                    while(propRef.size()>0)
                    {
                      elem = propRef.subReference(propRef.size()-1, propRef.size());
                      if (elem.getNodeName(1).equals(apProp.getName()))
                      {
                        // apProp is replaced here, so later passes compare against the resolved
                        // property's name, and the re-notify and trace act on it. If the reference
                        // no longer resolves, the action returns without re-notifying or tracing.
                        apProp = (ClipboardPropertyBase) propRef.getIfPresent(topLevelPage);
                        if(apProp == null)
                        {
                          return;
                        }
                        if(apProp.isListElement())
                        {
                          ClipboardPageBase apPage = (ClipboardPageBase) apProp.getPageValue(true);
                          if (apPage != null && apPage.getJavaPageObject() instanceof PropertyDataPageWrapper)
                          {
                            PropertyDataPageWrapper pagewrapper = (PropertyDataPageWrapper) apPage.getJavaPageObject();
                            // Each match overwrites hasStatusChanged, so only the last examined
                            // element's result decides the re-notify.
                            hasStatusChanged = pagewrapper.setAssociatedPropertyStatusDirty(pegaThread);
                          }
                        }
                      }
                      propRef = propRef.removeLastProperty();
                    }
                  }
                }
              }
              if (hasStatusChanged)
              {
                // In order to fire the immediate scope for the base property, it is necessary refire the immediate scope for this property
                apProp.noteChangeToValue(true, null, true);
              }
        
              // pegaThread is just aThread cast, so it is null only when no thread was passed.
              // Tracing also needs a public API with the AutoPopulate Properties trace enabled.
              if (pegaThread != null)
              {
                PegaAPI pega = (PegaAPI)pegaThread.getPublicAPI();
                if(pega!= null && pega.isTraceEnabled("AutoPopulate Properties",(String)null))
                {
                  ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI) apProp.getParentProperty();
                  boolean isParentTypeList = parentProperty != null  ? parentProperty.isList() : false;
                  // For a list element, the trace names the owning list and takes its class from
                  // the page that holds that list; otherwise it uses the property itself and its
                  // parent page.
                  String propertyName = isParentTypeList ? parentProperty.getName() : apProp.getName();
                  ClipboardPage aParent = apProp.isListElement() ?  (apProp.getParentProperty()).getParentPage(): apProp.getParentPage();
                  EngineClassInfo classInfo = (EngineClassInfo) ((ClipboardPageAPI) aParent).getClassInfo();
                  EngineDictionary.I dictionary = pegaThread.getDictionary();
                  String pzInsKey = dictionary.getInstanceKey(classInfo.getClassName(), propertyName);
                  String ruleSetName = dictionary.getRuleSet(classInfo.getClassName(), propertyName);
                  String ruleSetVer = dictionary.getRuleSetVersion(classInfo.getClassName(), propertyName);
                  // The label given to RuleTraceInfo is the class name and the property name,
                  // separated by a space.
                  RuleTraceInfo ruleInfo = new RuleTraceInfo(pzInsKey, StringUtils.concat(0, classInfo.getClassName()," ", propertyName),ruleSetName,ruleSetVer, null);
                  pega.logTraceEvent("AutoPopulate Properties", "Auto Populate", "GOOD", ruleInfo, pzInsKey, "Handling immediate scope operations for property " + propertyName, false , topLevelPage, true, null, null);
                }
              }
          }
    }
        
    /**
     * perform never reads aWatchedProperties; it works from the rule's target reference and
     * aPropRef alone.
     */
    public boolean shouldExtractWatchedProperties()
    {
        return false;
    }
}
