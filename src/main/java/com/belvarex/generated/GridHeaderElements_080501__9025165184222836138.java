/*
 * Builds the header of a section or grid layout, either as template markup appended to a
 * StringBuffer or, when JSP syntax is requested, as Java source streamed into assembler methods
 * whose call stubs are appended to that buffer. The single entry method first reads the section's
 * clipboard pages and parameters. It then decides between a legacy table header and an upgraded
 * div header, picks CSS class names, and writes the expand/collapse control, title, header cells
 * and icons in document order, closing each opened element or block near the end. While it works
 * it fills a HashStringMap on the parameter page, keyed by the section reference, with metadata
 * about the header. Calls into other rule libraries go through the site$ helpers, which link
 * lazily through a bootstrap method handle and cache the call site, or the linking error, in the
 * shared Linkage$ cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.Iterator;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Offers the header builder both as a Function whose invoke takes positional arguments and as a
 * static method that can be called directly. Helpers called without a qualifier, such as
 * pzGenerateLayoutIdentifier, pzGenerateLabelInclude, pzGenerateParagraphInclude and
 * pzSectionIncludeInCell, are not declared in this class and come from the superclass.
 */
public class GridHeaderElements_080501__9025165184222836138 extends pega_uiengine_harness implements Function
{
  /**
   * Logger keyed to the superclass rather than to this class, so its entries are grouped under the
   * superclass name.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  /**
   * Adapter for the Function interface: it unpacks six positional arguments in the order of the
   * static method's parameters and returns null. The three Boolean elements are unboxed, so a null
   * there throws NullPointerException; an element of the wrong type throws ClassCastException.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    GridHeaderElements08_05_01((StringBuffer)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3], (Boolean)aArgs[4], (ClipboardPage)aArgs[5]);
    return null;
  }

  /**
   * Writes one section header. The code expects aSectionPage to hold pySectionBody with a first
   * page carrying pyTable, and pyHeaderTable with at least one row whose pyCells list has a first
   * entry; pyGenJava must hold the assembler under pyFUAInstance. In JSP mode the output goes into
   * one or two header body methods and aDocument receives call stubs such as <%name();%>;
   * otherwise aDocument receives template markup with WHEN and SAVE directives. The assembler is
   * used in both modes. A tabbed header with nothing to draw returns early after streaming its
   * title.
   */
  public static final void GridHeaderElements08_05_01
  (
    StringBuffer aDocument
    ,ClipboardPage aSectionPage
    ,boolean aUseJSPSyntax
    ,boolean bIsInHarness
    ,boolean bLocalize
    ,ClipboardPage pyGenJava
  )
  {

    // Thread-bound context; tools is used throughout both to read generation parameters and to
    // hand values to helper rules through the parameter page.
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();

    // The assembler receives emitted Java source. It is used in both modes, since some lines, such
    // as the repeat-index declarations, are emitted whatever aUseJSPSyntax says.
    IAssemblyStreamSupport assembler                  = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // JSR compliance swaps the style classes for a fixed portlet set, drops the save-value suffix
    // and changes the arguments of the expand/collapse icon calls further down.
    boolean bJSRCompliance = tools.getParameterPage().getAsBoolean("IsJSRCompliant");
    // Passed unchanged to the button builder for non-standard cell types.
    int versionNumber = 1;

    // Starting value from the ContainerType parameter; pyContainerFormat on the section can
    // replace it below, and it then selects the style set and the element that wraps each header
    // cell.
    String containerType                             = tools.getParamValue("ContainerType");

    ClipboardPage pg_thisSection                     = aSectionPage;
    ClipboardProperty cp_sectionBody                 = pg_thisSection.getProperty("pySectionBody");
    // getPageValue(1) reads the first body page; the page lists used here are 1-based, as with
    // pyRows and pyCells further down.
    ClipboardPage pg_thisSectionBody                 = (ClipboardPage)(cp_sectionBody.getPageValue(1));
    ClipboardProperty cp_pyTable                     = pg_thisSectionBody.getProperty("pyTable");
    String clientEventType = "";
    ClipboardPage pg_pyTable                         = cp_pyTable.getPageValue();
    String strTableID                                = pg_pyTable.getString("pyID");
    // The parameter string is compared with equals, so design mode is on only for the exact
    // lower-case value true.
    boolean bDesignMode                              = (tools.getParamValue("bDesignMode").equals("true"));
    // headerBodyMethod stays null outside JSP mode; every use of it below sits inside an
    // aUseJSPSyntax check.
    IGeneratedMethod headerBodyMethod                = null;
    String methodName                                = "";
    String sectionHeadingLevel                       = "";

    // In JSP mode the header is written into a new assembler method; the source text opens with
    // public void, then the method's name, then (){, and the matching brace and close() come
    // later.
    if (aUseJSPSyntax)
    {
      //initializing methods
      headerBodyMethod                               = assembler.createMethod("pzHeaderBody", true);

      assembler.emit("\n public void ");
      headerBodyMethod.insertMethodName(headerBodyMethod.put(""));
      assembler.emitln("(){ ");
    }

    String upcomingSpanId             = "";
    // Identifier placed in data-layout-id attributes; at runtime the repeat index variable is
    // streamed right after it, so repeated layouts get distinct values.
    String uniqueLayoutId = pzGenerateLayoutIdentifier("");
    String strDisplayWhen                             = pg_thisSectionBody.getString("pyDisplayWhen");
    // A client-side display-when skips the server-side when guard that otherwise wraps the
    // expand/collapse area.
    boolean strDisplayWhenRunOnClient                 = pg_thisSectionBody.getProperty("pyIsClientWhen").toBoolean();
    String sectionIsExpanded                         = pg_thisSection.getProperty("pyExpanded").getStringValue();
    String sectionIsExpandable                       = pg_thisSection.getProperty("pyExpandable").getStringValue();
    boolean bTabbedHeader                            = pg_thisSection.getProperty("pyTabbedHeader").toBoolean();
    // Boolean.valueOf yields true only for a case-insensitive true and false for anything else,
    // null included.
    boolean bSelectedTab                             = (Boolean.valueOf(tools.getParamValue("selectedTab"))).booleanValue();
    boolean bAccordionHeader                         = false;
    boolean bNewActionSection                        = false;
    boolean addedPrivilegeToView                     = false;
    String sectionID                                 = tools.getParamValue("SectionID");

    // Emitted in both modes; the runtime variable declared here is streamed into data-layout-id of
    // the layout-group tab header.
    assembler.emitln("String rptDynamicIndex = tools.getParamValueCSF(\"pega_RLindex\");");
    ClipboardPage cpParentLayoutPg = pg_thisSection.getParentPage();
    // step up four parent pages to reach the enclosing layout group page
    int i=4;
    // The walk starts at the section's parent and climbs four more levels, so the page tested is
    // the fifth ancestor. If a getParentPage call returns null, the loop stops with null and the
    // layout-group branch is skipped.
    while(cpParentLayoutPg != null && i > 0)
    {
      cpParentLayoutPg =  cpParentLayoutPg.getParentPage();
      i--;
    }
    // Set only when that ancestor has a non-empty pyLayoutGroupTemplateType; it later decides
    // whether a second header body method is opened and whether its call stub is appended at the
    // end.
    boolean isDirectChildOfLG = false;
    sectionHeadingLevel                              =  pg_thisSection.getProperty("pyHeadingLevel").getStringValue();
    // An empty or null pyHeadingLevel falls back to h2; the level is used without its h as
    // aria-level, so h2 gives aria-level=2 through replace("h", "").
    if(sectionHeadingLevel == null || sectionHeadingLevel.length()==0)
    {
      sectionHeadingLevel                            = "h2"; // default
    }

    if (cpParentLayoutPg != null)
    {
      ClipboardProperty pyLayoutGroupTemplateType    = cpParentLayoutPg.getIfPresent("pyLayoutGroupTemplateType");
      // This deferral flag applies to the tab header only; the section header reads pyLoadDeferred
      // again, as a string, further down.
      boolean layoutIsLoadDeferred                   = pg_thisSection.getBoolean("pyLoadDeferred");
      if(pyLayoutGroupTemplateType != null && !("".equals(pyLayoutGroupTemplateType.getStringValue())))
      {
        isDirectChildOfLG = true;
        // no lazy loading when the immediate parent is a sub-section
        if(pg_thisSection.getParentPage().getString("pyType").equals("SUB_SECTION"))
        {
          layoutIsLoadDeferred = false;
        }
        // Heading tag for the tab title; an empty value becomes h3, and aria-level is derived from
        // it, so h3 gives aria-level='3'.
        String layoutGroupItemsHeadingLevel          =  cpParentLayoutPg.getProperty("pyLayoutGroupItemsHeadingLevel").getStringValue();
        if(layoutGroupItemsHeadingLevel == null || layoutGroupItemsHeadingLevel.length()==0)
        {
          layoutGroupItemsHeadingLevel               = "h3"; // default
        }
        pg_thisSection.getProperty("pyTitle").getStringValue();

        // The field-value meta string is captured at runtime when collection starts and streamed
        // inside the div tag; the stop call is streamed after the closing heading tag at the end
        // of this block.
        assembler.emitln("String l_layoutTitleFVMeta = \"\";");
        assembler.emitln("l_layoutTitleFVMeta = pega.getUIEngine().getFVInspectorUtils().startCollectingFieldValueData();");
        // emitASconst streams literal text and emitAS streams the value of a runtime Java
        // expression such as a variable name; the div tag is assembled from both.
        assembler.emitASconst("<div class='header' role='tab' bSimpleLayout='true' ");
        assembler.emitAS("l_layoutTitleFVMeta");
        assembler.emitASconst("' data-layout-id='");
        assembler.emitASconst(uniqueLayoutId);
        assembler.emitAS("rptDynamicIndex");
        assembler.emitASconst("'");

        //get sub-section Behaviors
        //If immediate parent is subsection at runtime the pyLayoutProps will be present in pySectionBody(1)
        ClipboardPage pg_pyLayoutProps               = null;
        // For a sub-section parent the layout properties are pySectionBody(1) itself; otherwise
        // they sit on its pySimpleLayoutProps page.
        if(pg_thisSection.getParentPage().getString("pyType").equalsIgnoreCase("SUB_SECTION"))
        {
          pg_pyLayoutProps = aSectionPage.getPage("pySectionBody(1)");
        }
        else
        {
          pg_pyLayoutProps                           = aSectionPage.getPage("pySectionBody(1)").getPage("pySimpleLayoutProps");
        }

        ClipboardProperty pyLayoutBehaviors          = null;

        if (pg_pyLayoutProps != null)
        {
          ClipboardPage pg_pyEditBehaviors           = pg_pyLayoutProps.getPage("pyEditBehaviors");
          if (pg_pyEditBehaviors != null)
          {
            // bSimpleLayoutActions is raised before the control-action helper may run and lowered
            // once the props page has been handled, so the flag is true only around that helper;
            // it is raised even when the behavior list is empty.
            pyLayoutBehaviors                        = pg_pyEditBehaviors.getProperty("pyBehaviors");
            int behaviorLength = pyLayoutBehaviors.size();
            tools.putParamValue("bSimpleLayoutActions", true);
            if( behaviorLength > 0)
            {
              // Emits the control action for the layout's edit behaviors, with null passed as the
              // table parameters page.
              site$0(null, pg_pyEditBehaviors, bLocalize, pyGenJava);
            }
          }
          tools.putParamValue("bSimpleLayoutActions", false);
        }
        // The tab attributes are decided at runtime: the active layout gets tabindex 0 and
        // aria-selected true, the others tabindex -1 and aria-selected false. The indent calls
        // only shape the emitted source.
        assembler.emitln("if( \"true\".equals( tools.getParamValue(\"isActiveLayout\") ) ) {").increaseIndent();
        assembler.emitASconst("tabindex='0' aria-selected='true'  aria-label='");
        // site$1 and site$2 both stream the section title as aria-label; the helper is called once
        // per runtime branch because each branch needs its own copy of the emitted code.
        site$1(pg_thisSection, bLocalize, pyGenJava);
        assembler.emitASconst("'");
        assembler.decreaseIndent().emitln("} else {").increaseIndent();
        assembler.emitASconst("tabindex='-1' aria-selected='false' aria-label='");
        site$2(pg_thisSection, bLocalize, pyGenJava);

        assembler.emitASconst("'");

        // The deferral marking sits inside the inactive-tab branch, so the active tab does not get
        // data-defer; within that branch, offline templates skip it at runtime.
        if (layoutIsLoadDeferred)
        {
          assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
          assembler.emitASconst(" data-defer='true'");
          assembler.emitln("}"); //end if
        }
        assembler.decreaseIndent().emitln("}");

        // The tooltip is read again at the emit below, giving the same text as sectionToolTp.
        String sectionToolTp =  pg_thisSection.getProperty("pyTabTooltip").getStringValue();
        if (sectionToolTp != null && !"".equals(sectionToolTp))
        {
          assembler.emitASconst(" title='" + pg_thisSection.getProperty("pyTabTooltip").getStringValue() + "' ");
        }
        // site$3 runs on the title right before pzAKey is read for the heading tag; keep these two
        // steps adjacent and in this order.
        site$3(pg_thisSection.getProperty("pyTitle").getStringValue());
        assembler.emitASconst("><"+layoutGroupItemsHeadingLevel+" " + tools.getParamValue("pzAKey"));
        // site$4 returns a string for the behaviors property with index 1; pyLayoutBehaviors is
        // null when no edit behaviors were found, and that null is passed on.
        assembler.emitASconst(site$4(pyLayoutBehaviors, 1) );
        assembler.emitASconst(" aria-level='"+layoutGroupItemsHeadingLevel.replace("h", "")+"' class='layout-group-item-title' ><i class='icon icon-openclose'></i>");
        site$5(pg_thisSection, bLocalize, pyGenJava);

        assembler.emitASconst("</"+layoutGroupItemsHeadingLevel+">") ;
        assembler.emitAS("pega.getUIEngine().getFVInspectorUtils().stopCollectingFieldValueData()") ;
        assembler.emitASconst("</div>");

        // In JSP mode the tab header is closed as its own method and its call stub appended, so
        // the tab header renders before the header body that follows.
        if (aUseJSPSyntax)
        {
          assembler.emitln("}");
          methodName = headerBodyMethod.close();
          aDocument.append("<%"+methodName+"();%>");
        }
      }

    }
    // A direct child of a layout group starts a fresh header body method for the rest of the
    // header; its call stub is left out at the end of this method.
    if (isDirectChildOfLG && aUseJSPSyntax)
    {
      headerBodyMethod = assembler.createMethod("pzHeaderBody", true);

      assembler.emit("\n public void ");
      headerBodyMethod.insertMethodName(headerBodyMethod.put(""));
      assembler.emitln("(){ ");
    }

    String headerType                              = pg_thisSection.getString("pyHeaderType");
    String strExpandedWhen                         = pg_thisSection.getString("pyExpandedWhen");

    // ACCORDION marks an accordion, which takes the accord_ class prefixes and its own style-set
    // choice below.
    if (headerType.equals("ACCORDION"))
    {
      bAccordionHeader                             = true;
    }

    // An empty header type on a non-tabbed header defaults to BAR; tabbed headers keep the empty
    // value, which matches none of the named types below.
    if ("".equals(headerType) && !bTabbedHeader)
    {
      headerType                                   = "BAR";
    }

    boolean upgradeHeader                          = false;
    // pyContainerFormat marks newer container settings: an accordion takes only its container
    // format, while a non-tabbed header also takes its header type from pyContainerTypeUpgrade and
    // is checked against the combinations below. Tabbed, non-accordion headers keep their values.
    if (pg_thisSection.getIfPresent("pyContainerFormat") != null)
    {
      if (bAccordionHeader)
      {
        containerType                              = pg_thisSection.getString("pyContainerFormat");
      }
      else if (!bTabbedHeader)
      {
        headerType                                 = pg_thisSection.getString("pyContainerTypeUpgrade");
        containerType                              = pg_thisSection.getString("pyContainerFormat");
        String containerOtherFormat                = pg_thisSection.getString("pyContainerOtherFormat");
        /* CONTAINER_BAR */
        if (containerType.equals("STANDARD") || containerType.equals("SUBHEADER") || containerType.equals("SUBHEADER_A") ||
            containerType.equals("SUBHEADER_B") || containerType.equals("SUBHEADER_C") || containerType.equals("SUBHEADER_D"))
        {
          if (headerType.equals("BAR") || headerType.equals("COLLAPSIBLE"))
          {
            /* HEADER_BAR */
          }
          else
          {
            upgradeHeader                          = true;
          }
        }
        else if (containerType.equals("SIMPLEFA"))
        {
          if (headerType.equals("BAR"))
          {
            /* HEADER_BAR */
          }
          else
          {
            upgradeHeader                          = true;
          }
        }
        else if (containerType.equals("CUSTOM") || containerType.equals("NOHEADER") || containerType.equals("NONE") || containerType.equals("SUBHEADER_BLANK"))
        {
          if (headerType.equals("NO_HEADER"))
          {
            /* NO_HEADER */
          }
          else
          {
            upgradeHeader                          = true;
          }
        }
        else if (containerType.equals("SUBHEADER_FIELDSET"))
        {
          if (headerType.equals("OUTLINE"))
          {
            /* Already outline, no change*/
          }
          else
          {
            upgradeHeader                          = true;
          }
        }
        else if (containerType.equals("OTHER") || containerType.equals("DEFAULT") || containerType.equals("PROPERTY"))
        {
          upgradeHeader                            = true;
        }
      }
    }
    // The section reference with dots and parentheses removed is the parameter-page key for the
    // metadata map; a reference A.B(2) becomes AB2. The same key is handed to the client-when
    // helper as layoutMetaPropKey in the cell loop.
    String entryHandle = pg_thisSection.getReference();

    entryHandle =  entryHandle.replaceAll("\\.", "");
    entryHandle =  entryHandle.replaceAll("\\(", "");
    entryHandle =  entryHandle.replaceAll("\\)", "");
    HashStringMap layoutMetaProps                  = (HashStringMap)tools.getParameterPage().getObject(entryHandle) ;

    // A missing map is replaced by an empty one so the puts below can proceed; a map found on the
    // parameter page is the same object, so puts go straight into it.
    if (layoutMetaProps == null)
    {
      layoutMetaProps                              = new HashStringMap();
    }

    layoutMetaProps.put("pyIsLocalized", bLocalize + "");
    layoutMetaProps.put("pyIsInHarness", bIsInHarness + "");

    // A BAR header on a table whose pyID is actionContainer is an action section: without JSR
    // compliance it gets action classes, its title, background and right-edge classes skip the
    // save-value suffix, and it gets a LocalActions cell near the end.
    if (headerType.equals("BAR") && (strTableID.equals("actionContainer")))
    {
      bNewActionSection                            = true;
    }

    // Default class names for a standard title bar; the blocks below rewrite them for accordions,
    // action sections and JSR compliance, in that order, so a later block wins. An accordion under
    // JSR compliance, for example, gets wpsPortletHead as its title class, not
    // accord_titleBarLabelStyle.
    String STANDARD_TITLE_STYLE                    = "titleBarLabelStyle";
    String STANDARD_DATALABEL_STYLE                = "titleBarDataLabelStyle";
    String STANDARD_DATA_STYLE                     = "titleBarDataValueStyle";
    String STANDARD_EXPANDED_STYLE                 = "titleBarIconExpanded";
    String STANDARD_COLLAPSED_STYLE                = "titleBarIconCollapsed";
    String STANDARD_NOEXPAND_STYLE                 = "titleBarNoExpand";
    String STANDARD_BACKGROUND_STYLE               = "titleBarBackground";
    String STANDARD_RIGHTEDGE_STYLE                = "titleBarRight";
    String STANDARD_EXPANDED_SPAN_STYLE            = "titleBarIconSPAN titleBarIconSPANExpanded";
    String STANDARD_COLLAPSED_SPAN_STYLE           = "titleBarIconSPAN";
    String STANDARD_NOEXPAND_SPAN_STYLE            = "titleBarIconSPANNoExpand";

    if (bAccordionHeader)
    {
      STANDARD_TITLE_STYLE                         = "accord_" + STANDARD_TITLE_STYLE;
      STANDARD_DATALABEL_STYLE                     = "accord_" + STANDARD_DATALABEL_STYLE;
      STANDARD_DATA_STYLE                          = "accord_" + STANDARD_DATA_STYLE;
      STANDARD_EXPANDED_STYLE                      = "accord_titleBarIcon";
      STANDARD_COLLAPSED_STYLE                     = "accord_titleBarIcon";
      STANDARD_NOEXPAND_STYLE                      = "accord_titleBarIcon";
      STANDARD_BACKGROUND_STYLE                    = "accord_" + STANDARD_BACKGROUND_STYLE;
      STANDARD_RIGHTEDGE_STYLE                     = "accord_" + STANDARD_RIGHTEDGE_STYLE;
      STANDARD_EXPANDED_SPAN_STYLE                 = "accord_titleBarIconSPAN";
      STANDARD_COLLAPSED_SPAN_STYLE                = "accord_" + STANDARD_COLLAPSED_SPAN_STYLE;
      STANDARD_NOEXPAND_SPAN_STYLE                 = "accord_titleBarIconSPAN";
    }

    if (bNewActionSection && !(bJSRCompliance))
    {
      STANDARD_TITLE_STYLE                         = "actionTitleBarLabelStyle";
      STANDARD_NOEXPAND_STYLE                      = "actionTitleBarLeft";
      STANDARD_BACKGROUND_STYLE                    = "actionTitleBarBackground";
      STANDARD_RIGHTEDGE_STYLE                     = "actionTitleBarRight";
      STANDARD_NOEXPAND_SPAN_STYLE                 ="actionTitleBarLeftSPAN";
    }

    // The subheader classes stay empty unless the header is an accordion or the container is one
    // of the SUBHEADER variants.
    String SUBHEAD_TITLE_STYLE                     = "";
    String SUBHEAD_DATALABEL_STYLE                 = "";
    String SUBHEAD_DATA_STYLE                      = "";
    String SUBHEAD_EXPANDED_STYLE                  = "";
    String SUBHEAD_COLLAPSED_STYLE                 = "";
    String SUBHEAD_NOEXPAND_STYLE                  = "";
    String SUBHEAD_BACKGROUND_STYLE                = "";
    String SUBHEAD_RIGHTEDGE_STYLE                 = "";
    String SUBHEAD_EXPANDED_SPAN_STYLE             = "";
    String SUBHEAD_COLLAPSED_SPAN_STYLE            = "";
    String SUBHEAD_NOEXPAND_SPAN_STYLE             = "";

    if (bAccordionHeader)
    {
      SUBHEAD_TITLE_STYLE                          = "accord_groupTitleBarTitleStyle";
      SUBHEAD_DATALABEL_STYLE                      = "accord_groupTitleBarLabelStyle";
      SUBHEAD_DATA_STYLE                           = "accord_groupTitleBarDataStyle";
      SUBHEAD_EXPANDED_STYLE                       = "accord_groupTitleBarIcon";
      SUBHEAD_COLLAPSED_STYLE                      = "accord_groupTitleBarIcon";
      SUBHEAD_NOEXPAND_STYLE                       = "accord_groupTitleBarIcon";
      SUBHEAD_BACKGROUND_STYLE                     = "accord_groupTitleBarBackground";
      SUBHEAD_RIGHTEDGE_STYLE                      = "accord_groupTitleBarRight";
      SUBHEAD_EXPANDED_SPAN_STYLE                  = "accord_groupTitleBarIconSPAN";
      SUBHEAD_COLLAPSED_SPAN_STYLE                 = "accord_groupTitleBarIconSPAN";
      SUBHEAD_NOEXPAND_SPAN_STYLE                  = "accord_groupTitleBarIconSPAN";
    }
    else if (containerType.equals("SUBHEADER") || containerType.equals("SUBHEADER_A") || containerType.equals("SUBHEADER_B") || containerType.equals("SUBHEADER_C") || containerType.equals("SUBHEADER_D"))
    {
      // The prefix selects the lettered variant: SUBHEADER_B gives b_groupTitleBarTitleStyle,
      // while plain SUBHEADER keeps the empty prefix and gives groupTitleBarTitleStyle.
      String prefix                                = "";
      if (containerType.equals("SUBHEADER_A"))
      {
        prefix                                     = "a_";
      }
      if (containerType.equals("SUBHEADER_B"))
      {
        prefix                                     = "b_";
      }
      if (containerType.equals("SUBHEADER_C"))
      {
        prefix                                     = "c_";
      }
      if (containerType.equals("SUBHEADER_D"))
      {
        prefix                                     = "d_";
      }

      SUBHEAD_TITLE_STYLE                          = prefix + "groupTitleBarTitleStyle";
      SUBHEAD_DATALABEL_STYLE                      = prefix + "groupTitleBarLabelStyle";
      SUBHEAD_DATA_STYLE                           = prefix + "groupTitleBarDataStyle";
      SUBHEAD_EXPANDED_STYLE                       = prefix + "groupTitleBarIconExpanded";
      SUBHEAD_COLLAPSED_STYLE                      = prefix + "groupTitleBarIconCollapsed";
      SUBHEAD_NOEXPAND_STYLE                       = prefix + "groupTitleBarNoExpand";
      SUBHEAD_BACKGROUND_STYLE                     = prefix + "groupTitleBarBackground";
      SUBHEAD_RIGHTEDGE_STYLE                      = prefix + "groupTitleBarRight";
      SUBHEAD_EXPANDED_SPAN_STYLE                  = prefix + "groupTitleBarIconSPANExpanded";
      SUBHEAD_COLLAPSED_SPAN_STYLE                 = prefix + "groupTitleBarIconSPAN";
      SUBHEAD_NOEXPAND_SPAN_STYLE                  = prefix + "groupTitleBarIconSPANNoExpand";

    }

    String unSelectedLabelStyle = "";
    String unSelectedDataStyle = "";

    // Second runtime copy of the repeat index, streamed into data-layout-id of the upgraded header
    // divs; like the first it is emitted in both modes.
    assembler.emitln("String rptDynamicIdx = tools.getParamValueCSF(\"pega_RLindex\");");
    // JSR compliance replaces the chosen classes with a fixed set and skips the save-value suffix
    // and the strSaveTextValue declaration; none of these classes contains <%=, so the
    // class-splitting code below does not touch that variable.
    if (bJSRCompliance)
    {
      STANDARD_TITLE_STYLE                         = "wpsPortletHead";
      STANDARD_DATALABEL_STYLE                     = "wpsPortletText";
      STANDARD_DATA_STYLE                          = "wpsPortletHead";
      STANDARD_EXPANDED_STYLE                      = "wpsPortletTitle";
      STANDARD_COLLAPSED_STYLE                     = "wpsPortletTitle";
      STANDARD_NOEXPAND_STYLE                      = "wpsPortletTitle";
      STANDARD_BACKGROUND_STYLE                    = "wpsPortletTitle";
      STANDARD_RIGHTEDGE_STYLE                     = "wpsPortletTitle";
      SUBHEAD_TITLE_STYLE                          = "wpsPortletHead";
      SUBHEAD_DATALABEL_STYLE                      = "wpsPortletText";
      SUBHEAD_DATA_STYLE                           = "wpsPortletHead";
      SUBHEAD_EXPANDED_STYLE                       = "wpsPortletHead";
      SUBHEAD_COLLAPSED_STYLE                      = "wpsPortletHead";
      SUBHEAD_NOEXPAND_STYLE                       = "wpsPortletHead";
      SUBHEAD_BACKGROUND_STYLE                     = "wpsPortletHead";
      SUBHEAD_RIGHTEDGE_STYLE                      = "wpsPortletHead";
    }
    else
    {
      // strSaveText is glued to class names with no separator, so the runtime or template value
      // becomes part of the class name; titleBarDataLabelStyle plus Expanded gives
      // titleBarDataLabelStyleExpanded.
      String strSaveText = "";
      if (aUseJSPSyntax)
      {
        strSaveText                                = "<%= tools.getSaveValue(\"EXPAND_COLLAPSE\")%>";
      }
      else
      {
        strSaveText                                = "{$SAVE(EXPAND_COLLAPSE)}";
      }

      // An expanded or non-expandable section with no expanded-when condition gets the fixed
      // suffix Expanded instead of the saved runtime value.
      if ((sectionIsExpanded.equals("true") || sectionIsExpandable.equals("false")) && strExpandedWhen.equals(""))
      {
        strSaveText="Expanded";
      }

      // && binds tighter than ||, so this reads accordion, or tabbed and outside a harness; either
      // case clears the suffix.
      if(bAccordionHeader || bTabbedHeader && !bIsInHarness)
      {
        strSaveText="";
      }

      // The unselected-tab classes are copied before the suffix is appended, so they carry no
      // save-value suffix.
      if (containerType.equals("STANDARD"))
      {
        unSelectedLabelStyle =  STANDARD_DATALABEL_STYLE ;
        unSelectedDataStyle =   STANDARD_DATA_STYLE ;
      }
      else if (containerType.equals("SUBHEADER") || containerType.equals("SUBHEADER_A") || containerType.equals("SUBHEADER_B") ||
               containerType.equals("SUBHEADER_C") || containerType.equals("SUBHEADER_D")
              )
      {
        unSelectedLabelStyle =SUBHEAD_DATALABEL_STYLE;
        unSelectedDataStyle = SUBHEAD_DATA_STYLE ;
      }

      // Within this branch the data classes take the suffix, and title, background and right edge
      // take it unless this is an action section; the icon and span classes are left without it.
      STANDARD_DATALABEL_STYLE                     = STANDARD_DATALABEL_STYLE + strSaveText;
      STANDARD_DATA_STYLE                          = STANDARD_DATA_STYLE + strSaveText;
      if (!(bNewActionSection))
      {
        STANDARD_TITLE_STYLE                       = STANDARD_TITLE_STYLE + strSaveText;
        STANDARD_BACKGROUND_STYLE                  = STANDARD_BACKGROUND_STYLE + strSaveText;
        STANDARD_RIGHTEDGE_STYLE                   = STANDARD_RIGHTEDGE_STYLE + strSaveText;
      }

      SUBHEAD_TITLE_STYLE                          = SUBHEAD_TITLE_STYLE + strSaveText;
      SUBHEAD_DATALABEL_STYLE                      = SUBHEAD_DATALABEL_STYLE + strSaveText;
      SUBHEAD_DATA_STYLE                           = SUBHEAD_DATA_STYLE + strSaveText;
      SUBHEAD_BACKGROUND_STYLE                     = SUBHEAD_BACKGROUND_STYLE + strSaveText;
      SUBHEAD_RIGHTEDGE_STYLE                      = SUBHEAD_RIGHTEDGE_STYLE + strSaveText;
      // Declared in JSP mode so the class-splitting code further down can assign it as many times
      // as it needs.
      if (aUseJSPSyntax)
      {
        assembler.emit("String strSaveTextValue=\"\";");
      }

    }

    // Used as the name attribute of the expand/collapse cell and passed to the icon calls.
    String STANDARD_ICON_ELEMENT_NAME              = "titleBarIcon";
    String SUBHEAD_ICON_ELEMENT_NAME               = "groupTitleBarIcon";

    String titleStyle                              = "";
    String dataLabelStyle                          = "";
    String dataStyle                               = "";
    String expandedStyle                           = "";
    String collapsedStyle                          = "";
    String noExpandStyle                           = "";
    String backgroundStyle                         = "";
    String rightEdgeStyle                          = "";
    String iconElementName                         = "";
    String expandSpanStyle                         = "";
    String collapsedSpanStyle                      = "";
    String noExpandSpanStyle                       = "";

    // Accordions pick the subheader set for SUBHEADER or Sub containers and the standard set
    // otherwise; other headers pick by container type, while upgraded headers and unlisted
    // containers keep empty classes.
    if (bAccordionHeader)
    {
      if ("SUBHEADER".equals(containerType) || "Sub".equals(containerType))
      {
        titleStyle                                 = SUBHEAD_TITLE_STYLE;
        dataLabelStyle                             = SUBHEAD_DATALABEL_STYLE;
        dataStyle                                  = SUBHEAD_DATA_STYLE;
        expandedStyle                              = SUBHEAD_EXPANDED_STYLE;
        collapsedStyle                             = SUBHEAD_COLLAPSED_STYLE;
        noExpandStyle                              = SUBHEAD_NOEXPAND_STYLE;
        backgroundStyle                            = SUBHEAD_BACKGROUND_STYLE;
        rightEdgeStyle                             = SUBHEAD_RIGHTEDGE_STYLE;
        iconElementName                            = SUBHEAD_ICON_ELEMENT_NAME;
        expandSpanStyle                            = SUBHEAD_EXPANDED_SPAN_STYLE;
        collapsedSpanStyle                         = SUBHEAD_COLLAPSED_SPAN_STYLE;
        noExpandSpanStyle                          = SUBHEAD_NOEXPAND_SPAN_STYLE;
      }
      else
      {
        titleStyle                                 = STANDARD_TITLE_STYLE;
        dataLabelStyle                             = STANDARD_DATALABEL_STYLE;
        dataStyle                                  = STANDARD_DATA_STYLE;
        expandedStyle                              = STANDARD_EXPANDED_STYLE;
        collapsedStyle                             = STANDARD_COLLAPSED_STYLE;
        noExpandStyle                              = STANDARD_NOEXPAND_STYLE;
        expandSpanStyle                            = STANDARD_EXPANDED_SPAN_STYLE;
        collapsedSpanStyle                         = STANDARD_COLLAPSED_SPAN_STYLE;
        noExpandSpanStyle                          = STANDARD_NOEXPAND_SPAN_STYLE;
        backgroundStyle                            = STANDARD_BACKGROUND_STYLE;
        rightEdgeStyle                             = STANDARD_RIGHTEDGE_STYLE;
        iconElementName                            = STANDARD_ICON_ELEMENT_NAME;
      }
    }
    else
    {
      if (upgradeHeader)
      {
        // upgraded headers take no table styles
      }
      else if (containerType.equals("STANDARD"))
      {
        titleStyle                                 = STANDARD_TITLE_STYLE;
        dataLabelStyle                             = STANDARD_DATALABEL_STYLE;
        dataStyle                                  = STANDARD_DATA_STYLE;
        expandedStyle                              = STANDARD_EXPANDED_STYLE;
        collapsedStyle                             = STANDARD_COLLAPSED_STYLE;
        noExpandStyle                              = STANDARD_NOEXPAND_STYLE;
        expandSpanStyle                            = STANDARD_EXPANDED_SPAN_STYLE;
        collapsedSpanStyle                         = STANDARD_COLLAPSED_SPAN_STYLE;
        noExpandSpanStyle                          = STANDARD_NOEXPAND_SPAN_STYLE;
        backgroundStyle                            = STANDARD_BACKGROUND_STYLE;
        rightEdgeStyle                             = STANDARD_RIGHTEDGE_STYLE;
        iconElementName                            = STANDARD_ICON_ELEMENT_NAME;
      }
      else if (containerType.equals("SUBHEADER") || containerType.equals("SUBHEADER_A")  || containerType.equals("SUBHEADER_B") || containerType.equals("SUBHEADER_C") || containerType.equals("SUBHEADER_D"))
      {
        titleStyle                                 = SUBHEAD_TITLE_STYLE;
        dataLabelStyle                             = SUBHEAD_DATALABEL_STYLE;
        dataStyle                                  = SUBHEAD_DATA_STYLE;
        expandedStyle                              = SUBHEAD_EXPANDED_STYLE;
        collapsedStyle                             = SUBHEAD_COLLAPSED_STYLE;
        noExpandStyle                              = SUBHEAD_NOEXPAND_STYLE;
        backgroundStyle                            = SUBHEAD_BACKGROUND_STYLE;
        rightEdgeStyle                             = SUBHEAD_RIGHTEDGE_STYLE;
        iconElementName                            = SUBHEAD_ICON_ELEMENT_NAME;
        expandSpanStyle                            = SUBHEAD_EXPANDED_SPAN_STYLE;
        collapsedSpanStyle                         = SUBHEAD_COLLAPSED_SPAN_STYLE;
        noExpandSpanStyle                          = SUBHEAD_NOEXPAND_SPAN_STYLE;

      }
    }
    // tabbed headers outside a harness get no header styles
    if (!bIsInHarness && bTabbedHeader && !bAccordionHeader)
    {
      // Data label class, data class and icon element name are kept here because header cells
      // still use them.
      titleStyle                                   = "";
      expandedStyle                                = "";
      collapsedStyle                               = "";
      noExpandStyle                                = "";
      backgroundStyle                              = "";
      rightEdgeStyle                               = "";
      expandSpanStyle                              = "";
      collapsedSpanStyle                           = "";
      noExpandSpanStyle                            = "";
    }

    // Only the first cell of the first row is read here; it drives the post attribute and the
    // decision whether a table is drawn.
    ClipboardProperty cp_headerTable               = pg_thisSection.getProperty("pyHeaderTable");
    String strUnit                                 = cp_headerTable.getPageValue().getString("pyUnit");

    ClipboardProperty cp_rows                      = cp_headerTable.getProperty("pyRows");
    ClipboardProperty cp_firstRow                  = cp_rows.getPropertyValue(1);
    ClipboardPage pg_firstRow                      = cp_firstRow.getPageValue();
    ClipboardProperty cp_cells                     = pg_firstRow.getProperty("pyCells");

    ClipboardPage pg_thisCell                      = (ClipboardPage)cp_cells.getPageValue(1);
    String hi_value                                = pg_thisCell.getString("pyValue").trim();
    clientEventType                                = pg_thisCell.getString("pyClientAction");

    String postValueAttrib = "" ;
    // A first cell with client action POSTCELL adds data-post to the opening element of the header
    // cells emitted in JSP mode, and the value is recorded per cell.
    if ((clientEventType != null) && clientEventType.equals("POSTCELL"))
    {
      postValueAttrib      =  " data-post ";
    }

    boolean bDrawTable                             = true;

    // Set when title field-value collection starts in JSP mode, so the matching stop call is
    // emitted when the upgraded header-content div closes.
    boolean bCallStopFVInspect                     = false;

    String sectionImage                            = "";
    String sectionText                             = "";
    String imageTitleType                          = pg_thisSection.getProperty("pyHeaderIconSource").getStringValue();

    // An empty icon source falls back to standard. The two text sources are checked by the
    // field-value validator against .pyCaption, and each source records its own metadata key.
    if ("".equals(imageTitleType))
    {
      imageTitleType                               = "standard";
    }

    if ("standard".equals(imageTitleType))
    {
      sectionImage                                 = pg_thisSection.getProperty("pyImage").getStringValue();
      layoutMetaProps.put("pyImage", sectionImage );
    }
    else if ("property".equals(imageTitleType))
    {
      sectionImage                                 = pg_thisSection.getProperty("pyIconProperty").getStringValue();
      layoutMetaProps.put("pyIconProperty", sectionImage );
    }
    else if ("text".equals(imageTitleType))
    {
      sectionText                                  = pg_thisSection.getProperty("pyIncludedText").getStringValue();
      layoutMetaProps.put("pyIncludedText", sectionText );
      site$6(".pyCaption", sectionText, pg_thisSection, tools);
    }
    else if ("textproperty".equals(imageTitleType))
    {
      sectionText                                  = pg_thisSection.getProperty("pyIncludedTextProperty").getStringValue();
      layoutMetaProps.put("pyIncludedTextProperty", sectionText );
      site$7(".pyCaption", sectionText, pg_thisSection, tools);
    }

    // No table is drawn when there is no image, the first cell's value is blank and it is the only
    // cell; one empty label cell and no image gives false.
    if (sectionImage.equals("") && hi_value.equals("") && cp_cells.size() == 1)
    {
      bDrawTable                                   = false;
    }

    // Do not show the title for tabbed headers inside a harness
    if ((bIsInHarness && (!bTabbedHeader || ( bTabbedHeader && bAccordionHeader ))) || (!bIsInHarness))
    {

      // The enclosing condition reduces to: outside a harness, or not tabbed, or an accordion. A
      // tabbed, non-accordion header inside a harness skips the whole title block and goes
      // straight to the cells.
      String sectionTitle                          = pg_thisSection.getProperty("pyTitle").getStringValue();
      String sectionTitleType                      = pg_thisSection.getProperty("pyTitleType").getStringValue();
      String l_sectionTitle                        = sectionTitle;
      // These three checks classify the raw title; isNotJSP decides below whether the title is
      // streamed as a runtime variable or expanded as a JSP fragment.
      boolean bIsLiteral                           = site$8(l_sectionTitle);
      boolean bParam                               = site$9(l_sectionTitle);
      boolean isNotJSP                             = site$10(l_sectionTitle);
      boolean hasAmpersand                         = (l_sectionTitle.indexOf("&") > -1);
      boolean isSpace                              = (l_sectionTitle.equals("&nbsp;") || l_sectionTitle.equals(""));
      // bGetAKeyGen and bGetAKeyRun exclude each other: both need a literal, non-JSP title
      // containing & that is neither blank nor &nbsp;, and they split on whether the title is a
      // parameter or localized. Gen resolves the label now, Run leaves it to runtime.
      boolean bGetAKeyGen                          = bIsLiteral && isNotJSP && !bParam && !bLocalize && hasAmpersand && !isSpace;
      boolean bGetAKeyRun                          = bIsLiteral && isNotJSP && (bParam || bLocalize) && hasAmpersand && !isSpace;
      String valueString                           = "";
      if (bGetAKeyGen)
      {
        // pzULabel is read right after site$11 runs on the title, so keep them together; newlines
        // are dropped because a raw newline cannot stand inside the emitted Java string literal.
        site$11(l_sectionTitle);
        valueString                                = tools.getParamValue("pzULabel");
        if (aUseJSPSyntax)
        {
          assembler.emitln("String valueString=\"" + valueString.replaceAll("\n", "") + "\";");
        }
      }
      else if (bGetAKeyRun)
      {
        if (aUseJSPSyntax)
        {
          // In JSP mode the runtime variable carries the label and valueString stays empty here,
          // which matters for the title override after this block.
          assembler.emitln("String valueString=tools.getParamValue(\"pzULabel\");");
        }
        else
        {
          valueString                              = "<%=tools.getParamValue(\"pzULabel\")%>";
        }
      }
      // pyTitle is stored raw here and overwritten with the processed headerTitle when JSP title
      // code is emitted.
      layoutMetaProps.put("pyTitle", sectionTitle);
      layoutMetaProps.put("pyTitleType", sectionTitleType+"");

      if (aUseJSPSyntax)
      {

        // Both runtime variables are declared even when no title code follows, because later
        // emitted lines such as aria-label and the header-content div reference them.
        assembler.emitln("String l_sectionTitle=\"\";");
        assembler.emitln("String l_sectionTitleFVMeta = \"\";");

        // Title code is emitted for non-empty titles without JSP; a JSP title leaves
        // l_sectionTitle empty here and is expanded as a fragment where it is streamed or
        // captured.
        if(!(sectionTitle.equals("")) && isNotJSP)
        {
          bCallStopFVInspect = true;
          assembler.emitln("l_sectionTitleFVMeta = pega.getUIEngine().getFVInspectorUtils().startCollectingFieldValueData();") ;
          String headerTitle = "";
          if("Property".equals(sectionTitleType))
          {
            // refPropName is set only for the property-class lookup and cleared right after it,
            // and cleared again after the existence check.
            tools.putParamValue("refPropName", sectionTitle);

            String propClass                  = site$12(pg_thisSection.getParentProperty());
            tools.putParamValue("refPropName", "");

            // The keys name the property rule: the class found above and the part after the last
            // dot, so .Customer.Name gives Name, and a name with no dot is used whole because
            // lastIndexOf returns -1 and adding 1 gives 0.
            HashStringMap instanceKeys = new HashStringMap();
            instanceKeys.putString("pxObjClass", "Rule-Obj-Property");
            instanceKeys.putString("pyClassName", propClass);
            instanceKeys.putString("pyPropertyName", sectionTitle.substring(sectionTitle.lastIndexOf(".") + 1));

            ClipboardPage ruleExists = site$13(instanceKeys, null, null, null);

            // A missing property rule does not stop generation; a validation message with the
            // title after a tab character is attached to pyTitle.
            if (ruleExists == null)
            {
              pg_thisSection.getProperty("pyTitle").addMessage("Validate-RecordDoesNotExistForUse\t"+sectionTitle);
            }
            tools.putParamValue("refPropName", "");

            // Localized property titles are escaped for a Java string literal; with field-value
            // parameters and a literal title, labelName is declared and filled by the field-value
            // helper, otherwise a single assignment reads and localizes the property at runtime.
            if (bLocalize)
            {
              headerTitle = StringUtils.escapeIntoJavaString(sectionTitle);
              ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
              if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 && site$14(headerTitle))
              {
                assembler.emitln("String labelName = \"" + headerTitle + "\";");
                site$15(pg_thisSection, null, "pyCaption", "pyTitleOld", pyGenJava);
                assembler.emitln("l_sectionTitle = labelName;");
              }else{
                assembler.emitln("l_sectionTitle=StringUtils.crossScriptingFilter(tools.getLocalizedTextForParameterizedString(\"pyCaption\",tools.getProperty(\"" +headerTitle +"\").getStringValue()));");
              }
            }
            else
            {
              // The non-localized property path uses the raw title as the property reference and
              // filters the runtime value through crossScriptingFilter.
              headerTitle = sectionTitle;
              ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
              if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 && site$16(headerTitle))
              {
                assembler.emitln("String labelName = \"" + headerTitle + "\";");
                site$17(pg_thisSection, null, "pyCaption", "pyTitleOld", pyGenJava);
                assembler.emitln("l_sectionTitle = labelName;");
              }else{
                assembler.emitln("l_sectionTitle = StringUtils.crossScriptingFilter(tools.getProperty(\""+headerTitle +"\").getStringValue());");
              }
            }
          }
          else if("Field Value".equals(sectionTitleType) )
          {
            // Field Value titles: in design mode a literal title is validated against .pyCaption
            // first; the localized path resolves the field value at runtime, the plain path
            // assigns the title as a string literal.
            if(bLocalize)
            {
              if (bDesignMode && (sectionTitle.length() > 0) && site$18(sectionTitle))
              {
                site$19(".pyCaption", sectionTitle, pg_thisSection, tools);
              }

              headerTitle = StringUtils.escapeIntoJavaString(sectionTitle);
              ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
              if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 && site$20(headerTitle))
              {
                assembler.emitln("String labelName = \"" + headerTitle + "\";");
                site$21(pg_thisSection, null, "pyCaption", "pyTitleOld", pyGenJava);
                assembler.emitln("l_sectionTitle = labelName;");
              }else{
                assembler.emitln("l_sectionTitle=StringUtils.escapeIntoJavaString(tools.getLocalizedTextForParameterizedString(\"pyCaption\",\""+ headerTitle +"\"));");
              }
            }
            else
            {
              headerTitle = sectionTitle;
              ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
              if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 && site$22(headerTitle))
              {
                assembler.emitln("String labelName = \"" + headerTitle + "\";");
                site$23(pg_thisSection, null, "pyCaption", "pyTitleOld", pyGenJava);
                assembler.emitln("l_sectionTitle = labelName;");
              }else{
                assembler.emitln("l_sectionTitle=\""+headerTitle+"\";");
              }
            }
          }
          else
          {
            // Other title types: localized titles are resolved at runtime against pyCaption, plain
            // ones become string literals.
            if(bLocalize)
            {
              if (bDesignMode && (sectionTitle.length() > 0) && bIsLiteral)
              {
                site$24(".pyCaption", sectionTitle, pg_thisSection, tools);
              }
              headerTitle = StringUtils.escapeIntoJavaString(sectionTitle);
              ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
              if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 && site$25(headerTitle))
              {
                assembler.emitln("String labelName = \"" + headerTitle + "\";");
                site$26(pg_thisSection, null, "pyCaption", "pyTitleOld", pyGenJava);
                assembler.emitln("l_sectionTitle = labelName;");
              }else{
                assembler.emitln("l_sectionTitle=tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"" + headerTitle +"\");");
              }
            }else
            {
              // Newlines are removed before escaping on this path, so a multi-line literal title
              // is emitted as one line.
              headerTitle =  StringUtils.escapeIntoJavaString(sectionTitle.replaceAll("\n", ""));
              ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
              if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 && site$27(headerTitle))
              {
                assembler.emitln("String labelName = \"" + headerTitle + "\";");
                site$28(pg_thisSection, null, "pyCaption", "pyTitleOld", pyGenJava);
                assembler.emitln("l_sectionTitle = labelName;");
              }else{
                assembler.emitln("l_sectionTitle=\""+  headerTitle +"\";");
              }
            }
          }
          // The metadata title becomes the escaped, emitted form, replacing the raw value stored
          // above.
          layoutMetaProps.put("pyTitle", headerTitle);
        }

      }

      // JSR compliance pads the title: a space added at runtime in JSP mode, or &nbsp; added to
      // the template title.
      if (bJSRCompliance)
      {
        if (aUseJSPSyntax)
        {
          assembler.emitln("l_sectionTitle+= \" \";");
        }
        else
        {
          l_sectionTitle                           = l_sectionTitle + "&nbsp;";
        }
      }
      // The title becomes the access-key label for accordions and tabbed headers outside a harness
      // when a non-empty label exists now. In JSP mode that holds only on the Gen path with a
      // non-empty pzULabel, since the Run path leaves valueString empty; in template mode the Run
      // path qualifies too, because valueString then holds the runtime expression.
      if (((bAccordionHeader || (!bIsInHarness && bTabbedHeader)) && ((bGetAKeyGen && ((valueString != null) && !valueString.equals(""))) || (bGetAKeyRun && ((valueString != null) && !valueString.equals(""))))))
      {
        if (aUseJSPSyntax)
        {
          assembler.emitln("l_sectionTitle=valueString;");
        }
        else
        {
          l_sectionTitle                           = valueString;
        }
      }

      String sectionImageTitle                     = pg_thisSection.getProperty("pyImageTitle").getStringValue();

      String sectionToolTip =  pg_thisSection.getProperty("pyTabTooltip").getStringValue();
      // A non-empty tooltip is validated as a field value against .pyActionPrompt.
      if ((sectionToolTip != null) && !(sectionToolTip.equals("")))
      {
        site$29(".pyActionPrompt", sectionToolTip, pg_thisSection, tools);
      }
      // a tabbed header without a table only streams its title
      if (!(bDrawTable) && bTabbedHeader && !bAccordionHeader)
      {
        // This path closes the header body method itself and returns, so the closing steps at the
        // end of the method are not reached; in template mode the same span pair is appended to
        // aDocument.
        if (aUseJSPSyntax)
        {
          assembler.emitASconst("<span class=\"textMiddle\"><span data-stl= \"1\" class=\"textIn\" inAnchor>");
          if (isNotJSP){
            assembler.emitAS("l_sectionTitle");
          }
          else{
            assembler.generateJSPFragment(l_sectionTitle);
          }
          assembler.emitASconst("</span></span>");
          assembler.emitln("}");

          methodName = headerBodyMethod.close();

          aDocument.append("<%"+methodName+"();%>");
        }
        else
        {
          aDocument.append("<span class=\"textMiddle\"><span data-stl= \"1\" class=\"textIn\" inAnchor>");
          aDocument.append(l_sectionTitle);
          aDocument.append("</span></span>");
        }
        return;
      }
      // The image title becomes a runtime variable that is then localized against pyCaption; in
      // design mode a literal title without JSP is validated first. Image title and tooltip are
      // recorded in escaped form.
      if (aUseJSPSyntax)
      {
        assembler.emitln("String sectionImageTitle=\""+ StringUtils.escapeIntoJavaString(sectionImageTitle) +"\";") ;
        if(bLocalize && site$30(sectionImageTitle))
        {
          if (bDesignMode && (sectionImageTitle.length() > 0) && site$31(sectionImageTitle))
          {
            site$32(".pyCaption", sectionImageTitle, pg_thisSection, tools);
          }
        }
        assembler.emitln("sectionImageTitle=tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"" + StringUtils.escapeIntoJavaString(sectionImageTitle) +"\");");
        layoutMetaProps.put("pyImageTitle", StringUtils.escapeIntoJavaString(sectionImageTitle));
        layoutMetaProps.put("pyToolTip", StringUtils.escapeIntoJavaString(sectionToolTip));
      }

      String sectionIsLoadDeferred                 = pg_thisSection.getProperty("pyLoadDeferred").getStringValue();

      // The section's position in its parent list becomes the section_index attribute and metadata
      // value.
      ClipboardProperty cp_thisSection             = pg_thisSection.getParentProperty();
      int section_index                            =  cp_thisSection.indexOf();

      layoutMetaProps.put("pySectionIndex", section_index+ "");
      if (aUseJSPSyntax)
      {
        assembler.emitln("\n\n\t/***-- Grid HeaderElements: Begin --**/");
      }
      else
      {
        aDocument.append("\n\n\t\t\t\t\t\t{comment}Grid HeaderElements: Begin {/comment}");
      }
      // A view privilege wraps everything up to the end comment: in JSP mode an opened if block,
      // in template mode a WHEN directive; addedPrivilegeToView makes the closing step emit the
      // matching brace or /WHEN.
      String privilegeToView                       = (cp_sectionBody.getPageValue(1)).getString("pyPrivilegeView").trim();
      if (!(privilegeToView.equals("")))
      {
        if (aUseJSPSyntax)
        {
          assembler.emitln("if(pega_rules_default.ValidatePrivileges(tools, \"" + StringUtils.escapeIntoJavaString(privilegeToView) + "\",\"\", tools.getPrimaryPage())){");
          layoutMetaProps.put("pyPrivilegeView", StringUtils.escapeIntoJavaString(privilegeToView) );
        }
        else
        {
          String privilegeToViewCondition          = "{% pega_rules_default.HavePrivilege(this,\"" + privilegeToView + "\", \"\", getPrimaryPage()) %}";
          aDocument.append("\n\t\t\t\t\t\t{WHEN " + privilegeToViewCondition + " }");
        }
        addedPrivilegeToView                       = true;
      }

      // Tabbed, non-accordion headers size to their content; other headers span the full width.
      String width                                 = "auto";
      if((!bTabbedHeader) || (bTabbedHeader && bAccordionHeader))
      {
          width                                    = "100%";
      }
      // Legacy table header in JSP mode: the expand/collapse label is a runtime variable,
      // localized when bLocalize is set. The class attribute is left open so the code below can
      // add pointer before closing the quote.
      if (!(upgradeHeader) && aUseJSPSyntax)
      {
        String titleBarBorderClass                 = "";
        assembler.emitln("String expandCollapseText=\"\";");
        if (sectionIsExpanded.equals("true"))
        {
          titleBarBorderClass                      = "titleBarBorderExpanded";
          if (bLocalize)
          {
            assembler.emitln("expandCollapseText=tools.getLocalizedTextForString(\"pyWorkPage.pyActionPrompt\",\"Click to collapse\");");
          }
          else
          {
            assembler.emitln("expandCollapseText = \"Click to collapse\";");
          }
        }
        else
        {
          titleBarBorderClass                      = "titleBarBorderCollapsed";

          if (bLocalize)
          {
            assembler.emitln("expandCollapseText=tools.getLocalizedTextForString(\"pyWorkPage.pyActionPrompt\",\"Click to expand\");");
          } else
          {
            assembler.emitln("expandCollapseText = \"Click to expand\";");
          }
        }

        // The class takes the border class for non-tabbed headers and is empty for tabbed ones.
        assembler.emitASconst("\t\t\t<table cellspacing='0' cellpadding='0' width='" + width + "' id='RULE_KEY' node_type='HEADER'  class='"+( !bTabbedHeader ? titleBarBorderClass:"") );
        // The first part reduces to tabbed and not accordion; with a non-expandable section it
        // marks a header that does not toggle, which gets no click handler, and STANDARD titles
        // get cursordefault.
        if ( (bTabbedHeader && ( (!bTabbedHeader) || (!bAccordionHeader) )) || !sectionIsExpandable.equals("true") )
        {
          assembler.emitASconst("' ");
          if (!bTabbedHeader)
          {
            assembler.emitASconst(" tabIndex='0'");
          }
          assembler.emitASconst(" aria-label='");
          // In JSP mode l_sectionTitle is still the raw title here, so this repeats the isNotJSP
          // check.
          if (site$33(l_sectionTitle))
          {
            assembler.emitAS("l_sectionTitle");
          }
          else
          {
            assembler.generateJSPFragment(l_sectionTitle);
          }
          assembler.emitASconst("'");
          if (containerType.equals("STANDARD"))
          {
            titleStyle                             = "cursordefault " + titleStyle;
          }
        }
        else
        {
          // Toggling headers get pointer on background and right edge plus click and key handlers.
          // A deferred section that starts collapsed or has an expanded-when passes harness or
          // section to expandHeader; other sections call setUserStart first.
          backgroundStyle                          = "pointer " + backgroundStyle;
          rightEdgeStyle                           = "pointer " + rightEdgeStyle;

          if (sectionIsLoadDeferred.equals("true") && (!sectionIsExpanded.equals("true") || !strExpandedWhen.equals("")))
          {
            assembler.emitASconst(" pointer' onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section") +"');\" ");
            // headerState is computed at runtime from the layout and placed before the title in
            // aria-label.
            assembler.emitln("String headerState = pzSection.getLayout().getLayoutState("+ bLocalize +");");
            assembler.emitASconst( " aria-label='").emitAS("headerState").emitASconst( " ").emitAS("l_sectionTitle").emitASconst( "'").emitASconst( "onkeydown=\"expandHeader(this,event,'"+ (bIsInHarness  ? "harness":"section") +"',true);\" ");
          }
          else
          {
            assembler.emitASconst(" pointer' onclick=\"setUserStart(id);expandHeader(this,event);\" ");
            assembler.emitln("String headerState = pzSection.getLayout().getLayoutState("+ bLocalize +");");
            assembler.emitASconst( " aria-label='").emitAS("headerState").emitASconst( " ").emitAS("l_sectionTitle").emitASconst( "'").
                emitASconst( "onkeydown='expandHeader(this,event,null,true);' ");
          }
          assembler.emitASconst(" tabIndex='0'");
        }
        // Closes the table tag and opens the header row; row and table are closed near the end by
        // </tr></table>.
        assembler.emitASconst("section_index='"+section_index+"'>");
        assembler.emitASconst("\t\t\t\t<tr>");
      }
      else if(!(upgradeHeader))
      {
        // construct the table
        StringBuffer tableStart = new StringBuffer(1000);

        {

          // Template-mode table header: same decisions as the JSP branch, but the expand/collapse
          // label is localized now and the tag is built in a buffer before it is appended.
          String titleBarBorderClass               = "";
          String expandCollapseText                = "";

          if (sectionIsExpanded.equals("true"))
          {
            titleBarBorderClass                    = "titleBarBorderExpanded";
            expandCollapseText                     = tools.getLocalizedTextForString("pyWorkPage.pyActionPrompt", "Click to collapse ");

          }
          else
          {
            titleBarBorderClass                    = "titleBarBorderCollapsed";
            expandCollapseText                     = tools.getLocalizedTextForString("pyWorkPage.pyActionPrompt", "Click to expand ");
          }

          tableStart.append("\t\t\t<table cellspacing='0' cellpadding='0' width='" + width + "' id='RULE_KEY' node_type='HEADER'  class='"+( !bTabbedHeader ? titleBarBorderClass:"") );

          if ( (bTabbedHeader && ( (!bTabbedHeader) || (!bAccordionHeader) )) || !sectionIsExpandable.equals("true") )
          {
            tableStart.append("' ");
            if (!bTabbedHeader)
            {
              tableStart.append(" tabIndex='0'");
            }
            tableStart.append(" aria-label='" + l_sectionTitle + "' ");
            if (containerType.equals("STANDARD"))
            {
              titleStyle                           = "cursordefault " + titleStyle;
            }
          }
          else
          {
            backgroundStyle                        = "pointer " + backgroundStyle;
            rightEdgeStyle                         = "pointer " + rightEdgeStyle;

            if (sectionIsLoadDeferred.equals("true") && (!sectionIsExpanded.equals("true") || !strExpandedWhen.equals("")))
            {
              tableStart.append(" pointer' onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section") +"');\" ");
              tableStart.append(" aria-label='").append(expandCollapseText).append(l_sectionTitle).append("' onkeydown=\"expandHeader(this,event,'"+ (bIsInHarness  ? "harness":"section") +"',true);\" ");

            }
            else
            {
              tableStart.append(" pointer' onclick=\"setUserStart(id);expandHeader(this,event);\" ");
              tableStart.append(" aria-label='").append(expandCollapseText).append(l_sectionTitle).append("' onkeydown='expandHeader(this,event,null,true);' ");

            }
            tableStart.append(" tabIndex='0'");
          }

        }

        tableStart.append("section_index='"+section_index+"'>");
        tableStart.append("\t\t\t\t<tr>");
        // Append the table
        aDocument.append(tableStart);

      }

      // Deferred when pyLoadDeferred is true and the section starts collapsed or has an
      // expanded-when; deferred, expanded and without a condition gives false, so that header
      // loads normally.
      boolean bSectionLoadDeferredWhen               = sectionIsLoadDeferred.equals("true") && (!sectionIsExpanded.equals("true") || !strExpandedWhen.equals("") );
      layoutMetaProps.put("pyIsAddIcon", bSectionLoadDeferredWhen + "");
      // Switch here for expand/collapse
      if((!bTabbedHeader) || (bTabbedHeader && bAccordionHeader ) )
      {
        // Expandable sections get the toggle icon; others get a spacer cell or plain header div in
        // the else branch below.
        if (sectionIsExpandable.equals("true"))
        {
          // A server-side display-when wraps the toggle only when pySectionBody does not hold
          // exactly three entries, the condition is set and it is not client-side; the matching
          // else branch after the toggle emits a collapsed placeholder.
          if ((cp_sectionBody.size() != 3) && !("".equals(strDisplayWhen)) && !(strDisplayWhenRunOnClient))
          {
            if(aUseJSPSyntax)
            {
              assembler.emitln("if(pzAuto.handleEvaluateWhen("+assembler.getStreamWhenExpressionCode(null, strDisplayWhen)+",\""+StringUtils.escapeIntoJavaString(strDisplayWhen)+"\", \"layout\", \"visible\" )) {");
              layoutMetaProps.put("pyDisplayWhen", strDisplayWhen);
              layoutMetaProps.put("pyIsClientWhen", strDisplayWhenRunOnClient +"");
            }
            else
            {
              aDocument.append("\n\t\t\t\t\t\t{WHEN " + strDisplayWhen + "}");
            }
          }

          if (aUseJSPSyntax)
          {
            // At runtime the expanded branch saves Expanded as EXPAND_COLLAPSE, which the class
            // suffix reads back.
            assembler.emitln("if(pzSection.getLayout().loadLayoutHeader()) {");
            assembler.emitln("tools.putSaveValue(\"EXPAND_COLLAPSE\" ,\"Expanded\");");
          }
          else
          {
            // Template mode tests EXPAND_ALL, EXPANDED plus the section ID, and RenderSingle
            // instead; for section ID 5 outside a harness the test is param.EXPANDED5 == 'true'.
            if (bIsInHarness)
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN (param.EXPAND_ALL=='true')||(param.EXPANDED" + sectionID + " == 'true' && param.RenderSingle=='')||param.RenderSingle=='EXPANDED" + sectionID + "'}");
            }
            else
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN param.EXPANDED" + sectionID + " == 'true'}");
            }
            aDocument.append("\n\t\t\t\t\t\t\t\t{SAVE EXPAND_COLLAPSE=\"Expanded\"}");
          }

          if (bJSRCompliance)
          {
            if (aUseJSPSyntax)
            {
              if (!isNotJSP)
              {
                // A JSP title cannot be streamed as a variable, so the emitted code diverts
                // output: it turns off direct streaming, saves the current stream, streams the
                // fragment, reads the stream back as the title, restores the saved text and turns
                // direct streaming back on. The fragment must land in the buffer that is read
                // back, so this order matters.
                assembler.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
                assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();").decreaseIndent().emitln("}");
                assembler.emitln("String currentStream = tools.getCurrentStream();");
                assembler.generateJSPFragment(l_sectionTitle);
                assembler.emitln("l_sectionTitle = tools.getCurrentStream();");
                assembler.emitln("tools.appendString(currentStream);");
                assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();").decreaseIndent().emitln("}");
              }
              // Upgraded headers call createECImgForDivHeader with the unique layout id and an
              // aria-level from the heading tag, h2 giving aria-level=2; legacy headers call
              // createECImgForTableHeader with the expanded classes. In this JSR variant the sixth
              // div argument and the first table argument differ from the default variant.
              if (upgradeHeader)
              {
                if (!isNotJSP)
                {
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Expanded\", \"\", " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",false,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }
                else
                {
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Expanded\", l_sectionTitle, " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",false,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }
              }
              else
              {
                assembler.emitln("pzLayout.createECImgForTableHeader(true,\"" + expandedStyle +"\",\"\",\"\""+",false,l_sectionTitle,"+ bLocalize +");");
              }
            } // close if (aUseJSPSyntax)
            else
            {
              // Template-mode expanded markup: an upgraded header opens the collapsible wrapper
              // and header divs, left open here and closed near the end; a legacy header gets a
              // minus cell.
              if (upgradeHeader)
              {
                aDocument.append("\n\t\t\t\t\t\t<div class='collapsible Expanded' id='EXPAND-PLUSMINUS' name=''>");
                aDocument.append("\n\t\t\t\t\t\t\t<div class='header header-bar clearfix' id='RULE_KEY' node_type='HEADER' ");

                if (bSectionLoadDeferredWhen)
                {
                  aDocument.append("onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section")  + "');\"");
                }
                else
                {
                  aDocument.append("onclick=\"setUserStart(id);expandHeader(this,event);\"");
                }

                aDocument.append(">\n\t\t\t\t\t\t\t\t<div class='header-left' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'></div>");
              }
              else
              {
                aDocument.append("\n\t\t\t<td nowrap='nowrap' class='" + expandedStyle + "' id='EXPAND-PLUSMINUS' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'> -&nbsp;</td>");
              }
            }
          }
          else
          {
            if (aUseJSPSyntax)
            {
              if (!isNotJSP)
              {
                // Same stream capture as in the JSR branch above.
                assembler.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
                assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();").decreaseIndent().emitln("}");
                assembler.emitln("String currentStream = tools.getCurrentStream();");
                assembler.generateJSPFragment(l_sectionTitle);
                assembler.emitln("l_sectionTitle = tools.getCurrentStream();");
                assembler.emitln("tools.appendString(currentStream);");
                assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();").decreaseIndent().emitln("}");
              }

              if (upgradeHeader)
              {
                if (!isNotJSP)
                {
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Expanded\", \"\", " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",true,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }else{
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Expanded\", l_sectionTitle, " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",true,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }
              }
              else
              {
                // The default legacy call passes the icon element name and span class, which the
                // JSR call leaves empty.
                assembler.emitln("pzLayout.createECImgForTableHeader(false,\"" + expandedStyle +"\",\""+iconElementName+"\",\"" + expandSpanStyle +"\",false,l_sectionTitle,"+ bLocalize +");");
              }
            }
            else
            {
              if (upgradeHeader)
              {
                aDocument.append("\n\t\t\t\t\t\t<div class='collapsible Expanded' id='EXPAND-PLUSMINUS'  name=''>");
                aDocument.append("\n\t\t\t\t\t\t\t<div class='header header-bar clearfix' id='RULE_KEY' node_type='HEADER' ");

                if (bSectionLoadDeferredWhen)
                {
                  aDocument.append("onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section") +"');\"");
                }
                else
                {
                  aDocument.append("onclick=\"setUserStart(id);expandHeader(this,event);\"");
                }

                aDocument.append(">\n\t\t\t\t\t\t\t\t<div class='header-left' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'><i class='icon icon-openclose'></i></div>");
              } else
              {
                aDocument.append("\n\t\t\t<td nowrap='nowrap' class='" + expandedStyle + "' id='EXPAND-PLUSMINUS' name='" + iconElementName + "' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'><span class='" + expandSpanStyle + "'>&nbsp;</span></td>");
              }
            }
          }

          // The collapsed branch follows: at runtime EXPAND_COLLAPSE is cleared, and template mode
          // uses ELSE with a SAVE of an empty value.
          if (aUseJSPSyntax)
          {
            assembler.emitln("} else {");
            assembler.emitln(" tools.putSaveValue(\"EXPAND_COLLAPSE\" ,\"\");");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t{ELSE}");
            aDocument.append("\n\t\t\t\t\t\t\t\t{SAVE EXPAND_COLLAPSE=\"\"}");

          }
          // Collapsed markup has three variants, tried in order: deferred loading, JSR compliance,
          // then the default.
          if (bSectionLoadDeferredWhen)
          {

            if (aUseJSPSyntax)
            {

              if (upgradeHeader)
              {
                // Offline templates get a collapsed icon with deferral off; other requests capture
                // a JSP title if needed and emit the deferred icon, whose name is recorded as
                // pyIconName. The two emitted directStream declarations sit in separate emitted
                // blocks, so the names do not clash.
                assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
                assembler.emitln("pzLayout.createECImgForDivHeader(false,\"Collapsed\", l_sectionTitle, " + bIsInHarness + "," + "false" + ",true,\"\",false," +bLocalize+",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                assembler.emitln("} else {");
                if (!isNotJSP)
                {
                  assembler.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
                  assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();").decreaseIndent().emitln("}");
                  assembler.emitln("String currentStream = tools.getCurrentStream();");
                  assembler.generateJSPFragment(l_sectionTitle);
                  assembler.emitln("l_sectionTitle = tools.getCurrentStream();");
                  assembler.emitln("tools.appendString(currentStream);");
                  assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();").decreaseIndent().emitln("}");
                }
                if (!isNotJSP)
                {
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Collapsed\", \"\", " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",true,\""+ iconElementName +"\",true,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }else{
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Collapsed\", l_sectionTitle, " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",true,\""+ iconElementName +"\",true,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }
                layoutMetaProps.put("pyIconName", iconElementName);
                assembler.emitln("}");
              }
              else
              {
                assembler.emitln("pzLayout.createECImgForTableHeader(false," +"\"" + collapsedStyle + "\",\""+iconElementName+"\",\"" +collapsedSpanStyle +"\",true,l_sectionTitle," + bLocalize + ");");
              }
            } // close if (aUseJSPSyntax)
            else
            {

              // Template-mode deferred markup adds data-defer='true' to the icon element.
              if (upgradeHeader)
              {
                aDocument.append("\n\t\t\t\t\t\t<div class='collapsible Collapsed' id='EXPAND-PLUSMINUS' name=''>");
                aDocument.append("\n\t\t\t\t\t\t\t<div class='header header-bar clearfix' id='RULE_KEY' node_type='HEADER' ");

                if (bSectionLoadDeferredWhen)
                {
                  aDocument.append("onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section") +"');\"");
                }
                else
                {
                  aDocument.append("onclick=\"setUserStart(id);expandHeader(this,event);\"");
                }

                aDocument.append(">\n\t\t\t\t\t\t\t\t<div class='header-left' name='" + iconElementName   +"' ");
                aDocument.append("data-defer='true' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'><i class='icon icon-openclose'></i></div>");
              }
              else
              {
                aDocument.append("\n\t\t\t<td nowrap='nowrap' class='" + collapsedStyle + "' id='EXPAND-PLUSMINUS' name='" + iconElementName   +"' ");
                aDocument.append("data-defer='true' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'><span class='" + collapsedSpanStyle + "'>&nbsp;</span></td>");
              }
            }
          }
          else if (bJSRCompliance)
          {
            if (aUseJSPSyntax)
            {
              if (!isNotJSP)
              {
                // Same stream capture again, for the collapsed JSR variant.
                assembler.emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
                assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();").decreaseIndent().emitln("}");
                assembler.emitln("String currentStream = tools.getCurrentStream();");
                assembler.generateJSPFragment(l_sectionTitle);
                assembler.emitln("l_sectionTitle = tools.getCurrentStream();");
                assembler.emitln("tools.appendString(currentStream);");
                assembler.emitln("if(directStream) {").increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();").decreaseIndent().emitln("}");
              }

              if (upgradeHeader)
              {
                if (!isNotJSP)
                {
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Collapsed\", \"\", " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",false,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }else{
                  assembler.emitln("pzLayout.createECImgForDivHeader(true,\"Collapsed\", l_sectionTitle, " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",false,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
                }
              }
              else
              {
                assembler.emitln("pzLayout.createECImgForTableHeader(true,\"" +collapsedStyle + "\",\"\",\"\"" + ",false,l_sectionTitle,"+ bLocalize +");");
              }
            } // close if (aUseJSPSyntax)
            else
            {
              if (upgradeHeader)
              {
                aDocument.append("\n\t\t\t\t\t\t<div class='collapsible Collapsed' id='EXPAND-PLUSMINUS' name=''>");
                aDocument.append("\n\t\t\t\t\t\t\t<div class='header header-bar clearfix' id='RULE_KEY' node_type='HEADER' ");

                if (bSectionLoadDeferredWhen)
                {
                  aDocument.append("onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section") +"');\"");
                }
                else
                {
                  aDocument.append("onclick=\"setUserStart(id);expandHeader(this,event);\"");
                }

                aDocument.append(">\n\t\t\t\t\t\t\t\t<div class='header-left' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'></div>");
              }
              else
              {
                aDocument.append("\n\t\t\t<td nowrap='nowrap' class='" + collapsedStyle + "' id='EXPAND-PLUSMINUS' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'> -&nbsp;</td>");
              }
            }
          }
          else
          {
            if (aUseJSPSyntax)
            {

              if (upgradeHeader)
              {
                // The default collapsed upgrade call passes the title variable directly, without a
                // stream capture.
                assembler.emitln("pzLayout.createECImgForDivHeader(false,\"Collapsed\", l_sectionTitle, " + bIsInHarness + "," + bSectionLoadDeferredWhen + ",true,\"\",false,"+ bLocalize +",\""+uniqueLayoutId+"\",\"aria-level="+sectionHeadingLevel.replace("h", "")+"\");");
              }
              else
              {
                assembler.emitln("pzLayout.createECImgForTableHeader(false," +"\"" + collapsedStyle + "\",\""+iconElementName+"\",\"" +collapsedSpanStyle +"\",false,l_sectionTitle, "+ bLocalize +");");
              }
            }
            else
            {
              if (upgradeHeader)
              {
                aDocument.append("\n\t\t\t\t\t\t<div class='collapsible Collapsed' id='EXPAND-PLUSMINUS' name=''>");
                aDocument.append("\n\t\t\t\t\t\t\t<div class='header header-bar clearfix' id='RULE_KEY' node_type='HEADER'>");
                aDocument.append("\n\t\t\t\t\t\t\t\t<div class='header-left' ");
                if (bSectionLoadDeferredWhen)
                {
                  aDocument.append("onclick=\"expandHeader(this,event,'"+ (bIsInHarness ?"harness":"section") +"');\"");
                }
                else
                {
                  aDocument.append("onclick=\"setUserStart(id);expandHeader(this,event);\"");
                }
                aDocument.append(" title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'><i class='icon icon-openclose'></i></div>");
              }else{
                aDocument.append("\n\t\t\t\t\t\t\t\t<td nowrap='nowrap' class='" + collapsedStyle + "' id='EXPAND-PLUSMINUS' name='" + iconElementName + "' title='");
                aDocument.append("{include HarnessString_ExpandCollapseLabel}");
                aDocument.append("'><span class='" + collapsedSpanStyle + "'>&nbsp;</span></td>");
              }
            }
          }
          if (aUseJSPSyntax)
          {
            assembler.emitln("}");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t{/WHEN}");

          }

          // Closes the display-when guard opened before the toggle; when the condition fails at
          // runtime a collapsed placeholder is streamed instead.
          if ((cp_sectionBody.size() != 3) && !("".equals(strDisplayWhen)) && !(strDisplayWhenRunOnClient))
          {
            if(aUseJSPSyntax)
            {
              assembler.emitln("}else{");
              if (upgradeHeader)
              {
                assembler.emitASconst("\n\t\t\t\t\t\t<div class='collapsible Collapsed' id='EXPAND-PLUSMINUS' name=''>");
                assembler.emitASconst("<div class='header header-bar test clearfix' tabIndex='0' role='heading' id='RULE_KEY' aria-level='"+sectionHeadingLevel.replace("h", "")+"' node_type='HEADER' aria-labelledby='");

                // The random number forms an id shared by aria-labelledby here and the heading
                // element's id below, for example headerlabel4821; upcomingSpanId holds it until
                // the title is written.
                upcomingSpanId = "headerlabel"+ThreadContainer.get().getSystemRandom().nextInt(10000);
                assembler.emitASconst(upcomingSpanId);
                assembler.emitASconst("' data-layout-id='");
                assembler.emitASconst(uniqueLayoutId);
                assembler.emitAS("rptDynamicIdx");
                assembler.emitASconst("'><div class='header-left' style='display:none;'>&nbsp</div>");
              }
              else
              {
                // Legacy headers get a plain non-expand cell as the placeholder.
                assembler.emitASconst("<td nowrap='nowrap' class='"+ noExpandStyle +"'><span>&nbsp;</span></td>");
              }
              assembler.emitln("}");
            }
            else
            {
              aDocument.append("\n\t\t\t\t\t\t{/WHEN}");
            }
          }

        }

        // keep the spacing when the expand/collapse icon is not shown
        else
        {

          if (upgradeHeader)
          {
            if (aUseJSPSyntax)
            {
              // A non-expandable upgraded header still has a header div with role heading,
              // labelled by the title's id in the same way.
              assembler.emitASconst("<div class='header header-bar test clearfix' role='heading' aria-level='"+sectionHeadingLevel.replace("h", "")+"' id='RULE_KEY' node_type='HEADER' aria-labelledby='");
              // id of the title element that labels the header
              upcomingSpanId = "headerlabel"+ThreadContainer.get().getSystemRandom().nextInt(10000);
              assembler.emitASconst(upcomingSpanId);
              assembler.emitASconst("' data-layout-id='");
              assembler.emitASconst(uniqueLayoutId);
              assembler.emitAS("rptDynamicIdx");
              assembler.emitASconst("'><div class='header-left'><i class='icon icon-openclose'></i></div>");
            } else
            {
              // The template variant has no aria-labelledby, because no id is assigned to the
              // title in that mode.
              aDocument.append("\n\t\t\t\t\t\t\t<div class='header header-bar clearfix' tabIndex='0' role='heading' aria-level='"+sectionHeadingLevel.replace("h", "")+"' id='RULE_KEY' node_type='HEADER'>");

              aDocument.append("\n\t\t\t\t\t\t<div class='header-left'><i class='icon icon-openclose'></i></div>");
            }

          }
          else
          {
            if (aUseJSPSyntax)
            {
              // A spacer cell keeps the columns of a non-expandable legacy header aligned with the
              // expandable ones.
              assembler.emitASconst("<td nowrap='nowrap' class='" + noExpandStyle + "'>"+"<span class='"+ noExpandSpanStyle +"'></span></td>");
            }
            else
            {
              aDocument.append("\n\t\t\t\t\t\t\t\t<td nowrap='nowrap' class='" + noExpandStyle + "'><span class='"+ noExpandSpanStyle +"'></span></td>");
            }
          }
        }

      }
      if((!bTabbedHeader) || (bTabbedHeader && bAccordionHeader ) )
      {
        //display the title text styles for tabbed headers
        if (upgradeHeader)
        {
          // Upgraded headers wrap the title in a header-content div carrying the title's
          // field-value meta; it is closed near the end.
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("<div class='header-content' ");
            assembler.emitAS("l_sectionTitleFVMeta");
            assembler.emitASconst(" >");
          } else
          {
            aDocument.append("\n\t\t\t\t\t\t\t<div class='header-content'>");
          }
        }
        else
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("<td nowrap='nowrap' class='");
            // A class holding <%= ... %> is split: the text between the markers is assigned to
            // strSaveTextValue, the literal part before <%= is streamed, then the variable. For
            // titleBarBackground followed by the save-value expression, the emitted statement
            // assigns tools.getSaveValue("EXPAND_COLLAPSE") and the streamed constant is
            // titleBarBackground.
            if (backgroundStyle.contains("<%="))
            {
              assembler.emit("strSaveTextValue="+backgroundStyle.substring((backgroundStyle.indexOf("<%=")+3),backgroundStyle.indexOf("%>"))+";");
              backgroundStyle = backgroundStyle.substring(0, (backgroundStyle.indexOf("<%=")));
              assembler.emitASconst(backgroundStyle);
              assembler.emitAS("strSaveTextValue");
            }
            else
            {
              assembler.emitASconst(backgroundStyle);
            }
            // The legacy title area nests two tables; both are closed after the cells by the
            // </tr></table></td> pairs near the end.
            assembler.emitASconst("'>\t<table cellpadding='0' cellspacing='0' width='100%'>");
            assembler.emitASconst("\n<tr>");
            assembler.emitASconst("<td nowrap='nowrap' class='tdLeftStyle'>");
            assembler.emitASconst("<table cellpadding='0' cellspacing='0'>");
            assembler.emitASconst("<tr>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t<td nowrap='nowrap' class='" + backgroundStyle + "'>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t<table cellpadding='0' cellspacing='0' width='100%'>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t<tr>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t<td nowrap='nowrap' class='tdLeftStyle'>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t<table cellpadding='0' cellspacing='0'>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t<tr>");
          }
        }
      }

      boolean bAddImage                        = false;

      // An image is drawn for legacy headers unless the container is SUBHEADER_FIELDSET, and for
      // upgraded headers unless the header type is OUTLINE; && binds tighter than || inside the
      // group. bAddImage later suppresses the empty title spacer on tabbed headers.
      if (!sectionImage.equals("") && (!upgradeHeader && !"SUBHEADER_FIELDSET".equals(containerType) || (upgradeHeader && !"OUTLINE".equals(headerType))))
      {
        if (upgradeHeader)
        {
          if (aUseJSPSyntax)
          {
            // Alt and title both stream the runtime image title declared earlier in JSP mode.
            assembler.emitASconst("<span class='header-element'><img src='" + sectionImage + "' ");
            assembler.emitASconst(" alt= '");
            assembler.emitAS("sectionImageTitle");
            assembler.emitASconst("' ");
            assembler.emitASconst(" title= '");
            assembler.emitAS("sectionImageTitle");
            assembler.emitASconst("' ");
            assembler.emitASconst(" /></span>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<span class='header-element'><img src='" + sectionImage + "' ");
            aDocument.append(" alt= '" + sectionImageTitle + "' ");
            aDocument.append(" title= '" + sectionImageTitle + "' ");
            aDocument.append(" /></span>");
          }
        }
        else
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("<td nowrap='nowrap'><img src='" + sectionImage + "' ");
            assembler.emitASconst(" alt= '");
            assembler.emitAS("sectionImageTitle");
            assembler.emitASconst("' ");
            assembler.emitASconst(" title= '");
            assembler.emitAS("sectionImageTitle");
            assembler.emitASconst("' ");
            assembler.emitASconst(" /></td>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t<td nowrap='nowrap'><img src='" + sectionImage + "' ");
            aDocument.append(" alt= '" + sectionImageTitle + "' ");
            aDocument.append(" title= '" + sectionImageTitle + "' ");
            aDocument.append(" /></td>");
          }
        }
        bAddImage                              = true;
      }
      // The title uses the same container and header-type test as the image.
      if (!sectionTitle.equals("") && (!upgradeHeader && !"SUBHEADER_FIELDSET".equals(containerType) || (upgradeHeader && !"OUTLINE".equals(headerType))))
      {

        if (upgradeHeader)
        {
          if (aUseJSPSyntax)
          {
            // The heading id matches the aria-labelledby id emitted with the header div; when no
            // placeholder set it, it stays empty and gives id=''.
            assembler.emitASconst("<"+ sectionHeadingLevel  +"  class='header-title' id='"+upcomingSpanId+"'>");
            layoutMetaProps.put("pyHeadingLevel", sectionHeadingLevel+"");
          }
          else
          {
            aDocument.append("\n\t\t\t <"+ sectionHeadingLevel  +"  class='header-title' id='"+upcomingSpanId+"'>");
          }
        }
        else
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("<td nowrap='nowrap'><span ");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<td nowrap='nowrap'><span ");
          }
          // An empty title class, as on tabbed headers outside a harness, leaves the span without
          // a class attribute.
          if (!"".equals(titleStyle))
          {
            if (aUseJSPSyntax)
            {
              assembler.emitASconst(" class='");
              if (titleStyle.contains("<%="))
              {
                assembler.emit("strSaveTextValue="+titleStyle.substring((titleStyle.indexOf("<%=")+3),titleStyle.indexOf("%>"))+";");
                titleStyle = titleStyle.substring(0, (titleStyle.indexOf("<%=")));
                assembler.emitASconst(titleStyle);
                assembler.emitAS("strSaveTextValue");
              }
              else
              {
                assembler.emitASconst(titleStyle);
              }
              assembler.emitASconst("'");
            }
            else
            {
              aDocument.append(" class='" + titleStyle + "' ");
            }
          }
          if (aUseJSPSyntax)
          {
            assembler.emitASconst(" >");
          }
          else
          {
            aDocument.append(" >");
          }
        }
        // Accordions and tabbed headers outside a harness wrap the title in a data-stl span, and
        // the flag is recorded in metadata.
        boolean bAcordOrSecTabbedHeader = (bAccordionHeader || (!bIsInHarness && bTabbedHeader));
        layoutMetaProps.put("pyIsAcordOrSecTabbedHeader", bAcordOrSecTabbedHeader+"");
        if (aUseJSPSyntax)
        {
          if (bAcordOrSecTabbedHeader)
          {
            assembler.emitASconst("<span data-stl= \"1\" inAnchor>");
          }
          if (isNotJSP)
          {
            assembler.emitAS("l_sectionTitle");
          }
          else{
            // convert the script string to a JSP fragment
            assembler.generateJSPFragment(l_sectionTitle);
          }
          if (bAcordOrSecTabbedHeader)
          {
            assembler.emitASconst("</span>");
          }
          if (upgradeHeader)
          {
            assembler.emitASconst("</"+ sectionHeadingLevel  +">");
          }
          else
          {
            assembler.emitASconst("</span>");
          }
          if (!upgradeHeader)
          {
            assembler.emitASconst("</td>");
          }
        }
        else
        {
          if (bAcordOrSecTabbedHeader)
          {
            aDocument.append("<span data-stl= \"1\" inAnchor>");
          }
          aDocument.append(l_sectionTitle);
          if (bAcordOrSecTabbedHeader)
          {
            aDocument.append("</span>");
          }
          if (upgradeHeader)
          {
            aDocument.append("</" + sectionHeadingLevel  +">");
          }
          else
          {
            aDocument.append("</span>");
          }
          if (!upgradeHeader)
          {
            aDocument.append("</td>");
          }
        }
      }
      // Need to include border around the title box even if no title is configured
      else if (sectionTitle.equals("") && (!upgradeHeader && !"SUBHEADER_FIELDSET".equals(containerType) || (upgradeHeader && !"OUTLINE".equals(headerType))) && (!bTabbedHeader || !bAddImage) && !upgradeHeader)
      {
        // The spacer cell is for legacy headers only and, on a tabbed header, only when no image
        // was drawn.
        if (aUseJSPSyntax)
        {
          assembler.emitASconst("<td>&nbsp;</td>");
        }
        else
        {
          aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<td>&nbsp;</td>");
        }
      }
    }
    // Do not print the cell table when there are no cell items
    boolean bcloseTable                        = false;

    if (cp_cells.size() > 0)
    {
      // The first cell is read again because the title block may have been skipped.
      pg_thisCell                              = (ClipboardPage)cp_cells.getPageValue(1);
      hi_value                                 = pg_thisCell.getString("pyValue").trim();
      if (hi_value==null)
      {
        hi_value                               = "";
      }

      // A nested cell table opens for a tabbed, non-accordion header in a harness that has more
      // than one cell or a non-blank first value; bcloseTable records this so the table is closed
      // after the loop. A selected tab gets coverTabMiddle, others coverTabMiddle_on.
      if ((cp_cells.size() > 1 || (!hi_value.equals("")) ) && bIsInHarness && bTabbedHeader && !bAccordionHeader)
      {
        StringBuffer tableEnd = new StringBuffer(100);

        tableEnd.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<td nowrap='nowrap'");
        if (!bAccordionHeader && bTabbedHeader && bIsInHarness)
        {
          if (bSelectedTab)
          {
            tableEnd.append(" class='coverTabMiddle'");
          }
          else
          {
            tableEnd.append(" class='coverTabMiddle_on'");
          }
        }
        tableEnd.append(">");
        tableEnd.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<table cellpadding='0' cellspacing='0'>");
        tableEnd.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t<tr>");

        bcloseTable                            = true;
        if (aUseJSPSyntax)
        {
          assembler.emitASconst(tableEnd.toString());
        }
        else
        {
          aDocument.append(tableEnd.toString());
        }
      }
    }

    ClipboardProperty cp_thisCell;

    //Loop through the cells to display information
    Iterator iter_cells                        = cp_cells.iterator();

    boolean useHeight                          = true;
    boolean useWidth                           = true;

    while(iter_cells.hasNext())
    {
      // Cell positions are 1-based; indexOf gives the suffix of the per-cell metadata keys, such
      // as pyStyle1 or pyWhenCondition2.
      cp_thisCell                              = (ClipboardProperty)iter_cells.next();
      pg_thisCell                              = (ClipboardPage)cp_thisCell.getPageValue();
      int hi_index                             = cp_thisCell.indexOf();
      String hi_type                           = pg_thisCell.getString("pyType");
      // A blank type is treated as LABEL, so the checks below for an empty type do not match
      // inside this loop.
      if(hi_type.equals(""))
      {
         hi_type                               = "LABEL";
      }
      hi_value                                 = pg_thisCell.getString("pyValue").trim();
      String hi_format                         = pg_thisCell.getString("pyFormat");
      String hi_ClientEvent                    = pg_thisCell.getString("pyClientEvent");
      boolean hi_wrap                          = pg_thisCell.getProperty("pyWrap").toBoolean();

      int colSpan                              = pg_thisCell.getProperty("pyColSpan").toInteger();
      // Human interface properties: Visibility
      ClipboardProperty cp_userData            = (ClipboardProperty)pg_thisCell.getProperty("pyUserData");
      ClipboardPage pg_userData                = (ClipboardPage)cp_userData.getPageValue();

      String hi_Visible                        = pg_userData.getString("pyVisible");
      boolean bIsClientWhen                    = pg_userData.getProperty("pyIsClientWhen").toBoolean();
      boolean addClientWhen                    = false;
      boolean bHi_InputFormat                  = pg_thisCell.getProperty("pyInputFormat").toBoolean();
      String hi_WhenCondition                  = "";
      String hi_Condition                      = pg_userData.getString("pyCondition");
      String colSpanString                     = "";
      // A column span above 1 gives the string ColSpan=n surrounded by spaces.
      if(colSpan > 1)
      {
          colSpanString                        = " ColSpan=" + colSpan + " ";
      }

      /* Cell Size */
      useHeight                                = pg_thisCell.getProperty("pyHeightUse").toBoolean();
      useWidth                                 = pg_thisCell.getProperty("pyWidthUse").toBoolean();

      // Width and height count only when their use flags are set, and a zero size is left out.
      int intWidth                             = useWidth ? pg_thisCell.getProperty("pyWidth").toInteger() : 0;
      int intHeight                            = useHeight ? pg_thisCell.getProperty("pyHeight").toInteger() : 0;
      String strInlineStyle                    = pg_thisCell.getString("pyInlineStyle");
      strInlineStyle                           = site$36(strInlineStyle);

      String strStyleText                      = "";
      // Size styles are written only for px: height 20 and width 100 give
      // height:20px;width:100px;, and the inline style, after site$36, is appended. For other
      // units only the inline style remains.
      if (strUnit.equals("px"))
      {
        if (intHeight != 0)
        {
          strStyleText                         = strStyleText + "height:" + intHeight + strUnit + ";";
        }

        if (intWidth != 0)
        {
          strStyleText                         = strStyleText + "width:" + intWidth + strUnit + ";";
        }
      }
      strStyleText                             = strStyleText + strInlineStyle;

      /* Adding different parameters */
      layoutMetaProps.put("pyStyle" + cp_thisCell.indexOf(), strStyleText );

      // The visibility rule becomes a when condition: NOTBLANK on the value .Amount gives
      // .Amount!='' and NOTZERO gives .Amount!='0'; OTHER uses the configured condition and marks
      // it client-side when pyIsClientWhen is set.
      if (hi_Visible.equals("ALWAYS"))
      {
        hi_WhenCondition                       = "";
      }
      else if (hi_Visible.equals("NOTBLANK"))
      {
        hi_WhenCondition                       = hi_value + "!=''";
      }
      else if (hi_Visible.equals("NOTZERO"))
      {
        hi_WhenCondition                       = hi_value+ "!='0'";
      }
      else if (hi_Visible.equals("OTHER"))
      {
        if (!(hi_Condition.equals("")))
        {
          hi_WhenCondition                     = hi_Condition;
          if (bIsClientWhen)
          {
            addClientWhen                      = true;
          }
        }
        else
        {
          hi_WhenCondition                     = "";
        }
      }
      else
      {
        hi_WhenCondition                       = "";
      }

      // Decide whether the cell gets its own wrapping element
      boolean createTD                         = false;
      // With blank types already mapped to LABEL, a cell gets its own wrapping element unless it
      // is a LABEL, FIELD or PARAGRAPH with a blank value.
      if (hi_type.equals("") || (hi_type.equals("LABEL") && !hi_value.equals("")))
      {
        createTD                               = true;
      }

      if (hi_type.equals("FIELD") || hi_type.equals("PARAGRAPH"))
      {
        if (!hi_value.equals("") )
        {
          createTD                             = true;
        }
      }

      if (!hi_type.equals("FIELD") && !hi_type.equals("LABEL") && !hi_type.equals("PARAGRAPH") && !hi_type.equals(""))
      {
        createTD                               = true;
      }

      /* Adding different Parameters */
      layoutMetaProps.put("pyClientWhen" + cp_thisCell.indexOf(), addClientWhen + "");
      layoutMetaProps.put("pyWhenCondition" + cp_thisCell.indexOf(), hi_WhenCondition );

      // A server-side condition opens an if block or WHEN directive around the cell; the matching
      // close comes after the closing tag further down. A client-side condition is rendered as a
      // div instead.
      if (createTD)
      {
        if ((!addClientWhen) && (!hi_WhenCondition.equals("")))
        {
          if (aUseJSPSyntax)
          {
            assembler.emitln("if(pzAuto.handleEvaluateWhen("+assembler.getStreamWhenExpressionCode(null, hi_WhenCondition)+",\""+StringUtils.escapeIntoJavaString(hi_WhenCondition)+"\", \"cell\", \"visible\" )){");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t{WHEN " + hi_WhenCondition + "}");
          }
        }
        // cell styles
        String cellClass                       = "";
        // Unselected tabs in a harness use the unselected classes; a label takes its read-only
        // style when one is set, otherwise the data label class.
        if (hi_type.equals("") || hi_type.equals("LABEL") )
        {
          if (!bAccordionHeader && bTabbedHeader && bIsInHarness && !bSelectedTab)
          {
            cellClass                          = unSelectedLabelStyle;
          }
          else
          {
            String strReadOnlyStyle            = pg_thisCell.getString("pyReadOnlyStyle");

            if(!strReadOnlyStyle.equals(""))
            {
              dataLabelStyle                   = strReadOnlyStyle;
            }

            cellClass                          = dataLabelStyle;
          }
        }
        else if (hi_type.equals("PARAGRAPH") || hi_type.equals("FIELD") )
        {
          if (!bAccordionHeader && bTabbedHeader && bIsInHarness && !bSelectedTab)
          {
            cellClass                          = unSelectedDataStyle;
          }
          else
          {
            cellClass                          = dataStyle;
          }
        }
        else
        {
          if (!bAccordionHeader && bTabbedHeader && bIsInHarness && !bSelectedTab)
          {
            cellClass                          = unSelectedLabelStyle;
          }
          else
          {
            cellClass                          = dataLabelStyle;
          }
        }
        if (aUseJSPSyntax)
        {
          // Upgraded headers in the listed containers get a span whose class includes a custom
          // style worked out at runtime from the cell's read-only flag, condition and styles; %b
          // writes true or false, giving for example pzSection.getCustomStyle(true, "cond", "ro",
          // "rw"). The text is streamed raw and stored as pyRenderedStyle plus the cell index.
          if(upgradeHeader &&  ("DEFAULT".equals(containerType) ||  "NOHEADER".equals(containerType) || "OTHER".equals(containerType) || "NONE".equals(containerType)
                 || "SUBHEADER_BLANK".equals(containerType)|| "CUSTOM".equals(containerType) || "OUTLINE".equals(containerType)
                 || "SUBHEADER_FIELDSET".equals(containerType) || "PROPERTY".equals(containerType))
            )
          {
            String formattedString = String.format("pzSection.getCustomStyle(%b, \"%s\", \"%s\", \"%s\")",
            pg_thisCell.getProperty("pyReadOnly").toBoolean(),
            StringUtils.escapeIntoJavaString(pg_userData.getString("pyReadOnlyCondition")),
            StringUtils.escapeIntoJavaString(pg_thisCell.getString("pyReadOnlyStyle")),
            StringUtils.escapeIntoJavaString(pg_thisCell.getString("pyReadWriteStyle")));
            assembler.emitASconst("<span class='header-element header-title-table ").emitASraw(formattedString).emitASconst("'").emitASconst(postValueAttrib);
            layoutMetaProps.put("pyRenderedStyle" + cp_thisCell.indexOf(), formattedString );
          }
          else if("DEFAULT".equals(containerType) ||  "NOHEADER".equals(containerType) || "OTHER".equals(containerType) || "NONE".equals(containerType)
                 || "SUBHEADER_BLANK".equals(containerType)|| "CUSTOM".equals(containerType) || "OUTLINE".equals(containerType)
                 || "SUBHEADER_FIELDSET".equals(containerType)
                )
          {
            // The other listed containers get a plain span; the remaining containers get a table
            // cell.
            assembler.emitASconst("<span " + postValueAttrib);
          }
          else
          {
            assembler.emitASconst("<td " + postValueAttrib);
          }

          layoutMetaProps.put("pyPostValue" + cp_thisCell.indexOf(), postValueAttrib);
          // The tour id text is streamed straight into the opening tag and recorded per cell.
          String tourID = site$37(pg_thisCell);
          assembler.emitASconst(tourID);
          layoutMetaProps.put("pyTourId" + cp_thisCell.indexOf(), tourID);
          if (!(cellClass.equals("")))
          {
            assembler.emitASconst(" class='");
            if (cellClass.contains("<%="))
            {
              assembler.emit("strSaveTextValue="+cellClass.substring((cellClass.indexOf("<%=")+3),cellClass.indexOf("%>"))+";");
              cellClass = cellClass.substring(0, (cellClass.indexOf("<%=")));
              assembler.emitASconst(cellClass);
              assembler.emitAS("strSaveTextValue");
            }
            else
            {
              assembler.emitASconst(cellClass);
            }
            assembler.emitASconst("'");
          }
          assembler.emitASconst(" style='");
          // The style value is expanded as a JSP fragment, so any JSP inside the inline style is
          // evaluated.
          assembler.generateJSPFragment(strStyleText);
          assembler.emitASconst("'>");
        }

        // The client-when helper reads the metadata key and cell index from the parameter page,
        // and both are removed right after; its output has the JSP markers stripped and is emitted
        // as source lines.
        if (addClientWhen)
        {
          StringBuffer clientWhenDivBuf          = new StringBuffer();
          tools.putParamValue("layoutMetaPropKey", entryHandle);
          tools.putParamValue("cellIndex", cp_thisCell.indexOf());
          site$38(clientWhenDivBuf, hi_WhenCondition, "", false, false, "", null, pyGenJava);
          tools.getParameterPage().remove("layoutMetaPropKey");
          tools.getParameterPage().remove("cellIndex");
          assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));

        }
      }

      String layoutHeaderCellmethodName             = "";
      IGeneratedMethod layoutHeaderCellmethod       = null;
      layoutMetaProps.put("headerCellType" + cp_thisCell.indexOf(), hi_type);
      layoutMetaProps.put("headerCellFormat" + cp_thisCell.indexOf(), hi_format);
      layoutMetaProps.put("headerCellValue" + cp_thisCell.indexOf(), hi_value);
      layoutMetaProps.put("headerCellWrap" + cp_thisCell.indexOf(), Boolean.toString(hi_wrap));
      // Non-standard types get their content in a separate cell method, except sub-sections, whose
      // include call lands in the enclosing method.
      if (!hi_type.equals("") && !hi_type.equals("LABEL") && !hi_type.equals("FIELD") && !hi_type.equals("PARAGRAPH"))
      {
        if ( !hi_type.equals("SUB_SECTION"))
        {
          layoutHeaderCellmethodName                 = "pzHeaderCellContent";
          layoutHeaderCellmethod                     = assembler.createMethod(layoutHeaderCellmethodName, true);
          assembler.emit("public void ");
          layoutHeaderCellmethod.insertMethodName(layoutHeaderCellmethod.put(""));
          assembler.emitln("() {");
        }

        if (hi_type.equals("SUB_SECTION"))
        {
          String strReadOnlyWhen               = pg_userData.getProperty("pyReadOnlyCondition").getStringValue();
          boolean isReadOnly                   = pg_thisCell.getProperty("pyReadOnly").toBoolean();
          boolean isEditable                   = false;
          String strEditOptions                = "";

          // A non-empty pyEditOptions replaces both flags, compared case-insensitively: editable
          // sets editable, Read-only sets read-only, and any other value clears both.
          if(pg_thisCell.getIfPresent("pyEditOptions") != null && !pg_thisCell.getString("pyEditOptions").equals(""))
          {
            strEditOptions                     = pg_thisCell.getString("pyEditOptions");
            isEditable                         = strEditOptions.equalsIgnoreCase("editable");
            isReadOnly                         = strEditOptions.equalsIgnoreCase("Read-only");
          }
          // the included section is rendered by its own generated method

          if (aUseJSPSyntax)
          {
            if(!hi_value.equals("")){

              // pzSectionIncludeInCell returns the name of a method holding the include; the call
              // passes editable, read-only, the read-only-when code or an empty string, and the
              // section name, which is read from the step page at runtime for a property source.
              // Editable false, read-only true, no condition and value MySection give
              // name(false,true,"","MySection");.
              String innerMethodName           = pzSectionIncludeInCell(pg_thisCell,pyGenJava);

              // Generate the call to the method generated above
              ClipboardProperty cp_pySectionSource = pg_thisCell.getProperty("pySectionSource");

              boolean isPropRefSecInc = false;
              if(cp_pySectionSource != null && "property".equalsIgnoreCase(cp_pySectionSource.getStringValue()))
              {
                isPropRefSecInc = true;
              }

              String methodInvocation          = "";
              if(!strReadOnlyWhen.equals(""))
              {
                if(isPropRefSecInc)
                {
                  methodInvocation         =  innerMethodName + "(" + isEditable + "," + isReadOnly + ","+assembler.getStreamWhenExpressionCode(null, strReadOnlyWhen)+ ",tools.getStepPage().getProperty(\"" + hi_value +  "\").getStringValue());";
                  assembler.emit(methodInvocation);
                }
                else
                {
                  methodInvocation         =  innerMethodName + "(" + isEditable + "," + isReadOnly + ","+assembler.getStreamWhenExpressionCode(null, strReadOnlyWhen)+ ",\"" + hi_value +  "\");";
                  assembler.emit(methodInvocation);

                }

              }
              else
              {
                if(isPropRefSecInc)
                {
                  methodInvocation         =  innerMethodName + "(" + isEditable + "," + isReadOnly + "," +"\"\""+ ",tools.getStepPage().getProperty(\"" + hi_value +  "\").getStringValue());";
                  assembler.emit(methodInvocation);
                }
                else
                {
                  methodInvocation         =  innerMethodName + "(" + isEditable + "," + isReadOnly + "," +"\"\""+ ",\"" + hi_value +  "\");";
                  assembler.emit(methodInvocation);
                }

              }

              layoutMetaProps.put("pyHeaderCellMethod" + cp_thisCell.indexOf(), methodInvocation );
            }

          }
          else
          {
            // Template mode includes the section by name directly.
            aDocument.append("{include Rule-HTML-Section=" + hi_value + "}");
          }

          layoutMetaProps.put("isTemplatizedComponent" + cp_thisCell.indexOf(), "true" );
        }
        else if (hi_type.equals("IMAGE"))
        {
          // Images are handed to the image include helper with the document buffer and mode flags.
          site$39(aDocument, pg_thisCell, aUseJSPSyntax, bLocalize, pyGenJava);
        }
        else
        {
          ClipboardProperty cp_thisButton          = pg_thisCell.getProperty("pyButton");

          // Other types are built as buttons; the result is expanded as a JSP fragment in JSP mode
          // or appended as text otherwise.
          String generatedBtnString                = site$40(cp_thisButton,hi_type,aUseJSPSyntax,versionNumber,bLocalize).toString();

          if(aUseJSPSyntax)
          {
            assembler.generateJSPFragment(generatedBtnString);
          }
          else
          {
            aDocument.append(generatedBtnString);
          }
        }

        if ( !hi_type.equals("SUB_SECTION"))
        {
          // The cell method is closed and its call emitted in place: close() returns the method
          // name, to which (); is added, and template mode wraps the call in {% %}.
          assembler.emitln("}");

          layoutHeaderCellmethodName           =  layoutHeaderCellmethod.close()+"();";
          layoutMetaProps.put("pyHeaderCellMethod" + cp_thisCell.indexOf(), layoutHeaderCellmethodName );
          if(aUseJSPSyntax)
          {
            assembler.emitln(layoutHeaderCellmethodName);
          }
          else
          {
            aDocument.append("{%"+layoutHeaderCellmethodName+"%}");
          }
        }

      }
      else
      {
        // Without wrapping, the cell content is enclosed in nobr.
        if (!hi_wrap)
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("<nobr>");
          }
          else
          {
            aDocument.append("<nobr>");
          }
        }
        // Standard cells also get their own content method, opened between the nobr tags.
        layoutHeaderCellmethodName        = "pzHeaderCellContent";
        layoutHeaderCellmethod            = assembler.createMethod(layoutHeaderCellmethodName, true);
        assembler.emit("public void ");
        layoutHeaderCellmethod.insertMethodName(layoutHeaderCellmethod.put(""));
        assembler.emitln("() {");

        // Since blank types became LABEL, this picks FIELD, PARAGRAPH and a LABEL with a blank
        // value. For FIELD and blank LABEL the field include runs with isControlHeader set to true
        // and cleared afterward, and isTemplateSupported is copied into metadata, then removed.
        if (!hi_type.equals("") && (!hi_type.equals("LABEL") || hi_value.equals("")))
        {
          if (hi_type.equals("PARAGRAPH"))
          {
            pzGenerateParagraphInclude(aDocument, aUseJSPSyntax, pg_thisCell,
                                       pyGenJava);
          }
          else
          {
            tools.putParamValue("isControlHeader", "true");
            site$41(aDocument, cp_thisCell, bLocalize, aUseJSPSyntax, pyGenJava, bJSRCompliance);
            layoutMetaProps.put("isTemplatizedComponent" + cp_thisCell.indexOf(), tools.getParamValue("isTemplateSupported"));
            tools.getParameterPage().remove("isTemplateSupported");
            tools.putParamValue("isControlHeader", "");
          }
        }
        else
        {
          // In design mode a localized literal label is validated against .pyCaption before the
          // label include runs.
          if(bLocalize && bDesignMode && site$42(hi_value))
          {
            site$43(".pyCaption", hi_value, pg_thisCell, tools);
          }
          pzGenerateLabelInclude(aDocument, pg_thisCell, aUseJSPSyntax,
                                 bLocalize, pyGenJava, bJSRCompliance, null, 0);
        }
        assembler.emitln("}");

        // Standard cells close their method the same way; the template call is written as {%
        // name(); %}.
        layoutHeaderCellmethodName                 =  layoutHeaderCellmethod.close()+"();";
        layoutMetaProps.put("pyHeaderCellMethod" + cp_thisCell.indexOf(), layoutHeaderCellmethodName );
        if(aUseJSPSyntax)
        {
          assembler.emitln(layoutHeaderCellmethodName);
        }
        else
        {
          aDocument.append("{% "+layoutHeaderCellmethodName+" %}");
        }

        if (!hi_wrap)
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("</nobr>");
          }
          else
          {
            aDocument.append("</nobr>");
          }
        }
      }

      if (createTD)
      {
        // close the client-when div
        if (addClientWhen)
        {
          // The client-when div opened by the helper is closed before the cell element.
          if(aUseJSPSyntax)
          {
            assembler.emitASconst("</div>");
          }
          else
          {
            aDocument.append("</div>");
          }
        }

        // Containers in this list close the cell element with </span>, and the list matches the
        // plain-span branch above; other containers close it with </td>.
        if("DEFAULT".equals(containerType) ||  "NOHEADER".equals(containerType) || "OTHER".equals(containerType) || "NONE".equals(containerType)
               || "SUBHEADER_BLANK".equals(containerType)|| "CUSTOM".equals(containerType) || "OUTLINE".equals(containerType)
               || "SUBHEADER_FIELDSET".equals(containerType)
              )
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("</span>");
          }
          else
          {
            aDocument.append("</span>");
          }
        }
        else
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("</td>");
          }
          else
          {
            aDocument.append("</td>");
          }
        }

        // The when close is emitted only for server-side conditions, matching the opening above.
        if (!addClientWhen)
        {
          if (!hi_WhenCondition.equals(""))
          {

            if(aUseJSPSyntax)
            {
              assembler.emitln("}");
            }
            else
            {
              aDocument.append("{/WHEN}");
            }
          }

        }
      }

    } // end iterator

    if (bcloseTable)
    {
      if(aUseJSPSyntax)
      {
        // Closes the nested cell table opened before the loop.
        assembler.emitASconst("</tr>");
        assembler.emitASconst("</table>");
        assembler.emitASconst("</td>");
      }
      else
      {
        // table/table row end here
        aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t</tr>");
        aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t</table>");
        aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t</td>");
      }
    }

    // Same condition as the title block: skipped for a tabbed, non-accordion header inside a
    // harness.
    if ((bIsInHarness && (!bTabbedHeader || (bTabbedHeader && bAccordionHeader))) || (!bIsInHarness))
    {
      // Close the main TD
      if (((!bTabbedHeader) || (bTabbedHeader && bAccordionHeader )) && !upgradeHeader)
      {
        if(aUseJSPSyntax)
        {
          // Closes the inner title table opened before the title.
          assembler.emitASconst("</tr></table></td>");
        }
        else
        {
          // table/table row end here
          aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t</tr>");
          aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t</table>");
          aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t</td>");
        }
      }

      if((!bTabbedHeader) || (bTabbedHeader && bAccordionHeader ) )
      {

        if(aUseJSPSyntax)
        {
          // Container icons are switched at runtime by the showContainerIcons parameter.
          assembler.emitln("boolean showContainerIcons=tools.getParamValue(\"showContainerIcons\").equals(\"true\")?true:false;");
        }
        else
        {
          aDocument.append("boolean showContainerIcons=tools.getParamValue(\"showContainerIcons\").equals(\"true\")?true:false;");
        }

        if(upgradeHeader)
        {
          if(aUseJSPSyntax)
          {
            // Upgraded headers put the icons in a header-element span, with a table only when
            // icons are shown.
            assembler.emitASconst("<span class='header-element header-title-table'>");
            assembler.emitln("if(showContainerIcons){");
            assembler.emitASconst("<table cellspacing='0' cellpadding='0'>");
            assembler.emitASconst("<tr>");
            assembler.emitln("}");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t\t\t<span class='header-element header-title-table'>");
            aDocument.append("if(showContainerIcons){");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t<table cellspacing='0' cellpadding='0'>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t<tr>");
            aDocument.append("}");
          }
        }

        if(aUseJSPSyntax)
        {
          assembler.emitln("if(showContainerIcons){");
          // The header icon helper emits its code inside the runtime icon check.
          site$34(false, false, pyGenJava);
          assembler.emitln("}");
        }
        else
        {
          aDocument.append("if(showContainerIcons){");
          site$35(aDocument, aUseJSPSyntax, false, false);
          aDocument.append("}");
        }

        if(upgradeHeader)
        {
          if(aUseJSPSyntax)
          {
            assembler.emitln("if(showContainerIcons){");
            assembler.emitASconst("</tr></table>");
            assembler.emitln("}");
            assembler.emitASconst("</span>");
          }
          else
          {
            aDocument.append("if(showContainerIcons){");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t</tr>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t</table>");
            aDocument.append("}");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t</span>");
          }
        }
      }

      if((!bTabbedHeader) || (bTabbedHeader && bAccordionHeader))
      {
        if(!upgradeHeader)
        {
          if(aUseJSPSyntax)
          {
            // Closes the outer title-area table and its background cell.
            assembler.emitASconst("</tr></table></td>");
          }
          else
          {
            // table/table row end here
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t</tr>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t</table>");
            aDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t</td>");
          }
        }
        else
        {
          if(aUseJSPSyntax)
          {
            // The stop call pairs with the start emitted for a non-empty title without JSP.
            if(bCallStopFVInspect)
            {
              assembler.emitAS("pega.getUIEngine().getFVInspectorUtils().stopCollectingFieldValueData()");
            }
            assembler.emitASconst("</div>");
          }
          else
          {
            aDocument.append("\n\t\t\t\t\t\t\t</div>");
          }
        }
      }

      // local actions of an action container
      if (bNewActionSection)
      {
        if (aUseJSPSyntax)
        {
          // Action sections stream a LocalActions section include in a right-aligned cell,
          // splitting the background class the same way as the title.
          assembler.emitASconst("<td nowrap='nowrap' align='right' class='");
          if (backgroundStyle.contains("<%="))
          {
            assembler.emit("strSaveTextValue="+backgroundStyle.substring((backgroundStyle.indexOf("<%=")+3),backgroundStyle.indexOf("%>"))+";");
            backgroundStyle = backgroundStyle.substring(0, (backgroundStyle.indexOf("<%=")));
            assembler.emitASconst(backgroundStyle);
            assembler.emitAS("strSaveTextValue");
          }
          else
          {
            assembler.emitASconst(backgroundStyle);
          }
          assembler.emitASconst("'>");
          assembler.emitln("pzAuto.emitIncludeStreamReference(\"LocalActions\",null,\"null\", \"Rule-HTML-Section\",null ); ");
          assembler.emitASconst("</td>");
        }
        else
        {
          aDocument.append("\n\t\t\t\t\t\t\t\t<td nowrap='nowrap' align='right' class='" + backgroundStyle + "'>");
          aDocument.append("<pega:include name=\"LocalActions\" type=\"Rule-HTML-Section\"/>");
          aDocument.append("\n\t\t\t\t\t\t\t\t</td>");
        }
      }

      if (!rightEdgeStyle.equals(""))
      {
        if (aUseJSPSyntax)
        {
          // A non-empty right-edge class gets an edge cell, split the same way when it holds the
          // runtime save value.
          assembler.emitASconst("<td nowrap='nowrap' class='");
          if (rightEdgeStyle.contains("<%="))
          {
            assembler.emit("strSaveTextValue="+rightEdgeStyle.substring((rightEdgeStyle.indexOf("<%=")+3),rightEdgeStyle.indexOf("%>"))+";");
            rightEdgeStyle = rightEdgeStyle.substring(0, (rightEdgeStyle.indexOf("<%=")));
            assembler.emitASconst(rightEdgeStyle);
            assembler.emitAS("strSaveTextValue");
          }
          else
          {
            assembler.emitASconst(rightEdgeStyle);
          }
          assembler.emitASconst("'>&nbsp;</td>");
        }
        else
        {
          aDocument.append("\n\t\t\t\t\t\t\t\t<td nowrap='nowrap' class='" + rightEdgeStyle + "'>&nbsp;</td>");
        }
      }
      else
      {
        if (upgradeHeader)
        {
          if (aUseJSPSyntax)
          {
            // Upgraded headers without a right-edge class get an empty header-right div instead.
            assembler.emitASconst("<div class='header-right'></div>");
          } else
          {
            aDocument.append("\n\t\t<div class='header-right'></div>");
          }
        }
      }

      if (upgradeHeader)
      {
        // Expandable upgraded headers close one more div than non-expandable ones, because the
        // toggle markup opened a collapsible wrapper as well as the header div.
        if (sectionIsExpandable.equals("true"))
        {
          if (aUseJSPSyntax)
          {
            assembler.emitASconst("</div>");
          }
          else
          {
            aDocument.append("\n\t </div>");
          }
        }

        if (aUseJSPSyntax)
        {
          assembler.emitASconst("</div>");
        } else
        {
          aDocument.append("</div>");
        }

      }
      else
      {
        if (aUseJSPSyntax)
        {
          // Closes the header row and table opened with the legacy header tag.
          assembler.emitASconst("</tr></table>");
        }
        else
        {
          aDocument.append("\n\t\t\t\t\t\t\t</tr>"); // table cells end
          aDocument.append("\n\t\t\t\t\t\t</table>"); // table end here
        }
      }

      if (addedPrivilegeToView)
      {
        // Closes the privilege block opened before the header.
        if (aUseJSPSyntax)
        {
          assembler.emitln("\n\t}");
        }
        else
        {
          aDocument.append("\n\t\t\t\t\t\t{/WHEN}");
        }
      }

      if (aUseJSPSyntax)
      {
        assembler.emitln("\n\t /***Grid HeaderElements: End ***/\n");
      }
      else
      {
        aDocument.append("\n\t\t\t\t\t\t{comment} Grid HeaderElements: End {/comment}\n");
      }

    }
    if (aUseJSPSyntax)
    {
      // Closes the current header body method; close() returns its name for the call stub.
      assembler.emitln("}");

      methodName  = headerBodyMethod.close();
      // a direct child of a layout group is already called from within the layout method
      if(!isDirectChildOfLG)
      {
        aDocument.append("<%"+methodName+"();%>");
      }
    }

  }


  /**
   * Six descriptive entries returned by pzGetMetaData; getRuleSetForUnqualifiedVersion reads
   * entries 4 and 2 by position, so reordering the array changes its result.
   */
  private  static final String[] pzMetadataString = { "GridHeaderElements",  "RULE-UTILITY-FUNCTION HARNESS GRIDHEADERELEMENTS--(STRINGBUFFE2CEB5A8FA884B8FB8C9CC7705D04E287 #20200407T102458.616 GMT" , "08-05-01", "20200427T060350.869 GMT", "Pega-UIEngine", "Final" };

  /**
   * Returns the shared array itself, so a caller that writes into it changes what later callers
   * see.
   */
  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a new two-element array: the fifth metadata entry, then the third.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls pzGenerateControlAction, linked lazily in cell 0
  private static void site$0(ClipboardPage tableParameters, ClipboardPage currentField, boolean addToMatrix, ClipboardPage fieldDetail)
  {
    // The cell is read without locking; on a miss the call site is built and stored with keep, and
    // a linking failure is stored as well, so later calls rethrow it instead of linking again.
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null)
    {
      try
      {
        // site calls the bootstrap with a lookup, the function name, its exact type and two
        // strings naming the library and the function key, all passed through as given.
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateControlAction", type$1(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(0, null, t);
      }
    }
    // invokeExact needs the static argument and return types here to match type$1 exactly; a
    // changed argument type or cast fails at runtime with WrongMethodTypeException.
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(tableParameters, currentField, addToMatrix, fieldDetail);
    }
    catch (Throwable t)
    {
      // pass rethrows the original throwable unchanged, checked or not; writing throw lets the
      // compiler see that the method ends here.
      throw Linkage$.pass(t);
    }
  }

  // Bootstrap handle for IdyLibraryCallLinkageHandler.linkFunction, kept in cell 1
  private static MethodHandle handle$0()
  {
    // Cell 1 holds the bootstrap handle shared by the call sites; a reflective failure is turned
    // into a LinkageError by failure before it is cached.
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
      }
      catch (ReflectiveOperationException t)
      {
        linkage = Linkage$.keep(1, null, Linkage$.failure(t));
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(1, null, t);
      }
    }
    // When the lookup failed, get throws the cached error on this and every later call.
    return (MethodHandle) linkage.get();
  }

  /**
   * Bootstrap signature: lookup, name, method type and trailing Object arguments, returning a
   * CallSite.
   */
  private static MethodType type$0()
  {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }

  /**
   * Exact type of pzGenerateControlAction: two pages, a boolean and a page, returning void.
   */
  private static MethodType type$1()
  {
    return MethodType.methodType(void.class, new Class<?>[] { ClipboardPage.class, ClipboardPage.class, boolean.class, ClipboardPage.class});
  }

  /**
   * Links pzGenerateHeaderTitle through cell 2; site$2 and site$5 link the same function through
   * cells 3 and 6, so each call point has its own cache slot.
   */
  private static void site$1(ClipboardPage currentField, boolean isListHeader, ClipboardPage fieldDetail)
  {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateHeaderTitle", type$2(), "pega_uiengine_harness", "pzGenerateHeaderTitle--(ClipboardPage,boolean,ClipboardPage)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(2, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(currentField, isListHeader, fieldDetail);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Exact type shared by the three header-title call sites.
   */
  private static MethodType type$2()
  {
    return MethodType.methodType(void.class, new Class<?>[] { ClipboardPage.class, boolean.class, ClipboardPage.class});
  }

  private static void site$2(ClipboardPage currentField, boolean isListHeader, ClipboardPage fieldDetail)
  {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateHeaderTitle", type$2(), "pega_uiengine_harness", "pzGenerateHeaderTitle--(ClipboardPage,boolean,ClipboardPage)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(3, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(currentField, isListHeader, fieldDetail);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Links pzGenAKey through cell 4; site$11 links the same function through cell 12.
   */
  private static void site$3(String Str)
  {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenAKey", type$3(), "pega_uiengine_harness", "pzGenAKey--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(4, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(Str);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * One String argument, no result; shared by both access-key call sites.
   */
  private static MethodType type$3()
  {
    return MethodType.methodType(void.class, new Class<?>[] { String.class});
  }

  /**
   * Links pzBehaviorPropertiesCount through cell 5; the String cast on the result is part of the
   * exact type that invokeExact checks.
   */
  private static String site$4(ClipboardProperty fieldProp, int subpropertyIndex)
  {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzBehaviorPropertiesCount", type$4(), "pega_uiengine_pzcontrol", "pzBehaviorPropertiesCount--(ClipboardProperty,int)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(5, null, t);
      }
    }
    try
    {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(fieldProp, subpropertyIndex);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * A property and an int, returning String.
   */
  private static MethodType type$4()
  {
    return MethodType.methodType(String.class, new Class<?>[] { ClipboardProperty.class, int.class});
  }

  private static void site$5(ClipboardPage currentField, boolean isListHeader, ClipboardPage fieldDetail)
  {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateHeaderTitle", type$2(), "pega_uiengine_harness", "pzGenerateHeaderTitle--(ClipboardPage,boolean,ClipboardPage)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(6, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(currentField, isListHeader, fieldDetail);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Links pzValidateFieldValue through cell 7; the other validation sites use cells 8, 20, 25, 30,
   * 33 and 44.
   */
  private static void site$6(String PageName, String SubmittedValue, ClipboardPage Parameters, PublicAPI up)
  {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(7, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(PageName, SubmittedValue, Parameters, up);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Exact type shared by the field-value validation sites.
   */
  private static MethodType type$5()
  {
    return MethodType.methodType(void.class, new Class<?>[] { String.class, String.class, ClipboardPage.class, PublicAPI.class});
  }

  /**
   * Validation site for the included text property source, cell 8.
   */
  private static void site$7(String PageName, String SubmittedValue, ClipboardPage Parameters, PublicAPI up)
  {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(8, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(PageName, SubmittedValue, Parameters, up);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Links isLiteral through cell 9; the boolean cast on the result is part of the exact type.
   */
  private static boolean site$8(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(9);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(9, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * One String argument returning boolean; shared by the isLiteral, IsParam and IsNotJSP sites.
   */
  private static MethodType type$6()
  {
    return MethodType.methodType(boolean.class, new Class<?>[] { String.class});
  }

  /**
   * Links IsParam through cell 10.
   */
  private static boolean site$9(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(10);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsParam", type$6(), "pega_procom_harness", "IsParam--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(10, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Links IsNotJSP through cell 11; site$30 and site$33 link it again through cells 31 and 34.
   */
  private static boolean site$10(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(11);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$6(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(11, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Access-key site for the section title, cell 12.
   */
  private static void site$11(String Str)
  {
    Linkage$ linkage = Linkage$.cells.get(12);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenAKey", type$3(), "pega_uiengine_harness", "pzGenAKey--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(12, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(Str);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Links pzGetPropertyClass through cell 13, returning the class name used as a rule key.
   */
  private static String site$12(ClipboardProperty fieldProp)
  {
    Linkage$ linkage = Linkage$.cells.get(13);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGetPropertyClass", type$7(), "pega_uiengine_pzcontrol", "pzGetPropertyClass--(ClipboardProperty)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(13, null, t);
      }
    }
    try
    {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(fieldProp);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * A property returning String.
   */
  private static MethodType type$7()
  {
    return MethodType.methodType(String.class, new Class<?>[] { ClipboardProperty.class});
  }

  /**
   * Links validateRuleExistence2 through cell 14; the caller treats a null result as a missing
   * rule.
   */
  private static ClipboardPage site$13(HashStringMap parameters, ClipboardProperty fieldProp, String currentRuleClass, ClipboardPage detailsPage)
  {
    Linkage$ linkage = Linkage$.cells.get(14);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "validateRuleExistence2", type$8(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(14, null, t);
      }
    }
    try
    {
      return (ClipboardPage) ((CallSite) linkage.get()).getTarget().invokeExact(parameters, fieldProp, currentRuleClass, detailsPage);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * A map, a property, a String and a page, returning a page.
   */
  private static MethodType type$8()
  {
    return MethodType.methodType(ClipboardPage.class, new Class<?>[] { HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class});
  }

  /**
   * isLiteral again, cell 15, for the localized property title.
   */
  private static boolean site$14(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(15);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(15, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Links pzGenerateFieldValueApi through cell 16; the other field-value sites use cells 18, 22,
   * 24, 27 and 29.
   */
  private static void site$15(ClipboardPage controlPage, ClipboardPage controlValue, String value, String isLovProperty, ClipboardPage userEditable)
  {
    Linkage$ linkage = Linkage$.cells.get(16);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(16, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(controlPage, controlValue, value, isLovProperty, userEditable);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Three pages and two Strings in this order, returning void.
   */
  private static MethodType type$9()
  {
    return MethodType.methodType(void.class, new Class<?>[] { ClipboardPage.class, ClipboardPage.class, String.class, String.class, ClipboardPage.class});
  }

  /**
   * isLiteral, cell 17, for the plain property title.
   */
  private static boolean site$16(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(17);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(17, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Field-value site for the plain property title, cell 18.
   */
  private static void site$17(ClipboardPage controlPage, ClipboardPage controlValue, String value, String isLovProperty, ClipboardPage userEditable)
  {
    Linkage$ linkage = Linkage$.cells.get(18);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(18, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(controlPage, controlValue, value, isLovProperty, userEditable);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * isLiteral, cell 19, for the design-mode Field Value check.
   */
  private static boolean site$18(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(19);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(19, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Validation site for design-mode Field Value titles, cell 20.
   */
  private static void site$19(String PageName, String SubmittedValue, ClipboardPage Parameters, PublicAPI up)
  {
    Linkage$ linkage = Linkage$.cells.get(20);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(20, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(PageName, SubmittedValue, Parameters, up);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * isLiteral, cell 21, for the localized Field Value title.
   */
  private static boolean site$20(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(21);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(21, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Field-value site for the localized Field Value title, cell 22.
   */
  private static void site$21(ClipboardPage controlPage, ClipboardPage controlValue, String value, String isLovProperty, ClipboardPage userEditable)
  {
    Linkage$ linkage = Linkage$.cells.get(22);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(22, null, t);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(controlPage, controlValue, value, isLovProperty, userEditable);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * isLiteral, cell 23, for the plain Field Value title.
   */
  private static boolean site$22(String gsParamReference)
  {
    Linkage$ linkage = Linkage$.cells.get(23);
    if (linkage == null)
    {
      try
      {
        linkage = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      }
      catch (LinkageError t)
      {
        linkage = Linkage$.keep(23, null, t);
      }
    }
    try
    {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(gsParamReference);
    }
    catch (Throwable t)
    {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Field-value site for the plain Field Value title, cell 24.
   */
  private static void site$23(ClipboardPage p0, ClipboardPage p1, String p2, String p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(24, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Validation site for other design-mode titles, cell 25.
   */
  private static void site$24(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(25, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * isLiteral, cell 26, for other localized titles.
   */
  private static boolean site$25(String p0) {
    Linkage$ linked = Linkage$.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(26, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Field-value site for other localized titles, cell 27.
   */
  private static void site$26(ClipboardPage p0, ClipboardPage p1, String p2, String p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(27, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * isLiteral, cell 28, for other plain titles.
   */
  private static boolean site$27(String p0) {
    Linkage$ linked = Linkage$.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(28, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Field-value site for other plain titles, cell 29.
   */
  private static void site$28(ClipboardPage p0, ClipboardPage p1, String p2, String p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldValueApi", type$9(), "pega_uiengine_pzcontrol", "pzGenerateFieldValueApi--(Clipbo53b6a4669a266ffc3c9eb291583e21b6"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(29, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Validation site for the tab tooltip, cell 30.
   */
  private static void site$29(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(30, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * IsNotJSP, cell 31, applied to the image title.
   */
  private static boolean site$30(String p0) {
    Linkage$ linked = Linkage$.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$6(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(31, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * isLiteral, cell 32, for the design-mode image title check.
   */
  private static boolean site$31(String p0) {
    Linkage$ linked = Linkage$.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(32, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Validation site for the image title, cell 33.
   */
  private static void site$32(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(33, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * IsNotJSP, cell 34, used when choosing how to stream the aria-label.
   */
  private static boolean site$33(String p0) {
    Linkage$ linked = Linkage$.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "IsNotJSP", type$6(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(34, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Links pzIncludeHeaderIcon through cell 35; its String result is returned to the caller.
   */
  private static String site$34(boolean p0, boolean p1, ClipboardPage p2) {
    Linkage$ linked = Linkage$.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzIncludeHeaderIcon", type$10(), "pega_uiengine_harness", "pzIncludeHeaderIcon--(boolean,boolean,ClipboardPage)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(35, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Boolean.TYPE is boolean.class, so this is two booleans and a page returning String.
   */
  private static MethodType type$10() {
    Class[] parameters = new Class[]{Boolean.TYPE, Boolean.TYPE, ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Links HeaderIcon through cell 36, which writes into the given buffer.
   */
  private static void site$35(StringBuffer p0, boolean p1, boolean p2, boolean p3) {
    Linkage$ linked = Linkage$.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "HeaderIcon", type$11(), "pega_uiengine_harness", "HeaderIcon--(StringBuffer,boolean,boolean,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(36, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * A buffer and three booleans, returning void.
   */
  private static MethodType type$11() {
    Class[] parameters = new Class[]{StringBuffer.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Links pzCSSAddpx through cell 37; the result replaces the cell's inline style.
   */
  private static String site$36(String p0) {
    Linkage$ linked = Linkage$.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzCSSAddpx", type$12(), "pega_uiengine_pzcssengine", "pzCSSAddpx--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(37, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * One String in, one String out.
   */
  private static MethodType type$12() {
    Class[] parameters = new Class[]{String.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Links pzGenerateTourID through cell 38; its result is streamed into the cell's opening tag.
   */
  private static String site$37(ClipboardPage p0) {
    Linkage$ linked = Linkage$.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateTourID", type$13(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(38, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * A page returning String.
   */
  private static MethodType type$13() {
    Class[] parameters = new Class[]{ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Links GenerateClientWhenDiv through cell 39, which writes the client-when div into the given
   * buffer.
   */
  private static void site$38(StringBuffer p0, String p1, String p2, boolean p3, boolean p4, String p5, ClipboardPage p6, ClipboardPage p7) {
    Linkage$ linked = Linkage$.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateClientWhenDiv", type$14(), "pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(39, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4, p5, p6, p7);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Eight parameters: a buffer, two Strings, two booleans, a String and two pages.
   */
  private static MethodType type$14() {
    Class[] parameters = new Class[]{StringBuffer.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Links pzGenerateImageInclude through cell 40.
   */
  private static void site$39(StringBuffer p0, ClipboardPage p1, boolean p2, boolean p3, ClipboardPage p4) {
    Linkage$ linked = Linkage$.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage$.keep(40, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateImageInclude", type$15(), "pega_uiengine_harness", "pzGenerateImageInclude--(StringBaa1f49b73d7108056dc1a58de40ca5cf"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(40, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * A buffer, a page, two booleans and a page.
   */
  private static MethodType type$15() {
    Class[] parameters = new Class[]{StringBuffer.class, ClipboardPage.class, Boolean.TYPE, Boolean.TYPE, ClipboardPage.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Links GenerateButton through cell 41; it returns a StringBuffer that the caller turns into a
   * String.
   */
  private static StringBuffer site$40(ClipboardProperty p0, String p1, boolean p2, int p3, boolean p4) {
    Linkage$ linked = Linkage$.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage$.keep(41, Linkage$.site(handle$0(), MethodHandles.lookup(), "GenerateButton", type$16(), "pega_uiengine_harness", "GenerateButton--(ClipboardProperty,String,boolean,int,boolean)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(41, null, error);
      }
    }

    try {
      return (StringBuffer)((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * A property, a String, a boolean, an int and a boolean, returning StringBuffer.
   */
  private static MethodType type$16() {
    Class[] parameters = new Class[]{ClipboardProperty.class, String.class, Boolean.TYPE, Integer.TYPE, Boolean.TYPE};
    return MethodType.methodType(StringBuffer.class, parameters);
  }

  /**
   * Links pzGenerateFieldInclude through cell 42.
   */
  private static void site$41(StringBuffer p0, ClipboardProperty p1, boolean p2, boolean p3, ClipboardPage p4, boolean p5) {
    Linkage$ linked = Linkage$.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage$.keep(42, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzGenerateFieldInclude", type$17(), "pega_uiengine_harness", "pzGenerateFieldInclude--(StringBbd8f732babcd720e2bb3546738d8ea9b"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(42, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3, p4, p5);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * A buffer, a property, two booleans, a page and a boolean.
   */
  private static MethodType type$17() {
    Class[] parameters = new Class[]{StringBuffer.class, ClipboardProperty.class, Boolean.TYPE, Boolean.TYPE, ClipboardPage.class, Boolean.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * isLiteral, cell 43, for design-mode label checks in the cell loop.
   */
  private static boolean site$42(String p0) {
    Linkage$ linked = Linkage$.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage$.keep(43, Linkage$.site(handle$0(), MethodHandles.lookup(), "isLiteral", type$6(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(43, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Validation site for cell labels, cell 44, the highest cell in use.
   */
  private static void site$43(String p0, String p1, ClipboardPage p2, PublicAPI p3) {
    Linkage$ linked = Linkage$.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage$.keep(44, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzValidateFieldValue", type$5(), "pega_uiengine_pzcontrol", "pzValidateFieldValue--(String,String,ClipboardPage,PublicAPI)"), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(44, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2, p3);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Immutable result of one linking attempt, holding either a value, a call site or method handle,
   * or the error that stopped linking; results live in shared cells numbered 0 to 44.
   */
  private static final class Linkage$ {
    /**
     * AtomicReferenceArray allows lock-free publication between threads; its size of 45 must stay
     * above the highest cell number in use.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(45);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins: compareAndSet stores only into an empty cell, and the value returned
     * is whatever the cell then holds, so two threads racing on one cell end up with the same
     * object even if both built one.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on this call and on later calls; otherwise the linked value is
     * returned.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * arguments[0] is the lookup, [1] the name and [2] the requested MethodType, which the new
     * site's target must equal. Errors pass through unchanged; other throwables, including the
     * ClassCastException and WrongMethodTypeException raised here, are wrapped in
     * BootstrapMethodError, a LinkageError, so the callers cache them.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Runs a bootstrap that yields a constant: it needs at least two parameters with a Lookup
     * first, and the result goes through an identity handle for the class in arguments[2], which
     * casts or unboxes it to that type. Failures are handled as in site.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
     * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
     * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
     * IncompatibleClassChangeError. The cause is set to the original cause, or to the exception
     * itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original object is thrown as it is; the
      // RuntimeException return type only lets callers write throw pass(t).
      throw (T) thrown;
    }
  }
} // end class
