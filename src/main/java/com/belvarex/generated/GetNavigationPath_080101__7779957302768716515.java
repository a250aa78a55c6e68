/*
 * Emits, through the first-use assembler stored on the context page, the Java source of a
 * GetNavigationPath_circum<N> method. The emitted method finds or creates the pyFlowData page,
 * fills a navigation-path page with values read from the flow definition, and totals the node
 * count of its steps. GetNavigationPath08_01_01 writes the text strictly in order, and inserts the
 * step-building section through BuildNavigationPath only when pyJavaGenerateVersion is at least
 * 4.2. Definition values are spliced in at generation time. Names such as interestPage,
 * mFlowHandle, workPage and currentFlow must resolve in the class that receives the emitted code.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GetNavigationPath_080101__7779957302768716515 extends pega_processengine_flowfua implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		// Arguments are positional: index 0 must be the PublicAPI and index 1 the assembler
		// context page. The emitter produces no value, so null is returned.
		GetNavigationPath08_01_01((PublicAPI) aArgs[0], (ClipboardPage) aArgs[1]);
		return null;
	}

	public static final void GetNavigationPath08_01_01 (PublicAPI tools, ClipboardPage aAssemblerContext)
	{
		FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
		JavaGeneratorExtended object = (JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");
		ClipboardPage pyParamList = aAssemblerContext.getPage("pyAssemblerContext");
		// The circumstance count becomes the suffix of the emitted method name, e.g. a count of 2
		// emits GetNavigationPath_circum2, so each circumstance gets its own method.
		int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

		boolean bDeclarePageIfNeeded = fua.isEditing();

		ClipboardPage flowDefinitionPage = fua.getDefinition();

		// startTask is used twice: it seeds hashShapes in the emitted code and is where
		// BuildNavigationPath starts walking the flow.
		String startTask = flowDefinitionPage.getString(".pyStartActivity");

		fua.addCode("	private void GetNavigationPath_circum" + aCircumstanceCount + "(String pageName, String parentFlowPath, boolean deferredLoad)\n");
		fua.addCode("	{\n");
		fua.addCode("		ClipboardPage newAssignPage = tools.findPage(\"newAssignPage\");\n");
		// Without a newAssignPage the emitted method returns before touching any clipboard page.
		fua.addCode("		if (newAssignPage == null)\n");
		fua.addCode("			return;\n");

		fua.addCode("		ClipboardPage pgNavPath = null;\n");
		fua.addCode("		ClipboardPage pgFlowData = tools.findPage(\"pyFlowData\");\n");
		// Three outcomes follow: no pyFlowData means a fresh top-level page, pageName pyFlowData
		// means rebuild or update, and any other name targets an embedded page for a subflow.
		fua.addCode("		if (pgFlowData == null)\n");
		fua.addCode("		{\n");
		fua.addCode("			// The pyFlowData page needs to be created\n");
		fua.addCode("			pgFlowData = tools.createPage(\"Code-Flow-Navigation\", \"pyFlowData\");\n");
		fua.addCode("			pgNavPath = pgFlowData;\n");
		fua.addCode("		}\n");
		fua.addCode("		else if (pageName.equals(\"pyFlowData\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			// Now we need to check whether we can reuse this page or not.  If we can't, we have to rebuild it entirely, otherwise we can tweak what we need to using updateNavigatioPath.\n");
		fua.addCode("			// We have to rebuild it if it has connector whens (pyAlwaysRebuild), it is running on a different Flow rule, or a different primary page.\n");
		fua.addCode("			String pgFlowDataIntPage = pgFlowData.getString(\"pyInterestPage\");\n");
		fua.addCode("			String curIntPage = interestPage.getReference();\n");
		// E.g. a stored pyInterestPage of "" with a top-level interestPage counts as the same
		// page; the same blank value with an embedded interestPage falls back to comparing
		// references.
		fua.addCode("			boolean isTopLevelIntPage = (pgFlowDataIntPage.equals(\"\") && !interestPage.isEmbedded()); // pyFlowData is top level because pyInterestPage is blank, and our current primary page is at top too\n");
		fua.addCode("			boolean isSameIntPage = (isTopLevelIntPage || pgFlowDataIntPage.equals(curIntPage)); //  Both top level or both pointing to the same primary page\n");
		// Any one of the three conditions forces a full rebuild: the rebuild flag, a different
		// flow instance key, or a different interest page.
		fua.addCode("			if (pgFlowData.getProperty(\"pyAlwaysRebuild\").toBoolean() || !pgFlowData.getString(\"pyFlowInsKey\").equals(mFlowHandle) || !isSameIntPage)\n");
		fua.addCode("			{\n");
		fua.addCode("				// Either we've been instructed to rebuild it from scratch rather than dynamically update due to when rules, or it is an old page from a previous flow or previous split\n");
		fua.addCode("				pgFlowData = tools.createPage(\"Code-Flow-Navigation\", \"pyFlowData\");\n");
		fua.addCode("				pgNavPath = pgFlowData;\n");
		fua.addCode("			}\n");
		fua.addCode("			else\n");
		fua.addCode("			{\n");
		fua.addCode("				// The pyFlowData page already exists and it is for this flow; we merely need to update it\n");
		// The update path returns at once, so none of the property writes below run for a reused
		// page.
		fua.addCode("				pega_processengine_flowutilities.updateNavigationPath(pageName, \"\", interestPage, newAssignPage);\n");
		fua.addCode("				return;\n");
		fua.addCode("			}\n");
		fua.addCode("		}\n");
		fua.addCode("		else\n");
		fua.addCode("		{\n");
		fua.addCode("			// We're adding a subflow onto the page, build out the embedded structure\n");
		// Here pgNavPath is an embedded page of pyFlowData, so every write below lands inside it
		// rather than on the top page.
		fua.addCode("			pgNavPath = pgFlowData.getPage(pageName);\n");
		fua.addCode("		}\n");
		fua.addCode("\t\t\n");

		
		// put Path info on Page
		fua.addCode("		pgNavPath.putString(\"pyParentFlowPath\", parentFlowPath);\n");

		// The flow type is placed between quotes at generation time, so the emitted line holds a
		// fixed literal rather than a runtime lookup; pyClassName below works the same way.
		fua.addCode("		pgNavPath.putString(\"pyFlowType\", \"" + flowDefinitionPage.getString(".pyFlowType") + "\");\n");

		//put type and class
		fua.addCode("		pgNavPath.putString(\"pyClassName\", \""  + flowDefinitionPage.getString(".pyClassName")  + "\");\n");

		// Only pyLabel goes through escapeAndQuote; no quotes are added around it here, so the
		// call's result must supply them.
		fua.addCode("		pgNavPath.putString(\"pyLabel\", " + escapeAndQuote(flowDefinitionPage.getString(".pyLabel")) +  ");\n");


		// This key is what the rebuild test on the next call compares with mFlowHandle. With
		// pyAlwaysRebuild reset to false just below, a later call takes the update path unless the
		// handle or interest page changes or the flag is set again.
		fua.addCode("		pgNavPath.putString(\"pyFlowInsKey\", mFlowHandle);\n");

		// Put deferred errors flag on Page
		fua.addCode("		pgNavPath.putString(\"pyDeferErrors\", \"" + flowDefinitionPage.getProperty("pyDeferErrors").toString() + "\");\n");

		// always start it off as false
		fua.addCode("		pgNavPath.getProperty(\"pyAlwaysRebuild\").setValue(false);\n");

		// The category is baked in as a literal, while IsScreenFlow is evaluated when the emitted
		// method runs.
		fua.addCode("		pgNavPath.getProperty(\"pyIsScreenFlow\").setValue(pega_procom_pegaprocomutilities.IsScreenFlow(\"" + flowDefinitionPage.getString("pyCategory" ) +  "\"));\n");

		fua.addCode("		pgNavPath.getProperty(\"pyDeferredLoad\").setValue(deferredLoad);\n");

		fua.addCode("		// workPage & currentFlow vars are needed for createNewParamsPage called by EvaluateConnector\n");
		// A top-level interestPage leaves pyInterestPage unset, which is exactly the blank value
		// the reuse test treats as top level.
		fua.addCode("		if (interestPage.isEmbedded())\n");
		fua.addCode("		{\n");
		fua.addCode("			pgNavPath.putString(\"pyInterestPage\", interestPage.getReference());\n");
		fua.addCode("			workPage = interestPage.getTopLevelPage();\n");
		fua.addCode("		}\n");
		fua.addCode("		else\n");
		fua.addCode("		{\n");
		fua.addCode("			// Since we are at the top level of the work object, we don't set pyInterestPage\n");
		fua.addCode("			workPage = interestPage;\n");
		fua.addCode("		}\n");
		fua.addCode("		currentFlow = tools.createPage(\"Embed-PegaEPRO-FlowPage\", \"\");\n");



		fua.addCode("		\n");
		// Now we create pySteps based on the content of the current Flow
		fua.addCode("		ClipboardPage pgStep = null;\n");
		// Both properties are read from pgNavPath, so in the subflow case they point into the
		// embedded page.
		fua.addCode("		ClipboardProperty cpSteps = pgNavPath.getProperty(\".pySteps\");\n");
		fua.addCode("		ClipboardProperty cpNodeCount = pgNavPath.getProperty(\".pxNodeCount\");\n");
		fua.addCode("		ClipboardProperty subFlowPrimaryPageRef = null;\n");
		fua.addCode("		ClipboardPage subFlowPrimaryPage = null;\n");
		fua.addCode("		String flowClass = \"\";\n");
		fua.addCode("		String thisParentFlowPath;\n");
		fua.addCode("		boolean bGetSubflowInfo;\n");
		fua.addCode("		boolean bIsInFlowPath;\n");
		fua.addCode("		boolean bFoundFlowPath = false;\n");

		fua.addCode("		String flowNameToSearchForTaskIn = \"\";\n");
		fua.addCode("		flowNameToSearchForTaskIn = newAssignPage.getString(\".pxFlowName\");\n");
		
		// These two are read from pgFlowData, the top page, even when pgNavPath is an embedded
		// subflow page.
		fua.addCode("		ClipboardProperty cp_pyFlowActions = pgFlowData.getProperty(\"pyFlowActions\");\n");


		fua.addCode("		boolean bDeferLoadingSubFlows = pgFlowData.getProperty(\"pyDeferredLoad\").toBoolean();\n");
		fua.addCode("		String strFlowAction;\n");



		fua.addCode("		boolean bThisShapeIsDisplayable = false;\n");
		fua.addCode("		String hashShapeValue;\n");
		fua.addCode("		String fromShapeValue;\n");
		fua.addCode("		String toShapeValue;\n");
		fua.addCode("		String newHashShapeValue;\n");
		// These locals are declared in the emitted method ahead of the step-building section,
		// which is emitted between here and the node-count loop.
		fua.addCode("		java.util.HashMap hashShapes = new java.util.HashMap();\n");


		fua.addCode("		java.util.Vector feedingShapes;\n");
		fua.addCode("		java.util.Iterator itSteps;\n");

		// add task to hashShapes
		fua.addCode("		hashShapes.put(\"" + startTask + "\", \"true\");\n");

		// Now we iterate through flow & populate the navigation path
		if (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble() >= 4.2)
		{
			// Each generation uses a fresh vector. For a version below 4.2, e.g. 4.1, no step
			// section is emitted and the node count below covers only what pySteps already holds.
			Vector connectorsExamined = new Vector();
			BuildNavigationPath(fua, startTask, connectorsExamined);
		}

		fua.addCode("\t\t\n");

		fua.addCode("		// Now we iterate through pySteps and set pxNodeCount\n");
		// Nested flows add their own counts. E.g. three steps, one of them a FLOW whose
		// pyFlowData.pxNodeCount is 4, give 3 + 4 = 7.
		fua.addCode("		int nodecount = cpSteps.size();\n");
		fua.addCode("		java.util.Iterator iter = cpSteps.iterator();\n");
		fua.addCode("		while (iter.hasNext())\n");
		fua.addCode("		{\n");
		fua.addCode("			ClipboardProperty stepRef = (ClipboardProperty)iter.next();\n");
		fua.addCode("			ClipboardPage pg_Step = stepRef.getPageValue();\n");
		fua.addCode("			String steptype = pg_Step.getString(\".pyStepType\");\n");
		fua.addCode("			if (steptype.equals(\"FLOW\") || steptype.equals(\"SPLITFOREACH\"))\n");
		fua.addCode("				nodecount += pg_Step.getProperty(\".pyFlowData.pxNodeCount\").toInteger();\n");
		fua.addCode("		}\n");
		fua.addCode("		cpNodeCount.setValue(nodecount);\n");
		fua.addCode("	}\n");
		fua.addCode("\n");
	}

	/**
	 * getRuleSetForUnqualifiedVersion reads positions 4 and 2 of this array, so the order of its
	 * entries matters.
	 */
	private static final String[] pzMetadataString = {
			 
						"GetNavigationPath", 
						"RULE-UTILITY-FUNCTION FLOWFUA GETNAVIGATIONPATH #20180713T133137.739 GMT", 
						"08-01-01", 
						"20180713T133137.739 GMT", 
						"Pega-ProcessEngine", 
						"Final"
				};
			 
	@Override
	public final String[] pzGetMetaData()
	{
		// Returns the shared static array itself, not a copy.
		return pzMetadataString;
	}
	 
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array each call from metadata positions 4 and 2, in that order.
		return new String[] { pzMetadataString[4],pzMetadataString[2] };
	}

