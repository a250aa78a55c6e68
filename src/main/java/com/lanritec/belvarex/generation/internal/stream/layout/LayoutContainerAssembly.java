/*
 * Generates the Java source for one layout container. The constructor reads section and layout
 * metadata into flags. doAssembly then emits a generated pzLayoutContainer method, followed by a
 * call to it. Inside that method, helper methods emit code that fills a metadataPage, registers
 * client expressions and wraps the header and body in visibility and privilege guards. The body
 * goes into a nested pzLayoutBody method. Emission order matters because later generated lines use
 * variables declared by earlier ones. These include metadataPage, expressionId,
 * containerComponent, runtimeContextTree and pyVisibility. layoutMetaProps and the first section
 * body page are shared, and some values are rewritten before they are read back.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The flags are computed once in the constructor from the section and layout pages, so an instance
 * reflects a single section/layout pair, and every emitting method branches on them.
 */
public class LayoutContainerAssembly extends LayoutAssembly
    implements IUIComponentAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: LayoutContainerAssembly.java 206014 2016-07-29 15:36:36Z SampleUser $");
  private static final LogHelper oLog = new LogHelper(LayoutContainerAssembly.class);
  /**
   * This logger is keyed by a plain name rather than this class, so doAssembly's debug line goes
   * to the category shared under that name.
   */
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
  private static final String D_LONG_POLL = "D_LongPoll";
  private String metaDataClass = "Pega-UI-Component-Container";
  /**
   * True when either the bLoadDeferred or the isLayoutDeferLoad flag evaluates true. It switches
   * both generated method signatures to take one String argument.
   */
  private boolean bLoadDeferred = false;
  private boolean isHeaderApplied = false;
  private boolean isExpandedOnLoad = false;
  /**
   * Set for a deferred section include that starts collapsed. Its body method then becomes an
   * external entry whose content loads only for the "deferLoad" token.
   */
  private boolean isSectionDeferLoadedCollapsed = false;
  private boolean isSectionDeferLoaded = false;
  private boolean isSectionInclude = false;
  private boolean isHarnessInclude = false;
  private boolean isSimpleLayout = false;

  public LayoutContainerAssembly(ClipboardPage sectionpage, ClipboardPage layoutpage, ClipboardPage genjav, HashStringMap argHash)
  {
    super(sectionpage, layoutpage, genjav, argHash);
    // Read from the first section body only. It is used solely to skip generating a defer-load
    // retrieval activity in layoutBodyWrapper.
    this.isSimpleLayout = "SIMPLELAYOUT".equals(this.pg_thisSection.getStringIfPresent(".pySectionBody(1).pyBodyType"));
    String headerType = this.layoutMetaProps.getString("pyHeaderType");
    // A header is assembled only when the header type is not NO_HEADER and upgradeHeader also
    // evaluates true.
    this.isHeaderApplied = ((!(headerType.equals("NO_HEADER"))) && (evaluateIfTrue("upgradeHeader")));
    this.bLoadDeferred = ((evaluateIfTrue("bLoadDeferred")) || (evaluateIfTrue("isLayoutDeferLoad")));

    // Defaults to expanded, and only COLLAPSIBLE headers consult pyExpanded. Example: COLLAPSIBLE
    // with pyExpanded false gives false here, and if the layout is also a deferred section
    // include, isSectionDeferLoadedCollapsed becomes true.
    this.isExpandedOnLoad = true;
    if ("COLLAPSIBLE".equals(headerType)) {
      this.isExpandedOnLoad = this.pg_thisSection.getBoolean("pyExpanded");
    }

    this.isHarnessInclude = layoutpage.getBoolean("pyIsHarness");
    this.isSectionInclude = "SECTIONINCLUDE".equals(this.layoutMetaProps.getString("sLayoutType"));
    // Only the bLoadDeferred flag counts here, not isLayoutDeferLoad. Any deferred section include
    // therefore also has bLoadDeferred true, so its generated methods always carry the String
    // parameter that the external entries declare.
    this.isSectionDeferLoaded = (this.isSectionInclude) && (evaluateIfTrue("bLoadDeferred"));
    this.isSectionDeferLoadedCollapsed = ((this.isSectionDeferLoaded) && (!(this.isExpandedOnLoad)));
  }

  @Override
  public String doAssembly()
  {
    // All output is written through the assembler as a side effect, and the returned string is
    // always null.
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + this.pg_thisSection.getReference());

    createMetadataPage();
    return null;
  }

  /**
   * Emits the whole container method and the call to it. It drives layoutWrapperOuter,
   * layoutWrapperInner, layoutHeader and layoutBodyWrapper in that order, so their generated lines
   * land inside this method's braces.
   */
  private void createMetadataPage()
  {
    String methodName = "pzLayoutContainer";
    IGeneratedMethod method = this.assembler.createMethod(methodName, true);

    // Only an expanded deferred section include is exposed as an external entry. Its methodName
    // parameter defaults to "", which the generated body treats as "render now".
    if ((this.isSectionDeferLoaded) && (!(this.isSectionDeferLoadedCollapsed))) {
      method.declareExternalEntry();
      method.declareExternalParameter("methodName", "String", "");
    }

    this.assembler.emit("public void ");

    // put("") reserves the spot for the name and insertMethodName fills it. The name used for the
    // calls at the end is whatever close() returns, not the literal above.
    method.insertMethodName(method.put(""));

    // The signature must match the call emitted at the end: deferred calls pass one String and
    // others pass none.
    if (this.bLoadDeferred)
      this.assembler.emitln("(String methodName) {");
    else {
      this.assembler.emitln("() {");
    }
    String metadataName = "metadataPage";
    String componentName = "pxLayoutContainer";

    // The generated metadataPage variable must exist before any helper emits metadataPage.put
    // lines, so this comes first.
    this.assembler.getUIAssembly().emitNewMetadataInstance(metadataName);

    this.assembler.getUIAssembly().emitMetadata(UIComponentConstants.PYPROCESSCHILDREN.getNormalizedName(), "false", metadataName, componentName);

    String strContainerDisplayWhen = this.layoutMetaProps.getString("pyContainerVisibleWhen");
    // A container expression that cannot run on the client has pyClientWhen forced to false.
    // generateClientExpressionsData then skips registering it, and the server-side guard below
    // takes over.
    if (!this.assembler.getUIAssembly().isValidClientExpression(strContainerDisplayWhen)) {
      this.layoutMetaProps.putString("pyClientWhen", "false");
    }

    // Declares expressionId, expression and their _BV counterparts in generated code. It also may
    // rewrite pyIsClientWhen on the section body before it is read further down.
    generateClientExpressionsData(metadataName);

    layoutWrapperOuter();

    layoutWrapperInner();

    // containerComponent is declared before the lines that call beginComponent, forceReload and
    // addPropertyToMetadata on it.
    this.assembler.emitln("IUIComponent containerComponent = pzAuto.getUIComponent();");

    // The server-side guard applies only to a non-empty expression that is not evaluated on the
    // client.
    boolean isVisibilityApplied = (strContainerDisplayWhen != null) && (!(strContainerDisplayWhen.isEmpty())) && (!(evaluateIfTrue("pyClientWhen")));
    String visibility = "boolean pyVisibility = false;";
    String visibilityWhenUniqueId = "";

    if (isVisibilityApplied) {
      visibilityWhenUniqueId = this.assembler.getUIAssembly().getStreamUniqueID();
      // Example: expression E with unique id 7 yields "boolean pyVisibility = false;pyVisibility =
      // runtimeContextTree.beginVisibleWhen(<code for E>, 7)".
      visibility = visibility + "pyVisibility = runtimeContextTree.beginVisibleWhen(" + this.assembler.getStreamWhenExpressionCode(null, strContainerDisplayWhen) + ", " + visibilityWhenUniqueId + ")";
    }

    String privilegeToView = this.pg_thisSection.getProperty("pySectionBody").getPageValue(1).getString("pyPrivilegeView").trim();
    boolean isViewPrivilegeApplied = (privilegeToView != null) && (!"".equals(privilegeToView));
    String viewPrevilageUniqueId = "";

    // With both guards the privilege check is joined by &&, so both must pass. With the privilege
    // alone, the assignment prefix is added instead.
    if (isViewPrivilegeApplied) {
      if (isVisibilityApplied)
        visibility = visibility + " && ";
      else {
        visibility = visibility + "pyVisibility = ";
      }
      viewPrevilageUniqueId = this.assembler.getUIAssembly().getStreamUniqueID();
      visibility = visibility + "runtimeContextTree.beginViewPrivilege(\"" + privilegeToView + "\", " + viewPrevilageUniqueId + ")";
    }

    // runtimeContextTree is declared only when some guard applies, matching the end calls emitted
    // for the same condition. bVisibilityApplied is recorded in layoutMetaProps for other code
    // reading it.
    if ((isVisibilityApplied) || (isViewPrivilegeApplied)) {
      this.layoutMetaProps.put("bVisibilityApplied", "true");
      this.assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree runtimeContextTree = pzAuto.getUIComponentRuntime().getRuntimeContextTree();");
      this.assembler.emit(visibility + ";");
    }
    ClipboardPage pg_thisSectionBody = this.pg_thisSection.getPage(".pySectionBody(1)");
    boolean isTemplatizedGrid = false;
    ClipboardProperty cp_sectionBd = this.pg_thisSection.getProperty("pySectionBody");

    // A templatized grid is detected only when there are exactly three body entries and the second
    // is a REPEATING RepeatGrid with pyNextGenGrid "true". Such grids skip the server-side body
    // visibility block.
    if (cp_sectionBd.size() == 3) {
      ClipboardPage secondPage = cp_sectionBd.getPageValue(2);

      if ((secondPage.getString("pyBodyType").equalsIgnoreCase("REPEATING")) && (secondPage.getString("pyRepeatDirection").equalsIgnoreCase("RepeatGrid"))) {
        ClipboardPage pgGridProps = secondPage.getPage("pyGridProps");
        boolean bNextGenGrid = "true".equals(pgGridProps.getString("pyNextGenGrid"));
        if (bNextGenGrid) {
          isTemplatizedGrid = true;
        }
      }
    }
    String pyDisplayWhen_BV = pg_thisSectionBody.getString("pyDisplayWhen");
    String pyClientWhen_BV = pg_thisSectionBody.getString("pyIsClientWhen");
    boolean pyIsDirectChildDynamicLayoutGroup = false;

    // Walk up to the fifth ancestor page of the section
    int k = 5;
    ClipboardPage cpParentLayoutPg = this.pg_thisSection;
    while ((cpParentLayoutPg != null) && (k > 0)) {
      cpParentLayoutPg = cpParentLayoutPg.getParentPage();
      --k;
    }

    // If the chain has fewer than five ancestors the loop ends on null and the flag stays false.
    if (cpParentLayoutPg != null) {
      pyIsDirectChildDynamicLayoutGroup = cpParentLayoutPg.getBoolean("pyIsRepeatLayoutGroup");
    }

    boolean isBodyVisibilityApplied = (pyDisplayWhen_BV != null) && (!(pyDisplayWhen_BV.isEmpty()));

    boolean isBodyVisibilityRunOnClient = Boolean.parseBoolean(pyClientWhen_BV);

    // This value is always "true" or "false", so the key is emitted unconditionally.
    emitIfValueIsNotEmpty(UIComponentConstants.PYISSECTIONINCLUDE.getNormalizedName(), this.isSectionInclude + "", "pxLayoutContainer");

    // The same key can be emitted from two sources: the ancestor's repeat-layout-group flag, but
    // only when true, and then the layout metadata value whenever it is non-empty.
    if (pyIsDirectChildDynamicLayoutGroup) {
      emitIfValueIsNotEmpty(UIComponentConstants.PYDLCHILD.getNormalizedName(), String.valueOf(pyIsDirectChildDynamicLayoutGroup), "pxLayoutContainer");
    }
    emitIfValueIsNotEmpty(UIComponentConstants.PYDLCHILD.getNormalizedName(), this.layoutMetaProps.getString("pyIsDirectChildDynamicLayout"), "pxLayoutContainer");

    emitIfValueIsNotEmpty(UIComponentConstants.PYLGCHILD.getNormalizedName(), this.layoutMetaProps.getString("pyIsDirectChildLayoutGroup"), "pxLayoutContainer");

    emitIfValueIsNotEmpty(UIComponentConstants.PYLAYOUTMODE.getNormalizedName(), this.layoutMetaProps.getString("layoutMode"), "pxLayoutContainer");

    String containerCustomClass = this.layoutMetaProps.getString("pyContainerCustomClass");

    // A non-literal custom class is treated as a property reference that generated code resolves
    // and registers at runtime, ignoring any exception. Double quotes are escaped so the reference
    // fits a Java string literal; for example a"b becomes a\"b.
    if ((containerCustomClass != null) && (!"".equals(containerCustomClass)) && (!(StringUtils.isLiteral(containerCustomClass)))) {
      this.assembler.emitln("String containerCustomClass = null;");
      this.assembler.emitln("try{");
      this.assembler.emitln("containerCustomClass = tools.getProperty(\"" + containerCustomClass.replaceAll("\"", "\\\\\"") + "\").getReference() ;");
      this.assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(containerCustomClass);");
      this.assembler.emitln("}catch(Exception ex){");
      this.assembler.emitln("}");
    }
    emitIfValueIsNotEmpty(UIComponentConstants.PYCONTAINERCUSTOMCLASS.getNormalizedName(), containerCustomClass, "pxLayoutContainer");

    // In generated code an empty methodName means the container is rendered in place, so the
    // component is forced to reload.
    if (this.bLoadDeferred) {
      this.assembler.emitln("if(\"\".equals(methodName)) {");
      this.assembler.emitln("containerComponent.forceReload();");
      this.assembler.emitln("}");
    }

    if (this.isSectionDeferLoadedCollapsed) {
      emitIfValueIsNotEmpty(UIComponentConstants.PYISSECTIONDEFERLOADED.getNormalizedName(), "true", "pxLayoutContainer");
    }

    // The unique ids chosen for the guards are recorded in a nested pxWhenIdentifiers page
    // embedded in metadataPage, tying runtime begin calls to metadata.
    if ((isVisibilityApplied) || (isViewPrivilegeApplied)) {
      this.assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
      if (isVisibilityApplied) {
        this.assembler.getUIAssembly().emitMetadataAsRaw("pyVisibilityWhenId", visibilityWhenUniqueId, "pxWhenIdentifiers");
      }
      if (isViewPrivilegeApplied) {
        this.assembler.getUIAssembly().emitMetadataAsRaw("pyViewPrivilegeWhenId", viewPrevilageUniqueId, "pxWhenIdentifiers");
      }
      this.assembler.getUIAssembly().emitEmbedMetadata("pxWhenIdentifiers", "pxWhenIdentifiers", metadataName);
    }

    // For an expanded deferred include, parameters and ADP properties are emitted only when the
    // container is invoked with a non-empty methodName. D_LongPoll pages defer storeParams to
    // generatePropertiesForADP, which calls it after its own checks.
    if ((this.isSectionDeferLoaded) && (!(this.isSectionDeferLoadedCollapsed))) {
      String pyUsingPage = this.pg_thisSection.getPage(".pySectionBody(1)").getString("pyUsingPage");
      this.assembler.emitln("if(!\"\".equals(methodName)) {");
      if (!("D_LongPoll".equals(pyUsingPage))) {
        storeParams();
      }
      generatePropertiesForADP();
      this.assembler.emitln("}");
    }
    // Harness includes neither begin nor end a component. The matching endComponent below uses the
    // same test so the two stay paired.
    if (!(this.isHarnessInclude)) {
      this.assembler.emitln("containerComponent.beginComponent(\"pxLayoutContainer\",metadataPage);");
    }

    if ((isVisibilityApplied) || (isViewPrivilegeApplied)) {
      this.assembler.emitln("if(pyVisibility) {");
    }
    // In an offline template, methodName is cleared so the content renders inline instead of being
    // deferred.
    if (this.bLoadDeferred) {
      this.assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
      this.assembler.emitln("methodName = \"\";");
      this.assembler.emitln("}");

      // The opening brace emitted here is closed after layoutHeader for both branches below.
      if ((evaluateIfTrue("pyIsDirectChildLayoutGroup")) && (this.isSectionInclude)) {
        this.assembler.emitln("if(!\"\".equals(methodName)) {");
      }
      else if ((this.isSectionInclude) && (!(this.isSectionDeferLoadedCollapsed))) {
        this.assembler.emitln("if(\"\".equals(methodName)) {");
      }
    }

    layoutHeader();

    // This condition is the union of the two opening conditions above, rearranged, so a brace is
    // closed exactly when one was opened.
    if ((this.bLoadDeferred) && (this.isSectionInclude) && ((evaluateIfTrue("pyIsDirectChildLayoutGroup")) || (!(this.isSectionDeferLoadedCollapsed)))) {
      this.assembler.emitln("}");
    }

    // Body visibility props are always recorded. Evaluation is client-side when flagged, and
    // otherwise server-side unless the layout is a templatized grid.
    if (isBodyVisibilityApplied) {
      String strRWP = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "GetClientWhenProperties", new Object[] { pyDisplayWhen_BV });
      this.layoutMetaProps.put("pyShowWhenProps_BV", strRWP);
      if (isBodyVisibilityRunOnClient) {
        this.layoutMetaProps.put("pyClientWhen_BV", pyClientWhen_BV);
      }
      else if (!(isTemplatizedGrid)) {
        String bodyVisibilityId = this.assembler.getUIAssembly().getStreamUniqueID();
        // A pxWhenIdentifiers instance is created here only if the container guards did not
        // already create one.
        if (!((isVisibilityApplied) || (isViewPrivilegeApplied)))
        {
          this.assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
        }
        this.assembler.emit("boolean pyVisibility_BV = pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginVisibleWhen(" + this.assembler.getStreamWhenExpressionCode(null, pyDisplayWhen_BV) + ", " + bodyVisibilityId + ");");
        this.assembler.getUIAssembly().emitMetadataAsRaw("pyBodyVisibilityWhenId", bodyVisibilityId, "pxWhenIdentifiers");

        this.assembler.getUIAssembly().emitEmbedMetadata("pxWhenIdentifiers", "pxWhenIdentifiers", metadataName);
      }
    }

    // Uses the same condition as the emission of pyVisibility_BV, so the variable exists whenever
    // this guard references it.
    if ((!(isTemplatizedGrid)) && (isBodyVisibilityApplied) && (!(isBodyVisibilityRunOnClient))) {
      this.assembler.emitln("if(pyVisibility_BV) {");
    }
    layoutBodyWrapper();

    if ((!(isTemplatizedGrid)) && (isBodyVisibilityApplied) && (!(isBodyVisibilityRunOnClient))) {
      this.assembler.emitln("}");
      this.assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endVisibleWhen();");
    }

    // Closes the pyVisibility block before endComponent, keeping the component's begin and end
    // outside the guard.
    if ((isVisibilityApplied) || (isViewPrivilegeApplied)) {
      this.assembler.emitln("}");
    }

    if (!(this.isHarnessInclude)) {
      this.assembler.emitln("containerComponent.endComponent();");
    }

    if ((isVisibilityApplied) || (isViewPrivilegeApplied)) {
      // End calls run in reverse of the begin order: privilege was appended after visibility, so
      // it is ended first.
      if (isViewPrivilegeApplied)
        this.assembler.emitln("runtimeContextTree.endViewPrivilege();");
      if (isVisibilityApplied) {
        this.assembler.emitln("runtimeContextTree.endVisibleWhen();");
      }

    }

    this.assembler.emitln("}");

    // Closing the method yields the final name, and from here on the calls to it are emitted.
    methodName = method.close();

    // The optional RDL parameter method is called just before the container method.
    if (!("".equals(this.layoutMetaProps.getString("rdlParamMethod"))) && (this.layoutMetaProps.getString("rdlParamMethod") != null)) {
      this.assembler.emitln(this.layoutMetaProps.getString("rdlParamMethod") + "();");
    }
    // Deferred calls pass the method's own name (deferred render) or "" (immediate render). A
    // layout-group child that is not a section include chooses at runtime: the active layout gets
    // "", others their name. Example: isActiveLayout "true" gives name(""), so the body receives
    // "deferLoad" and renders content.
    if (this.bLoadDeferred) {
      if (("true".equalsIgnoreCase(this.layoutMetaProps.getString("pyIsDirectChildLayoutGroup"))) && (!(this.isSectionInclude))) {
        this.assembler.emitln("if(\"true\".equals(tools.getParamValue(\"isActiveLayout\")))");
        this.assembler.emitln(methodName + "(\"\");");
        this.assembler.emitln("else");
        this.assembler.emitln(methodName + "(\"" + methodName + "\");");
      }
      else
      {
        this.assembler.emitln(methodName + "(\"" + methodName + "\");");
      }
    }
    else this.assembler.emitln(methodName + "();");
  }

  /**
   * Delegates to the UI assembly only when the constructor decided a header applies; otherwise
   * emits nothing.
   */
  private void layoutHeader()
  {
    if (this.isHeaderApplied)
      this.assembler.getUIAssembly().assembleLayoutHeader(this.sectionPage, this.pg_thisSection, this.pyGenJava, this.layoutMetaProps);
  }

  /**
   * Emits the nested pzLayoutBody method, records its name in metadata, adds custom CSS classes,
   * and emits the call to it. All of this happens before the container method's closing brace, so
   * methodName in the emitted call is the container's parameter.
   */
  private void layoutBodyWrapper()
  {
    String methodName = "pzLayoutBody";
    IGeneratedMethod method = this.assembler.createMethod(methodName, true);

    this.assembler.emit("public void ");

    method.insertMethodName(method.put(""));

    // A collapsed deferred include exposes the body as an external entry whose lazyLoadToken
    // defaults to "deferLoad", so an external call without arguments loads the content.
    if (this.isSectionDeferLoadedCollapsed) {
      method.declareExternalEntry();
      method.declareExternalParameter("lazyLoadToken", "String", "deferLoad");
    }

    if (this.bLoadDeferred)
      this.assembler.emitln("(String lazyLoadToken) {");
    else {
      this.assembler.emitln("() {");
    }
    String sectionContent = (String)this.layoutMetaProps.get("sSectionBodyContent");

    // When collapsed, content is emitted only on the "deferLoad" token. The else branch is empty,
    // so the initial render produces no body.
    if (this.isSectionDeferLoadedCollapsed) {
      this.assembler.emitln("if (\"deferLoad\".equals(lazyLoadToken)) {");
      if (this.layoutMetaProps.getString("deferLoadRetrievalActivityMethodName") != null)
        this.assembler.emitln(this.layoutMetaProps.getString("deferLoadRetrievalActivityMethodName") + "();");
      invokeLayoutMethod(sectionContent);
      this.assembler.emitln("} else {");

      this.assembler.emitln("}");
    }
    else {
      // For other deferred layouts a named retrieval-activity method is called if present;
      // otherwise one is generated, unless the layout is simple.
      if (this.bLoadDeferred) {
        this.assembler.emitln("if(\"deferLoad\".equals(lazyLoadToken)) {");

        if (this.layoutMetaProps.getString("deferLoadRetrievalActivityMethodName") != null)
          this.assembler.emitln(this.layoutMetaProps.getString("deferLoadRetrievalActivityMethodName") + "();");
        else if (!(this.isSimpleLayout)) {
          LayoutGeneratorUtils.DeferLoadRetrievalActivity(this.pg_thisSection, this.pyGenJava, (AssemblyStreamSupport)this.assembler);
        }
      }
      invokeLayoutMethod(sectionContent);
      if (this.bLoadDeferred) {
        // A deferred, not-yet-loaded body instead asks the runtime to load the loading-message
        // section under a fresh unique id.
        this.assembler.emitln("}else {");
        this.assembler.emitln("Map<String, Object> loadingSectionInfo = new HashMap<String, Object>();");
        this.assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection(" + this.assembler.getUIAssembly().getStreamUniqueID() + ", \"pyLoadingMessage\", loadingSectionInfo);");
        this.assembler.emitln("}");
      }
    }

    this.assembler.emitln("}");

    methodName = method.close();

    // A collapsed include stores the body's literal generated name so it can be invoked later. An
    // expanded deferred include stores the container's runtime methodName, and only when it is
    // non-empty.
    if (this.isSectionDeferLoadedCollapsed)
      this.assembler.emitln("containerComponent.addPropertyToMetadata(\"" + UIComponentConstants.PYMETHODNAME.getNormalizedName() + "\", \"" + methodName + "\");");
    else if (this.isSectionDeferLoaded) {
      this.assembler.emitln("if(!\"\".equals(methodName))");
      this.assembler.emitln("containerComponent.addPropertyToMetadata(\"" + UIComponentConstants.PYMETHODNAME.getNormalizedName() + "\", methodName);");
    }

    this.assemblyHelper.generateCustomCSSClasses(this.pg_thisSection, "containerComponent", "addPropertyToMetadata");
    // The body's token is derived from the container's argument. An empty methodName maps to
    // "deferLoad" and the content renders; a non-empty one maps to "", which shows the loading
    // section, or nothing when collapsed.
    if (this.bLoadDeferred)
      this.assembler.emitln(methodName + "(\"\".equals(methodName) ? \"deferLoad\" : \"\");");
    else this.assembler.emitln(methodName + "();");
  }

  /**
   * Emits runtime metadata for a data page bound to the first section body. It does so only for a
   * deferred include with pyGenJava present, a non-empty using page and a non-empty ADP method
   * name; otherwise it emits nothing.
   */
  private void generatePropertiesForADP() {
    if (((this.isSectionDeferLoaded) || (this.isSectionDeferLoadedCollapsed)) && (this.pyGenJava != null)) {
      String pyUsingPage = "";
      String ADPParamsToAvoid = "";
      if (this.pg_thisSection.getPage(".pySectionBody(1)") != null) {
        pyUsingPage = this.pg_thisSection.getPage(".pySectionBody(1)").getString("pyUsingPage");
      }
      if ((pyUsingPage != null) && (!("".equals(pyUsingPage)))) {
        String apdMethodName = this.layoutMetaProps.getString("pzIsADPMethodName");
        // Returning here also skips the storeParams call that D_LongPoll pages rely on from this
        // method.
        if ((apdMethodName == null) || (apdMethodName.isEmpty())) {
          return;
        }
        // The generated code decides at runtime, through the named ADP method, whether the
        // metadata puts below execute.
        this.assembler.emitln("boolean includeADPParam = " + apdMethodName + "();");

        if (("D_LongPoll".equals(pyUsingPage))) {
          storeParams();
        }
        this.assembler.increaseIndent().emitln("int DPScope = pega.getDeclarativePageUtils().getDeclarePageScope(\"" + pyUsingPage + "\");");

        ClipboardPage adpParams = this.pg_thisSection.getPage(".pySectionBody(1)").getProperty("pyDeclareParams").getPageValue();
        String ADPParamList = "";
        if (adpParams != null) {
          // Builds a brace-wrapped list of 'name':'value' pairs separated by ';'. Empty values and
          // pyTempPlaceHolder are skipped. Example: A = "x" (literal) and B = .Prop give
          // {'A':'x';'B':'"+ <token for .Prop> +"'}.
          Iterator adpParamsIter = adpParams.keySet().iterator();
          ADPParamList = "{";
          while (adpParamsIter.hasNext()) {
            String ADPParamName = adpParamsIter.next().toString();
            String ADPParamValue = adpParams.getString(ADPParamName);
            if (!(ADPParamValue.equals(""))) {
              if (ADPParamName.equalsIgnoreCase("pyTempPlaceHolder"))
              {
                continue;
              }
              ArrayList propRefList = new ArrayList();
              Object[] args = { ADPParamValue };
              Object[] args2 = { ADPParamValue, propRefList, Boolean.valueOf(false), Boolean.valueOf(false) };
              if (((Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", args)).booleanValue())
              {
                // The value is known to be non-empty here, so checking its first and last
                // characters for surrounding quotes is in range.
                if ((ADPParamValue.charAt(0) == '"') && (ADPParamValue.charAt(ADPParamValue.length() - 1) == '"')) {
                  ADPParamValue = ADPParamValue.substring(1, ADPParamValue.length() - 1);
                }

                if (!("{".equals(ADPParamList))) {
                  ADPParamList = ADPParamList + ";";
                }
                ADPParamList = ADPParamList + "'" + ADPParamName + "':'" + ADPParamValue + "'";
              } else {
                // Non-literal values without a dot produce no entry. Values with a dot are spliced
                // into the generated string by closing and reopening its quotes around a runtime
                // expression.
                int dotIndex = ADPParamValue.indexOf(".");
                if (dotIndex != -1) {
                  if (!("{".equals(ADPParamList))) {
                    ADPParamList = ADPParamList + ";";
                  }
                  String propToken = "tools.getProperty(\"" + ADPParamValue + "\").getStringValue()";
                  boolean bDisableAutoRefresh = this.tools.getParamAsBoolean('T', "bDisableAutoRefresh");
                  // Unless auto-refresh is disabled by the T-typed parameter, the token comes from
                  // the control action tokenizer instead of a plain getProperty call.
                  if (!(bDisableAutoRefresh)) {
                    propToken = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzControlActionTokenizer", args2);
                  }
                  ADPParamList = ADPParamList + "'" + ADPParamName + "':'\"+ " + propToken + " +\"'";
                }
              }

              if ("".equals(ADPParamsToAvoid))
                ADPParamsToAvoid = ADPParamsToAvoid + "\"" + ADPParamName + "\"";
              else {
                ADPParamsToAvoid = ADPParamsToAvoid + ",\"" + ADPParamName + "\"";
              }
            }
          }
          ADPParamList = ADPParamList + "}";
        }

        // All of these puts run only when includeADPParam is true at runtime. The list string is
        // embedded as-is inside a Java string literal.
        this.assembler.emitln("if(includeADPParam) {");

        this.assembler.increaseIndent().emitln("metadataPage.put(\"isADP\", \"1\");");
        this.assembler.increaseIndent().emitln("metadataPage.put(\"pyAssociateRequestor\", String.valueOf(((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isAssociateRequestor()));");

        this.assembler.increaseIndent().emitln("metadataPage.put(\"pyDPScope\", String.valueOf(DPScope));");
        this.assembler.increaseIndent().emitln("metadataPage.put(\"pySectionId\", \"" + this.pg_thisSection.getString("pySectionId") + "\");");
        this.assembler.increaseIndent().emitln("metadataPage.put(\"pyDPParams\", \"" + ADPParamList + "\");");
        this.assembler.increaseIndent().emitln("metadataPage.put(\"pyUsingPage\", \"" + pyUsingPage + "\");");

        this.assembler.decreaseIndent().emitln("}");
      }
    }
  }

  /**
   * A single fresh id serves both the runtime parameter-page registration and the parampg metadata
   * entry, linking the two.
   */
  private void storeParams() {
    String paramPageUniqueId = this.assembler.getUIAssembly().getStreamUniqueID();
    this.assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addParameterPage(" + paramPageUniqueId + ");");
    this.assembler.getUIAssembly().emitMetadataAsRaw("parampg", paramPageUniqueId, "metadataPage");
  }

  /**
   * Null content emits nothing. JSP content goes through fragment generation, and anything else is
   * emitted verbatim as Java.
   */
  private void invokeLayoutMethod(String sectionContent) {
    if (sectionContent != null) {
      if (evaluateIfTrue("bContainsJSP"))
        this.assembler.generateJSPFragment(sectionContent);
      else
        this.assembler.emitln(sectionContent);
    }
  }

  /**
   * Emits inner-wrapper metadata, except pySectionIndex for SimpleDiv, plus expand-state handling
   * when bIncludeWhenForExpanded is "true".
   */
  private void layoutWrapperInner()
  {
    emitIfNotEmpty("pyInnerDivId", "pxLayoutContainer");
    emitIfNotEmpty("pyContainerStyle", "pxLayoutContainer");

    if (!("SimpleDiv".equals(this.layoutMetaProps.getString("layoutMode")))) {
      emitIfNotEmpty("pySectionIndex", "pxLayoutContainer");
    }

    if ("true".equals(this.layoutMetaProps.get("bIncludeWhenForExpanded"))) {
      String headerType = this.layoutMetaProps.getString("pyHeaderType");
      // Deferred collapsible layouts call a prepared method to set the expand parameter instead of
      // computing it inline.
      if ((this.bLoadDeferred) && ("COLLAPSIBLE".equals(headerType)) && (this.layoutMetaProps.getString("pzSetExpandParamMethod") != null)) {
        this.assembler.emitln(this.layoutMetaProps.getString("pzSetExpandParamMethod") + "();");
      }

      // Non-collapsible layouts compute the expand key at runtime as EXPANDED + sectionId, plus
      // the index when expandRL is true. Example: sectionId S1, expandRL true, index 3 gives
      // "EXPANDEDS13", which is saved as expandParam.
      if (!("COLLAPSIBLE".equals(headerType))) {
        this.assembler.emitln("boolean bExpandRL=tools.getParamAsBoolean(ImmutablePropertyInfo.TYPE_TRUEFALSE,\"expandRL\");");
        this.assembler.emitln("String param_Index=tools.getParamValue(\"index\");\n\t" + "String expandedSecId=" + "\"" + "\"" + ";");
        this.assembler.emitln("String expandRLExprValue=(bExpandRL?param_Index:\"" + "\"" + "\");");
        this.assembler.emitln("expandedSecId=\"EXPANDED" + this.layoutMetaProps.get("sectionId") + "\" + expandRLExprValue;");
        this.assembler.emitln("tools.putSaveValue(\"expandParam\", expandedSecId);");
      }
    }
  }

  /**
   * Declares the expression variables unconditionally, since later generated lines test them
   * whether or not an expression was registered.
   */
  private void generateClientExpressionsData(String metadataName) {
    String strContainerDisplayWhen = this.layoutMetaProps.getString("pyContainerVisibleWhen");
    this.assembler.emitln("String expressionId = null;");
    this.assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression = null;");
    // The container expression is registered on the client only when pyClientWhen is true and the
    // layout is not a direct child of a layout group. Double quotes become single quotes before
    // escaping.
    if ((evaluateIfTrue("pyClientWhen")) && (!(evaluateIfTrue("pyIsDirectChildLayoutGroup")))) {
      this.assembler.emitln("expressionId = " + this.assembler.getUIAssembly().getStreamUniqueID() + ";");
      String strShowWhenExpr = StringUtils.escapeIntoJavaString(strContainerDisplayWhen.replace("\"", "'"));
      this.assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"showWhen\", \"" + strShowWhenExpr + "\", expressionId);");
      this.assembler.emitln("expressionId = expression.getId();");
    }
    ClipboardPage pg_thisSectionBody = this.pg_thisSection.getPage(".pySectionBody(1)");
    String pyDisplayWhen_BV = pg_thisSectionBody.getString("pyDisplayWhen");
    String pyClientWhen_BV = pg_thisSectionBody.getString("pyIsClientWhen");
    // Writing "false" back to the section body page matters because createMetadataPage reads
    // pyIsClientWhen again after this runs, and switches to server-side body visibility.
    if (!(this.assembler.getUIAssembly().isValidClientExpression(pyDisplayWhen_BV))) {
      pg_thisSectionBody.putString("pyIsClientWhen", "false");
      pyClientWhen_BV = "false";
    }

    boolean isBodyVisibilityRunOnClient = Boolean.parseBoolean(pyClientWhen_BV);

    this.assembler.emitln("String expressionId_BV = null;");
    this.assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression_BV = null;");
    if ((!(StringUtils.isBlank(pyDisplayWhen_BV))) && (isBodyVisibilityRunOnClient)) {
      this.assembler.emitln("expressionId_BV = " + this.assembler.getUIAssembly().getStreamUniqueID() + ";");
      String strBodyWhenExpr = StringUtils.escapeIntoJavaString(pyDisplayWhen_BV.replace("\"", "'"));
      this.assembler.emitln("expression_BV = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"showWhen\", \"" + strBodyWhenExpr + "\", expressionId_BV);");
      this.assembler.emitln("expressionId_BV = expression_BV.getId();");
    }

    String strRefreshExpr = pg_thisSectionBody.getStringIfPresent("pyRefreshWhen");
    if (!(StringUtils.isBlank(strRefreshExpr))) {
      strRefreshExpr = StringUtils.escapeIntoJavaString(strRefreshExpr.replace("\"", "'"));
      // The refresh-when expression reuses the container expression id when one was set, otherwise
      // a fresh one. expression is reassigned to the refresh-when expression that the addActivity
      // and addDataTransform calls below target.
      this.assembler.emitln("if(StringUtils.isBlank(expressionId)) {").increaseIndent();
      this.assembler.emitln("expressionId = " + this.assembler.getUIAssembly().getStreamUniqueID() + ";");
      this.assembler.decreaseIndent().emitln("}");

      this.assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"sectionRefreshWhen\",  \"" + strRefreshExpr + "\",expressionId);");

      String strRWPreActivity = "";
      StringBuffer tempBuffer = new StringBuffer();
      strRWPreActivity = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGetRefreshWhenPreActivity", new Object[] { pg_thisSectionBody, null, tempBuffer, this.pyGenJava });

      if (!(StringUtils.isBlank(strRWPreActivity))) {
        // The helper's buffered output is emitted as plain Java by stripping the scriptlet
        // markers.
        this.assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));

        // An appendString-wrapped result is unwrapped, then split on commas. One, two or three
        // pieces map to the addActivity arguments, and three are accepted only if the third
        // contains '=' after its first character. More pieces emit nothing.
        if ((strRWPreActivity.startsWith("<%tools.appendString(")) && (strRWPreActivity.endsWith(");%>"))) {
          strRWPreActivity = strRWPreActivity.replace("<%tools.appendString(\"", "").replace("\");%>", "");
        }
        String[] preActivityList = strRWPreActivity.split(",");
        if (preActivityList.length == 1)
          this.assembler.emitln("expression.addActivity(\"sectionRefreshWhen\", \"" + preActivityList[0] + "\", null, null);");
        else if (preActivityList.length == 2)
          this.assembler.emitln("expression.addActivity(\"sectionRefreshWhen\", \"" + preActivityList[0] + "\", \"" + preActivityList[1] + "\", null);");
        else if ((preActivityList.length == 3) && 
          (preActivityList[2].indexOf("=") > 0)) {
          this.assembler.emitln("expression.addActivity(\"sectionRefreshWhen\", \"" + preActivityList[0] + "\", \"" + preActivityList[1] + "\", \"" + preActivityList[2] + "\");");
        }

      }

      String strRWPreDTransform = "";
      tempBuffer = new StringBuffer();
      // A fresh buffer keeps the data-transform output separate from the activity output, and here
      // only one or two comma-separated pieces produce a call.
      strRWPreDTransform = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGetPreDataTransform", new Object[] { pg_thisSectionBody, tempBuffer, this.pyGenJava });

      if (!(StringUtils.isBlank(strRWPreDTransform))) {
        this.assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));

        if ((strRWPreDTransform.startsWith("<%tools.appendString(")) && (strRWPreDTransform.endsWith(");%>"))) {
          strRWPreDTransform = strRWPreDTransform.replace("<%tools.appendString(\"", "").replace("\");%>", "");
        }
        String[] preDTList = strRWPreDTransform.split(",");
        if (preDTList.length == 1)
          this.assembler.emitln("expression.addDataTransform(\"sectionRefreshWhen\", \"" + preDTList[0] + "\", null);");
        else if (preDTList.length == 2)
          this.assembler.emitln("expression.addDataTransform(\"sectionRefreshWhen\", \"" + preDTList[0] + "\", \"" + preDTList[1] + "\");");
      }
    }
    // The container expression id is stored only outside SimpleDiv mode and, at runtime, only when
    // non-blank. The body id is always checked.
    if (!("SimpleDiv".equals(this.layoutMetaProps.getString("layoutMode")))) {
      this.assembler.emitln("if(!StringUtils.isBlank(expressionId)) {").increaseIndent();
      this.assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYEXPRESSIONID.getNormalizedName(), "expressionId", metadataName);
      this.assembler.decreaseIndent().emitln("}");
    }
    this.assembler.emitln("if(!StringUtils.isBlank(expressionId_BV)) {").increaseIndent();
    this.assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYEXPRESSIONID_BV.getNormalizedName(), "expressionId_BV", metadataName);
    this.assembler.decreaseIndent().emitln("}");
  }

  /**
   * Emits outer-wrapper metadata: the RDL flag, the expand parameter name, float class, inspector
   * data, tour and automation ids, prefix and deferred method name.
   */
  private void layoutWrapperOuter()
  {
    boolean isRDL = "DYNAMIC".equals(this.pg_thisSection.getProperty("pySectionBody").getPageValue(1).getProperty("pyRepeatDirection").getStringValue());
    boolean isLayoutGroup = !("".equals(this.pg_thisSection.getProperty("pyLayoutGroupTemplateType").getStringValue()));

    // The RDL flag is emitted for DYNAMIC repeat bodies only when the section is not a
    // layout-group template.
    if ((isRDL) && (!(isLayoutGroup))) {
      emitAsIfValueIsNotEmpty(UIComponentConstants.PYISRDL.getNormalizedName(), isRDL + "");
    }

    // paramName is declared even for SimpleDiv, where it is not put into the metadata.
    this.assembler.emitln("String paramName = \"EXPANDED" + this.layoutMetaProps.get("sectionId") + "\";");

    if (!("SimpleDiv".equals(this.layoutMetaProps.getString("layoutMode"))))
      this.assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYPARAMNAME.getNormalizedName() + "\", paramName);");
    String floatClass = (String)this.layoutMetaProps.get("floatClass");

    if (!("SimpleDiv".equals(this.layoutMetaProps.getString("layoutMode")))) {
      emitIfValueIsNotEmpty(UIComponentConstants.PYFLOATCLASS.getNormalizedName(), floatClass, "pxLayoutContainer");
    }
    // Inspector data is computed at generation time but put into metadata only if the generated
    // call returns a non-empty string.
    String layoutDataUIMeta = ((PegaAPI)this.tools).getUIInspectorUtils().getLayoutDataUIMeta(this.pg_thisSection);
    this.assembler.emitln("String inspectorLayoutData = pzAuto.getDataUIMetaAttribute(\"" + layoutDataUIMeta + "\");");
    this.assembler.emitln("if(!inspectorLayoutData.isEmpty()) {");
    this.assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYINSPECTORDATA.getNormalizedName() + "\", inspectorLayoutData);");
    this.assembler.emitln("}");

    emitIfNotEmpty("pyTourId", "pxLayoutContainer");

    emitIfNotEmpty("pyAutomationId", "pxLayoutContainer");

    String prefix = (String)this.layoutMetaProps.get("pyPrefix");
    this.assembler.emitln("String pyPrefix = null;");
    // A non-literal prefix is registered with the runtime context tree as a property and stored
    // escaped, ignoring runtime failures. A literal prefix goes through the ordinary non-empty
    // check.
    if (!(StringUtils.isLiteral(prefix))) {
      this.assembler.emitln("try{");
      this.assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\"" + prefix.replaceAll("\"", "\\\\\"") + "\");");
      this.assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYPREFIX.getNormalizedName() + "\", \"" + prefix.replaceAll("\"", "\\\\\"") + "\");");
      this.assembler.emitln("}catch(Exception ex){");
      this.assembler.emitln("}");
    } else {
      emitIfNotEmpty("pyPrefix", "pxLayoutContainer");
    }

    // A deferred layout with a method name records it only outside offline templates. For a direct
    // child of a layout group, it is recorded only when that layout is not the active one.
    if ((this.bLoadDeferred) && (this.layoutMetaProps.get("layoutMethodName") != null) && (!("".equals(this.layoutMetaProps.getString("layoutMethodName")))))
    {
      this.assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
      if ("true".equalsIgnoreCase(this.layoutMetaProps.getString("pyIsDirectChildLayoutGroup"))) {
        this.assembler.emitln("if(!\"true\".equals(tools.getParamValue(\"isActiveLayout\")))");
        this.assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYMETHODNAME.getNormalizedName() + "\", \"" + this.layoutMetaProps.getString("layoutMethodName") + "\");");
      }
      else
      {
        this.assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYMETHODNAME.getNormalizedName() + "\", \"" + this.layoutMetaProps.getString("layoutMethodName") + "\");");
      }this.assembler.emitln("}");
    }
  }
}
