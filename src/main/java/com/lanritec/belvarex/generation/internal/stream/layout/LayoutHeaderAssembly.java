/*
 * Generates Java source for a layout header component. doAssembly starts a fresh change-tracking
 * list and calls headerBody, which emits through the shared assembler a generated method. That
 * method fills a metadata page from the layout page and layoutMetaProps, begins the header
 * component, and calls one generated method per configured header cell. It then ends the component
 * and is itself invoked from the enclosing generated code. generateBase64Image and
 * generateJSPFragmentMethod are helpers that add image data and rendered title text to that same
 * method. Statements emitted here depend on the metadataPage and headerComponent locals that
 * headerBody declares first.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.UIActionsStreamBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the generated code for a layout header and its cells. The inherited fields
 * (pg_thisSection, layoutMetaProps, assembler, tools) carry state between the constructor and the
 * emission methods.
 */
public class LayoutHeaderAssembly extends LayoutAssembly implements IUIComponentAssembly
{

    /**
     * Component name used both to begin each cell component and as the target name for cell
     * metadata emitted through emitIfValueIsNotEmpty.
     */
    private static final String PX_HEADER_CELL = "pxHeaderCell";

    /**
     * Component name of the header itself, passed to beginComponent and used as the target for
     * header metadata emitted through the emit helpers.
     */
    private static final String PX_LAYOUT_HEADER = "pxLayoutHeader";

    private String metaDataClass = "Pega-UI-Component-Header";

    /**
     * Holds true only when the argument map contains exactly the string "true" under
     * bLoadDeferred; a missing key or any other value gives false.
     */
    private boolean bLoadDeferred;

    /**
     * Property references to register with the change tracker when the header method closes. The
     * list is null until doAssembly creates it, so registerPropsWithCT must not run before
     * doAssembly.
     */
    private List<String> ctPropRefs = null;



    /**
     * The layout page becomes pg_thisSection, the page every header setting is read from. The
     * argument map becomes layoutMetaProps, which later steps both read and overwrite. When
     * pyGenJava is null no assembler is fetched, and every emission method would then fail, so a
     * generator page is required in practice.
     */
    public LayoutHeaderAssembly(ClipboardPage sectionPage, ClipboardPage layoutPage, ClipboardPage pyGenJava, HashStringMap args )
    {
        super(sectionPage, layoutPage, pyGenJava, args);

        pg_thisSection = layoutPage;
        this.sectionPage = sectionPage;
        this.pyGenJava = pyGenJava;

        layoutMetaProps = args;

        if(pyGenJava != null)
        {
            assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        }

        // The API object comes from the current thread's context, so construction needs a thread
        // that has one set.
        PRThread thrHandle  = ThreadContainer.get();
        tools = thrHandle.getPublicAPI();

        bLoadDeferred = "true".equals(args.get("bLoadDeferred"));

    }

    /**
     * Registers this class's revision identifier with the module version registry when the class
     * is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: LayoutHeaderAssembly.java 206860 2016-08-04 13:44:43Z jdoe $");
	private static final LogHelper oLog  = new LogHelper(LayoutHeaderAssembly.class);
	/**
	 * Logger under the shared stream-assembly category, which keeps the trace of each assembled
	 * section in one log alongside other assemblies.
	 */
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    /**
     * Returns null because the result is written into the assembler as generated source, not
     * returned as a string.
     */
    @Override
    public String doAssembly()
    {
        oStreamAssemblyLog.debug(getClass().getSimpleName()+": "+sectionPage.getReference());

        // A new list on each run keeps property references from an earlier assembly out of this
        // header's change-tracking block.
        ctPropRefs = new ArrayList<>();
        headerBody();
        return null;
    }

