/*
 * Validates one layout cell of a section, reporting problems as messages on the cell's clipboard
 * properties instead of throwing. invoke unpacks an argument array into ValidateCell08_03_01,
 * which reads the cell page, the section body above it and its user-data and mode pages, runs a
 * branch chosen by pyType, then applies format, tooltip and when-condition checks. Lookups go
 * through private static wrappers that each link a call site into their own LinkageCell slot on
 * first use, via one shared bootstrap handle, and cache any link failure. Some values are
 * rewritten in place, and pzPropList on the parameter page carries FIELD values between cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so a caller holding only a Function can run the check through invoke with an
 * argument array; the work itself is done by the static ValidateCell08_03_01, which can also be
 * called directly with typed arguments.
 */
public class ValidateCell_080301_8837694172311270351 extends com.belvarex.generated.pega_uiengine_harnessvalidate implements Function  
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);
  /**
   * Unpacks the five arguments by position: index 0 is the cell property, 1 the class name, and 2
   * to 4 the JSR-compliance, localize and design-mode flags, each unboxed from Boolean. The check
   * reports only through clipboard messages, so the result is null.
   */
  public Object invoke(Object args[]) throws Exception {
    ValidateCell08_03_01(
      (ClipboardProperty)args[0],
      (String)args[1],
      ((Boolean)args[2]).booleanValue(),
      ((Boolean)args[3]).booleanValue(),
      ((Boolean)args[4]).booleanValue()
    );
    return null;
  }
  
  /**
   * Checks the cell held by cp_thisCell against strClassName, the class the section applies to.
   * Problems become messages on the cell's properties; a few values are also rewritten in place (a
   * bare property name gains a leading dot, found rule names replace typed ones, a button's
   * visibility may become OTHER). When a value starts with "Top.", strClassName is replaced by the
   * strTopClass parameter, and every later step in the same call that takes strClassName then uses
   * that class.
   */
  public static final void ValidateCell08_03_01(ClipboardProperty cp_thisCell, String strClassName, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode)
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    // tools supplies the parameter page, the dictionary, the database and the page lookups that
    // the rest of the method relies on.
    tools = thisThread.getPublicAPI();
    ClipboardPage pg_temp = null;
    ClipboardPage pg_temp2 = null;
    // The cell property holds a page; every per-cell setting below is read from that page rather
    // than from the property itself.
    ClipboardPage pg_thisCell = cp_thisCell.getPageValue();
    String strType = pg_thisCell.getString("pyType");
    String strBodyName = "pyBody";
    // The section body sits three parent levels above the cell page; its body type decides the
    // date-range message and the dynamic-layout handling below.
    ClipboardPage sectionBody = pg_thisCell.getParentPage().getParentPage().getParentPage();
    String strBodyType = sectionBody.getString("pyBodyType");
    boolean isDynamicLayout = false;
    // strBodyName + "Type" is "pyBodyType", the same property already read into strBodyType, so
    // isDynamicLayout is true exactly when strBodyType equals SIMPLELAYOUT.
    isDynamicLayout = sectionBody.getString(strBodyName + "Type").equals("SIMPLELAYOUT");
    // The cell's top-level page is the page that receives the WorkArea best-practice warning
    // further down.
    ClipboardPage sectionPage = pg_thisCell.getTopLevelPage();
    ClipboardProperty cp_pyValue = pg_thisCell.getProperty("pyValue");
    String strValue = cp_pyValue.getStringValue();
    boolean bIsProRefSecInc = false;
    // A cell whose pySectionSource is "property" in any case is excluded from the SUB_SECTION
    // branch below; such a cell matches no type branch and gets only the common checks at the end.
    ClipboardProperty cp_pySectionSource = pg_thisCell.getProperty("pySectionSource");
    if(cp_pySectionSource != null) {
      if("property".equalsIgnoreCase(cp_pySectionSource.getStringValue()))
        bIsProRefSecInc = true;
    }
    // Empty then-branch: the date-range message is added only when the body is not a simple layout
    // and pyDateType is daterange in any case. The message text is the key, a tab, then the
    // lowercased body type, the tab-separated key-and-parameter form used by every parameterised
    // message in this method.
    if(strBodyType.equals("SIMPLELAYOUT") || !"daterange".equalsIgnoreCase(pg_thisCell.getString("pyDateType"))) { }
    else
    {
      pg_thisCell.addMessage((new StringBuilder()).append("pyValidate-DateRange\t").append(strBodyType.toLowerCase()).toString());
    }
    IAssemblyStreamSupport fuaObject = null;
    // The pyGenJava parameter names a page that carries the object stored as pyFUAInstance; when
    // no such page is found fuaObject stays null. It is used only for the when-condition checks
    // further down.
    ClipboardPage pyGenJava = tools.findPage(tools.getParamValue("pyGenJava"));
    if(pyGenJava != null)
      fuaObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // The localization-token check runs on pyValue for every cell type except FIELD and LABEL, and
    // only when bLocalize is set.
    if(strType.equals("FIELD") || strType.equals("LABEL"))
      { }
    else
    if(bLocalize)
      validateForLocalizationToken(cp_pyValue);
    pg_thisCell.getProperty("pyColSpan").toInteger();
    ClipboardProperty cp_pyUserData = pg_thisCell.getProperty("pyUserData");
    ClipboardPage pg_pyUserData = cp_pyUserData.getPageValue();
    ClipboardProperty cp_pyVisible = pg_pyUserData.getProperty("pyVisible");
    // strVisible is a snapshot taken here; the setValue to OTHER in the button block later does
    // not change this string, so the OTHER check near the end still sees the value read at this
    // point.
    String strVisible = cp_pyVisible.getStringValue();
    ClipboardProperty cp_readOnlyCond = pg_pyUserData.getProperty("pyReadOnlyCondition");
    // Read-only-when conditions are checked only when the cell is read-only, a non-empty condition
    // is entered and the call runs in design mode.
    boolean isReadOnly = pg_thisCell.getProperty("pyReadOnly").toBoolean();
    String strReadOnlyWhen = cp_readOnlyCond.getStringValue();
    if(isReadOnly && strReadOnlyWhen.length() > 0 && bDesignMode)
      fuaObject.validateWhen(cp_readOnlyCond, strReadOnlyWhen, strClassName);
    // Hierarchy cells: the menu navigation rule is looked up in the report-definition applies-to
    // class when pySourceType is Report Definition, otherwise in the page-list class; the
    // defer-load activity is checked only for other source types, in the page-list class.
    if(strType.equals("HIERARCHY"))
    {
      ClipboardProperty cp_pyHierarchyProps = pg_thisCell.getProperty("pyHierarchyProps");
      ClipboardPage pg_pyHierarchyProps = cp_pyHierarchyProps.getPageValue();
      ClipboardProperty cp_pyMenuRuleNav = pg_pyHierarchyProps.getProperty("pyMenuRuleNav");
      String strMenuRuleNav = cp_pyMenuRuleNav.getStringValue();
      String strPageListPropertyClass = null;
      strPageListPropertyClass = pg_pyHierarchyProps.getString("pyPageClassProperty");
      // An empty navigation name skips the lookup, so an unset value gets no message from this
      // block.
      if(!strMenuRuleNav.equals(""))
      {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Navigation");
        if(pg_pyHierarchyProps.getString("pySourceType").equals("Report Definition"))
          hsmKeys.putString("pyClassName", pg_pyHierarchyProps.getString("pyRDAppliesTo"));
        else
          hsmKeys.putString("pyClassName", strPageListPropertyClass);
        hsmKeys.putString("pyPurpose", strMenuRuleNav);
        // checkOnly is passed as false for every rule lookup in this method; the wrapper reaches
        // the ValidateRuleExistence function through its own LinkageCell slot.
        validateNavRuleExistence(hsmKeys, cp_pyMenuRuleNav, pg_thisCell, strMenuRuleNav, false, bDesignMode);
      }
      if(!pg_pyHierarchyProps.getString("pySourceType").equals("Report Definition"))
      {
        ClipboardProperty cp_deferLoadActivity = pg_pyHierarchyProps.getProperty("pyDeferLoadActivity");
        String strDeferLoadActivity = cp_deferLoadActivity.getStringValue();
        // An empty defer-load activity name means no lookup and no message.
        if(!strDeferLoadActivity.equals(""))
        {
          HashStringMap hsmKeys = new HashStringMap();
          hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
          hsmKeys.putString("pyClassName", strPageListPropertyClass);
          hsmKeys.putString("pyActivityName", strDeferLoadActivity);
          validateActivityExistence(hsmKeys, cp_deferLoadActivity, pg_thisCell, strDeferLoadActivity, false, bDesignMode);
        }
      }
    }
    // When the V53CellUpgrade parameter is TRUE in any case, a button, icon or URL cell whose
    // pyButton page carries a non-empty visible-when condition has its pyVisible switched to
    // OTHER.
    if(strType.equals("BUTTON") || strType.equals("ICON") || strType.equals("URL"))
      {
      String strVisibleWhen = pg_thisCell.getProperty("pyButton").getProperty("pyVisibleWhen").getStringValue();
      if(tools.getParamValue("V53CellUpgrade").equalsIgnoreCase("TRUE") && !strVisibleWhen.equals(""))
        cp_pyVisible.setValue("OTHER");
      }
    // pyModes is read without being created; mode entry 1 feeds the disabled-when and
    // required-when checks near the end, entry 2 the link, menu, timeline and visualization
    // checks.
    ClipboardProperty cpModes = pg_thisCell.getIfPresent("pyModes");
    // The LABEL and empty-string tests are implied by the equals("FIELD") test, so this branch
    // runs only for FIELD cells; other types go to the else-if chain below.
    if(!strType.equals("LABEL") && !strType.equals("") && strType.equals("FIELD"))
      {
      // Link controls: the caption in mode entry 2 is revalidated after its earlier messages are
      // cleared, so a caption that is now correct loses its old error.
      if("pxLink".equals(pg_thisCell.getString("pyFormat")))
      {
        boolean valid = true;
        String linkCaption = "";
        if((cpModes != null) && (cpModes.getPageValue(2) != null))
        {
          ClipboardProperty cpLinkCaption = cpModes.getPageValue(2).getIfPresent("pyLabel");
          if(cpLinkCaption != null)
          {
            cpLinkCaption.clearMessages();
            linkCaption = cpModes.getPageValue(2).getString("pyLabel");
            if((cpModes.getPageValue(2).getIfPresent("pyLinkButtonCaptionType") != null))
            {
              // With caption type propertyReference the caption must be a property reference: a
              // literal is rejected outright, and a reference the dictionary cannot resolve in
              // pySmartPromptClass is retried through the section's pages-and-classes list, unless
              // isSourceTypeRD is "true", in which case it is accepted without the retry.
              if(("propertyReference").equals(cpModes.getPageValue(2).getString("pyLinkButtonCaptionType")))
              {
                if(isLiteralPropertyRef(linkCaption))
                {
                  valid = false;
                } 
                else if(!(tools.getDictionary().validateReference(pg_thisCell.getString("pySmartPromptClass"), linkCaption)) && !"true".equals(tools.getParamValue("isSourceTypeRD")))
                {
                  String propClassName = "";
                  String pageName = "";
                  String propName = "";
                  // Subscripts are reduced to empty parentheses before splitting on the last dot,
                  // e.g. "Orders(2).Total" becomes "Orders().Total", giving page name "Orders()"
                  // and property name "Total".
                  String updatedPropName = linkCaption.replaceAll("\\(.+?\\)", "()");

                  int dotIndex = updatedPropName.lastIndexOf(".");
                  // dotIndex must be above 0: a name with no dot, or with only a leading dot such
                  // as ".Total", leaves propClassName empty, and the caption is then marked
                  // invalid.
                  if(dotIndex > 0)
                  {
                    pageName = updatedPropName.substring(0, updatedPropName.lastIndexOf("."));
                    propName = updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1);

                    ClipboardPage topLevelPage = pg_thisCell.getTopLevelPage();
                    // The first pages-and-classes row whose page name matches exactly supplies the
                    // class; later rows with the same page name are never read because of the
                    // break.
                    for(Iterator pcIter = topLevelPage.getProperty(".pyPagesAndClasses").iterator(); pcIter.hasNext();)
                    {
                      ClipboardPage pc = ((ClipboardProperty)pcIter.next()).getPageValue();
                      String pcName = pc.getString("pyPagesAndClassesPage");
                      if(pcName.equals(pageName))
                      {
                        propClassName = pc.getString("pyPagesAndClassesClass");
                        break;
                      }
                    }

                  }
                  // No class found means invalid; otherwise the property must exist in the class
                  // found for its page.
                  if(!"".equals(propClassName))
                    valid = tools.getDictionary().validateReference(propClassName, propName);
                  else
                    valid = false;
                } 
                else
                {
                  valid = true;
                }
                // One message, pyInvalidPropertyReference, covers a literal caption, an unresolved
                // name and an unknown page alike.
                if(!valid)
                {
                  cpLinkCaption.addMessage("pyInvalidPropertyReference");
                }
              } 
              else if(!isLiteralText(linkCaption))
              {
                valid = false;
                cpLinkCaption.addMessage("pyPleaseEnterTextOrFieldValue");
              }
            }
          }
        }
      }
      // Dynamic-layout labels: with pyUseLabelDesc "true" and a label-for target, the caption is
      // the field description derived from the section class, its pages-and-classes and pyValue;
      // otherwise it is the trimmed pyLabelFieldValue. pyUseLabelDesc "true" with an empty
      // pyLabelFor leaves the caption empty, which skips the localization check.
      if(isDynamicLayout)
      {
        String strOrigValue = "";
        String pyUseLabelDesc = pg_thisCell.getString("pyUseLabelDesc");
        if("true".equals(pyUseLabelDesc))
        {
          if(!"".equals(pg_thisCell.getString("pyLabelFor")))
          {
            ClipboardPage topLevelPg = pg_thisCell.getTopLevelPage();
            String strSectionClassName = topLevelPg.getString("pyClassName");
            ClipboardProperty pagesAndClasses = topLevelPg.getProperty(".pyPagesAndClasses");
            String strInput = pg_thisCell.getString("pyValue");
            strOrigValue = getFieldDescription(strSectionClassName, pagesAndClasses, strInput);
          }
        } 
        else
        {
          strOrigValue = pg_thisCell.getString("pyLabelFieldValue").trim();
        }
        if(bLocalize && bDesignMode && strOrigValue.length() > 0)
        {
          validateFieldValue(".pyCaption", strOrigValue, pg_thisCell, tools);
        }
      }
      // Everything from here to the end of the FIELD branch, including client actions and control
      // formats, is skipped when the isSourceTypeRD parameter is "true".
      if(!"true".equals(tools.getParamValue("isSourceTypeRD")))
      {
        boolean useTop = false;
        // A "Top." prefix in any case is dropped at the first dot and the name is resolved against
        // the strTopClass parameter instead, e.g. "top.CustomerName" becomes "CustomerName".
        // strClassName stays replaced for the rest of the call.
        if(strValue.toLowerCase().startsWith("top."))
        {
          strValue = strValue.substring(strValue.indexOf(".") + 1);
          strClassName = tools.getParamValue("strTopClass");
          useTop = true;
        }
        // Only a bare name with no dot anywhere is checked, with case sensitivity; a missing one
        // gets Validate-RecordDoesNotExistForUse followed by the name. Dotted names such as
        // ".Name" or "Page.Name" reach the else branch but skip its dictionary block.
        if(!strValue.equals("") && (!strValue.startsWith(".") & strValue.indexOf(".") == -1) && !tools.getDictionary().validateReferenceWithCaseSensitivity(strClassName, strValue))
        {
          cp_pyValue.addMessage((new StringBuilder()).append("Validate-RecordDoesNotExistForUse\t").append(strValue).toString());
        }
        else
        {
          // A bare name that exists is given a leading dot and written back, e.g. "Amount" becomes
          // ".Amount", unless it came through Top., which stays bare. An empty value also enters
          // this block and is looked up as an empty name.
          if((!strValue.startsWith(".") & strValue.indexOf(".") == -1))
          {
            if(!strValue.equals("") && (!useTop))
            {
              if(!strValue.startsWith("."))
              {
                strValue = "." + strValue;
                cp_pyValue.setValue(strValue);
              }
            }
            // A class the dictionary does not know skips the property check and both messages
            // below.
            ClassInfo classInfo = tools.getDictionary().getClassInfo(strClassName);
            if(classInfo != null)
            {
              // The terminal property is looked up by the dotted name here, e.g. ".Amount", or by
              // the bare name for a Top. reference.
              ImmutablePropertyInfo propertyInfo = classInfo.getImmutableTerminalPropertyInfo(strValue);
              if(propertyInfo != null)
              {
                // Visibility NOTBLANK or NOTZERO, in any case, is reported as
                // Harness-InvalidCondition when the property's mode is not String.
                if(!propertyInfo.isModeString())
                {
                  if(strVisible.equalsIgnoreCase("NOTBLANK") || strVisible.equalsIgnoreCase("NOTZERO"))
                  {
                    cp_pyVisible.addMessage("Harness-InvalidCondition");
                  }
                }
              }
              else
              {
                // The stored pyValue is rechecked so an empty value gets no message even though
                // its lookup found nothing.
                if(!cp_pyValue.getStringValue().equals(""))
                  cp_pyValue.addMessage((new StringBuilder()).append("Validate-RecordDoesNotExistForUse\t").append(strValue).toString());
              }
            }
          }
          String strClientAction = pg_thisCell.getString("pyClientAction");
          String strClientEvent = pg_thisCell.getString("pyClientEvent");
          // Server-side client actions with an event: the pre-activity is looked up in
          // strClassName and, when found, the returned rule's activity name is written back; the
          // pre-processing data transform, named by pyName on its own page and trimmed, is checked
          // too.
          if(strClientAction.equals("SERVER"))
          {
            if(!strClientEvent.equals(""))
            {
              ClipboardProperty cp_pyPreActivity = pg_thisCell.getProperty("pyPreActivity");
              String strPreActivity = pg_thisCell.getString("pyPreActivity");
              if(!strPreActivity.equals(""))
              {
                HashStringMap hsmKeys = new HashStringMap();
                hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
                hsmKeys.putString("pyClassName", strClassName);
                hsmKeys.putString("pyActivityName", strPreActivity);
                pg_temp2 = validatePreActivityRule(hsmKeys, cp_pyPreActivity, pg_thisCell, strPreActivity, false, bDesignMode);
                if(pg_temp2 != null)
                {
                  cp_pyPreActivity.setValue(pg_temp2.getString("pyActivityName"));
                }
              }
              ClipboardProperty cp_dataTransform = pg_thisCell.getProperty("pyPreDataTransform");
              String dataTransformName = cp_dataTransform.getPageValue().getString("pyName").trim();
              if(!dataTransformName.equals(""))
              {
                HashStringMap hsmKeys = new HashStringMap();
                hsmKeys.putString("pxObjClass", "Rule-Obj-Model");
                hsmKeys.putString("pyClassName", strClassName);
                hsmKeys.putString("pyModelName", dataTransformName);
                pg_temp2 = validateDataTransformRule(hsmKeys, cp_dataTransform, pg_thisCell, dataTransformName, false, bDesignMode);
              }
            }
          }
          if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("WorkArea"))
          {
            // A WorkArea control in any case gets a best-practice warning of severity 3 attached
            // to the cell's top-level page rather than a message on a cell property.
            addWarningMessage("Not Auto-Generated", (new StringBuilder()).append("Work area control is deprecated, upgrade to dynamic container.").toString(), "Work area capabilties are enhanced manifold with dynamic container.", "BestPractice", 3, sectionPage, "");
          }
          // ListView and Chart controls: the rule class comes from the format for ListView, else
          // from the reporttype parameter (report definition, otherwise summary view). Keys for
          // anything but a report definition also get pyOwner ALL. The lookup runs only when
          // appliesTo has no dot; empty parameters get a not-specified message naming the format.
          if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("ListView") || pg_thisCell.getString("pyFormat").equalsIgnoreCase("Chart"))
          {
            ClipboardProperty cp_pyHTMLParams = pg_thisCell.getProperty("pyHTMLParams");
            if(!cp_pyHTMLParams.isEmpty())
            {
              ClipboardPage pg_pyHtmlParams = cp_pyHTMLParams.getPageValue();
              String className = pg_pyHtmlParams.getString("appliesTo");
              String strReportType = pg_pyHtmlParams.getString("reporttype");
              HashStringMap hsmKeys = new HashStringMap();
              if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("ListView"))
                hsmKeys.putString("pxObjClass", "Rule-Obj-ListView");
              else if(strReportType.equalsIgnoreCase("Rule-Obj-Report-Definition"))
                hsmKeys.putString("pxObjClass", "Rule-Obj-Report-Definition");
              else
                hsmKeys.putString("pxObjClass", "Rule-Obj-SummaryView");
              hsmKeys.putString("pyClassName", className);
              hsmKeys.putString("pyStreamName", pg_pyHtmlParams.getString("name"));
              if(!strReportType.equalsIgnoreCase("Rule-Obj-Report-Definition"))
                hsmKeys.putString("pyOwner", "ALL");
              if(className.indexOf(".") == -1)
                pg_temp2 = validateReportRule(hsmKeys, pg_pyHtmlParams.getProperty("name"), pg_thisCell, pg_pyHtmlParams.getString("name"), false, bDesignMode);
            } 
            else
            {
              cp_pyValue.addMessage((new StringBuilder()).append("pyValidateControlConfigurationNotSpecified\t").append(pg_thisCell.getString("pyFormat")).toString());
            }
          }
          if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("DataGrid"))
          {
            ClipboardProperty cp_pyHTMLParams = pg_thisCell.getProperty("pyHTMLParams");
            if(cp_pyHTMLParams != null && !cp_pyHTMLParams.equals(""))
            {
              ClipboardPage pg_pyHtmlParams = cp_pyHTMLParams.getPageValue();
              String editSectionClass = null;
              // Only popup and inline edit modes, in any case, enter these checks; other modes
              // leave the data grid unchecked.
              String editMode = pg_pyHtmlParams.getString("editMode");
              if(editMode.equalsIgnoreCase("popup") || editMode.equalsIgnoreCase("inline"))
              {
                editSectionClass = pg_pyHtmlParams.getString("appliesTo");
                if(!editSectionClass.equals(""))
                {
                  // Double and single quotes are stripped from the applies-to class, so a class
                  // written as 'MyClass' becomes MyClass before the lookup.
                  editSectionClass = editSectionClass.replaceAll("\"", "");
                  editSectionClass = editSectionClass.replaceAll("'", "");
                }
                if(!pg_pyHtmlParams.getString("editRowSection").equals("") && (!editSectionClass.equals("")))
                {
                  HashStringMap hsmKeys = new HashStringMap();
                  hsmKeys.putString("pxObjClass", "Rule-HTML-Section");
                  hsmKeys.putString("pyClassName", editSectionClass);
                  hsmKeys.putString("pyStreamName", pg_pyHtmlParams.getString("editRowSection"));
                  boolean bPropertyExists = true;
                  // The edit-row section is opened in the cell's ruleset context; a null page or
                  // any exception counts as missing, and the message then names the control's name
                  // parameter.
                  try
                  {
                    pg_temp2 = tools.getDatabase().getRulesetContext(pg_thisCell).open(hsmKeys);
                    if(pg_temp2 == null)
                      bPropertyExists = false;
                  }
                  catch(Exception e)
                  {
                    bPropertyExists = false;
                  }
                  if(!bPropertyExists)
                    cp_pyHTMLParams.addMessage((new StringBuilder()).append("Validate-RecordDoesNotExistForUse\t").append(pg_pyHtmlParams.getString("name")).toString());
                } 
                else
                if(pg_pyHtmlParams.getString("editRowSection").equals(""))
                {
                  cp_pyHTMLParams.addMessage("pyEnterAValidSectionName");
                } 
                else
                if(pg_pyHtmlParams.getString("appliesTo").equals(""))
                {
                  cp_pyHTMLParams.addMessage("pyEnterPageListClass");
                }
              }
            }
          }
          if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("pxMenu"))
          {
            // Menus need a navigation rule in mode entry 2; a found rule of custom navigation type
            // also gets pyNavigationRuleHasCustomConfiguration, and a missing name gets a
            // plain-text message on pyValue. Without mode entry 2 nothing is reported.
            if(cpModes != null  && (cpModes.getPageValue(2)!= null))
            {
              ClipboardProperty cpNavigation = cpModes.getPageValue(2).getIfPresent("pyNavigation");
              if(cpNavigation != null && !"".equals(cpNavigation.toString()))
              {
                cpNavigation.clearMessages();
                String navigation = cpModes.getPageValue(2).getString("pyNavigation");
                HashStringMap hsmKeys = new HashStringMap();
                hsmKeys.putString("pxObjClass", "Rule-Navigation");
                hsmKeys.putString("pyClassName", strClassName);
                hsmKeys.putString("pyPurpose", navigation);
                ClipboardPage theRule = null;
                theRule = validateNavigationRule(hsmKeys, cp_pyValue, pg_thisCell, navigation, false, bDesignMode);
                if(theRule != null && isCustomNavigationType(navigation, strClassName, null))
                  cp_pyValue.addMessage("pyNavigationRuleHasCustomConfiguration");
              } else
              {
                cp_pyValue.addMessage("Enter Navigation Rule for Menu");
              }
            }
          }
          // Timelines need either a page-list property or a data-page name in mode entry 2; a cell
          // with neither gets a plain-text message on pyValue.
          if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("pxTimeline"))
          {
            if(cpModes != null  && (cpModes.getPageValue(2)!= null))
            {
              ClipboardProperty cpPageList = cpModes.getPageValue(2).getIfPresent("pyPageListProperty");
              ClipboardProperty cpDPName = cpModes.getPageValue(2).getIfPresent("pyDPName");
              if(cpPageList == null && cpDPName == null)
                cp_pyValue.addMessage("Enter Date Source for Timeline");
            }
          }
          // cp_viztype is read only when pySomaria is present, so the message is added exactly
          // when pySomaria itself is missing.
          if(pg_thisCell.getString("pyFormat").equalsIgnoreCase("pxSomaria_DataVisualization"))
          {
            if(cpModes != null  && (cpModes.getPageValue(2)!= null))
            {
              ClipboardProperty cp_somaria = cpModes.getPageValue(2).getIfPresent("pySomaria");
              ClipboardProperty cp_viztype = null;
              if(cp_somaria != null)
                cp_viztype = cp_somaria.getPageValue().getIfPresent("pyVisualizationType");
              if(cp_somaria == null && cp_viztype == null)
                cp_pyValue.addMessage("pyMissingTypeForDataVisualization");
            }
          }
        }
      }
      } else
    if(strType.equals("SUB_SECTION") && !bIsProRefSecInc)
    {
      // Sub-sections: with a using page, the included section is looked up in that page's class;
      // without one, in the section's own class, or in @baseclass when the class is $ANY. The
      // literal "undefined" counts as no using page.
      String usingPageName = pg_thisCell.getProperty("pyUsingPage").getStringValue();
      usingPageName = "undefined".equals(usingPageName) ? "" : usingPageName;
      if(!"".equals(usingPageName))
      {
        ClipboardProperty cp_sectionInclude = pg_thisCell.getProperty("pyInclude");
        ClipboardPage pg_thisSectionBody;
        // Empty loop body: climbs parent pages until one of class Embed-Harness-SectionBody; that
        // page is passed to the section lookup and its top-level page supplies pages-and-classes.
        for(pg_thisSectionBody = pg_thisCell.getParentPage(); (!"Embed-Harness-SectionBody".equals(pg_thisSectionBody.getString("pxObjClass"))); pg_thisSectionBody = pg_thisSectionBody.getParentPage());
        String sectionInclude = cp_sectionInclude.getStringValue();
        if(!sectionInclude.equals(""))
        {
          HashStringMap hsmKeys = new HashStringMap();
          hsmKeys.putString("pxObjClass", "Rule-HTML-Section");
          // The using page's class is preferred; an empty answer falls back to strClassName.
          String pageClass = getPageClass(cp_thisCell, usingPageName);
          if(!pageClass.equals(""))
            hsmKeys.putString("pyClassName", pageClass);
          else
            hsmKeys.putString("pyClassName", strClassName);
          hsmKeys.putString("pyStreamName", sectionInclude);
          boolean validPageProp = false;
          // A declarative page name is checked as a Rule-Declare-Pages record keyed by its
          // embedded class and page name; the included section itself is then not looked up.
          if(((PegaThread)tools.getThread()).isDeclarativePageName(usingPageName))
          {
            HashStringMap hsmKeys1 = new HashStringMap();
            hsmKeys1.putString("pxObjClass", "Rule-Declare-Pages");
            hsmKeys1.putString("pyClassName", ((PegaAPI)tools).getDeclarativePageUtils().getEmbeddedClassOfDeclarePage(usingPageName));
            hsmKeys1.putString("pyPageName", usingPageName);
            pg_temp2 = validateDeclarativeRuleExistence(hsmKeys1, null, null, null);
          } 
          else
          {
            // For other names the included section is looked up only when the using page does not
            // resolve, first as a reference in strClassName and then through pages-and-classes; a
            // using page that resolves either way skips the lookup.
            if(!tools.getDictionary().validateReference(strClassName, usingPageName))
            {
              String propClassName = "";
              String pageName = "";
              String propName = "";
              // Same subscript reduction and last-dot split as for link captions, but
              // pages-and-classes comes from the section body's top-level page.
              String updatedUsingPageName = usingPageName.replaceAll("\\(.+?\\)", "()");

              int dotIndex = updatedUsingPageName.lastIndexOf(".");
              if(dotIndex > 0)
              {
                pageName = updatedUsingPageName.substring(0, updatedUsingPageName.lastIndexOf("."));
                propName = updatedUsingPageName.substring(updatedUsingPageName.lastIndexOf(".") + 1);

                ClipboardPage topLevelPage = pg_thisSectionBody.getTopLevelPage();
                for(Iterator pcIter = topLevelPage.getProperty(".pyPagesAndClasses").iterator(); pcIter.hasNext();)
                {
                  ClipboardPage pc = ((ClipboardProperty)pcIter.next()).getPageValue();
                  String pcName = pc.getString("pyPagesAndClassesPage");
                  if(pcName.equals(pageName))
                  {
                    propClassName = pc.getString("pyPagesAndClassesClass");
                    break;
                  }
                }

              }
              if(!"".equals(propClassName))
                validPageProp = tools.getDictionary().validateReference(propClassName, propName);
              if(!(validPageProp))
              {
                pg_temp2 = validateSectionIncludeRule(hsmKeys, cp_sectionInclude, pg_thisSectionBody, sectionInclude, false, bDesignMode);
                if(pg_temp2 != null)
                {
                  // The found rule's stream name replaces the typed one; with bJSRCompliance set,
                  // a section whose pyJSRCompliant is false also gets
                  // Harness-SectionNotJSRCompliant with the typed name.
                  cp_sectionInclude.setValue(pg_temp2.getString("pyStreamName"));
                  if(bJSRCompliance)
                  {
                    boolean isJSRCompliant = pg_temp2.getProperty("pyJSRCompliant").toBoolean();
                    if(!isJSRCompliant)
                    {
                      cp_sectionInclude.addMessage((new StringBuilder()).append("Harness-SectionNotJSRCompliant\t").append(sectionInclude).toString());
                    }
                  }
                }
              }
            }
          }
        }
      } 
      else
      if(tools.getParamValue("bIsValueList").equalsIgnoreCase("TRUE"))
      {
        // In a value-list layout a section include is not allowed; the message carries the word
        // Section and the value as tab-separated parameters.
        cp_pyValue.addMessage((new StringBuilder()).append("Validate-SectionIncludeNotValidForLayout\tSection\t").append(strValue).toString());
      } 
      else
      {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-HTML-Section");
        if("$ANY".equalsIgnoreCase(strClassName))
          hsmKeys.putString("pyClassName", "@baseclass");
        else
          hsmKeys.putString("pyClassName", strClassName);
        hsmKeys.putString("pyStreamName", strValue);
        // A section that includes itself, with rule class, class name and stream name all equal to
        // the parameters describing the rule being validated, gets an error instead of a lookup.
        if(tools.getParamValue("strObjClass").equals("Rule-HTML-Section") && tools.getParamValue("strRuleClassName").equals(strClassName) && tools.getParamValue("strStreamName").equals(strValue))
        {
          cp_pyValue.addMessage((new StringBuilder()).append("Validate-SectionIncludeNotValidForSection\t").append(strValue).toString());
        } 
        else
        {
          pg_temp2 = validateSectionRule(hsmKeys, cp_pyValue, pg_thisCell, strValue, false, bDesignMode);
        }
        // Pre-activity and pre-data-transform checks match those of FIELD cells but use separate
        // wrapper slots, run without any client-action condition and run whether or not the
        // section lookup succeeded.
        ClipboardProperty cp_pyPreActivity = pg_thisCell.getProperty("pyPreActivity");
        String strPreActivity = pg_thisCell.getString("pyPreActivity");
        if(!strPreActivity.equals(""))
        {
          HashStringMap hsmKeys1 = new HashStringMap();
          hsmKeys1.putString("pxObjClass", "Rule-Obj-Activity");
          hsmKeys1.putString("pyClassName", strClassName);
          hsmKeys1.putString("pyActivityName", strPreActivity);
          pg_temp2 = validateSectionPreActivityRule(hsmKeys1, cp_pyPreActivity, pg_thisCell, strPreActivity, false, bDesignMode);
          if(pg_temp2 != null)
          {
            cp_pyPreActivity.setValue(pg_temp2.getString("pyActivityName"));
          }
        }
        ClipboardProperty cp_dataTransform = pg_thisCell.getProperty("pyPreDataTransform");
        String dataTransformName = cp_dataTransform.getPageValue().getString("pyName").trim();
        if(!dataTransformName.equals(""))
        {
          HashStringMap hsmKeys1 = new HashStringMap();
          hsmKeys1.putString("pxObjClass", "Rule-Obj-Model");
          hsmKeys1.putString("pyClassName", strClassName);
          hsmKeys1.putString("pyModelName", dataTransformName);
          pg_temp2 = validateSectionDataTransformRule(hsmKeys1, cp_dataTransform, pg_thisCell, dataTransformName, false, bDesignMode);
        }
        // Third-party control parameters on pyHTMLParams are checked last, only for a plain
        // section include without a using page.
        ClipboardPage pg_ControlParams = pg_thisCell.getPage("pyHTMLParams");
        validateThirdPartyParams(pg_ControlParams, pg_thisCell, strClassName);
      }
    } else
    if(strType.equals("PARAGRAPH"))
    {
      // Paragraphs: forbidden in value-list layouts; a blank name gets
      // pxValidate-ParagraphNotValidFor, otherwise the paragraph rule is looked up in
      // strClassName.
      if(tools.getParamValue("bIsValueList").equalsIgnoreCase("TRUE"))
      {
        cp_pyValue.addMessage((new StringBuilder()).append("Validate-SectionIncludeNotValidForLayout\tParagraph\t").append(strValue).toString());
      } 
      else
      {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-HTML-Paragraph");
        hsmKeys.putString("pyClassName", strClassName);
        hsmKeys.putString("pyStreamName", strValue);
        if(StringUtils.isBlank(strValue))
          cp_pyValue.addMessage("pxValidate-ParagraphNotValidFor");
        else
          pg_temp2 = validateParagraphRule(hsmKeys, cp_pyValue, pg_thisCell, strValue, false, bDesignMode);
      }
    } else
    if(strType.equals("IMAGE"))
    {
      // Splits the path into application, file name and type: "images/logo.png" gives application
      // images, name logo and type png. Without a slash the application is webwb; the type starts
      // after the first dot, so "a.b.png" gives name a and type b.png.
      int pos = strValue.lastIndexOf("/");
      String filename;
      if(pos > -1)
        filename = strValue.substring(pos + 1);
      else
        filename = strValue;
      pos = filename.indexOf(".");
      String appName = "webwb";
      if(strValue.lastIndexOf("/") != -1)
        appName = strValue.substring(0, strValue.lastIndexOf("/"));
      HashStringMap hsmKeys = new HashStringMap();
      hsmKeys.putString("pxObjClass", "Rule-File-Binary");
      hsmKeys.putString("pyApplicationName", appName);
      // A file name with no dot gives pos -1; the whole name is then the file name and the type
      // is empty.
      hsmKeys.putString("pyFileName", pos > -1 ? filename.substring(0, pos) : filename);
      hsmKeys.putString("pyFileType", pos > -1 ? filename.substring(pos + 1) : "");
      try
      {
        // The open is an existence probe: a found page is removed from the clipboard at once, a
        // null result falls back to the webwb application, and an exception keeps the derived
        // keys. The rule lookup below uses whichever keys remain.
        pg_temp = tools.getDatabase().open(hsmKeys, false);
        if(pg_temp != null)
          pg_temp.removeFromClipboard();
        else
          hsmKeys.putString("pyApplicationName", "webwb");
      }
      catch(Exception e) { }
      pg_temp2 = validateImageRule(hsmKeys, cp_pyValue, pg_thisCell, strValue, false, bDesignMode);
    } else
    if(strType.equals("BUTTON"))
    {
      // Button, icon and URL cells each go through the same ValidateButton function with their
      // type string and index 1, each from its own LinkageCell slot.
      ClipboardProperty cp_button = pg_thisCell.getProperty("pyButton");
      validateButton(cp_button, strClassName, bJSRCompliance, "BUTTON", 1, bLocalize, bDesignMode);
    } else
    if(strType.equals("ICON"))
    {
      ClipboardProperty cp_button = pg_thisCell.getProperty("pyButton");
      validateIcon(cp_button, strClassName, bJSRCompliance, "ICON", 1, bLocalize, bDesignMode);
    } else
    if(strType.equals("URL"))
    {
      ClipboardProperty cp_button = pg_thisCell.getProperty("pyButton");
      validateUrl(cp_button, strClassName, bJSRCompliance, "URL", 1, bLocalize, bDesignMode);
    } else
    if(strType.equals("LAYOUT") && isDynamicLayout)
    {
      // Dynamic-layout LAYOUT cells validate the includes of their first pySections entry; a
      // LAYOUT cell outside a dynamic layout, or one with no first entry, gets no type-specific
      // check.
      ClipboardProperty cp_pySections = pg_thisCell.getProperty("pySections");
      pg_temp = cp_pySections.getPageValue(1);
      if(pg_temp != null)
        validateSectionIncludes(pg_temp, strClassName, bJSRCompliance, bLocalize, bDesignMode);
    } else
    if(strType.equals("LABEL") || strType.equals(""))
    {
      // Labels and untyped cells: the caption is localization-checked in design mode, and outside
      // dynamic layouts pyLabelFor gets the same Top. handling, dot prefixing and mode check as a
      // FIELD value.
      if(bLocalize && bDesignMode && strValue.length() > 0)
      {
        validateLabelValue(".pyCaption", strValue, pg_thisCell, tools);
      }
      if(!isDynamicLayout)
      {
        ClipboardProperty cp_pyLabelForValue = pg_thisCell.getProperty("pyLabelFor");
        String strLabelForValue = cp_pyLabelForValue.getStringValue();
        boolean useLabelTop = false;
        if(strLabelForValue.toLowerCase().startsWith("top."))
        {
          strLabelForValue = strLabelForValue.substring(strLabelForValue.indexOf(".") + 1);
          // strClassName is replaced here as well, so the when-condition checks that follow use
          // the top class.
          strClassName = tools.getParamValue("strTopClass");
          useLabelTop = true;
        }
        // Only a bare label-for name with no dot is checked with case sensitivity; a missing one
        // gets Validate-RecordDoesNotExistForUse on pyLabelFor.
        if(!strLabelForValue.equals("") && (!strLabelForValue.startsWith(".") & strLabelForValue.indexOf(".") == -1) && !tools.getDictionary().validateReferenceWithCaseSensitivity(strClassName, strLabelForValue))
        {
          cp_pyLabelForValue.addMessage((new StringBuilder()).append("Validate-RecordDoesNotExistForUse\t").append(strLabelForValue).toString());
        }
        else if((!strLabelForValue.startsWith(".") & strLabelForValue.indexOf(".") == -1))
        {
          // A bare existing name gains a leading dot and is written back unless it came through
          // Top., as for FIELD values.
          if(!strLabelForValue.equals("") && (!useLabelTop))
          {
            if(!strLabelForValue.startsWith("."))
            {
              strLabelForValue = "." + strLabelForValue;
              cp_pyLabelForValue.setValue(strLabelForValue);
            }
          }
          // An unknown class skips both the mode check and the missing-property message.
          ClassInfo classInfo = tools.getDictionary().getClassInfo(strClassName);
          if(classInfo != null)
          {
            ImmutablePropertyInfo propertyInfo = classInfo.getImmutableTerminalPropertyInfo(strLabelForValue);
            if(propertyInfo != null)
            {
              if(!propertyInfo.isModeString())
              {
                if(strVisible.equalsIgnoreCase("NOTBLANK") || strVisible.equalsIgnoreCase("NOTZERO"))
                {
                  cp_pyVisible.addMessage("Harness-InvalidCondition");
                }
              }
            }
            else
            {
              // As for FIELD values, the stored label-for value is rechecked so an empty one gets
              // no message.
              if(!cp_pyLabelForValue.getStringValue().equals(""))
                cp_pyLabelForValue.addMessage((new StringBuilder()).append("Validate-RecordDoesNotExistForUse\t").append(strLabelForValue).toString());
            }
          }
        }
      }
    }
    // For every type but LAYOUT, a non-empty format must name an existing Rule-HTML-Property,
    // keyed by stream name only, with no class key.
    ClipboardProperty cp_pyFormat = pg_thisCell.getProperty("pyFormat");
    String strFormat = cp_pyFormat.getStringValue();
    if(!strFormat.equals("") && !strType.equals("LAYOUT"))
    {
      HashStringMap hsmKeys = new HashStringMap();
      hsmKeys.putString("pxObjClass", "Rule-HTML-Property");
      hsmKeys.putString("pyStreamName", strFormat);
      pg_temp2 = validateFormatRule(hsmKeys, cp_pyFormat, pg_thisCell, strFormat, false, bDesignMode);
      ClipboardPage pg_ControlParams = pg_thisCell.getPage("pyHTMLParams");
      String toolTip = pg_ControlParams.getString("ToolTip");
      // OpenRuleAdvanced keeps its tooltip in TextBoxTooltip instead of ToolTip; an empty tooltip
      // skips the lookup.
      if(strFormat.equals("OpenRuleAdvanced"))
        toolTip = pg_ControlParams.getString("TextBoxTooltip");
      if(!toolTip.equals(""))
      {
        // One pair of surrounding double quotes is removed, so a tooltip written as "Save" with
        // quotes becomes Save; the text is then looked up as a pyToolTip field value on
        // @baseclass, used as both value and label.
        toolTip = toolTip.replaceAll("^\"(.*)\"$", "$1");
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-FieldValue");
        keys.putString("pyClassName", "@baseclass");
        keys.putString("pyFieldName", "pyToolTip");
        keys.putString("pyFieldValue", toolTip);
        keys.putString("pyLabel", toolTip);
        validateToolTipRule(keys, null, "", pg_thisCell);
      }
    }
    // Visibility OTHER, in any case, needs a when condition, checked only in design mode; button,
    // icon and URL cells are left out here. The else binds to the inner if, so nothing happens
    // when visibility is not OTHER.
    if(strVisible.equalsIgnoreCase("OTHER"))
      if(strType.equals("BUTTON") || strType.equals("ICON") || strType.equals("URL"))
      { } else if(bDesignMode)
      {
        ClipboardProperty cp_condition = pg_pyUserData.getProperty("pyCondition");
        String condition = cp_condition.getStringValue().trim();
        // A condition that is blank after trimming is reported; fuaObject checks a non-blank one
        // against strClassName.
        if(condition.equals(""))
          cp_condition.addMessage("Validate-PleaseEnterAValue");
        else
          fuaObject.validateWhen(cp_condition, condition, strClassName);
      }
    if((cpModes != null) && (cpModes.getPageValue(1) != null))
    {
      ClipboardProperty cpDisabledWhen = cpModes.getPageValue(1).getIfPresent("pyDisabledWhen");
      ClipboardProperty cpDisabled = cpModes.getPageValue(1).getIfPresent("pyDisabledNew");
      // Disabled-when applies only when pyDisabledNew is "truewhn"; the condition's earlier
      // messages are cleared, an empty one is reported, and a non-empty one goes to fuaObject.
      // Unlike the OTHER check this does not depend on bDesignMode.
      if(cpDisabled != null && ("truewhn").equals(cpModes.getPageValue(1).getString("pyDisabledNew")) && cpDisabledWhen != null)
      {
        cpDisabledWhen.clearMessages();
        String disableWhen = cpModes.getPageValue(1).getString("pyDisabledWhen");
        if(disableWhen.equals(""))
          cpDisabledWhen.addMessage("Validate-PleaseEnterAValue");
        else
          fuaObject.validateWhen(cpDisabledWhen, disableWhen, strClassName);
      }
    }
    if((cpModes != null) && (cpModes.getPageValue(1) != null))
    {
      ClipboardProperty cpRequiredWhen = cpModes.getPageValue(1).getIfPresent("pyRequiredWhen");
      ClipboardProperty cpRequired = cpModes.getPageValue(1).getIfPresent("pyRequiredNew");
      // Required-when mirrors the disabled check but applies when pyRequiredNew is "true".
      if(cpRequired != null && ("true").equals(cpModes.getPageValue(1).getString("pyRequiredNew")) && cpRequiredWhen != null)
      {
        cpRequiredWhen.clearMessages();
        String requiredWhen = cpModes.getPageValue(1).getString("pyRequiredWhen");
        if(requiredWhen.equals(""))
          cpRequiredWhen.addMessage("Validate-PleaseEnterAValue");
        else
          fuaObject.validateWhen(cpRequiredWhen, requiredWhen, strClassName);
      }
    }
    // pzPropList on the parameter page gathers values across calls sharing that page: it is
    // created on first use. A FIELD cell with a value and a format adds its value after the
    // rewrites above, e.g. ".Amount" rather than "Amount".
    ArrayList propList = (ArrayList)tools.getParameterPage().get("pzPropList");
    if(propList == null)
      propList = new ArrayList();
    if(strType.equals("FIELD") && !strValue.equals("") && !pg_thisCell.getString("pyFormat").equals(""))
      propList.add(strValue);
    // The list is put back even when freshly created, so the next cell validated with the same
    // parameter page appends to it.
    tools.getParameterPage().put("pzPropList", propList);
  }
  
  /**
   * Descriptive entries read by position; getRuleSetForUnqualifiedVersion depends on entries 4 and
   * 2 staying where they are.
   */
  private static final String pzMetadataString[] = { 
    "ValidateCell", 
    "RULE-UTILITY-FUNCTION HARNESSVALIDATE VALIDATECELL #20190311T210918.919 GMT", 
    "08-03-01", 
    "20190311T210918.919 GMT", 
    "Pega-UIEngine", 
    "Final"
  };
  /**
   * Returns the static array itself; getRuleSetForUnqualifiedVersion reads the same array by
   * index.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a fresh two-element array from entries 4 and 2, in that order; reordering
   * pzMetadataString would change what it returns.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{
      pzMetadataString[4], 
      pzMetadataString[2]
    };
  }
  /**
   * Slot 0. Every wrapper follows one pattern: read its slot, link a call site on first use
   * through the shared bootstrap handle, store the site or the LinkageError, then invokeExact the
   * site's target. The function to link is named by its name, method type and the library and
   * signature strings passed as extra bootstrap arguments.
   */
  private static void validateForLocalizationToken(ClipboardProperty property)
  {
    LinkageCell linked = LinkageCell.cells.get(0);
    if(linked == null) {
      try {
        // Two threads may both link here; keep stores only the first result, and both then use
        // that stored cell.
        linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateForLocalizationToken", validateForLocalizationTokenType(), "pega_procom_harness", "ValidateForLocalizationToken--(ClipboardProperty)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        // A link failure, including a BootstrapMethodError from site or the error cached for the
        // bootstrap handle, is kept in the slot so every later call rethrows it without relinking.
        linked = LinkageCell.keep(0, null, error);
      }
    }
    // invokeExact needs the call's static types to equal the target type exactly; site has already
    // checked the target against validateForLocalizationTokenType, so a void call with one
    // ClipboardProperty matches.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(property);
    }
    catch(Throwable hole) {
      // pass rethrows whatever the target throws, checked or not, unchanged; the throw keyword
      // only satisfies the compiler, since pass never returns normally.
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 1 caches the bootstrap method handle shared by all wrappers: the static linkFunction of
   * IdyLibraryCallLinkageHandler with the linkerType signature.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), (LinkageError)null);
      }
      catch(ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError so that the
        // wrappers' LinkageError handlers catch and cache them as well.
        linked = LinkageCell.keep(1, (MethodHandle)null, LinkageCell.failure(error));
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(1, (MethodHandle)null, error);
      }
    }
    // After a failed lookup, get rethrows the cached error on this and every later call.
    return (MethodHandle)linked.get();
  }

  /**
   * Bootstrap signature: lookup, name, method type and an Object array of extra arguments,
   * returning a CallSite.
   */
  private static MethodType linkerType() {
    Class parm$[] = new Class[4];
    parm$[0] = MethodHandles.Lookup.class;
    parm$[1] = String.class;
    parm$[2] = MethodType.class;
    parm$[3] = Object[].class;
    return MethodType.methodType(CallSite.class, parm$);
  }

  /**
   * Target type for the localization check: one ClipboardProperty in, void out.
   */
  private static MethodType validateForLocalizationTokenType() {
    Class parm$[] = new Class[1];
    parm$[0] = ClipboardProperty.class;
    return MethodType.methodType(Void.TYPE, parm$);
  }

  /**
   * Slot 2. The ValidateRuleExistence wrappers share ruleExistenceType and the target name, but
   * each keeps its own call site, so each point of use links separately and fails separately.
   */
  private static ClipboardPage validateNavRuleExistence(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(2);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Shared by all ValidateRuleExistence wrappers: keys, property, page, value and two boolean
   * flags in, found rule page out. Each invokeExact call must match it exactly, including
   * primitive boolean rather than Boolean, or site's type check would differ from the call.
   */
  private static MethodType ruleExistenceType() {
    Class parm$[] = new Class[6];
    parm$[0] = HashStringMap.class;
    parm$[1] = ClipboardProperty.class;
    parm$[2] = ClipboardPage.class;
    parm$[3] = String.class;
    parm$[4] = Boolean.TYPE;
    parm$[5] = Boolean.TYPE;
    return MethodType.methodType(ClipboardPage.class, parm$);
  }

  /**
   * Slot 3: lookup of a hierarchy's defer-load activity.
   */
  private static ClipboardPage validateActivityExistence(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(3);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slots 4 and 5 both link isLiteral; the caller treats true as a rejection for
   * property-reference captions and false as a rejection for text captions.
   */
  private static boolean isLiteralPropertyRef(String value)
  {
    LinkageCell linked = LinkageCell.cells.get(4);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    try {
      // The (boolean) cast gives the call a primitive boolean return type, matching Boolean.TYPE
      // in isLiteralType; any other cast would not match the exact type.
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType isLiteralType() {
    Class parm$[] = new Class[1];
    parm$[0] = String.class;
    return MethodType.methodType(Boolean.TYPE, parm$);
  }

  private static boolean isLiteralText(String value)
  {
    LinkageCell linked = LinkageCell.cells.get(5);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 6: returns the field description used as a dynamic-layout caption.
   */
  private static String getFieldDescription(String className, ClipboardProperty pagesAndClasses, String input)
  {
    LinkageCell linked = LinkageCell.cells.get(6);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetFieldDescription", fieldDescriptionType(), "pega_uiengine_harness", "pzGetFieldDescription--(String,ClipboardProperty,String)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(6, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(className, pagesAndClasses, input);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType fieldDescriptionType() {
    Class parm$[] = new Class[3];
    parm$[0] = String.class;
    parm$[1] = ClipboardProperty.class;
    parm$[2] = String.class;
    return MethodType.methodType(String.class, parm$);
  }

  /**
   * Slot 7; validateLabelValue in slot 27 links the same function with the same type from its own
   * slot.
   */
  private static void validateFieldValue(String caption, String value, ClipboardPage page, PublicAPI tools)
  {
    LinkageCell linked = LinkageCell.cells.get(7);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzValidateFieldValue", fieldValueType(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(7, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(caption, value, page, tools);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType fieldValueType() {
    Class parm$[] = new Class[4];
    parm$[0] = String.class;
    parm$[1] = String.class;
    parm$[2] = ClipboardPage.class;
    parm$[3] = PublicAPI.class;
    return MethodType.methodType(Void.TYPE, parm$);
  }

  /**
   * Slot 8: FIELD pre-activity lookup; a non-null result supplies the activity name written back
   * to the cell.
   */
  private static ClipboardPage validatePreActivityRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(8);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(8, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 9: FIELD pre-data-transform lookup.
   */
  private static ClipboardPage validateDataTransformRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(9);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(9, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 10: adds a warning with title, message, detail, category and integer severity to the
   * given page.
   */
  private static void addWarningMessage(String title, String message, String detail, String category, int severity, ClipboardPage page, String extra)
  {
    LinkageCell linked = LinkageCell.cells.get(10);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "addWarning", addWarningType(), "pega_wb_default", "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(10, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(title, message, detail, category, severity, page, extra);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Integer.TYPE, not Integer.class, so the severity is typed as a primitive int, matching the int
   * argument at the call site.
   */
  private static MethodType addWarningType() {
    Class parm$[] = new Class[7];
    parm$[0] = String.class;
    parm$[1] = String.class;
    parm$[2] = String.class;
    parm$[3] = String.class;
    parm$[4] = Integer.TYPE;
    parm$[5] = ClipboardPage.class;
    parm$[6] = String.class;
    return MethodType.methodType(Void.TYPE, parm$);
  }

  /**
   * Slot 11: ListView, summary-view and report-definition lookups.
   */
  private static ClipboardPage validateReportRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(11);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(11, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 12: menu navigation lookup.
   */
  private static ClipboardPage validateNavigationRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(12);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(12, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 13: returns a boxed Boolean, matching customNavigationType; the caller unboxes it in its
   * condition.
   */
  private static Boolean isCustomNavigationType(String navigation, String className, ClipboardPage page)
  {
    LinkageCell linked = LinkageCell.cells.get(13);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzIsNavTypeCustom", customNavigationType(), "pega_uiengine_pzcontrol", "pzIsNavTypeCustom--(String,String,ClipboardPage)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(13, null, error);
      }
    }
    try {
      return (Boolean)((CallSite)linked.get()).getTarget().invokeExact(navigation, className, page);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType customNavigationType() {
    Class parm$[] = new Class[3];
    parm$[0] = String.class;
    parm$[1] = String.class;
    parm$[2] = ClipboardPage.class;
    return MethodType.methodType(Boolean.class, parm$);
  }

  /**
   * Slot 14: class of the named using page relative to the cell; an empty result makes the caller
   * use strClassName.
   */
  private static String getPageClass(ClipboardProperty cell, String pageName)
  {
    LinkageCell linked = LinkageCell.cells.get(14);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetPageClass", pageClassType(), "pega_uiengine_pzcontrol", "pzGetPageClass--(ClipboardProperty,String)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(14, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(cell, pageName);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType pageClassType() {
    Class parm$[] = new Class[2];
    parm$[0] = ClipboardProperty.class;
    parm$[1] = String.class;
    return MethodType.methodType(String.class, parm$);
  }

  /**
   * Slot 15: included-section lookup, given the enclosing section body page rather than the cell
   * page.
   */
  private static ClipboardPage validateSectionIncludeRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(15);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(15, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 16: a different, four-argument existence check, used for declarative pages; its caller
   * passes null for the property, page name and page.
   */
  private static ClipboardPage validateDeclarativeRuleExistence(HashStringMap keys, ClipboardProperty property, String pageName, ClipboardPage page)
  {
    LinkageCell linked = LinkageCell.cells.get(16);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "validateRuleExistence2", declarativeRuleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(16, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, pageName, page);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType declarativeRuleExistenceType() {
    Class parm$[] = new Class[4];
    parm$[0] = HashStringMap.class;
    parm$[1] = ClipboardProperty.class;
    parm$[2] = String.class;
    parm$[3] = ClipboardPage.class;
    return MethodType.methodType(ClipboardPage.class, parm$);
  }

  /**
   * Slot 17: section lookup for a plain section include.
   */
  private static ClipboardPage validateSectionRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(17);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(17, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 18: sub-section pre-activity lookup; a non-null result supplies the activity name written
   * back.
   */
  private static ClipboardPage validateSectionPreActivityRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(18);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(18, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 19: sub-section pre-data-transform lookup.
   */
  private static ClipboardPage validateSectionDataTransformRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(19);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(19, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 20: checks the third-party control parameters of a plain section include.
   */
  private static void validateThirdPartyParams(ClipboardPage htmlParams, ClipboardPage cellPage, String className)
  {
    LinkageCell linked = LinkageCell.cells.get(20);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzValidateThirdPartyParams", thirdPartyParamsType(), "pega_uiengine_harnessvalidate", "pzValidateThirdPartyParams--(ClipboardPage,ClipboardPage,String)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(20, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(htmlParams, cellPage, className);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType thirdPartyParamsType() {
    Class parm$[] = new Class[3];
    parm$[0] = ClipboardPage.class;
    parm$[1] = ClipboardPage.class;
    parm$[2] = String.class;
    return MethodType.methodType(Void.TYPE, parm$);
  }

  /**
   * Slot 21: paragraph lookup.
   */
  private static ClipboardPage validateParagraphRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(21);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(21, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 22: image lookup with the keys left by the existence probe.
   */
  private static ClipboardPage validateImageRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(22);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(22, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 23: button validation; slots 24 and 25 link the same function for icons and URLs.
   */
  private static void validateButton(ClipboardProperty button, String className, boolean jsrCompliance, String type, int index, boolean localize, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(23);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateButton", buttonType(), "pega_uiengine_harnessvalidate", "ValidateButton--(ClipboardProper53c18de268c9c18946011cda86154e0e"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(23, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(button, className, jsrCompliance, type, index, localize, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Mixed primitive and reference types; the call sites pass boolean and int values, so
   * Boolean.TYPE and Integer.TYPE are needed for the exact match.
   */
  private static MethodType buttonType() {
    Class parm$[] = new Class[7];
    parm$[0] = ClipboardProperty.class;
    parm$[1] = String.class;
    parm$[2] = Boolean.TYPE;
    parm$[3] = String.class;
    parm$[4] = Integer.TYPE;
    parm$[5] = Boolean.TYPE;
    parm$[6] = Boolean.TYPE;
    return MethodType.methodType(Void.TYPE, parm$);
  }

  /**
   * Slot 24: icon validation through the ValidateButton function.
   */
  private static void validateIcon(ClipboardProperty button, String className, boolean jsrCompliance, String type, int index, boolean localize, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(24);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateButton", buttonType(), "pega_uiengine_harnessvalidate", "ValidateButton--(ClipboardProper53c18de268c9c18946011cda86154e0e"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(24, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(button, className, jsrCompliance, type, index, localize, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 25: URL validation through the ValidateButton function.
   */
  private static void validateUrl(ClipboardProperty button, String className, boolean jsrCompliance, String type, int index, boolean localize, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(25);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateButton", buttonType(), "pega_uiengine_harnessvalidate", "ValidateButton--(ClipboardProper53c18de268c9c18946011cda86154e0e"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(25, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(button, className, jsrCompliance, type, index, localize, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 26: validates the includes of a dynamic layout's first section entry.
   */
  private static void validateSectionIncludes(ClipboardPage section, String className, boolean jsrCompliance, boolean localize, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(26);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(26, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzValidateSectionIncludes", sectionIncludesType(), "pega_uiengine_harnessvalidate", "pzValidateSectionIncludes--(Clip68fdc717dfd5f7ff5a7b1c6ddf22a2ee"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(26, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(section, className, jsrCompliance, localize, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType sectionIncludesType() {
    Class parm$[] = new Class[5];
    parm$[0] = ClipboardPage.class;
    parm$[1] = String.class;
    parm$[2] = Boolean.TYPE;
    parm$[3] = Boolean.TYPE;
    parm$[4] = Boolean.TYPE;
    return MethodType.methodType(Void.TYPE, parm$);
  }

  /**
   * Slot 27: caption localization check for labels.
   */
  private static void validateLabelValue(String caption, String value, ClipboardPage page, PublicAPI tools)
  {
    LinkageCell linked = LinkageCell.cells.get(27);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(27, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "pzValidateFieldValue", fieldValueType(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(27, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(caption, value, page, tools);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 28: format rule lookup.
   */
  private static ClipboardPage validateFormatRule(HashStringMap keys, ClipboardProperty property, ClipboardPage page, String value, boolean checkOnly, boolean designMode)
  {
    LinkageCell linked = LinkageCell.cells.get(28);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(28, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "ValidateRuleExistence", ruleExistenceType(), "pega_uiengine_harnessvalidate", "ValidateRuleExistence--(HashStri60a8a3227f39ec9230184e865214da5d"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(28, null, error);
      }
    }
    try {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(keys, property, page, value, checkOnly, designMode);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  /**
   * Slot 29, the highest index the cells array holds; a new wrapper would need the array to grow.
   */
  private static boolean validateToolTipRule(HashStringMap keys, ClipboardProperty property, String value, ClipboardPage page)
  {
    LinkageCell linked = LinkageCell.cells.get(29);
    if(linked == null) {
      try {
        linked = LinkageCell.keep(29, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "validateRuleExistence", toolTipRuleType(), "pega_rules_utilities", "validateRuleExistence--(HashStri7e11f973f20731fd0a4e748cba31181c"), (LinkageError)null);
      }
      catch(LinkageError error) {
        linked = LinkageCell.keep(29, null, error);
      }
    }
    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(keys, property, value, page);
    }
    catch(Throwable hole) {
      throw LinkageCell.pass(hole);
    }
  }

  private static MethodType toolTipRuleType() {
    Class parm$[] = new Class[4];
    parm$[0] = HashStringMap.class;
    parm$[1] = ClipboardProperty.class;
    parm$[2] = String.class;
    parm$[3] = ClipboardPage.class;
    return MethodType.methodType(Boolean.TYPE, parm$);
  }

  // Caches each linked call site (or the linkage error) once per slot
  private static final class LinkageCell
  {

    /**
     * The linked object, a CallSite or a MethodHandle; null when linking failed.
     */
    final Object value;
    /**
     * Set only on failure; get then rethrows it in place of returning value.
     */
    final LinkageError error;
    /**
     * One slot per wrapper index 0 to 29, slot 1 holding the bootstrap handle; an index of 30 or
     * more throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(30);

    LinkageCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins: compareAndSet fills only an empty slot, and the stored cell is returned,
     * so racing threads share one result even if each built its own.
     */
    static LinkageCell keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrowing the stored LinkageError makes a failed link fail the same way on every call.
     */
    Object get()
    {
      if(error != null)
        throw error;
      else
        return value;
    }

    /**
     * parameters go to the bootstrap in order: lookup, name, expected MethodType, then the extra
     * strings, so parameters[2] is the expected type. A non-CallSite result or a target of another
     * type is wrapped in BootstrapMethodError, a LinkageError the wrappers cache; Errors from the
     * bootstrap pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... parameters)
    {
      Object made = null;
      try
      {
        made = bootstrap.invokeWithArguments(parameters);
        if(!(made instanceof CallSite))
          throw new ClassCastException();
        if(!((CallSite)made).getTarget().type().equals(parameters[2]))
          throw new WrongMethodTypeException();
      }
      catch(Error error)
      {
        throw error;
      }
      catch(Throwable exception)
      {
        throw new BootstrapMethodError(exception);
      }
      return made;
    }

    /**
     * Calls the bootstrap and converts its result to the class in parameters[2] through an
     * identity handle; a bootstrap with fewer than two parameters or without a Lookup first is
     * refused with BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... parameters)
    {
      try {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
      }
      catch(Error error) {
        throw error;
      }
      catch(Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as it is;
     * otherwise IncompatibleClassChangeError, or IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError by exception type. E.g. a NoSuchMethodException without a cause becomes a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException cause)
    {
      if(cause.getCause() instanceof LinkageError)
        return (LinkageError)cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if(cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage());
      if(cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage());
      if(cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() != null ? (Throwable)cause.getCause() : (Throwable)cause);
      return error;
    }

    // Rethrows any throwable unchecked, without wrapping it
    static <T extends Throwable> RuntimeException pass(Throwable problem)
        throws T
    {
      // The cast to T is erased, so the original throwable leaves unchanged and without wrapping;
      // the RuntimeException return type lets callers write throw pass(...), and no value is ever
      // returned.
      throw (T)problem;
    }

  }

}
