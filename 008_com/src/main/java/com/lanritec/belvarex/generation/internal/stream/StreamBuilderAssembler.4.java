package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator {
    //-------------------------------------------------------------------
    protected static final LogHelper oLog = new LogHelper(StreamBuilderAssembler.class);

    //-------------------------------------------------------------------
    /** Current state of the assembler. */
    private Context mContext;

    /** Internal stream class code */
    private byte mClassCode = -1;

    /** cache lightweight property definitions while assembling javas */
    private Map<String, LiteweightPropertyDefinition> mLWPropertyInfo= null;

    //-------------------------------------------------------------------
    // Inner classes
    //-------------------------------------------------------------------

    /** Current state of the assembler. */
    private static class Context {
        //---------------------------------------------------------------
        /** Allocation size of a buffer. */
        public static final int gBufferAllocSize = 32767;

        //---------------------------------------------------------------
        protected Context() {
        }

        /** The current stream builder. */
        protected StringBuilder mStream = new StringBuilder(gBufferAllocSize);

        /** The current active instructions. */
        protected Object mActive = null;

        /** The object currently receiving injection from the .stream. */
        protected Object mTarget = null;

        /** Whether the show-me code is being generated. */
        protected boolean mInShowInsert = false;

        /** Show me insert. */
        protected ShowInsert mShowMe = null;

        /** Show me property. */
        protected ShowInsert mShowProperty = null;

        /** Show me declarative information. */
        protected ShowInsert mShowDeclarativeProperty = null;

        protected ClipboardPage mListBase = null;

        /** Whether the legacy stream base class is used. */
        protected boolean mUseLegacy = false;

        protected boolean mHintIncluded = false;

        Map<String, String> mRequiredPages = null;
        Set<String> mTagHandlerPoolNames = null;
        Set<String> mHTMLPropertyMethods = null;

        //---------------------------------------------------------------
    } // -- Context

    //-------------------------------------------------------------------

    /** Writes the lightweight property information in the code */
    private void dumpLightweightPropertyInfo( String aLightweightPropertyMapVar )
    {
        // Output goes to the support section; restoreFocus at the end must pair with this call or
        // later code lands in the wrong section.
        focusOnSupport();

        // The generated field is always declared, as null when no definitions were cached, so
        // generated code referring to it compiles either way.
        if(mLWPropertyInfo == null)
        {
            // A null map means no light weight properties available
            addCode( "private static final Map ").append(aLightweightPropertyMapVar).append(" = null;\n");
        }
        else
        {
            // Populate the map of light weight properties in individual calls to put

            addCode( "private static final Map ").append(aLightweightPropertyMapVar).append(" = new HashMap();\n");
            addCode( "static {\n" );

            Iterator<String> iterLWPropertiesKeys = this.mLWPropertyInfo.keySet().iterator();

            while (iterLWPropertiesKeys.hasNext())
            {
                String sLWPropInfoKey = iterLWPropertiesKeys.next();
                LiteweightPropertyDefinition lpdInfo = this.mLWPropertyInfo.get(sLWPropInfoKey);
                
                String sPropInfoAsCode = null;

                // A null definition still gets a map entry, put with a null value, so the key
                // stays visible to the generated lookup.
                if( lpdInfo == null )
                {
                    sPropInfoAsCode = "null"; 
                }
                else
                {
                    String[] paramNames = lpdInfo.getRuleHTMLPropParamNames();
                    String[] paramValues = lpdInfo.getRuleHTMLPropParamValues();
                    
                    // The short constructor form is used unless both arrays are present, non-empty
                    // and equal in length; a length mismatch silently drops all parameters rather
                    // than pairing them wrongly.
                    if( paramNames == null || paramValues == null || paramNames.length <= 0 || paramNames.length != paramValues.length ) {
                        StringBuilder sbPropInfoAsCode = StringBuilderFactory.acquire(512);     
                        
                        sbPropInfoAsCode.append("new LiteweightPropertyDefinition(")
                                     .append("\"").append(lpdInfo.getAppliesTo()).append("\", ")            
                                     .append("\"").append(lpdInfo.getPropertyName()).append("\", ")         
                                     .append("\"").append(lpdInfo.getEntryCode()).append("\", ")             
                                     .append(lpdInfo.getIsSpecial() ? Boolean.TRUE : Boolean.FALSE).append(", ")          
                                     .append(lpdInfo.getIsModifiable() ? Boolean.TRUE : Boolean.FALSE).append(", ")
                                     .append("\"").append(lpdInfo.getRuleHTMLProperty()).append("\", ")      
                                     .append(lpdInfo.getUseForLocalization() ? Boolean.TRUE : Boolean.FALSE)  
                                     .append( ")" );
                                                                                     
                        // exchangeForString returns the text and hands the builder back to the
                        // factory, so the builder must not be touched afterwards.
                        sPropInfoAsCode = StringBuilderFactory.exchangeForString( sbPropInfoAsCode );
                                                    
                    } else {
                        int nNumberOfParams = paramNames.length;
                        
                        // Capacity is only a sizing hint: names get about 100 chars per parameter,
                        // values about 50, so 3 parameters start at 300 and 150.
                        StringBuilder sbParamNames = StringBuilderFactory.acquire(2*(50*nNumberOfParams));
                        StringBuilder sbParamValues = StringBuilderFactory.acquire(50*nNumberOfParams);
                        
                        // Each list is emitted as one comma-joined string literal that the
                        // generated code splits back into an array, e.g. names a,b become
                        // ,"a,b".split(","), so a name or value holding a comma would split into
                        // extra entries at runtime.
                        sbParamNames.append(",\"");
                        sbParamValues.append(",\"");
                        
                        int idx = 0;
                        
                        while(idx < nNumberOfParams) {
                            sbParamNames.append(paramNames[idx]);
                            // Only values are escaped; names are inserted raw, so a name with a
                            // quote or backslash would break the generated literal.
                            sbParamValues.append( StringUtils.escapeIntoJavaString(paramValues[idx]) );
                            
                            if(++idx < nNumberOfParams) {
                                sbParamNames.append(",");
                                sbParamValues.append(",");
                            }
                        }
                        
                        sbParamNames.append("\".split(\",\")");
                        sbParamValues.append("\".split(\",\")");
                        
                        // Values are appended after names so the two split expressions become the
                        // last two constructor arguments, in name-then-value order.
                        sbParamNames.append( StringBuilderFactory.exchangeForString( sbParamValues ) );
                        
                        StringBuilder sbPropInfoAsCode = StringBuilderFactory.acquire(512);     
                        
                        sbPropInfoAsCode.append("new LiteweightPropertyDefinition(")
                                     .append("\"").append(lpdInfo.getAppliesTo()).append("\", ")            
                                     .append("\"").append(lpdInfo.getPropertyName()).append("\", ")         
                                     .append("\"").append(lpdInfo.getEntryCode()).append("\", ")             
                                     .append(lpdInfo.getIsSpecial() ? Boolean.TRUE : Boolean.FALSE).append(", ")          
                                     .append(lpdInfo.getIsModifiable() ? Boolean.TRUE : Boolean.FALSE).append(", ")
                                     .append("\"").append(lpdInfo.getRuleHTMLProperty()).append("\", ")      
                                     .append(lpdInfo.getUseForLocalization() ? Boolean.TRUE : Boolean.FALSE)  
                                     .append(StringBuilderFactory.exchangeForString(sbParamNames))
                                     .append( ")" );
                                                                                     
                        sPropInfoAsCode = StringBuilderFactory.exchangeForString( sbPropInfoAsCode ); 
                    }
                }
                                            
                // Keys are written without escaping, so a key containing a quote would produce
                // invalid generated source.
                addCode( "\t").append(aLightweightPropertyMapVar).append( ".put(\"" ).append(sLWPropInfoKey).append( "\", " ).append(sPropInfoAsCode).append( ");\n" );
            }

            addCode( "}\n" );
        }
        restoreFocus();
    }// -- dumpLightweightPropertyInfo

    //-------------------------------------------------------------------

    /**
     * Adds the show-me code unless it is already being generated.
     */
    private void addHTMLShowMeCode() {
        // If we're in the show-me code don't do it recursively
        if (!mContext.mInShowInsert) {
            // This check is emitted into the generated code and tests the parent stream at
            // runtime, while the insert check below tests this rule's own status while generating.
            addCode("if (!\"Internal\".equals(mParentStreamProperties.get(\"pyMethodStatus\"))) {\n");

            addCode("\t/* Show-me property */\n");

            // Property and declarative show-me code is only generated for class code 2; other
            // stream classes get just the empty runtime check.
            if (mClassCode == 2) {
                if (mContext.mShowProperty != null) {
                    // The flag is set before and cleared after each insert; an exception from
                    // useDefinition would leave it set and suppress later show-me code.
                    mContext.mInShowInsert = true;
                    mContext.mShowProperty.useDefinition(this);
                    mContext.mInShowInsert = false;
                }

                addCode("\t/* Show-me declarative */\n");

                if (mContext.mShowDeclarativeProperty != null) {
                    mContext.mInShowInsert = true;
                    mContext.mShowDeclarativeProperty.useDefinition(this);
                    mContext.mInShowInsert = false;
                }
            }
            addCode("}\n");

            // Show-me insert
            addCode("\t/* Show-me insert */\n");

            if (!"Internal".equals(getDefinition().getStringIfPresent("pyMethodStatus"))) {
                if (mContext.mShowMe != null) {
                    mContext.mInShowInsert = true;
                    mContext.mShowMe.useDefinition(this);
                    mContext.mInShowInsert = false;
                }
            } else {
                addCode("/* No show-me insert for internal rules. */\n");
            }
        }
    } // -- addHTMLShowMeCode

    //-------------------------------------------------------------------

    /** Sets the class code and the stream qualifier keys. */
    private void setClassCodeInfo() {
        // Called from getCacheKey and getRootJavaClassName, which may run before addClassHeader,
        // so the context is created lazily here too.
        if (mContext == null)
            mContext = new Context();

        mClassCode = getClassCode(getEffectiveDefiningClass());

        // Must follow the class-code assignment because the qualifier mapping switches on
        // mClassCode.
        setStreamQualifierKey();
    }

    @Override
    public StringBuffer getCacheKey() {
        // The class code and qualifier keys are set first because the inherited key may be built
        // from those keys.
        setClassCodeInfo();
        StringBuffer key = super.getCacheKey();
        return key;

    }

    @Override
    public StringBuffer getRootJavaClassName () {
        setClassCodeInfo();
        StringBuffer key = super.getRootJavaClassName();
        return key;
    }

    protected void setStreamQualifierKey() {
        String qual = getKeys().getString("pzQualifier");
        // An empty or missing qualifier changes nothing; an existing pyCorrType or pyXMLType key
        // is never overwritten.
        if (qual != null && qual.length() > 0) {
            switch (mClassCode) {
            case 4:
            case 5:
                if (getKeys().getString("pyCorrType") == null) {
                    getKeys().putString("pyCorrType", qual);
                }
                break;
            case 6:
                if (getKeys().getString("pyXMLType") == null) {
                    getKeys().putString("pyXMLType", qual);
                }
                break;
            }
        }
    }

    //-------------------------------------------------------------------

    /**
     * Outputs the class header of the stream builder.
     *
     * @see com.lanritec.belvarex.generation.external.assembly.Assembler#addClassHeader(java.lang.StringBuffer)
     */
    @Override
    public void addClassHeader(StringBuffer aCode) {
        addClassComment(aCode);

        // The context must exist before the declaration and constructor are written, since both
        // read mUseLegacy.
        if (mContext == null)
            mContext = new Context();

        addClassDeclaration(aCode);

        addStaticVariables(aCode);

        addInstanceVariables(aCode);

        addConstructor(aCode);

        addStaticMethods(aCode);

        /**
         *  We check here to see if RuleObjClassName is either listview or summaryview
         *  and if so, check to see if the pyIsWebEnabled is true/false
         */

        aCode.append("\t public boolean isAllowedInWeb() {\n");

        String objClass = getDefinition().getString("pxObjClass");

        // Only list and summary views consult pyIsWebEnabled; every other rule class is always
        // allowed on the web.
        if (!"Rule-Obj-ListView".equals(objClass) && !"Rule-Obj-SummaryView".equals(objClass)) {
            aCode.append("\t\t return true");
        } else {
            String isWebEnabled = getDefinition().getString("pyIsWebEnabled");
            aCode.append("\t\t return ").append(StringUtils.interpretBoolean(isWebEnabled));
        }
        aCode.append(";\n\t}\n");
    }

    //-------------------------------------------------------------------

    private void addClassComment(StringBuffer aCode) {
        aCode.append("/**\n");
        aCode.append(" * Builds ").append(isJSP() ? "JSP" : "directive").append(" stream ")
                .append(getDefinition0().getString("pxInsName")).append(".\n");
        aCode.append(" */\n");
    } // -- addClassComment

    //-------------------------------------------------------------------

    private void addConstructor(StringBuffer aCode) {
        aCode.append("/**\n");
        aCode.append(" * Creates a stream builder.\n");
        aCode.append(" *\n");
        aCode.append(" * @param aContext the current executable\n");
        aCode.append(" */\n");
        aCode.append("\tpublic ")
                .append(((FUAManagerImpl) getManager()).mJavaName).append("(com.lanritec.belvarex.priv.PegaAPI aContext) {\n");
        // Only the legacy base class takes the context in its constructor; the other base classes
        // are constructed with no arguments.
        if (mContext.mUseLegacy)
            aCode.append("\t\tsuper((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext);\n");
        aCode.append("\t\tcleanForReuse(aContext);\n");
        aCode.append("controlRuntimeUtilities = tools.getControlUtilities();\n");
        // initAssemblyParameters is only emitted by addStaticMethods under the same condition, so
        // the two must stay in step.
        if (shouldGenerateVtableAssembly())
        	aCode.append("\t\tinitAssemblyParameters(tools);\n");
        aCode.append("\t}\n");
    } // -- addConstructor

    //-------------------------------------------------------------------

    /**
     * Add instance variable declarations.
     *
     * @param aCode the code buffer
     */
    private void addInstanceVariables(StringBuffer aCode) {
        addImport("java.util.Map");
        aCode.append("/** The current stream builder. */\n");
        if ("Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            aCode.append("\tIHarnessRuntime pzHarness;\n");
        }
        // Fields declared here are assigned in cleanForReuse under matching conditions; the
        // JSP-section exclusion here matches the early return there.
        if ((isSection() && !isJSP()) || "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            aCode.append("\tISectionRuntime pzSection;\n");
            aCode.append("\tILayoutRuntime pzLayout;\n");
            aCode.append("\tICellRuntime pzCell;\n");
            aCode.append("\tIControlRuntime pzControl;\n\n");
            aCode.append("\tIPackageRuntime pzPackageRuntime;\n\n");
        }
        aCode.append("\t/** Properties of the stream definition for the stream that included the current stream (or null if none). */\n");
        aCode.append("\tprivate Map mParentStreamProperties = null;\n\n");
        aCode.append("\t/** The handle of the current stream. */\n");
        aCode.append("\tprotected String pz_CurrentRuleKey;\n");
        aCode.append("private IControlRuntimeUtilities controlRuntimeUtilities = null;\n");
        aCode.append("\n");
    } // -- addInstanceVariables

    private void addStaticVariables(StringBuffer aCode) {
        aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey())
                .append("\");\n");
        if (shouldGenerateVtableAssembly()) {
            aCode.append(
                    "private static Map<String,String[]> oCellRuntimeParamsMap = new HashMap<String,String[]>();\n");
            aCode.append("private static Map<String, String> oControlPathsMap = new HashMap<String, String>();\n");
            aCode.append("private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;\n");
            aCode.append("private static final int pzChecksum = " + getCheckSum() + ";\n");
            aCode.append("private static boolean pz_isValidAssembly= true;\n");
        }
    }

    private int getCheckSum() {
        return getDefinition().getInteger("pzChecksum");
    }

    private void addStaticMethods(StringBuffer aCode) {
        if (shouldGenerateVtableAssembly()) {
            aCode.append(
                    "public static Map<String, AssemblyParameters> getAssemblyParametersMap(StreamBuilderToolKit tools) {");
            aCode.append("\t\t\n initAssemblyParameters(tools);");
            aCode.append(
                    "\t\n Map<String, AssemblyParameters> clone = new HashMap<String, AssemblyParameters>();");
            // Callers receive a copy, so changes to it never reach the shared static map.
            aCode.append("\t\n clone.putAll(oAssemblyParamsMap);");
            aCode.append("\t\n return clone;");
            aCode.append("\n}\n");
            aCode.append(
                    "public static void initAssemblyParameters(StreamBuilderToolKit tools) { \n");
            aCode.append("\ttry {\n");
            // The generated code builds the map only once; after a non-empty result the source
            // maps are dropped to null, so a later rebuild after the map empties would pass nulls.
            aCode.append("\t\tif(oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty()){\n");
            aCode.append(
                    "\t\t\toAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);\n");
            aCode.append("\t\tif(oAssemblyParamsMap != null && !oAssemblyParamsMap.isEmpty()){\n");
            aCode.append("\t\t\toControlPathsMap = null;\n");
            aCode.append("\t\t\toCellRuntimeParamsMap = null;\n");
            aCode.append("\t\t}\n");
            aCode.append("\t\t}\n");
            // A failure during parameter assembly is recorded in pz_isValidAssembly instead of
            // being thrown from the constructor.
            aCode.append("\t} catch(IllegalStateException e) {\n");
            aCode.append("\tpz_isValidAssembly = false;\n");
            aCode.append("\t}\n");
            aCode.append("\t}\n");
        }
    }

    //-------------------------------------------------------------------

    /** Outputs the start of the class declaration. */
    private void addClassDeclaration(StringBuffer aCode) {
        aCode.append("public class ").append(((FUAManagerImpl) getManager()).mJavaName);
        if (oLog.isDebugEnabled())
            oLog.debug("addClassHeader\t" + getEffectiveDefiningClass().getName() + "\t" + (isJSP() ? "isJSP" : "directives") + "\t" + (mContext.mUseLegacy ? "legacy" : "notLegacy") + "\t" + ((FUAManagerImpl) getManager()).mJavaName);
        // Legacy takes precedence over JSP; among JSP streams only sections and flow actions
        // extend StreamBuilderSection.
        if (mContext.mUseLegacy) {
            aCode.append(" extends AbstractBuildStreamSupport");
        } else if (isJSP()) {
            if (isSection()) {
                aCode.append(" extends StreamBuilderSection");
            } else {
                aCode.append(" extends StreamBuilderBase");                
            }
        } else {
            aCode.append(" extends AbstractStreamBuilderSupport");
        }

        aCode.append(" implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {\n");
    } // -- addClassDeclaration

    /**
     * Flow actions count as sections here, unlike isSectionOnly.
     */
    boolean isSection() {
        return "Rule-HTML-Section".equals(getEffectiveDefiningClass().getName())
                || "Rule-Obj-FlowAction".equals(getEffectiveDefiningClass().getName());
    } // -- isSection

    boolean isSectionOnly() {
        return "Rule-HTML-Section".equals(getEffectiveDefiningClass().getName());
    } // -- isSectionOnly
    
    private boolean isHarness() {
        return "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName());
    } // -- isHarness

 
    private void generateControlPaths(ClipboardProperty cp_sections, String oControlPathsInfoMapVar,
            String sectionInsKey) {

        // A cell without pySections ends the recursion through this null check.
        if (cp_sections == null) {
            return;
        }

        Iterator sectionsIter = cp_sections.iterator();
        while (sectionsIter.hasNext()) {
            // here we handle sections
            ClipboardProperty cp_thisSection = (ClipboardProperty) sectionsIter.next();
            ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
            ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
            Iterator sectionBodyIter = cp_sectionBody.iterator();

            while (sectionBodyIter.hasNext()) {
                // here we handle section rows
                ClipboardProperty cp_thisSectionBody = (ClipboardProperty) sectionBodyIter.next();
                ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();
                String strBodyType = pg_thisSectionBody.getString("pyBodyType");
                // A missing pyBodyType would throw here, since equals is called on the value
                // itself; the empty string is accepted as a body type.
                if (!strBodyType.equals("DEFINE") && !strBodyType.equals("") && !strBodyType.equals("SIMPLELAYOUT")
                        && !strBodyType.equals("REPEATING") && !strBodyType.equals("FREEFORM")) {
                    // Only the body types above are processed
                    continue;
                }
                ClipboardProperty cp_pyTable = pg_thisSectionBody.getProperty("pyTable");
                ClipboardProperty cp_pyRows = cp_pyTable.getPageValue().getProperty("pyRows");

                Iterator iter_pyRows = cp_pyRows.iterator();

                while (iter_pyRows.hasNext()) {
                    // here we handle the rows of the layout table
                    ClipboardProperty cp_thisRow = (ClipboardProperty) iter_pyRows.next();
                    ClipboardPage pg_thisRow = cp_thisRow.getPageValue();
                    ClipboardProperty cp_pyCells = pg_thisRow.getProperty("pyCells");
                    Iterator iter_pyCells = cp_pyCells.iterator();

                    while (iter_pyCells.hasNext()) {
                        // here we handle each container cell, mapping its 'pyCellId' to its page path
                        ClipboardProperty cp_thisCell = (ClipboardProperty) iter_pyCells.next();
                        ClipboardPage pg_thisCell = cp_thisCell.getPageValue();

                        ClipboardProperty pySections = pg_thisCell
                                .getIfPresent("pySections");

                        // Any non-FIELD cell is treated as a container and its nested sections are
                        // walked with the same section key.
                        if (!"FIELD".equals(pg_thisCell.getString("pyType"))) {
                            // Recursion to handle containers
                            generateControlPaths(pySections, oControlPathsInfoMapVar, sectionInsKey);
                            continue;

                        } else {
                            // Process the leaf controls
                            String cellPagePath = pg_thisCell.getReference();
                            String pyCellId = pg_thisCell.getString("pyCellId");

                            // The page path is trimmed to start at its first dot, e.g.
                            // Top.pyRows(1).pyCells(2) becomes .pyRows(1).pyCells(2); a path with
                            // no dot would throw.
                            int dotndex = cellPagePath.indexOf(".");
                            cellPagePath = cellPagePath.substring(dotndex);

                            // Add the control path and the content to hashmap
                            addCode("\t").append(oControlPathsInfoMapVar).append(".put(\"")
                                    .append(pyCellId + "||" + sectionInsKey).append("\", \"")
                                    .append(StringUtils.escapeIntoJavaString(cellPagePath)).append("\");\n");
                        }
                    }// -- While Cells
                }// -- While Rows
            } // -- While SectionBody
        } // -- While Sections
    }

    private void addCleanForReuseMethod() {
        // JSP sections get no generated cleanForReuse here, even though the generated constructor
        // calls it.
        if (isSection() && isJSP()) {
            return;
        }

        focusOnSupport();
        addImport("com.lanritec.belvarex.priv.util.JSPResponse");
        addCode("public void cleanForReuse(PegaAPI aContext) {\n");
        if (mContext.mUseLegacy)
            addCode("\tsuper.cleanForReuse((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext);\n");

        addCode("\ttools = (StreamBuilderToolKit)aContext;\n");
        addCode("\tpega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext;\n");
        // The runtime fields are only reassigned when a context is given; with null, pzAuto is
        // cleared and the section fields keep old values.
        addCode("\tif( pega != null ) {\n\t\tpzAuto = pega.getAutoStreamRuntime();\n");
        if ("Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            addCode("\tpzHarness = pzAuto.getHarness();\n");
        }
        if (isSection() || "Rule-HTML-Harness".equals(getEffectiveDefiningClass().getName())) {
            addCode("\tpzSection = pzAuto.getSection();\n");
            addCode("\tpzLayout = pzSection.getLayout();\n");
            addCode("\tpzCell = pzLayout.getCell();\n");
            addCode("\tpzControl = pzCell.getControl();\n");
            addCode("\tpzPackageRuntime = pega.getPackageRuntime();\n");
        }

        addCode("\t}\n");
        addCode("\telse {\n\t\tpzAuto = null;\n");
        addCode("\t}\n");

        if (isJSP()) {
            addCode("\tmParentTag = null;\n");
            addCode("\tmStreamResponse = (JSPResponse) tools;\n");
            addCode("\tmHttpServlet = aContext == null ? null : (HttpServlet) aContext.getHttpServlet();\n");
            addCode("\trequest = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest();\n");
        }
        addCode("\tmParentStreamProperties = null;\n");
        addCode("\tpz_CurrentRuleKey = null;\n");
        // Reset and tracking both run on every reuse so a pooled builder never carries state from
        // a previous request.
        addCode("\tif( pega != null ) pega.setTrackMissingProperties(\"").append(getEffectiveDefiningClass().getName())
                .append("\");\n");
        addCode("}\n");

        restoreFocus();
    } // -- addCleanForReuseMethod

    //-------------------------------------------------------------------
    // Side utility methods

    //-------------------------------------------------------------------

    /**
     * Finds an index for the rule's class.
     *
     * @param aClassName the rule's class name
     *
     * @return the index, -1 for .Stream, or -2 for error
     */
    public static byte getClassCode(String aClassName) {
        // Scanning from the end returns the highest matching index, so a later array entry wins
        // over an earlier one.
        int idx = sStreamClass.length;
        while (--idx >= 0) {
            if (aClassName.equals(sStreamClass[idx]))
                return (byte) idx;
        }

        // Only an exact Rule-Stream name gets -1 and a warning; any other unknown name gets -2.
        if (aClassName.equals("Rule-Stream")) {
            oLog.warn("StreamBuilderAssembler-NewStreamClass\t" + aClassName);
            return -1;
        } else {
            return -2;
        }
    } // -- getClassCode

    //-------------------------------------------------------------------

    /**
     * Finds an index for the rule's class.
     *
     * @param aClass the rule's class
     *
     * @return the index, -1 for .Stream, or -2 for error
     */
    byte getClassCode(EngineClassDefinition.I aClass) {
        // A null class is treated as an error, -2, rather than throwing.
        if (aClass == null) {
            return -2;
        } else {
            int idx = sStreamClass.length;
            while (--idx >= 0) {
                // Here subclasses also match through isInstanceOf, so the order of the array
                // decides which ancestor a class maps to.
                if (aClass.isInstanceOf(sStreamClass[idx]))
                    return (byte) idx;
            }

            if (aClass.isInstanceOf("Rule-Stream")) {
                oLog.warn("StreamBuilderAssembler-NewStreamClass\t" + aClass.getName());
                return -1;
            } else {
                return -2;
            }
        }
    } // -- getClassCode

    //-------------------------------------------------------------------

    /**
     * Issues a compilation error message.
     *
     * @param aLoc location of the error
     * @param aMsgDescr error message
     */
    void reportError(Stream.Locator aLoc, String aMsgDescr) {
        // At runtime errors only go to the log, since there is no rule form to attach messages to;
        // otherwise they are attached to the source stream property.
        if (isRuntime()) {
            StringBuilder log = new StringBuilder(((FUAManagerImpl) getManager()).mJavaName);
            log.append(' ').append(getDefinition().getString("pzInsKey"));
            if (aLoc != null) {
                log.append(' ').append(aLoc.mLine).append(',');
                // The position is reported relative to mBase, e.g. mPos 57 with mBase 40 gives
                // column 17.
                log.append(aLoc.mPos - aLoc.mBase);
            }
            log.append(": ").append(aMsgDescr);

            oLog.error(log.toString());
        } else {
            if (aLoc != null) {
                StringBuilder msgDescr = new StringBuilder("StreamBuilderAssembler-msg\t");
                msgDescr.append(aLoc.mLine).append('\t').append(aLoc.mPos - aLoc.mBase).append('\t').append(aMsgDescr);

                getDefinition().addMessage(msgDescr.toString(), ".pySourceStream");
            } else {
                getDefinition().addMessage(aMsgDescr, ".pySourceStream");
            }
        }
    } // -- reportError

} // -- StreamBuilderAssembler
