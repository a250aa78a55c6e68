/*
 * Generates Java source that builds a harness container at run time. assembly copies the container
 * rule page into fields through setParameters, then emits an outer method that builds metadata,
 * opens the container builder, renders header and body markup, and closes the builder again.
 * generateMetaData and assembly read the same fields, so setParameters has to run before the
 * metadata is generated. For a portal page-view layout, assembly instead hands the whole body to a
 * library routine through processRUFGeneratedJSP. Section index, section ID and the generation
 * page come from setters that assembly reads but never sets itself.
 */
package com.lanritec.belvarex.generation.internal.stream.component;

import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.UIAssembly;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IComponentStreamAssembly;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IUIAssembly;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * One instance keeps the current container's settings in fields between assembly and
 * generateMetaData, so it works on one container at a time.
 */
public class HarnessContainerStreamSupport extends AssemblyStreamSupport implements IComponentStreamAssembly
{
  public HarnessContainerStreamSupport(StreamBuilderAssembler aCaller)
  {
    super(aCaller);
  }

  private static final String VERSION = ModuleVersion.register("$Id: HarnessContainerStreamSupport.java 207659 2016-08-11 11:36:30Z jdoe $");
  /**
   * Generation page stored by setGenJava and passed to the header and portal routines; it stays
   * null if the setter is never called.
   */
  private ClipboardPage pyGenJava = null;
  private HarnessAssemblyStreamSupport harnessAssembly = null; 
  /**
   * Rule page of the current assembly call; setParameters reads every container setting from it or
   * from its top-level page.
   */
  private ClipboardPage containerXML = null;

  /**
   * Settings copied by setParameters; title, container style, image, image title and header type
   * are trimmed before any emptiness check.
   */
  private String headerType,
                 strContainerDisplayWhen,
                 strContainerActiveWhen,
                 strVisibleOption,
                 strTitle,
                 sectionContainerStyle,
                 imagepath,
                 imagetitle,
                 expanded,
                 subHeaderType,
                 strHarnessName,
                 sectionID,
                 strExpandedWhen, 
                 strUsingPage,
                 customHeader ;

  private boolean bIsClientWhen, 
                  bLoadDeferred,
                  pyJSRCompliant;

  /**
   * sectionIndex is set by setSectionIndex and forms the HideSection parameter name; versionNumber
   * is the HTML version from the top-level page, and the value 1 picks the grid header routine.
   */
  private int sectionIndex, versionNumber;

  private boolean bLocalize;

  /**
   * Default CSS class names. setParameters writes them back on each call and then swaps some of
   * them for portlet classes, so one container's portlet classes do not carry over to the next.
   */
  private String CONTENTDIV_STYLE = "harnessContent";
  private String CONTAINER_BODY_STYLE =  "containerBody";
  private String TAB_BODY_CONTAINER_STYLE =  "expandInnerTabStyle";
  private String STANDARD_BODY_CONTAINER_STYLE =  "expandInnerDivStyle";
  private String ACCOR_BODY_CONTAINER_STYLE =  "accord_expandInnerDivStyle";
  private String CUSTOM_BODY_CONTAINER_STYLE = "harnessBodyCustom";
  private String NONE_BODY_CONTAINER_STYLE =  "harnessBodyNoHead";
  private String SHADOW_BOTTOM_STYLE = "shadowBottom";
  private String SHADOW_CORNER_STYLE = "shadowCorner";
  private String SHADOW_RIGHT_STYLE = "shadowRight";
  /**
   * Body class picked from headerType. A type other than the four that setParameters checks leaves
   * this field unchanged.
   */
  private String bodyContainerStyle;


