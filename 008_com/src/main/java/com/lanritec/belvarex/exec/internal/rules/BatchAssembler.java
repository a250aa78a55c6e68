/*
 * Generates the Java source of a batch rule's activity class, working from the rule definition
 * returned by getDefinition(). Emitted text goes to the current method through addCode; helper
 * methods are written between focusOnSupport() and restoreFocus(), which must always be paired so
 * that output returns to the caller's code afterwards. For secondary lists, each entry of the
 * definition's pySecondaryReportInformation list is resolved to an association and a report
 * definition, and each gets a query helper. The result handler then loops over primary results,
 * fetches the secondary rows, runs the configured activity, commits in batches and writes
 * statistics pages. Problems found while generating are attached as messages to the definition's
 * properties, and generation continues.
 */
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

/**
 * Callback implementation driven by a first-use assembler; the generated class declares the two
 * interfaces named in getInterfaceName and gets its perform, fuaInit and fuaDestroy bodies from
 * the method callbacks below.
 */
public class BatchAssembler extends Assembler implements JavaGenerator
{
	/**
	 * Registered once, when the class loads; the constant keeps the value the registry returns.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: BatchAssembler.java 99841 2014-07-31 16:59:29Z jdoe $");
	/**
	 * Generation-time logger, used here only to report the fallback for a missing secondary result
	 * list name.
	 */
	private static final LogHelper oLog = new LogHelper(BatchAssembler.class);

	public BatchAssembler(FirstUseAssembler aCaller)
	{
		// The caller is cast to Assembler, so only a FirstUseAssembler that is also an Assembler
		// can be passed; any other object fails with ClassCastException.
		super((Assembler) aCaller);
	}


	public String getInterfaceName()
	{
		// Both interface names are returned as one comma-separated string, ready to be placed
		// after "implements" in the generated class.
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
		// Property reference from which the generated code's parameter declarations are taken.
		return ".pyParameters";
	}

	public String getConstructorBody()
	{
		// Returning null means no constructor body is supplied for the generated class.
		return null;
	}

	public void methodAbsent(String aMsgDescr)
	{
		// Wrapping the throw in "if (true)" keeps statements emitted after this block reachable as
		// far as the Java compiler is concerned; a bare throw would make later generated code an
		// unreachable-statement compile error.
		addCode("if (true) {\n");
		// The description is escaped into a Java string literal, so quotes or backslashes in it
		// cannot end the generated literal early.
		addCode("\tthrow new UnresolvedAssemblerError(\"").append(StringUtils.escapeIntoJavaString(aMsgDescr)).append("\");\n");
		addCode("}\n");
	}

	public byte methodAccess(ExpressionMap aKeys)
	{
		// methodCall emits nothing, so this writes no code; the result is 0 for every input.
		methodCall(null, aKeys);
		return 0;
	}

	public void methodBody(int aCircumstanceCount) 
	{
		// The same unique ID serves as the Java variable name and as the clipboard page name, so
		// generated code can reach the page either way.
		String logTempPageVar = getUniqueID("logTempPage");
		addCode("\tfinal ClipboardPage ").append(logTempPageVar).append(" = tools.createPage(\"Log-BatchStatistics\", \"").append(logTempPageVar).append("\");\n");
		try
		{
			// The throw is only text added to the generated method and runs when that method
			// executes. The catch below wraps only an UnsupportedOperationException raised while
			// the text is being added.
			addCode("\tthrow new UnsupportedOperationException(\"Batch Unsupported Operation\");\n");
		}
		catch(UnsupportedOperationException e)
		{
			throw new PRRuntimeException(e);
		}
	}

