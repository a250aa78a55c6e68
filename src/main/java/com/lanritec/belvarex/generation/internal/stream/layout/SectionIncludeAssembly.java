/*
 * Generates the Java source of a no-argument void method that, at runtime, loads an included
 * section through the runtime context tree, and returns that method's name. doAssembly reads the
 * include's settings from incInfoPage along one of three paths, chosen by the type field and the
 * page's object class: cell include, layout include, or flow-action section reference. It then
 * emits code that fills a secInfo map with using-page, parameter, declare-page, refresh,
 * advanced-parameter, read-only and privilege entries before the loadSection call.
 * generateClientExpressions emits further lines into the same method, while getActionToken,
 * getSectionClassForOffline, isUsingPagePropertyReference and generateActionsMethod compute values
 * that the emitted text embeds. All emission goes through the shared assembler between
 * focusOnSupport/createMethod and close/restoreFocus, so the order of emit calls is the order of
 * the generated statements.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.generation.internal.stream.UIActionsStreamBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * SectionIncludeAssembly - This Assembly class assembles the code required for Section Include.
 */
public class SectionIncludeAssembly implements IUIComponentAssembly {
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Value of pySectionSource or pyPageContext that marks a property-based reference; compared in
     * doAssembly and isUsingPagePropertyReference.
     */
    private static final String PROPERTY = "property";
    /**
     * Key read from the include page for cells, or from its parent page otherwise, to tell whether
     * the using page is given as a property.
     */
    private static final String PY_PAGE_CONTEXT = "pyPageContext";
    private static final String PY_PRESERVE_PARAM_STATE = "pyPreserveParamState";

    /**
     * Clipboard page describing the include being assembled; every setting doAssembly reads comes
     * from it, its parent page or its top-level page, and generateClientExpressions may write
     * pyIsClientWhen back to it.
     */
    private com.lanritec.belvarex.pub.clipboard.ClipboardPage incInfoPage;
    /**
     * Code emitter shared with the enclosing assembly; every emit call appends to the method
     * opened in doAssembly.
     */
    private com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport assembler;
    /**
     * Include kind; only the exact value Cell changes behaviour, through isIncludeInCell.
     */
    private String type;
    /**
     * Fallback generation page for the action and pre-processing helpers, used when no pyGenJava
     * parameter names one; it stays null with the three-argument constructor.
     */
    private ClipboardPage pyGenJava;


    /**
     * Logger for debug tracing of each assembly; its name differs from the class name, so log
     * filters must use the name given here.
     */
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");


    /**
     * Creates an assembly without a generation page, so pyGenJava stays null.
     */
    public SectionIncludeAssembly(ClipboardPage incInfoPage, IAssemblyStreamSupport assembler, String type) {
        this.incInfoPage = incInfoPage;
        this.assembler = assembler;
        this.type = type;
    }

    /**
     * Also supplies the page handed to the UI-actions builder and to the refresh-when
     * pre-processing helpers.
     */
    public SectionIncludeAssembly(ClipboardPage incInfoPage, IAssemblyStreamSupport assembler, String type,
                                  ClipboardPage pyGenJava) {
        this.incInfoPage = incInfoPage;
        this.assembler = assembler;
        this.type = type;
        this.pyGenJava = pyGenJava;
    }

    /**
     * Returns the name that close() gives the generated method. The body is written through the
     * assembler in statement order, so moving an emit call changes the order of the generated
     * statements.
     */
    @Override
    public String doAssembly() {
        oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + incInfoPage.getReference());
        // Switches emission to the support area so the new method is written apart from the
        // caller's current stream; restoreFocus at the end switches back.
        assembler.focusOnSupport();
        // Opens a new generated method; the name returned by close() further down is the one
        // callers use.
        IGeneratedMethod buildSection = assembler.createMethod("buildSection", true);
        assembler.emit("public void ");
        // by default, all methods return type is void
        buildSection.insertMethodName(buildSection.put(""));
        // Everything emitted until the decreaseIndent near the end forms the method body.
        assembler.emitln("() { ").increaseIndent();

        // A flow-action page stores the section reference under different property names, so this
        // flag selects the third reading path below.
        boolean bFromFlowAction = false;
        if (incInfoPage.getString("pxObjClass").equals("Rule-Obj-FlowAction")) {
            bFromFlowAction = true;
        }
        // get main properties
        String sectionName = "";
        String usingPage = "";
        String strRefreshWhenCondition = "";
        // Built from declare-page parameters that reference properties, as clauses ending in "
        // Changes" joined with " || ".
        String refreshCondition = "";
        String privilegeToUpdate = "";
        String sectionActionString = "";
        String sectionActionsFuncName = "";
        ClipboardProperty sectionParams = null;
        ClipboardProperty advParams = null;
        boolean doNotConsiderDecParams = false;
        boolean bDisableAutoRefresh = false;
        boolean doNotConsiderSectionParams = false;
        boolean preserveParamState = false;

        // Use Vs. Declare pages properties
        ClipboardProperty declareParams = null;
        // Section Body properties
        ClipboardPage pg_thisSectionBody = null;