    // Set the rule type specific parameters
    //
    private void setParameters(){
      headerType = containerXML.getString("pyContainerType");
      strContainerDisplayWhen = containerXML.getString("pyContainerVisibleWhen"); 
      strContainerActiveWhen = containerXML.getString("pyContainerActiveWhen");
      bIsClientWhen = containerXML.getBoolean("pyIsClientWhen");
      strVisibleOption = containerXML.getString("pyIsVisibilityOption");
      strTitle = containerXML.getString("pyTitle").trim();

      bIsClientWhen = containerXML.getBoolean("pyIsClientWhen");
      sectionContainerStyle = containerXML.getString("pyContainerStyle").trim();
      imagepath = containerXML.getString("pyImage").trim();

      imagetitle = containerXML.getString("pyImageTitle").trim();
      expanded = containerXML.getString("pyExpanded");
      bLoadDeferred = containerXML.getBoolean("pyLoadDeferred");
      subHeaderType = containerXML.getString("pyHeaderType").trim();

      // Stream name, portlet flag, HTML version and localisation are read from the top-level page
      // rather than from the container entry.
      strHarnessName = containerXML.getTopLevelPage().getString("pyStreamName");
      strExpandedWhen = containerXML.getString("pyExpandedWhen");
      strUsingPage = containerXML.getString("pyUsingPage");
      customHeader = containerXML.getString("pyCustomHeader");

      pyJSRCompliant = containerXML.getTopLevelPage().getBoolean("pyJSRCompliant");
      versionNumber = containerXML.getTopLevelPage().getProperty("pyHTMLVersion").toInteger();
      bLocalize = containerXML.getTopLevelPage().getBoolean("pyLocalized");
      
      // Reset here so that the portlet overrides below apply only to the current container.
      CONTENTDIV_STYLE = "harnessContent";
      CONTAINER_BODY_STYLE =  "containerBody";
      TAB_BODY_CONTAINER_STYLE =  "expandInnerTabStyle";
      STANDARD_BODY_CONTAINER_STYLE =  "expandInnerDivStyle";
      ACCOR_BODY_CONTAINER_STYLE =  "accord_expandInnerDivStyle";
      CUSTOM_BODY_CONTAINER_STYLE = "harnessBodyCustom";
      NONE_BODY_CONTAINER_STYLE =  "harnessBodyNoHead";

      SHADOW_BOTTOM_STYLE = "shadowBottom";
      SHADOW_CORNER_STYLE = "shadowCorner";
      SHADOW_RIGHT_STYLE = "shadowRight";

      // In portlet mode the content and body classes become portlet classes and the shadow classes
      // are blanked, while the tab and accordion classes keep their defaults.
      if (pyJSRCompliant) {
        CONTENTDIV_STYLE = "wpsPortletBack";
        CONTAINER_BODY_STYLE = "wpsPortletBack";
        STANDARD_BODY_CONTAINER_STYLE = "wpsPortletText";
        NONE_BODY_CONTAINER_STYLE = "wpsPortletText";
        CUSTOM_BODY_CONTAINER_STYLE = "wpsPortletText";
        SHADOW_BOTTOM_STYLE = "";
        SHADOW_CORNER_STYLE = "";
        SHADOW_RIGHT_STYLE = "";
      }
      // The comparison ignores case. Example: headerType "standard" with pyJSRCompliant true gives
      // "wpsPortletText", and "NoHeader" gives an empty body class.
      if (headerType.equalsIgnoreCase("STANDARD"))
        bodyContainerStyle = STANDARD_BODY_CONTAINER_STYLE;
      else if (headerType.equalsIgnoreCase("NONE"))
        bodyContainerStyle = NONE_BODY_CONTAINER_STYLE;
      else if (headerType.equalsIgnoreCase("CUSTOM"))
        bodyContainerStyle = CUSTOM_BODY_CONTAINER_STYLE;
      else if (headerType.equalsIgnoreCase("NOHEADER"))
        bodyContainerStyle = "";

      // An empty container style stays empty only for NOHEADER. For any other type it becomes the
      // container body class, "containerBody", or "wpsPortletBack" in portlet mode.
      if (headerType.equalsIgnoreCase("NOHEADER") && sectionContainerStyle.equals(""))
        sectionContainerStyle = "";
      else if (sectionContainerStyle.equals(""))
          sectionContainerStyle = CONTAINER_BODY_STYLE;
    }
      // Set the sectionindex of the page
    //
    public void setSectionIndex(int secIndex)
    {
        // assembly reads this for the HideSection parameter name and generateMetaData reads it for
        // SECTIONINDEX, so set it before assembly.
        sectionIndex = secIndex;
    }

     // Set the section ID of the container
    //
    public void setSectionID(String asectionID)
    {
        // Used in the EXPANDED save value, the SectionID parameter for the header and body
        // routines, and SECTIONID metadata; set it before assembly.
        sectionID = asectionID;
    }