    /**
     * Emits the complete header method. The order is: open the method, fill metadataPage, begin
     * the component, emit the cell calls, end the component, close the method, and emit a call to
     * it.
     */
    private void headerBody()
    {
        // The section heading level defaults to h2 and is written back to layoutMetaProps, so the
        // emitIfNotEmpty("pyHeadingLevel") near the end emits it. Inside a layout group, that
        // value is later replaced by the group's item level.
        String sectionHeadingLevel =  pg_thisSection.getProperty("pyHeadingLevel").getStringValue();

        if(sectionHeadingLevel.isEmpty())
        {
            sectionHeadingLevel = "h2";
        }
        layoutMetaProps.putString("pyHeadingLevel", sectionHeadingLevel);

        String methodName = "pzLayoutHeader";
        // The name of the generated method is only final after method.close(). insertMethodName
        // marks where that name goes in the already emitted "public void " text.
        IGeneratedMethod method = assembler.createMethod(methodName, true);
        assembler.emit("public void ");
        method.insertMethodName(method.put(""));
        assembler.emitln("() {");

        // Emits the component placeholder before any metadata is built.
        insertComponentPalceHolder();


        // Declares the generated locals metadataPage and headerComponent. Every metadataPage.put
        // emitted below, including those from helper methods, compiles only inside this scope.
        assembler.emitln("IUIComponentMetadata metadataPage = pzAuto.getUIComponentRuntime().createMetadata();");
        assembler.emitln("IUIComponent headerComponent = pzAuto.getUIComponent();");

        String lgActionString = "";
        String lgBehaviorPropertiesCount = "";
        
        // Climbs from the layout page's parent up to four more parents, ending five levels above
        // the layout page. If any hop returns null, the loop stops with null and the layout-group
        // block below is skipped. For example, a chain with only three ancestors yields null.
        ClipboardPage cpParentLayoutPg = pg_thisSection.getParentPage();
        
        int i=4;
        while(cpParentLayoutPg != null && i > 0)
        {
            cpParentLayoutPg = cpParentLayoutPg.getParentPage();
            i--;
        }
        
        if(cpParentLayoutPg != null)
        {
            // A non-empty template type on that ancestor identifies the layout as an item of a
            // layout group. Only then are the group-specific heading, deferral, actions and title
            // emitted.
            ClipboardProperty pyLayoutGroupTemplateType = cpParentLayoutPg.getIfPresent("pyLayoutGroupTemplateType");

            // Read before the group check because it only matters when the layout is a group item.
            // It controls whether the data-defer flag is emitted.
            boolean layoutIsLoadDeferred = pg_thisSection.getBoolean("pyLoadDeferred");

            if((pyLayoutGroupTemplateType != null) && (!("".equals(pyLayoutGroupTemplateType.getStringValue()))))
            {
                // Layout group items default to heading level h3 when the group sets none, instead
                // of the section's h2.
                String layoutGroupItemsHeadingLevel = cpParentLayoutPg.getProperty("pyLayoutGroupItemsHeadingLevel").getStringValue();

                if((layoutGroupItemsHeadingLevel == null) || (layoutGroupItemsHeadingLevel.length() == 0))
                {
                    layoutGroupItemsHeadingLevel = "h3";
                }

                // For deferred loading, the emitted code sets the data-defer flag only when the
                // request does not mark this as the active layout. The flag is also skipped when
                // generating an offline template.
                if ( layoutIsLoadDeferred )
                {
                    assembler.emitln("if(! \"true\".equals( tools.getParamValue(\"isActiveLayout\") ) ) {" ).increaseIndent();


                assembler.emitln("if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
                assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYISDATADEFER.getNormalizedName()+"\", true);");

                assembler.emitln("}");


                    assembler.decreaseIndent().emitln("}");
                }

                // For a SUB_SECTION parent, the layout properties are the first section body page
                // itself. Otherwise they are the pySimpleLayoutProps page nested inside it.
                ClipboardPage pg_pyLayoutProps = null;
                if(pg_thisSection.getParentPage().getString("pyType").equalsIgnoreCase("SUB_SECTION"))
                {
                    pg_pyLayoutProps =  pg_thisSection.getPage("pySectionBody(1)");

                }
                else
                {
                    pg_pyLayoutProps = pg_thisSection.getPage("pySectionBody(1)").getPage("pySimpleLayoutProps");
                }

                ClipboardProperty pyLayoutBehaviors = null;
                String funcName = "";

                if(pg_pyLayoutProps != null)
                {
                    ClipboardPage pg_pyEditBehaviors = pg_pyLayoutProps.getPage("pyEditBehaviors");
                    if(pg_pyEditBehaviors != null)
                    {
                        pyLayoutBehaviors = pg_pyEditBehaviors.getProperty("pyBehaviors");
                        // The number of configured behaviors decides whether UI actions are
                        // generated. pyLayoutBehaviors stays null when there is no edit-behaviors
                        // page.
                        int behaviorLength = pyLayoutBehaviors.size();

                        // The simple-layout-actions parameter is true only for the duration of
                        // generateUIActions and is set back to false right after.
                        tools.putParamValue("bSimpleLayoutActions", true);

                        // Only a non-empty behavior list produces an action function. Its returned
                        // name gets "()" appended, so a function named foo gives the action string
                        // "foo()".
                        if(behaviorLength >0 )
                        {
                            funcName = UIActionsStreamBuilder.generateUIActions(pg_thisSection.getParentPage(), pg_pyEditBehaviors, "true".equals(layoutMetaProps.get("pyIsLocalized")), pyGenJava);
                            lgActionString = funcName+"()";
                        }
                        tools.putParamValue("bSimpleLayoutActions", false);
                    }
                }

                // The count is requested even when no behaviors page exists, in which case a null
                // behavior list is passed. An empty result is later skipped by
                // emitIfValueIsNotEmpty.
                lgBehaviorPropertiesCount = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBehaviorPropertiesCount",new Object[] {pyLayoutBehaviors ,1});

                // pzGenerateHeaderTitle - generate common title logic for layouts as well
                TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateHeaderTitle", new Object[] { pg_thisSection, "true".equals(layoutMetaProps.get("pyIsLocalized")) , pyGenJava });
                // The emitted code copies the request's isActiveLayout parameter into the metadata
                // at runtime rather than at generation time.
                assembler.emitln("metadataPage.put(\"isActiveLayout\", tools.getParamValue(\"isActiveLayout\"));");

                // we only need the title when we need to show it!
                assembler.emitln("if(!\""+"\".equals(l_sectionTitle))metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", l_sectionTitle);");

                // Emits the group item heading level and also overwrites pyHeadingLevel in
                // layoutMetaProps. The later emitIfNotEmpty("pyHeadingLevel") therefore repeats
                // the group level, not the section level.
                assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYHEADINGLEVEL.getNormalizedName()+"\", \""+layoutGroupItemsHeadingLevel+"\");");
                layoutMetaProps.putString("pyHeadingLevel",layoutGroupItemsHeadingLevel);
                // The access key comes from the runtime pzAKey parameter.
                assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYLAYOUTHEADERACCESSKEY.getNormalizedName()+"\", tools.getParamValue(\"pzAKey\"));");
                emitIfValueIsNotEmpty(UIComponentConstants.PYLGBEHAVIORPROPERTIESCOUNT.getNormalizedName(), lgBehaviorPropertiesCount, PX_LAYOUT_HEADER);
                
                // The action string goes into the metadata only for sub-sections or when the
                // generated action text contains getuiactionsmetadata, compared
                // case-insensitively. An empty action string is never emitted.
                if(pg_thisSection.getParentPage().getString("pyType").equalsIgnoreCase("SUB_SECTION") || lgActionString.toLowerCase().contains("getuiactionsmetadata"))
                { 
                	if(!"".equals(lgActionString)){
                		emitAsIfValueIsNotEmpty(UIComponentConstants.PYLGACTIONSTRING.getNormalizedName(), lgActionString);	
                	}else if(!"".equals(lgActionString)){
                		emitIfValueIsNotEmpty(UIComponentConstants.PYLGACTIONSTRING.getNormalizedName(), lgActionString, PX_LAYOUT_HEADER);
                	}
                }

                //Generate conditional expression for Layout based on isDirectChildLayoutGroup property

                if("true".equalsIgnoreCase(layoutMetaProps.getString("isDirectChildLayoutGroup"))) {
                    // The emitted statement reads a generated local named isActiveLayout, so it
                    // compiles only where the enclosing generated code declares that variable.
                    assembler.emitln("if(!\"\".equals(isActiveLayout))metadataPage.put(\"isActiveLayout\", isActiveLayout);");
                }

                // A localized layout with a tooltip registers the tooltip text with the runtime
                // context tree as an action prompt value.
                if ( evaluateIfTrue("pyIsLocalized") && ( layoutMetaProps.get("pyToolTip") != null ) )
                {
                    assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyToolTip")+"\", \"pyActionPrompt\");");
                }

            }
        }

        // processChildren is always emitted as false for the header component.
        emitIfNotEmpty("pyHeaderType", PX_LAYOUT_HEADER);
        emitIfValueIsNotEmpty(UIComponentConstants.PYPROCESSCHILDREN.getNormalizedName(), "false", PX_LAYOUT_HEADER);

        // The icon source type defaults to standard and is always emitted. The branches below then
        // add the icon or text matching that type. Any unrecognised type gets only the type entry.
        String imageTitleType = pg_thisSection.getProperty("pyHeaderIconSource").getStringValue();

        if ("".equals(imageTitleType)) {
            imageTitleType = "standard";
        }

        assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYHEADERICONSRCTYPE.getNormalizedName() + "\", \""+imageTitleType+"\");");


        // A standard icon is resolved at generation time from an image file record into inline
        // data, with the plain path kept for the online case.
        if ("standard".equals(imageTitleType))
        {

            String pyImage = (String) layoutMetaProps.get("pyImage");

            // get image base64 string from database
            generateBase64Image(pyImage);

            emitIfNotEmpty("pyImageTitle",  PX_LAYOUT_HEADER);
		}

        else if ("property".equals(imageTitleType))
        {
            // A property-sourced icon is emitted as the property reference and registered with the
            // context tree, so the icon value is resolved at runtime.
            assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYHEADERICONSRC.getNormalizedName() + "\", \""+layoutMetaProps.get("pyIconProperty") + "\");");
            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\""+ layoutMetaProps.get("pyIconProperty")+"\");");

            emitIfNotEmpty("pyImageTitle", PX_LAYOUT_HEADER);

            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyImageTitle")+"\", \"pyActionPrompt\");");


        }
        else if ("text".equals(imageTitleType))
        {

            // Fixed text in place of an icon is emitted as is and registered as a localizable
            // caption.
            emitIfNotEmpty("pyIncludedText", PX_LAYOUT_HEADER);

            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyIncludedText")+"\", \"pyCaption\");");

        }
        else if ("textproperty".equals(imageTitleType))
        {
            // Text taken from a property is emitted as the property name. It is registered both as
            // a property and as a localizable caption.
            assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYINCLUDEDTEXTPROPERTY.getNormalizedName() + "\", \""+layoutMetaProps.get("pyIncludedTextProperty")+"\");");
            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\""+ layoutMetaProps.get("pyIncludedTextProperty")+"\");");
            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyIncludedTextProperty")+"\", \"pyCaption\");");

        }

        // Emits whichever heading level is in layoutMetaProps at this point: the section's level,
        // h2, or the group item level.
        emitIfNotEmpty("pyHeadingLevel",  PX_LAYOUT_HEADER);
        // The custom class is copied into layoutMetaProps so emitIfNotEmpty below can emit it. A
        // non-literal value is treated as a property reference.
        String headerCustomClass = pg_thisSection.getString("pyHeaderCustomClass");
        layoutMetaProps.putString("pyHeaderCustomClass", headerCustomClass);
        if(headerCustomClass != null && !"".equals(headerCustomClass) && !(StringUtils.isLiteral(headerCustomClass)))
        {
        	// The generated code resolves the property reference at runtime, with double quotes
        	// escaped for the string literal. Any failure is caught, leaving the local null.
        	assembler.emitln("String headerCustomClass = null;");
        	assembler.emitln("try{");
        	assembler.emitln("headerCustomClass = tools.getProperty(\""+headerCustomClass.replaceAll("\"", "\\\\\"") +"\").getReference() ;");
        	assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(headerCustomClass);");
        	assembler.emitln("}catch(Exception ex){");
        	assembler.emitln("}");
        }
        emitIfNotEmpty("pyHeaderCustomClass",  PX_LAYOUT_HEADER);
        emitIfNotEmpty("pyToolTip",  PX_LAYOUT_HEADER);
        // The hidden input parameter name is emitted only when sectionId is present and non-empty.
        // It reads the request parameter named EXPANDED followed by the sectionId.
        if(!"".equals(layoutMetaProps.get("sectionId")) && layoutMetaProps.get("sectionId") != null)
        	assembler.emitln("metadataPage.put(\"" + UIComponentConstants.PYINPUTHIDDENPARAMNAME.getNormalizedName() + "\", tools.getParamValueCSF(\"EXPANDED"+layoutMetaProps.get("sectionId")+"\"));");
        // Collapsible headers need an expansion state, taken either from an expand-when condition
        // or from a request parameter.
        if ("COLLAPSIBLE".equals(layoutMetaProps.getString("pyHeaderType")))
        {
			// One unique ID links the runtime expand-when registration to the pyExpandedWhenId
			// entry of a nested pxWhenIdentifiers metadata page embedded in metadataPage.
			String expandWhenId = assembler.getUIAssembly().getStreamUniqueID();
			String pyExpandWhen = pg_thisSection.getString("pyExpandedWhen");

			// With an expand-when condition, the generated code passes the compiled condition, its
			// escaped source text, the ID, the sectionId and the design-time pyExpanded default.
			if (!pyExpandWhen.isEmpty())
			{
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addExpandWhen(" + assembler.getStreamWhenExpressionCode(null, pyExpandWhen) + ", \"" + StringUtils.escapeIntoJavaString(pyExpandWhen)+"\", " + expandWhenId + ", \""+layoutMetaProps.get("sectionId") + "\", " +
						pg_thisSection.getBoolean("pyExpanded") + ");");
				assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
				assembler.getUIAssembly().emitMetadataAsRaw("pyExpandedWhenId",expandWhenId, "pxWhenIdentifiers");
				assembler.getUIAssembly().emitEmbedMetadata("pxWhenIdentifiers", "pxWhenIdentifiers", "metadataPage");
			}
            else
            {
                // Without a condition, an empty request parameter falls back to the design-time
                // pyExpanded value; otherwise the parameter is parsed as a boolean. For example,
                // with sectionId s1 and EXPANDED s1 set to "false", the header starts collapsed.
                assembler.emitln("if(\"\".equals(tools.getParamValue(\"EXPANDED"+layoutMetaProps.get("sectionId")+"\"))) {");

                emitAsIfValueIsNotEmpty(UIComponentConstants.PYEXPANDED.getNormalizedName(), pg_thisSection.getString("pyExpanded"));

                assembler.emitln("} else {");

                emitAsIfValueIsNotEmpty(UIComponentConstants.PYEXPANDED.getNormalizedName(), "Boolean.parseBoolean(tools.getParamValue(\"EXPANDED"+layoutMetaProps.get("sectionId")+"\"))");

                assembler.emitln("}");
            }
        }

        // A display-when condition wraps the expand-state handling in a runtime visibility check.
        String strDisplayWhen = (String) layoutMetaProps.get("pyDisplayWhen");


        if ( (strDisplayWhen != null) && (!"".equals(strDisplayWhen)) )
        {

            assembler.emitln("if(pzAuto.handleEvaluateWhen(" + assembler.getStreamWhenExpressionCode(null, strDisplayWhen) + ",\""+StringUtils.escapeIntoJavaString(strDisplayWhen)+"\", \"layout\", \"visible\" )) {");
            // When the layout header loads, the saved EXPAND_COLLAPSE value is set to Expanded;
            // otherwise it is cleared. In that else branch pyIconName is also emitted, and without
            // a display-when condition pyIconName is not emitted at all.
            assembler.emitln("if(pzSection.getLayout().loadLayoutHeader()) {");

            // if layout header is loaded we need to show expanded
            assembler.emitln("tools.putSaveValue(\"EXPAND_COLLAPSE\" ,\"Expanded\");");
            assembler.emitln("} else {");


            // if layout header is not loaded the expand state is cleared
            assembler.emitln(" tools.putSaveValue(\"EXPAND_COLLAPSE\" ,\"\");");

            emitIfNotEmpty("pyIconName", PX_LAYOUT_HEADER);
            assembler.emitln("}");
            assembler.emitln("}");
        }



        emitIfNotEmpty("pyIsLocalized",  PX_LAYOUT_HEADER);
        emitIfNotEmpty("pyTitleType",  PX_LAYOUT_HEADER);

        String strTitle = "";

        // The title defaults to an empty string so the JSP check and later replacements never see
        // null.
        if(layoutMetaProps.get("pyTitle") != null)
            strTitle = (String)layoutMetaProps.get("pyTitle");

        // A library function classifies the title text. A title that is not classed as non-JSP is
        // rendered as a JSP fragment instead of taking the title-type branches.
        boolean isNotJSP = (Boolean) LibraryRuntime.getInstance().invokeLibraryRuntime("pega_procom_harness","IsNotJSP--(String)", new Object[] {strTitle});

        boolean bFVParams = false;
        // bFVParams is true only for the Field Value title type with a pyTitle page in
        // pyFieldValueParams whose pyFieldValueParamsList is non-empty. It decides whether the
        // title comes from the field-value API.
        if("Field Value".equals(layoutMetaProps.get("pyTitleType")))
        {
            ClipboardProperty fvParamsGrpProp = pg_thisSection.getProperty("pyFieldValueParams");
            if(fvParamsGrpProp != null && fvParamsGrpProp.size() > 0)
            {
                ClipboardPage fvParamsPage = fvParamsGrpProp.getPageValue("pyTitle");
                if(fvParamsPage != null)
                {
                    ClipboardProperty fvParamsPageListProp = fvParamsPage.getProperty("pyFieldValueParamsList");
                    if(fvParamsPageListProp.size() > 0)
                        bFVParams = true;
                }
            }
        }

        // For a JSP title, each expression tag is rewritten into an appendString call, so the
        // value is written to the stream. For example, "<%=a%> and <%=b%>" becomes two separate
        // appendString tags because the match is non-greedy.
        if(!isNotJSP)
        {
            assembler.emitln("String jspTitleStr = \"\"; ");
            assembler.emitln(generateJSPFragmentMethod(strTitle.replaceAll("<%=(.*?)%>","<% tools.appendString($1);%>"), pyGenJava) + "();");
            // The helper method stores its rendered output in the pyTempUIJSPFragmentData
            // parameter, which the emitted code reads back as the title.
            assembler.emitln("jspTitleStr = tools.getParamValue(\"pyTempUIJSPFragmentData\");");
            assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", jspTitleStr);");

        }

        else
        {
            // Field-value collection is started before the title statements and stopped after
            // them. The inspector data therefore covers only the title lookup.
            assembler.emitln("String sectionTitleFVMeta = pega.getUIEngine().getFVInspectorUtils().startCollectingFieldValueData();");

            assembler.emitln("if(!\"\".equals(sectionTitleFVMeta)){");
                emitAsIfValueIsNotEmpty(UIComponentConstants.PYFIELDVALUEMETA.getNormalizedName(), "sectionTitleFVMeta");
            assembler.emitln("}");

        // Localized titles are also registered as localizable captions. The title type then
        // decides whether the title is a property reference, a field-value string or a literal.
        if ( evaluateIfTrue("pyIsLocalized") )
        {

            if("Property".equals(layoutMetaProps.get("pyTitleType")))
            {
                assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", \"" + layoutMetaProps.get("pyTitle") + "\");");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyTitle")+"\", \"pyCaption\");");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\""+ layoutMetaProps.get("pyTitle")+"\");");
            }
            else if("Field Value".equals(layoutMetaProps.get("pyTitleType")))
            {
                assembler.emitln("String sectionTitle = \"" + layoutMetaProps.get("pyTitle")+"\";");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyTitle")+"\", \"pyCaption\");");
                if(!bFVParams)
                {
                    // With field-value parameters, the title is set later from labelName after the
                    // field-value API code. Putting it here would be overwritten.
                    assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", sectionTitle);");
                }
            }
            else
            {
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\""+ layoutMetaProps.get("pyTitle")+"\", \"pyCaption\");");
            }
            // Collapsible localized headers also register both expand and collapse prompts as
            // localizable action prompts.
            if ("COLLAPSIBLE".equals(layoutMetaProps.getString("pyHeaderType")))
            {
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\"Click to expand\", \"pyActionPrompt\");");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addLocalizedValue(\"Click to collapse\", \"pyActionPrompt\");");

            }


        }
        else
        {
            // The non-localized path emits the same title entries but registers no localizable
            // values.
            if("Property".equals(layoutMetaProps.get("pyTitleType")))
            {
                assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", \"" + layoutMetaProps.get("pyTitle") + "\");");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(\""+ layoutMetaProps.get("pyTitle")+"\");");
            }
            if("Field Value".equals(layoutMetaProps.get("pyTitleType")))
            {
                assembler.emitln("String sectionTitle = \"" + layoutMetaProps.get("pyTitle")+"\";");
                if(!bFVParams)
                    assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", sectionTitle);");
            }
        }

            assembler.emitln("String inspectorFVData = pega.getUIEngine().getFVInspectorUtils().stopCollectingFieldValueData();");
            assembler.emitln("if(!\"\".equals(inspectorFVData)){");
            emitAsIfValueIsNotEmpty(UIComponentConstants.PYFIELDVALUEINSPECTORDATA.getNormalizedName(), "inspectorFVData");
            assembler.emitln("}"); 

            // automatically adds param page params - currently set to pyCaption & pyTitle
            if ("Field Value".equals(layoutMetaProps.get("pyTitleType")) && bFVParams)
            {
                assembler.emitln("String labelName = \"" + layoutMetaProps.get("pyTitle")+"\";");
                TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol","pzGenerateFieldValueApi", new Object[] { pg_thisSection, pg_thisSection, "pyCaption", "pyTitle", pyGenJava});
                assembler.emitln("metadataPage.put(\""+UIComponentConstants.PYTITLE.getNormalizedName()+"\", labelName);");
            }


        // Literal titles, meaning neither Property nor Field Value, are emitted as the stored
        // string when non-empty.
        if (!("Property".equals(layoutMetaProps.get("pyTitleType")))&&!("Field Value".equals(layoutMetaProps.get("pyTitleType"))))
        {
            emitIfNotEmpty("pyTitle",  PX_LAYOUT_HEADER);
        }
        }