        // Read only by the layout-include path, where it supplies the behaviors for the
        // section-actions method.
        ClipboardPage pySectionIncludeProps = null;
        // True only for cell includes and passed through unchanged as keepStreamProperties in
        // secInfo.
        boolean keepStreamProperties = false;
        // Cell include: the settings come from the cell's own properties and its nested pyUserData
        // page.
        if (isIncludeInCell()) {
            sectionName = incInfoPage.getString("pyValue");
            usingPage = incInfoPage.getString("pyUsingPage");
            sectionParams = incInfoPage.getProperty("pyHTMLParams");
            privilegeToUpdate = incInfoPage.getString("pyPrivilegeUpdate").trim();

            advParams = incInfoPage.getProperty("pzSectionParamPage");
            // passCurrentParamPage
            doNotConsiderSectionParams = incInfoPage.getBoolean("pyPassCurrentParameterPage");

            strRefreshWhenCondition = incInfoPage.getString(".pyUserData.pyRefreshWhen");
            keepStreamProperties = true;
            // pyPreserveParamState is read only when present, so an absent property keeps the
            // default false instead of whatever getBoolean gives for a missing value.
            if (incInfoPage.getStringIfPresent("pyPreserveParamState") != null) {
                preserveParamState = incInfoPage.getBoolean("pyPreserveParamState");
            }

            // Any exception while walking pySections(1)/pySectionBody(1) or generating actions
            // leaves sectionActionString empty, so a missing body only means no action string is
            // emitted.
            try {
                pg_thisSectionBody = incInfoPage.getProperty("pySections(1)").getPageValue().
                        getProperty("pySectionBody(1)").getPageValue();
                // Actions are generated only for SUB_SECTION cells, and here the DLG check is
                // requested through the third argument.
                if ("SUB_SECTION".equalsIgnoreCase(incInfoPage.getString("pyType"))) {
                    sectionActionsFuncName = generateActionsMethod(incInfoPage, pg_thisSectionBody, true);
                    if (!"".equals(sectionActionsFuncName)) {
                        // The action string is a call to the generated function, e.g. a function
                        // name f becomes f(), placed verbatim into the emitted Java.
                        sectionActionString = sectionActionsFuncName + "()";
                    }
                }
            } catch (Exception e) {
                // skip section action string
            }
        } else if (!bFromFlowAction) {
            // Layout include, neither cell nor flow action: the section name is in pyInclude and
            // its parameters in pySectionParams.
            sectionName = incInfoPage.getString("pyInclude");
            usingPage = incInfoPage.getString("pyUsingPage");
            sectionParams = incInfoPage.getProperty("pySectionParams");
            privilegeToUpdate = incInfoPage.getString("pyPrivilegeUpdate").trim();

            advParams = incInfoPage.getProperty("pzSectionParamPage");
            // passCurrentParamPage
            doNotConsiderSectionParams = incInfoPage.getBoolean("pyPassCurrentParameterPage");
            // refresh When condition
            strRefreshWhenCondition = incInfoPage.getString("pyRefreshWhen");

            if (incInfoPage.getStringIfPresent("pyPreserveParamState") != null) {
                preserveParamState = incInfoPage.getBoolean("pyPreserveParamState");
            }

            try {
                pySectionIncludeProps = incInfoPage.getProperty("pySectionIncludeProps").getPageValue();
                // Only the INCLUDE body type gets an actions method, and on this path the DLG
                // check is skipped.
                if ("INCLUDE".equalsIgnoreCase(incInfoPage.getString("pyBodyType"))) {
                    sectionActionsFuncName = generateActionsMethod(incInfoPage, pySectionIncludeProps, false);
                    if (!"".equals(sectionActionsFuncName)) {
                        sectionActionString = sectionActionsFuncName + "()";
                    }
                }
            } catch (Exception e) {
                // skip section action string
            }
        } else {
            // section included from a flow action
            sectionName = incInfoPage.getString("pySectionReference");
            usingPage = incInfoPage.getString("pySectionReferencePage");
            sectionParams = incInfoPage.getProperty("pySectionReferenceParams");
            // This path reads the value through getProperty(...).getStringValue() where the other
            // paths use getString; every path trims it, so surrounding spaces never reach the
            // emitted privilege check.
            privilegeToUpdate = incInfoPage.getProperty("pySectionReferencePrivilegeUpdate").
                    getStringValue().trim();
            // On a flow action the advanced parameters sit in the first body of the first section,
            // the same page generateClientExpressions later uses for pre-processing.
            advParams = incInfoPage.getProperty("pySections").getPageValue(1).
                    getProperty("pySectionBody").getPageValue(1).
                    getProperty("pzSectionParamPage");
            // passCurrentParamPage
            doNotConsiderSectionParams = incInfoPage.getBoolean("pySectionReferencePassParamPage");
            // refresh When condition
            strRefreshWhenCondition = incInfoPage.getString("pySectionReferenceRefreshWhen");
            if (incInfoPage.getStringIfPresent("pyPreserveParamState") != null) {
                preserveParamState = incInfoPage.getBoolean("pyPreserveParamState");
            }
        }
        // From here the same emission runs for all three paths; an empty section name skips it and
        // emits only a debug log.
        if (!"".equals(sectionName)) {
            // The literal text undefined is treated as no using page.
            if ("undefined".equals(usingPage)) {
                usingPage = "";
            }
            String sourceType = incInfoPage.getStringIfPresent("pySectionSource");
            // A section chosen by property gets a leading dot when it has none, e.g. MySection
            // becomes .MySection, while Page.Prop stays unchanged.
            if (sourceType != null && PROPERTY.equals(sourceType) && (sectionName.indexOf('.') == -1)) {
                sectionName = "." + sectionName;
            }
            // Read again here so the value applies to every path, replacing what the path above
            // set whenever the property is present.
            if (incInfoPage.getStringIfPresent("pyPreserveParamState") != null) {
                preserveParamState = incInfoPage.getBoolean("pyPreserveParamState");
            }
            // get Use/Declare Page properties
            doNotConsiderDecParams = incInfoPage.getBoolean("pyDecPassCurrentParamPage");
            declareParams = incInfoPage.getProperty("pyDeclareParams");

            // Like pyPreserveParamState, read only when the property is present.
            if (incInfoPage.getStringIfPresent("pyDisableAutoRefresh") != null) {
                bDisableAutoRefresh = incInfoPage.getBoolean("pyDisableAutoRefresh");
            }
            // Computed before any secInfo line so it can be emitted as a constant true or false.
            boolean isPagePropRef = isUsingPagePropertyReference(usingPage);
            // A fresh id from the UI assembly; it keys the loadSection call emitted near the end.
            String uniqueHash = assembler.getUIAssembly().getStreamUniqueID();

            boolean isHarnessSectionInclude = false;
            // The include counts as a harness include when the top-level page of the current step
            // has class Rule-HTML-Harness, compared case-insensitively.
            if ((getTools().getStepPage().getTopLevelPage().getString("pxObjClass").
                    equalsIgnoreCase("Rule-HTML-Harness")))
                isHarnessSectionInclude = true;

            // Server-side visibility wrapping applies only to harness includes whose display
            // condition is not a client-side one; client-side conditions go through
            // generateClientExpressions instead.
            boolean addedVisibleWhen = !Boolean.parseBoolean(incInfoPage.getString("pyIsClientWhen")) &&
                    !StringUtils.isBlank(incInfoPage.getString("pyDisplayWhen"))&&isHarnessSectionInclude;
            // A non-blank view privilege on a harness include wraps the generated load in a
            // privilege check.
            boolean addedPrivilage = !StringUtils.isBlank(incInfoPage.getString("pyPrivilegeView"))&&isHarnessSectionInclude;
            if(addedVisibleWhen){
            	String whenCondition = incInfoPage.get("pyDisplayWhen").toString();
            	String visibilityWhenUniqueId  = assembler.getUIAssembly().getStreamUniqueID();
            	// Opens an if block in the generated code; its closing brace and endVisibleWhen
            	// are emitted after loadSection, so the two wrappers nest with visibility outside
            	// and privilege inside.
            	assembler.emitln("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginVisibleWhen("+assembler.getStreamWhenExpressionCode(null, whenCondition) 
            										 +", "+ visibilityWhenUniqueId +")) {");
            } 
            if (addedPrivilage){
            	String privilageName = incInfoPage.get("pyPrivilegeView").toString();
            	String viewPrevilageUniqueId  = assembler.getUIAssembly().getStreamUniqueID();
            	assembler.emitln("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginViewPrivilege(\""+privilageName
            										 +"\", "+ viewPrevilageUniqueId +")) {");
            }
            // secInfo is a local of the generated method; every later put, including those emitted
            // by generateClientExpressions, relies on this declaration coming first.
            assembler.emitln("Map<String, Object> secInfo = new HashMap<String, Object>();");
            // usingPage goes into the emitted string literal as it is, without escaping.
            assembler.emitln("secInfo.put(\"usingPage\",\""+ usingPage + "\");");
            assembler.emitln("secInfo.put(\"isUsingPagePropertyRef\"," + isPagePropRef + ");");
            assembler.emitln("secInfo.put(\"doNotConsiderDecParams\"," + doNotConsiderDecParams + ");");
            assembler.emitln("secInfo.put(\"keepStreamProperties\"," + keepStreamProperties + ");");
            assembler.emitln("secInfo.put(\"preserveParamState\"," + preserveParamState + ");");

            // When an actions method exists, the emitted code calls it, keeps the result in a
            // uniquely named local, and registers it under a new id only when the result is
            // non-empty.
            if(!"".equals(sectionActionString)) {
                String uniqueID = assembler.getUIAssembly().getStreamUniqueID();
                // Builds a Java identifier from the id by dropping non-word characters,
                // underscores and whitespace and prefixing s; e.g. id text "x-1_2", quotes
                // included, gives sx12.
                String genActStr = "s" + uniqueID.replaceAll("[\\W_\\s]","");
                assembler.emitln("String " + genActStr + " = " + sectionActionString +";");
                assembler.emitln("if(" + genActStr + " != null && !\"\".equals(" + genActStr +")){");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addActionString(" + genActStr + "," + uniqueID + ");");
                assembler.emitln("secInfo.put(\""+UIComponentConstants.SECACTIONSTRID.getNormalizedName()+"\", " + uniqueID +");");
                assembler.emitln("}");
            }
            // Section parameters are emitted only when the include does not pass the current
            // parameter page instead.
            if(!doNotConsiderSectionParams){
                if(sectionParams.size() > 0){
                    assembler.emitln("Map<String, String> secParams = new HashMap<String, String>();");
                    Iterator iterator = sectionParams.iterator();
                    while (iterator.hasNext()) {
                        // Only scalar rows become parameters; page or list entries are skipped.
                        ClipboardProperty rowProp = (ClipboardProperty)iterator.next();
                        if(!rowProp.isScalar())
                            continue;
                        // e.g. propName=F1, value=someValue
                        String propName = rowProp.getName();
                        String value = rowProp.getStringValue();

                        // skip empty names and pyTempPlaceHolder
                        if(propName.equals("") || propName.equalsIgnoreCase("pyTempPlaceHolder"))
                            continue;
                        // A literal wrapped in double quotes keeps its quotes as escaped quotes,
                        // e.g. the value "abc" becomes \"abc\" in the emitted text, so the runtime
                        // map holds the quoted string.
                        if(!StringUtils.isBlank(value) && StringUtils.isLiteral(value)) {
                            if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                                value = value.substring(1, value.length()-1);
                                value="\\\""+value+"\\\"";
                            }
                        }
                        // Values containing tools. are treated as Java expressions and wrapped in
                        // String.valueOf so they are evaluated at runtime; other non-blank values
                        // become string literals, and blank values are left out.
                        if(!StringUtils.isBlank(value) && value.contains("tools.")){
                            assembler.emitln("secParams.put(\""+ propName + "\",String.valueOf("+ value + "));");
                        }else if (!StringUtils.isBlank(value)) {
                            assembler.emitln("secParams.put(\""+ propName + "\",\"" + value + "\");");
                        }
                    }
                    // The map is attached whenever the list was non-empty, even if every row was
                    // skipped and the map stays empty.
                    assembler.emitln("secInfo.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.PARAMETERS, secParams);");
                }
            }

