/*
 * Generates the markup and supporting Java for a section rule. The entry method reads generation
 * settings from the section page, or from the thread's primary page when the section page is a
 * table cell. It then walks each container page in pySections, writing JSP or directive text into
 * a shared StringBuffer and emitting generated methods through the assembler stored on pyGenJava.
 * Per-container decisions (templating, lazy loading, header upgrades, tab and accordion grouping)
 * reach called rules through the thread's parameter page and a per-container HashStringMap. Each
 * called rule goes through a private wrapper that links a dynamic call site once and caches it in
 * a numbered Linkage slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IGridTemplateMetaDataGenerator;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The same generation is reachable as a static method and through Function.invoke, which receives
 * its arguments as a positional array.
 */
public class pzGenerateSectionHTMLHelper_080501__8973129767551198112 extends pega_uiengine_harness implements Function
{
    /**
     * Shared by all calls and written to only when no PublicAPI can be obtained for the current
     * thread.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    /**
     * Casts the first four array elements, in order, to the entry method's parameter types. A
     * shorter array throws ArrayIndexOutOfBoundsException and a wrong element type throws
     * ClassCastException. All output goes into the StringBuffer, so null is always returned.
     */
    @Override
    public Object invoke(Object invokeParams[]) throws Exception {
      pzGenerateSectionHTMLHelper08_05_01((StringBuffer) invokeParams[0],
                     (ClipboardPage) invokeParams[1],
                     (String) invokeParams[2],
                     (ClipboardPage) invokeParams[3]);

		   return null;
	}

/**
 * Writes the section's markup into strHTML and generated methods into the assembler. A null
 * generatePartial means full generation. Any other value skips the section div, the version-1
 * defaults, the per-container non-template wrappers and lazy loading, and returns right after the
 * RenderSingle dispatch. Requires a PublicAPI on the current thread and a pyFUAInstance object on
 * pyGenJava. The first pySectionBody entry of every container is read directly by index.
 */
public static final void pzGenerateSectionHTMLHelper08_05_01( final StringBuffer strHTML, final ClipboardPage sectionPage, final String generatePartial, final ClipboardPage pyGenJava ) {
  // sectionName holds the trimmed pyStreamName and is stripped of special characters before it
  // feeds section IDs. isNontemplateBegin records whether this container's JSP already opened a
  // beginNonTemplate block, so the legacy flow action branch does not open a second one; it is
  // cleared at the end of each container.
  String sectionName = "";
  boolean isNontemplateBegin = false;
  // find publicAPI object
  PublicAPI tools = null;
  // ThreadContainer.get() can return null. tools then stays null, and the whole body is skipped in
  // favour of one fatal log entry.
  PRThread thisThread = ThreadContainer.get();
  if (null!=thisThread)
  {
    // Every later step depends on tools: parameter values, the primary page and the inspector
    // utilities all come from it.
    tools = thisThread.getPublicAPI();
  }
  if (null!=tools)
  {

// Set when sectionPage is a table cell. It suppresses the opening and closing section div markup,
// keeps a non-deferred section include from being templatized, and switches the section ID to a
// cell-specific form.
boolean bCalledFromDynamicLayoutCell = false;

boolean bUseJSPSyntax;
boolean bJSRCompliance;
int versionNumber;
boolean bLocalize;
 // For a table-cell page, the API version, compliance, HTML version, localization and stream name
 // come from the thread's primary page instead of the cell page.
 if(sectionPage.getProperty("pxObjClass").toString().equals("Embed-Display-Table-Cell")){//check to see if called from table-cell
ClipboardPage topLevelSectionPage = tools.getPrimaryPage();

// Get standard stimulii system paramaters for generating section source
 bUseJSPSyntax = topLevelSectionPage.getString("pyJavaGenerateAPIVersion").equals("04-02");
 bJSRCompliance = topLevelSectionPage.getProperty("pyJSRCompliant").toBoolean();
 // versionNumber 1 has three effects: it triggers default-value generation, reads titles and
 // images for fieldset legends, and selects the grid header path instead of the plain header path.
 versionNumber = topLevelSectionPage.getProperty("pyHTMLVersion").toInteger();
 bLocalize = topLevelSectionPage.getProperty("pyLocalized").toBoolean();
// The stream name is trimmed here; special characters are removed later, inside the container
// loop.
sectionName = topLevelSectionPage.getProperty("pyStreamName").getStringValue().trim();

bCalledFromDynamicLayoutCell = true;
} else
{
// Get standard stimulii system paramaters for generating section source
 bUseJSPSyntax = sectionPage.getString("pyJavaGenerateAPIVersion").equals("04-02");
 bJSRCompliance = sectionPage.getProperty("pyJSRCompliant").toBoolean();
 versionNumber = sectionPage.getProperty("pyHTMLVersion").toInteger();
 bLocalize = sectionPage.getProperty("pyLocalized").toBoolean();

sectionName = sectionPage.getProperty("pyStreamName").getStringValue().trim();
}

// Each emit call appends Java to the method the assembler currently has open. createMethod, the
// emits for its body and close must therefore stay in that order.
final IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");



// Default CSS class names for read-only output. Each container republishes them as the
// readOnlyLabel, readOnlyLabelFor, readOnlyValue and readOnlySeparator parameters for the body
// generators.
String LABEL_READ = "dataLabelRead";       // Name of CSS style for READ labels
String LABEL_FOR_READ = "dataLabelForRead"; // Name of CSS style for READ labels
String VALUE_READ = "dataValueRead";       // Name of CSS style for READ value
String SEPARATOR_READ = "dataSeparatorRead"; // Name of CSS style for READ label when no_colon is true


// JSR-compliant output swaps only the label and value classes; the label-for and separator classes
// keep their defaults.
if ( bJSRCompliance )
{
   LABEL_READ = "wpsPortletText";       // Name of CSS style for READ labels
   VALUE_READ = "wpsPortletHead";       // Name of CSS style for READ value
}

  /* Setup default value storage */
  tools.putParamValue("getParamPageMethodName", "");
  // getParamPageMethodName was cleared just above, so the first lazily loaded container of this
  // call creates a fresh getParamPage name. A non-blank pzSectionParamPageClass marks an advanced
  // parameter section. Such a section gets an includeGadget call in place of the section div and
  // skips the closing ContainerID reset.
  String sectionParamPageClass = sectionPage.getString("pzSectionParamPageClass").trim();
  boolean isAdvParamSection = false;
  if (!sectionParamPageClass.equals(""))
	  isAdvParamSection = true;

  // Opening markup is written only when the section page is not a table cell; the matching closing
  // block near the end carries the same guard.
  if (!bCalledFromDynamicLayoutCell){
   // In full JSP mode, the emitted scriptlets store a per-render sectionUniqueID: SID followed by
   // the requestor's time-unique value. For offline templates they also store the step page's
   // class name, and a failure while reading the step page is swallowed. The closing block clears
   // both save values.
   if ( (generatePartial == null) && bUseJSPSyntax )
   {
	strHTML.append("\n<%tools.putSaveValue(\"sectionUniqueID\", ((new StringBuilder(\"SID\")).append((((com.lanritec.belvarex.priv.context.PegaRequestor) tools.getRequestor()).currentTimeUnique()))).toString());%>");
	strHTML.append("\n<% if(pzAuto.isForOfflineTemplate()) {%>");
      strHTML.append("\n\t<% try {%>");
        strHTML.append("\n\t\t<%tools.putSaveValue(\"offlineSectionClassKey\", tools.getStepPage().getClassName());%>");
    strHTML.append("\n\t<% } catch(Exception e) { } %>");
  strHTML.append("\n<% }%>");
   }
 if ( bUseJSPSyntax)
  {
	if (generatePartial == null)
	{
      /* Write out the div tag */
    if ( isAdvParamSection )
	{
       // Add parameter params for header page
       ClipboardProperty cpDefaultParams = sectionPage.getProperty("pzSectionParamPageDefaults");
       ClipboardPage pgDefaultParams = cpDefaultParams.getPageValue();

	   String paramxml = pgDefaultParams.getXML();
       // Escape quotes and drop newlines so the XML fits in a JSP string literal
       String escapequote = "\\" + "\\\"";
       // Example of the escaping: XML text b="1" becomes b=\"1\", and all newlines are removed, so
       // the document can sit inside the double-quoted string argument of the includeGadget call.
       paramxml = paramxml.replaceAll("\"",escapequote).replaceAll("\n","");

       String uiMetaValue = ((PegaAPI)tools).getUIInspectorUtils().getSectionDataUIMeta(sectionPage);
	   // The emitted call passes the parameter page class, the escaped default-parameter XML, the
	   // HTML version number and the inspector metadata, in that order.
	   strHTML.append("<% pzSection.includeGadget(\"" + sectionParamPageClass + "\",\""+paramxml+"\"," + versionNumber + ",\"" + uiMetaValue + "\"); %>");
    }
	else
	  generateSectionDivStart(sectionPage, strHTML, "start", pyGenJava);

    }
  }
  else
  {
	if (generatePartial == null)
	{
     // Directive mode writes a literal opening div. It carries the HTML version and {$...}
     // directive placeholders for the stream name, classes and stream handle.
     strHTML.append("\n" + "\t\t\t<div class='sectionDivStyle' id='RULE_KEY' version='" + versionNumber + "' node_type='MAIN_RULE' node_name='{$stream-definition(pyStreamName)}' objclass='{$stream-definition(pxObjClass)}'  pyclassname='{$stream-definition(pyClassName)}' insHandle='{$Stream-Handle}'>");
    }
  }
  }



  // if version 1, assign default values now and put into parameter page
  if( (generatePartial == null) && (versionNumber == 1) )
  {
       // Version-1 sections compute default values before any container is processed. pyGenJava is
       // put on the parameter page first, so it is present there during that call.
       tools.getParameterPage().put( "pyGenJava", pyGenJava );
       generateSetDefaultValues( sectionPage, strHTML, bUseJSPSyntax, false );
  }

/**** Process Main containers ****/

  ClipboardProperty cp_containerType = sectionPage.getProperty("pyContainerType");

  // containerType starts from the section page. Each container then overwrites it with its own
  // pyContainerType, and later with pyContainerFormat when that property exists.
  String containerType = cp_containerType.getStringValue().trim();
  String secTitle = "";
  String sectionTitleType = "";
  String secImage = "";
  ClipboardProperty cp_showAttachments = sectionPage.getProperty("pyShowAttachment");
  // Attachments are shown only for the first container handled by the main branch; every later one
  // sets ShowAttachments to false.
  String showAttachments = cp_showAttachments.getStringValue().trim();

  ClipboardProperty cp_sections = sectionPage.getProperty("pySections");

  // loop through collection of sections
  Iterator sectionsIter = cp_sections.iterator();
  // sectionIndex counts only containers that reach the main branch, and bIsLastSection becomes
  // true once it equals the size of pySections. The tab and accordion groups are flushed with
  // their Last generators only on that container.
  int sectionIndex = 0;
  String sectionSuffix = "";
  boolean bTabbedHeader = false;
  boolean bPrevTabbedHeader = false;
  boolean bAccordionHeader = false;
  boolean bPrevAccordionHeader = false;
  boolean bNewTabGroup = false;
  boolean bNewAccordionGroup = false;
  boolean bIsLastSection = false;
  // tabList and accordionList hold the container pages of the tabbed or accordion run being
  // collected. A run ends when the header style changes, a new group is requested, or the last
  // container is reached. The list is then rendered and replaced with a fresh one.
  ArrayList tabList = new ArrayList();
  ArrayList accordionList = new ArrayList();
  int tabIndex = 0;
  int accordionIndex = 0;
  int dynamicLayoutCnt = 0;

  // Tab group suffix  and accordion suffix identifies how many times that
  // component has been generated.
  String tabGroupSuffix = "";
  // Each tabbed or accordion member appends "B" to tempSuffix. A flushed tab group appends "A" to
  // tabGroupSuffix, an accordion group appends "D" to accordionGroupSuffix, and tempSuffix is then
  // folded into sectionSuffix. Example: two tabbed containers followed by a plain one give
  // tempSuffix "BB" and tabGroupSuffix "A". sectionSuffix becomes "BB", and then "BBB" once the
  // plain container adds its own "B" (while the sectionSuffix parameter is empty).
  String accordionGroupSuffix = "";
  String tempSuffix = "";
  boolean bAddSuffix;

  String strContainerDisplayWhen = "";
  boolean lazyLoaded = false;
  boolean hasDynamicLayout = false;
  boolean prevHasDynamicLayout = false;
  String lazyLoadTop = "";
  String lazyLoadBottom = "";
  // These are declared outside the loop. thisSectionName and pyUsingPage are assigned only when a
  // container has a body entry, and bDisableAutoRefresh only when that entry names a using page
  // and carries the flag; otherwise each keeps the value from an earlier container.
  String thisSectionName = "";
  String pyUsingPage = "";
  boolean bDisableAutoRefresh = false;
  boolean bTemplatizeContainer;
  boolean bResetTemplateStatus;
  boolean bTemplatizedComponent;
  boolean isTemplateGrid;
  boolean isTemplateTreeGrid;
  String sInspectorLayoutData = "";
  // Each pass handles one container page. The previous-container flags saved at the end of a
  // main-branch pass let the next pass detect where a tab or accordion run ends.
  while( sectionsIter.hasNext() )
  {
    String sLayoutType = "";
    String tourID = "";
    String additionalClasses = "";


    // get component name
    ClipboardProperty cp_thisSection = (ClipboardProperty) sectionsIter.next();
    ClipboardPage pg_thisSection = (ClipboardPage)cp_thisSection.getPageValue();
    ClipboardProperty adpParams = null;
    // A template grid is a container the UI assembly treats as a template component. It counts as
    // a tree grid only when the container has exactly three body entries and the second one
    // repeats as TreeGrid, ignoring case.
    isTemplateGrid = assembler.getUIAssembly().isTemplateComponent(pg_thisSection);
    isTemplateTreeGrid = isTemplateGrid && (pg_thisSection.getProperty("pySectionBody").size() == 3) && pg_thisSection.getProperty("pySectionBody").getPageValue(2).getString("pyRepeatDirection").equalsIgnoreCase("TreeGrid");
    // These two values select dynamic-container generation after the container's other output. It
    // runs only for a micro DC whose pyRuleType is None, in full mode.
    boolean bIsAjaxContainer = pg_thisSection.getBoolean("pyIsMicroDC");
    String strRuleType = pg_thisSection.getStringIfPresent("pyRuleType");

    sInspectorLayoutData = "";

    // Optionally add the headers for each section. Check tab and accordian properties
    bTabbedHeader = pg_thisSection.getBoolean("pyTabbedHeader");
    String headerType = pg_thisSection.getString("pyHeaderType");
    bAccordionHeader = false;

    // An ACCORDION pyHeaderType makes the container an accordion member; tabbed membership comes
    // only from pyTabbedHeader.
    if( headerType.equals("ACCORDION") )
      bAccordionHeader = true;

    // JSP-only setup publishes sInspectorLayoutData, tourID and floatClass as parameters before
    // any generator for this container runs. floatClass is reset so a previous container's value
    // does not carry over.
    if (bUseJSPSyntax) {
      sLayoutType = getLayoutType(pg_thisSection);
      String uiMetaValue = ((PegaAPI)tools).getUIInspectorUtils().getLayoutDataUIMeta(pg_thisSection);
      // The inspector attribute is built as a splice fragment: it closes the surrounding emitted
      // string literal, concatenates the runtime getDataUIMetaAttribute call, and reopens the
      // literal. This lets it sit inside an emitted quoted HTML string such as the fieldset tag
      // below.
      sInspectorLayoutData = "\" + pzAuto.getDataUIMetaAttribute(\"" + uiMetaValue + "\") + \"";
      tools.putParamValue("sInspectorLayoutData", sInspectorLayoutData);
      tourID = generateTourId(pg_thisSection);
      tools.putParamValue("tourID",tourID);
      tools.putParamValue("floatClass","");
      ClipboardPage pg_pyLayoutProps  = (ClipboardPage)pg_thisSection.getPage(".pySectionBody(1).pySimpleLayoutProps");
      ClipboardProperty pr_pyRepeatDirection  = ((ClipboardPage)pg_thisSection.getPage(".pySectionBody(1)")).getIfPresent("pyRepeatDirection");
      // Behaviors only mark the layout when the first body entry has simple layout properties and
      // does not repeat DYNAMIC; a missing pyRepeatDirection counts as not dynamic. Any behavior
      // sets floatClass to " has-action", with a leading space so it can be appended to an
      // existing class list.
      boolean bRepeatDirectionNotDynamic  = ((pr_pyRepeatDirection  == null) || (!"DYNAMIC".equals((pr_pyRepeatDirection.getStringValue()))));
      if(((pg_pyLayoutProps  != null) && bRepeatDirectionNotDynamic))   {
        ClipboardPage pg_pyEditBehaviors  = pg_pyLayoutProps.getPage("pyEditBehaviors");
        if(pg_pyEditBehaviors  != null)   {
          ClipboardProperty pyLayoutBehaviors  = pg_pyEditBehaviors.getProperty("pyBehaviors");
          int behaviorLength  = pyLayoutBehaviors.size();
          if((behaviorLength  > 0))     {
              tools.putParamValue("floatClass"," has-action");
          additionalClasses += " has-action";
    }
  }
}
 // Non-template blocks open here and close at the end of the main branch under the same condition.
 // The two conditions must stay identical or the emitted braces will not balance. Tab and
 // accordion members are excluded because their groups get their own non-template block when
 // flushed.
 if( (generatePartial == null) && !bTabbedHeader && !bAccordionHeader && !assembler.getUIAssembly().isTemplateComponent(sLayoutType) && (!isTemplateGrid || isTemplateTreeGrid))
    {
        strHTML.append("\n<%" + assembler.getUIAssembly().getNonTemplateMarker() + "%>");
        // For a tree grid the emitted test becomes ((isIE() || isEdge()) && beginNonTemplate(id))
        // || !(isIE() || isEdge()). Other browsers therefore always enter the block without
        // starting a non-template context, and the closing code ends the component only under
        // isIE() or isEdge().
        strHTML.append("\n<%if((" + (isTemplateTreeGrid ? "(pzAuto.getBrowserUtils().isIE() || pzAuto.getBrowserUtils().isEdge()) &&" : "") + " pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")) " + (isTemplateTreeGrid ? "|| !(pzAuto.getBrowserUtils().isIE() || pzAuto.getBrowserUtils().isEdge())" : "") + "){%>");
      isNontemplateBegin = true;
    }
    }



    containerType = pg_thisSection.getString("pyContainerType");
    // pyIsDynamicLayout must be exactly "true". The flag for this container and the previous one
    // decides whether the pyDisplay lookup scriptlet is written when a tab group is flushed.
    if("true".equals(pg_thisSection.getString("pyIsDynamicLayout")))
    {
        hasDynamicLayout = true;
    }
    else
    {
        hasDynamicLayout = false;
    }

    // For newly added Micro DC - if is SPA is true then it is a DCSPA
    String isDCSPA = "false";
    // isDCSPA becomes "true" only for a container that is not a micro DC and has pyIsSPA set to
    // true, ignoring case. It is written out as the pyIsDCSPA parameter in the dynamic-container
    // markup.
    boolean isMicroDC = "true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsMicroDC"));
    if(!isMicroDC && "true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsSPA")))      isDCSPA = "true";

    String  containerOtherFormat = "";
    String containerPrpRefFormat = "";


    // A first body entry of type SIMPLELAYOUT marks a dynamic layout. Only then are the
    // deferred-load flag and the custom class read; otherwise both stay false or empty in the
    // metadata.
    boolean bisDynamicLayout = "SIMPLELAYOUT".equals((pg_thisSection.getProperty(".pySectionBody").getPageValue(1).getString("pyBodyType")));

    // For SIMPLELAYOUT the load dynamically needs to be passed so that the correct loading message can be appended to the layout
    boolean deferLoadDL = false;
    String containerCustomClass = "";

    if (bisDynamicLayout) {
       deferLoadDL = "true".equals((pg_thisSection.getString("pyLoadDeferred")));
       containerCustomClass = pg_thisSection.getString("pyContainerCustomClass");
    }
    // layoutMode is copied to the container metadata unchanged.
    String layoutMode = pg_thisSection.getString("pyLayoutMode");

    boolean bisDirectChildDynamicLayout = false;
    boolean isDirectChildLayoutGroup = false;
    ClipboardPage cpParentLayoutPg  = pg_thisSection.getParentPage();
    // Walks from the container's parent up three more levels, stopping early at the top; with
    // fewer than four ancestors the page becomes null and both flags stay false. A SIMPLELAYOUT
    // body type on that fourth ancestor marks a direct child of a dynamic layout. A non-empty
    // pyLayoutGroupTemplateType on its parent marks a direct child of a layout group.
    int i = 3;
    for (;((cpParentLayoutPg  != null) && (i > 0));i--) {
      cpParentLayoutPg  = cpParentLayoutPg.getParentPage();
    }
    if(cpParentLayoutPg  != null)   {
      ClipboardProperty pyLayoutBodyType  = cpParentLayoutPg.getIfPresent("pyBodyType");
      if(((pyLayoutBodyType  != null) && "SIMPLELAYOUT".equals(pyLayoutBodyType.getStringValue()))) {
        bisDirectChildDynamicLayout = true;
      }
      if(cpParentLayoutPg.getParentPage()  != null)       {
        ClipboardProperty pyLayoutGroupTemplateType  = cpParentLayoutPg.getParentPage().getIfPresent("pyLayoutGroupTemplateType");
        if(((pyLayoutGroupTemplateType  != null) && (!"".equals(pyLayoutGroupTemplateType .getStringValue()))))         {
          isDirectChildLayoutGroup = true;
        }
      }
    }


  // A non-tabbed container with no header type defaults to BAR, which later lets a deferred legacy
  // container be lazily loaded.
  if ( "".equals(headerType) && !bTabbedHeader )
    headerType = "BAR";

  // These two settings, plus the visibility option, decide whether this container is written as a
  // dynamic container below.
  String bisDynamicLayoutDC = pg_thisSection.getProperty("pyIsDynamicLayout").getStringValue();
  String strDCMode = pg_thisSection.getProperty("pyDCMode").getStringValue();
  // Visibility option handling for dynamic containers
    boolean bIsIrameless = pg_thisSection.getString("pyIsFramed").equalsIgnoreCase("false");
    pg_thisSection.getProperty("pyIsVisibilityOption").getStringValue();
    String containerVisibleWhen = "";
    String strPortalMode = "NoHeader";
    // Any visibility option other than Always, ignoring case, reads pyContainerVisibleWhen; an
    // empty result means no condition.
    if(!"Always".equalsIgnoreCase(pg_thisSection.getString("pyIsVisibilityOption")))
    {
        containerVisibleWhen = pg_thisSection.getString("pyContainerVisibleWhen");
    }


  // Dynamic containers in multiple or single mode get their element-model call written straight
  // into strHTML, in full mode only and never for micro DCs. When a visible-when condition is
  // present, it wraps the call in an if block.
  if(("true".equalsIgnoreCase(bisDynamicLayoutDC)) && (("multiple".equalsIgnoreCase(strDCMode)) || ("single".equalsIgnoreCase(strDCMode))) && (generatePartial == null) && !isMicroDC)  {


    strHTML.append("\n<%");
    // Wrap the container in its visibility condition
    if(!"".equalsIgnoreCase(containerVisibleWhen))
        strHTML.append("if(pzAuto.handleEvaluateWhen(" +  assembler.getStreamWhenExpressionCode(null, containerVisibleWhen)
                            + ",\"" + StringUtils.escapeIntoJavaString(containerVisibleWhen) + "\", \"layout\", \"visible\")) {");

    strHTML.append("\n%>");
     // generateElementModel writes a call prefix into elementModel, and the argument list is
     // appended to it further down.
     StringBuffer elementModel = new StringBuffer();
     generateElementModel(elementModel,null,pg_thisSection,pyGenJava);
     String strTabGroupName =  pg_thisSection.getProperty("pyTabGroupName").getStringValue().trim();
     String strElementName = pg_thisSection.getProperty("pyElementName").getStringValue().trim();
     String strTitle = pg_thisSection.getProperty("pyTitle").getStringValue().trim();

    String strType = pg_thisSection.getProperty("pyIsHarness").getStringValue();
    if(strType.equalsIgnoreCase("true"))
      strType = "Harness";
    else strType = "Section";

     // Blank tab group or element names get a random UUID, so each such container gets a different
     // value on every generation.
     if(("".equals(strTabGroupName))){       strTabGroupName = UUID.randomUUID() .toString();     }
     if(("".equals(strElementName))){       strElementName = UUID.randomUUID() .toString();     }

// Both names are written back to the container page, so later reads of the page see the generated
// values.
pg_thisSection.putString("pyElementName",strElementName);
pg_thisSection.putString("pyTabGroupName",strTabGroupName);

    // Portal mode is NoHeader by default and for multiple mode. Single mode uses NoIFrame when
    // pyIsFramed is false and NoHeader-IFrame otherwise.
    if((bIsIrameless) && ("single".equalsIgnoreCase(strDCMode)))
        strPortalMode = "NoIFrame";
    else if((!bIsIrameless) && ("single".equalsIgnoreCase(strDCMode)))
        strPortalMode = "NoHeader-IFrame";

strHTML.append("tools.putParamValue(\"pyIsDCSPA\",\"" + isDCSPA + "\");");
    // The nine quoted arguments are the tab group, element name, title, "true", "1", Harness or
    // Section, "Loaded", the portal mode and "true".
    strHTML.append( elementModel.toString()+"(\""+strTabGroupName+"\",\""+strElementName+"\",\""+strTitle+"\",\"true\",\"1\",\"" + strType + "\",\"Loaded\",\""+strPortalMode+"\",\"true\");");
    // close the visibility condition
    if(!"".equalsIgnoreCase(containerVisibleWhen))
        strHTML.append("}");
   }

    boolean upgradeHeader = false;
    // A container with pyContainerFormat, and no tab or accordion header, takes its header type
    // from pyContainerTypeUpgrade and its container type from the format. upgradeHeader is set
    // when that header differs from the legacy header of the format. Example: STANDARD with BAR or
    // COLLAPSIBLE stays legacy, while STANDARD with OUTLINE is upgraded. OTHER, DEFAULT and
    // PROPERTY are always upgraded, and unlisted formats never are.
    if( (pg_thisSection.getIfPresent("pyContainerFormat") != null) && !bTabbedHeader && !bAccordionHeader )
    {
       headerType = pg_thisSection.getString("pyContainerTypeUpgrade");
      containerType = pg_thisSection.getString("pyContainerFormat");

      containerOtherFormat = pg_thisSection.getString("pyContainerOtherFormat");
      containerPrpRefFormat = pg_thisSection.getString("pyContainerPrpRefFormat");

      // Decide whether the container format needs an upgraded header
      if( (containerType.equals("STANDARD")) ||
          (containerType.equals("SUBHEADER")) ||
          (containerType.equals("SUBHEADER_A")) ||
          (containerType.equals("SUBHEADER_B")) ||
          (containerType.equals("SUBHEADER_C")) ||
          (containerType.equals("SUBHEADER_D")) )
      {
        if ( !headerType.equals("BAR") && !headerType.equals("COLLAPSIBLE") )
          upgradeHeader = true;
      }
      else if( containerType.equals("SIMPLEFA") )
      {
        if ( !headerType.equals("BAR") )
          upgradeHeader = true;
      }
      else if( (containerType.equals("CUSTOM")) ||
        (containerType.equals("NOHEADER")) ||
        (containerType.equals("NONE")) ||
        (containerType.equals("SUBHEADER_BLANK")) )
      {
        if ( !headerType.equals("NO_HEADER") )
          upgradeHeader = true;
      }
      else if( containerType.equals("SUBHEADER_FIELDSET") )
      {
        if ( !headerType.equals("OUTLINE") )
          upgradeHeader = true;
      }
      else if( (containerType.equals("OTHER")) ||  (containerType.equals("DEFAULT")) || (containerType.equals("PROPERTY")) )
        upgradeHeader = true;
    }
    else if( containerType.equalsIgnoreCase("SIMPLEFA") )
      headerType = "BAR";


    // Both reads use the first body entry. An INCLUDE body type marks a section include, and a
    // DYNAMIC repeat direction marks a repeating dynamic layout, which is always a templating
    // candidate.
    boolean bisSectionInclude = "INCLUDE".equals((pg_thisSection.getString(".pySectionBody(1).pyBodyType")));
    boolean bRDL = pg_thisSection.getProperty("pySectionBody").getPageValue(1).getString(".pyRepeatDirection").equals("DYNAMIC");
    bTemplatizeContainer = false;
    bTemplatizedComponent = assembler.getUIAssembly().isTemplateComponent(sLayoutType);

    // Special handling for containers that are autoUpgraded
    if(upgradeHeader &&  (bTemplatizedComponent || isTemplateGrid)) {
      bTemplatizeContainer = true;
    }
    else if  (  ("dynamiccolumn".equals(sLayoutType.toLowerCase())) ||
                ("dynamiclayout".equals(sLayoutType.toLowerCase())) ||
                ("dynamiclayoutgroup".equals(sLayoutType.toLowerCase())) ||
                ("layoutgroup".equals(sLayoutType.toLowerCase())) ||
                bRDL || (isTemplateGrid) || "ACDEFAULTVIEW".equals(sLayoutType)) {
          bTemplatizeContainer = true;
    }
    boolean bIncludeNonTemplate = false;

    // A non-upgraded section include is templatized only with a NO_HEADER header and an empty or
    // NOHEADER container type, and never from a table cell unless deferred. Otherwise it becomes a
    // non-template include, except when only pyContainerTypeUpgrade is present without
    // pyContainerFormat.
    if((!upgradeHeader) && ("sectioninclude".equals(sLayoutType.toLowerCase()))) {
      if(  (headerType.equals("NO_HEADER")) &&
              (("".equals(containerType)) || (containerType.equals("NOHEADER"))) )   {
        bTemplatizeContainer = true;
        if(bCalledFromDynamicLayoutCell && !pg_thisSection.getProperty("pyLoadDeferred").toBoolean())
          bTemplatizeContainer = false;
      } else if(!bTemplatizeContainer && (pg_thisSection.getIfPresent("pyContainerFormat") != null)) {
        bIncludeNonTemplate = true;
      }
      if(!bTemplatizeContainer && (pg_thisSection.getIfPresent("pyContainerTypeUpgrade") == null) && (pg_thisSection.getIfPresent("pyContainerFormat") == null)) {
        bIncludeNonTemplate = true;
      }
    }
     // When the title is JSP, templating is cancelled and the container becomes a non-template
     // include. bResetTemplateStatus false then keeps the generated method from resetting the
     // parent's templating status.
     bResetTemplateStatus = true;
    // A templatized container needs a title that is not JSP
    if(bTemplatizeContainer && !isTitleNotJsp(pg_thisSection.getString("pyTitle"))) {
      bTemplatizeContainer = false;
      bResetTemplateStatus = false;
      bIncludeNonTemplate = true;
    }

    // Only template components and template grids can be templatized
    if(!(assembler.getUIAssembly().isTemplateComponent(sLayoutType)) &&
        !(isTemplateGrid) ) {
      bTemplatizeContainer = false;
    }


    bAddSuffix = false; // If false, the section will be considered unique and the compoent will not get a sufix added to its name.
    HashStringMap layoutMetaProps  = new HashStringMap();
    // Container metadata is keyed by its clipboard reference with dots and parentheses removed,
    // for example A.pySections(2) becomes ApySections2. In full mode the first visit stores a new
    // map with argsId and allows a suffix. A later visit with the same key reuses the map and adds
    // no suffix. Partial mode uses an unstored map and always allows a suffix.
    String entryHandle = pg_thisSection.getReference();
    entryHandle = entryHandle.replaceAll("\\.","");
    entryHandle = entryHandle.replaceAll("\\(","");
    entryHandle = entryHandle.replaceAll("\\)","");
    if(generatePartial == null) {
      if(tools.getParameterPage().getObject(entryHandle) == null) {
        tools.putParamValue(entryHandle,new HashStringMap());
        layoutMetaProps  = (HashStringMap)tools.getParameterPage().getObject(entryHandle);
        layoutMetaProps.put("argsId",entryHandle);
        bAddSuffix = true;
      }
      else {
        bAddSuffix = false;
        layoutMetaProps  = (HashStringMap)tools.getParameterPage().getObject(entryHandle);
      }
    }
    else {
      bAddSuffix = true;
    }
    // Boolean flags are stored as "true" or "false" strings. The map reaches the client-when,
    // lazy-load and layout container generators.
    layoutMetaProps.put("pyHeaderType",headerType);
    layoutMetaProps.put("isLayoutDeferLoad",new StringBuilder()  .append(deferLoadDL) .toString());
    layoutMetaProps.put("layoutMode",layoutMode);
    layoutMetaProps.put("pyContainerCustomClass",containerCustomClass);
    layoutMetaProps.put("isInsertPlaceHolder",new StringBuilder()  .append(bisDynamicLayout) .toString());
    layoutMetaProps.put("pyIsDirectChildLayoutGroup",new StringBuilder()  .append(isDirectChildLayoutGroup) .toString());
    layoutMetaProps.put("pyIsDirectChildDynamicLayout",new StringBuilder()  .append(bisDirectChildDynamicLayout) .toString());


    // A legacy flow action is generated into its own pzLegacyFA method, and the JSP calls that
    // method inside a non-template block. The block is opened only if the container has not
    // already opened one. The closing is always written here, because the shared closing at the
    // end of the main branch does not run for this branch.
    if( (generatePartial == null) && containerType.equalsIgnoreCase("SIMPLEFA") && !upgradeHeader )
    {
      // Legacy flow action: generate it into its own method and call that method
      tools.putParamValue("bContainsJSP", "true");
      StringBuffer tempBuffer = new StringBuffer();
      // The flow action markup is produced into a separate buffer, because it becomes the body of
      // the generated method instead of going into strHTML.
      generateLegacyFlowActionHtml(tempBuffer, sectionName, sectionIndex, cp_thisSection, bJSRCompliance, bUseJSPSyntax, bLocalize, pyGenJava);
      IGeneratedMethod legacyFAMethod = null;
      legacyFAMethod = assembler.createMethod("pzLegacyFA", true);
      assembler.emit("public void ");
      legacyFAMethod.insertMethodName(legacyFAMethod.put(""));
      assembler.emitln("() {");
      assembler.emitln("tools.putParamValue(\"RWClasses\",\"\");");
      assembler.generateJSPFragment(tempBuffer.toString());
      assembler.emitln("}");
      // The method name is read only after close, and that name is what the JSP call uses.
      String methodName = legacyFAMethod.close();
      if (!isNontemplateBegin)
        strHTML.append("\n<%if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")){%>");
      strHTML.append("<%" + methodName + "();%>");
      strHTML.append("\n<%}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
    }  else
    {
  /**** Process subsections and contained sections 1 through pySection ****/

     sectionIndex++;
    // This comparison is what triggers the final tab or accordion flush further down.
    if( sectionIndex == cp_sections.size() )
      bIsLastSection = true;

    if( sectionIndex==1 )  // display attachments only on first section
    {
        if(showAttachments.equalsIgnoreCase("true"))
        tools.putParamValue("ShowAttachments", showAttachments);
    }
    else{
       tools.putParamValue("ShowAttachments", "false");
   }

  // Extract section title and image and make available for Section Fieldset
  if (versionNumber==1)
  {
          // Title, title type and image are read only for version 1. In other versions they stay
          // empty, so no fieldset legend is written.
          secTitle = pg_thisSection.getString("pyTitle");
          sectionTitleType = pg_thisSection.getProperty("pyTitleType").getStringValue();
          secImage = pg_thisSection.getString("pyImage");
  }

   // The prefix is appended to the layout-fieldset class and passed to the wrapper and container
   // generators. Examples: STANDARD gives "standard", NOHEADER gives "", and OTHER with format
   // "Light Box" gives "-light_box". PROPERTY uses pyContainerPrpRefFormat as it is, and any other
   // upgraded type such as SUBHEADER_A gives "-subheader_a".
   String prefix = "";
   if( upgradeHeader )
   {
     if ( containerType.equals("STANDARD") )
       prefix = "standard";
     else if ( containerType.equals("NOHEADER") )
       prefix = "";
     else if ( containerType.equals("OTHER") && (containerOtherFormat != null))
     {
       containerOtherFormat = containerOtherFormat.replace (' ', '_');
       prefix = "-" + containerOtherFormat.toLowerCase();
     }
     else if ( containerType.equals("PROPERTY") && (containerPrpRefFormat != null))
     {
       prefix = containerPrpRefFormat;
     }
     else
     {
       prefix = "-" + containerType.toLowerCase();
     }
   }
	bNewTabGroup = pg_thisSection.getProperty("pyNewTabGroup").toBoolean();
   bNewAccordionGroup = pg_thisSection.getProperty("pyNewTabGroup").toBoolean();



    ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
    Iterator sectionBodyIter = cp_sectionBody.iterator();



    // If there is a section body at index 1, initialize section parameters from it
    if( sectionBodyIter.hasNext() )
    {
      // get section name and using page
      ClipboardProperty cp_thisSectionBody = (ClipboardProperty) sectionBodyIter.next();
      ClipboardPage pg_thisSectionBody = (ClipboardPage)cp_thisSectionBody.getPageValue();
      // thisSectionName is the included section name from the first body entry. An empty value
      // disables lazy loading, and it also affects the table-cell ID and suffix rules and the
      // pxWorkArea frame check.
      thisSectionName = pg_thisSectionBody.getProperty("pyInclude").getStringValue().trim();


   pyUsingPage = pg_thisSectionBody.getProperty("pyUsingPage").getStringValue().trim();
   // Data-page parameters and the auto-refresh flag are taken only when the first body entry names
   // a using page.
   if(!pyUsingPage.equals(""))
   {
        adpParams  = pg_thisSectionBody.getProperty("pyDeclareParams");

        if(pg_thisSectionBody.getStringIfPresent("pyDisableAutoRefresh") != null)
        {
                bDisableAutoRefresh = pg_thisSectionBody.getBoolean("pyDisableAutoRefresh");
        }
   }


    }

    // strip any non-alphanumerical characters
    sectionName = stripSpecialChars( sectionName );

/* Get the ID for Section Div based on tab setting*/

    String isExpandable = "false";
    String isExpanded = "false";

    // The first tabbed or accordion container after a container of another kind always starts a
    // new group.
    if(bTabbedHeader && !bPrevTabbedHeader)
      bNewTabGroup = true;

    if(bAccordionHeader && !bPrevAccordionHeader)
      bNewAccordionGroup = true;

    // An accordion run ends when this container is not an accordion member or requests a new
    // group. The collected members are rendered together, the list and index restart, and
    // tempSuffix moves into sectionSuffix. Unlike the tab flush, this one also runs in partial
    // mode.
    if (bPrevAccordionHeader && (!bAccordionHeader || bNewAccordionGroup) )
    {
      // header has changed. Generate group with prior completed tabs
      accordionGroupSuffix += "D";
      strHTML.append("\n<%" + assembler.getUIAssembly().getNonTemplateMarker() + "%>");
      strHTML.append("\n<%if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")){%>");
      generateAccordionLayout(strHTML, accordionList, bJSRCompliance, bLocalize, sectionSuffix,
                              accordionGroupSuffix, generatePartial, pyGenJava);
      strHTML.append("\n<%}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
      accordionIndex = 0;   // reset accordion
      accordionList = new ArrayList();  // clear accordion list

      sectionSuffix += tempSuffix; // Take previous suffix and embed it into the section suffix
      tempSuffix = "";
    }
    else if (bPrevTabbedHeader && (!bTabbedHeader || bNewTabGroup) && (generatePartial == null))
    {
      // header has changed. Generate group with prior completed tabs
      tabGroupSuffix += "A";
      // When exactly one dynamic-layout tab has been counted and the previous container had a
      // dynamic layout, a scriptlet first looks up the pyDisplay entry for the current portal on
      // the Declare_pyDisplay page.
      if(dynamicLayoutCnt == 1 && prevHasDynamicLayout){
              strHTML.append("\n<%");
              strHTML.append("\n String portalName = tools.findPage(\"pxThread\").getString(\"pxPortal\");");
              strHTML.append("\n ClipboardPage cpPrevPyDisplay = null;");
              strHTML.append("\n ClipboardPage pg_dec_PyDisplay = tools.findPage(\"Declare_pyDisplay\");");
              strHTML.append("\n ClipboardProperty cp_pyDisplay = pg_dec_PyDisplay.getProperty(\"pyDisplay\");");
              strHTML.append("\n if(cp_pyDisplay!= null){");
              strHTML.append("\n\t cpPrevPyDisplay = cp_pyDisplay.getPageValue(portalName);");
              strHTML.append("\n }");
              strHTML.append("\n %>");
      }
      strHTML.append("\n<%" + assembler.getUIAssembly().getNonTemplateMarker() + "%>");
  // Before the group's non-template block, a template render records TAB_PARENT_TEMPLATE as "true"
  // in the runtime context tree.
  strHTML.append("\n<%if( pzAuto.getUIComponentRuntime().isTemplateRendering() ) {%>");
  strHTML.append("\n<%pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(\"TAB_PARENT_TEMPLATE\", \"true\");%>");
  strHTML.append("\n<%}%>");

      strHTML.append("\n<%if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")){%>");
      generateTabLayout(strHTML, tabList, bJSRCompliance, bLocalize, sectionSuffix,
                    tabGroupSuffix, generatePartial, pyGenJava);
      strHTML.append("\n<%}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
      tabIndex = 0;     // reset tab index
      tabList = new ArrayList();  // clear tab list

      sectionSuffix += tempSuffix; // Take previous suffix and embed it into the section suffix
      tempSuffix = "";
    }

    // Plain containers take the sectionSuffix parameter when it is non-empty, so suffixes
    // accumulate through the parameter page. They add "B" when bAddSuffix is set, except for a
    // table cell with an include, and store the result back.
    if(!bTabbedHeader && !bAccordionHeader)
    {
      if (!"".equals(tools.getParamValue("sectionSuffix")))
        sectionSuffix=tools.getParamValue("sectionSuffix");

      if (bAddSuffix && (!bCalledFromDynamicLayoutCell || thisSectionName.equals("")))
        sectionSuffix += "B";
      tools.putParamValue("sectionSuffix", sectionSuffix);
    }

    // Example: sectionName "Main" with suffix "BB" gives SubSectionMainBB. A table cell with an
    // include instead gets SubSectionCell, then the top-level stream name, then a random number
    // from 0 to 999, so that ID can differ between generations.
    String sectionID = "SubSection" + sectionName + sectionSuffix;
    if(bCalledFromDynamicLayoutCell&&!thisSectionName.equals(""))
    {
    int uid = ( (ThreadContainer.get().getSystemRandom().nextInt(1000))) ;
    sectionID = "SubSectionCell" + sectionPage.getTopLevelPage().getString("pyStreamName")+uid;


    }
    if(bAccordionHeader)
      accordionIndex++;
    else if(bTabbedHeader)
        {
          tabIndex++;
        }

    strContainerDisplayWhen = "";
    // The visible-when expression is also stored in the container metadata.
    if(!"Always".equalsIgnoreCase(pg_thisSection.getString("pyIsVisibilityOption")))
    {
            strContainerDisplayWhen = pg_thisSection.getString("pyContainerVisibleWhen");
            layoutMetaProps.put("pyContainerVisibleWhen",strContainerDisplayWhen);
    }

  // special handling for isClientWhen
  boolean bIsClientWhen = pg_thisSection.getProperty("pyIsClientWhen").toBoolean();
  // A visible-when expression becomes a client-side condition when pyIsClientWhen is true, and a
  // server-side when otherwise. With no expression, neither is set.
  boolean addWhen = false;
  boolean addClientWhen = false;
  if( !strContainerDisplayWhen.equals("") )
  {
    if(bIsClientWhen) {  addClientWhen=true; }
    else { addWhen = true; }
  }

  // Lazy-loading state is recomputed for every container, so nothing from the previous container
  // leaks in.
  ClipboardProperty pyLoadDeferred = pg_thisSection.getProperty("pyLoadDeferred");
  boolean bLoadDeferred = pyLoadDeferred.toBoolean();
  lazyLoaded = false;
  lazyLoadTop = "";
  lazyLoadBottom = "";

  if (upgradeHeader)
    headerType = pg_thisSection.getString("pyContainerTypeUpgrade");

  // A deferred container with a header has two header cases: a listed legacy type (STANDARD, the
  // SUBHEADER variants, SIMPLEFA, TABBEDCUSTOM) or an upgraded BAR or COLLAPSIBLE header. It is
  // lazy only with a BAR header, or when pyExpanded and pyExpandable are both true. Any other
  // deferred container is lazy. Example: a deferred CUSTOM container including section X is lazy,
  // but not as a tab member.
  if (bLoadDeferred)
  {
    if ( !upgradeHeader && ((containerType.equalsIgnoreCase("STANDARD")) ||
         (containerType.equalsIgnoreCase("SUBHEADER")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_A")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_B")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_C")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_D")) ||
             (containerType.equalsIgnoreCase("SIMPLEFA")) ||
         (containerType.equalsIgnoreCase("TABBEDCUSTOM")))
      ||
         upgradeHeader && ((headerType.equals("BAR") || (headerType.equals("COLLAPSIBLE")))))
    {
      if( "BAR".equalsIgnoreCase(headerType) )
      {
                lazyLoaded = true;
      }
      else if ((pg_thisSection.getProperty("pyExpanded").getStringValue()).equalsIgnoreCase("true"))
      {
        isExpandable = pg_thisSection.getString("pyExpandable").trim();
        if ("true".equalsIgnoreCase(isExpandable))
        {
          lazyLoaded = true;
        }
        // isExpandable is set back to false after the check; the expand-parameter code reads the
        // property again for itself.
        isExpandable = "false";
      }
    }
    else
      lazyLoaded = true;

       boolean sectionInclude = !"".equals(thisSectionName);
       // NO Lazy Loading for Section Include which are directly after Tab/Accordion headers or are directly embeded in a layout group
       if(bTabbedHeader || bAccordionHeader || !sectionInclude || (isDirectChildLayoutGroup))
             lazyLoaded = false;

  }
  // While the container is lazily loaded, its pyLoadDeferred is cleared for the generators called
  // below. It is set back to true once the container's output is finished, which restores the
  // original value.
  if (lazyLoaded)
    pyLoadDeferred.setValue(false);

  // Detect repeating grids and trees, which get a sequoia layout method

  boolean bSequoiaGrid = false;
  // A sequoia grid has exactly three body entries whose second repeats as RepeatGrid, TreeGrid or
  // Tree. With any other count, it is a container whose first entry is a drag-and-drop repeating
  // body not laid out as Tabbed. Its layout method is declared as an external entry and publishes
  // its own name at run time.
  if (cp_sectionBody.size()==3){
        ClipboardPage secondPage = (ClipboardPage)cp_sectionBody.getPageValue(2);
       String pyRepeatDirection = secondPage.getString("pyRepeatDirection");

        if(((secondPage.getString("pyBodyType")).equals("REPEATING"))
                && ((pyRepeatDirection.equals("RepeatGrid")) || (pyRepeatDirection.equals("TreeGrid")) || (pyRepeatDirection.equals("Tree")))){
                bSequoiaGrid = true;
    }
  } else{
        ClipboardPage firstPage = (ClipboardPage)cp_sectionBody.getPageValue(1);
        String pyRepeatDirection = firstPage.getString("pyRepeatDirection");
        boolean pyDragDrop = firstPage.getBoolean("pyDragDrop");

    if(pyDragDrop && ((firstPage.getString("pyBodyType")).equals("REPEATING")) && (!pyRepeatDirection.equals("Tabbed"))){
        bSequoiaGrid = true;
    }
  }

  boolean bAddExpandOuterframe = true;
  // There is no outer expand frame for legacy NONE or NOHEADER containers, or for upgraded
  // NO_HEADER or OUTLINE headers, unless the container is a sequoia grid. A pxWorkArea include
  // also skips the frame later.
  if(
    (   !bSequoiaGrid
        && !upgradeHeader
        && ((containerType.equalsIgnoreCase("NONE")) ||
            (containerType.equalsIgnoreCase("NOHEADER")))
    ) || (
            !bSequoiaGrid
            && upgradeHeader
            && ((headerType.equalsIgnoreCase("NO_HEADER")) ||
                (headerType.equalsIgnoreCase("OUTLINE")))
    )

     ){
    bAddExpandOuterframe = false;
  }
  IGeneratedMethod layoutMethod = null;
  String pzIsADPMethodName = null;
  boolean bAddADPCheck = false;

  // An ADP check method name is reserved only for a templatized, lazily loaded container with a
  // using page.
  bAddADPCheck = bTemplatizeContainer && lazyLoaded && ((pyUsingPage != null) && !"".equals(pyUsingPage));

  if( generatePartial == null )
  {
       // Lazy loading builds top and bottom code around the container. The parameters set here
       // feed the lazy-load generators and are reset afterwards, except genJavaParam. The first
       // lazy container of the call reserves a unique getParamPage name, stores it and passes
       // pyGenJava; later ones reuse the stored name and pass a null page.
       if (lazyLoaded)  {

    if(bAddADPCheck) {
      // generate ADP Method
      FirstUseAssembler fuaInsObject = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
      pzIsADPMethodName = fuaInsObject.getUniqueID("pzIsADP");
        }

    String pySectionId = pg_thisSection.getString("pySectionId");
    lazyLoadTop = getLazyLoadTop(pySectionId, pg_thisSection);
    if(addClientWhen)
       tools.putParamValue("IncludeLoadingMessageWhen",strContainerDisplayWhen);

    String getParamPageMethodName = tools.getParamValue("getParamPageMethodName");
    tools.putParamValue("pyUsingPage",pyUsingPage);
    if (adpParams != null)
    {
      tools.getParameterPage().put("pyADPParams", adpParams.getPageValue());
      tools.putParamValue("bDisableAutoRefresh", bDisableAutoRefresh);
    }
    tools.getParameterPage().put("genJavaParam", pyGenJava);
    // The ADP method name is visible as a parameter only during the bottom-code call, but it stays
    // in the container metadata.
    if ("".equals(getParamPageMethodName))
    {
      FirstUseAssembler fuaInsObject = null;
      if (null != pyGenJava)
      {
        fuaInsObject = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        getParamPageMethodName = fuaInsObject.getUniqueID("getParamPage");
        if(bAddADPCheck) {
          tools.putParamValue("pzIsADPMethodName",pzIsADPMethodName);
          layoutMetaProps.put("pzIsADPMethodName",pzIsADPMethodName);
        }
        lazyLoadBottom = getLazyLoadBottomWithPage(pySectionId, sectionName, pyGenJava, getParamPageMethodName);
        if(bAddADPCheck)
          tools.getParameterPage().remove("pzIsADPMethodName");
        tools.putParamValue("getParamPageMethodName", getParamPageMethodName);
      }
    }
    else {
      if(bAddADPCheck) {
        tools.putParamValue("pzIsADPMethodName",pzIsADPMethodName);
        layoutMetaProps.put("pzIsADPMethodName",pzIsADPMethodName);
      }
      // Later lazy containers reuse the stored getParamPage method name.
      lazyLoadBottom = getLazyLoadBottom(pySectionId, sectionName, null, getParamPageMethodName);
      if(bAddADPCheck)
        tools.getParameterPage().remove("pzIsADPMethodName");
    }
    tools.putParamValue("pyUsingPage","");
    tools.putParamValue("pyADPParams","");
    tools.putParamValue("bDisableAutoRefresh",false);
    if(addClientWhen)
       tools.putParamValue("IncludeLoadingMessageWhen","");

  }

  // use java Generation
  if (!bTabbedHeader && !bAccordionHeader )
  {
    // Containers outside tab and accordion groups get their own generated pzLayout method.
    // focusOnSupport is paired with restoreFocus after that method is closed, and the emits that
    // follow build its body.
    assembler.focusOnSupport();
    layoutMethod = assembler.createMethod("pzLayout", true);
  if(bSequoiaGrid)
      layoutMethod.declareExternalEntry();

    assembler.emit("public void ");
    layoutMethod.insertMethodName(layoutMethod.put(""));
    assembler.emitln("() {");
    // A sequoia grid's method stores its own name in gridLayoutMethodName, and clears
    // pyCallStreamMethod when that parameter names this method. The name parameter is cleared
    // again before the method ends.
    if(bSequoiaGrid){
      assembler.emit("String gridLayoutMethodName=\"");
      layoutMethod.insertMethodName(layoutMethod.put(""));
    assembler.emit("\";");
    assembler.emitln("tools.putParamValue(\"gridLayoutMethodName\",gridLayoutMethodName);");
    assembler.emitln("if(gridLayoutMethodName.equals(tools.getParamValue(\"pyCallStreamMethod\"))){");

    assembler.emitln("tools.putParamValue(\"pyCallStreamMethod\",\"\");}");
    }


    // Templatized containers switch the runtime to templating status Y, and insert a component
    // placeholder page when the previous status was already Y. For a tree grid, this happens only
    // when neither isIE() nor isEdge() holds. A non-template include instead saves the parent
    // status and opens a non-template context, which the end of the method closes.
    if (bTemplatizeContainer) {
       if(isTemplateTreeGrid) {
          assembler.emitln("if(!(pzAuto.getBrowserUtils().isIE() || pzAuto.getBrowserUtils().isEdge())) {");
       }
    assembler.emitln("char currentTemplatingStatus = pzAuto.getUIComponentRuntime().setTemplatingUIStatus('Y');");
       assembler.emitln("if(currentTemplatingStatus == 'Y'){").increaseIndent();
       assembler.emitln("pzAuto.getUIComponentRuntime().insertComponentPlaceholderPage();");
       assembler.decreaseIndent().emitln("}");
       if(isTemplateTreeGrid) {
        assembler.emitln("}");
       }
    } else if(bIncludeNonTemplate) {
       assembler.emitln("char parentTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();");
       assembler.emitln("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")) {");
    }

    // A server-side when opens two nested ifs in JSP mode: one for templating disabled and one for
    // the condition. The end of the method closes both. Directive mode wraps the output in {WHEN}
    // and {/WHEN} instead.
    if (addWhen) {

      if(bUseJSPSyntax ) {
           assembler.emitln("if (!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
           assembler.emit("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strContainerDisplayWhen)
                  + ",\"" + StringUtils.escapeIntoJavaString(strContainerDisplayWhen) + "\", \"layout\", \"visible\" )) {");
      } else{
            strHTML.append("{WHEN " + strContainerDisplayWhen+"}");
      }

    } else if( addClientWhen ) {
      // In JSP mode a client-side when, if the container is lazily loaded, opens a
      // templating-disabled if that starts with the lazy-load top code.
      if(bUseJSPSyntax) {

        if(lazyLoaded) {
          assembler.emitln("if (!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
          assembler.emitln(lazyLoadTop);

        }
            if(!bisDirectChildDynamicLayout) {
                  StringBuffer clientWhenDivStr = new StringBuffer();
                  // The client-when div is generated with layoutMetaPropKey naming this
                  // container's metadata entry. Its scriptlet delimiters are stripped so it can be
                  // emitted as Java, and the emitted code runs it only when templating is
                  // disabled.
                  tools.putParamValue("layoutMetaPropKey",entryHandle);
                  generateClientWhenDiv(clientWhenDivStr,
                           strContainerDisplayWhen,
                           "",
                           false,
                           false,
                           "",
                           pg_thisSection,
                           pyGenJava );
                  tools.getParameterPage().remove("layoutMetaPropKey");

            assembler.emitln("boolean templateStatusDisabled = !pzAuto.getUIComponentRuntime().isTemplatingUIEnabled();");
            assembler.emitln("if(templateStatusDisabled)");
            assembler.emitln(clientWhenDivStr.toString().replaceAll("<%","").replaceAll("%>",""));

            }
              layoutMetaProps.put("pyClientWhen",new StringBuilder()  .append(addClientWhen) .toString());
      }
    }


    // ***************** JSP template check for section include ********************************************
      if(bUseJSPSyntax) {
          // A NO_HEADER section include outside a table cell is wrapped in an inspector span. The
          // span is skipped when isIE() reports version 8.0 or templating is enabled, and
          // bWrapIncSection is tested again to close it.
          if( bisSectionInclude && headerType.equals("NO_HEADER") &&
            !bCalledFromDynamicLayoutCell)
      {
      assembler.emitln("boolean bWrapIncSection = (!pzAuto.getBrowserUtils().isIE() || !\"8.0\".equals(pzAuto.getBrowserUtils().getBrowserVersion())) && !pzAuto.getUIComponentRuntime().isTemplatingUIEnabled();");
      assembler.emitln("if(bWrapIncSection){");
      assembler.emitASraw("\"<span class='inspector-span' " + generateUiInspectorMetaData(pg_thisSection , null) +">\"");
      assembler.emitln("}");
      }
    }
    // ***************** END JSP template check for section include ********************************************


  } // end layout method setup

  // Without a client when, lazy loading opens its templating-disabled block here; the bottom code
  // and closing brace are emitted near the end of the method.
  if (!addClientWhen && lazyLoaded )
  {
       assembler.emitln("if (!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()){");
    assembler.emitln(lazyLoadTop);
  }

  // Legacy subheader fieldsets carry the inspector data and tour ID. A legend is written only when
  // a title was read, which happens only for version 1.
  if ((containerType.equals("SUBHEADER_FIELDSET")) && !upgradeHeader)
  {
    assembler.emitASraw("\"<fieldset " + sInspectorLayoutData + tourID + "class='subheaderFieldSetStyle'>\"");

   // Add Section title as Legend to Section major - Subheader Fieldset
    if (!secTitle.equals(""))
    {
        assembler.emitASconst ("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<legend class='subheaderLegendStyle' tabIndex='0'>");


    if (!secImage.equals(""))
        assembler.emitASconst("<img src=\"" + StringUtils.escapeIntoJavaString(secImage) + "\"/>");

    boolean isTitleNotJSP = isFieldsetTitleNotJsp(secTitle);
    if( bUseJSPSyntax && bLocalize && isTitleNotJSP )
    {
        if(("true".equals(tools.getParamValue("bDesignMode"))) && (secTitle.length() > 0) && isFieldsetTitleLiteral(secTitle)) {
            // Use the pyCaption property to store unqualified String reference from the Header of SubHeader Fieldset
            String sectionTitleProp = ".pyCaption";
            validateFieldsetCaption(sectionTitleProp, secTitle, pg_thisSection, tools);
        }
        // The title is localized when JSP mode and localization are on, kept literal when it has
        // no JSP, and emitted as a JSP fragment otherwise. In design mode a literal localized
        // title is also validated as pyCaption. The opening brace scopes sectionTitle to this
        // legend.
        assembler.emitln("{ String sectionTitle = tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"" + StringUtils.escapeIntoJavaString(secTitle) + "\");" );

    }
    else if(isTitleNotJSP) {
        assembler.emitln("{ String sectionTitle = \"" + StringUtils.escapeIntoJavaString(secTitle) + "\";" );
    }

    if(isTitleNotJSP) {
        assembler.emitAS("sectionTitle");
        assembler.emitln("}");
    } else {
        assembler.generateJSPFragment(secTitle);
    }
    assembler.emitASconst ("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t</legend>");
  }

 }

  // Upgraded OUTLINE containers write their fieldset only when the runtime templating status is
  // not Y. The data-layout-id joins the generated layout identifier with the runtime pega_RLindex
  // parameter.
  if(headerType.equals("OUTLINE") && upgradeHeader) {
      assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {");
      layoutMetaProps.put("pyIsLocalized",new StringBuilder()  .append(bLocalize) .toString());
      layoutMetaProps.put("pyTitleType",new StringBuilder()  .append(sectionTitleType) .toString());
      // Localization and title type are recorded in the metadata before the identifier is
      // generated.
      String uniqueLayoutId = pzGenerateLayoutIdentifier("");
      assembler.emitln("String rptDynamicIdx = tools.getParamValueCSF(\"pega_RLindex\");");
      assembler.emitASraw("\"<fieldset " + sInspectorLayoutData + tourID + "\"");
      assembler.emitASraw("\" data-layout-id='\"");
      assembler.emitASconst(uniqueLayoutId);
      assembler.emitAS("rptDynamicIdx");
    assembler.emitASraw("\"' class='layout layout-fieldset layout-fieldset" + prefix + "'>\"");


    if (!secTitle.equals(""))
    {
        assembler.emitASconst("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<legend class='fieldset-legend'><span class='header-title'>");
    if (!secImage.equals(""))
        assembler.emitASconst("<img src=\"" + StringUtils.escapeIntoJavaString(secImage) + "\"/>");

    boolean isTitleNotJSP = isOutlineTitleNotJsp(secTitle);

    // Add title as a reference
    if("Property".equals(sectionTitleType) && isTitleNotJSP) {
          // A Property title looks up a Rule-Obj-Property instance keyed by the class of the
          // container's parent property and the name after the last dot, so .Customer.Name looks
          // up Name. A missing rule adds a validation message to pyTitle. The emitted code reads
          // the property at run time and passes it through the cross-scripting filter, localized
          // when bLocalize is set.
          tools.putParamValue("refPropName", secTitle);
          String propClass = getPropertyClass(pg_thisSection.getParentProperty());
          tools.putParamValue("refPropName", "");

          com.lanritec.belvarex.pub.util.HashStringMap instanceKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
          instanceKeys.putString("pxObjClass","Rule-Obj-Property");
          instanceKeys.putString("pyClassName",propClass);
          instanceKeys.putString("pyPropertyName",secTitle.substring((secTitle.lastIndexOf(".")) + 1));

          ClipboardPage ruleExists =  validateRuleExistence(instanceKeys, null, null,null);
          if (null == ruleExists)
            pg_thisSection.getProperty("pyTitle").addMessage("Validate-RecordDoesNotExistForUse\t" + secTitle);

          tools.putParamValue("refPropName", "");
          if(bLocalize) {
            assembler.emitln("{ String sectionTitle = StringUtils.crossScriptingFilter(tools.getLocalizedTextForParameterizedString(\"pyCaption\",tools.getProperty(\"" + secTitle + "\").getStringValue()));");
          } else {
            assembler.emitln("{ String sectionTitle = StringUtils.crossScriptingFilter(tools.getProperty(\"" + secTitle + "\").getStringValue());");
          }

          layoutMetaProps.put("pyTitle",secTitle);

    } else if(bUseJSPSyntax && bLocalize && isTitleNotJSP) {
        if(("true".equals(tools.getParamValue("bDesignMode"))) && (secTitle.length() > 0) &&  isOutlineTitleLiteral(secTitle))
          validateOutlineCaption(".pyCaption", secTitle, pg_thisSection, tools);

        // The escaped title is used both in the emitted literal and as the metadata pyTitle.
        String headerTitle = StringUtils.escapeIntoJavaString(secTitle);
        assembler.emitln("{String sectionTitle = tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"" + headerTitle + "\");" );

        layoutMetaProps.put("pyTitle",headerTitle);
    }
    else {
        String headerTitle = StringUtils.escapeIntoJavaString(secTitle);
        if(isTitleNotJSP) {
            assembler.emitln("{String sectionTitle = \"" + headerTitle + "\";" );

        }
        layoutMetaProps.put("pyTitle",headerTitle);
    }
    if(isTitleNotJSP) {
        assembler.emitAS("sectionTitle");
        assembler.emitln("}");
    } else {
        assembler.generateJSPFragment(secTitle);
    }


        assembler.emitASconst ("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t</span></legend>");

    }

    // Closes the templating-status check opened for the outline fieldset.
    assembler.emitln("}");
  }
  }




    // usingPage comes from the container page itself, while pyUsingPage comes from its first body
    // entry. In JSP mode a non-empty value pushes a step page that is popped when the layout
    // method closes; in directive mode it becomes a {WITH PAGE} directive.
    ClipboardProperty cp_UsingPage = pg_thisSection.getProperty("pyUsingPage");
    String usingPage = cp_UsingPage.getStringValue();

    /* Generate Subsection container according to containerType */


    if (((generatePartial == null) && !bTabbedHeader) && !bAccordionHeader )
    {
      if (!usingPage.equals(""))
      {
        if(bUseJSPSyntax)
          assembler.pushStepPage(usingPage, false);
        else
          strHTML.append("\n\t\t\t\t\t\t{WITH PAGE=" + usingPage + "}");
      }

      String strExpandedWhen = "";
      isExpanded = "false";

      // In JSP mode the expand setting goes into its own pzSetExpandParam method, which is called
      // right after it is closed and whose name is kept in the metadata. Example: ID
      // SubSectionMainB, with no expanded-when and pyExpanded true, emits
      // setExpandParam("SubSectionMainB","",true).
      IGeneratedMethod method = null;
      if(bUseJSPSyntax){
        String methodName = "pzSetExpandParam";
        method = assembler.createMethod(methodName, true);
        assembler.emit("public void ");
        method.insertMethodName(method.put(""));
        assembler.emitln("() {");

        assembler.emit( "pzSection.getLayout().setExpandParam(\"" + sectionID + "\",\"");
      }

      // Only header-bearing containers read the expandable and expanded settings; others pass an
      // empty condition and false.
      if (!upgradeHeader && (  (containerType.equalsIgnoreCase("STANDARD")) ||
          (containerType.equalsIgnoreCase("SUBHEADER")) ||
          (containerType.equalsIgnoreCase("SUBHEADER_A")) ||
          (containerType.equalsIgnoreCase("SUBHEADER_B")) ||
          (containerType.equalsIgnoreCase("SUBHEADER_C")) ||
          (containerType.equalsIgnoreCase("SUBHEADER_D")) ||
            (containerType.equalsIgnoreCase("TABBEDCUSTOM")))
          || (upgradeHeader && ((headerType.equals("BAR") || (headerType.equals("COLLAPSIBLE")))))
          )
      {
        isExpandable = pg_thisSection.getProperty("pyExpandable").getStringValue();
        isExpandable = isExpandable.trim();
        String pyExpandedProp = pg_thisSection.getProperty("pyExpanded").getStringValue();
          // An empty pyExpanded counts as false, which keeps the emitted boolean argument valid
          // Java.
          isExpanded = pyExpandedProp.isEmpty() ? "false" : pyExpandedProp;
        strExpandedWhen = pg_thisSection.getString("pyExpandedWhen");
        if (!strExpandedWhen.equals(""))
        {
          if(!bUseJSPSyntax){
        strHTML.append("{when " + strExpandedWhen + "}");
        strHTML.append("{% tools.putParamValue(\"EXPANDED" + sectionID + "\",\"true\"); %}");
        strHTML.append("{/when}");
          }
        } else if (isExpanded.equalsIgnoreCase("true") && !bUseJSPSyntax)
        {
          // In directive mode, an expanded-when sets EXPANDED plus the section ID inside a {when}
          // block. Without one, an always-expanded container sets the parameter named by the
          // expandParam save value, but only while that parameter is still empty.
          strHTML.append("{%   if(!tools.getSaveValue(\"expandParam\").equals(\"\") && \"\".equals(StringUtils.crossScriptingFilter(tools.getParamValue(tools.getSaveValue(\"expandParam\"))))){");
         strHTML.append("tools.putParamValue(tools.getSaveValue(\"expandParam\"),\"true\");");
          strHTML.append("} %}");
        }
      }

      if(bUseJSPSyntax){
        assembler.emitln(strExpandedWhen + "\"," + isExpanded + ");");
        if(method != null){
          assembler.emitln("}");
          String methodName = method.close();
          assembler.emitln(methodName + "();");
          layoutMetaProps.put("pzSetExpandParamMethod", methodName);
        }
      }
      // Templatized containers reset RWClasses and open a templating-disabled block for the legacy
      // output that follows. bTemplatizeContainer is published for the body generator and cleared
      // after it. A non-template include that is not an advanced parameter section restores status
      // Y when the parent was templating.
      if (bTemplatizeContainer) {
    assembler.emitln("tools.putParamValue(\"RWClasses\",\"\");");
        assembler.emitln("if(!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
        tools.putParamValue("bTemplatizeContainer",new StringBuilder()  .append(bTemplatizeContainer) .toString());
      } else  if(bIncludeNonTemplate && !isAdvParamSection && bResetTemplateStatus) {
          assembler.emitln("if(parentTemplatingStatus == 'Y') {");
          assembler.emitln("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus('Y');");
          assembler.emitln("}");
      }

      // Add Layout wrapper based on some conditions
      if(bAddExpandOuterframe) {
        // The wrapper table start is generated with appendGridLayoutMethodName set only for the
        // duration of the call. Its scriptlet delimiters are stripped before it is emitted as
        // Java.
        if(!"pxWorkArea".equals(thisSectionName)) {
          assembler.emitln("tools.putParamValue(\"RWClasses\",\"\");");
          StringBuffer temp = new StringBuffer();
          tools.putParamValue("appendGridLayoutMethodName", bSequoiaGrid ? "true" : "false");
          generateLayoutWrapperTableStart(sectionPage, temp, sectionID, upgradeHeader, containerType,
                  bUseJSPSyntax, bLoadDeferred, prefix, "start", pyGenJava);
          tools.putParamValue("appendGridLayoutMethodName", "false");
          assembler.emitln(temp.toString().replaceAll("<%","").replaceAll("%>",""));
        }
      }
    }

    pg_thisSection.getProperty("pyExpanded").getStringValue();

    // Begin generating accordion layout
    if(bAccordionHeader)
    {
      // Accordion members only join the list; their markup comes from the accordion flush.
      tempSuffix+="B";

      // add to accordian list
      accordionList.add(pg_thisSection);
    }
    else if ( (!upgradeHeader && ((containerType.equalsIgnoreCase("STANDARD")) ||
         (containerType.equalsIgnoreCase("SUBHEADER")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_A")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_B")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_C")) ||
         (containerType.equalsIgnoreCase("SUBHEADER_D"))  ||
             (containerType.equalsIgnoreCase("TABBEDCUSTOM")))) ||
              (upgradeHeader && ((headerType.equals("BAR") || (headerType.equals("COLLAPSIBLE")))))
        )
    {
    // Begin generating tabbed layout
      if(bTabbedHeader)
      {
        // Tabbed members also only join their list, and count dynamic layouts for the pyDisplay
        // scriptlet at flush time.
        tempSuffix+="B";

    if("true".equals(pg_thisSection.getString("pyIsDynamicLayout")))
    {
         dynamicLayoutCnt++;
    }
        // add to tab list
        tabList.add(pg_thisSection);

      } else {
        // Other header-bearing containers publish SectionID, ContainerType and IsJSRCompliant
        // before their header is generated.
        tools.putParamValue("SectionID",sectionID);
        tools.putParamValue("ContainerType",containerType);
        tools.putParamValue("IsJSRCompliant", String.valueOf(bJSRCompliance));

       // Generate the header elements, or the help text on the header for a direct child of a layout group.
      if((generatePartial == null) && !isDirectChildLayoutGroup)
      {
          // The header is guarded at run time by an empty RenderSingle parameter. Version 1 uses
          // grid header elements, other versions use plain header elements, and a direct child of
          // a layout group uses the direct-child grid header without that guard.
          assembler.emitln("if(tools.getParamValue(\"RenderSingle\").equals(\"\")){");
    StringBuffer temp = new StringBuffer();

          if ( versionNumber == 1 )
          {
      generateGridHeaderElements(temp, pg_thisSection, bUseJSPSyntax , false, bLocalize, pyGenJava);
            if(bUseJSPSyntax)
              assembler.emitln(temp.toString().replaceAll("<%","").replaceAll("%>",""));
            else
              strHTML.append( temp.toString() );
          }
          else
          {
            generateHeaderElements(temp, pg_thisSection, bUseJSPSyntax, bLocalize);
            assembler.generateJSPFragment(temp.toString());
          }
      assembler.emitln("}");
      }
      else if((generatePartial == null) && isDirectChildLayoutGroup) {
         StringBuffer temp = new StringBuffer();
         generateGridHeaderElementsDirectChild(temp, pg_thisSection, bUseJSPSyntax, false, bLocalize, pyGenJava);
          assembler.emitln(temp.toString().replaceAll("<%","").replaceAll("%>",""));
      }
      }
    }
    // Custom Header
    else if( containerType.equalsIgnoreCase("CUSTOM")  && !upgradeHeader && (generatePartial == null))
    {
      // Custom headers include the stream named by pyCustomHeader, inside the same RenderSingle
      // guard; an empty name leaves the guard empty.
      String customHeader = pg_thisSection.getString("pyCustomHeader");
       assembler.emitln("if(tools.getParamValue(\"RenderSingle\").equals(\"\")){");
      /* Generate Custom Header */
    if (!customHeader.equals(""))
    {
      if(bUseJSPSyntax)
        assembler.emitln("pzAuto.emitIncludeStreamReference(\"" + customHeader + "\",null, \"null\", \"standard\",null ); ");
      else
    strHTML.append("\n\t\t\t{include Stream= " + customHeader + "}");
    }
       assembler.emitln("}");
    }


     // Write out labels as per JSR requirements
    tools.putParamValue("readOnlyLabel", LABEL_READ);
    tools.putParamValue("readOnlyLabelFor", LABEL_FOR_READ);
    tools.putParamValue("readOnlyValue", VALUE_READ);
    tools.putParamValue("readOnlySeparator", SEPARATOR_READ);

    // Generate section content based on bodytype

    StringBuffer templateGridMethod= new StringBuffer();
    // Applies to a RepeatGrid or TreeGrid second body entry whose grid props mark the
    // next-generation grid. In full mode the body is then prefixed with template code that runs
    // only when templating is enabled and returns before the legacy body. The same code is later
    // placed ahead of sSectionBodyContent in the metadata.
    boolean isTemplatizedGrid = false;
    if((!bTabbedHeader && !bAccordionHeader))
    {

        if(bUseJSPSyntax)
      {
            ClipboardProperty cp_sectionBd = pg_thisSection.getProperty("pySectionBody");
        // is repeat grid in this section?
        if(cp_sectionBd.size()==3)
        {
          ClipboardPage secondPage = (ClipboardPage)cp_sectionBd.getPageValue(2);

            if((secondPage.getString("pyBodyType").equalsIgnoreCase("REPEATING")) &&
                ((secondPage.getString("pyRepeatDirection").equalsIgnoreCase("RepeatGrid")) || (secondPage.getString("pyRepeatDirection").equalsIgnoreCase("TreeGrid")))
          ) {

            ClipboardPage pgGridProps = secondPage.getPage("pyGridProps");
              boolean bNextGenGrid =  "true".equals(pgGridProps.getString("pyNextGenGrid")) || "false".equals(pgGridProps.getString("pyNextGenTreeGrid"));
            if(bNextGenGrid) {
              // Avoid generating nil or legacy methods for this grid since rendering will only happen from browser.
              if(generatePartial == null) {
                isTemplatizedGrid = true;
                // The generated template code is a block that starts with the templating check and
                // ends with return.
                templateGridMethod.append("if(pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()){ \n");
                IAssemblyStreamSupport fuaInsObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
                if(secondPage.getString("pyRepeatDirection").equalsIgnoreCase("RepeatGrid")) {
                  IGridTemplateMetaDataGenerator gridTemplateMetaDataGenerator = fuaInsObject.getGridTemplateMetaDataGenerator(pyGenJava , pg_thisSection);
                  gridTemplateMetaDataGenerator.generateTemplateCode( templateGridMethod);
                } else if(secondPage.getString("pyRepeatDirection").equalsIgnoreCase("TreeGrid")) {
                      // Assemble the tree grid from the model
                  templateGridMethod.append(fuaInsObject.getUIAssembly().assembleTreeGrid(sectionPage, pg_thisSection, pyGenJava, null));
                }
                templateGridMethod.append("return;}");
                // Template content does not come from here, template content will come through browser render action.
                }
                }
              }
            }


            // The body is generated into temp. In full mode its scriptlet delimiters are stripped
            // and it is emitted as Java after any template grid code. In partial mode it goes into
            // strHTML, inside a non-template block when the second of three body entries is
            // repeating. Directive mode writes the body straight into strHTML.
            StringBuffer temp = new StringBuffer();
            generateSectionBodyTemplateHtml(temp, pg_thisSection, sectionID, containerType,  bJSRCompliance,  bUseJSPSyntax, bLocalize, generatePartial, pyGenJava);
            tools.putParamValue("bTemplatizeContainer", "");

            if(generatePartial==null) {
            String methodCode = templateGridMethod.toString()+temp.toString().replaceAll("<%","").replaceAll("%>","");
                assembler.emitln(methodCode);
    }
            else{
                  if(cp_sectionBd.size() == 3) {
          ClipboardPage secondPage = (ClipboardPage)cp_sectionBd.getPageValue(2);
            if((secondPage.getString("pyBodyType").equalsIgnoreCase("REPEATING"))){
                    strHTML.append("\n<%if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")){%>");
                   }
              strHTML.append(temp.toString());
            if((secondPage.getString("pyBodyType").equalsIgnoreCase("REPEATING"))){
                strHTML.append("\n<%}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
                }
                  }
                else{
                    strHTML.append(temp.toString());
                  }
                }
      }
        else
        {
            generateSectionBodyHtml(strHTML, pg_thisSection, sectionID, containerType,  bJSRCompliance,  bUseJSPSyntax, bLocalize, generatePartial, pyGenJava);
        }
    }

  // Close the layout method
    if( (generatePartial==null) && (!bTabbedHeader && !bAccordionHeader)) {

      // The step page pushed for usingPage is popped first, before any closing markup.
      if (!usingPage.equals("") && bUseJSPSyntax)
        assembler.popStepPage();
      // Legacy STANDARD and TABBEDCUSTOM containers close with shadow cells and the table end
      // instead of the generated wrapper end.
      if(!(  (containerType.equalsIgnoreCase("STANDARD")) ||
         (containerType.equalsIgnoreCase("TABBEDCUSTOM")) )|| upgradeHeader)
      {
            if(bAddExpandOuterframe) {
                  if(!"pxWorkArea".equals(thisSectionName)) {
                    StringBuffer temp = new StringBuffer();
                   generateLayoutWrapperTableEnd(sectionPage, temp, sectionID, upgradeHeader, containerType,
                              bUseJSPSyntax, bLoadDeferred,  prefix, "end", pyGenJava);
               if(bUseJSPSyntax)
                 assembler.emit(temp.toString().replaceAll("<%","").replaceAll("%>",""));
               else
                strHTML.append(temp.toString());
        }
      }
      }
      else {
              ///////////////Shadow Script//////////////////////////////
              assembler.emitASconst( "\n\t\t\t\t\t</td>" );



              // The right and bottom shadow cells are written only when the using page exists at
              // run time, or inside {WHEN} directives in directive mode.
              if (!usingPage.equals(""))
              {
                if (bUseJSPSyntax)
                {
                  assembler.emit("\n\t\t\t\t\t\t if(tools.findPage(\"");
                  assembler.emit (usingPage);
                  assembler.emitln("\") != null) {");
                } else
                  strHTML.append("\n\t\t\t\t\t\t{WHEN {%tools.findPage(\""+ usingPage + "\")!=null %}}");
              }

              assembler.emitASconst( "\n\t\t\t\t\t<td class='shadowRight'>&nbsp;</td>" );

              if (!usingPage.equals(""))
              {
                if (bUseJSPSyntax)
                {
                        assembler.emitln("}");
                } else
                  strHTML.append("\n\t\t\t\t\t\t{/WHEN}");
              }

              assembler.emitASconst( "\n\t\t\t\t</tr>" );
              assembler.emitASconst( "\n\t\t\t\t<tr>" );
              ///////////////Bottom Shadow Script//////////////////////////////
              if (!usingPage.equals(""))
              {
                if (bUseJSPSyntax)
                {
                  assembler.emit("\n\t\t\t\t\t\t if(tools.findPage(\"");
                  assembler.emit (usingPage);
                  assembler.emitln("\") != null) {");
                } else
                  strHTML.append("\n\t\t\t\t\t\t{WHEN {%tools.findPage(\""+ usingPage + "\")!=null %}}");
              }

              assembler.emitASconst("\n\t\t\t\t\t<td nowrap='nowrap' class='shadowBottom'></td>");
              assembler.emitASconst("\n\t\t\t\t\t<td nowrap='nowrap' class='shadowCorner'></td>");

              if (!usingPage.equals(""))
              {
                if (bUseJSPSyntax)
                {
                        assembler.emitln("}");
                } else
                  strHTML.append("\n\t\t\t\t\t\t{/WHEN}");
              }

              assembler.emitASconst( "\n\t\t\t\t</tr>" );
              if(bAddExpandOuterframe) {
                    if(!"pxWorkArea".equals(thisSectionName)) {
                 assembler.emitASconst(("\n\t\t\t</table>"));
           }
              }
      }
      // Closing output follows the reverse of the opening order: fieldsets, the
      // templating-disabled block, the lazy-load bottom, the include span, and then the when
      // blocks.
      if ((containerType.equals("SUBHEADER_FIELDSET")) && !upgradeHeader)
      {
      assembler.emitASconst( "</fieldset>" );
      }
      if(headerType.equals("OUTLINE") && upgradeHeader) {
          assembler.emitASconst( "</fieldset>" );
      }
      // Closes the templating-disabled block opened before the legacy output.
      if (bTemplatizeContainer) {
        assembler.emitln("}");
      }

      // The lazy-load bottom code and its brace close the block opened with the top code.
      if (!addClientWhen && lazyLoaded )
    {
      assembler.emitln(lazyLoadBottom);
      assembler.emitln("}");
    }

      // Same condition as the span opening, so the emitted braces balance.
      if( bUseJSPSyntax && bisSectionInclude && headerType.equals("NO_HEADER") && !bCalledFromDynamicLayoutCell)
    {
    assembler.emitln("if(bWrapIncSection){");
          assembler.emitASconst("</span>");
    assembler.emit("}");

    }
      // Two braces close the templating-disabled if and the when condition.
      if (addWhen)
      {
        if(bUseJSPSyntax)
        {
      assembler.emitln("}");
          assembler.emitln("}");
                } else strHTML.append ("{/WHEN}");
       } else if( addClientWhen ) {
         if(bUseJSPSyntax)
         {
            // Closes the client-when div and, for lazy containers, the block opened with the
            // lazy-load top code.
            if(!bisDirectChildDynamicLayout) {
              assembler.emitln("if(templateStatusDisabled)");
              assembler.emitASconst("\n\t\t</div>");
            }

            if(lazyLoaded){
             assembler.emitln(lazyLoadBottom);
              assembler.emitln("}");
            }


         }  // bJSPSyntax for addClientWhen
      } // End Client when

     // Clears the method name the sequoia grid published at the start of its method.
     if(bSequoiaGrid)
        assembler.emitln("tools.putParamValue(\"gridLayoutMethodName\",\"\");");

    // When templating is enabled at run time, this path computes the inline style and read-only or
    // read-write classes from the container page. It then hands the collected metadata to
    // assembleLayoutContainer.
    if (bTemplatizeContainer) {
        assembler.emitln("if(pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");

    ClipboardProperty cp_sectionBodySec = pg_thisSection.getProperty("pySectionBody");
        Iterator sectionBodyIterSec = cp_sectionBodySec.iterator();
        if( sectionBodyIterSec.hasNext() ) {

      // get section name and using page
      ClipboardProperty cp_thisSectionBody = (ClipboardProperty) sectionBodyIterSec.next();
      ClipboardPage pg_thisSectionBody = (ClipboardPage)cp_thisSectionBody.getPageValue();
      // Edit and read-only settings come from the parent of the first body entry, which is the
      // container page.
      String  editModeSection = (pg_thisSectionBody.getParentPage().getString("pyEditOptions"));
      String strReadOnlyWhenSection = pg_thisSectionBody.getParentPage().getString("pyReadOnlyWhen");

        // options to allow user to define the read-only and read-write class for conditional display
            String strReadOnlyStyle = pg_thisSectionBody.getParentPage().getString("pyReadOnlyStyle").trim();
            String strReadWriteStyle = pg_thisSectionBody.getParentPage().getString("pyReadWriteStyle").trim();

            // Inline Css handling for sections
            String pyInlineStyleSec = pg_thisSectionBody.getParentPage().getString("pyInlineStyle").trim();

            // The inline style is published before the container is assembled and cleared right
            // after it.
            assembler.emitln("tools.putParamValue(\"pyInlineStyleSec\",\""+pyInlineStyleSec+"\");");

            isActionConfiguredOnSection(pg_thisSectionBody,true, pyGenJava );

              // RWClasses is built only when a read-only or read-write style is set.
              // Read-only-always adds the read-only style, Editable adds the read-write style, and
              // other modes call getCustomStyle at run time. Read-only or Read-only-when with a
              // non-empty condition chooses between the two at run time through that when.
              if ( !"".equals(strReadOnlyStyle) || !"".equals(strReadWriteStyle) )
              {
                assembler.emitln( "String RWClassesHelper = \"\";" );
                if( (!editModeSection.equals("Read-only") && !editModeSection.equals("Read-only-when")) || strReadOnlyWhenSection.equals("") )
                {
                  if( editModeSection.equalsIgnoreCase("Read-only-always") )
                  {
                    assembler.emitln("RWClassesHelper += \"" + strReadOnlyStyle + " \";");
                  } else if( editModeSection.equals("Editable") )
                  {
                    assembler.emitln("RWClassesHelper += \"" + strReadWriteStyle + " \";");
                  }
                  else
                  {
                    assembler.emitln("RWClassesHelper += \" \";");
                    assembler.emitln("RWClassesHelper += pzSection.getCustomStyle(false, \"\",\"" + strReadOnlyStyle +"\",\""+strReadWriteStyle +"\") ;");
                    assembler.emitln("RWClassesHelper += \" \";");
                  }
                } else
                {
    assembler.emitln("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strReadOnlyWhenSection) + ",\""
       + StringUtils.escapeIntoJavaString(strReadOnlyWhenSection) + "\",\"section\", \"visible\")) {").increaseIndent();

                    assembler.emitln("RWClassesHelper += \"" + strReadOnlyStyle + " \";");
                    assembler.decreaseIndent().emitln("} else {").increaseIndent();
                    assembler.emitln("RWClassesHelper += \" \";");
                    assembler.emitln("RWClassesHelper += pzSection.getCustomStyle(false, \"\",\"" + strReadOnlyStyle +"\",\""+strReadWriteStyle +"\") ;");
                    assembler.emitln("RWClassesHelper += \" \";");
                    assembler.decreaseIndent().emitln("}");
                }
                assembler.emitln("tools.putParamValue(\"RWClasses\",RWClassesHelper);");
              }
            } // End SectionBody
    // Add the call to generate the layout container here so that it orchestrates main layout, helmet, pencil if present.
    IAssemblyStreamSupport fuaInsObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // These entries complete the metadata the layout container generator reads for this container.
    layoutMetaProps.put("sectionId",sectionID);
    layoutMetaProps.put("upgradeHeader","true");
    layoutMetaProps.put("bLoadDeferred",new Boolean(bLoadDeferred).toString());
    layoutMetaProps.put("pyPrefix",prefix);
    layoutMetaProps.put("sInspectorLayoutData",sInspectorLayoutData);
    layoutMetaProps.put("pyTourId",tourID);
              layoutMetaProps.put("sLayoutType",getLayoutTypeForMeta(pg_thisSection));
              layoutMetaProps.put("reference", pg_thisSection.getReference());
              if(isTemplatizedGrid){
                // The template grid code is placed ahead of any body content already in the map.
                String sSectionBodyContent = layoutMetaProps.getString( "sSectionBodyContent" );
                sSectionBodyContent = templateGridMethod.toString() + sSectionBodyContent;
                layoutMetaProps.put("sSectionBodyContent",sSectionBodyContent);
              }
              // pySectionIndex is the table cell's pyCellId for a direct child of a dynamic layout
              // with a non-blank cell ID. Otherwise it is the container's position in its parent
              // property.
              if(bisDirectChildDynamicLayout && ! StringUtils.isBlank(sectionPage.getString("pyCellId"))) {
                  layoutMetaProps.put("pySectionIndex", sectionPage.getString("pyCellId"));
            } else {
                ClipboardProperty parentProperty = pg_thisSection.getParentProperty();
                if(null != parentProperty) {
                      layoutMetaProps.put("pySectionIndex", String.valueOf(parentProperty.indexOf()));
                }
              }
              // assembleLayoutContainer receives the section page, the container page, pyGenJava
              // and the filled metadata map.
              fuaInsObject.getUIAssembly().assembleLayoutContainer(sectionPage,pg_thisSection, pyGenJava , layoutMetaProps );
            // Reset the inline section style here so that sections loaded later by lazyLoadBottom do not inherit it.
            assembler.emitln("tools.putParamValue(\"pyInlineStyleSec\",\"\");");
        assembler.emitln("}");
    } else if(bIncludeNonTemplate) {
          // Ends the non-template context that the method opened for a non-template include.
          assembler.emitln("} pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
    }

    // Closes the layout method; its final name is known only after close.
    assembler.emitln("}");
    String methodName = layoutMethod.close();

    // Restores the assembler focus saved before the method was created; JSP mode then calls the
    // method from strHTML.
    assembler.restoreFocus();
    if(bUseJSPSyntax)
      strHTML.append("<%" + methodName + "();%>");
    }

  // Restores the deferred flag cleared while the lazily loaded container was generated.
  if (lazyLoaded)
    pyLoadDeferred.setValue(true);

    // Close the accordion group after the last section
    if (bAccordionHeader && bIsLastSection)
    {
      // The last container flushes an open accordion run with the Last generator in any mode; a
      // tab run is flushed only in full mode.
      accordionGroupSuffix += "D";
      strHTML.append("\n<%" + assembler.getUIAssembly().getNonTemplateMarker() + "%>");
      strHTML.append("\n<%if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")){%>");
      generateAccordionLayoutLast(strHTML, accordionList, bJSRCompliance, bLocalize, sectionSuffix,
                              accordionGroupSuffix, generatePartial, pyGenJava);
      strHTML.append("\n<%}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
      accordionIndex = 0;   // reset accordion
      accordionList = new ArrayList();  // clear accordion list
    }
    // Close the tab group after the last section
    else if (bTabbedHeader && bIsLastSection && (generatePartial == null))
      {
        tabGroupSuffix += "A";
      // Here the dynamic layout flag of the current container is checked, unlike the mid-run
      // flush, which checks the previous container.
      if(dynamicLayoutCnt == 1 && hasDynamicLayout){
              strHTML.append("\n<% ");
              strHTML.append("\n String portalName = tools.findPage(\"pxThread\").getString(\"pxPortal\");");
              strHTML.append("\n ClipboardPage cpPrevPyDisplay = null;");
              strHTML.append("\n ClipboardPage pg_dec_PyDisplay = tools.findPage(\"Declare_pyDisplay\");");
              strHTML.append("\n ClipboardProperty cp_pyDisplay = pg_dec_PyDisplay.getIfPresent(\"pyDisplay\");");
              strHTML.append("\n if(cp_pyDisplay != null){");
              strHTML.append("\n cpPrevPyDisplay = cp_pyDisplay.getPageValue(portalName);");
              strHTML.append("\n } %>");
      }
      strHTML.append("\n<%" + assembler.getUIAssembly().getNonTemplateMarker() + "%>");
  strHTML.append("\n<%if( pzAuto.getUIComponentRuntime().isTemplateRendering() ) {%>");
  strHTML.append("\n<%pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(\"TAB_PARENT_TEMPLATE\", \"true\");%>");
  strHTML.append("\n<%}%>");

      strHTML.append("\n<%if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + assembler.getUIAssembly().getStreamUniqueID() + ")){%>");
      generateTabLayoutLast(strHTML, tabList, bJSRCompliance, bLocalize, sectionSuffix, tabGroupSuffix,
                              generatePartial, pyGenJava);
      strHTML.append("\n<%}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
      tabIndex = 0;     // reset tab index
      tabList = new ArrayList();  // clear tab list
    } 
    
    else if(bIsAjaxContainer && "None".equals(strRuleType) && (generatePartial==null)) {
        // A micro DC with rule type None gets a dynamic container generated from its first body
        // entry. The JSP then calls the method whose name that generation left in ACGenMehtodName.
        HashMap sectionProps = new HashMap();
        sectionProps.put("isPropRef", false);
        pzGenerateDynamicContainer(pg_thisSection.getProperty(".pySectionBody").getPageValue(1),"false",sectionProps,pyGenJava);
        strHTML.append("<%" + tools.getParamValue("ACGenMehtodName") + "();%>");

    }

      // Closes the non-template block opened for this container under the identical condition.
      if(bUseJSPSyntax && (generatePartial==null) && (!bTabbedHeader && !bAccordionHeader)
          && !assembler.getUIAssembly().isTemplateComponent(sLayoutType) && (!isTemplateGrid || isTemplateTreeGrid)) {
            strHTML.append("\n<%}%>");
	if(isTemplateTreeGrid) {
	  strHTML.append("\n<%if(pzAuto.getBrowserUtils().isIE() || pzAuto.getBrowserUtils().isEdge()) {%>");
              strHTML.append("\n<%pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
	  strHTML.append("\n<%}%>");
        } else {
 	strHTML.append("\n<%pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();%>");
	}
      }

    // These are saved only in the main branch, so a legacy flow action does not change group
    // detection for the next container.
    bPrevAccordionHeader = bAccordionHeader;
    bPrevTabbedHeader = bTabbedHeader;
    prevHasDynamicLayout = hasDynamicLayout;
    }

    // Cleared for every container, including the legacy flow action branch.
    isNontemplateBegin = false;
  } /* end while sectionsIter */

  // After all containers, each entry of gridGenerateSingleMap becomes a runtime dispatch. Example:
  // key G1 with method m writes a check that RenderSingle equals EXPANDEDG1 and then calls m().
  HashStringMap gridGenerateSingleMap = (HashStringMap)tools.getParameterPage().getObject("gridGenerateSingleMap");
  if (null != gridGenerateSingleMap)
  {
   Iterator generateSingleIter = gridGenerateSingleMap.keySet().iterator();
   while(generateSingleIter.hasNext())
    {
      String iKey = (String)generateSingleIter.next();
      strHTML.append("\n <%if(tools.getParamValue(\"RenderSingle\").equals(\"EXPANDED"+iKey+"\")){");
      strHTML.append("\n"+gridGenerateSingleMap.getString(iKey)+"();");
       strHTML.append("\n } %>");
    }
  }


  // Partial generation stops here, before the ContainerID reset and the closing section div.
  if ((generatePartial == null)!=true)
  {
    return;
  }


  // ContainerID is cleared for ordinary sections; an advanced parameter section skips it.
  if (!isAdvParamSection && bUseJSPSyntax)
          strHTML.append( "\n<% tools.putSaveValue(\"ContainerID\", \"\");%>" );

  if (!bCalledFromDynamicLayoutCell){
  if(bUseJSPSyntax)
  {
     // The closing mirrors the opening: the section div end, then clearing sectionUniqueID and the
     // offline class key.
     generateSectionDivEnd(sectionPage, strHTML, "end", pyGenJava);
  strHTML.append("\n<% tools.putSaveValue(\"sectionUniqueID\", \"\");%> ");
  strHTML.append("\n<% if(pzAuto.isForOfflineTemplate()) {%>");
  strHTML.append("\n\t<%tools.putSaveValue(\"offlineSectionClassKey\", \"\");%>");
  strHTML.append("\n<% }%>");
     return;
  }
  }

  return;
 
 }
  else
  {
   // Reached only when the thread has no PublicAPI; nothing is written to strHTML.
   oLog.fatal(" Could not obtain the tools reference");
  }
}

/**
 * Calls the pzGenerateSectionDiv rule through cell 0; the caller passes "start" as the third
 * argument. Like every wrapper below, it links its call site on first use and stores the site, or
 * the LinkageError, in its cell. Later calls reuse the cell, and a stored error is rethrown
 * without relinking.
 */
private static final void generateSectionDivStart ( final ClipboardPage sectionPage, final StringBuffer strHTML, final String generatePartial, final ClipboardPage pyGenJava ) {
	 // A null cell means this wrapper has not been linked yet.
	 Linkage link = Linkage.cells.get( 0 );
             
	 if ( link == null ) {
		 try {
			 // Linkage.site hands the lookup, rule name, method type and two strings to the
			 // bootstrap. Any bootstrap failure arrives here as a LinkageError, because other
			 // throwables are wrapped in BootstrapMethodError.
			 link = Linkage.keep( 0, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateSectionDiv", sectionDivType(),  "pega_uiengine_harness", "pzGenerateSectionDiv--(Clipboarda74a771b53230347bd764b369762c0aa" ), null );
		 } catch ( final LinkageError error ) {
			 // The stored error makes every later call fail the same way.
			 link = Linkage.keep( 0, null, error );
		 }
	 }
	 
     try  {
            ((CallSite) link.get()).getTarget().invokeExact(  sectionPage, strHTML,    generatePartial, pyGenJava );
     } catch ( final Throwable thrown ) {
           // pass rethrows the original throwable unchanged, checked ones included; the throw
           // keyword only lets the compiler treat this as the end of the method.
           throw Linkage.pass( thrown );
     }
   } 
   
   /**
    * Resolves, once, the static linkFunction of IdyLibraryCallLinkageHandler, which every wrapper
    * uses as its bootstrap, and caches it in cell 1. Reflective lookup failures become matching
    * LinkageErrors, so an inaccessible or missing method fails the same way on every later call.
    */
   private static MethodHandle linkHandle() {
	  Linkage link = Linkage.cells.get( 1 );
	   
	  if ( link == null ) {
		try {
			link = Linkage.keep( 1, MethodHandles.lookup().findStatic( IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType() ), null);
	    } catch ( final ReflectiveOperationException error ) {
		    link = Linkage.keep( 1, null, Linkage.failure( error ) );
	    } catch ( final LinkageError error ) {
	    	link = Linkage.keep( 1, null, error );
	    }
	  }
	  // get rethrows a cached error instead of returning a handle.
	  return (MethodHandle)link.get();
   }

   /**
    * The bootstrap signature takes a lookup, a name, a method type and extra arguments, and
    * returns a CallSite.
    */
   private static MethodType linkFunctionType() {
	  final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
	  return MethodType.methodType( CallSite.class, parameters );
   }

   /**
    * This type is shared by the start and end section div wrappers.
    */
   private static MethodType sectionDivType() {
	final Class<?>[] parameters = { ClipboardPage.class, StringBuffer.class, String.class, ClipboardPage.class };
	return MethodType.methodType( void.class, parameters); 
   }

   	   /**
   	    * Calls GenerateSetDefaultValues through cell 2; the boolean arguments stay primitive to
   	    * match setDefaultValuesType.
   	    */
   	   private static void generateSetDefaultValues (final ClipboardPage p0, final StringBuffer p1, final boolean p2, final boolean p3) {
		  Linkage link = Linkage.cells.get( 2 );
		    
 	      if ( link == null ) {
	 
		     try {
		    	link = Linkage.keep( 2, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateSetDefaultValues", setDefaultValuesType(),  "pega_uiengine_harness", "GenerateSetDefaultValues--(Clipbbdb0fdaa1582a08c0911be4e853713c8" ), null );
		     } catch ( final LinkageError error ) {
		    	 link = Linkage.keep( 2, null, error );
		     }
		  }
	 
		  try  {
		    ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
		  } catch ( final Throwable thrown ) {
			   throw Linkage.pass( thrown );
		  }
		}

	private static MethodType setDefaultValuesType() {
	   final Class<?>[] parameters = { ClipboardPage.class, StringBuffer.class, boolean.class, boolean.class };
	   return MethodType.methodType( void.class, parameters); 
    }
	  /**
	   * Calls pzGetLayoutType through cell 3.
	   */
	  private static String getLayoutType(final ClipboardPage p0) {
			  Linkage link = Linkage.cells.get( 3 );
			    
	 	      if ( link == null ) {
		 
			     try {
			    	link = Linkage.keep( 3, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGetLayoutType", pageToStringType(),  "pega_uiengine_harness", "pzGetLayoutType--(ClipboardPage)" ), null );
			     } catch ( final LinkageError error ) {
			    	 link = Linkage.keep( 3, null, error );
			     }
			  }
		 
			  try  {
			    // The (String) cast fixes the invokeExact call's return type to String. Without it
			    // the call would be typed as returning Object and fail with
			    // WrongMethodTypeException.
			    return (String)((CallSite) link.get()).getTarget().invokeExact(  p0 );
			  } catch ( final Throwable thrown ) {
				   throw Linkage.pass( thrown );
			  }
	  }

	private static MethodType pageToStringType() {
	   final Class<?>[] parameters = { ClipboardPage.class };
	   return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Calls pzGenerateTourID through cell 4, with the same page-to-string type as the layout-type
	 * lookup.
	 */
	private static String generateTourId(final ClipboardPage p0) {
			  Linkage link = Linkage.cells.get( 4 );
			    
	 	      if ( link == null ) {
		 
			     try {
			    	link = Linkage.keep( 4, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateTourID", pageToStringType(),  "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)" ), null );
			     } catch ( final LinkageError error ) {
				   link = Linkage.keep( 4, null, error );
			     }
			  }
		 
			  try  {
			    return (String)((CallSite) link.get()).getTarget().invokeExact(  p0 );
			  } catch ( final Throwable thrown ) {
				   throw Linkage.pass( thrown );
			  }
	  }

   /**
    * Calls pzGenerateElementModel through cell 5; the caller passes null as the second page.
    */
   private static void generateElementModel(final StringBuffer p0, final ClipboardPage p1, final ClipboardPage p2, final ClipboardPage p3) {
		  Linkage link = Linkage.cells.get( 5 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 5, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateElementModel", elementModelType(),  "pega_uiengine_harness", "pzGenerateElementModel--(StringB2d03618c4d6fce3a07cb882ebea3d958" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 5, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
   }

	private static MethodType elementModelType() {
	  final Class<?>[] parameters = { StringBuffer.class, ClipboardPage.class, ClipboardPage.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
 /**
  * Calls IsNotJSP through cell 6. Cells 16 and 19 link the same rule separately, because each
  * wrapper keeps its own cell.
  */
 private static boolean isTitleNotJsp(final String p0) {
	 Linkage link = Linkage.cells.get( 6 );
		    
  	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 6, Linkage.site( linkHandle(), MethodHandles.lookup(), "IsNotJSP", stringToBooleanType(),  "pega_procom_harness", "IsNotJSP--(String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 6, null, error );
		  }
	   }
	
	   try  {
	     // The primitive boolean cast keeps the call type equal to stringToBooleanType.
	     return (boolean)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
  }

	private static MethodType stringToBooleanType() {
	  final Class<?>[] parameters = { String.class };
	  return MethodType.methodType( boolean.class, parameters); 
    }
	/**
	 * Calls pzGenerateLegacyFlowActionHTML through cell 7. The int and boolean positions must stay
	 * primitive to match legacyFlowType.
	 */
	private static void generateLegacyFlowActionHtml(final StringBuffer p0, final String p1, final int p2, final ClipboardProperty p3, final boolean p4, final boolean p5, final boolean p6, final ClipboardPage p7) {
		  Linkage link = Linkage.cells.get( 7 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 7, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateLegacyFlowActionHTML", legacyFlowType(),  "pega_uiengine_harness", "pzGenerateLegacyFlowActionHTML--300d871db4787f5eedaf289ff592b491" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 7, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType legacyFlowType() {
	  final Class<?>[] parameters = { StringBuffer.class, String.class, int.class, ClipboardProperty.class, boolean.class, boolean.class, boolean.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Calls stripSpecialChars through cell 8.
	 */
	private static String stripSpecialChars(final String p0) {
	    Linkage link = Linkage.cells.get( 8 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 8, Linkage.site( linkHandle(), MethodHandles.lookup(), "stripSpecialChars", stringToStringType(),  "pega_rules_string", "stripSpecialChars--(String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 8, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType stringToStringType() {
	  final Class<?>[] parameters = { String.class };
	  return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Cells 9, 10, 33 and 34 all link GenerateTabbedSectionLayout. The mid-run and last accordion
	 * and tab wrappers differ only in their cell.
	 */
	private static void generateAccordionLayout(final StringBuffer p0, final ArrayList p1, final boolean p2, final boolean p3, final String p4, final String p5, final String p6, final ClipboardPage p7) {
	    Linkage link = Linkage.cells.get( 9 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 9, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateTabbedSectionLayout", tabbedLayoutType(),  "pega_uiengine_harness", "GenerateTabbedSectionLayout--(St0bc8efd5459d738ef7aaaf219e7289b6" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 9, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType tabbedLayoutType() {
	  final Class<?>[] parameters = { StringBuffer.class, ArrayList.class, boolean.class, boolean.class, String.class, String.class, String.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Tab-group flush in the middle of the container run, through cell 10.
	 */
	private static void generateTabLayout(final StringBuffer p0, final ArrayList p1, final boolean p2, final boolean p3, final String p4, final String p5, final String p6, final ClipboardPage p7) {
	    Linkage link = Linkage.cells.get( 10 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 10, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateTabbedSectionLayout", tabbedLayoutType(),  "pega_uiengine_harness", "GenerateTabbedSectionLayout--(St0bc8efd5459d738ef7aaaf219e7289b6" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 10, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls pzGetLazyLoadTop through cell 11.
	 */
	private static String getLazyLoadTop(final String p0, final ClipboardPage p1) {
	    Linkage link = Linkage.cells.get( 11 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 11, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGetLazyLoadTop", stringPageToStringType(),  "pega_uiengine_harness", "pzGetLazyLoadTop--(String,ClipboardPage)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 11, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0, p1 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType stringPageToStringType() {
	  final Class<?>[] parameters = { String.class, ClipboardPage.class };
	  return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Cells 12 and 13 both link pzGetLazyLoadBottom. This one serves the first lazy container,
	 * which passes pyGenJava.
	 */
	private static String getLazyLoadBottomWithPage(final String p0, final String p1, final ClipboardPage p2, final String p3) {
	    Linkage link = Linkage.cells.get( 12 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 12, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGetLazyLoadBottom", lazyLoadBottomType(),  "pega_uiengine_harness", "pzGetLazyLoadBottom--(String,String,ClipboardPage,String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 12, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType lazyLoadBottomType() {
	  final Class<?>[] parameters = { String.class, String.class, ClipboardPage.class, String.class };
	  return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Serves later lazy containers, which pass a null page and the stored method name.
	 */
	private static String getLazyLoadBottom(final String p0, final String p1, final ClipboardPage p2, final String p3) {
	    Linkage link = Linkage.cells.get( 13 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 13, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGetLazyLoadBottom", lazyLoadBottomType(),  "pega_uiengine_harness", "pzGetLazyLoadBottom--(String,String,ClipboardPage,String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 13, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls GenerateClientWhenDiv through cell 14.
	 */
	private static void generateClientWhenDiv(final StringBuffer p0, final String p1, final String p2, final boolean p3, final boolean p4, final String p5, final ClipboardPage p6, final ClipboardPage p7) {
	    Linkage link = Linkage.cells.get( 14 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 14, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", clientWhenDivType(),  "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 14, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType clientWhenDivType() {
	  final Class<?>[] parameters = { StringBuffer.class, String.class, String.class, boolean.class, boolean.class, String.class, ClipboardPage.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Calls pzGenerateUIInspectorMetaData through cell 15; the caller passes null as the string.
	 */
	private static String generateUiInspectorMetaData(final ClipboardPage p0, final String p1) {
	    Linkage link = Linkage.cells.get( 15 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 15, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateUIInspectorMetaData", pageStringToStringType(),  "pega_uiengine_harness", "pzGenerateUIInspectorMetaData--(ClipboardPage,String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 15, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0, p1 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType pageStringToStringType() {
	  final Class<?>[] parameters = { ClipboardPage.class, String.class };
	  return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Fieldset title check, through cell 16.
	 */
	private static boolean isFieldsetTitleNotJsp(final String p0) {
	  Linkage link = Linkage.cells.get( 16 );
			    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 16, Linkage.site( linkHandle(), MethodHandles.lookup(), "IsNotJSP", stringToBooleanType(),  "pega_procom_harness", "IsNotJSP--(String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 16, null, error );
		  }
	   }
	
	   try  {
	     return (boolean)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls isLiteral through cell 17; cell 22 links the same rule for outline titles.
	 */
	private static boolean isFieldsetTitleLiteral(final String p0) {
	    Linkage link = Linkage.cells.get( 17 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 17, Linkage.site( linkHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(),  "pega_rules_string", "isLiteral--(String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 17, null, error );
		  }
	   }
	
	   try  {
	     return (boolean)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls pzValidateFieldValue through cell 18; cell 23 links it for outline captions.
	 */
	private static void validateFieldsetCaption(final String p0, final String p1, final ClipboardPage p2, final PublicAPI p3) {
	    Linkage link = Linkage.cells.get( 18 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 18, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzValidateFieldValue", captionValidationType(),  "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 18, null, error );
		  }
	   }
	
	   try  {
	      ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType captionValidationType() {
	  final Class<?>[] parameters = { String.class, String.class, ClipboardPage.class, PublicAPI.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Outline title check, through cell 19.
	 */
	private static boolean isOutlineTitleNotJsp(final String p0) {
	    Linkage link = Linkage.cells.get( 19 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 19, Linkage.site( linkHandle(), MethodHandles.lookup(), "IsNotJSP", stringToBooleanType(),  "pega_procom_harness", "IsNotJSP--(String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 19, null, error );
		  }
	   }
	
	   try  {
	     return (boolean)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls pzGetPropertyClass through cell 20.
	 */
	private static String getPropertyClass(final ClipboardProperty p0) {
	    Linkage link = Linkage.cells.get( 20 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 20, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGetPropertyClass", propertyClassType(),  "pega_uiengine_pzcontrol", "pzGetPropertyClass--(ClipboardProperty)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 20, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType propertyClassType() {
	  final Class<?>[] parameters = { ClipboardProperty.class };
	  return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Calls validateRuleExistence2 through cell 21; the caller treats a null result as a missing
	 * rule.
	 */
	private static ClipboardPage validateRuleExistence(final HashStringMap p0, final ClipboardProperty p1, final String p2, final ClipboardPage p3) {
	   Linkage link = Linkage.cells.get( 21 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 21, Linkage.site( linkHandle(), MethodHandles.lookup(), "validateRuleExistence2", ruleExistenceType(),  "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 21, null, error );
		  }
	   }
	
	   try  {
	     return (ClipboardPage)((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType ruleExistenceType() {
	  final Class<?>[] parameters = { HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class };
	  return MethodType.methodType( ClipboardPage.class, parameters); 
    }
	/**
	 * Outline literal check, through cell 22.
	 */
	private static boolean isOutlineTitleLiteral(final String p0) {
	    Linkage link = Linkage.cells.get( 22 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 22, Linkage.site( linkHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(),  "pega_rules_string", "isLiteral--(String)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 22, null, error );
		  }
	   }
	
	   try  {
	     return (boolean)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Outline caption validation, through cell 23.
	 */
	private static void validateOutlineCaption(final String p0, final String p1, final ClipboardPage p2, final PublicAPI p3) {
	    Linkage link = Linkage.cells.get( 23 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 23, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzValidateFieldValue", captionValidationType(),  "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 23, null, error );
		  }
	   }
	
	   try  {
	      ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Cells 24 and 30 both link pzGenerateLayoutWrapperTable; callers pass "start" or "end" as the
	 * ninth argument.
	 */
	private static void generateLayoutWrapperTableStart(final ClipboardPage p0, final StringBuffer p1, final String p2, final boolean p3, final String p4, final boolean p5, final boolean p6, final String p7, final String p8, final ClipboardPage p9) {
	  Linkage link = Linkage.cells.get( 24 );
	   if ( link == null ) {
		  try {
			 link = Linkage.keep( 24, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateLayoutWrapperTable", layoutWrapperType(),  "pega_uiengine_harness", "pzGenerateLayoutWrapperTable--(C2b762a54217f566065f1ea20c4b2a883" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 24, null, error );
		  }
	   }
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7, p8, p9 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType layoutWrapperType() {
	  final Class<?>[] parameters = { ClipboardPage.class, StringBuffer.class, String.class, boolean.class, String.class, boolean.class, boolean.class, String.class, String.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Cells 25 and 27 link GridHeaderElements for the normal and direct-child header paths.
	 */
	private static void generateGridHeaderElements(final StringBuffer p0, final ClipboardPage p1, final boolean p2, final boolean p3, final boolean p4, final ClipboardPage p5) {
	  Linkage link = Linkage.cells.get( 25 );
			    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 25, Linkage.site( linkHandle(), MethodHandles.lookup(), "GridHeaderElements", gridHeaderType(),  "pega_uiengine_harness", "GridHeaderElements--(StringBuffe2ceb5a8fa884b8fb8c9cc7705d04e287" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 25, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType gridHeaderType() {
	  final Class<?>[] parameters = { StringBuffer.class, ClipboardPage.class, boolean.class, boolean.class, boolean.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Calls HeaderElements through cell 26.
	 */
	private static void generateHeaderElements(final StringBuffer p0, final ClipboardPage p1, final boolean p2, final boolean p3) {
	    Linkage link = Linkage.cells.get( 26 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 26, Linkage.site( linkHandle(), MethodHandles.lookup(), "HeaderElements", headerElementsType(),  "pega_procom_harness", "HeaderElements--(StringBuffer,ClipboardPage,boolean,boolean)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 26, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType headerElementsType() {
	  final Class<?>[] parameters = { StringBuffer.class, ClipboardPage.class, boolean.class, boolean.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Direct-child grid header, through cell 27.
	 */
	private static void generateGridHeaderElementsDirectChild(final StringBuffer p0, final ClipboardPage p1, final boolean p2, final boolean p3, final boolean p4, final ClipboardPage p5) {
	    Linkage link = Linkage.cells.get( 27 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 27, Linkage.site( linkHandle(), MethodHandles.lookup(), "GridHeaderElements", gridHeaderType(),  "pega_uiengine_harness", "GridHeaderElements--(StringBuffe2ceb5a8fa884b8fb8c9cc7705d04e287" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 27, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Cells 28 and 29 both link GenerateSectionBodyHTML, for the JSP path and the directive path.
	 */
	private static String generateSectionBodyTemplateHtml(final StringBuffer p0, final ClipboardPage p1, final String p2, final String p3, final boolean p4, final boolean p5, final boolean p6, final String p7, final ClipboardPage p8) {
	  Linkage link = Linkage.cells.get( 28 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 28, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateSectionBodyHTML", sectionBodyType(),  "pega_uiengine_harness", "GenerateSectionBodyHTML--(String8119d405d65e5fc1b82614ef9838ee7f" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 28, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7, p8 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType sectionBodyType() {
	  final Class<?>[] parameters = { StringBuffer.class, ClipboardPage.class, String.class, String.class, boolean.class, boolean.class, boolean.class, String.class, ClipboardPage.class };
	  return MethodType.methodType( String.class, parameters); 
    }
	/**
	 * Directive-mode body, through cell 29.
	 */
	private static String generateSectionBodyHtml(final StringBuffer p0, final ClipboardPage p1, final String p2, final String p3, final boolean p4, final boolean p5, final boolean p6, final String p7, final ClipboardPage p8) {
	    Linkage link = Linkage.cells.get( 29 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 29, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateSectionBodyHTML", sectionBodyType(),  "pega_uiengine_harness", "GenerateSectionBodyHTML--(String8119d405d65e5fc1b82614ef9838ee7f" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 29, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7, p8 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Wrapper table end, through cell 30.
	 */
	private static void generateLayoutWrapperTableEnd(final ClipboardPage p0, final StringBuffer p1, final String p2, final boolean p3, final String p4, final boolean p5, final boolean p6, final String p7, final String p8, final ClipboardPage p9) {
	  Linkage link = Linkage.cells.get( 30 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 30, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateLayoutWrapperTable", layoutWrapperType(),  "pega_uiengine_harness", "pzGenerateLayoutWrapperTable--(C2b762a54217f566065f1ea20c4b2a883" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 30, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7, p8, p9 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls pzIsActionConfiguredOnSection through cell 31.
	 */
	private static void isActionConfiguredOnSection(final ClipboardPage p0, final boolean p1, final ClipboardPage p2) {
	  Linkage link = Linkage.cells.get( 31 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 31, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzIsActionConfiguredOnSection", actionConfiguredType(),  "pega_uiengine_harness", "pzIsActionConfiguredOnSection--(83a8b0ab7ce3605ff27eae9292646da3" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 31, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	private static MethodType actionConfiguredType() {
	  final Class<?>[] parameters = { ClipboardPage.class, boolean.class, ClipboardPage.class };
	  return MethodType.methodType( void.class, parameters); 
    }
	/**
	 * Calls pzGetLayoutType again through cell 32, for the metadata's sLayoutType.
	 */
	private static String getLayoutTypeForMeta(final ClipboardPage p0) {
	    Linkage link = Linkage.cells.get( 32 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 32, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGetLayoutType", pageToStringType(),  "pega_uiengine_harness", "pzGetLayoutType--(ClipboardPage)" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 32, null, error );
		  }
	   }
	
	   try  {
	     return (String)((CallSite) link.get()).getTarget().invokeExact(  p0 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Final accordion flush, through cell 33.
	 */
	private static void generateAccordionLayoutLast(final StringBuffer p0, final ArrayList p1, final boolean p2, final boolean p3, final String p4, final String p5, final String p6, final ClipboardPage p7) {
	    Linkage link = Linkage.cells.get( 33 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 33, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateTabbedSectionLayout", tabbedLayoutType(),  "pega_uiengine_harness", "GenerateTabbedSectionLayout--(St0bc8efd5459d738ef7aaaf219e7289b6" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 33, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Final tab flush, through cell 34.
	 */
	private static void generateTabLayoutLast(final StringBuffer p0, final ArrayList p1, final boolean p2, final boolean p3, final String p4, final String p5, final String p6, final ClipboardPage p7) {
	    Linkage link = Linkage.cells.get( 34 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 34, Linkage.site( linkHandle(), MethodHandles.lookup(), "GenerateTabbedSectionLayout", tabbedLayoutType(),  "pega_uiengine_harness", "GenerateTabbedSectionLayout--(St0bc8efd5459d738ef7aaaf219e7289b6" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 34, null, error );
		  }
	   }
	
	   try  {
	     ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3, p4, p5, p6, p7 );
	   } catch ( final Throwable thrown ) {
		  throw Linkage.pass( thrown );
	   }
    }

	/**
	 * Calls pzGenerateSectionDiv through cell 35; the caller passes "end".
	 */
	private static void generateSectionDivEnd(final ClipboardPage p0, final StringBuffer p1, final String p2, final ClipboardPage p3) {
		  Linkage link = Linkage.cells.get( 35 );
		    
	   if ( link == null ) {
	  
		  try {
			 link = Linkage.keep( 35, Linkage.site( linkHandle(), MethodHandles.lookup(), "pzGenerateSectionDiv", sectionDivType(),  "pega_uiengine_harness", "pzGenerateSectionDiv--(Clipboarda74a771b53230347bd764b369762c0aa" ), null );
		  } catch ( final LinkageError error ) {
			 link = Linkage.keep( 35, null, error );
		  }
	  }
	
	  try  {
	    ((CallSite) link.get()).getTarget().invokeExact(  p0, p1, p2, p3 );
	  } catch ( final Throwable thrown ) {
		 throw Linkage.pass( thrown );
	  }
    }        
 
   /**
    * Per-slot cache that holds either a linked call site or handle, or the failure from linking
    * it.
    */
   private static final class Linkage {
   	   	/**
   	   	 * There are 36 slots, indexes 0 to 35, one per wrapper; a wrapper using a higher index
   	   	 * would throw IndexOutOfBoundsException.
   	   	 */
   	   	static final AtomicReferenceArray<Linkage> cells =  new AtomicReferenceArray<>( 36 );	      	
	  	/**
	  	 * Each stored entry holds either a linked value or the LinkageError from linking it, with
	  	 * the other null.
	  	 */
	  	final Object value;
       	final LinkageError error;
       	 
       	Linkage( final Object value, final LinkageError error ) {
        	this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet makes the first stored entry win when threads race, and returning the
         * stored entry gives every caller the same linkage for a cell.
         */
        static Linkage keep( final int cell, final Object value, final LinkageError error ) {
            cells.compareAndSet( cell, null, new Linkage( value, error ) );
            return cells.get( cell );

        }
        
        /**
         * Rethrows a cached linking failure on every use.
         */
        Object get() {
            if ( error != null ) {
               throw error;
           }
           return value;
        }

        /**
         * Runs the bootstrap with the arguments and accepts only a CallSite whose target type
         * equals arguments[2], the requested MethodType.
         */
        static Object site( final MethodHandle bootstrap, final Object ... arguments ) {
           try {
              final Object made =  bootstrap.invokeWithArguments( arguments );
             if ( !( made instanceof CallSite )) {
              throw new ClassCastException();
              } else if ( !((CallSite)made).getTarget().type().equals( arguments[2] )) {
            	  throw new WrongMethodTypeException();
              }
              return made;
            } catch ( final Error error ) {
               throw error;
            } catch ( final Throwable thrown ) {
              throw new BootstrapMethodError( thrown );
           }
        }

        /**
         * A variant for constant values. It requires a bootstrap with at least two parameters and
         * a Lookup first.
         */
        static Object constant( final MethodHandle bootstrap, final Object ... arguments ) {
          try {
             if (( bootstrap.type().parameterCount() < 2 ) || ( bootstrap.type().parameterType( 0 ) !=  MethodHandles.Lookup.class )) {
            	 throw new BootstrapMethodError();
             }
             // The bootstrap result passes through an identity handle of the class given as
             // arguments[2], which converts it to that type.
             return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments( arguments ));
          } catch ( final Error error ) {
             throw error;
          } catch ( final Throwable thrown ) {
        	 throw new BootstrapMethodError( thrown );
          }
        }

        /**
         * Maps reflective failures to linkage errors. A LinkageError cause is returned as it is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * the matching Error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure( final ReflectiveOperationException thrown ) {
            if( thrown.getCause() instanceof LinkageError ) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
                if( thrown instanceof IllegalAccessException ) {
                    error = new IllegalAccessError( thrown.getMessage() );
                }
                if( thrown instanceof NoSuchMethodException ) {
                    error = new NoSuchMethodError( thrown.getMessage() );
                }
                if( thrown instanceof NoSuchFieldException ) {
                    error = new NoSuchFieldError( thrown.getMessage() );
                }
                // The cause attached is the underlying cause, or the exception itself when it has
                // none.
                error.initCause( thrown.getCause()==null ? thrown : thrown.getCause() );
                return error;
            }
        }
        
        /**
         * Rethrows any throwable without wrapping: the cast to T is erased, so checked exceptions
         * escape methods that do not declare them. The RuntimeException return type exists only so
         * callers can write throw Linkage.pass(...).
         */
        @SuppressWarnings( "unchecked" ) 
        static <T extends Throwable> RuntimeException pass( final Throwable thrown ) throws T {
        	throw ( T ) thrown;      
        }

}





    /**
     * Holds six metadata entries returned by pzGetMetaData; getRuleSetForUnqualifiedVersion reads
     * the fifth and the third.
     */
    private static final String[] pzMetadataString =
    {
        "pzGenerateSectionHTMLHelper",
        "RULE-UTILITY-FUNCTION HARNESS PZGENERATESECTIONHTMLHELPER--(STB164ED9B4CFDEBA54B743216A805012A #20200130T140416.478 GMT",
        "08-05-01",
        "20200130T140416.478 GMT",
        "Pega-UIEngine",
        "Final"
    };
    /**
     * Returns the shared array itself, not a copy.
     */
    @Override
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;

    }

    /**
     * Returns a new two-element array: the fifth metadata entry followed by the third.
     */
    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[]{ pzMetadataString[4], pzMetadataString[2] };
    }

}