// Unique ID


        String uniqueLayoutId = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateLayoutIdentifier", new Object[] { "" });

        // The automation ID is generated from the layout page itself, while the unique ID above is
        // generated from an empty argument.
        String automationId = (String) TemplateGenerationUtils.invokeRUF(
            "pega_uiengine_harness", "pzGenerateAutomationID", new Object[] {
                pg_thisSection, ""});

        assembler.emitln("metadataPage.put(\""+ UIComponentConstants.PYUNIQUEID.getNormalizedName() +"\", \""
         + uniqueLayoutId + "\");");

        assembler.emitln("metadataPage.put(\""+ UIComponentConstants.PYAUTOMATIONID.getNormalizedName() +"\", \""
                + automationId + "\");");

        // The component begins only after all header metadata has been put, so nothing put on
        // metadataPage after this line reaches the header.
        assembler.emitln("headerComponent.beginComponent(\""+PX_LAYOUT_HEADER+"\",metadataPage);");

        // HeaderCells
        int j = 1;

        // Cells are numbered from 1, and the loop stops at the first index with no cell method.
        // With methods for cells 1, 2 and 4, only 1 and 2 are considered.
        while (layoutMetaProps.get("pyHeaderCellMethod" + j) != null)
        {
            String headerCellFormat = layoutMetaProps.getString("headerCellFormat" + j);
            String headerCellValue = layoutMetaProps.getString("headerCellValue" + j);

            // A cell with both format and value empty is skipped, but the index still advances so
            // the loop moves on.
            if("".equals(headerCellFormat) && "".equals(headerCellValue) )
            {
                // skip header cells that are created but not configured
                j++;
                continue;
            }

            // Passes the current index as a string, then increments j for the next pass.
            generateHeaderCellsMetadata("" + (j++));
        }

        assembler.emitln("headerComponent.endComponent();");
        // The change-tracking block goes after the component ends and inside the method; passing
        // true empties the list once it is emitted.
        registerPropsWithCT(true);
        assembler.emitln("}");

        // Closing the method yields its final name, and a call to it is emitted right after so the
        // surrounding generated code runs the header.
        methodName = method.close();

        assembler.emitln(methodName + "();");

    }

    /**
     * Emits a separate helper method that renders a JSP fragment and captures its output. Callers
     * read that output from the pyTempUIJSPFragmentData parameter after calling the method. The
     * concrete assembler type is needed for focusOnSupport and generateJSPFragment.
     */
    protected String generateJSPFragmentMethod(String jspTagStr, ClipboardPage pyGenJava) {

        com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport assembler
        = (com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

        // Output is redirected to the support area while the helper is written, and restored after
        // close. The helper's body therefore does not land inside the method being built.
        assembler.focusOnSupport();

        IGeneratedMethod jspFragmentMethod = assembler.createMethod("getUIJSPFragmentData", true);
        assembler
                .emitln("public void ");
        jspFragmentMethod.insertMethodName(jspFragmentMethod
                .put(""));
        assembler.emitln("() {");
        // Direct streaming is switched off while the fragment renders, so its output is collected
        // in the current stream. It is switched back on only if it was on before.
        assembler.increaseIndent().emitln("boolean directStream = ((PegaStreamAPI)tools).isDirectStreaming();");
        assembler.emitln("if(directStream) {");
        assembler.increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
        assembler.decreaseIndent().emitln("}");
        assembler.emitln("String currentStream = tools.getCurrentStream();");
        assembler.generateJSPFragment(jspTagStr);
        // The rendered result is read before the saved earlier content is appended back, so
        // returnString holds only the fragment's output.
        assembler.emitln("String returnString = tools.getCurrentStream();");
        assembler.emitln("tools.appendString(currentStream);");
        assembler.emitln("if(directStream) {");
        assembler.increaseIndent().emitln("((PegaStreamAPI)tools).forceDirectStreaming();");
        assembler.decreaseIndent().emitln("}");
        assembler.emitln("tools.putParamValue(\"pyTempUIJSPFragmentData\",returnString);");
        assembler.decreaseIndent().emitln("}");

        // The method is closed before focus is restored, which keeps the close inside the support
        // area.
        String jspFragmentMethodName = jspFragmentMethod.close();
        assembler.restoreFocus();


        return jspFragmentMethodName;

    }

    /**
     * Emits one generated method for one header cell and a call to it. cellIndex is the numeric
     * suffix for all per-cell keys in layoutMetaProps and the cell's position in the first header
     * row.
     */
    private void generateHeaderCellsMetadata(String cellIndex)
    {

        String methodName = "pzHeaderCell";

        IGeneratedMethod method = assembler.createMethod(methodName, true);
        assembler.emit("public void ");
        method.insertMethodName(method.put(""));
        assembler.emitln("() {");

        assembler.emitln("IUIComponentMetadata metadataPage = pzAuto.getUIComponentRuntime().createMetadata();");
        assembler.emitln("IUIComponent headerCell = pzAuto.getUIComponent();");
        insertComponentPalceHolder();


        // Post value, tour ID and style are emitted for the cell only when the per-cell value is
        // non-empty.
        emitIfValueIsNotEmpty("pyPostValue", layoutMetaProps.getString("pyPostValue"+cellIndex), PX_HEADER_CELL);
        emitIfValueIsNotEmpty("pyTourId", layoutMetaProps.getString("pyTourId"+cellIndex), PX_HEADER_CELL);
        emitIfValueIsNotEmpty("pyStyle", layoutMetaProps.getString("pyStyle"+cellIndex), PX_HEADER_CELL);


        // inspector metadata of this cell from the first header row
        ClipboardProperty cp_headerTable = pg_thisSection.getProperty("pyHeaderTable");
        // Inspector data comes from the first row of the header table. The table needs at least
        // one row with a cell at this index, and cellIndex must parse as an integer.
        ClipboardProperty cp_rows = cp_headerTable.getProperty("pyRows");
        ClipboardProperty cp_firstRow = cp_rows.getPropertyValue(1);
        ClipboardPage pg_firstRow = cp_firstRow.getPageValue();
        ClipboardProperty cp_cells = pg_firstRow.getProperty("pyCells");
       ClipboardPage cp_thisCell = cp_cells.getPageValue(Integer.parseInt(cellIndex));
       assembler.emitln("metadataPage.put(\"pyInspectorData\","+TemplateGenerationUtils.invokeRUF("pega_uiengine_harness","pzGenerateUIInspectorMetaData",new Object[]{cp_thisCell,""})+");");

        emitIfValueIsNotEmpty("pyWrap", layoutMetaProps.getString("headerCellWrap"+cellIndex), PX_HEADER_CELL);
        emitAsIfValueIsNotEmpty("pyRenderedStyle", layoutMetaProps.getString("pyRenderedStyle"+cellIndex));

        String whenCondition = layoutMetaProps.getString("pyWhenCondition"+cellIndex);

        // Client-side visibility is used unless pyClientWhen for this cell is exactly "false",
        // including when that key is absent. bHeaderCellClientWhen is "true" only while this block
        // emits and is reset to "" afterwards.
        if(!("false".equals(layoutMetaProps.get("pyClientWhen"+cellIndex))))
        {
            layoutMetaProps.put("bHeaderCellClientWhen", "true");
             assembler.emitln("String expressionId = null;");

            assembler.emitln("expressionId = "+assembler.getUIAssembly().getStreamUniqueID()+";");

            // Double quotes in the condition become single quotes before escaping into the Java
            // string. For example, name == "x" becomes name == 'x'.
            String strShowWhenExpr = StringUtils.escapeIntoJavaString( whenCondition.replace("\"", "'") );
            assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"showWhen\", \"" + strShowWhenExpr +"\", expressionId);");
            // The evaluator's returned ID replaces the generated one, and pyExpressionId is put
            // only when that ID is not blank.
            assembler.emitln("expressionId = expression.getId();");
            assembler.emitln("if(!StringUtils.isBlank(expressionId)) {").increaseIndent();
                assembler.getUIAssembly().emitMetadataAsRaw("pyExpressionId", "expressionId", "metadataPage");
            assembler.decreaseIndent().emitln("}");

        }

        layoutMetaProps.put("bHeaderCellClientWhen", "");



        // Server-side visibility applies only with a non-empty condition and pyClientWhen exactly
        // "false", so a cell uses at most one of the two visibility mechanisms.
        boolean serverVisibilityApplied = ((whenCondition != null) && (!"".equals(whenCondition)) && ("false".equals(layoutMetaProps.get("pyClientWhen"+cellIndex))) );


        if (serverVisibilityApplied)
        {
            // The same unique ID is passed to beginVisibleWhen and stored as pyVisibilityWhenId in
            // a nested pxWhenIdentifiers page embedded in the cell metadata.
            String whenUniqueId = assembler.getUIAssembly().getStreamUniqueID();
            String serverVisibilityStatement =  "boolean pyVisibility = pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginVisibleWhen("
                    + assembler.getStreamWhenExpressionCode(null, whenCondition) + ", "+ whenUniqueId + ");";

       		    assembler.emitln(serverVisibilityStatement);

                assembler.getUIAssembly().emitNewMetadataInstance("pxWhenIdentifiers");
                assembler.getUIAssembly().emitMetadataAsRaw("pyVisibilityWhenId",whenUniqueId, "pxWhenIdentifiers");
                assembler.getUIAssembly().emitEmbedMetadata("pxWhenIdentifiers", "pxWhenIdentifiers", "metadataPage");
        }

        assembler.emitln("headerCell.beginComponent(\""+PX_HEADER_CELL+"\",metadataPage);");

         boolean isTemplateComponent = evaluateIfTrue("isTemplatizedComponent"+cellIndex);

         if (serverVisibilityApplied)
         {
          	assembler.emitln("if(pyVisibility){");
         }
         // Cell content is emitted three ways. Templatized cells get a placeholder first unless
         // the cell is a SUB_SECTION. Cells inside a layout group call their method directly. All
         // others are wrapped in non-template begin and end markers.
         if(isTemplateComponent)
         {


        	 if(!"SUB_SECTION".equals(layoutMetaProps.getString("headerCellType"+cellIndex)))
        	 {
        		 insertComponentPalceHolder();
        	 }
        	 assembler.emitln((String) layoutMetaProps.get("pyHeaderCellMethod" + cellIndex));
         }
         else if("true".equals(pg_thisSection.getString("pyIsInLayoutGroup")))
         {
        	 assembler.emitln((String) layoutMetaProps.get("pyHeaderCellMethod" + cellIndex));
         }
         else
         {
              assembler.getUIAssembly().emitNonTemplateMarker();
              assembler.emitln("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate("+assembler.getUIAssembly().getStreamUniqueID()+")){");

              assembler.emitln((String) layoutMetaProps.get("pyHeaderCellMethod" + cellIndex));

              assembler.emitln("} pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
          }

          // A hidden cell still gets a component placeholder in the else branch.
          if (serverVisibilityApplied)
          {
        	  assembler.emitln("} else {");
        	  insertComponentPalceHolder();
              assembler.emitln("}");
          }

         // endVisibleWhen is emitted after the cell component ends, pairing with the
         // beginVisibleWhen emitted before it began.
         assembler.emitln("headerCell.endComponent();");
         if(serverVisibilityApplied)
             assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endVisibleWhen();");
         assembler.emitln("}");

        methodName = method.close();
        assembler.emitln(methodName + "();");
    }

    /**
     * Splits an image path into application, file name and extension. For example,
     * "app1/img/logo.png" gives app1, logo and png. A path without "/" keeps the default
     * application webwb. A path without "." leaves name and extension empty.
     */
    private void generateBase64Image(String pyImage)
    {
        String appName = "webwb", imageName = "", extension = "";
        if( pyImage != null &&  ! "".equals(pyImage))
        {
            String[] imgSrcSplit = pyImage.split("/");
            if(pyImage.lastIndexOf("/") != -1)
                appName = imgSrcSplit[0];
            if(pyImage.lastIndexOf(".") != -1)
            {
                imageName = pyImage.substring(pyImage.lastIndexOf("/")+1, pyImage.lastIndexOf("."));
                extension = pyImage.substring(pyImage.lastIndexOf(".")+1);
            }

            // These keys identify the binary file record, which is noted as used before it is
            // looked up.
            HashStringMap instanceKeys = new HashStringMap();
            instanceKeys.putString("pxObjClass", "Rule-File-Binary");
            instanceKeys.putString("pyApplicationName", appName);
            instanceKeys.putString("pyFileName", imageName);
            instanceKeys.putString("pyFileType", extension);

            assembler.noteInstanceUsed(instanceKeys);

            ClipboardPage imagePage = null;

            try
            {
                imagePage =  tools.getDatabase().open(instanceKeys, false);

                if(imagePage != null)
                {
                 String base64ImageBytesString = imagePage.getString("pyFileSource");

                 // Line breaks are removed so the Base64 text forms a single-line data URI that
                 // fits inside an emitted string literal.
                 if(base64ImageBytesString.length() > 0)
                 {
                     base64ImageBytesString = base64ImageBytesString.replaceAll("\r|\n", "");
                 }

	             /*
	              * Creates a meta data page with property pyImage having the base64 encoded image source.
	              */

		         if(extension.equalsIgnoreCase("svg"))
		         {
		             // An SVG whose decoded text starts with an XML declaration gets the media
		             // type svg+xml, giving a URI starting "data:image/svg+xml;base64,".
		             String base64ImageString = imagePage.getString("pyFileSource");
		             String unencodedImageString =   Base64Util.decode(base64ImageString);

		             if (unencodedImageString.indexOf("<?xml") == 0)
		             {
		                 extension = extension.concat("+xml");
		             }
		         }

		         String dataURIForImageSrcAttribute = "data:image/"+extension+";base64,"+base64ImageBytesString;

		         // Both the data URI and the original path are kept in layoutMetaProps alongside
		         // the emitted metadata.
		         layoutMetaProps.put("pyImage_64",dataURIForImageSrcAttribute);
		         layoutMetaProps.put("pyImage",pyImage);

		         // Offline templates get the inline data URI; normal rendering gets the image
		         // path.
		         assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
		         assembler.emitln("metadataPage.put(\"pyImage\", \""+ dataURIForImageSrcAttribute + "\");");
		         assembler.emitln("}else{");
		         assembler.emitln("metadataPage.put(\"pyImage\", \""+ pyImage + "\");}");
                }
            }
            catch (DatabaseException e)
            {
                // When the lookup throws, the trace is printed and no pyImage metadata is emitted,
                // but header generation continues.
                e.printStackTrace();
            }
        }
    }

    /**
     * Emits a block that tracks each collected property for value changes, and emits nothing when
     * the list is empty. At runtime the tracking runs only when the AJAXTrackID parameter is
     * non-empty, and any exception is ignored. With clear set, the list is emptied so the same
     * references are not emitted twice.
     */
    private void registerPropsWithCT(boolean clear)
    {
    	if(!ctPropRefs.isEmpty())
    	{
    		assembler.emitln("{");
    		assembler.emitln("try{");
    		assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")) {");
    		assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_header = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
    		for(String propName : ctPropRefs)
    		{
    			// Each property is tracked with -1 as the second argument, the same for every
    			// reference in the list.
    			assembler.emitln("ct_header.trackValueChanges(tools.getProperty(\""+propName+"\"), -1);");
    		}
    		assembler.emitln("}}catch(Exception e){}");
    		assembler.emitln("}");

    		if(clear)
    			ctPropRefs.clear();
    	}
    }

}