            // Declare-page parameters apply only when the using page is set and the current thread
            // names it as a declarative page.
            if ((declareParams != null) && (declareParams.size() > 0) && (usingPage != null && !"".equals(usingPage))) {
                if ((((PegaThread) getTools().getThread()).isDeclarativePageName(usingPage))) {
                    // Pass Declare Page Params
                    assembler.emitln("Map<String, String> declareParams = new HashMap<String, String>();");
                    Iterator decParamsIter = declareParams.iterator();
                    // decParamList is built as single-quoted object text, e.g. a literal "1" for
                    // parameter a gives {'a':'1'}, and is later emitted as one string value.
                    String decParamList = "{";
                    String decParamName;
                    String decParamValue;
                    while (decParamsIter.hasNext()) {
                        ClipboardProperty cp_thisDecParams = (ClipboardProperty) decParamsIter.next();
                        decParamName = "";
                        decParamValue = "";
                        // Cell includes store declare parameters as pages with pyName and pyValue;
                        // other includes store them as named scalar properties.
                        if (isIncludeInCell()) {
                            decParamName = cp_thisDecParams.getPageValue().getString("pyName");
                            decParamValue = cp_thisDecParams.getPageValue().getString("pyValue");
                        } else {
                            decParamName = cp_thisDecParams.getName();
                            decParamValue = cp_thisDecParams.getStringValue();
                        }
                        // skip empty names or values and pyTempPlaceHolder
                        if (!"".equals(decParamName) && !"".equals(decParamValue) && !decParamName.equalsIgnoreCase("pyTempPlaceHolder")) {
                            // Literal values lose their surrounding double quotes and go into
                            // decParamList as they are.
                            if(StringUtils.isLiteral(decParamValue)){
                                if (decParamValue.charAt(0) == '"' && decParamValue.charAt(decParamValue.length() - 1) == '"') {
                                    decParamValue = decParamValue.substring(1, decParamValue.length() - 1);
                                }
                                // A comma goes before every entry except the first, detected by
                                // the list still being only the opening brace.
                                if (!"{".equals(decParamList))
                                    decParamList += ",";
                                decParamList += "'" + decParamName + "':'" + decParamValue + "'";
                            }else{
                                // Non-literal values count only when they contain a dot and the
                                // part before it is not param; e.g. .Customer.ID has an empty
                                // prefix and is added, while Param.x is left out of the list.
                                int dotIndex = decParamValue.indexOf(".");
                                if (dotIndex != -1) {
                                    String dpPropType = decParamValue.substring(0, dotIndex).trim();
                                    if(!dpPropType.equalsIgnoreCase("param")) {
                                        if (!"".equals(refreshCondition)) {
                                            refreshCondition += " || ";
                                        }
                                        // Each such property adds a clause like .A.B Changes,
                                        // giving e.g. .A.B Changes || .C Changes, which becomes
                                        // part of the refresh condition.
                                        refreshCondition += decParamValue + " Changes";
                                        if (!"{".equals(decParamList))
                                            decParamList += ",";
                                        // The entry embeds getActionToken's output, which closes
                                        // and reopens the emitted string literal so the token is
                                        // computed at runtime.
                                        decParamList += "'" + decParamName + "':'\"+ " + getActionToken(decParamValue)+ " +\"'";
                                    }
                                }
                            }
                            //keep only the param values
                            assembler.emitln("declareParams.put(\""+ decParamName + "\",\"" + decParamValue + "\");");
                        }
                    }
                    decParamList += "}";
                    // decParamList is emitted inside double quotes, and its own entries use single
                    // quotes so they do not end that literal.
                    assembler.emitln("secInfo.put(\"decParamList\",\"" + decParamList + "\");");
                    if (!"".equals(refreshCondition)) {
                        // Stores the combined condition as the dpRefreshWhen parameter; it is also
                        // passed directly to generateClientExpressions below.
                        getTools().putParamValue("dpRefreshWhen", refreshCondition);
                    }
                    assembler.emitln("secInfo.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.DATAPAGE_PARAMS, declareParams);");
                }
            }
            // Emits packageSection true together with the class found by
            // getSectionClassForOffline, which is empty when no rule reference matches the section
            // name.
            if (strRefreshWhenCondition != "" || refreshCondition != "") {
                    assembler.emitln("secInfo.put(\"packageSection\", true);");
                    assembler.emitln("secInfo.put(\"packageSectionClass\", \""
                            + getSectionClassForOffline(sectionName) + "\");");
            }

