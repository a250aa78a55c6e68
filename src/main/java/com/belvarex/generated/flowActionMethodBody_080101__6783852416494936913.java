package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

/******************************************************
 * NOTE TO DEVELOPER: The following methods and fields are created by generated code. Do not edit or delete.
 *******************************************************/
public class flowActionMethodBody_080101__6783852416494936913 extends pega_processengine_flowactionfua implements Function
{
	private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

	@Override
	public Object invoke(Object[] args) throws Exception
	{
		flowActionMethodBody08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
		return null;
	}
	public static final void flowActionMethodBody08_01_01(PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext)
	{

		com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
		JavaGeneratorExtended assembler = (JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");

		com.lanritec.belvarex.pub.clipboard.ClipboardPage pyAssemblerContext;
		pyAssemblerContext = aAssemblerContext.getPage("pyAssemblerContext");

		int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();
		fua.isEditing();

		com.lanritec.belvarex.pub.clipboard.ClipboardPage pgFlowAction;
		pgFlowAction = fua.getDefinition();

		fua.addCode(new StringBuilder()
								.append("		mTraceInfo = ")
								.append(aAssemblerContext.getStringIfPresent("pyTraceInfoID"))
								.append(";\n")
								.toString());

		fua.addCode(new StringBuilder()
								.append("		mRuleSet = \"")
								.append(pgFlowAction.getString(".pyRuleSet"))
								.append("\";\n")
								.toString());

		try 
		{
			fua.addCode(new StringBuilder()
								.append("		mFlowActionHandle = \"")
								.append(tools.getDatabase().getHandle(pgFlowAction))
								.append("\";\n")
								.toString());

		} 
		catch (com.lanritec.belvarex.pub.database.DatabaseException e) 
		{
			oLog.error(e.getMessage(), e);
		}
		fua.addCode("		\n");
		fua.addCode("		interestPage = tools.getStepPage();\n");
		fua.addCode("		myStepPage = tools.getStepPage();\n");
		fua.addCode("		if (interestPage.isEmbedded())\n");
		fua.addCode("			workPage = interestPage.getTopLevelPage();\n");  // workPage always refers to top-level page
		fua.addCode("		else\n");
		fua.addCode("			workPage = interestPage;\n");
		fua.addCode("		String workPageName = workPage.getName();\n");

		com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpPagesAndClasses;
		fua.addCode("		\n");
		fua.addCode("		String purpose = tools.getParamValue(\"pyFlowActionPurpose\");\n");
		fua.addCode("		if (purpose.equals(\"ADD\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			String strActionType = tools.getParamValue(\"ActionType\");\n");
		fua.addCode("			ClipboardPage assignPage = tools.findPage(tools.getParamValue(\"assignPage\"));\n");
		fua.addCode("			boolean isSelectedAction = tools.getParamAsBoolean(PropertyInfo.TYPE_TRUEFALSE, \"isSelectedAction\");\n");
		fua.addCode("			boolean displaySeparatorAbove = tools.getParamAsBoolean(PropertyInfo.TYPE_TRUEFALSE, \"displaySeparatorAbove\");\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"AddOpRetVal\", new Boolean(AddFlowAction_circum")
								.append(aCircumstanceCount)
								.append("(strActionType, assignPage, isSelectedAction, displaySeparatorAbove)).toString());\n")
								.toString());

		fua.addCode("			\n");
		fua.addCode("			// Also let the caller know what pyUsedAs is set to\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"pyUsedAs\", \"")
								.append(pgFlowAction.getString(".pyUsedAs"))
								.append("\");\n")
								.toString());