	private List<SecondaryReportInformation> generateCodeToPerformSecondaryLists() throws DatabaseException 
	{
		// Each element of this list is a ClipboardProperty whose page value describes one
		// secondary report.
		Iterator secondarySourceIter = getDefinition().getProperty("pySecondaryReportInformation").iterator();
		List<SecondaryReportInformation> secondaryReports = new ArrayList<SecondaryReportInformation>();
		// The counter is 1-based and is incremented before any entry can be skipped, so it always
		// matches the entry's position. For example, the second entry produces
		// ".pySecondaryReportInformation(2).pyReportParams" even when the first entry was skipped.
		int reportIdx = 0;
		while (secondarySourceIter.hasNext()) 
		{
			reportIdx++;
			// Collects the association property, result list name, association page, report
			// definition and packager name found for one entry.
			SecondaryReportInformation secondaryInfo = new SecondaryReportInformation(this, null);
			secondaryInfo.mAssociationProperty = (ClipboardProperty) secondarySourceIter.next();
			ClipboardPage secondarySource = secondaryInfo.mAssociationProperty.getPageValue();
			
			String associationName = secondarySource.getString("pyAssociationName");
			//
			// Find the result list property.
			//
			SecondaryReportInformation.setResultListName(secondaryInfo, secondarySource.getString("pySecondaryResultList"));
			// An empty name falls back to the association label: the label "Orders" yields
			// ".pxSupplementalResults(Orders).pxResults".
			if (SecondaryReportInformation.getResultListName(secondaryInfo).length() == 0) 
			{
				oLog.info("pySecondaryResultList not set, using pyAssociationLabel");
				String pyAssociationLabel = secondarySource.getString("pyAssociationLabel");
				SecondaryReportInformation.setResultListName(secondaryInfo, ".pxSupplementalResults(" + pyAssociationLabel + ").pxResults");
			}
			//
			// Find the association object.
			//
			StringMap associationKeys = new HashStringMap();
			// The association rule is looked up by the step page's class and by the entry's
			// association name, used as the purpose key.
			associationKeys.putString("pxObjClass", "Rule-Obj-Association");
			associationKeys.putString("pyClassName", getStepPage().getClassName());
			associationKeys.putString("pyPurpose", associationName);
			SecondaryReportInformation.setAssociationPage(secondaryInfo, openRule(associationKeys, false));
			// A missing association adds a message and ends the loop. Only entries accepted before
			// this one are returned, and later entries are not examined.
			if (SecondaryReportInformation.getAssociationPage(secondaryInfo) == null)
			{
				secondarySource.getProperty("pyAssociationName").addMessage("pzBAAssociationNotExist");
				return secondaryReports;
			}
			//
			// And the report definition.
			//
			ClipboardProperty associationAccessToClassProperty = SecondaryReportInformation.getAssociationPage(secondaryInfo).getProperty("pyAccessToClass");
			String associationAccessToClass = associationAccessToClassProperty.getStringValue();
			ClipboardProperty reportNameProperty = secondarySource.getProperty("pyReportDefName");
			String reportDefinitionName = reportNameProperty.getStringValue();
			StringMap reportDefinitionKeys = new HashStringMap();
			reportDefinitionKeys.putString("pxObjClass", "Rule-Obj-Report-Definition");
			reportDefinitionKeys.putString("pyClassName", associationAccessToClass);
			reportDefinitionKeys.putString("pyStreamName", reportDefinitionName);
			// openRule is called with false here as in the other lookups. A null result is handled
			// just below.
			SecondaryReportInformation.setReportDefinition(secondaryInfo, openRule(reportDefinitionKeys, false));
			// A missing report definition only adds a message. The entry is skipped and no code
			// is generated for it.
			if (SecondaryReportInformation.getReportDefinition(secondaryInfo) == null)
			{
				reportNameProperty.addMessage("pzBAReportNotOnAccessToClass" + "\t" + reportDefinitionName + "\t" + associationAccessToClass + "\t" + associationName);
				continue;
			}
			//
			// Add the secondary report.
			//
			secondaryReports.add(secondaryInfo);
			//
			// Generate the first level - set up report data
			//
			String secondaryListMethod = getUniqueID("performSecondaryQuery");
			SecondaryReportInformation.setPackagerName(secondaryInfo, getUniqueID("packager"));
			// The call to the helper is emitted into the current method, while the helper's body
			// goes to the support section below.
			addCode("final RDBSoftPageResultPackager ").append(SecondaryReportInformation.getPackagerName(secondaryInfo)).append(" = ").append(secondaryListMethod).append("();\n");
			//
			// Generate the method
			//
			focusOnSupport();
			addCode("/**\n");
			addCode(" * Performs secondary list for association ").append(SecondaryReportInformation.getAssociationPage(secondaryInfo).getString("pyAccessToClass")).append(".").append(associationName).append(".\n");
			addCode(" * @return the result packager for the list\n");
			addCode(" * @throws DatabaseException if there is a database issue");
			addCode(" */\n");
			addCode("private RDBSoftPageResultPackager ").append(secondaryListMethod).append("() throws DatabaseException {\n");
			String listPageVar = getUniqueID("listPage");
			// The list page gets a unique name both as a variable and as a clipboard page. It is
			// then passed to the report setup and to the list specification.
			addCode("\tfinal ClipboardPage ").append(listPageVar).append(" = tools.createPage(\"Code-Pega-List\", \"").append(listPageVar).append("\");\n");
			addCode(listPageVar).append(".putString(\"pyMaxRecords\", \"0\");\n");
			String sqlPageName = getUniqueID("SQLPage");
			
			// The class name is wrapped in quotes here because addCodeToSetUpReport appends that
			// argument unquoted as a Java expression, while the report name is quoted by that
			// method itself.
			addCodeToSetUpReport(secondarySource.getString("pyReportDefName"),
							"\"" + SecondaryReportInformation.getAssociationPage(secondaryInfo).getString("pyAccessToClass") + "\"",
						SecondaryReportInformation.getReportDefinition(secondaryInfo), listPageVar, sqlPageName, 
						".pySecondaryReportInformation(" + reportIdx + ").pyReportParams",
						".pySecondaryReportInformation(" + reportIdx + ").pyReportUseExistingParams");

			// Emits the query, the return of the packager, and relies on the fixed local names
			// listSpec and packager, which are safe only because each helper method is a separate
			// scope.
			generateCodeToCreateListSpecAndSoftPackager(listPageVar, sqlPageName);
			addCode("}\n");
			restoreFocus();
		}
		return secondaryReports;
	}
	/**
	 * Generates code to create a RDB list specification and a result iterator packager.
	 * @param aBatchPageVar ClipboardPage identifier
	 * @param aListSpecVar the name of the list specification variable.
	 * @param aSQLPageName the name of the SQL page.
	 * @param aResultPackagerVar the name of the result packager variable.
	 */
	private void generateCodeToCreateListSpecAndResultIteratorPackager(String aBatchPageVar, String aListSpecVar, String aSQLPageName, String aResultPackagerVar) 
	{
		// Builds the list specification from the pxSQL string on the named SQL page, with the
		// batch page as the second argument.
		addCode("\tfinal RDBListSpecification ").append(aListSpecVar).append(" = ((PegaDatabase) tools.getDatabase()).createRDBListSpec(tools.findPage(\"").append(aSQLPageName).append("\").getString(\"pxSQL\"), ")
						.append(aBatchPageVar).append(");\n");
		// Unlike the soft-page variant, the variable names are supplied by the caller, so this
		// code can be emitted several times in one scope.
		addCode("\tfinal ResultIteratorResultPackager ").append(aResultPackagerVar).append(" = ").append(aListSpecVar).append(".getResultIteratorResultPackager();\n");
	}
	/**
	 * Generate code to create a RDB list specification, and a soft page result packager.
	 * @param aBatchPageVar the name of the paging object.
	 * @param aSQLPageName the name of the SQL page.
	 */
	private void generateCodeToCreateListSpecAndSoftPackager(String aBatchPageVar, String aSQLPageName) 
	{
		// The names listSpec and packager are fixed, so this must be emitted at most once per
		// generated method.
		addCode("final RDBListSpecification listSpec = ((PegaDatabase) tools.getDatabase()).createRDBListSpec(tools.findPage(\"").append(aSQLPageName).append("\").getString(\"pxSQL\"), ")
						.append(aBatchPageVar).append(");\n");
		// The SQL page's pyMapping property is passed to the packager along with the query.
		addCode("final RDBSoftPageResultPackager packager = listSpec.getRDBSoftPageResultPackager(tools.findPage(\"").append(aSQLPageName).append("\").getProperty(\"pyMapping\"));\n");
		// The list call runs the query and fills the packager before it is returned to the caller
		// of the generated helper.
		addCode("((PegaDatabase) tools.getDatabase()).list(listSpec, packager);\n");
		addCode("return packager;\n");
	}
	/**
	 * Set up report for running.
	 * @param aReportName
	 * @param aClassName 
	 * @param aReportDef the report defintion
	 * @param aListPageVar the list page.
	 * @param aSQLPageName
	 * @param aParameterProperty update fields for parameters
	 * @param aReuseParametersProperty
	 */
	private void addCodeToSetUpReport(String aReportName, String aClassName, ClipboardPage aReportDef,
										String aListPageVar, String aSQLPageName, String aParameterProperty,
										String aReuseParametersProperty) 
	{
		// A call to the generated setup method is emitted in place, and the method itself is
		// written to the support section.
		addCode("/* Get report SQL. */\n");
		String primaryReportMethod = getUniqueID("setUpReport");
		addCode(primaryReportMethod).append("(").append(aListPageVar).append(");\n");
		//
		// Generate the method
		//
		focusOnSupport();
		addCode("/**\n");
		addCode(" * Sets up report ").append(aReportName).append(".\n");
		addCode(" * @throws DatabaseException if there is a database issue\n");
		addCode(" */\n");
		// The generated method takes the list page as a parameter named aListPage.
		addCode("private void ").append(primaryReportMethod).append("(final ClipboardPage aListPage) throws DatabaseException {\n");
		String queryOnlyPageVar = getUniqueID("ReptParmPage");
		addCode("\tfinal ClipboardPage ").append(queryOnlyPageVar).append(" = tools.createPage(\"Embed-QueryInputs\",\"").append(queryOnlyPageVar).append("\");\n");
		// A separate query-input page is created and marked query-only. Its name is handed to the
		// retrieval activity through pyReportParamPageName.
		addCode(queryOnlyPageVar).append(".putString(\"pyQueryOnlyMode\", \"true\");\n");
		// Returns the name of the parameter-page variable, which is either the current parameter
		// page or the result of a newly generated setup method.
		String reportParamVar = addCodeToSetUpParamPage(aReportDef, aParameterProperty, aReuseParametersProperty);
		addCode("\t").append(reportParamVar).append(".putString(\"pyReportName\", \"").append(aReportName).append("\");\n");
		// aClassName is appended unquoted, so the caller must pass a complete Java expression such
		// as a quoted string literal.
		addCode("\t").append(reportParamVar).append(".putString(\"pyReportClass\", ").append(aClassName).append(");\n");
		// Code emitted after this method reads pxSQL and pyMapping from the page named
		// aSQLPageName, so it depends on this activity run leaving that page on the clipboard.
		addCode("\t").append(reportParamVar).append(".putString(\"pyPageName\", \"").append(aSQLPageName).append("\");\n");
		addCode("\t").append(reportParamVar).append(".putString(\"pyReportParamPageName\", \"").append(queryOnlyPageVar).append("\");\n");
		String activityKeyVar = getUniqueID("reportActivityKeys");
		addCode("\tfinal StringMap ").append(activityKeyVar).append(" = new HashStringMap();\n");
		addCode("\t").append(activityKeyVar).append(".put(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
		addCode("\t").append(activityKeyVar).append(".put(\"pyActivityName\", \"pxRetrieveReportData\");\n");
		addCode("\t").append(activityKeyVar).append(".put(\"pyClassName\", \"Rule-Obj-Report-Definition\");\n");
		// Runs pxRetrieveReportData on the report-definition class, passing null as the second
		// argument and the prepared parameter page as the third.
		addCode("\ttools.doActivity(").append(activityKeyVar).append(", null, ").append(reportParamVar).append(");\n");
		addCode("}\n");
		restoreFocus();
	}

	/**
	 * Generate the result handler code, calls the activity (.pyActivity),
	 * checks stop condition, and commits data. Code also lists any secondaries.
	 * @param aLogTempPageVar The page to use for log
	 * @param aPrimaryPackagerName the name of the packager.
	 * @param aSecondaryReports list of secondary reports.
	 * @throws DatabaseException
	 */
	private void generateResultHandler(String aLogTempPageVar, String aPrimaryPackagerName, List<SecondaryReportInformation> aSecondaryReports) 
						throws DatabaseException 
	{
		String activityKeyVar = getUniqueID("activityKeys");
		// Returns the activity rule page, or null when the activity named in pyActivity is
		// missing; in that case a message is added. This step also emits the db variable used by
		// the loop below.
		ClipboardPage activity = addCodeToSetUpActivityKeys(activityKeyVar);
		
		/* Iterate over results */
		addCode("final ResultPageIterator resultIter = ").append(aPrimaryPackagerName).append(".getResultIter();\n");
		String generatedActivityVar = getUniqueID("batchActivity");
		// The activity implementation is resolved once, before the loop, and reused for every
		// result row.
		addCode("\tfinal Activity ").append(generatedActivityVar).append(" = (Activity) tools.getImplementation(").append(activityKeyVar).append(");\n");
		addImport("com.lanritec.belvarex.pub.generator.FirstUseAssemblerException");
		// The previous batch-mode flag is kept so the finally block can restore it even when the
		// loop throws.
		addCode("final boolean wasBatchMode = db.setIsBatchMode(true);\n");
		addCode("try {\n");
		addCode("\twhile (resultIter.hasNext()) {\n");
		addCode("\t\t/* Grab next result. */\n");
		addCode("\t\tfinal ClipboardPage result = (ClipboardPage) resultIter.next();\n");
		// The generated code marks the run as in progress on every row, so the status copied by
		// addBatchStats reflects a running batch.
		addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxStatus\", \"InProgress\")").append(";\n");
		// Read-increment-write on the temp log page: a stored count of 41 becomes the string "42".
		addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxResultCount\", String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxResultCount\")+1));\n");
		addCode("\n");
		addCode("\t\t/* Get secondary data. */\n");
		// Emitted inside the loop, so every primary row fetches its own secondary rows before the
		// activity runs.
		addCodeToSetUpSecondaryData(aSecondaryReports, aLogTempPageVar);
		addCodeToCallActivity(generatedActivityVar, activity);
		/* Commit data into the database. */
		addCode("\t\tif (db.getCurrentBatchCount() >= ").append(getDefinition().getString("pyBatchSizeHint")).append(") {\n");
		addCode("\t\t\tdb.commitBatch();\n");
		addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxCommitCount\", String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxCommitCount\")+1));\n");
		addCode("\n");
		addCode("\t\tlong ").append(aLogTempPageVar).append("_startTime = Long.valueOf(").append("tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"startTime\")).longValue();\n");
		addCode("\t\tlong ").append(aLogTempPageVar).append("_currTime = System.currentTimeMillis();\n");
		addCode("\t\tint ").append(aLogTempPageVar).append("_pxLogID = tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxLogID\");\n");
		// Statistics are written when elapsed milliseconds exceed pxLogID times 30000. With
		// pxLogID 1 the first write happens after 30 seconds; the ID then becomes 2, so the next
		// write waits until 60 seconds.
		addCode("\t\tif (").append(aLogTempPageVar).append("_currTime").append("-").append(aLogTempPageVar).append("_startTime > ").append(aLogTempPageVar).append("_pxLogID  * 30000){\n");
		addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxLogID\",\tString.valueOf(").append(aLogTempPageVar).append("_pxLogID+1));\n");
		addBatchStats(aLogTempPageVar);
		// This brace closes the logging check. The stop-condition test that follows is still
		// inside the commit block, so it runs only on iterations that have just committed.
		addCode("}\n");
		/* Test stop condition. */
		addCode("\t\t/* Test stop condition. */\n");
		// The called method emits a separate boolean method in the support section and returns its
		// name; appending "()" produces the call.
		addCode("\t\tif (" + generateJavaForStopConditionCheck(null) + "() ) {\n");
		addCode("\t\t\tbreak;\n");
		addCode("\t\t}\n");
		//commit condition
		addCode("\t\t}\n");
		//while
		addCode("\t}\n");
		// After the loop, rows left in an incomplete batch are committed, and the commit count
		// goes up once more.
		addCode("\tdb.commitBatch();\n");
		addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxCommitCount\", String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxCommitCount\")+1));\n");
		addCode("\t\tlong ").append(aLogTempPageVar).append("_startTime = Long.valueOf(").append("tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"startTime\")).longValue();\n");
		addCode("\t\tlong ").append(aLogTempPageVar).append("_currTime = System.currentTimeMillis();\n");
		addCode("\t\tint ").append(aLogTempPageVar).append("_pxLogID = tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxLogID\");\n");
		addCode("\t\tif (").append(aLogTempPageVar).append("_currTime").append("-").append(aLogTempPageVar).append("_startTime * ").append(aLogTempPageVar).append("_pxLogID >30000){\n");
		addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxLogID\",\tString.valueOf(").append(aLogTempPageVar).append("_pxLogID+1));\n");
		addBatchStats(aLogTempPageVar);
		addCode("}\n");
		// The finally block restores batch mode and closes every secondary packager, whether the
		// loop finished, broke on the stop condition or threw.
		addCode("} finally {\n");
		addCode("\tdb.setIsBatchMode(wasBatchMode);\n");
		/* Close secondary packager(s). */
		for (SecondaryReportInformation secondaryReportInfo : aSecondaryReports) 
		{
			// Each secondary packager variable was declared by the secondary-list code emitted
			// earlier, under the name stored in its entry.
			addCode("\t\t").append(SecondaryReportInformation.getPackagerName(secondaryReportInfo)).append(".close();\n");
		}
		addCode("}\n");
}
	/**
	 * Add any code required to set up the secondary data.
	 * @param aSecondaryReports the list of secondary reports.
	 * @param aLogTempPageVar the page to use for log.
	 */
	private void addCodeToSetUpSecondaryData(List<SecondaryReportInformation> aSecondaryReports, String aLogTempPageVar) 
	{
		for (SecondaryReportInformation secondaryReport : aSecondaryReports) 
		{
			// Deriving the name from the packager name keeps one property variable per secondary
			// report, with no clashes.
			String secondaryResultPropertyVariable = SecondaryReportInformation.getPackagerName(secondaryReport) + "_resultProperty";
			addCode("\t\tClipboardProperty ").append(secondaryResultPropertyVariable);
			addCode(" = result.getProperty(\"").append(SecondaryReportInformation.getResultListName(secondaryReport)).append("\");\n");
			//
			// Validate the result list property; if it is a page list, tag its parent page
			// with the class of the association's access-to class.
			//
			ClassInfo primaryReportClassInfo = getDictionary().getClassInfo(getStepPage().getClassName());
			ImmutablePropertyInfo secondaryResultListPropertyInfo = primaryReportClassInfo.getImmutableTerminalPropertyInfo(SecondaryReportInformation.getResultListName(secondaryReport)); 
			// An unknown property and a property whose mode is not 'L' each add a message only.
			// Code generation for the entry continues either way.
			if (secondaryResultListPropertyInfo == null)
			{
				secondaryReport.mAssociationProperty.addMessage("pzBANotValidPropertyRef" + "\t" + SecondaryReportInformation.getResultListName(secondaryReport) + "\t" + getStepPage().getClassName());
			}
			else if (secondaryResultListPropertyInfo.getMode() != 'L')
			{
				secondaryReport.mAssociationProperty.addMessage("pzBANotPropertyList" + "\t" + SecondaryReportInformation.getResultListName(secondaryReport) + "\t" + getStepPage().getClassName());
			}
			
			String dotPXResultsSuffix = ".pxResults";
			// For ".pxSupplementalResults(Orders).pxResults", the parent reference is
			// ".pxSupplementalResults(Orders)". That parent must be a single page ('S') of the
			// list class tested below before the emitted code sets its pyObjClass.
			if (SecondaryReportInformation.getResultListName(secondaryReport).endsWith(dotPXResultsSuffix))
			{
				//
				// Strip off the .pxResults suffix and tag the parent page.
				//
				String parentPropertyReference = SecondaryReportInformation.getResultListName(secondaryReport).substring(0, SecondaryReportInformation.getResultListName(secondaryReport).length() - dotPXResultsSuffix.length());
				ImmutablePropertyInfo parentPropertyInfo = primaryReportClassInfo.getImmutableTerminalPropertyInfo(parentPropertyReference);

				if (parentPropertyInfo != null && (parentPropertyInfo.getMode() == 'S') && parentPropertyInfo.getEmbeddedPageClass().equals("Code-Pega-List"))
				{
					// The emitted code tags the parent page with the association's access-to
					// class, so the rows added under it take that class.
					addCode("\t\t").append(secondaryResultPropertyVariable).append(".getParentPage().putString(\"pyObjClass\", \"").append(SecondaryReportInformation.getAssociationPage(secondaryReport).getString("pyAccessToClass")).append("\");\n");
				}
				else
				{
					secondaryReport.mAssociationProperty.addMessage("pzBANotPageListProperty" + "\t" + SecondaryReportInformation.getResultListName(secondaryReport) + "\t" + getStepPage().getClassName());
				}
			}
			else
			{
				// A result list name without the .pxResults suffix cannot be tagged, so it only
				// gets a message.
				secondaryReport.mAssociationProperty.addMessage("pzBANotPageListProperty" + "\t" + SecondaryReportInformation.getResultListName(secondaryReport) + "\t" + getStepPage().getClassName());
			}
			//
			// List Secondary Results
			//
			ClipboardPage associationPage = SecondaryReportInformation.getAssociationPage(secondaryReport);
			ClipboardPage pyJoinInfo = associationPage.getPage("pyJoinInfo");
			String pyJoinType = pyJoinInfo.getString("pyJoinType");
			// Any join type other than INNER, including a missing value, adds a message; the
			// listing code is still emitted.
			if (!"INNER".equals(pyJoinType))
			{
				secondaryReport.mAssociationProperty.addMessage("pzBAMustUseInnerJoin");
			}
			ClipboardPage filtersPage = pyJoinInfo.getPage("pyFilters");
			Iterator filterIter = filtersPage.getProperty("pyFilter").iterator();
			List<String> primaryColumns = new ArrayList<String>();
			List<String> secondaryColumns = new ArrayList<String>();
			while (filterIter.hasNext())
			{
				ClipboardProperty filterProperty = (ClipboardProperty) filterIter.next();
				ClipboardPage filterPage = filterProperty.getPageValue();
				String filterName = filterPage.getString("pyFilterName");
				String filterValue = filterPage.getString("pyFilterValue");
				// The argument is a regular expression, so the dot is escaped to split on a
				// literal period. ".CustomerID" gives an empty first part and "CustomerID";
				// "Primary.ID" gives "Primary" and "ID".
				String[] filterNameParts = filterName.split("\\.");
				String[] filterValueParts = filterValue.split("\\.");
				//
				// Sort each join filter's columns into primary and secondary; the side whose
				// reference has an empty prefix is the secondary one.
				//
				if ((filterNameParts[0].length() > 0) && (filterValueParts[0].length() == 0))
				{
					primaryColumns.add(filterNameParts[1]);
					secondaryColumns.add(filterValueParts[1]);
				}
				else if ((filterValueParts[0].length() > 0) && (filterNameParts[0].length() == 0)) 
				{
					primaryColumns.add(filterValueParts[1]);
					secondaryColumns.add(filterNameParts[1]);
				}
				else
				{
					// When both prefixes are empty or both are set, a message goes on the
					// definition and the filter is added to neither list, so the two lists stay
					// the same length and stay paired by position.
					getDefinition().addMessage("pzBAInvalidAssociation");
				}
				
			} // while
			// The emitted call passes the primary column names, the matching values read from the
			// current row, and the property to fill.
			addCode("\t\t").append(SecondaryReportInformation.getPackagerName(secondaryReport)).append(".getNextSoftResults(\n");
			addCode("\t\t\tnew String[] {");
			//
			// Add primary columns array initializers.  
			//
			Iterator<String> primaryColumnsIterator = primaryColumns.iterator();
			// Items are separated by commas with none after the last: ["A", "B"] becomes "A", "B".
			while (primaryColumnsIterator.hasNext())
			{
				addCode("\"" + primaryColumnsIterator.next() + "\"");
				if (primaryColumnsIterator.hasNext())
				{
					addCode(", ");
				}
			}				
			addCode("},\n");  // primaryColumns
			addCode("\t\t\tnew String[] {");
			//
			// Add secondary columns array initializers.  
			//
			Iterator<String> secondaryColumnsIterator = secondaryColumns.iterator();
			while (secondaryColumnsIterator.hasNext())
			{
				// Each secondary column becomes a read of that column from the current primary
				// result row.
				addCode("result.getString(\"" + secondaryColumnsIterator.next() + "\")");
				if (secondaryColumnsIterator.hasNext())
				{
					addCode(", ");
				}
			}				
			addCode("},\n");  // secondaryColumns
			addCode("\t\t\t" + secondaryResultPropertyVariable + ");\n\n");  // result property
			// The running count grows by the number of entries in the secondary result property
			// after it has been filled.
			addCode("\t\t").append(aLogTempPageVar).append(".putString(\"pxSecondaryResultCount\", ").append("String.valueOf(tools.findPage(\"").append(aLogTempPageVar).append("\").getInteger(\"pxSecondaryResultCount\") + ")
				.append(secondaryResultPropertyVariable).append(".size()));\n");
		} // for
	}

	private String generateJavaForStopConditionCheck(ClipboardProperty aStopConditionProp) 
	{
		// Only the definition's pyStopCondition is read; the value passed in has no effect on the
		// output.
		ClipboardProperty stopCondition = getDefinition().getProperty("pyStopCondition");

		// The check method and any code its condition emits go to the support section. The caller
		// gets back just the method name.
		focusOnSupport();
		String method = getUniqueID("checkStopCondition");
		addCode("public boolean ").append(method).append("() {\n");
		addCode("boolean rv = false;\n");
		addCode("\tClipboardPage myStepPage = tools.getStepPage();");
		/* Test stop condition. */
		if (stopCondition.getStringValue().length() > 0) 
		{
			String resultVar = generateCondition(stopCondition);
			addCode("\tif (").append(resultVar).append(") {\n");
			addCode("\t\trv = true;\n");
			addCode("\t}\n");
		}
		addCode("\treturn rv;\n");
		addCode("}\n");
		restoreFocus();
		return method;
	}
	private String generateCondition(ClipboardProperty aConditionProperty) 
	{
		// The text is normalised: empty or "()" becomes "true", and "(true)" or "(false)" loses
		// its parentheses.
		String exprCondition = aConditionProperty.toString().trim();
		if (exprCondition.length() == 0 || exprCondition.equals("()")) 
		{
			exprCondition = "true";
		} 
		else 
		{
			if (exprCondition.equals("(true)") || exprCondition.equals("(false)")) 
			{
				exprCondition = exprCondition.substring(1, exprCondition.length() -1);
			} 
			else 
			{
				String quotedCondition = StringUtils.quote(exprCondition);
				// When preprocessing leaves the same text as simple quoting, the condition is
				// treated as the name of a when rule and wrapped in an evaluateWhen call.
				if (quotedCondition.equals(preprocessExpression(exprCondition))) 
				{
					if (isEditing()) 
					{
						// Checked only while the rule is being edited, so a missing when rule is
						// reported at edit time.
						verifyRuleExists("Rule-Obj-When", "pyBlockName", aConditionProperty, quotedCondition, getDefinedPrimaryPageClass());
					}
					exprCondition = StringUtils.concat(0, "=Lib(Pega-RULES:ExpressionEvaluators).evaluateWhen(", quotedCondition, ")");
				}
			}
		}
		String varName = "";
		// Literal true and false are assigned to the fixed variables varTrue and varFalse, and the
		// variable name is returned for use in the emitted if.
		if (exprCondition.equalsIgnoreCase("true") || exprCondition.equalsIgnoreCase("(true)")) 
		{
			varName = "varTrue";
			addCode(varName).append(" = true;\n");
		} 
		else if (exprCondition.equalsIgnoreCase("false") || exprCondition.equalsIgnoreCase("(false)")) 
		{
			varName = "varFalse";
			addCode(varName).append("= false;\n");
		} 
		else 
		{
			// Any other expression is compiled to a boolean, and its tertiary text is returned as
			// the expression for the emitted if.
			CodeGenerator code = getBooleanForExpression(exprCondition, aConditionProperty, false);
			String exprString = code.getTertiary();
			varName = exprString;
			exprCondition = exprString;
		}
		return varName;
	}
	private ClipboardPage verifyRuleExists(String aRuleClass, String aClassNameProperty, ClipboardProperty aNameProperty, String aNameTertiaryText, String aDefinedOnClass) 
	{
		if (isEditing()) 
		{
			// Only a quoted literal name can be looked up, and only when the class is known and
			// does not start with "$".
			if (aNameTertiaryText.startsWith("\"") && (aDefinedOnClass != null) && !aDefinedOnClass.startsWith("$")) 
			{
				StringMap keys = new HashStringMap();
				keys.putString("pxObjClass",  aRuleClass);
				keys.putString("pyClassName", aDefinedOnClass);
				// The surrounding quotes are removed: "\"IsDone\"" gives the key IsDone.
				String key = aNameTertiaryText.substring(1, aNameTertiaryText.length() - 1);
				keys.putString(aClassNameProperty, key);
				try 
				{
					ClipboardPage targetRule = openRule(keys, false);
					if (targetRule == null) 
					{
						// A missing rule adds a message that names the rule class, the defining
						// class and the key, and null is returned.
						aNameProperty.addMessage(StringUtils.concat(0, "FUAInstance-RuleNotFound\t", aRuleClass, "\t", aDefinedOnClass, ".", key));
					}
					return targetRule;
				} 
				catch (DatabaseException ex) 
				{
					// Database failures during the lookup are rethrown unchecked as
					// PRRuntimeException.
					throw new PRRuntimeException(ex);
				}
			}
		}
		return null;
	}
	 
	private ClipboardPage addCodeToSetUpActivityKeys(String aActivityKeyVar) throws DatabaseException 
	{
		ClipboardPage batchRuleDefinition = getDefinition();
		ClipboardProperty activityProperty = batchRuleDefinition.getProperty("pyActivity");
		String activityName = activityProperty.getStringValue(); 
		StringMap activityKeys =  new HashStringMap(); 
		activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
		activityKeys.putString("pyClassName", getStepPage().getClassName());
		activityKeys.putString("pyActivityName", activityName);
		// The activity is looked up on the step page's class; a missing activity is reported but
		// the key code below is still emitted.
		ClipboardPage activityRule = openRule(activityKeys, false);
		if (activityRule == null)
		{
			activityProperty.addMessage("pzBAActivityNotDefined" + "\t" + activityName + "\t" + getStepPage().getClassName());
		}
		// Declares db, which the generated batch-mode, commit and counting code in
		// generateResultHandler relies on.
		addCode("final PegaDatabase db = (PegaDatabase) tools.getDatabase();\n");
		addCode("final StringMap ").append(aActivityKeyVar).append(" = new HashStringMap();\n");
		addCode(aActivityKeyVar).append(".putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
		// The emitted key map holds only the object class and activity name, with no class name
		// key.
		addCode(aActivityKeyVar).append(".putString(\"pyActivityName\", \"").append(activityName).append("\");\n");
		return activityRule;
	}

	/**
	 * Add code to call the activity that processes result.
	 * @param aGeneratedActivityClassVar
	 * @param aActivity the activity rule.
	 */
	private void addCodeToCallActivity(String aGeneratedActivityClassVar, ClipboardPage aActivity) 
	{
		// The parameter page comes from the definition's pyBatchActivityParams unless
		// pyActivityUseExistingParams is set.
		String paramPageVar = addCodeToSetUpParamPage(aActivity, "pyBatchActivityParams", "pyActivityUseExistingParams");
		// The pushed frame carries the parameter page and the current result row, and is marked as
		// an activity start for the named activity.
		addCode("final PRStackFrame stackFrame = pega.pushStackFrame( ").append(paramPageVar).append(", result, true, true, PRStackFrame.Type.ACTIVITY_START, \"Rule-Obj-Activity\", \"")
						.append(aActivity.getString("pyActivityName")).append("\" );\n");
		addCode("try {\n");
		addCode("\t").append(aGeneratedActivityClassVar).append(".perform();\n");
		addCode("} finally {\n");
		// The pop is in a finally block, so the frame is removed even when perform throws.
		addCode("\tpega.popStackFrame(stackFrame, false);\n");
		addCode("}\n");
	}
	
	/**
	 * Adds code to set up parameter page for a rule.
	 * @param aRule the rule with the parameters (with ".pyParameters").
	 * @param aParameterProperty The name of the parameter property.
	 * @param aUseExistingParamProperty 
	 * @return the name of the parameters this can be used in the code.
	 */
	private String addCodeToSetUpParamPage(ClipboardPage aRule, String aParameterProperty, String aUseExistingParamProperty) 
	{
		String paramPageVar = getUniqueID("params");
		// When the flag is set, the current parameter page is reused and no helper method is
		// generated.
		if (getDefinition().getBoolean(aUseExistingParamProperty)) 
		{
			addCode("final ParameterPage ").append(paramPageVar).append(" = tools.getParameterPage();\n");
		} 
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
			/* Get the step page */
			addCode("\tfinal ClipboardPage myStepPage = tools.getStepPage();\n");
			
			// Parameter-assignment code is written into the builder returned by addCode(""), using
			// "params" as the variable name. The helper returns that same local.
			PREngineProvider.getGen().getFUAHelper().processScalarParameters("params", aRule, true, addCode(""), 
					getDefinition().getProperty(aParameterProperty), FUAHelper.ParameterPropertyType.PAGE_PY_STEPS_CALL_PARAMS, null, 
					this); 
			addCode("\treturn params;\n");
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
		// Closes the perform() method opened by methodHeader, then adds the init and destroy stubs
		// at class level after it.
		addCode("}\n");
		generateInit();
		generateDestroy();
	}
	
	public void methodHeader()
	{
		addCode("public void perform() {\n");
	}
	
	public void methodCallVersion(String aVersion) 
	{
		// Emits a call to a version method by the name methodVersionHeader returned, for example
		// "version3();".
		addCode(aVersion).append("();\n");
	}
	
	public String methodVersionHeader(int aVersion) 
	{
		// With aVersion 3 the generated method is "private void version3()"; methodVersionFinish
		// must close it.
		String methodName = "version" + aVersion;
		addCode("private void ").append(methodName).append("() {\n");
		return methodName;
	}

	public void methodVersionFinish(int aVersion) 
	{
		addCode("}\n");
	}
	
	public void generateInit()
	{
		addCode("\tpublic void fuaInit() {\n\t}\n\n");
	}

	public void generateDestroy()
	{
		addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
	}

	public void methodInit()
	{
	}
	
	public void methodClose()
	{
	}
	
	public String getDefinedPrimaryPageClass() 
	{
		 // Class whose rules the condition code may reference; a name starting with "$" turns off
		 // the existence check in verifyRuleExists.
		 return getDefinition().getString(".pyClassName");
	}
	
	public void addBatchStats(String aLogTempPageVar)
	{
	
		// A fresh unique name per call keeps the statistics page and its timing variables separate
		// from those of other calls in the same generated method.
		String logPageVar = getUniqueID("logBatchPage");
		addCode("\tfinal ClipboardPage ").append(logPageVar).append(" = tools.createPage(\"Log-BatchStatistics\", \"").append(logPageVar).append("\");\n");	
		addCode("\t\t").append(logPageVar).append(".putString(\"pyPurpose\",\"").append(getDefinition().getString("pyPurpose")).append("\");\n");	
		// Counters and run identifiers are copied as strings from the temp log page that the batch
		// loop keeps up to date.
		addCode("\t\t").append(logPageVar).append(".putString(\"pxBatchRun\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxBatchRun\"));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxCreateSystemID\", tools.findPage(\"pxProcess\").getString(\"pxSystemNodeID\"));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxCreateDateTime\",com.belvarex.generated.pega_rules_datetime.getCurrentTimeStamp());\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxObjClass\", \"Log-BatchStatistics\");\n");		
		addCode("\t\t").append(logPageVar).append(".putString(\"pxReportName\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxReportName\"));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxResultCount\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxResultCount\"));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxSecondaryResultCount\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxSecondaryResultCount\"));\n");		
		addCode("\t\t").append(logPageVar).append(".putString(\"pxCommitCount\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxCommitCount\"));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pyClassName\",\"").append(getDefinition().getString(".pyClassName")).append("\");\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxBatchInsKey\", \"").append(getDefinition().getString(".pzInsKey")).append("\");\n");
		addCode("\t\tlong ").append(logPageVar).append("_startTime = Long.valueOf(").append("tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"startTime\")).longValue();\n");
		addCode("\t\tlong ").append(logPageVar).append("_currTime = System.currentTimeMillis();\n");
		// Elapsed time is current minus start in milliseconds: a start of 1000 and a current time
		// of 4500 give "3500".
		addCode("\t\t").append(logPageVar).append(".putString(\"pxElapsedTime\", String.valueOf(").append(logPageVar).append("_currTime").append("-").append(logPageVar).append("_startTime").append("));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxStatus\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxStatus\"));\n");
		addCode("\t\t").append(logPageVar).append(".putString(\"pxError\", tools.findPage(\"").append(aLogTempPageVar).append("\").getString(\"pxError\"));\n");
		addCode("\t\ttry {\n");
		// The page is removed from the clipboard only after a successful save. A DatabaseException
		// is logged with the page contents and rethrown as PRRuntimeException, which ends the
		// batch.
		addCode("\t\t").append("((PegaDatabase) tools.getDatabase()).saveBatchStats(").append(logPageVar).append(");\n");
		addCode("\t\t").append(logPageVar).append(".removeFromClipboard();\n");
		addCode("\t\tif(oLog.isDebugEnabled())\n");
		addCode("\t\toLog.debug(\"Record Saved in DB :\" + ").append(logPageVar).append(".toString());\n");
		addCode("\t\t}\n");
		addCode("\t\tcatch (DatabaseException e) {\n");
		addCode("\t\t").append("\n");
		addCode("\t\toLog.error(\"Failed to insert batch statistics data:\"  +").append(logPageVar).append(".toString(), e);\n");
		addCode("\t\tthrow new PRRuntimeException(e);\n");
		addCode("\t\t}\n");
	}
}