 // =========
   // Assemble the harness container
  // @param ruleXML		container rule XML
  // @return		name of the generated method
  //
  @Override
  public String assembly(ClipboardPage ruleXML){
    // Stored before setParameters, because that method reads every setting from this field.
    containerXML = ruleXML;

    setParameters();

    PublicAPI tools = getTools();

    // Opens the outer generated method. Everything emitted until the closing brace at the end goes
    // into its body, and close yields the method name that assembly returns.
    IGeneratedMethod buildHarnessContainer = createMethod("buildHarnessContainer", true);
    emit("public void ");buildHarnessContainer.insertMethodName(buildHarnessContainer.put(""));emitln("() {").increaseIndent();

    String strLayoutType = ruleXML.getTopLevelPage().getString("pyLayoutType");
    String strLayoutUsageCategoryType = ruleXML.getTopLevelPage().getString("pyCategory");

    // Portal page-view layouts skip the metadata and builder calls. Slot 2 of the array is null
    // here, and processRUFGeneratedJSP fills it with its output buffer.
    if ("portal".equalsIgnoreCase(strLayoutType) && "pageview".equalsIgnoreCase(strLayoutUsageCategoryType)) {
      processRUFGeneratedJSP("pzGenerateHarnessSLContent", "pega_uiengine_harness", new Object[] { ruleXML.getTopLevelPage(), pyGenJava, null },
          new String[] { "ClipboardPage", "ClipboardPage", null }, 2);
    } else {

      // Has to come before the emitted null check, because it emits the declaration of
      // containteMetadata; when that value is null at run time, the whole container is skipped.
      generateMetaData(ruleXML);
      
      emitln("if(containteMetadata!= null){");
      // Types that draw their own header suspend templating around the container; the matching end
      // call is emitted after containerBuilder.end.
      if ("STANDARD".equalsIgnoreCase(headerType) || "CUSTOM".equalsIgnoreCase(headerType)) {
        emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){"); increaseIndent();
        emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + this.getUIAssembly().getStreamUniqueID() + ");");
        emitln("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(com.lanritec.belvarex.priv.runtime.IUIComponentRuntime.TEMPLATE_STATUS_YES);");
        decreaseIndent(); emitln("}");
      }
      
      emitln("IUIBuilder containerBuilder = pzHarness.getContainerBuilder();");
      emitln("containerBuilder.begin(containteMetadata);");

      if (headerType.equalsIgnoreCase("STANDARD")) {

        StringBuffer strHTML = StringBufferFactory.acquire(1024);
        // Saves the parameter name EXPANDED plus sectionID, for example EXPANDEDS1 for ID S1. The
        // next steps set that parameter to true when the expanded condition holds or, with no
        // condition, when the expanded setting is the string "true".
        emit("tools.putSaveValue(\"expandParam\",\"EXPANDED").emit(sectionID).emitln("\");");
        if (!"".equals(strExpandedWhen)) {
          
          emitln("boolean strExpandedWhenResult = pzAuto.handleEvaluateWhen("+getStreamWhenExpressionCode(null, strExpandedWhen)+",\"\", \"\", \"\" );");
          emitln("if(strExpandedWhenResult){");
          increaseIndent();
          emitln("tools.putParamValue(tools.getSaveValue(\"expandParam\"),\"true\");");
          decreaseIndent(); emit("}");
        } else if (expanded.equals("true")) {
          emitln("tools.putParamValue(tools.getSaveValue(\"expandParam\"),\"true\");");
        }
        // The header markup is emitted only inside a run-time branch taken when RenderSingle is
        // empty.
        emitln("if(\"\".equals(tools.getParamValue(\"RenderSingle\"))){");increaseIndent(); 
        if (!"".equals(strUsingPage)) {
          // With a using page, the header is wrapped in tags that render only when that page
          // exists and that make it the current page; the closing tags are appended after the
          // header routine.
          strHTML.append("<pega:when java=\"<%= tools.findPage(\"").append(strUsingPage).append("\") != null %>\">");
          strHTML.append("<pega:withPage name=\"").append(strUsingPage).append("\">");
        }
        
        // These go to the generation-time tools, not into emitted code, so the header routine
        // below can read them while it generates.
        tools.putParamValue("SectionID", sectionID);
        tools.putParamValue("ContainerType", headerType);
        tools.putParamValue("IsJSRCompliant", String.valueOf(pyJSRCompliant));
        // Version 1 uses the grid header routine, which also gets the generation page; every other
        // version uses the plain header routine.
        if (versionNumber == 1)
        {
            TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "GridHeaderElements", new Object[] { strHTML, ruleXML, true, true, bLocalize, pyGenJava }, new String[] { "StringBuffer", "ClipboardPage", "boolean", "boolean", "boolean", "ClipboardPage" });
        }
        else 
        {
            TemplateGenerationUtils.invokeRUF("pega_procom_harness", "HeaderElements", new Object[] { strHTML, ruleXML, true, bLocalize }, new String[] { "StringBuffer", "ClipboardPage", "boolean", "boolean" });
        }
        
        if (!"".equals(strUsingPage)) {
          strHTML.append("</pega:withPage>");
          strHTML.append("</pega:when>");
        }
        
        // Turns the collected header markup into generated code inside the RenderSingle branch,
        // which is closed on the next line.
        generateJSPFragment(strHTML.toString());
        decreaseIndent(); emitln("}");
        // Emitted as constant markup after the header branch, so this table opening is written
        // whether or not the header was rendered.
        emitASconst("<table id='harness-container' class='" + sectionContainerStyle + "' cellspacing='0' cellpadding='0' width='100%' >");
        emitASconst("<tr>");
        emitASconst("<td>");
      }
      if (headerType.equalsIgnoreCase("CUSTOM")) {
        // The generated check compares the hide parameter's content with "true".
        emitln("if(!\"true\".equals(tools.getParamValue(\"HideSection" + sectionIndex + "\"))){");
        increaseIndent();
      }
      