/**
 * The call site is linked on first use and cached in cell 0. A linking failure is cached as well,
 * so every later call rethrows the same error instead of retrying.
 */
private static String escapeAndQuote(String text)  {
    Linkage linked = Linkage.cells.get(0) ;
    if (linked == null)
    {
        try
        {
            // A cached failure from linkerHandle is thrown while the arguments are evaluated, is
            // caught below and is stored in cell 0 too.
            linked = Linkage.keep(0, Linkage.site( linkerHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
        }
        catch (LinkageError ex)
        { linked = Linkage.keep(0, null, ex) ; }
    }
    try
    { 
        // invokeExact needs the exact (String)String type, which Linkage.site has already checked
        // against the target. Any throwable is rethrown unchanged through Linkage.pass.
        return (String) ((CallSite)linked.get()).getTarget().invokeExact(text) ;
    }
    catch (Throwable t)
    { throw Linkage.pass (t) ; }
}

	/**
	 * Resolves the static linkFunction bootstrap once and caches it, or its failure, in cell 1.
	 */
	private static MethodHandle linkerHandle()
	{
	    Linkage linked = Linkage.cells.get(1) ;
	    if (linked == null)
	    {
	        try
	        {
   				// Reflective lookup failures are turned into LinkageError by Linkage.failure, so
   				// that get() can rethrow them later.
   				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null) ;
	        }
	        catch (ReflectiveOperationException ex)
	        { linked = Linkage.keep(1, null, Linkage.failure(ex)) ; }
	        catch (LinkageError ex)
	        { linked = Linkage.keep(1, null, ex) ; }
	    }
	
	    return (MethodHandle) linked.get() ;
	}


	private static MethodType linkFunctionType()
	{
	    Class<?>[] parameterTypes =
	    { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class } ;
	    // The bootstrap signature must match exactly: lookup, name, type and an Object array,
	    // returning a CallSite.
	    return MethodType.methodType(CallSite.class, parameterTypes) ;
	}

	private static MethodType stringToStringType()
	{
	    Class<?>[] parameterTypes =
	    { String.class } ;
	    return MethodType.methodType(String.class, parameterTypes) ;
	}

	/**
	 * Holds either a linked value or the LinkageError that prevented linking. get() rethrows the
	 * error rather than returning null.
	 */
	private static final class Linkage
	{
	    /**
	     * Cell 0 holds the escapeAndQuote call site and cell 1 the bootstrap handle.
	     */
	    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2) ;

	    final Object value ;
	    final LinkageError error ;

	    Linkage(Object value, LinkageError error)
	    {
	        this.value = value ;
	        this.error = error ;
	    }

	    static Linkage keep(int cell, Object value, LinkageError error)
	    {
	        // When threads race, only the first stored entry survives, and each caller returns
	        // that winner rather than its own result.
	        cells.compareAndSet(cell, null, new Linkage(value, error)) ;
	        return cells.get(cell) ;
	    }

	    Object get()
	    {
	        if (null != error)
	        { throw error ; }

	        return value ;
	    }

	    /**
	     * Arguments run in bootstrap order, so index 2 is the requested MethodType. A result that
	     * is not a CallSite, or whose target type differs, is rejected.
	     */
	    static Object site(MethodHandle bootstrap, Object... arguments)
	    {
	        try
	        {
	            Object made = bootstrap.invokeWithArguments(arguments) ;

	            if (!(made instanceof CallSite))
	            { throw new ClassCastException() ; }

	            if (!((CallSite) made).getTarget().type().equals(arguments[2]))
	            { throw new WrongMethodTypeException() ; }

	            return made ;
	        }
	        catch (Error thrown)
	        { throw thrown ; }
	        catch (Throwable thrown)
	        { throw new BootstrapMethodError(thrown) ; }
	    }

	    static Object constant(MethodHandle bootstrap, Object... arguments)
	    {
	        try
	        {
	            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
	            { throw new BootstrapMethodError() ; }

	            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)) ;
	        }
	        catch (Error thrown)
	        { throw thrown ; }
	        catch (Throwable thrown)
	        { throw new BootstrapMethodError(thrown) ; }
	    }

	    /**
	     * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
	     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
	     * IncompatibleClassChangeError for the rest.
	     */
	    static LinkageError failure(ReflectiveOperationException thrown)
	    {
	        if (thrown.getCause() instanceof LinkageError)
	        { return (LinkageError) thrown.getCause() ; }

	        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()) ;

	        if (thrown instanceof IllegalAccessException)
	        { error = new IllegalAccessError(thrown.getMessage()) ; }

	        if (thrown instanceof NoSuchMethodException)
	        { error = new NoSuchMethodError(thrown.getMessage()) ; }

	        if (thrown instanceof NoSuchFieldException)
	        { error = new NoSuchFieldError(thrown.getMessage()) ; }

	        // The new error's cause is the original cause when there is one, else the reflective
	        // exception itself.
	        error.initCause((null == thrown.getCause()) ? thrown : thrown.getCause()) ;
	        return error ;
	    }

	    /**
	     * The unchecked cast lets a checked exception escape without wrapping. The declared
	     * RuntimeException return type exists only so that callers can write throw.
	     */
	    @SuppressWarnings("unchecked")
	    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
	    { throw (T) thrown ; }
	}

}
