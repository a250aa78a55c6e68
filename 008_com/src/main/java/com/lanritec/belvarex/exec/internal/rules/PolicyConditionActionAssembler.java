/*
 * Emits Java source for a generated policy-condition activity. Its getSQLFilters method runs only
 * outside a trusted authorization context, and only against an Embed-ReportContent step page.
 * There it builds an Embed-ReportFilters page from the definition's filters and picks the filter
 * logic by testing each when condition in order. It then appends the definition's parameters and
 * pages-and-classes to the step page. methodHeader or methodAccess opens that method, methodBody
 * writes its body and closing braces, and methodFinish adds the when-evaluation helper, a perform
 * method that calls getSQLFilters, the init and destroy code and a cleanForReuse method. When the
 * definition's ruleset name contains "@", the body only sets the filter logic to the purpose
 * followed by _FALSE.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Generates the java code that copies the filters, filter logic, parameters and
 * pages and classes of a policy condition onto the report content step page.
 */
public class PolicyConditionActionAssembler
    extends Assembler
    implements JavaGenerator
{
    /**
     * The resource versioning string...
     */
    private static final String VERSION = ModuleVersion
    			.register("$Id: PolicyConditionActionAssembler.java 159798 2016-02-05 15:59:27Z DevTeam$");


    /**
     * Logger for this class.
     */
    private static final LogHelper oLog = new LogHelper(PolicyConditionActionAssembler.class);

    /**
     * The parent first use assembler providing context for the jitted java.
     */
    private FirstUseAssembler mFua;

    private static String gThisHandle;

    /**
     * The generation context for this assembler
     */
    Context mContext;

    /**
     * Constructor
     * @param aFUA the FirstUseAssembler which this class will be appended to.
     */
    public PolicyConditionActionAssembler(FirstUseAssembler aFUA)
    {
        super((Assembler) aFUA);
        mFua = aFUA;
        // Sharing the parent's context makes the cached primary page class and the instance handle
        // common to a whole chain of these assemblers; any other kind of parent starts a fresh
        // context.
        if (aFUA instanceof PolicyConditionActionAssembler)
        {
            mContext = ((PolicyConditionActionAssembler)aFUA).mContext;
        }
        else
        {
            mContext = new Context();
        }
        // Declares locate-page support, which goes with the locatePage_circum method name set at
        // the end of methodBody.
        setLocatePageSupported(true);
    }

    public String getLocalParametersName()
    {
        return null;
    }

    public String getPagesAndClassesName()
    {
        return "pyPagesAndClasses";
    }

    public String getParametersName()
    {
        return "pyParameters";
    }

    public String getDefinedPrimaryPageClass()
    {
        // The class is read once from the definition's pyClassName and cached in the shared
        // context, so later assemblers in the chain reuse the first value found.
        if (mContext.mPPageClass == null)
        {
            mContext.mPPageClass = getDefinition().getString("pyClassName");
        }
        return mContext.mPPageClass;
    }

    public String getInterfaceName()
    {
        // These names become the interfaces of the generated class; FUAReusable goes with the
        // cleanForReuse method that methodFinish adds.
        return "Activity, FUASupport, FUAReusable";
    }

    public String getConstructorBody()
    {
        // The generated constructor delegates to cleanForReuse, so construction and reuse both set
        // tools and pega from aContext in the same way.
        return "\t\tcleanForReuse(aContext);\n";
    }

    /**
     * Method call; not used by this assembler.
     * @param aMethodName the name of the method to call
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys)
    {

    }

    /**
     * Method header
     */
    public void methodHeader()
    {
        // The handle is looked up first so mContext.mInsHandle is current. The header uses the
        // fixed name getSQLFilters, which is the name the perform method from methodFinish calls.
        setContextHandle();
        addCode("public void getSQLFilters() {\n");

        setDeclarativeInvoked(true);
    }

    private void setContextHandle()
    {
        // The handle is reset to empty first, so a failed lookup leaves an empty handle instead of
        // the value from an earlier definition.
        mContext.mInsHandle = "";
        try
        {
            ClipboardPage myPrimaryPage = getDefinition();
            mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
        }
        catch (DatabaseException dbe)
        {
            // On a lookup failure this message text is written into the generated code; nothing is
            // thrown here.
            addCode("Invalid handle. Could not generate perform method.");
        }
    }


    /**
     * Method access
     * @param aKeys the keys to the expressions making up the method body
     */
    public byte methodAccess(ExpressionMap aKeys)
    {
        // Inlining is switched off, so on this path the filter logic is emitted as a separate
        // method.
        setInlining(false);

        setContextHandle();

        // getUniqueID derives a distinct name from getSQLFilters, and the manager records it as
        // the evaluate method; the method is opened in the support section rather than the main
        // body.
        String uniqueMethodName = getUniqueID("getSQLFilters");
        getManager().setEvaluateMethodName(uniqueMethodName);

        addToSupport("public void ").append(uniqueMethodName).append("() {\n");

        setDeclarativeInvoked(true);

        return 2;
    }

    /**
     * The method body
     * @param aCircumstanceCount the circumstance number used to name the locate page method
     */
    public void methodBody(int aCircumstanceCount)
    {
        ClipboardPage myStepPage =  getDefinition();
        String rulsetName = myStepPage.getString(".pyRuleSet");
        // A ruleset name containing "@" takes a short path. The generated code only sets
        // pyFilterLogic to the purpose plus _FALSE (purpose Claims gives Claims_FALSE), and the
        // rest of the body is skipped.
        if(rulsetName.contains("@")){

            addCode("tools.getStepStatus().clear();\n");
            addCode("ClipboardPage myStepPage = tools.getStepPage();\n\n");

            addCode("if( myStepPage != null && myStepPage.getClassName().equals(\"Embed-ReportContent\")) {\n");
            addCode("ClipboardPage sqlFilter = tools.createPage(\"Embed-ReportFilters\", \"\");\n");
            addCode("sqlFilter.putString(\".pyFilterLogic\",\"" +myStepPage.getString("pyPurpose") +"_FALSE\");");

            addCode("\n\n myStepPage.putPage(\".pyFilters\", sqlFilter);\n\n");

            addCode(" }");
            // These two braces close the ReportContent check and the generated method; this path
            // opens no try block.
            addCode(" }");
            return;

        }
        addCode("try {\n");
        addCode("tools.getStepStatus().clear();\n");
        addCode("ClipboardPage myStepPage = tools.getStepPage();\n\n");
        // All copying is skipped when the runtime authorization handle reports a trusted context.
        addCode("if(!tools.getAuthorizationHandle().isTrustedContext()){\n");
        addCode("if( myStepPage != null && myStepPage.getClassName().equals(\"Embed-ReportContent\")) {\n");

        //Copying filters to appropriate destination
        addCode("/*Copy filters to pyFilters*/\n");
        // The filters are read from pyContent.pyFilters.pyFilter here, but their rows are written
        // into the generated code only after the filter-logic branches.
        ClipboardProperty filters = getDefinition().getProperty(".pyContent").getProperty(".pyFilters").getProperty("pyFilter");
        Iterator<ClipboardProperty> filtersIterator = filters.iterator();
        addCode("ClipboardPage sqlFilter = tools.createPage(\"Embed-ReportFilters\", \"\");\n");

        addCode("\n/*Copy appropriate Filter Logic to pyFilterLogic*/\n");
        ClipboardProperty condfilterlogicList = myStepPage.getProperty(".pyCondFilterLogic");
        int i=1;
        if(condfilterlogicList.size() == 0){
            //If there are no When rules conditions, then the default filter logic should be the one copied.
            addCode("sqlFilter.putString(\"pyFilterLogic\",\""+ filters.getParentProperty().getProperty(".pyFilterLogic").getStringValue() +"\");");
        }else {
            // Each when condition becomes one branch of an if chain, in list order. With three
            // entries the output is if (when1) {...} else if (when2) {...} else {...}: the last
            // entry's when name is never tested and its logic is the fallback. A single entry
            // produces only the if.
            Iterator<ClipboardProperty> whenCondForLogic = condfilterlogicList.iterator();
            while (whenCondForLogic.hasNext()) {
                ClipboardProperty aFilterLogic = whenCondForLogic.next();
                ClipboardProperty CondWhen = aFilterLogic.getProperty(".pyCondWhen");
                ClipboardProperty filterLogic =  aFilterLogic.getProperty(".pyPolicyConditionLogic");

                if (i == 1) {
                    addCode("if(getWhenEvaluationResult(\"" + CondWhen + "\")){\n");

                    // Blank logic makes the generated method return before the filters page is put
                    // on the step page, so no filters are applied when that condition holds.
                    if (filterLogic.getStringValue().trim().length() == 0) {
                        addCode("\n");
                        addCode("\n/*No Filter logic is defined. So filters should not be added*/\n");
                        addCode("return;");
                        addCode("\n");
                        addCode("}\n\n");
                    } else {
                        addCode("sqlFilter.putString(\".pyFilterLogic\",\"" + filterLogic.getStringValue() + "\");");
                        addCode("\n}\n");
                    }
                } else if (i == condfilterlogicList.size()) {
                    addCode("else{");
                    addCode("sqlFilter.putString(\".pyFilterLogic\",\"" + filterLogic.getStringValue() + "\");");
                    addCode("\n}\n");
                }else{
                    addCode("else if(getWhenEvaluationResult(\"" + CondWhen + "\")){\n");
                    if (filterLogic.getStringValue().trim().length() == 0) {
                        addCode("\n");
                        addCode("\n/*No Filter logic is defined. So filters should not be added*/\n");
                        addCode("return;");
                        addCode("\n");
                    } else {
                        addCode("sqlFilter.putString(\".pyFilterLogic\",\"" + filterLogic.getStringValue() + "\");");
                    }
                    addCode("\n}\n");
                }
                i++;
            }
        }
        // Filter rows are numbered from 1 to match the clipboard list index in .pyFilter(n).
        i=1;
        while (filtersIterator.hasNext()) {

            ClipboardProperty aFilter = filtersIterator.next();
            addCode("\n\n");
            // Filter fields pass through escapeForLiteral, so quotes and backslashes stay valid
            // inside the generated string literals.
            addCode("sqlFilter.putString(\".pyFilter("+i+").pyFilterName\",\"" + escapeForLiteral(aFilter.getStringValue(".pyFilterName")) + "\");\n");
            addCode("sqlFilter.putString(\".pyFilter("+i+").pyFilterOperation\",\"" + escapeForLiteral(aFilter.getStringValue(".pyFilterOperation")) + "\");\n");
            String operation = aFilter.getStringValue(".pyFilterOperation");
            // An operation whose text contains NULL gets no pyFilterValue row.
            if(!operation.contains("NULL")){
                addCode("sqlFilter.putString(\".pyFilter("+i+").pyFilterValue\",\"" + escapeForLiteral(aFilter.getStringValue(".pyFilterValue")) + "\");\n");
            }
            addCode("sqlFilter.putString(\".pyFilter("+i+").pyLogicLabel\",\"" + escapeForLiteral(aFilter.getStringValue(".pyLogicLabel")) + "\");\n");
            addCode("sqlFilter.putString(\".pyFilter("+i+").pyUseNullIfEmpty\",\"" + escapeForLiteral(aFilter.getStringValue(".pyUseNullIfEmpty")) + "\");\n");
            i++;
        }

        //Copying the generated Filter page to content page.
        addCode("\n\n myStepPage.putPage(\".pyFilters\", sqlFilter);\n\n");
        // Closes the Embed-ReportContent check. The parameter and pages-and-classes code below
        // still sits inside the trusted-context check.
        addCode("\n}\n");

        //Copying Parameters.
        addCode("\n/*Copy parameters to parameters Page*/\n");
        addCode("ClipboardProperty destParameters = myStepPage.getProperty(\".pyParameters\");\n");
        ClipboardProperty parameters = getDefinition().getProperty(".pyParameters");
        Iterator<ClipboardProperty> parameterIterator = parameters.iterator();
        i=1;
        // A single destPage variable is declared once and then reassigned for each row, because
        // repeated declarations in the same generated method would not compile.
        addCode("ClipboardPage destPage = null;");
        while(parameterIterator.hasNext()){
            ClipboardProperty aParameter = parameterIterator.next();
            addCode("destPage = tools.createPage(\"Embed-MethodParams\",\"\");\n");
            addCode("\n\n");
            addCode("destPage.putString(\".pyParametersParamName\",\"" +aParameter.getStringValue(".pyParametersParamName")+"\");\n");
            addCode("destPage.putString(\".pxObjClass\",\"" +aParameter.getStringValue(".pxObjClass")+"\");\n");
            addCode("destPage.putString(\".pyParametersParamType\",\"" +aParameter.getStringValue(".pyParametersParamType")+"\");\n");
            // The default value is always written empty, whatever the definition holds.
            addCode("destPage.putString(\".pyParametersParamDefaultValue\",\"\");\n");
            // Rows are added at index i, which starts at 1, so they keep the definition's order.
            addCode("destParameters.add("+i+",destPage);\n");
            i++;
        }

        //Copying Pages and classes
        addCode("\n/*Copy pyPagesAndClasses to pyPagesAndClasses Page*/\n");
        addCode("ClipboardProperty destPagesAndClasses = myStepPage.getProperty(\".pyPagesAndClasses\");\n");
        // Pages and classes come from pyContent, while the parameters above are read from the top
        // level of the definition.
        ClipboardProperty pages = getDefinition().getProperty(".pyContent").getProperty(".pyPagesAndClasses");
        Iterator<ClipboardProperty> pagesIterator = pages.iterator();
        i=1;
        while(pagesIterator.hasNext()){
            ClipboardProperty aPage = pagesIterator.next();
            addCode("destPage = tools.createPage(\"Embed-PagesAndClasses\",\"\");\n");
            addCode("\n\n");
            addCode("destPage.putString(\".pxObjClass\",\"" +aPage.getStringValue(".pxObjClass")+"\");\n");
            addCode("destPage.putString(\".pyPagesAndClassesClass\",\"" +aPage.getStringValue(".pyPagesAndClassesClass")+"\");\n");
            addCode("destPage.putString(\".pyPagesAndClassesPage\",\"" +aPage.getStringValue(".pyPagesAndClassesPage")+"\");\n");
            addCode("destPagesAndClasses.add("+i+",destPage);\n");
            i++;
        }
        // The handle is refreshed just before the RuntimeException message below embeds it.
        setContextHandle();
        // For example, a circumstance count of 3 gives the name locatePage_circum3.
        setLocatePageMethodName(StringUtils.concat(0, "locatePage_circum", String.valueOf(aCircumstanceCount)));
		// Closes the trusted-context check; the next line closes the try.
		addCode("}\n");
		// A ChainingException is rethrown unchanged. Any other RuntimeException is logged and
		// wrapped in an IndeterminateConditionalException that names the instance handle.
		addCode("\n} catch (ChainingException anyChainingException) {\n").append("  throw anyChainingException;\n");
		addCode("\n} catch (RuntimeException anyException) {\n").append("oLog.error(\"Exception caught while getting SQL filters\", ").append("anyException);\n").append("throw new IndeterminateConditionalException(\"in ").append(mContext.mInsHandle).append(": \" + anyException.getMessage(), anyException);\n");
        addCode("}\n");
        // This final brace closes the method opened by methodHeader or methodAccess.
        addCode("}\n");
    }

    public void methodAbsent(String aMsgDescr)
    {
        // When the method is absent, the generated code throws IndeterminateConditionalException,
        // with the description added as a string expression.
        addCode("throw new IndeterminateConditionalException(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
    }

    /**
     * Method finish
     */
    @SuppressWarnings("boxing")
	public void methodFinish()
    {

        // Adds the getWhenEvaluationResult helper that the condition branches from methodBody
        // call.
        whenEvaluationMethod();
        addCode("public void perform() {");
        setContextHandle();

        addCode("getSQLFilters();");
        addCode("}\n");

        generateInit();
        generateDestroy();

        addCleanForReuseMethod();

        addImport("com.lanritec.belvarex.pub.runtime.PublicAPI;");
        addImport("java.util.Iterator");
    }

    /**
     * Method call version; not used by this assembler.
     * @param aMethodName the name of the method to call
     */
    public void methodCallVersion(String aMethodName)
    {
    }

    /**
     * Method version header
     * @param aVersion the version number
     * @return null
     */
    public String methodVersionHeader(int aVersion)
    {
        return null;
    }

    /**
     * Method version finish
     */
    public void methodVersionFinish(int aVersion)
    {
    }

    /**
     * Not used by this assembler.
     */
    public void methodInit()
    {
    }

    /**
     * Not used by this assembler.
     */
    public void methodClose()
    {
    }

    /**
     * Produces a cleanForReuse method that resets the tools and pega references so that
     * the instance can be reused.
     */
    private void addCleanForReuseMethod()
    {
        // The method is written to the support section, and focus is restored afterwards so later
        // code goes back to the previous target.
        focusOnSupport();
        addCode("\n/**\n * This is the cleanForReuse from the PolicyConditionActionAssembler\n */");
        addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
        addCode("\ttools = (PublicAPI)aContext;\n") ;
        addCode("\tpega = aContext;\n") ;
        addCode("}\n");
        restoreFocus();

    }
    private static String escapeForLiteral(String aValue)
    {
        // Null passes straight through. Backslashes are doubled before quotes are escaped, so the
        // backslash added to a quote is not doubled again: a"b becomes a\"b and a\b becomes a\\b.
        if (aValue == null)
        {
            return null;
        }
        return aValue.replace("\\", "\\\\").replace("\"", "\\\"");
    }

private void whenEvaluationMethod(){
    addCode("\n/**\n * evaluation of when rule\n */");
    // The helper builds a Rule-Access-When key from the class name fixed at generation time and
    // the when name passed at runtime, then returns tools.evaluateWhen on that key.
    addCode("\nprivate boolean getWhenEvaluationResult(String whenName){\n");
    addCode("\tStringMap whenRule = new HashStringMap();\n");
    addCode("\twhenRule.put(\"pxObjClass\",\"Rule-Access-When\");\n");
    String className = getDefinition().getProperty(".pyClassName").toString();
    addCode("\twhenRule.put(\"pyClassName\",\"" +className+"\");\n");
    addCode("\twhenRule.put(\"pyBlockName\", "+ "whenName);\n");
    addCode("\treturn tools.evaluateWhen(whenRule);\n");
    addCode("\t}\n");
}


}