            /*
            Launching section within section we do the refresh when in cell.
            For section in layout we do same for harness.
            */
            if (!isHarnessSectionInclude && !bFromFlowAction && ("".equals(refreshCondition))) {
                if (!isIncludeInCell()) {
                    assembler.emitln("if(pzAuto.getUIComponentRuntime().isParentNonTemplate()) {");
                    generateClientExpressions(refreshCondition);
                    assembler.emitln("}");
                }
            } else {
                generateClientExpressions(refreshCondition);
            }

            // Advanced parameters are used only when advParams.size() is above 1.
            if (advParams.size() > 1) {
                ClipboardPage pg_AdvParams = advParams.getPageValue();
                // The gadget class is taken from the first page value of advParams.
                String gadgetClass = pg_AdvParams.getString("pxObjClass");
                assembler.emitln("secInfo.put(\"pxGadgetClass\", \"" + gadgetClass + "\");");

                int pgAdvParamSize = pg_AdvParams.size();

                boolean bIsNotScalarAdvParam = false;
                // Up to 12 entries are passed as a map if every one has mode String; any other
                // mode, or more than 12 entries on the page, sends the whole page as XML instead.
                if (pgAdvParamSize <= 12) {
                    Iterator cpAdvParamsIter = advParams.iterator();
                    while (cpAdvParamsIter.hasNext()) {
                        ClipboardProperty cpAdvParam = (ClipboardProperty) cpAdvParamsIter.next();
                        // An entry with a null mode name counts as scalar.
                        if (cpAdvParam != null && cpAdvParam.getModeName() != null && !(cpAdvParam.getModeName().equalsIgnoreCase("String"))) {
                            bIsNotScalarAdvParam = true;
                            break;
                        }
                    }
                    if (!bIsNotScalarAdvParam) {
                        assembler.emitln("Map<String, String> advanceParams = new HashMap<String, String>();");
                        // all advanced params are scalar here, so pass them as a map
                        cpAdvParamsIter = advParams.iterator();
                        while (cpAdvParamsIter.hasNext()) {
                            ClipboardProperty cpAdvParam = (ClipboardProperty) cpAdvParamsIter.next();
                            // Values are escaped into Java string syntax, while names are inserted
                            // unescaped.
                            assembler.emitln("advanceParams.put(\"" + cpAdvParam.getName() + "\", \""+ StringUtils.escapeIntoJavaString(cpAdvParam.getStringValue()) + "\");");
                        }
                        assembler.emitln("secInfo.put(\"advanceParams\", advanceParams);");
                    }
                }
                if (pg_AdvParams.size() > 12 || bIsNotScalarAdvParam) {
                    // Keep xml as a param
                    String paramxml = pg_AdvParams.getXML();

                    // escape double quotes
                    String escapequote = "\\\\\"";
                    // After regex replacement processing the replacement text is backslash-quote,
                    // so each double quote in the XML becomes \" and the XML fits in one emitted
                    // literal; newlines are then dropped so the literal stays on one line.
                    paramxml = paramxml.replaceAll("\"", escapequote);
                    // remove \n
                    paramxml= paramxml.replaceAll("\n", "");
                    assembler.emitln("secInfo.put(\"paramxml\",\""+paramxml+"\");");
                }
            }