      // Body markup is generated for every header type. The routine gets the body class chosen by
      // setParameters and the portlet flag.
      StringBuffer strHTML = StringBufferFactory.acquire(1024);
      TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "GenerateHarnessBodyHTML", new Object[] { strHTML, containerXML, sectionID, bodyContainerStyle, Boolean.valueOf(pyJSRCompliant), Boolean.valueOf(true) }, new String[] { "StringBuffer", "ClipboardPage", "String", "String", "boolean", "boolean" });
      generateJSPFragment(strHTML.toString());
      
      if (headerType.equalsIgnoreCase("CUSTOM")) {
        decreaseIndent(); emitln("}");
      }
      if (headerType.equalsIgnoreCase("STANDARD")) {
      }
      
      // Closes the builder first and then ends the non-template component, in the reverse order of
      // the opening steps.
      emitln("containerBuilder.end(containteMetadata);");
      if ("STANDARD".equalsIgnoreCase(headerType) || "CUSTOM".equalsIgnoreCase(headerType)) {
        emitln("if(pzHarness.getBuilder().isTemplatingEnabled()){");increaseIndent();
        emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
        decreaseIndent(); emitln("}");
      }
      
      // Closes the run-time null check on the container metadata.
      emitln("}");
    }
    decreaseIndent(); emitln("}");

    harnessAssembly = null;

    return buildHarnessContainer.close();
  }		// assembly


  @Override
  public void generateRenderer() {
  }

  @Override
  public void generateMetaData(ClipboardPage ruleXML) {
    IUIAssembly uiAssembly = this.getUIAssembly();

    // Name of the metadata variable declared in the emitted method. The return statement near the
    // end hard-codes the same name, so the two must change together.
    String CONTAINER_META = "pg_harnesscontainer";
    String CONTAINER_COMPONENT = "pxHarnessContainer";

    // Emits a nested method that returns the metadata; its call is emitted at the end, into the
    // enclosing method, as the containteMetadata declaration.
    IGeneratedMethod generateContainerMetaData = this.createMethod("generateContainerMetaData", true);
    emitln("public IUIComponentMetadata ");generateContainerMetaData.insertMethodName(generateContainerMetaData.put(""));emitln("() {").increaseIndent();

    uiAssembly.emitNewMetadataInstance(CONTAINER_META);

    // Both flags are declared up front so the raw metadata expressions below can refer to them
    // even when no condition is evaluated; in that case they stay false.
    emitln("boolean strExpandedWhenResult= false;");
    emitln("boolean visibleWhenResult= false;");

    // A visibility condition counts only when it is set and the option is not ALWAYS. A
    // server-side condition that fails returns null, which drops the container. A client-side
    // condition stores the properties it depends on as metadata instead.
    if (!strContainerDisplayWhen.equals("") && !"ALWAYS".equalsIgnoreCase(strVisibleOption)) {
      emitln("visibleWhenResult = pzAuto.handleEvaluateWhen("+getStreamWhenExpressionCode(null, strContainerDisplayWhen)+",\"\", \"\", \"\" );");
      if(!bIsClientWhen) {
        emitln("if (!visibleWhenResult) {").increaseIndent();
          emitln("return null;");
        decreaseIndent(); emitln("}");
      } else {
        String strSWP = (String) LibraryRuntime.getInstance().invokeLibraryRuntime("pega_uiengine_harness", "GetClientWhenProperties--(String)", new Object[] { strContainerDisplayWhen });
        uiAssembly.emitMetadata(UIComponentConstants.PYSTRSWP.getNormalizedName(), strSWP, CONTAINER_META, CONTAINER_COMPONENT);
      }
      uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYWHENRESULT.getNormalizedName(), "visibleWhenResult", CONTAINER_META);
    }

    if (!strExpandedWhen.equals("")) {
      emitln("strExpandedWhenResult = pzAuto.handleEvaluateWhen("+getStreamWhenExpressionCode(null, strExpandedWhen)+",\"\", \"\", \"\" );");
    }

    // Inspector data is added only when the run time is in inspect mode.
    emitln("if(pzAuto.isInspectMode()){").increaseIndent();
    uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYINSPECTORDATA.getNormalizedName(), "pega_uiengine_pzinspection.pzGenerateMetadata(\"Container\", null, null, null, null, null)", CONTAINER_META);
    decreaseIndent(); emitln("}");

    uiAssembly.emitMetadata(UIComponentConstants.PYCONTAINERTYPE.getNormalizedName(), headerType, CONTAINER_META, CONTAINER_COMPONENT);

    // Header, title, image, expansion, deferred-loading and section-index metadata are emitted
    // only for STANDARD or CUSTOM containers.
    if("STANDARD".equalsIgnoreCase(headerType) || "CUSTOM".equalsIgnoreCase(headerType)) {

    uiAssembly.emitMetadata(UIComponentConstants.PYHEADERTYPE.getNormalizedName(), subHeaderType, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadata(UIComponentConstants.SECTIONID.getNormalizedName(), sectionID, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadata(UIComponentConstants.PYCUSTOMHEADER.getNormalizedName(), customHeader, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadata(UIComponentConstants.PYUSINGPAGE.getNormalizedName(), strUsingPage, CONTAINER_META, CONTAINER_COMPONENT);

    // A library check decides whether the title holds JSP. A plain title is stored as metadata
    // exactly as written.
    boolean isNotJSP = (Boolean) LibraryRuntime.getInstance().invokeLibraryRuntime("pega_procom_harness", "IsNotJSP--(String)", new Object[] { strTitle });
    if(isNotJSP) {
      uiAssembly.emitMetadata(UIComponentConstants.PYTITLE.getNormalizedName(), strTitle, CONTAINER_META, CONTAINER_COMPONENT);
    } else {
      // For a JSP title, the generated code turns off direct streaming and saves the current
      // stream. It then renders the title through a nested method, reads the stream back and
      // stores the escaped text as the title. Last it appends the saved content and turns direct
      // streaming back on if it had been on.
      emitln("boolean directStream = ((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)tools).isDirectStreaming();");
      emitln("if(directStream) {");increaseIndent();
      emitln("((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)tools).disableDirectStreaming();");
      decreaseIndent(); emit("}");

      emitln("String currentStream = tools.getCurrentStream();");
      IGeneratedMethod generateTitle = this.createMethod("generateTitle", true);
      emitln("public void ");generateTitle.insertMethodName(generateTitle.put(""));emitln("() {");increaseIndent();
        generateJSPFragment(strTitle);
      decreaseIndent(); emitln("}");
      emitln(generateTitle.close()+"();");

      emitln("String returnString = tools.getCurrentStream();");
      uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYTITLE.getNormalizedName(), "StringUtils.escapeCrossScriptingFilter(returnString)", CONTAINER_META);

      emitln("tools.appendString(currentStream);");
      emitln("if(directStream) {");increaseIndent();
      emitln("((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)tools).forceDirectStreaming();");
      decreaseIndent(); emit("}");
    }

    uiAssembly.emitMetadata(UIComponentConstants.PYIMAGE.getNormalizedName(), imagepath, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadata(UIComponentConstants.PYIMAGETITLE.getNormalizedName(), imagetitle, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadata(UIComponentConstants.PYEXPANDED.getNormalizedName(), expanded, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYEXPANDEDWHENRESULT.getNormalizedName(), "Boolean.toString(strExpandedWhenResult)", CONTAINER_META);
    uiAssembly.emitMetadata(UIComponentConstants.PYEXPANDEDWHEN.getNormalizedName(), strExpandedWhen, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYLOADDEFERRED.getNormalizedName(), bLoadDeferred ? "true" : "false", CONTAINER_META);
    uiAssembly.emitMetadata(UIComponentConstants.SECTIONINDEX.getNormalizedName(), String.valueOf(sectionIndex), CONTAINER_META, CONTAINER_COMPONENT);
    }

    // The portlet flag is emitted only when the run time is not rendering a template.
    emitln("if(!pzAuto.getUIComponentRuntime().isTemplateRendering()){");increaseIndent();
    uiAssembly.emitMetadata(UIComponentConstants.PYJSRCOMPLIANT.getNormalizedName(), pyJSRCompliant ? "true" : "false", CONTAINER_META, CONTAINER_COMPONENT);
    decreaseIndent(); emitln("}");
    // The remaining metadata is emitted for every header type.
    uiAssembly.emitMetadata(UIComponentConstants.PYCONTAINERSTYLE.getNormalizedName(), sectionContainerStyle, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadataAsRaw(UIComponentConstants.PYISCLIENTWHEN.getNormalizedName(), bIsClientWhen ? "true" : "false", CONTAINER_META);
    uiAssembly.emitMetadata(UIComponentConstants.PYISVISIBILITYOPTION.getNormalizedName(), strVisibleOption, CONTAINER_META, CONTAINER_COMPONENT);
    uiAssembly.emitMetadata(UIComponentConstants.PYCONTAINERVISIBLEWHEN.getNormalizedName(), strContainerDisplayWhen, CONTAINER_META, CONTAINER_COMPONENT);
    emitln(" return pg_harnesscontainer;");
    decreaseIndent(); emitln("}");
    // Emits the call to the nested method into the enclosing generated method; assembly's emitted
    // null check relies on this variable name.
    emitln("IUIComponentMetadata containteMetadata = "+generateContainerMetaData.close()+"();");
  }

  /**
   * Emits a method named after the routine and runs the routine at generation time with a fresh
   * buffer at bufIndex. It turns the buffer's JSP into generated code, then emits a call to the
   * new method at the current point. params and paramtypes both need a slot at bufIndex.
   */
  private void processRUFGeneratedJSP(String rufName, String library, Object[] params, String[] paramtypes, int bufIndex) {
    IGeneratedMethod method = createMethod(rufName, true);
    emitln("public void ");method.insertMethodName(method.put(""));emitln("() {").increaseIndent();    
    
      StringBuffer jspBuf = StringBufferFactory.acquire(4098);
      // Replaces the slot at bufIndex with the empty buffer that collects the JSP; the caller's
      // array is mutated in place.
      params[bufIndex] = jspBuf;
      paramtypes[bufIndex] = "StringBuffer";
      // The routine writes its JSP into jspBuf, which is read on the next line.
      TemplateGenerationUtils.invokeRUF(library, rufName, params, paramtypes);
      generateJSPFragment(jspBuf.toString());
      
    decreaseIndent(); emitln("}");
    String methodName = method.close();
    emitln(methodName+"();");
  }

  /**
   * Generation-time API of the current thread; assembly's parameter writes for the header routine
   * go through it.
   */
  private PublicAPI getTools(){
    return this.getThread().getPublicAPI();
  }

  @Override
  public void setGenJava(ClipboardPage aPyGenJava){
    pyGenJava = aPyGenJava;
  }

  public void setHarnessUIAssembly(UIAssembly uiAssembly) {
    this.uiAssembly = uiAssembly;    
  }
  
}	   // END HarnessContainerStreamSupport
