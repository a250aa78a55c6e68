/*
 * Exposes the rule assembly cache held by FUACache and FUAManager as management operations that
 * return element-and-attribute markup, or that write CSV reports under the diagnostic
 * SystemManagement/RuleAssemblyCache location. Every public method acquires a StringBuffer from
 * StringBufferFactory, fills it through the inherited initialize, append and finish helpers, and
 * turns it into the result with exchangeForString. GenerateReport selects between a report of all
 * entries and a global-only or personal-only report. The two parse helpers pull TAG=value fields
 * out of rule key strings, which are separated by '|', so the CSV can show readable rule names and
 * applies-to classes.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.KeyParser;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.generator.FUAEntry;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleAssemblyCacheManagementAPI extends ManagementAPIHelper {

	public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: RuleAssemblyCacheManagementAPI.java,v 1.18 2007/03/06 12:48:26 asmith Exp $");

	private static final LogHelper oLog = new LogHelper(RuleAssemblyCacheManagementAPI.class);

	private static final String REPORT_FOLDER = "RuleAssemblyCache/";

	private static final String RULEASSEMBLYCACHESUMMARY = "RuleAssemblyCacheSummary";

	private static final String RULEASSEMBLYCACHEDETAIL = "RuleAssemblyCacheDetail";

	private static final String RULEASSEMBLYCACHEREMOVE = "RuleAssemblyCacheRemove";

	private static final String RULEASSEMBLYCACHEREPORT = "RuleAssemblyCacheReport";

	private static final String RULEASSEMBLYCLASSES = "RuleAssemblyClasses";

	private static final String CLASS = "Class";

	private static final String NUMBEROFENTRIES = "NumberOfEntries";

	private static final String NUMBEROFPERSONALENTRIES = "NumberOfPersonalEntries";

	private static final String NUMBEROFGLOBALENTRIES = "NumberOfGlobalEntries";

	private static final String NUMBEROFJAVAGENERATED = "NumberOfJavaGenerated";

	private static final String JAVAGENERATORIMPLEMENTATION = "JavaGeneratorImplementation";

	private static final String RULE = "Rule";

	private static final String IDENTIFIER = "Identifier";

	private static final String RULECOUNT = "RuleCount";

	private static final String USECOUNT = "UseCount";

	private static final String LASTUSE = "LastUse";

	private static final String ALL = "All";

	private static final String GLOBAL = "Global";

	private static final String PERSONAL = "Personal";

	/**
	 * Read once when the class loads; RemoveFromCache uses its class loader to invalidate
	 * generated classes.
	 */
	private static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

	public static String Summary() {
		PRThreadImpl theThread = (PRThreadImpl) ThreadContainer.get();

		// Each entry maps a class name to a map from aspect, which may be null, to either a String
		// or a Constructor.
		Object[] ctorMap = FUAManager.dumpCtorMap().entrySet().toArray();

		// Orders the entries by their class-name key so the summary lists classes alphabetically.
		class SortCtorMap implements Comparator {
			public int compare(Object aOne, Object aTwo) {
				String one = (String) ((Map.Entry) aOne).getKey();
				String two = (String) ((Map.Entry) aTwo).getKey();
				return one.compareTo(two);
			}
		}

		Arrays.sort(ctorMap, new SortCtorMap());

		// 3000 is only the initial capacity; exchangeForString turns this same buffer into the
		// returned string at the end.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, RULEASSEMBLYCACHESUMMARY);
		appendSimpleElement(sb, NUMBEROFENTRIES, String.valueOf(FUACache.entryCount()));
		appendSimpleElement(sb, NUMBEROFPERSONALENTRIES, String.valueOf(FUACache.getPersonalEntryCount()));
		appendSimpleElement(sb, NUMBEROFGLOBALENTRIES, String.valueOf(FUACache.getGlobalEntryCount()));
		appendSimpleElement(sb, NUMBEROFJAVAGENERATED, String.valueOf(FUACache.classCount()));
		appendElementStart(sb, RULEASSEMBLYCLASSES);
		for (int idx = 0; idx < ctorMap.length; idx++) {
			Map.Entry mapForClassEntry = (Map.Entry) ctorMap[idx];
			String className = (String) mapForClassEntry.getKey();
			Map mapForClass = (Map) mapForClassEntry.getValue();
			Object[] aspects = mapForClass.entrySet().toArray();
			for (int aspectIdx = 0; aspectIdx < aspects.length; aspectIdx++) {
				Map.Entry item = (Map.Entry) aspects[aspectIdx];
				String aspect = (String) item.getKey();
				String value;
				// A String value is treated as a rule message key and resolved against the current
				// thread's database. Any other value is cast to Constructor, and the name of its
				// declaring class is reported.
				if (item.getValue() instanceof String) {
					Database db = theThread.getDatabase();
					value = ProcessingStatusImpl.getRuleMessage(((String) item.getValue()), db);
				} else {
					value = ((Constructor) item.getValue()).getDeclaringClass().getName();
				}
				appendElementWithAtts(sb, CLASS);
				// A null aspect is shown as Default, so class X with no aspect is reported as
				// X/Default.
				appendAttribute(sb, "Name", StringUtils.concat(0, className, "/", aspect == null ? "Default" : aspect));
				appendAttribute(sb, JAVAGENERATORIMPLEMENTATION, value);
				appendElementWithAttsEnd(sb);
			}
		}

		appendElementEnd(sb, RULEASSEMBLYCLASSES);
		finish(sb, RULEASSEMBLYCACHESUMMARY);
		return StringBufferFactory.exchangeForString(sb);
	}

	public static String Detail(String aRule) {
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, RULEASSEMBLYCACHEDETAIL);
		boolean foundOne = false;
		// A null or empty aRule skips the search, so foundOne stays false and the error block
		// below is appended.
		if (aRule != null && aRule.length() > 0) {
			Object[] fuaCacheEntrys = FUACache.getEntryList();
			for (int i = 0; i < fuaCacheEntrys.length; i++) {
				Object[] entryArray = (Object[]) fuaCacheEntrys[i];
				for (int j = 0; j < entryArray.length; j++) {
					FUAEntry fuaEntry = (FUAEntry) entryArray[j];
					String identifier = fuaEntry.getIdentifier();
					if (identifier != null) {
						// Matching is a case-insensitive substring test, so aRule "abc" matches
						// the identifier "XABCY".
						if (aRule.equals("") || identifier.toUpperCase().indexOf(aRule.toUpperCase()) != -1) {
							appendElementWithAtts(sb, RULE);
							appendAttribute(sb, IDENTIFIER, identifier);
							appendAttribute(sb, RULECOUNT, String.valueOf(fuaEntry.getRuleCount()));
							appendAttribute(sb, USECOUNT, String.valueOf(fuaEntry.getUseCount()));
							// getLastUse is a millisecond timestamp; the inherited formatDate
							// renders it.
							appendAttribute(sb, LASTUSE, formatDate(new Date(fuaEntry.getLastUse())));
							appendElementWithAttsEnd(sb);
							foundOne = true;
						}
					}
				}
			}
		}

		finish(sb, RULEASSEMBLYCACHEDETAIL);
		// The error block is appended after the already finished detail block, so a failed lookup
		// returns an empty detail element followed by a FatalError element.
		if (!foundOne) {
			initialize(sb, "FatalError");
			appendSimpleElement(sb, "PRMBeanError", "No entries for : " + aRule);
			finish(sb, "FatalError");

		}
		return StringBufferFactory.exchangeForString(sb);
	}

	public static String GenerateReport(String aReportType) {
		StringBuffer sb = StringBufferFactory.acquire(3000);
		// Only this branch falls through to the final return; the other branches return the result
		// of the report generator directly.
		if (aReportType == null || aReportType.length() == 0) {
			String msg = "Report type not specified. Valid types are All, Global and Personal";
			processException(sb, msg, RULEASSEMBLYCACHEREPORT);
		}
		else if (aReportType.equalsIgnoreCase(ALL)) {
			// ALL is compared ignoring case; every other value goes to generateRACacheByRS, which
			// rejects anything other than Global or Personal.
			return generateRACache(sb);
		}
		else {
			return generateRACacheByRS(sb, aReportType);
		}
		return StringBufferFactory.exchangeForString(sb);
	}

	public static String RemoveFromCache(String aRule) {
		boolean status = false;
		PRClassLoader cl = (PRClassLoader) oNode.getClassLoader();
		if (aRule != null && aRule.length() > 0) {
			// Because || short-circuits, the class loader is asked to invalidate aRule only when
			// disabling it in FUACache returned false.
			status = FUACache.disableByName(aRule);
			status = status || cl.invalidate(aRule);
		}
		// An empty or null aRule skips both removal steps and reports Status false.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, RULEASSEMBLYCACHEREMOVE);
		appendSimpleElement(sb, "Status", String.valueOf(status));
		finish(sb, RULEASSEMBLYCACHEREMOVE);
		return StringBufferFactory.exchangeForString(sb);
	}

	private static String generateRACacheByRS(StringBuffer sb, String aReportType) {
		String filename = null;
		Set cacheEntries = null;

		if (aReportType.equalsIgnoreCase(GLOBAL)) {
			// The current millisecond time in the name gives each report its own file instead of
			// overwriting an earlier one.
			filename = "GlobalRACacheReport-"+System.currentTimeMillis()+".csv";
			cacheEntries = FUACache.getGlobalEntryList();
		}
		else if (aReportType.equalsIgnoreCase(PERSONAL)) {
			filename = "PersonalRACacheReport-"+System.currentTimeMillis()+".csv";
			cacheEntries = FUACache.getPersonalEntryList();
		}
		else {
			String msg = "Invalid report type: "+aReportType+". Valid types are All, Global and Personal";  
			processException(sb, msg, RULEASSEMBLYCACHEREPORT);
			return StringBufferFactory.exchangeForString(sb);
		}

		// Each element of the set is a Map.Entry whose value is the FUAEntry for the report.
		Iterator fuaCacheIterator = cacheEntries.iterator();

		try { 
			PRWriter prw = createPRWriter("file://diagnostic:/SystemManagement/RuleAssemblyCache/" + filename);
			prw.write("Rule name, Rule class, Rule set list, Requested applies-to class, Actual applies-to class\n");
			while (fuaCacheIterator.hasNext()) {
				Map.Entry e = (Map.Entry) fuaCacheIterator.next();
				FUAEntry entry = (FUAEntry) e.getValue();
				String key = null;

				// The key matches the report type: the global key for Global, otherwise the
				// personal key.
				if (aReportType.equalsIgnoreCase(GLOBAL)) {
					key = entry.getGlobalKey();
				}
				else {
					key = entry.getPersonalKey();
				}

				// KeyParser splits the key into a rule definition, a rule set list and a rule
				// class name; the definition is then mined for the name columns.
				KeyParser keyParser = new KeyParser(key);
				String ruleDefinition = keyParser.getRuleName();
				String ruleSetList = keyParser.getRuleSetList();
				String ruleClassName = keyParser.getClassName();
				String actualAppliesToClassName = entry.getActualAppliesToClassName();
				String ruleName = null;
				String requestedAppliesToClass = null;
				ruleName = parseRuleName(ruleDefinition);
				requestedAppliesToClass = parseDefinition(ruleDefinition, "PYCLASSNAME");
				// String concatenation prints a null ruleName, ruleSetList or
				// requestedAppliesToClass as "null", while a null class name or actual applies-to
				// class leaves the column empty.
				prw.write(ruleName+", ");
				if (ruleClassName != null) {
					prw.write(ruleClassName+", ");
				}
				else {
					prw.write(", ");
				}
				prw.write(ruleSetList+", ");
				prw.write(requestedAppliesToClass+", ");
				if (actualAppliesToClassName != null) {
					prw.write(actualAppliesToClassName+", \n");
				}
				else {
					prw.write("\n");
				}
			}
			prw.close();
			// The success element is built only after every row has been written and the writer
			// has been closed.
			initialize(sb, RULEASSEMBLYCACHEREPORT);
			appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/RuleAssemblyCache/" + filename);
			finish(sb, RULEASSEMBLYCACHEREPORT);
		}
		catch (Exception e) {
			String msg = "Exception generating report: "+e.getMessage();
			processException(sb, msg, RULEASSEMBLYCACHEREPORT);
		}
		return StringBufferFactory.exchangeForString(sb);
	}
	
	private static String generateRACache(StringBuffer sb)
	{
		// One file per call, named with the current millisecond time like the global and personal
		// reports.
		String filename = "RACacheReport-"+System.currentTimeMillis()+".csv";
		Object[] fuaCacheEntrys = FUACache.getEntryList();
		try
		{
			PRWriter prw = createPRWriter("file://diagnostic:/SystemManagement/RuleAssemblyCache/" + filename);
			prw.write("Rule, Rule count, Use count, Last use, Dependencies\n");
			// getEntryList returns an array of arrays of FUAEntry; entries without an identifier
			// are left out of the report.
			for (int i = 0; i < fuaCacheEntrys.length; i++)
			{
				Object[] entryArray = (Object[]) fuaCacheEntrys[i];
				for (int j = 0; j < entryArray.length; j++)
				{
					FUAEntry fuaEntry = (FUAEntry) entryArray[j];
					String identifier = fuaEntry.getIdentifier();
					if (identifier != null)
					{
						String[] dep = fuaEntry.getRulesUsed();
						prw.write(identifier+", ");
						prw.write(String.valueOf(fuaEntry.getRuleCount())+", ");
						prw.write(String.valueOf(fuaEntry.getUseCount())+", ");
						prw.write(PRDateTimeUtils.getInstance().formatDateTimeStamp(new Date(fuaEntry.getLastUse()))+", ");
						// Dependencies fill the remaining columns: a comma follows each one except
						// the last, and the line break is written after the last.
						for (int k=0; k<dep.length; k++)
						{
							String rule = dep[k];
							prw.write(rule);
							if (k != dep.length-1)
							{
								prw.write(", ");
							}
							else
							{
								prw.write("\n");
							}
						}
					}
				}
			}
			prw.close();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String msg = "Exception generating report: "+e.getMessage() + ", " + e.toString();
			
			processException(sb, msg, RULEASSEMBLYCACHEREPORT);
			return StringBufferFactory.exchangeForString(sb);
		}
		// Reached only when the try block finishes without an exception; the catch block has
		// already returned its error result.
		initialize(sb, RULEASSEMBLYCACHEREPORT);
		appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/RuleAssemblyCache/" + filename);
		finish(sb, RULEASSEMBLYCACHEREPORT);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Finds the first occurrence of aTagName, then the first '=' after it, and returns the text up
	 * to the next '|'. For "PXOBJCLASS=Rule-X|PYCLASSNAME=Foo|" with tag PYCLASSNAME the result is
	 * "Foo". Without a later '|', the value runs to one character before the end of the string.
	 * The result is null when the string, the tag or the '=' is missing.
	 */
	private static String parseDefinition(String aRuleName, String aTagName) {
		String tagValue = null;
		if (aRuleName != null) {
			int classNameIndex = aRuleName.indexOf(aTagName);
			if (classNameIndex != -1) {
				int equalSignIndex = aRuleName.indexOf("=", classNameIndex + 1);
				if (equalSignIndex != -1) {
					int pipeIndex = aRuleName.indexOf("|", equalSignIndex);
					if (pipeIndex != -1) {
						tagValue = aRuleName.substring(equalSignIndex + 1, pipeIndex);
					}
					else {
						tagValue = aRuleName.substring(equalSignIndex + 1, aRuleName.length() - 1);
					}
				}
			}
		}
		return tagValue;
	}

	/**
	 * Looks up the class named by the PXOBJCLASS field and, for each of its key properties except
	 * pyClassName, extracts the upper-cased property's value. The values are joined with a
	 * trailing space each, so keys [pyClassName, pyRuleName] with PYRULENAME=Foo give "Foo ". The
	 * result is empty when the class or its fields are missing.
	 */
	private static String parseRuleName(String aRuleName) {
		StringBuffer ruleName = StringBufferFactory.acquire(100);
		if (aRuleName != null) {
			String objClass = parseDefinition(aRuleName, "PXOBJCLASS");
			if (objClass != null) {
				ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(objClass);
				if (classDef != null) {
					List keys = classDef.getKeyPropertyList();
					for (int i = 0; i < keys.size(); i++) {
						String key = (String) keys.get(i);
						if (key.equalsIgnoreCase("pyClassName")) {
							continue;
						}
						String value = parseDefinition(aRuleName, StringUtils.toUpperCase(null, key));
						if (value != null) {
							ruleName.append(value + " ");
						}
					}
				}
			}
		}
		return StringBufferFactory.exchangeForString(ruleName);
	}

}
