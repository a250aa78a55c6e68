package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatchAssembler extends Assembler implements JavaGenerator
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
	public static final String VERSION = ModuleVersion.register("$Id: BatchAssembler.java 0 2019-10-10 14:59:01Z - $");

	private static final LogHelper oLog = new LogHelper(BatchAssembler.class);

	public BatchAssembler(FirstUseAssembler aCaller)
	{
		super((Assembler) aCaller);
	}

	// Methods to fetch various code snippets
	public String getInterfaceName()
	{
		// This text is used as the generated class's implements clause.
		return "Activity, FUASupport";
	}

	public String getPagesAndClassesName()
	{
		return ".pyPagesAndClasses";
	}

	public String getLocalParametersName()
	{
		return null;
	}

	public String getParametersName()
	{
		return ".pyParameters";
	}

	public String getConstructorBody()
	{
		return null;
	}

	public void methodAbsent(String aMsgDescr)
	{
		addCode("if (true) {\n");
		addCode("\tthrow new UnresolvedAssemblerError(\"").append(StringUtils.escapeIntoJavaString(aMsgDescr)).append("\");\n");
		addCode("}\n");
	}

	public byte methodAccess(ExpressionMap aKeys)
	{
		// This always returns 0 after delegating to methodCall.
		methodCall(null, aKeys);
		return 0;
	}

	public void methodBody(int aCircumstanceCount)
    {
        String logTempPageVar = getUniqueID("logTempPage");
        // The log page is created under its own variable name so that later generated code can
        // find it again with tools.findPage.
        addCode("	final ClipboardPage ").append(logTempPageVar).append(" = tools.createPage(\"Log-BatchStatistics\", \"").append(logTempPageVar).append("\");\n");
        
        try
        {
            // Batch execution is not supported; the generated method always throws.
            addCode("	throw new UnsupportedOperationException(\"Batch Unsupported Operation\");\n");
        }
        catch(UnsupportedOperationException ex)
		{
			throw new PRRuntimeException(ex);
		}
    }
    
	/**
	 * Generates the pieces needed to perform the secondary list searches.
	 * @throws DatabaseException if there is a DB problem
	 */
    private List<SecondaryReportInformation> generateCodeToPerformSecondaryLists() throws DatabaseException
    {
        // Iterator over the primary's secondary source list.
        Iterator secondarySourceIter = getDefinition().getProperty("pySecondaryReportInformation").iterator();

        List<SecondaryReportInformation> secondaryReports = new ArrayList<SecondaryReportInformation>();
        // Process each secondary.
        int reportIdx = 0;
        while(secondarySourceIter.hasNext())
        {
            // The index is incremented before use so that it stays 1-based, in step with the
            // subscripts used when building parameter references.
            reportIdx++;
            // Read next secondary.
            SecondaryReportInformation secondaryInfo = new SecondaryReportInformation();
            secondaryInfo.mAssociationProperty = (ClipboardProperty) secondarySourceIter.next();
            ClipboardPage secondarySource = secondaryInfo.mAssociationProperty.getPageValue();
            String associationName = secondarySource.getString("pyAssociationName");
            secondaryInfo.mSecondaryResultList = secondarySource.getString("pySecondaryResultList");
            // When pySecondaryResultList is empty, a default path is built from the label. For
            // example, label Orders gives .pxSupplementalResults(Orders).pxResults.
            if (secondaryInfo.mSecondaryResultList.length() == 0)
            {
                oLog.info("pySecondaryResultList not set, using pyAssociationLabel");
                String pyAssociationLabel = secondarySource.getString("pyAssociationLabel");
                secondaryInfo.mSecondaryResultList = ".pxSupplementalResults(" + pyAssociationLabel + ").pxResults";
            }

            // Open the association rule.
            StringMap associationKeys = new HashStringMap();
            associationKeys.putString("pxObjClass", "Rule-Obj-Association");
            associationKeys.putString("pyClassName", getStepPage().getClassName());
            associationKeys.putString("pyPurpose", associationName);
            // A missing association stops the whole scan. Secondaries after this one are not read,
            // and only those collected so far are returned.
            secondaryInfo.mAssociation = openRule(associationKeys, false);
            if (secondaryInfo.mAssociation == null)
            {
                secondarySource.getProperty("pyAssociationName").addMessage("pzBAAssociationNotExist");
                return secondaryReports;
            }

            // Open the report on the secondary associated class.
            ClipboardProperty associationAccessToClassProperty = secondaryInfo.mAssociation.getProperty("pyAccessToClass");
            String associationAccessToClass = associationAccessToClassProperty.getStringValue();
            ClipboardProperty reportNameProperty = secondarySource.getProperty("pyReportDefName");
            String reportDefinitionName = reportNameProperty.getStringValue();
            StringMap reportDefinitionKeys = new HashStringMap();
			reportDefinitionKeys.putString("pxObjClass", "Rule-Obj-Report-Definition");
            reportDefinitionKeys.putString("pyClassName", associationAccessToClass);
            reportDefinitionKeys.putString("pyStreamName", reportDefinitionName);
            secondaryInfo.mReportDef = openRule(reportDefinitionKeys, false);
            // A missing report definition only adds a message. The entry is skipped and no code
            // is generated for it.
            if (secondaryInfo.mReportDef == null)
            {
                reportNameProperty.addMessage("pzBAReportNotOnAccessToClass\t" + reportDefinitionName + "\t" + associationAccessToClass + "\t" + associationName);
                continue;
            }

            secondaryReports.add(secondaryInfo);
            
            String secondaryListMethod = getUniqueID("performSecondaryQuery");
            secondaryInfo.mResultPackagerVar = getUniqueID("packager");
            // The call to the query method goes into the main method body. The method itself is
            // written into the support section after focusOnSupport, and restoreFocus below
            // switches back.
            addCode("final RDBSoftPageResultPackager ").append(secondaryInfo.mResultPackagerVar).append(" = ").append(secondaryListMethod).append("();\n");

            focusOnSupport();

            // Output the secondary list query method.
            addCode("/**\n");
            addCode(" * Performs secondary list for association ").append(secondaryInfo.mAssociation.getString("pyAccessToClass")).append(".").append(associationName).append(".\n");
            addCode(" * @return the result packager for the list\n");
            addCode(" * @throws DatabaseException if there is a database issue");
            addCode(" */\n");

            addCode("private RDBSoftPageResultPackager ").append(secondaryListMethod).append("() throws DatabaseException {\n");

            String listPageVar = getUniqueID("listPage");
            addCode("	final ClipboardPage ").append(listPageVar).append(" = tools.createPage(\"Code-Pega-List\", \"").append(listPageVar).append("\");\n");
            // A pyMaxRecords value of "0" is put on the list page before the query is built.
            addCode(listPageVar).append(".putString(\"pyMaxRecords\", \"0\");\n");

            String sqlPageName = getUniqueID("SQLPage");
            addCodeToSetUpReport(secondarySource.getString("pyReportDefName"), "\"" + secondaryInfo.mAssociation.getString("pyAccessToClass") + "\"", secondaryInfo.mReportDef, listPageVar,
                                 sqlPageName, ".pySecondaryReportInformation(" + reportIdx + ").pyReportParams", ".pySecondaryReportInformation(" + reportIdx + ").pyReportUseExistingParams");

            generateCodeToCreateListSpecAndSoftPackager(listPageVar, sqlPageName);
            addCode("}\n");

            // Return focus to the main method.
            restoreFocus();
        }
        return secondaryReports;
    }

    private void generateCodeToCreateListSpecAndResultIteratorPackager(String aBatchPageVar, String aListSpecVar, String aSQLPageName, String aResultPackagerVar)
    {
        // This builds a list specification from the SQL stored in pxSQL on the named SQL page. It
        // returns an iterator-style packager instead of running the list right away.
        addCode("	final RDBListSpecification ").append(aListSpecVar).append(" = ((PegaDatabase) tools.getDatabase()).createRDBListSpec(tools.findPage(\"").append(aSQLPageName).append("\").getString(\"pxSQL\"), ").append(aBatchPageVar).append(");\n");
        addCode("	final ResultIteratorResultPackager ").append(aResultPackagerVar).append(" = ").append(aListSpecVar).append(".getResultIteratorResultPackager();\n");
    }

    /**
     * Adds code to create a list specification from batch page for the named SQL page, run the list
     * and return the soft page packager.  The list specification is declared as listSpec and the
     * packager as packager.
     *
     * @param aBatchPageVar the name of the batch page variable in scope
     * @param aSQLPageName the name of the SQL page variable in scope
     */
    private void generateCodeToCreateListSpecAndSoftPackager(String aBatchPageVar, String aSQLPageName)
    {
        // The names listSpec and packager are fixed. Each call must therefore emit its code into a
        // separate generated method, or the declarations would clash.
        addCode("final RDBListSpecification listSpec = ((PegaDatabase) tools.getDatabase()).createRDBListSpec(tools.findPage(\"").append(aSQLPageName).append("\").getString(\"pxSQL\"), ").append(aBatchPageVar).append(");\n");
        addCode("final RDBSoftPageResultPackager packager = listSpec.getRDBSoftPageResultPackager(tools.findPage(\"").append(aSQLPageName).append("\").getProperty(\"pyMapping\"));\n");
        addCode("((PegaDatabase) tools.getDatabase()).list(listSpec, packager);\n");
        addCode("return packager;\n");
    }

    /**
     * Add code to set up the parameter page and invoke pxRetrieveReportData to retrieve the
     * report SQL.
     *
     * @param aReportName the name of the report being run
     * @param aClassName the name of the class for the report
     * @param aReportDef the report definition rule to run
     * @param aListPageVar the name of the variable holding the list page
     * @param aSQLPageName the name of the page in scope that will receive the retrieved SQL
     * @param aParameterProperty the property holding the parameters to the report
     * @param aReuseParametersProperty the property that controls whether to reuse the current parameters
     */

    private void addCodeToSetUpReport(String aReportName, String aClassName, ClipboardPage aReportDef, String aListPageVar, String aSQLPageName, String aParameterProperty, String aReuseParametersProperty)
    {
        addCode("/* Get report SQL. */\n");
        String primaryReportMethod = getUniqueID("setUpReport");
        // The call goes into the current method, and the setUpReport method is written into the
        // support section. The list page is passed in as aListPage.
        addCode(primaryReportMethod).append("(").append(aListPageVar).append(");\n");

        focusOnSupport();
        addCode("/**\n");
        addCode(" * Sets up report ").append(aReportName).append(".\n");
        addCode(" * @throws DatabaseException if there is a database issue\n");
        addCode(" */\n");
        addCode("private void ").append(primaryReportMethod).append("(final ClipboardPage aListPage) throws DatabaseException {\n");

        String queryOnlyPageVar = getUniqueID("ReptParmPage");
        addCode("	final ClipboardPage ").append(queryOnlyPageVar).append(" = tools.createPage(\"Embed-QueryInputs\",\"").append(queryOnlyPageVar).append("\");\n");
        // pyQueryOnlyMode is set to "true" on the query inputs page. Its name is passed to
        // pxRetrieveReportData through pyReportParamPageName.
        addCode(queryOnlyPageVar).append(".putString(\"pyQueryOnlyMode\", \"true\");\n");

        String reportParamVar = addCodeToSetUpParamPage(aReportDef, aParameterProperty, aReuseParametersProperty);
        addCode("	").append(reportParamVar).append(".putString(\"pyReportName\", \"").append(aReportName).append("\");\n");
        // aClassName is appended without quotes, so the caller must pass a Java expression; the
        // caller here passes a quoted string literal. The other values here are quoted in this
        // method.
        addCode("	").append(reportParamVar).append(".putString(\"pyReportClass\", ").append(aClassName).append(");\n");
        addCode("	").append(reportParamVar).append(".putString(\"pyPageName\", \"").append(aSQLPageName).append("\");\n");
        addCode("	").append(reportParamVar).append(".putString(\"pyReportParamPageName\", \"").append(queryOnlyPageVar).append("\");\n");

        String activityKeyVar = getUniqueID("reportActivityKeys");
        addCode("	final StringMap ").append(activityKeyVar).append(" = new HashStringMap();\n");
        addCode("	").append(activityKeyVar).append(".put(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        addCode("	").append(activityKeyVar).append(".put(\"pyActivityName\", \"pxRetrieveReportData\");\n");
        addCode("	").append(activityKeyVar).append(".put(\"pyClassName\", \"Rule-Obj-Report-Definition\");\n");

        // pxRetrieveReportData is expected to leave the report SQL on the page named by
        // pyPageName. generateCodeToCreateListSpecAndSoftPackager then reads pxSQL from that page.
        addCode("	tools.doActivity(").append(activityKeyVar).append(", null, ").append(reportParamVar).append(");\n");
        addCode("}\n");
        restoreFocus();
    }

    /**
     * Generates code to handle results.  At the end of this code, in scope is resultIter and the packager.
     *
      * @throws DatabaseException if there is a DB problem
     */
    private void generateResultHandler(String aLogTempPageVar, String aPrimaryPackagerName, List<SecondaryReportInformation> aSecondaryReports) throws DatabaseException    {
            	// Set up activity keys.
        String activityKeyVar = getUniqueID("activityKeys");
        ClipboardPage activity = addCodeToSetUpActivityKeys(activityKeyVar);

        addCode("final ResultPageIterator resultIter = ").append(aPrimaryPackagerName).append(".getResultIter();\n");

        String generatedActivityVar = getUniqueID("batchActivity");
        addCode("	final Activity ").append(generatedActivityVar).append(" = (Activity) tools.getImplementation(").append(activityKeyVar).append(");\n");

        addImport("com.lanritec.belvarex.pub.generator.FirstUseAssemblerException");
        // Batch mode is switched on for the whole loop. The previous setting is kept in
        // wasBatchMode so the finally block can restore it even if the activity or a query throws.
        addCode("final boolean wasBatchMode = db.setIsBatchMode(true);\n");
        addCode("try {\n");
        addCode("	while (resultIter.hasNext()) {\n");
        addCode("		/* Grab next result. */\n");
        addCode("		final ClipboardPage result = (ClipboardPage) resultIter.next();\n");

        // increment the primary result list count
        addCode("		").append(aLogTempPageVar).append(".putString(\"pxStatus\", \"InProgress\")").append(";\n");
        // The count is read back from the page by name with findPage and not from the local
        // variable. This relies on the page having been created under its own variable name.
        addCode("		").append(aLogTempPageVar).append(".putString(\"pxResultCount\", String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxResultCount\")+1));\n");
        addCode("\n");
        addCode("		/* Get secondary data. */\n");

        addCodeToSetUpSecondaryData(aSecondaryReports,aLogTempPageVar);

		addCodeToCallActivity(generatedActivityVar, activity);
        // pyBatchSizeHint is pasted into the generated Java as an unquoted literal. It must
        // therefore hold a number, or the generated class will not compile. For example, with 500
        // the batch commits once 500 writes are pending.
        addCode("		if (db.getCurrentBatchCount() >= ").append(getDefinition().getString("pyBatchSizeHint")).append(") {\n");
        addCode("			db.commitBatch();\n");
        addCode("		").append(aLogTempPageVar).append(".putString(\"pxCommitCount\", String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxCommitCount\")+1));\n");
        addCode("\n");
        addCode("		long ").append(aLogTempPageVar).append("_startTime = Long.valueOf(").append("tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"startTime\")).longValue();\n");
        addCode("		long ").append(aLogTempPageVar).append("_currTime = System.currentTimeMillis();\n");
        addCode("		int ").append(aLogTempPageVar).append("_pxLogID = tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxLogID\");\n");
        // The generated check saves statistics at most once per 30-second window. pxLogID counts
        // the windows already used, so with pxLogID 2 the next save happens once more than 60000
        // ms have passed since startTime.
        addCode("		if (").append(aLogTempPageVar).append("_currTime").append("-").append(aLogTempPageVar).append("_startTime > ").append(aLogTempPageVar).append("_pxLogID  * 30000){\n");
        // Moving pxLogID on before saving means the next save waits for the next 30-second window,
        // even if saving takes time.
        addCode("		").append(aLogTempPageVar).append(".putString(\"pxLogID\",	String.valueOf(").append(aLogTempPageVar).append("_pxLogID+1));\n");

		addBatchStats(aLogTempPageVar);      //Adding Code to save the Batch Statistics every 30 seconds.

        addCode("}\n");
        addCode("		/* Test stop condition. */\n");
        // The stop condition is checked after each row has been processed and committed, so the
        // row that meets the condition is still handed to the activity.
        addCode("		if (" + generateJavaForStopConditionCheck(null) + "() ) {\n");
        addCode("			break;\n");
        addCode("		}\n");
        addCode("		}\n");
        addCode("	}\n");
        // This commits whatever rows are left after the loop ends, either because results ran out
        // or because the stop condition broke out. Without it, a final partial batch smaller than
        // pyBatchSizeHint would never be written.
        addCode("	db.commitBatch();\n");
        addCode("		").append(aLogTempPageVar).append(".putString(\"pxCommitCount\", String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxCommitCount\")+1));\n");
		addCode("		long ").append(aLogTempPageVar).append("_startTime = Long.valueOf(").append("tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"startTime\")).longValue();\n");
        addCode("		long ").append(aLogTempPageVar).append("_currTime = System.currentTimeMillis();\n");
        addCode("		int ").append(aLogTempPageVar).append("_pxLogID = tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxLogID\");\n");
        addCode("		if (").append(aLogTempPageVar).append("_currTime").append("-").append(aLogTempPageVar).append("_startTime * ").append(aLogTempPageVar).append("_pxLogID >30000){\n");
        addCode("		").append(aLogTempPageVar).append(".putString(\"pxLogID\",	String.valueOf(").append(aLogTempPageVar).append("_pxLogID+1));\n");
        addBatchStats(aLogTempPageVar);
		 addCode("}\n");
		// The finally block restores batch mode and closes every secondary packager that was
		// opened before the loop, whether the loop ends normally or throws.
		addCode("} finally {\n");
        addCode("	db.setIsBatchMode(wasBatchMode);\n");
        for (SecondaryReportInformation secondaryReportInfo : aSecondaryReports)
        {
        	addCode("		").append(secondaryReportInfo.mResultPackagerVar).append(".close();\n");
        }
        addCode("}\n");

    }

    /**
     * Add code to set up secondary data for the primary list pages.
     *
     * @param aSecondaryReports the list of secondary reports to set up
     */
    private void addCodeToSetUpSecondaryData(List<SecondaryReportInformation> aSecondaryReports, String aLogTempPageVar)
    {
        for (SecondaryReportInformation secondaryReport : aSecondaryReports)
        {
            // The variable name comes from the packager variable, which getUniqueID keeps
            // distinct, so each secondary gets its own property variable.
            String secondaryResultPropertyVariable = secondaryReport.mResultPackagerVar + "_resultProperty";
            addCode("		ClipboardProperty " + secondaryResultPropertyVariable);
            addCode(" = result.getProperty(\"" + secondaryReport.mSecondaryResultList + "\");\n");

            // Validate that the secondary result list points to a real list property
            String dotPXResultsSuffix = ".pxResults";
            ClassInfo primaryReportClassInfo = getDictionary().getClassInfo(getStepPage().getClassName());
            ImmutablePropertyInfo secondaryResultListPropertyInfo = primaryReportClassInfo.getImmutableTerminalPropertyInfo(secondaryReport.mSecondaryResultList);
            if ( secondaryResultListPropertyInfo == null )
                secondaryReport.mAssociationProperty.addMessage("pzBANotValidPropertyRef\t" + secondaryReport.mSecondaryResultList + "\t" + getStepPage().getClassName());

            if (secondaryResultListPropertyInfo.getMode() != 'L')
                secondaryReport.mAssociationProperty.addMessage("pzBANotPropertyList\t" + secondaryReport.mSecondaryResultList + "\t" + getStepPage().getClassName());

            // Only references that end in .pxResults are accepted. The part before the suffix must
            // be a single page of class Code-Pega-List. For example, .Orders.pxResults checks
            // .Orders.
            if ( secondaryReport.mSecondaryResultList.endsWith(dotPXResultsSuffix) )
            {
                String parentPropertyReference = secondaryReport.mSecondaryResultList.substring(0, secondaryReport.mSecondaryResultList.length() - dotPXResultsSuffix.length());
                ImmutablePropertyInfo parentPropertyInfo = primaryReportClassInfo.getImmutableTerminalPropertyInfo(parentPropertyReference);
                if (parentPropertyInfo.getMode() == 'S' && parentPropertyInfo.getEmbeddedPageClass().equals("Code-Pega-List"))
                    addCode("		").append(secondaryResultPropertyVariable).append(".getParentPage().putString(\"pyObjClass\", \"").append(secondaryReport.mAssociation.getString("pyAccessToClass") ).append("\");\n");
                else
                    secondaryReport.mAssociationProperty.addMessage("pzBANotPageListProperty\t" + secondaryReport.mSecondaryResultList + "\t" + getStepPage().getClassName());
            }
            else
                secondaryReport.mAssociationProperty.addMessage("pzBANotPageListProperty\t" + secondaryReport.mSecondaryResultList + "\t" + getStepPage().getClassName());

            ClipboardPage associationPage = secondaryReport.mAssociation;
            ClipboardPage pyJoinInfo = associationPage.getPage("pyJoinInfo");
            String pyJoinType = pyJoinInfo.getString("pyJoinType");
            // Only associations with an INNER join are accepted. Any other join type adds a
            // message, but code is still generated.
            if (!"INNER".equals(pyJoinType))
                secondaryReport.mAssociationProperty.addMessage("pzBAMustUseInnerJoin");

            ClipboardPage filtersPage = pyJoinInfo.getPage("pyFilters");
            Iterator filterIter = filtersPage.getProperty("pyFilter").iterator();
            List<String> primaryColumns = new ArrayList<String>();
            List<String> secondaryColumns = new ArrayList<String>();
            while (filterIter.hasNext()) {
                ClipboardProperty filterProperty = (ClipboardProperty) filterIter.next();
                ClipboardPage filterPage = filterProperty.getPageValue();
                String filterName = filterPage.getString("pyFilterName");
                String filterValue = filterPage.getString("pyFilterValue");
                // Each filter side is split on dots. An empty first part marks a reference with a
                // leading dot. For example, ".CustID" splits into "" and "CustID", and
                // "Primary.ID" splits into "Primary" and "ID".
                String[] filterNameParts = filterName.split("\\.");
                String[] filterValueParts = filterValue.split("\\.");
                // The side with a non-empty prefix gives the primary column and the side with a
                // leading dot gives the secondary column, in either order. Any other pairing is
                // flagged as an invalid association.
                if (filterNameParts[0].length() > 0 && filterValueParts[0].length() == 0) {
                    primaryColumns.add(filterNameParts[1]);
                    secondaryColumns.add( filterValueParts[1]);
                } else
                    if (filterValueParts[0].length() > 0 && filterNameParts[0].length() == 0) {
                        primaryColumns.add( filterValueParts[1]);
                        secondaryColumns.add( filterNameParts[1]);
                    } else getDefinition().addMessage("pzBAInvalidAssociation");
            }

            // The two arrays are built in the same filter order, so the i-th primary column pairs
            // with the i-th secondary value read from the current result.
            addCode("		" + secondaryReport.mResultPackagerVar + ".getNextSoftResults(\n");
            addCode("			new String[] {");
            Iterator<String> primaryColumnsIterator = primaryColumns.iterator();
            while (primaryColumnsIterator.hasNext())
            {
                addCode("\"" + primaryColumnsIterator.next() + "\"");
                if (primaryColumnsIterator.hasNext())
                    addCode(", ");
            }

            addCode("},\n");
            addCode("			new String[] {");
            Iterator<String> secondaryColumnsIterator = secondaryColumns.iterator();
            while (secondaryColumnsIterator.hasNext())
            {
                addCode("result.getString(\"" + secondaryColumnsIterator.next() + "\")");
                if (secondaryColumnsIterator.hasNext())
                    addCode(", ");
            }
            addCode("},\n");
            addCode("			" + secondaryResultPropertyVariable + ");\n\n");

            // increment the secondary result list count
            addCode("		").append(aLogTempPageVar).append(".putString(\"pxSecondaryResultCount\", ").append("String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxSecondaryResultCount\") + ").append(secondaryResultPropertyVariable).append(".size()));\n");

        }
    }

    /**
     * Generate and return a method call to check the stop condition, adding the method
     * to the support section.  The condition is always taken from the pyStopCondition
     * property of the definition.
     *
     * @param aStopConditionProp not used
     * @return the added method name
     */
    private String generateJavaForStopConditionCheck(ClipboardProperty aStopConditionProp)
    {
        ClipboardProperty stopCondition = getDefinition().getProperty("pyStopCondition");

        focusOnSupport();

        String method = getUniqueID("checkStopCondition");
        addCode("public boolean ").append(method).append("() {\n");

        addCode("boolean rv = false;\n");
        addCode("	ClipboardPage myStepPage = tools.getStepPage();");

        // An empty pyStopCondition leaves rv false, so the generated loop only ends when results
        // run out.
        if (stopCondition.getStringValue().length() > 0)
        {
            String resultVar = generateCondition(stopCondition);
            addCode("	if (").append(resultVar).append(") {\n");
            addCode("		rv = true;\n");
            addCode("	}\n");
        }

        addCode("	return rv;\n");

        addCode("}\n");

        restoreFocus();

        return method;
    }

    /**
     * Generates and returns code for the condition contained in the specified property.  If the
     * property is blank (in particular, if it is an "if" statement with no condition), the
     * condition will default to true.
     *
     * @param aConditionProperty the condition property
     * @return the result variable
     */
    private String generateCondition(ClipboardProperty aConditionProperty)
    {
        String exprCondition = aConditionProperty.toString().trim();
        // A blank condition or "()" counts as true. "(true)" and "(false)" are stripped to bare
        // literals.
        if (exprCondition.length() == 0 || exprCondition.equals("()"))
            exprCondition = "true";
        else
        {
            if (exprCondition.equals("(true)") || exprCondition.equals("(false)"))
                exprCondition = exprCondition.substring(1, exprCondition.length() - 1);
            else
            {
                String quotedCondition = StringUtils.quote(exprCondition);
                // When preprocessing gives back just the quoted text, the condition is a bare
                // name. It is then evaluated as a when rule, and while editing it is first checked
                // to exist.
                if (quotedCondition.equals(preprocessExpression(exprCondition)))
                {
                    if (isEditing())
                        verifyRuleExists("Rule-Obj-When", "pyBlockName", aConditionProperty, quotedCondition, getDefinedPrimaryPageClass());

                    exprCondition = StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(", quotedCondition, ")");
                }
            }
        }

        String varName = "";
        if (exprCondition.equalsIgnoreCase("true") || exprCondition.equalsIgnoreCase("(true)"))
        {
            varName = "varTrue";
            // The literal cases write to varTrue or varFalse without declaring them here.
            addCode(varName).append(" = true;\n");
        }
        else if (exprCondition.equalsIgnoreCase("false") || exprCondition.equalsIgnoreCase("(false)"))
        {
            varName = "varFalse";
            addCode(varName).append("= false;\n");
        }
        else
        {
            CodeGenerator code = getBooleanForExpression(exprCondition, aConditionProperty, false);
            String exprString = code.getTertiary();
            varName = exprString;
            exprCondition = exprString;
        }
        return varName;
    }

    /**
     * Verify that the rule that the specified tertiary text represents exists.  If it does, the rule
     * will be opened and the resulting page returned.  If not, a message will be added to the specified
     * property.  If the name is not constant (does not start with a quote), the specified class is
     * null or not constant, or editing is false, no check will be made.
     *
     * @param aRuleClass the class of the rule the be checked
     * @param aClassNameProperty the property to use for the rule class
     * @param aNameProperty the property containing aNameText, for error messageing
     * @param aNameTertiaryText the tertiary text representing constant rule name
     * @param aDefinedOnClass the definedOn class for the rule
     * @return the page representing the opened rule, or null if the rule could not be opened
     */
    private ClipboardPage verifyRuleExists(String aRuleClass, String aClassNameProperty, ClipboardProperty aNameProperty, String aNameTertiaryText, String aDefinedOnClass)
    {
        // The check runs only while editing, for a quoted constant name and a defined-on class
        // that does not start with "$". In every other case it returns null without adding a
        // message.
        if (isEditing() && aNameTertiaryText.startsWith("\"") && aDefinedOnClass != null && !aDefinedOnClass.startsWith("$"))
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", aRuleClass);
            keys.putString("pyClassName", aDefinedOnClass);
            // This strips the surrounding quotes from the constant. For example, "\"IsDone\""
            // becomes IsDone.
            String key = aNameTertiaryText.substring(1, aNameTertiaryText.length() - 1);
            keys.putString(aClassNameProperty, key);

            try
            {
                ClipboardPage targetRule = openRule(keys, false);
                if (targetRule == null)
                    aNameProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\t", aRuleClass, "\t", aDefinedOnClass, ".", key));
                return targetRule;
            }
            catch (DatabaseException ex)
            {
            	throw new PRRuntimeException(ex);
			}
        }
        return null;
    }

    /**
     * Opens the batch activity rule, flagging the activity property if it is missing, and adds code
     * declaring the database variable db and the activity key map.
     *
     * @param aActivityKeyVar the activity key map variable to set up
     * @return the page representing the opened activity
     * @throws DatabaseException if there is a DB problem
     */
    private ClipboardPage addCodeToSetUpActivityKeys(String aActivityKeyVar)
        throws DatabaseException
    {
        ClipboardPage batchRuleDefinition = getDefinition();
        ClipboardProperty activityProperty = batchRuleDefinition.getProperty("pyActivity");
        String activityName = activityProperty.getStringValue();

        StringMap activityKeys = new HashStringMap();
        activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
        activityKeys.putString("pyClassName", getStepPage().getClassName());
        activityKeys.putString("pyActivityName", activityName);
        ClipboardPage activityRule = openRule(activityKeys, false);
        // A missing activity only adds a message. The keys are still generated from the name as
        // typed.
        if (activityRule == null)
            activityProperty.addMessage("pzBAActivityNotDefined\t" + activityName + "\t" + getStepPage().getClassName());

        addCode("final PegaDatabase db = (PegaDatabase) tools.getDatabase();\n");
        addCode("final StringMap ").append(aActivityKeyVar).append(" = new HashStringMap();\n");
        addCode(aActivityKeyVar).append(".putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        addCode(aActivityKeyVar).append(".putString(\"pyActivityName\", \"").append(activityName).append("\");\n");

        return activityRule;
    }

    /**
     * Adds code to execute the generated activity class with the specified results page in scope.
     * This pushes a stack frame with the parameter page in scope and pops it again in a finally block.
     *
     * @param aGeneratedActivityClassVar the name of the generated activity class
     * @param aActivity the activity to run
     */
    private void addCodeToCallActivity(String aGeneratedActivityClassVar, ClipboardPage aActivity)
    {
        String paramPageVar = addCodeToSetUpParamPage(aActivity, "pyBatchActivityParams", "pyActivityUseExistingParams");
        // The result page is pushed as the primary page together with the parameter page. The
        // finally block pops the frame so that a failing activity does not leave it on the stack.
        addCode("final PRStackFrame stackFrame = pega.pushStackFrame( ").append(paramPageVar).append(", result, true, true, PRStackFrame.Type.ACTIVITY_START, \"Rule-Obj-Activity\", \"").append(aActivity.getString("pyActivityName")).append("\" );\n");
        addCode("try {\n");
        addCode("	").append(aGeneratedActivityClassVar).append(".perform();\n");
        addCode("} finally {\n");
        addCode("	pega.popStackFrame(stackFrame, false);\n");
        addCode("}\n");
    }

    /**
     * Add code to set up the parameter page for the specified rule using the scalar
     * parameters in aParameterProperty.  If aUseExistingParamProperty is true, the
     * current step page parameters will be reused.
     *
     * @param aRule the rule definition being invoked
     * @param aParameterProperty the property that contains the parameter map
     * @param aUseExistingParamProperty the property that indicates reuse of the current parameters
     * @return the name of the parameter page variable
     */
    private String addCodeToSetUpParamPage(ClipboardPage aRule, String aParameterProperty, String aUseExistingParamProperty)
    {
        String paramPageVar = getUniqueID("params");
        // When reuse is on, the current parameter page is shared as is. Otherwise a support method
        // builds a new page from the rule's scalar parameters.
        if (getDefinition().getBoolean(aUseExistingParamProperty))
            addCode("final ParameterPage ").append(paramPageVar).append(" = tools.getParameterPage();\n");
        else
        {
            String createParamPageMethod = getUniqueID("setUpParams");
            addCode("final ParameterPage ").append(paramPageVar).append(" = ").append(createParamPageMethod).append("();\n");

            focusOnSupport();
            addCode("/**\n");
            addCode(" * Set up parameter page for rule ").append(aRule.getString("pxInsName")).append(".\n");
            addCode(" * @return the parameter page\n");
            addCode(" */\n");

            addCode("private ParameterPage ").append(createParamPageMethod).append("() {\n");
            addCode("	final ClipboardPage myStepPage = tools.getStepPage();\n");
            // processScalarParameters writes into the local named "params". The generated method
            // returns that name, so the two must stay the same.
            PREngineProvider.getGen().getFUAHelper().processScalarParameters(
            	"params", aRule, true, addCode(""), getDefinition().getProperty(aParameterProperty), FUAHelper.ParameterPropertyType.PAGE_PY_STEPS_CALL_PARAMS, null, this);
            addCode("	return params;\n");
            addCode("}\n");
            restoreFocus();
        }
        return paramPageVar;
    }

    public void methodCall(String aMethodName, ExpressionMap aKeys)
    {
    }

    public void methodFinish()
    {
        // This closes perform() before fuaInit and fuaDestroy are added as sibling members.
        addCode("}\n");
        generateInit();
        generateDestroy();
    }

    public void methodHeader()
    {
        addCode("public void perform()");
        addCode(" {\n");
    }

    public void methodCallVersion(String aVersion)
    {
        addCode(aVersion).append("();\n");
    }

    public String methodVersionHeader(int aVersion)
    {
        // For example, version 3 gives a method named version3.
        String methodName = "version" + aVersion;
        addCode("private void ").append(methodName).append("() {\n");
        return methodName;
    }

    public void methodVersionFinish(int aVersion)
    {
        addCode("}\n");
    }

    @Override
    public void generateInit()
    {
        addCode("	public void fuaInit() {\n");
        addCode("	}\n");
        addCode("\n");
    }

    @Override
    public void generateDestroy()
    {
        addCode("	public void fuaDestroy() {\n");
        addCode("	}\n");
        addCode("\n");
    }

    public void methodInit()
    {
    }

    public void methodClose()
    {
    }

    public String getDefinedPrimaryPageClass()
    {
        return getDefinition().getString(".pyClassName");
    }

    /**
     * Simple class to house the information for each secondary report (or lookup).
     */
    private final class SecondaryReportInformation
    {
        /** The property containing the page that defines the association. */
        public ClipboardProperty mAssociationProperty;

        /** The result packager variable that has the secondary list data. */
        private String mResultPackagerVar;

        /** The association definition. */
        private ClipboardPage mAssociation;

        /** The secondary result list to access for the data. */
        private String mSecondaryResultList;

        /** The report definition for the secondary list. */
        private ClipboardPage mReportDef;

    }

    public void addBatchStats(String aLogTempPageVar)
    {
		// Each call gets a new unique page variable, so the repeated saves inside the loop and
		// after it do not clash.
		String logPageVar = getUniqueID("logBatchPage");
		addCode("	final ClipboardPage ").append(logPageVar).append(" = tools.createPage(\"Log-BatchStatistics\", \"").append(logPageVar).append("\");\n");
		addCode("		").append(logPageVar).append(".putString(\"pyPurpose\",\"").append(getDefinition().getString("pyPurpose")).append("\");\n");
		addCode("		").append(logPageVar).append(".putString(\"pxBatchRun\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxBatchRun\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pxCreateSystemID\", tools.findPage(\"pxProcess\").getString(\"pxSystemNodeID\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pxCreateDateTime\",com.belvarex.generated.pega_rules_datetime.getCurrentTimeStamp());\n");
		addCode("		").append(logPageVar).append(".putString(\"pxObjClass\", \"Log-BatchStatistics\");\n");
		addCode("		").append(logPageVar).append(".putString(\"pxReportName\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxReportName\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pxResultCount\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxResultCount\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pxSecondaryResultCount\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxSecondaryResultCount\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pxCommitCount\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxCommitCount\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pyClassName\",\"").append(getDefinition().getString(".pyClassName")).append("\");\n");
		addCode("		").append(logPageVar).append(".putString(\"pxBatchInsKey\", \"").append(getDefinition().getString(".pzInsKey")).append("\");\n");
		addCode("		long ").append(logPageVar).append("_startTime = Long.valueOf(").append("tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"startTime\")).longValue();\n");
		addCode("		long ").append(logPageVar).append("_currTime = System.currentTimeMillis();\n");
		// Elapsed time is the milliseconds since startTime on the log page, so it is a running
		// total and not the time since the last save.
		addCode("		").append(logPageVar).append(".putString(\"pxElapsedTime\", String.valueOf(").append(logPageVar).append("_currTime-").append(logPageVar).append("_startTime));\n");

		addCode("		").append(logPageVar).append(".putString(\"pxStatus\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxStatus\"));\n");
		addCode("		").append(logPageVar).append(".putString(\"pxError\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxError\"));\n");
		addCode("		try {\n");
		// A failure to save is logged with the page contents and rethrown, which stops the batch
		// run. On success the page is removed from the clipboard.
		addCode("		").append("((PegaDatabase) tools.getDatabase()).saveBatchStats(").append(logPageVar).append(");\n");
		addCode("		").append(logPageVar).append(".removeFromClipboard();\n");
		addCode("		if(oLog.isDebugEnabled())\n");
		addCode("		oLog.debug(\"Record Saved in DB :\" + ").append(logPageVar).append(".toString());\n");
		addCode("		}\n");
		addCode("		catch (DatabaseException e) {\n");
		addCode("		\n");
        addCode("		oLog.error(\"Failed to insert batch statistics data:\"  +").append(logPageVar).append(".toString(), e);\n");
		addCode("		throw new PRRuntimeException(e);\n");
		addCode("		}\n");

	}
}