            // Stays null for harness includes, so no read-only entry is emitted for them.
            ClipboardProperty editOptions = null;
            //For top-level included sections readOnlyWhen expression will not be present as they will not be part of readOnly container generation
            if (!isHarnessSectionInclude) {
                if (!isIncludeInCell() && (!bFromFlowAction)) {
                    //For sections included as layouts readOnlyWhen expression will be part of readOnly container generation and has to be evaluated on parent panel
                    editOptions = incInfoPage.getParentPage().getProperty("pyEditOptions");
                } else {
                    //For sections included as cells readOnlyWhen expression or be generated inline it self as readOnly proeprty of cell
                    editOptions = incInfoPage.getProperty("pyEditOptions");
                }
            }

            if(editOptions != null) {
                // Any of the three read-only modes emits either the read-only condition, when one
                // is set, or a fixed READ_ONLY true.
                if(editOptions.getStringValue().equalsIgnoreCase("read-only") ||
                        editOptions.getStringValue().equalsIgnoreCase("read-only-always") ||
                        editOptions.getStringValue().equalsIgnoreCase("read-only-when")) {
                    String readOnlyWhen = "";
                    if (isIncludeInCell()) {
                        readOnlyWhen = incInfoPage.getProperty(".pyUserData.pyReadOnlyCondition").getStringValue();
                    } else {
                        // Flow-action includes read the condition from the include page itself,
                        // layout includes from its parent page.
                        readOnlyWhen = (bFromFlowAction ? incInfoPage : incInfoPage.getParentPage()).getProperty(".pyReadOnlyWhen").getStringValue();
                    }
                    if (!StringUtils.isBlank(readOnlyWhen)) {
                        // Double quotes become single quotes so the condition fits inside the
                        // emitted literal.
                        readOnlyWhen = readOnlyWhen.replace("\"", "'");
                        assembler.emitln("secInfo.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.READ_ONLY_WHEN,\"" + readOnlyWhen + "\");");
                    } else {
                        assembler.emitln("secInfo.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.READ_ONLY, true);");
                    }
                }
                // Editable forces READ_ONLY false; any other mode value emits nothing here.
                if (editOptions.getStringValue().equalsIgnoreCase("Editable")) {
                    assembler.emitln("secInfo.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.READ_ONLY, false);");
                }
            }