		fua.addCode("		}\n");
		fua.addCode("		\n");
		fua.addCode("		else if (purpose.equals(\"ACTIVITY\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			String strActionType = tools.getParamValue(\"ActionType\");\n");
		fua.addCode(new StringBuilder()
								.append("			RunFlowActionActivity_circum")
								.append(aCircumstanceCount)
								.append("(strActionType);\n")
								.toString());
		// Quote the label and store it in the parameter page
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"pyActionLabel\", ")
								.append(site0(StringUtils.escapeIntoJavaString(pgFlowAction.getString(".pyLabel"))))
								.append(");\n")
								.toString());

		fua.addCode("		}\n");
		fua.addCode("		\n");
		fua.addCode("		else if (purpose.equals(\"VALIDATE\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			// First check security\n");
		fua.addCode(new StringBuilder()
								.append("			if (CheckPrivileges_circum")
								.append(aCircumstanceCount)
								.append("() == false)\n")
								.toString());

		fua.addCode("				throw new PRRuntimeException(\"Unable to authorize flow action execution: \" + mFlowActionHandle);\n");
		fua.addCode(new StringBuilder()
								.append("			if (CheckWhens_circum")
								.append(aCircumstanceCount)
								.append("() == false)\n")
								.toString());

		fua.addCode("				throw new PRRuntimeException(\"Unable to authorize flow action execution: \" + mFlowActionHandle);\n");
		// Collect the pages referenced in the transaction
		fua.addCode("			\n");
		java.util.Vector pagesInTransaction = new java.util.Vector();
		cpPagesAndClasses = pgFlowAction.getProperty("pyPagesAndClasses");
		for (java.util.Iterator pageIt = cpPagesAndClasses.iterator(); pageIt.hasNext();)
		{
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty pageRef = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) pageIt.next();
			com.lanritec.belvarex.pub.clipboard.ClipboardPage pgPandC = pageRef.getPageValue();
			String pageName = pgPandC.getString(".pyPagesAndClassesPage");
			if (pageName.equals("") == false && pageName.charAt(0) != '.')
			{
				// Keep only the page name before the first dot
				if (pageName.indexOf(".") > 0)
				{
					pageName = pageName.substring(0, pageName.indexOf("."));
				
				}
				if (pageName.equalsIgnoreCase("Top") == false 
				&& pageName.equalsIgnoreCase("Parent") == false
				&& pagesInTransaction.contains(pageName) == false)
				{
					pagesInTransaction.add(pageName);
				
				}
			
			}
		
		}
		if (pagesInTransaction.size() > 0)
		{
			fua.addCode("			ClipboardPage otherPageInTransaction;\n");
			fua.addCode("			ClipboardPage newAssignPage = tools.findPage(\"newAssignPage\");\n");
			fua.addCode("			if (newAssignPage != null && !pega_procom_pegaprocomutilities.determineDeferErrors(newAssignPage, workPage))\n");
			fua.addCode("			{\n");
			fua.addCode("				// Before validating, clear the messages from all the other pages in the transaction\n");
			for (java.util.Enumeration pageEnum = pagesInTransaction.elements(); pageEnum.hasMoreElements();)
			{
				String pageName = (String) pageEnum.nextElement();
				fua.addCode(new StringBuilder()
										.append("				if (!workPageName.equals(\"")
										.append(pageName)
										.append("\"))\n")
										.toString());

				fua.addCode("				{\n");
				fua.addCode(new StringBuilder()
										.append("					otherPageInTransaction = tools.findPage(\"")
										.append(pageName)
										.append("\");\n")
										.toString());

				fua.addCode("					if (otherPageInTransaction != null)\n");
				fua.addCode("						otherPageInTransaction.clearMessages();\n");
				fua.addCode("				}\n");
			
			}
			fua.addCode("			}\n");
		
		}
		fua.addCode("			// Next validate required properties\n");
		fua.addCode(new StringBuilder()
								.append("			ValidateRequiredProperties_circum")
								.append(aCircumstanceCount)
								.append("();\n")
								.toString());

		fua.addCode("			\n");
		if (pgFlowAction.getString(".pyValidateActivity").length() > 0)
		{
			String proposedStatus = pgFlowAction.getStringIfPresent("pyProposedStatus");
			String actionName = pgFlowAction.getStringIfPresent("pyActionName");
			fua.addCode("			// Third, call Rule-Obj-Validate\n");
			fua.addCode("			HashStringMap doParams = new HashStringMap();\n");
			// Set a parameter page var to indicate the status the object should be set to
			// after the validation has completed successfully
			if ((proposedStatus != null) && (proposedStatus.trim().length() > 0))
			{
				fua.addCode(new StringBuilder()
										.append("			tools.putParamValue(\"ProposedStatus\",")
										.append(site1(proposedStatus))
										.append(");\n")
										.toString());

			
			}
			// Set the name of the flow action for the validation
			if ((actionName != null) && (actionName.trim().length() > 0))
			{
				fua.addCode(new StringBuilder()
										.append("			tools.putParamValue(\"ValidateFlowActionName\",")
										.append(site2(actionName))
										.append(");\n")
										.toString());

			
			}
			fua.addCode("			doParams.putString(\"pxObjClass\", \"Rule-Obj-Validate\");\n");
			fua.addCode("			doParams.putString(\"pyClassName\", interestPage.getClassName());\n");
			fua.addCode(new StringBuilder()
								.append("			doParams.putString(\"pyActivityName\", ")
								.append(site3(pgFlowAction.getString("pyValidateActivity")))
								.append(");\n")
								.toString());

			fua.addCode("			try {\n");
			fua.addCode("				tools.doAction(doParams, interestPage, null);\n");
			fua.addCode("				\n");
			fua.addCode("			}\n");
			fua.addCode("			finally {\n");
			// Clear these parameters
			fua.addCode("				tools.putParamValue(\"ProposedStatus\",\"\");\n");
			fua.addCode("				tools.putParamValue(\"ValidateFlowActionName\",\"\");\n");
			fua.addCode("			 }\n");
		
		}
		// Report the messages of the other pages in the transaction on the work page
		if (pagesInTransaction.size() > 0)
		{
			for (java.util.Enumeration pageEnum = pagesInTransaction.elements(); pageEnum.hasMoreElements();)
			{
				String pageName = (String) pageEnum.nextElement();
				fua.addCode(new StringBuilder()
										.append("			if (!workPageName.equals(\"")
										.append(pageName)
										.append("\"))\n")
										.toString());

				fua.addCode("			{\n");
				fua.addCode(new StringBuilder()
										.append("				otherPageInTransaction = tools.findPage(\"")
										.append(pageName)
										.append("\");\n")
										.toString());

				fua.addCode("				if (otherPageInTransaction != null && otherPageInTransaction.hasMessages())\n");
				fua.addCode("				{\n");
				fua.addCode("					ParameterPage newParamsPage = new ParameterPage();\n");
				fua.addCode("					newParamsPage.putString(\"OutputPageName\", tools.getParamValue(\"OutputPageName\"));\n");
				fua.addCode("					newParamsPage.putString(\"OutputPageClass\", tools.getParamValue(\"OutputPageClass\"));\n");
				fua.addCode(new StringBuilder()
										.append("					newParamsPage.putString(\"pagename\", \"")
										.append(pageName)
										.append("\");\n")
										.toString());

				fua.addCode("					newParamsPage.putString(\"Message\", otherPageInTransaction.getMessagesAll());\n");
				fua.addCode("					newParamsPage.putString(\"MessageCount\", new Integer(otherPageInTransaction.getMessageCountAll()).toString());\n");
				fua.addCode("					pega_rules_utilities.callActivity(workPage, \"setPageErrors\", newParamsPage);\n");
				fua.addCode("				}\n");
				fua.addCode("			}\n");
			
			}
			fua.addCode("			\n");
		
		}
		fua.addCode("			// Set parameters for back-to-back assignment checking or the next harness\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"keepWorkingOnSame\", \"")
								.append(pgFlowAction.getString("pyNextAssignment"))
								.append("\");\n")
								.toString());

		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"keepWorkingOnSameFlow\", \"")
								.append(pgFlowAction.getString("pyNextAssignmentFlow"))
								.append("\");\n")
								.toString());

		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"keepWorkingOnSameCover\", \"")
								.append(pgFlowAction.getString("pyNextAssignmentCover"))
								.append("\");\n")
								.toString());

		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"keepWorkingOnSameWorkBasket\", \"")
								.append(pgFlowAction.getString("pyNextAssignmentWorkBasket"))
								.append("\");\n")
								.toString());

		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"confirmHarness\", ")
								.append(site4(pgFlowAction.getString("pyConfirmHarness")))
								.append(");\n")
								.toString());

		// Only when a cost is defined
		if (pgFlowAction.getString("pyCost").length() > 0)
		{
			fua.addCode("			if (!workPage.hasMessages())\n");
			fua.addCode("			{\n");
			fua.addCode("				// Finally, if validation successful, calculate the action cost\n");
			fua.addCode(new StringBuilder()
									.append("				String strCost = ")
									.append(site5(pgFlowAction.getString(".pyCost")))
									.append(";\n")
									.toString());
			fua.addCode("				double newCost = 0;\n");
			fua.addCode("				\n");
			fua.addCode("				try {\n");
			fua.addCode("					newCost = Double.parseDouble(strCost);\n");
			fua.addCode("				} catch (NumberFormatException e) {\n");
			fua.addCode("					// If the cost is not a hard-coded double, perhaps it is a property\n");
			fua.addCode("					ClipboardProperty thisRef = interestPage.getProperty(strCost);\n");
			fua.addCode("					if (thisRef != null)\n");
			fua.addCode("					newCost = thisRef.toDouble();\n");
			fua.addCode("				}\n");
			fua.addCode("				\n");
			fua.addCode("				// Create the page to hold the flow cost information\n");
			fua.addCode("				ClipboardPage pgFlowActionCost = tools.createPage(\"Embed-WorkFlowCost\",\"\");\n");
			fua.addCode("				pgFlowActionCost.putString(\"pyCost\", Double.toString(newCost));\n");
			fua.addCode(new StringBuilder()
									.append("				pgFlowActionCost.putString(\"pyName\", ")
									.append(site6(pgFlowAction.getString("pyActionName")))
									.append(");\n")
									.toString());

			fua.addCode("				pgFlowActionCost.putString(\"pyFlowName\", tools.getProperty(\"newAssignPage.pyFlowType\").getStringValue());\n");
			fua.addCode("				\n");
			fua.addCode("				// add the page to the work item's page list of flow actions\n");
			fua.addCode("				ClipboardProperty pyFlowActionCosts = workPage.getProperty(\".pyFlowActionCosts\");\n");
			fua.addCode("				pyFlowActionCosts.add(pgFlowActionCost);\n");
			fua.addCode("			}\n");
		
		}
		fua.addCode("		}\n");
		fua.addCode("		\n");
		// Validate When
		fua.addCode("		else if (purpose.equals(\"CHECKWHENS\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			// Check when security\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"AddOpRetVal\", new Boolean(CheckWhens_circum")
								.append(aCircumstanceCount)
								.append("()).toString());\n")
								.toString());

		fua.addCode("		}\n");
		// return security check
		fua.addCode("		else if (purpose.equals(\"CHECKSECURITY\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			String retVal = \"true\";\n");
		fua.addCode("			// Check privileges\n");
		fua.addCode(new StringBuilder()
								.append("			if (CheckPrivileges_circum")
								.append(aCircumstanceCount)
								.append("() == false)\n")
								.toString());

		fua.addCode("				retVal = \"false\";\n");
		fua.addCode("			// Check when security\n");
		fua.addCode(new StringBuilder()
								.append("			else if (CheckWhens_circum")
								.append(aCircumstanceCount)
								.append("() == false)\n")
								.toString());

		fua.addCode("				retVal = \"false\";\n");
		fua.addCode("			tools.putParamValue(\"CheckSecurityRetVal\", retVal);\n");
		fua.addCode("		}\n");
		// Return Stream type
		fua.addCode("		else if (purpose.equals(\"GETSTREAMTYPE\"))\n");
		fua.addCode("		{\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"StreamType\", \"")
								.append(pgFlowAction.getString(".pyOldStreamType"))
								.append("\");\n")
								.toString());

		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"pyUsedAs\", \"")
								.append(pgFlowAction.getString(".pyUsedAs"))
								.append("\");\n")
								.toString());

		fua.addCode("		}\n");
		// Return label
		fua.addCode("		else if (purpose.equals(\"GETLABEL\"))\n");
		fua.addCode("		{\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"pzFALabel\", \"")
								.append(StringUtils.escapeIntoJavaString(pgFlowAction.getString(".pyLabel")))
								.append("\");\n")
								.toString());

		fua.addCode("		}\n");
		fua.addCode("		else if (purpose.equals(\"NEXTHARNESS\"))\n");
		fua.addCode("		{\n");
		fua.addCode("			// Put the harness name into the parameter HarnessName\n");
		fua.addCode(new StringBuilder()
								.append("			tools.putParamValue(\"HarnessName\", \"")
								.append(pgFlowAction.getString(".pyConfirmHarness"))
								.append("\");\n")
								.toString());

		fua.addCode("		}\n");
		// While editing, validate the rules referenced by the first section
		if (fua.isEditing() 
			&& !pgFlowAction.getString("pyRuleAvailable").equals("Blocked"))
		{
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty sectionProperty;
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty previlageProperty ;
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty activityProperty;
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty dtProperty;
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty pageProperty;
			String RefreshWhen = pgFlowAction.getString(".pySections(1).pySectionBody(1).pyRefreshWhen");
			String updatePrevilage;
			String preActivity;
			String preDataTransform;
			String secAppliesTo;
			String secRefName;
			String pageContext;
			previlageProperty = pgFlowAction.getProperty(".pySections(1).pySectionBody(1).pyPrivilegeUpdate"); 
			updatePrevilage = previlageProperty.getStringValue();
			String strClassNameFA =  pgFlowAction.getProperty("pyClassName").getStringValue();
			activityProperty = pgFlowAction.getProperty(".pySections(1).pySectionBody(1).pyPreActivity");
			preActivity = activityProperty.getStringValue();
			dtProperty = pgFlowAction.getProperty(".pySections(1).pySectionBody(1).pyPreDataTransform.pyName");
			preDataTransform = dtProperty.getStringValue();
			secAppliesTo = pgFlowAction.getString(".pySections(1).pyPromptClass");
			sectionProperty = pgFlowAction.getProperty(".pySections(1).pySectionBody(1).pyInclude");
			secRefName = sectionProperty.getStringValue();
			pageProperty = pgFlowAction.getProperty(".pySections(1).pySectionBody(1).pyUsingPage");
			pageContext =pgFlowAction.getString(".pySections(1).pyPageContext"); 
			secAppliesTo =  secAppliesTo.equals("") == true ? strClassNameFA : secAppliesTo;
		if (!secAppliesTo.equals("") 
			&& !site7(secAppliesTo))
		{
			//Add message to show unable to save
			com.lanritec.belvarex.pub.clipboard.ClipboardProperty section;
			section = pgFlowAction.getProperty(".pySections(1).pyPromptClass");
			section.addMessage(new StringBuilder()
			.append("pyClassDoesNotExists\t")
			.append(secAppliesTo)
			.toString());
				
		}
		else
		{
			if (!pageContext.equals("none") && !pageContext.equals(""))
			{
				// add an error message
				if (pageProperty.getStringValue().trim().equals(""))
        		{
					pageProperty.addMessage("pyPagePropertyCanNotBeEmpty");
				}
			}
			if (!secRefName.equals("")){
				HashStringMap streamParams = new HashStringMap();
				streamParams.putString("pxObjClass", "Rule-HTML-Section");
				streamParams.putString("pyClassName", secAppliesTo);
				streamParams.putString("pyStreamName", secRefName);
				site8(streamParams, sectionProperty, secRefName, tools.getPrimaryPage());
								
			}
			if (!updatePrevilage.equals("")){
				HashStringMap streamParams = new HashStringMap();
				streamParams.putString("pxObjClass", "Rule-Access-Privilege");
				streamParams.putString("pyClassName", strClassNameFA);
				streamParams.putString("pyPrivilegeName", updatePrevilage);
				site9(streamParams, previlageProperty, updatePrevilage, tools.getPrimaryPage());
			}

			if (!RefreshWhen.equals("") && pgFlowAction.getBoolean(".pySections(1).pyPreProcRunDataTrans"))
			{
				if (!preDataTransform.equals(""))
				{
					HashStringMap streamParams = new HashStringMap();
					streamParams.putString("pxObjClass", "Rule-Obj-Model");
					streamParams.putString("pyClassName", secAppliesTo);
					streamParams.putString("pyModelName", preDataTransform);
					site10(streamParams, dtProperty, preDataTransform, tools.getPrimaryPage());
				}
				
			}
			if (!RefreshWhen.equals("") && pgFlowAction.getBoolean(".pySections(1).pyPreProcRunActivity"))
			{
				if (!preActivity.equals(""))
				{
					HashStringMap streamParams = new HashStringMap();
					streamParams.putString("pxObjClass", "Rule-Obj-Activity");
					streamParams.putString("pyClassName", secAppliesTo);
					streamParams.putString("pyActivityName", preActivity);
					site11(streamParams, activityProperty, preActivity, tools.getPrimaryPage());
				}	
				
			}
			
		}
		}


		fua.focusOnSupport();
		CheckPrivileges(tools, aAssemblerContext);
		CheckWhens(tools, aAssemblerContext);
		AddFlowAction(tools, aAssemblerContext);
		RunFlowActionActivity(tools, aAssemblerContext);
		SaveFlowActionDataPages(tools, aAssemblerContext);
		ValidateRequiredProperties(tools, aAssemblerContext);
		fua.restoreFocus();

		return;
	}
	private final static String[] pzMetadataString = { "flowActionMethodBody", "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODBODY #20180713T133137.547 GMT", "08-01-01", "20180713T133137.547 GMT", "Pega-ProcessEngine", "Final" };

	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
	@SuppressWarnings("unused")
	private final static class Linkage
	{
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
		final Object datum;
		final LinkageError error;
		Linkage(Object datum, LinkageError error)
		{
			this.datum = datum;
			this.error = error;
		}
		static Linkage keep(int cell, Object datum, LinkageError error)
		{
			Linkage attempt = new Linkage(datum, error);
			cells.compareAndSet(cell, null, attempt);
			return cells.get(cell);
		}
		Object get()
		{
			if (error != null)
				throw error;
			return datum;
		}
		static Object site(java.lang.invoke.MethodHandle intrinsic, Object... args)
		{
			try
			{
				Object answer = intrinsic.invokeWithArguments(args);
				if (!(answer instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) answer).getTarget().type().equals(args[2]))
					throw new java.lang.invoke.WrongMethodTypeException();
				return answer;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(java.lang.invoke.MethodHandle intrinsic, Object... args)
		{
			try
			{
				if (intrinsic.type().parameterCount() < 2 || intrinsic.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(intrinsic.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T
		{
			throw (T) t;
		}
	}
	private static String site0(String receiver)
	{
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(0, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(0, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
															private static java.lang.invoke.MethodHandle handle0()
															{
																	Linkage linkage = Linkage.cells.get(1);
																	if (linkage == null)
																	{
																			try
																			{
																				linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type0()), null);
																			}
																			catch (java.lang.ReflectiveOperationException error)
																			{
																				linkage = Linkage.keep(1, null, Linkage.failure(error));
																			}
																			catch (LinkageError error)
																			{
																				linkage = Linkage.keep(1, null, error);
																			}
																	}
																	return (java.lang.invoke.MethodHandle)linkage.get();
															}
															private static java.lang.invoke.MethodType type0()
															{
																	Class[] paras = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
																	return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, paras);
															}
															private static java.lang.invoke.MethodType type1()
															{
																	Class[] paras = new Class[]{String.class};
																	return java.lang.invoke.MethodType.methodType(String.class, paras);
															}

	private static String site1(String receiver)
	{
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(2, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(2, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	private static String site2(String receiver)
	{
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(3, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(3, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	private static String site3(String receiver)
	{
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(4, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(4, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	private static String site4(String receiver)
	{
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(5, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(5, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	private static String site5(String receiver)
	{
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(6, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(6, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	private static String site6(String receiver)
	{
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(7, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "quote", type1(), "pega_rules_default", "quote--(String)"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(7, null, error);
			}
		}
		try 
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
															private static boolean site7(String receiver)
															{
																	Linkage linkage = Linkage.cells.get(8);
																	if (linkage == null)
																	{
																			try
																			{
																				linkage = Linkage.keep(8, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "ClassExists", type2(), "pega_intsvcs_servicesutilities", "ClassExists--(String)"), null);
																			}
																			catch (LinkageError error)
																			{
																				linkage = Linkage.keep(8, null, error);
																			}
																	}
																	try
																	{
																			return (boolean)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(receiver);
																	}
																	catch (Throwable t)
																	{
																			throw Linkage.<RuntimeException>pass(t);
																	}
															}
															private static java.lang.invoke.MethodType type2()
															{
																	Class[] paras = new Class[]{String.class};
																	return java.lang.invoke.MethodType.methodType(boolean.class, paras);
															}

	// - 8 class com/lanritec/belvarex/pub/clipboard/ClipboardPage pega_rules_utilities.validateRuleExistence2 (Lcom/lanritec/belvarex/pub/util/HashStringMap;Lcom/lanritec/belvarex/pub/clipboard/ClipboardProperty;Ljava/lang/String;Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage; 0
															private static com.lanritec.belvarex.pub.clipboard.ClipboardPage site8(HashStringMap arg0, com.lanritec.belvarex.pub.clipboard.ClipboardProperty arg1, String arg2, com.lanritec.belvarex.pub.clipboard.ClipboardPage arg3)
															{
																	Linkage linkage = Linkage.cells.get(9);
																	if (linkage == null)
																	{
																			try
																			{
																				linkage = Linkage.keep(9, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "validateRuleExistence2", type3(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
																			}
																			catch (LinkageError error)
																			{
																				linkage = Linkage.keep(9, null, error);
																			}
																	}
																	try
																	{
																			return (com.lanritec.belvarex.pub.clipboard.ClipboardPage)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
																	}
																	catch (Throwable t)
																	{
																			throw Linkage.<RuntimeException>pass(t);
																	}
															}
															private static java.lang.invoke.MethodType type3()
															{
																	Class[] paras = new Class[]{HashStringMap.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class};
																	return java.lang.invoke.MethodType.methodType(com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, paras);
															}

	// - 9 class com/lanritec/belvarex/pub/clipboard/ClipboardPage pega_rules_utilities.validateRuleExistence2 (Lcom/lanritec/belvarex/pub/util/HashStringMap;Lcom/lanritec/belvarex/pub/clipboard/ClipboardProperty;Ljava/lang/String;Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage; 0
	private static com.lanritec.belvarex.pub.clipboard.ClipboardPage site9(HashStringMap arg0, com.lanritec.belvarex.pub.clipboard.ClipboardProperty arg1, String arg2, com.lanritec.belvarex.pub.clipboard.ClipboardPage arg3)
	{
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(10, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "validateRuleExistence2", type3(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(10, null, error);
			}
		}
		try 
		{
			return (com.lanritec.belvarex.pub.clipboard.ClipboardPage)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	// - 10 class com/lanritec/belvarex/pub/clipboard/ClipboardPage pega_rules_utilities.validateRuleExistence2 (Lcom/lanritec/belvarex/pub/util/HashStringMap;Lcom/lanritec/belvarex/pub/clipboard/ClipboardProperty;Ljava/lang/String;Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage; 0
	private static com.lanritec.belvarex.pub.clipboard.ClipboardPage site10(HashStringMap arg0, com.lanritec.belvarex.pub.clipboard.ClipboardProperty arg1, String arg2, com.lanritec.belvarex.pub.clipboard.ClipboardPage arg3)
	{
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(11, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "validateRuleExistence2", type3(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(11, null, error);
			}
		}
		try 
		{
			return (com.lanritec.belvarex.pub.clipboard.ClipboardPage)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
	// - 11 class com/lanritec/belvarex/pub/clipboard/ClipboardPage pega_rules_utilities.validateRuleExistence2 (Lcom/lanritec/belvarex/pub/util/HashStringMap;Lcom/lanritec/belvarex/pub/clipboard/ClipboardProperty;Ljava/lang/String;Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage; 0
	private static com.lanritec.belvarex.pub.clipboard.ClipboardPage site11(HashStringMap arg0, com.lanritec.belvarex.pub.clipboard.ClipboardProperty arg1, String arg2, com.lanritec.belvarex.pub.clipboard.ClipboardPage arg3)
	{
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(12, Linkage.site(handle0(), java.lang.invoke.MethodHandles.lookup(), "validateRuleExistence2", type3(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
			}
			catch (LinkageError error) 
			{
				linkage = Linkage.keep(12, null, error);
			}
		}
		try 
		{
			return (com.lanritec.belvarex.pub.clipboard.ClipboardPage)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
		}
		catch (Throwable t)
		{
			throw Linkage.<RuntimeException>pass(t);
		}
	}
}

/******************************************************
 * End of generated code.
 *******************************************************/