            // Emitted only for a non-blank update privilege, which every path has already trimmed.
            if(!StringUtils.isBlank(privilegeToUpdate)){
                assembler.emitln("secInfo.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.UPDATE_PRIVILEGE, \"" + privilegeToUpdate + "\");");
            }

            // The load call follows every secInfo entry, including those from
            // generateClientExpressions, so the map is complete when the runtime reads it.
            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection("
                    + uniqueHash + ",\"" + sectionName + "\", secInfo);");
            // Closes the wrappers in reverse order of opening, so the privilege block sits inside
            // the visibility block.
            if(addedPrivilage ){
            	assembler.emitln("}");
            	assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endViewPrivilege();");
            }
            if(addedVisibleWhen){
            	assembler.emitln("}");
            	assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endVisibleWhen();");
            }
        } else {
            // No section to load, so the generated method only logs.
            assembler.emitln("oLog.debug(\"Section name is empty!\");");
        }
        // Both branches end here, closing the method body opened above.
        assembler.decreaseIndent();
        assembler.emitln("}");
        // close() finishes the generated method and yields the name callers use to invoke it.
        String methodName = buildSection.close();
        assembler.restoreFocus();
        return methodName;
    }

    /**
     * Emits code that registers the include's client-side show-when and refresh-when expressions
     * under one shared id and stores that id in secInfo as pyExpressionId. dpRefreshWhen holds
     * clauses built from declare-page parameters and may be empty; the caller must have emitted
     * the secInfo declaration first.
     */
    private void generateClientExpressions(String dpRefreshWhen) {
        String clientDisplayWhen = incInfoPage.getString("pyDisplayWhen");
        String isClientWhen = incInfoPage.getString("pyIsClientWhen");
        boolean isClientDisplayWhen =Boolean.parseBoolean(isClientWhen) && !StringUtils.isBlank(clientDisplayWhen);
        // An expression the UI assembly rejects is replaced by false and pyIsClientWhen on the
        // include page is set to false; the check runs even for a blank display condition.
        if (!assembler.getUIAssembly().isValidClientExpression(clientDisplayWhen)) {
        	incInfoPage.putString("pyIsClientWhen", "false");
            clientDisplayWhen = "false";
            isClientDisplayWhen = false;
        }
        // Declared unconditionally so the later blocks and the final pyExpressionId check can
        // refer to both locals.
        assembler.emitln("String expressionId = null;");
        assembler.emitln("com.lanritec.belvarex.priv.runtime.ui.IExpression expression = null;");
        // add the showWhen expression
        if (isClientDisplayWhen) {
            // Double quotes become single quotes before Java escaping so the expression text fits
            // in one emitted literal.
            String strShowWhenExpr = StringUtils.escapeIntoJavaString(clientDisplayWhen.replace("\"", "'"));
            assembler.emitln("expressionId = "+assembler.getUIAssembly().getStreamUniqueID()+";");
            assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"showWhen\", \""+ strShowWhenExpr +"\", expressionId);");
            // The id returned by the evaluator replaces the generated one and becomes the shared
            // id for the refresh expressions.
            assembler.emitln("expressionId = expression.getId();");// the showWhen expression id is used as "pyExpressionId"
        }

        // Read only if present, so it is null when the include has no pyRefreshWhen property.
        String strRefreshExpr = incInfoPage.getStringIfPresent("pyRefreshWhen");
        ClipboardPage pageForPreAct = incInfoPage;
        // Flow actions keep the refresh condition under a different name and their pre-processing
        // settings on the first body of the first section.
        if (incInfoPage.getString("pxObjClass").equals("Rule-Obj-FlowAction")) {
            strRefreshExpr = incInfoPage.getString("pySectionReferenceRefreshWhen");
            pageForPreAct = incInfoPage.getProperty("pySections").getPageValue(1).
                    getProperty("pySectionBody").getPageValue(1);
        }
        // includes Use/Declare page property references in the "refresh when" condition.
        String finalRefreshWhenStr = strRefreshExpr;
        // Declare-page clauses are OR-ed onto the include's own condition, e.g. .A Changes with .B
        // Changes gives .A Changes || .B Changes.
        if (!StringUtils.isBlank(dpRefreshWhen)) {
            if (StringUtils.isBlank(finalRefreshWhenStr)) {
                finalRefreshWhenStr = dpRefreshWhen;
            } else {
            	finalRefreshWhenStr = finalRefreshWhenStr+" || " +dpRefreshWhen;
            }
        }

        // add refreshWhen expressions
        if (!StringUtils.isBlank(finalRefreshWhenStr)) {
        	finalRefreshWhenStr = StringUtils.escapeIntoJavaString(finalRefreshWhenStr.replace("\"", "'"));
            // The generated code reuses the show-when id when one exists and otherwise takes a
            // fresh id, so every expression shares one id.
            assembler.emitln("if(StringUtils.isBlank(expressionId)) {").increaseIndent();
            assembler.emitln("expressionId = "+assembler.getUIAssembly().getStreamUniqueID()+";");
            assembler.decreaseIndent().emitln("}").increaseIndent();
            assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"sectionRefreshWhen\",  \""+ finalRefreshWhenStr +"\", expressionId);");
        }

        // if section include statement has "refresh when" condition, wire other expression details to the primary expression
        if (!StringUtils.isBlank(strRefreshExpr)) {
            // When the include has its own refresh condition, it is registered again on its own,
            // and the pre-activity and pre-data-transform below are attached to that expression.
            strRefreshExpr = StringUtils.escapeIntoJavaString(strRefreshExpr.replace("\"", "'"));
            assembler.emitln("if(StringUtils.isBlank(expressionId)) {").increaseIndent();
            assembler.emitln("expressionId = "+assembler.getUIAssembly().getStreamUniqueID()+";");
            assembler.decreaseIndent().emitln("}").increaseIndent();
            assembler.emitln("expression = pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression(\"sectionRefreshWhen\",  \""+ strRefreshExpr +"\", expressionId);");

            // handle pre activity
            String genJavaStr = getTools().getParameterPage().getString("pyGenJava");
            ClipboardPage pyGenJavaPage = null;
            if (StringUtils.isBlank(genJavaStr))
            	pyGenJavaPage = pyGenJava;
            else {
            	pyGenJavaPage = getTools().findPage(genJavaStr);
            }

            // The helper writes setup code into tempBuffer and returns a descriptor string; both
            // are used only when the descriptor is non-blank.
            StringBuffer tempBuffer = new StringBuffer();
            String strRWPreActivity = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
                    "pzGetRefreshWhenPreActivity", new Object[] {pageForPreAct, null, tempBuffer, pyGenJavaPage});
            if (!StringUtils.isBlank(strRWPreActivity)) {
            	// Template delimiters are removed so the helper's output becomes plain Java inside
            	// the generated method.
            	assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>",""));

				// A descriptor wrapped as a tools.appendString call is reduced to its inner text,
				// e.g. <%tools.appendString("A,B");%> gives A,B.
				if (strRWPreActivity.startsWith("<%tools.appendString(") && strRWPreActivity.endsWith(");%>")) {
                    strRWPreActivity = strRWPreActivity.replace("<%tools.appendString(\"", "").replace("\");%>", "");
                }
				// One or two parts are passed with nulls for the rest; three parts are emitted
				// only when the third holds an = after its first character; more parts emit no
				// addActivity call.
				String[] preActivityList = strRWPreActivity.split(",");
				if (preActivityList.length == 1) {
					assembler.emitln("expression.addActivity(\"sectionRefreshWhen\", \""+ preActivityList[0] + "\", null, null);");
				} else if (preActivityList.length == 2) {
					assembler.emitln("expression.addActivity(\"sectionRefreshWhen\", \""+ preActivityList[0] + "\", \"" + preActivityList[1] +"\", null);");
				} else if (preActivityList.length == 3) {
					// check the 3rd parameter contains the "=" then only create the params map and stream.
					if (preActivityList[2].indexOf("=") > 0 ) {
						assembler.emitln("expression.addActivity(\"sectionRefreshWhen\", \""+ preActivityList[0] + "\", \"" + preActivityList[1] + "\", \"" + preActivityList[2] + "\");");
					}
                }
            }
            // handle pre data transform
            tempBuffer = new StringBuffer();		// fresh buffer for the data transform
            // Same handling for the data transform: one or two parts emit an addDataTransform
            // call, anything else emits only the setup code.
            String strRWPreDTransform = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness",
                    "pzGetPreDataTransform", new Object[] {pageForPreAct, tempBuffer, pyGenJavaPage});
            if (!StringUtils.isBlank(strRWPreDTransform)) {
            	assembler.emitln(tempBuffer.toString().replace("<%", "").replace("%>", ""));

                if (strRWPreDTransform.startsWith("<%tools.appendString(") && strRWPreDTransform.endsWith(");%>")) {
                    strRWPreDTransform = strRWPreDTransform.replace("<%tools.appendString(\"", "").replace("\");%>", "");
                }
				String[] preDTList = strRWPreDTransform.split(",");
				if (preDTList.length == 1) {
					assembler.emitln("expression.addDataTransform(\"sectionRefreshWhen\", \"" + preDTList[0] + "\", null);");
				} else if (preDTList.length == 2) {
					assembler.emitln("expression.addDataTransform(\"sectionRefreshWhen\", \"" + preDTList[0] + "\", \"" + preDTList[1] + "\");");
				}
            }
        }

        // For section includes which have refresh when, showwhen or both add the expression id to the section info.
        assembler.emitln("if(!StringUtils.isBlank(expressionId)) {").increaseIndent();
        assembler.emitln("secInfo.put(\"pyExpressionId\", expressionId);");
        assembler.decreaseIndent().emitln("}");

    }

    /**
     * Fetches the public API of the thread bound to the current context through ThreadContainer;
     * used for parameters, the step page and page lookups during generation.
     */
    private PublicAPI getTools() {
        PRThread thrHandle = ThreadContainer.get();
        return thrHandle.getPublicAPI();
    }

    /**
     * Scans the top-level page's pxRuleReferences for the first entry whose pyRuleName equals the
     * section name exactly, and returns its pxRuleClassName or an empty string when none matches.
     */
    private String getSectionClassForOffline(String sectionName) {
        String includedSectionClass = "";
        ClipboardPage topLevelPage = incInfoPage.getTopLevelPage();
        Iterator ruleRefIter = topLevelPage
                .getProperty(".pxRuleReferences").iterator();
        while (ruleRefIter.hasNext()) {
            ClipboardPage pc = ((ClipboardProperty) ruleRefIter.next()).getPageValue();
            if (sectionName.equals(pc.getString("pyRuleName"))) {
                includedSectionClass = pc.getString("pxRuleClassName");
                break;
            }
        }
        return includedSectionClass;
    }

    /**
     * Returns true when the page context, on the include for cells or else on its parent, equals
     * property, the using page is non-empty and not declarative, and it matches no
     * pages-and-classes entry of the top-level page.
     */
    private boolean isUsingPagePropertyReference(String usingPage) {
        boolean isPropRef = false;
        boolean isUsingPagePropRef = false;
        if (isIncludeInCell()) {
            isUsingPagePropRef = PROPERTY.equals(incInfoPage
                    .getStringIfPresent(PY_PAGE_CONTEXT));
        } else {
            if (incInfoPage.getParentPage() != null) {
                isUsingPagePropRef = PROPERTY.equals(incInfoPage
                        .getParentPage().getStringIfPresent(PY_PAGE_CONTEXT));
            }
        }
        if (!"".equals(usingPage)
                && !(((PegaThread) getTools().getThread())
                .isDeclarativePageName(usingPage))
                && isUsingPagePropRef) {
            isPropRef = true;
            // Every parenthesised index is reduced to (), matched lazily, e.g. .Orders(3).Items(1)
            // becomes .Orders().Items(), so list entries compare against their pages-and-classes
            // names.
            String updatedSectionPage = usingPage.replaceAll("\\(.+?\\)",
                    "()");

            ClipboardPage topLevelPage = incInfoPage.getTopLevelPage();
            Iterator pcIter = topLevelPage
                    .getProperty(".pyPagesAndClasses").iterator();
            while (pcIter.hasNext()) {
                ClipboardPage pc = ((ClipboardProperty) pcIter.next())
                        .getPageValue();
                String pcName = pc.getString("pyPagesAndClassesPage");
                if (pcName.equals(updatedSectionPage)) {
                    isPropRef = false;// must be a page name defined in the harness description
                    break;
                }

            }
        }
        return isPropRef;
    }

    private String getActionToken(String propertyName) {
        // Grid context comes from the pzIsGrid or pzFromGrid parameters, unless strRepeatDirection
        // is Horizontal.
        boolean bIsGrid = (getTools().getParamAsBoolean('T', "pzIsGrid") || getTools().getParamAsBoolean(
                'T', "pzFromGrid"))
                && !"Horizontal".equals(getTools().getParamValue("strRepeatDirection"));
        StringBuffer token = new StringBuffer();
        String tokenSplSymbolsStart = "#~";
        String tokenSplSymbolsEnd = "~#";
        // in grids a relative property reference is emitted as-is between the token markers
        if (bIsGrid && propertyName.startsWith(".")) {
            // In a grid, .Name yields the quoted text "#~.Name~#".
            token.append("\"" + tokenSplSymbolsStart + propertyName + tokenSplSymbolsEnd + "\"");
        } else {
            // Otherwise the token text ends the literal, calls generateActionToken on the
            // property's reference at runtime, and reopens the literal; decParamList embeds it
            // between "+ and +".
            token.append("\"" + tokenSplSymbolsStart
                    + "\"+pzAuto.getUIComponentRuntime().generateActionToken(tools.getProperty(\"" + propertyName + "\").getReference())+\""
                    + tokenSplSymbolsEnd + "\"");
        }
        return token.toString();
    }

    /**
     * Only an exact, case-sensitive Cell marks a cell include.
     */
    private boolean isIncludeInCell() {
        return "Cell".equals(type);
    }

    /**
     * True only for cell includes whose first section has pyLoadDeferred equal to the string true;
     * a missing section or property gives false.
     */
    private boolean isDeferLoaded() {
        if (isIncludeInCell()) {
            ClipboardProperty sections = incInfoPage.getIfPresent(".pySections(1)");
            if (sections != null) {
                ClipboardProperty isLoadDeferred = sections.getPageValue().getIfPresent(".pyLoadDeferred");
                if (isLoadDeferred != null && "true".equals(isLoadDeferred.getStringValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Generate js section actions function and return the action name/definition.
    private String generateActionsMethod(ClipboardPage incInfoPage, ClipboardPage pg_thisSectionBody, boolean checkForDLG) {
        String sectionActionsFuncName = "";
        try {
            ClipboardPage pg_pyEditBehaviors = (pg_thisSectionBody != null) ? pg_thisSectionBody.getPage("pyEditBehaviors") : null;
            ClipboardProperty pySectionBehaviors = (pg_pyEditBehaviors != null) ? (ClipboardProperty) pg_pyEditBehaviors.getProperty("pyBehaviors") : null;
            int behaviorLength = (pySectionBehaviors != null) ? pySectionBehaviors.size() : 0;
            if(behaviorLength <= 0) {
                return sectionActionsFuncName;
            }
            // when requested, skip generation if the parent is a DLG
            if (checkForDLG) {
                // The helper's result is unboxed to boolean, so a null result throws and is caught
                // below, returning an empty name.
                boolean isParentDLG = (Boolean) TemplateGenerationUtils
                        .invokeRUF("pega_uiengine_harness", "pzIsParentDLG", new Object[]{incInfoPage});
                if (isParentDLG) {
                    return sectionActionsFuncName;
                }
            }
            // bSimpleLayoutActions is set true around the builder call and back to false after it
            // returns.
            getTools().putParamValue("bSimpleLayoutActions", true);
            sectionActionsFuncName = UIActionsStreamBuilder.generateUIActions(incInfoPage, pg_pyEditBehaviors, true, pyGenJava);
            getTools().putParamValue("bSimpleLayoutActions", false);
            return sectionActionsFuncName;
        } catch (Exception e) {
            return sectionActionsFuncName;
        }
    }

}
