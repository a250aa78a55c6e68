/*
 * Scans stored rule source text for configured regular-expression patterns and for activities that
 * can start without authentication, and records each hit on clipboard pages. Either
 * getPageToAnalyze overload checks the chosen rulesets, rule types and regex rules, compiles the
 * patterns and calls startProcessing. startProcessing builds the page named resultsPage, which
 * scanCode and searchParse later find by that name, so it must exist before any scan runs.
 * startScanandAddStats runs scanCode once per selected rule type; scanCode pages through matching
 * rules with a query from queryStringToFetchRules and passes each rule's text to searchParse,
 * which collects matching lines through getPatternMatcherList. generateWarningForLogStatements
 * uses the same matcher on its own to test a single rule for log statements.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportRuleSecurityAnalyser {
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
	/**
	 * Shared logger for error and debug output from every static method here.
	 */
	private static final LogHelper oLog = new LogHelper(ExportRuleSecurityAnalyser.class);
	/**
	 * The version string is registered with ModuleVersion once, when the class loads.
	 */
	public static final String VERSION = ModuleVersion
			.register("$Id: ExportRuleSecurityAnalyser.java 0 2019-10-10 14:59:56Z - $");
	/**
	 * Maps the rule type display names chosen by the caller to the boolean flag properties set on
	 * the search page; startScanandAddStats later reads those same flags to decide which rule
	 * classes to scan.
	 */
	private static Map<String, String> ruleTypePropertyMap = new HashMap<String, String>();

	static {
		ruleTypePropertyMap.put("Text File", "pyRuleFileText");
		ruleTypePropertyMap.put("HTML", "pyRuleObjHtml");
		ruleTypePropertyMap.put("Control", "pyRuleHtmlProperty");
		ruleTypePropertyMap.put("Harness", "pyRuleHtmlHarness");
		ruleTypePropertyMap.put("Section", "pyRuleHtmlSection");
		ruleTypePropertyMap.put("HTML Fragment", "pyRuleHtmlFragment");
		ruleTypePropertyMap.put("Flow Action", "pyRuleObjFlowaction");
		ruleTypePropertyMap.put("Paragraph", "pyRuleHtmlParagraph");
		ruleTypePropertyMap.put("Function", "pyRuleUtilityFunction");
		ruleTypePropertyMap.put("Activity", "pyRuleObjActivity");
		ruleTypePropertyMap.put("List View", "pyRuleObjListView");
		ruleTypePropertyMap.put("Correspondence", "pyRuleObjCorr");
		ruleTypePropertyMap.put("Correspondence Fragment", "pyRuleCorrFragment");

	}

	/**
	 * Checks are applied in order (rulesets, then rule types, then each named regex rule), and the
	 * first failure adds a message to the returned page and returns before any scan. When all
	 * checks pass, the compiled patterns are keyed by their regex text and passed to
	 * startProcessing, which fills the same page with counts and times.
	 */
	public static ClipboardPage getPageToAnalyze(PublicAPI tools, List<String> ruleSetLst, List<String> ruleTypeLst,
			List<String> regExpLst, String highestVersion, String checkUnauthActivities, String ruleSetVersion,
			String updatedSince) {
		Pattern vulnPattern;
		String regExp;
		// SearchPage is local to this call, so each scan works on its own page.
		ClipboardPage SearchPage = tools.createPage("Data-SecurityVAUtility", "JSSearchPage");
		ClipboardProperty ruleSetList = SearchPage.getProperty("pySecuirtyVARuleSets");
		if (null != ruleSetLst && !ruleSetLst.isEmpty()) {
			for (String ruleSet : ruleSetLst) {
				ruleSetList.add(ruleSet);
			}
			// Each selected rule type sets its mapped flag to "true"; types left unselected simply
			// stay unset.
			if (null != ruleTypeLst && !ruleTypeLst.isEmpty()) {
				for (String ruleType : ruleTypeLst) {
					String ruleTypeProperty = ruleTypePropertyMap.get(ruleType);
					SearchPage.putString(ruleTypeProperty, "true");
				}
				// An empty regex list leaves this map empty, and the scan still runs, so only the
				// unauthenticated-activity check can produce hits.
				Map<String, Pattern> compiledPattern = new HashMap<String, Pattern>();
				// Each name is looked up as the pyPurpose of a Rule-SecurityVA-Regex instance, and
				// its pyRegex value is compiled case-insensitive and multiline, so ^ and $ match
				// at every line break of the scanned text.
				for (String regExpName : regExpLst) {
					StringMap regExRule = new HashStringMap();
					regExRule.put("pxObjClass", "Rule-SecurityVA-Regex");
					regExRule.put("pyPurpose", regExpName);
					try {
						ClipboardPage regExPage = tools.getDatabase().open(regExRule, false);
						if (regExPage != null) {
							regExp = regExPage.getString("pyRegex");
							vulnPattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
							compiledPattern.put(regExp, vulnPattern);
						} else {
							// A missing regex rule stops the whole request, so no partial scan
							// runs with only some of the patterns.
							SearchPage.addMessage("Regular Expression rule does not exist :" + regExpName);
							return SearchPage;
						}
					} catch (DatabaseException e) {
						SearchPage.addMessage("Regular Expression rule does not exist :" + regExpName);
						oLog.error("Unable to open object by handle for inskey:" + regExpName, e);
						return SearchPage;
					}
				}
				startProcessing(tools, SearchPage, highestVersion, checkUnauthActivities, ruleSetVersion, updatedSince,
						compiledPattern);
			} else {
				SearchPage.addMessage("Please select atleast one ruletype");
				return SearchPage;
			}

		} else {
			SearchPage.addMessage("Please select atleast one ruleset");
			return SearchPage;
		}

		return SearchPage;
	}

	/**
	 * Reads the same inputs from data pages rather than from parameters: selections from
	 * D_pzGetRuleSets and D_pzGetRuleTypes, and the regex list and scan options from
	 * D_pzSecurityVAUtility. Validation messages go to D_pzSecurityVAUtility, not to the returned
	 * page.
	 */
	public static ClipboardPage getPageToAnalyze(PublicAPI tools) {
		String ruleTypeProperty;
		ClipboardPage SearchPage = tools.createPage("Data-SecurityVAUtility", "JSSearchPage");
		ClipboardProperty ruleSetList = SearchPage.getProperty("pySecuirtyVARuleSets");
		ClipboardProperty ruleType = null;
		ClipboardPage regExPage = null;
		Pattern vulnPattern;
		Iterator<ClipboardProperty> ruleSetIter = tools.findPage("D_pzGetRuleSets").getProperty("pxResults")
				.iterator();
		// The flag starts true and stays true only while no ruleset has been added, so true after
		// the loop means nothing was selected.
		boolean isRulsetsSelected = true;
		while (ruleSetIter.hasNext()) {
			ClipboardProperty ruleSet = ruleSetIter.next();
			// The select-all flag makes every listed ruleset count as selected, whatever its own
			// pySelected value.
			if (ruleSet.getProperty("pySelected").toBoolean()
					|| tools.findPage("D_pzGetRuleSets").getBoolean("pySelectAllRulesets")) {
				isRulsetsSelected = false;
				ruleSetList.add(ruleSet.getProperty("pyRuleSetName"));
			}
		}
		if (isRulsetsSelected) {
			tools.findPage("D_pzSecurityVAUtility").addMessage("Please select atleast one ruleset");
			return SearchPage;
		} else {
			Iterator<ClipboardProperty> ruleTypeIter = tools.findPage("D_pzGetRuleTypes").getProperty("pxResults")
					.iterator();
			boolean isRuleTypesSelected = true;
			while (ruleTypeIter.hasNext()) {
				ruleType = ruleTypeIter.next();
				if (ruleType.getProperty("pySelected").toBoolean()
						|| tools.findPage("D_pzGetRuleTypes").getBoolean("pySelectAllRuleTypes")) {
					isRuleTypesSelected = false;
					// The type's pyFieldValue is its display name, which the map turns into the
					// flag property.
					ruleTypeProperty = ruleTypePropertyMap.get(ruleType.getStringValue("pyFieldValue"));
					SearchPage.putString(ruleTypeProperty, "true");
				}

			}
			if (isRuleTypesSelected) {
				tools.findPage("D_pzSecurityVAUtility").addMessage("Please select atleast one ruletype");
				return SearchPage;

			} else {
				Iterator<ClipboardProperty> regExIter = tools.findPage("D_pzSecurityVAUtility")
						.getProperty("pyRegExList").iterator();
				String regEx = null;
				String regExName = null;
				Map<String, Pattern> compiledPattern = new HashMap<String, Pattern>();
				while (regExIter.hasNext()) {
					// The list entry's pyRegex holds the name of a regex rule, used below as the
					// lookup purpose; the opened rule's own pyRegex is the pattern that gets
					// compiled.
					regExPage = regExIter.next().getPageValue();
					regExName = regExPage.getString("pyRegex");

					StringMap regExRule = new HashStringMap();
					regExRule.put("pxObjClass", "Rule-SecurityVA-Regex");
					regExRule.put("pyPurpose", regExName);
					try {
						// A blank name is rejected before the database lookup and ends the
						// request.
						if (regExName.isEmpty()) {
							tools.findPage("D_pzSecurityVAUtility")
									.addMessage("Regular Expression value cannot be blank");
							return SearchPage;
						}
						regExPage = tools.getDatabase().open(regExRule, false);
						if (regExPage != null) {
							regEx = regExPage.getString("pyRegex");
							vulnPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
							// Unlike the other overload, patterns are keyed here by rule name, and
							// that key later appears as pxConstruct on every match location.
							compiledPattern.put(regExName, vulnPattern);
						} else {
							tools.findPage("D_pzSecurityVAUtility")
									.addMessage("Regular Expression rule does not exist :" + regExName);
							return SearchPage;

						}
					} catch (DatabaseException e) {
						tools.findPage("D_pzSecurityVAUtility")
								.addMessage("Regular Expression rule does not exist :" + regExName);
						oLog.error("Unable to open object by handle for inskey:" + regExPage + regEx + compiledPattern
								+ e.getMessage(),e);
						return SearchPage;

					}
				}
				// Scan options come from the same data page as the regex list, so startProcessing
				// receives them as strings just as in the parameter-driven overload.
				ClipboardPage inputInfoPage = tools.findPage("D_pzSecurityVAUtility");
				startProcessing(tools, SearchPage, inputInfoPage.getString("pyHighestVersion"),
						inputInfoPage.getString("pyListMayStartUnauthActivities"),
						inputInfoPage.getString("pySecurityUtilRuleSetVersion"),
						inputInfoPage.getString("pyUpdatedSince"), compiledPattern);

			}

		}

		return SearchPage;
	}

	/**
	 * Runs one rule class through the scan: one statistics row per call, then a paged query per
	 * distinct ruleset, then searchParse for each rule that has text to search. property names the
	 * field read as the rule's text when no type-specific branch below sets it.
	 */
	private static void scanCode(PublicAPI tools, String ruleType, String RuleTypeName, String property,
			boolean ListMayStartUnauthActivities) {

		ClipboardPage resultsPage = tools.findPage("resultsPage");
		boolean bListMayStartUnauthActivities = ListMayStartUnauthActivities;
		// The pattern map is the object that startProcessing stored on resultsPage; it is read
		// back by reference here, not rebuilt.
		Map<String, Pattern> patternList = (Map<String, Pattern>) resultsPage.getProperty("pyCompiledPattern")
				.getObjectValue();
		// The scan is skipped when there are no patterns, unless this is the activity class with
		// the unauthenticated check on, since that check needs no pattern.
		if ((bListMayStartUnauthActivities && ruleType.equals("Rule-Obj-Activity")) || patternList.size() > 0) {
			String ruleSetVersion = resultsPage.getString("pySecurityUtilRuleSetVersion").trim();
			ClipboardProperty rulestats;
			ClipboardPage onerulestats;
			ClipboardProperty rulesetList = resultsPage.getProperty("pySecuirtyVARuleSets");
			boolean searchLatestVersionOnly = resultsPage.getBoolean("pyHighestVersion");
			String updateSince = resultsPage.getString("pyUpdatedSince");
			// An empty date is turned into null so queryStringToFetchRules leaves out the
			// update-date filter entirely.
			if (updateSince == null || updateSince.equals("")) {
				updateSince = null;
			}
			// Fixed choices: custom sections, flow actions and harness frames are searched, while
			// generated ones are skipped below.
			boolean wantCustom = true;
			boolean wantGenerated = false;
			boolean newRuleType = true;
			tools.putParamValue("newRuleType", 'S', true);
			boolean listResults = resultsPage.getBoolean("pyListResults");
			// searchParse increments the last row of this list, so this call's row must be
			// appended here, before any rule is searched; addRuleStats rows are appended only
			// after all scans finish.
			rulestats = resultsPage.getProperty(".pxRuleStats");
			onerulestats = tools.createPage("Embed-SecurityVAStats", "");
			onerulestats.putString("pxVAStatsRuleType", RuleTypeName);
			onerulestats.getProperty("pxRulesSearchedNew").setValue(0);
			onerulestats.getProperty("pxRulesHitNew").setValue(0);
			onerulestats.getProperty("pxPatternsFound").setValue(0);
			rulestats.add(onerulestats);
			// Tracks rulesets already scanned in this call so a repeated name in the list is not
			// queried twice.
			List rulesDone = new ArrayList();
			// Clipboard list indexes start at 1, hence the loop runs from 1 to size inclusive.
			for (int j = 1; j <= rulesetList.size(); j++) {
				newRuleType = true;
				String ruleset = rulesetList.getStringValue(j);
				if (ruleset != null && !ruleset.equals("")) {
					if (rulesDone.contains(ruleset)) {
						rulesetList.remove(j);
					} else {
						rulesDone.add(ruleset);
						String primPageName = "CodePagaList";
						// One browse page named CodePagaList is reused across rulesets; an
						// existing one is cleared and given its class again so no values from the
						// previous ruleset leak into the query.
						ClipboardPage browsePage = tools.findPage(primPageName);
						if (browsePage == null) {
							browsePage = tools.getThread().createPage("Code-Pega-List", primPageName);
						} else {
							browsePage.clear();
							browsePage.putString("pxObjClass", "Code-Pega-List");
						}
						// These values fill the {CodePagaList.…} placeholders in the query text,
						// so they must be set before executeRDB runs.
						browsePage.putString("pyReturnLightweightResults", "false");
						browsePage.putString("pyObjClass", ruleType);
						browsePage.putString("pyRuleSet", ruleset);
						browsePage.putString("pxObjClass", ruleType);
						String sqlQuery = queryStringToFetchRules(ruleSetVersion, searchLatestVersionOnly, updateSince,
								primPageName, browsePage, ruleType);

						boolean more = true;
						int pageIndex = 1;
						ClipboardProperty results = null;
						int resultCount = 0;
						int totalResultCount = 0;
						browsePage.putString("pyReturnTotalResultCount", "true");
						// Rows are fetched 100 at a time by page index, with no overall record
						// cap.
						browsePage.putString("pyMaxRecords", "0");
						browsePage.putString("pyPageSize", "100");
						while (more) {
							try { // Loop will perform a query for every 100 qualified
								   // rules and will then process search for regex in those
								   // rules one by one and will keep doing till all qualified
								   // rules are done.

								browsePage.putString("pyPageIndex", String.valueOf(pageIndex));
								// resultCount adds up the rows fetched across pages, and the total
								// comes from the first page only, since the total-count flag is
								// switched off afterwards. With 250 matching rules: page 1 gives
								// 100 of 250, page 2 gives 200, page 3 gives 250 and ends the
								// loop.
								resultCount = resultCount
										+ tools.getDatabase().executeRDB(sqlQuery, browsePage);
								if (browsePage.getBoolean("pyReturnTotalResultCount")) {
									totalResultCount = browsePage.getInteger("pxTotalResultCount");
								}

								if (resultCount < totalResultCount) {
									more = true;
									pageIndex++;
									browsePage.putString("pyReturnTotalResultCount", "false");
								} else {
									more = false;
								}

								// The rules of this page are processed after the next page index
								// has already been set, which is safe because the next query runs
								// only at the top of the following iteration.
								results = browsePage.getIfPresent(".pxResults");
								if (results != null) {
									// process each rule one after the other; if the pattern
									// search is positive it is added to the result list
									for (int i = 1; i <= results.size(); i++) {
										ClipboardPage currentRule = null;
										ClipboardPage result = results.getPageValue(i);
										String insname = result.getString("pxInsName");
										try {
											// The rule is reopened from its result page; with
											// latest-only on, a result whose pzInsKey differs from
											// the opened instance is skipped, so only the instance
											// the open resolves to gets scanned.
											currentRule = tools.getDatabase().open(result, false);

											// when only the highest version is wanted, skip
											// instances other than the one that was opened
											if (currentRule == null || searchLatestVersionOnly
													&& !result.getString("pzInsKey").equals(currentRule.getString("pzInsKey"))) {
												if (oLog.isDebugEnabled())
													oLog.debug("RA Skipping Non-reachable rule : [" + insname + "]  in "
															+ result.getString("pyRuleSet") + ":"
															+ result.getString("pyRuleSetVersion"));
												continue;
											}
										} catch (Exception e) {
											if (oLog.isDebugEnabled()) {
												oLog.debug("Open Instance " + insname
														+ " - encountered the following error: " + e.getMessage(),e);
											}
											continue;
										}
										String html = null;
										String reportSuffix = "";
										// first check generated and custom, if customer
										// doesnt want one, skip it, no need to search
										if (ruleType.equals("Rule-HTML-Section")
												|| ruleType.equals("Rule-Obj-FlowAction")) {
											boolean isGenerated = result.getBoolean("pyAutoHTML");
											if (isGenerated) {
												if (!wantGenerated) {
													continue;
												} else {
													reportSuffix = " (Generated)";
												}
											} else {
												if (!wantCustom) {
													continue;
												} else {
													reportSuffix = " (Custom)";
												}
											}
										}

										// A harness is labelled generated when its frame stream is
										// empty, and custom otherwise; the source stream is
										// appended only when generated output is wanted.
										if (ruleType.equals("Rule-HTML-Harness")) {
											html = "";
											if (wantCustom) {
												html = result.getString("pyFrameStream");
											}

											if (html.length() == 0) {
												reportSuffix = " (Generated)";
											} else {
												reportSuffix = " (Custom)";
											}

											if (wantGenerated) {
												html = html + result.getString("pySourceStream");
											}
										}

										boolean mayStartUnauthActivity = false;
										// Activity text is the joined Java step source, and the
										// rule may start unauthenticated when pyInputMayStart is
										// true and pyAuthenticatedOnly is false.
										if (ruleType.equals("Rule-Obj-Activity")) {
											StringBuilder activitySource = new StringBuilder();
											fetchActivitySource(result, activitySource);
											html = activitySource.toString();
											mayStartUnauthActivity = result.getBoolean("pyInputMayStart")
													&& !result.getBoolean("pyAuthenticatedOnly");

										}

										// Rule types with no branch above read their text straight
										// from the property passed in.
										if (html == null) {
											html = result.getString(property);
										}
										// Activities go to searchParse even with no Java source,
										// so the unauthenticated note can still be recorded for
										// them.
										if (html.length() != 0 || ruleType.equals("Rule-Obj-Activity")) {
											// extract the rule's variables to params to pass directly
											String inskey = result.getString("pzInsKey");
											String rs = result.getString("pyRuleSet");
											String ver = result.getString("pyRuleSetVersion");
											HashStringMap params = new HashStringMap();
											params.putString("pxObjClass", "Rule-Obj-Activity");
											params.putString("pyClassName", "Data-SecurityVAUtility");
											params.putString("pyActivityName", "JSSearchParse");
											ParameterPage newParamsPage = new ParameterPage();
											// All details of the current rule travel to
											// searchParse on this parameter page; it reads the
											// rule class, key, name, ruleset, version and
											// operators from it.
											newParamsPage.putParamValue("SearchText", html);
											newParamsPage.putParamValue("ListMayStartUnauthActivities",
													bListMayStartUnauthActivities ? "true" : "false");
											newParamsPage.putParamValue("MayStartUnauthActivity", 'S',
													mayStartUnauthActivity);

											// add attributes of rule currently checked
											newParamsPage.putParamValue("insKey", inskey);
											newParamsPage.putParamValue("Class", ruleType);
											newParamsPage.putParamValue("Rule", insname);
											newParamsPage.putParamValue("RuleSet", rs);
											newParamsPage.putParamValue("RuleSetVersion", ver);

											DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
											String currentDateTime = dtu.getCurrentTimeStamp();
											newParamsPage.putParamValue("CurrentDateTime", currentDateTime);

											newParamsPage.putParamValue("CreateOp", result.getString("pxCreateOperator"));
											newParamsPage.putParamValue("CreateDateTime", result.getString("pxCreateDateTime"));
											newParamsPage.putParamValue("UpdateOp", result.getString("pxUpdateOperator"));
											newParamsPage.putParamValue("UpdateDateTime", result.getString("pxUpdateDateTime"));
											newParamsPage.putParamValue("insHandle", inskey);
											newParamsPage.putParamValue("HighestVersionOnly", 'S', searchLatestVersionOnly);
											newParamsPage.putParamValue("ListResults", 'S', listResults);
											newParamsPage.putParamValue("newRuleType", 'S', newRuleType);
											newParamsPage.putParamValue("insName", result.getString("pxInsName"));
											newParamsPage.putParamValue("ReportSuffix", reportSuffix);
											// The result page itself is passed as an object
											// parameter, along with the string copies of its
											// fields.
											newParamsPage.putParamValue("ResultPage", 'j', result);
											searchParse(tools, resultsPage, newParamsPage);
											// newRuleType is read back from the parameter page
											// after searchParse, so a change made to it there
											// carries over to the next rule; it returns to true at
											// the start of each ruleset.
											newRuleType = newParamsPage.getAsBoolean("newRuleType");
										}
									}

								}
							}

							catch (PRException e) {
								// Query failures stop the whole scan by being rethrown unchecked,
								// unlike single-rule open failures, which are skipped.
								oLog.error("Error getting list", e);
								throw new PRRuntimeException(e);
							}
							// The fetched rows are cleared after each page, so the next page's
							// results do not pile up on the same property.
							browsePage.clearValue("pxResults");
						}// while
						// The browse page is taken off the clipboard after each ruleset, so the
						// next ruleset creates it again.
						browsePage.removeFromClipboard();
					}
				} else {
					// Blank entries in the ruleset list are logged and skipped.
					oLog.error("Empty ruleset name in list");
				}

			}

		}
	}

	/**
	 * Builds the query text with {Class: …} as the table and {CodePagaList.…} references as bound
	 * values, and writes the needed values onto browsePage as it goes. Always excludes blocked
	 * rules and restricts to the ruleset and class already set on browsePage.
	 */
	private static String queryStringToFetchRules(String ruleSetVersion, boolean searchLatestVersionOnly,
			String updateSince, String primPageName, ClipboardPage browsePage, String ruleType) {
		String tableName = "{Class: " + ruleType + "}";
		StringBuilder sqlQuery = new StringBuilder("SELECT pzPVStream FROM " + tableName + " o WHERE ");
		sqlQuery.append(" pyRuleAvailable != 'Blocked'");
		sqlQuery.append(" AND pyRuleSet = { ").append(primPageName).append(".pyRuleSet }");
		sqlQuery.append(" AND pxObjClass = {").append(primPageName).append(".pxObjClass }");
		// With an update date, rows changed on or after it are kept, and so are rows that have no
		// update time at all.
		if (updateSince != null) {

			sqlQuery.append(" AND (");
			sqlQuery.append("pxUpdateDateTime >= {").append(primPageName).append(".pxUpdateDateTime In DateTime }");
			sqlQuery.append(" OR ");
			sqlQuery.append("pxUpdateDateTime is null");
			sqlQuery.append(")");
			browsePage.putString("pxUpdateDateTime", updateSince);
		}
		// The version is matched as a prefix: for input "01-02" the bound value is "01-02%", so
		// every version that starts with "01-02" qualifies.
		if ((ruleSetVersion != null) && (!ruleSetVersion.equals(""))) {

			sqlQuery.append(" AND pyRuleSetVersion like {").append(primPageName).append(".pySearchRuleSetVersion }");
			browsePage.putString("pySearchRuleSetVersion", ruleSetVersion + "%");
		}
		// Latest-only keeps a row only when its version equals the highest version of the same
		// pxInsName in the same ruleset and class. The subquery also excludes withdrawn rules and
		// applies the same date and version filters, so the "latest" is picked among versions that
		// pass them.
		if (searchLatestVersionOnly) {

			sqlQuery.append(" AND pyrulesetversion = ");

			sqlQuery.append("(SELECT MAX(pyrulesetversion) FROM " + tableName + " WHERE pxInsName = o.pxInsName ");
			sqlQuery.append(" AND pyRuleAvailable != 'Blocked'");
			sqlQuery.append(" AND pyRuleAvailable != 'Withdrawn'");
			sqlQuery.append(" AND pyRuleSet =").append("{").append(primPageName).append(".").append("pyRuleSet")
					.append("}");

			sqlQuery.append(" AND pxObjClass =").append("{").append(primPageName).append(".").append("pxObjClass")
					.append("}");
			if (updateSince != null) {
				sqlQuery.append(" AND (");
				sqlQuery.append(
						"pxUpdateDateTime >=").append("{").append(primPageName).append(".").append("pxUpdateDateTime In DateTime").append("}");
				sqlQuery.append(" OR ");
				sqlQuery.append("pxUpdateDateTime is null");
				sqlQuery.append(")");
			}
			if ((ruleSetVersion != null) && (!ruleSetVersion.equals(""))) {
				sqlQuery.append(" AND pyRuleSetVersion like ").append("{").append(primPageName).append(".").append("pySearchRuleSetVersion")
						.append("}");
				browsePage.putString("pySearchRuleSetVersion", ruleSetVersion + "%");
			}
			sqlQuery.append(")");
		}
		// A fixed order by instance key keeps page boundaries stable between the paged executions.
		sqlQuery.append(" ORDER BY pzinskey ");
		return sqlQuery.toString();
	}

	/**
	 * Records one searched rule: bumps the searched counters, runs every pattern over SearchText,
	 * adds the unauthenticated note once, and attaches the matches to a rule entry under pxRule.
	 * Counters update both resultsPage totals and the last pxRuleStats row, which scanCode
	 * appended for the current rule class.
	 */
	private static void searchParse(PublicAPI tools, ClipboardPage resultsPage, ParameterPage paramPage) {
		ClipboardPage pRule = null;
		ClipboardPage pLocation = null;
		ClipboardPage pLine = null;
		ClipboardProperty pLines = null;
		ClipboardProperty counter = resultsPage.getProperty(".pxCountRulesSearched");
		counter.setValue(counter.toInteger() + 1);

		ClipboardProperty statsProp = resultsPage.getProperty(".pxRuleStats");
		ClipboardPage stats = statsProp.getPageValue(statsProp.size());
		ClipboardProperty statscounter = stats.getProperty(".pxRulesSearchedNew");
		statscounter.setValue(statscounter.toInteger() + 1);

		Map<String, Pattern> regexNameCompPatternMap = (Map<String, Pattern>) resultsPage
				.getProperty("pyCompiledPattern").getObjectValue();
		String report = "(May start without authentication)";
		boolean unauthNoteAdded = false;
		// With no patterns the map is replaced by one entry keyed by the note text with a null
		// pattern, so the loop still runs once and can record the unauthenticated note.
		if (regexNameCompPatternMap.isEmpty()) {
			regexNameCompPatternMap = new HashMap<String, Pattern>();
			regexNameCompPatternMap.put(report, null);
		}
		for (Map.Entry<String, Pattern> regexEntry : regexNameCompPatternMap.entrySet()) {
			List outputList;
			Pattern pattern = regexEntry.getValue();
			String regex = regexEntry.getKey();
			String searchText = paramPage.getString("SearchText");
			outputList = new ArrayList();
			// Patterns are applied to activities only when activity scanning was selected; when
			// activities are scanned just for the unauthenticated check, no pattern is matched
			// against them.
			if (pattern != null && (!paramPage.getString("Class").equals("Rule-Obj-Activity")
					|| resultsPage.getBoolean("pyRuleObjActivity"))) {
				outputList = getPatternMatcherList(pattern, searchText, false);
			}
			if (!unauthNoteAdded && paramPage.getAsBoolean("ListMayStartUnauthActivities")
					&& paramPage.getAsBoolean("MayStartUnauthActivity")) {
				// The note is added once per rule, with the first pattern, or on its own entry
				// when no patterns exist.
				outputList.add(new String[] { report, report });
				unauthNoteAdded = true;
			}
			// An existing entry with the same key is reused as pRule; otherwise one is created on
			// the first match below, which is also the only point where the rules-hit counters go
			// up.
			Iterator<ClipboardProperty> resultRulesIter = resultsPage.getProperty("pxRule").iterator();
			while (resultRulesIter.hasNext()) {
				ClipboardPage resultsRule = resultRulesIter.next().getPageValue();
				if (resultsRule.getString("pxKey").equals(paramPage.getString("insKey"))) {
					pRule = resultsRule;
				}
			}
			for (Iterator itr = outputList.iterator(); itr.hasNext();) {
				String[] matchStrings = (String[]) itr.next();
				// Index 1 of each pair is the full source line around the match, and that line is
				// what gets stored.
				String tempResultsMatch = matchStrings[1];
				if (pRule == null) {
					pRule = tools.createPage("Embed-SecurityVARule", "");
					pRule.putString("pxKey", paramPage.getString("insKey"));
					pRule.putString("pxSecurityVARuleName", paramPage.getString("Rule"));
					pRule.putString("pxClassName", paramPage.getString("Class"));
					pRule.putString("pxRuleSet", paramPage.getString("RuleSet"));
					pRule.putString("pxRuleSetVersion", paramPage.getString("RuleSetVersion"));
					pRule.putString("pxCreateOperator", paramPage.getString("CreateOp"));
					pRule.putString("pxCreateDateTime", paramPage.getString("CreateDateTime"));
					pRule.putString("pxUpdateOperator", paramPage.getString("UpdateOp"));
					pRule.putString("pxUpdateDateTime", paramPage.getString("UpdateDateTime"));
					counter = resultsPage.getProperty(".pxCountRulesHit");
					counter.setValue(counter.toInteger() + 1);
					statscounter = stats.getProperty(".pxRulesHitNew");
					statscounter.setValue(statscounter.toInteger() + 1);
				}
				// All lines matched by one pattern are grouped under a single location whose
				// pxConstruct is that pattern's map key; the location is reset after each pattern
				// so the next one starts fresh.
				if (pLocation == null) {
					pLocation = tools.createPage("Embed-SecurityVAMatches", "");
					pLocation.putString("pxConstruct", regex);
				}
				if (pLines == null) {
					pLines = pLocation.getProperty(".pxLines");
				}
				pLine = tools.createPage("Embed-SecurityVALines", "");
				pLine.putString("pxLine", tempResultsMatch);
				pLine.putString("pxRisk", "");
				pLines.add(pLine);
				counter = resultsPage.getProperty(".pxCountTotalHits");
				// Each matched line adds one to both the total-hits counter and this rule class's
				// patterns-found count.
				counter.setValue(counter.toInteger() + 1);
				statscounter = stats.getProperty(".pxPatternsFound");
				statscounter.setValue(statscounter.toInteger() + 1);
			}
			if (pLocation != null) {
				pRule.getProperty("pxLocation").add(pLocation);
				pLocation = null;
				pLines = null;
			}
		}
		// A rule with no matches and no note leaves pRule null and adds nothing to the results.
		if (pRule != null) {
			resultsPage.getProperty("pxRule").add(pRule);
		}
	}

	/**
	 * Appends a statistics row with "NA" counts for a rule class that was not scanned, so the
	 * statistics list has a row for every known class.
	 */
	private static void addRuleStats(PublicAPI tools, String ruleType) {
		ClipboardPage resultsPage = tools.findPage("resultsPage");
		ClipboardProperty rulestats = resultsPage.getProperty(".pxRuleStats");
		ClipboardPage onerulestats = tools.createPage("Embed-SecurityVAStats", "");
		onerulestats.putString("pxVAStatsRuleType", ruleType);
		onerulestats.getProperty("pxRulesSearchedNew").setValue("NA");
		onerulestats.getProperty("pxRulesHitNew").setValue("NA");
		onerulestats.getProperty("pxPatternsFound").setValue(0);
		rulestats.add(onerulestats);
	}

	/**
	 * Walks the step tree depth first, appending the Java source of each step whose activity name
	 * is "java" in any case. Steps whose block name is "//" add no source of their own but are
	 * still descended into, so their nested steps can add source.
	 */
	private static void fetchActivitySource(ClipboardPage activityPage, StringBuilder javaSource) {
		ClipboardProperty activitySteps = activityPage.getProperty("pySteps");
		ClipboardPage activityStepPage;
		Iterator<ClipboardProperty> stepsIter = activitySteps.iterator();
		while (stepsIter.hasNext()) {
			activityStepPage = stepsIter.next().getPageValue();
			if (!activityStepPage.getString("pyStepsBlockName").equals("//")) {
				if (activityStepPage.getString("pyStepsActivityName").equalsIgnoreCase("java")) {
					javaSource.append(activityStepPage.getString("pyStepsJavaSource"));
				}
			}
			fetchActivitySource(activityStepPage, javaSource);
		}
	}

	/**
	 * All scans run before any "NA" rows are added, which keeps each scan's own row last in
	 * pxRuleStats while searchParse is counting into it.
	 */
	private static void startScanandAddStats(PublicAPI tools, ClipboardPage currentPage, ClipboardPage resultsPage) {

		if (currentPage.getBoolean("pyRuleObjHtml")) {
			scanCode(tools, "Rule-Obj-HTML", "HTML", "pySourceStream", false);
		}
		if (currentPage.getBoolean("pyRuleHtmlProperty")) {
			scanCode(tools, "Rule-HTML-Property", "Control", "pySourceStream", false);
		}

		if (currentPage.getBoolean("pyRuleHtmlHarness")) {
			scanCode(tools, "Rule-HTML-Harness", "Harness", "pyFrameStream", false);
		}
		if (currentPage.getBoolean("pyRuleHtmlSection")) {
			scanCode(tools, "Rule-HTML-Section", "Section", "pySourceStream", false);
		}
		if (currentPage.getBoolean("pyRuleHtmlFragment")) {
			scanCode(tools, "Rule-HTML-Fragment", "HTML Fragment", "pySourceStream", false);
		}
		if (currentPage.getBoolean("pyRuleObjFlowaction")) {
			scanCode(tools, "Rule-Obj-FlowAction", "Flow Action", "pyCancelLabel", false);
		}
		if (currentPage.getBoolean("pyRuleHtmlParagraph")) {
			scanCode(tools, "Rule-HTML-Paragraph", "Paragraph", "pySourceStream", false);
		}
		if (currentPage.getBoolean("pyRuleFileText")) {
			scanCode(tools, "Rule-File-Text", "Text File", "pyFileSource", false);
		}
		if (currentPage.getBoolean("pyRuleUtilityFunction")) {
			scanCode(tools, "Rule-Utility-Function", "Function", "pyJavaSource", false);
		}
		// Activities are scanned when either activity scanning or the unauthenticated check is on,
		// and the check flag is passed through so scanCode runs even with no patterns.
		if (currentPage.getBoolean("pyRuleObjActivity") || currentPage.getBoolean("pyListMayStartUnauthActivities")) {
			scanCode(tools, "Rule-Obj-Activity", "Activity", "pySteps",
					currentPage.getBoolean("pyListMayStartUnauthActivities"));
		}
		if (currentPage.getBoolean("pyRuleObjListView")) {
			// List views are searched on their pzInsKey text.
			scanCode(tools, "Rule-Obj-ListView", "ListView", "pzInsKey", false);
		}
		if (currentPage.getBoolean("pyRuleCorrFragment")) {
			scanCode(tools, "Rule-Corr-Fragment", "Correspondence Fragment", "pySourceStream", false);
		}
		if (currentPage.getBoolean("pyRuleObjCorr")) {
			scanCode(tools, "Rule-Obj-Corr", "Correspondence", "pySourceStream", false);
		}

		if (!currentPage.getBoolean("pyRuleObjHtml")) {
			addRuleStats(tools, "HTML");
		}
		if (!currentPage.getBoolean("pyRuleHtmlProperty")) {
			addRuleStats(tools, "Control");
		}

		if (!currentPage.getBoolean("pyRuleHtmlHarness")) {
			addRuleStats(tools, "Harness");
		}
		if (!currentPage.getBoolean("pyRuleHtmlSection")) {
			addRuleStats(tools, "Section");
		}
		if (!currentPage.getBoolean("pyRuleHtmlFragment")) {
			addRuleStats(tools, "HTML Fragment");
		}
		if (!currentPage.getBoolean("pyRuleObjFlowaction")) {
			addRuleStats(tools, "Flow Action");
		}
		if (!currentPage.getBoolean("pyRuleHtmlParagraph")) {
			addRuleStats(tools, "Paragraph");
		}
		if (!currentPage.getBoolean("pyRuleFileText")) {
			addRuleStats(tools, "Text File");
		}
		if (!currentPage.getBoolean("pyRuleUtilityFunction")) {
			addRuleStats(tools, "Function");
		}
		// The activity "NA" row is added only when neither activity option is on, matching the
		// condition under which activities are scanned.
		if (!currentPage.getBoolean("pyRuleObjActivity") && !currentPage.getBoolean("pyListMayStartUnauthActivities")) {
			addRuleStats(tools, "Activity");
		}
		if (!currentPage.getBoolean("pyRuleObjListView")) {
			addRuleStats(tools, "ListView");
		}
		if (!currentPage.getBoolean("pyRuleCorrFragment")) {
			addRuleStats(tools, "Correspondence Fragment");
		}
		if (!currentPage.getBoolean("pyRuleObjCorr")) {
			addRuleStats(tools, "Correspondence");
		}

	}

	/**
	 * The scan options are written onto the search page first, and resultsPage is then copied from
	 * it, so scanCode reads them from resultsPage. Counts and start and end times are copied back
	 * onto the search page afterwards, and the matches are flattened into one record per matched
	 * line.
	 */
	private static void startProcessing(PublicAPI tools, ClipboardPage currentPage, String highestVersion,
			String checkUnauthActivities, String ruleSetVersion, String updatedSince,
			Map<String, Pattern> compiledPattern) {
		currentPage.putString("pyHighestVersion", highestVersion);
		currentPage.putString("pyListMayStartUnauthActivities", checkUnauthActivities);
		currentPage.putString("pySecurityUtilRuleSetVersion", ruleSetVersion);
		currentPage.putString("pyUpdatedSince", updatedSince);
		DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
		ClipboardPage SearchPage = currentPage;
		// The page must be named resultsPage because scanCode and addRuleStats find it by that
		// name rather than receiving it as an argument.
		ClipboardPage resultsPage = tools.createPage("Data-SecurityVAUtility", "resultsPage");
		resultsPage.putAll(SearchPage);
		resultsPage.getProperty("pxCountRulesHit").setValue(0);
		resultsPage.getProperty("pxCountTotalHits").setValue(0);
		resultsPage.getProperty("pxCountRulesSearched").setValue(0);
		// start and end times track the duration of the scan
		resultsPage.getProperty("pxStartTime").setValue(dtu.getCurrentTimeStamp());
		// The compiled patterns are stored as an object property so scanCode and searchParse can
		// read the same map without being passed it.
		resultsPage.putObject("pyCompiledPattern", compiledPattern);
		startScanandAddStats(tools, SearchPage, resultsPage);
		resultsPage.putString("pxEndTime", dtu.getCurrentTimeStamp());

		SearchPage.putString("pxCountRulesHit", resultsPage.getString("pxCountRulesHit"));
		SearchPage.putString("pxCountRulesSearched", resultsPage.getString("pxCountRulesSearched"));
		SearchPage.putString("pxCountTotalHits", resultsPage.getString("pxCountTotalHits"));
		SearchPage.putString("pxStartTime", resultsPage.getString("pxStartTime"));
		SearchPage.putString("pxEndTime", resultsPage.getString("pxEndTime"));

		// Flattens the nested results (rule → location → line) into one ExcelPageRecord per
		// matched line, each marked "Unknown risk" with an empty note.
		ClipboardPage excelPage = tools.createPage("Code-Pega-List", "ExcelPage");
		if (resultsPage != null) {
			for (Iterator resultsRules = resultsPage.getProperty("pxRule").iterator(); resultsRules.hasNext();) {
				ClipboardPage resultsRule = ((ClipboardProperty) resultsRules.next()).getPageValue();
				String resultsRuleset = resultsRule.getString("pxRuleSet");
				String resultsRuleversion = resultsRule.getString("pxRuleSetVersion");
				String resultsRuleType = resultsRule.getString("pxClassName");
				String resultsRuleName = resultsRule.getString("pxSecurityVARuleName");
				for (Iterator resultslocations = resultsRule.getProperty("pxLocation").iterator(); resultslocations
						.hasNext();) {
					ClipboardPage resultsLocation = ((ClipboardProperty) resultslocations.next())
							.getPageValue();
					String resultsRegEx = resultsLocation.getString("pxConstruct");
					for (Iterator resultslines = resultsLocation.getProperty("pxLines").iterator(); resultslines
							.hasNext();) {
						ClipboardPage resultsline = ((ClipboardProperty) resultslines.next())
								.getPageValue();
						ClipboardPage excelPagerecord = tools.createPage("Data-SecurityVAUtility", "ExcelPageRecord");
						excelPagerecord.putString("pyRuleSet", resultsRuleset);
						excelPagerecord.putString("pySecurityUtilRuleSetVersion", resultsRuleversion);
						excelPagerecord.putString("pyClassName", resultsRuleType);
						excelPagerecord.putString("pyRuleName", resultsRuleName);
						excelPagerecord.putString("pyRegEx", resultsRegEx);
						excelPagerecord.putString("pxLineFound", resultsline.getString("pxLine"));
						excelPagerecord.putString("pyVulnerabilityAssessment", "Unknown risk");
						excelPagerecord.putString("pyNote", "");
						excelPage.getProperty("pxResults").add(excelPagerecord);
					}
				}

			}
		}

	}

	/**
	 * Returns one pair per match: index 0 runs from the match start to the next ">" inclusive, or
	 * to the end of the text; index 1 is the full source line holding the match. For "a\nfoo>bar"
	 * and pattern foo, the match starts at 2, ">" is found at 5, and both entries are "foo>".
	 */
	private static List getPatternMatcherList(Pattern pattern, String rawText, boolean matchForGuardrailWarning) {
		String stream = rawText;
		int endpos = stream.length();
		List outputList = new ArrayList();
		Matcher matcher = pattern.matcher(stream);
		while (matcher.find()) {
			int epos = stream.indexOf(">", matcher.end()); //$NON-NLS-1$
			String lineMatch = rawText.substring(matcher.start(), epos > -1 ? epos + 1 : endpos);
			boolean IsCodeCommented = false;
			String myint = rawText.substring(0, matcher.start());

			// Expand the match to the start of its line, found via the last
			// line break before the match
			String mytext = "";
			// A carriage return before the match takes precedence over a newline when finding the
			// line start; a break found at position 0 is not used, and the text then starts at the
			// match itself.
			int myintreal = myint.lastIndexOf("\r"); //$NON-NLS-1$
			if (myintreal < 0) {
				myintreal = myint.lastIndexOf("\n"); //$NON-NLS-1$
			}
			if (myintreal > 0) {
				mytext = rawText.substring(myintreal + 1, epos > -1 ? epos + 1 : endpos);
			} else
				mytext = rawText.substring(matcher.start(), epos > -1 ? epos + 1 : endpos);

			// The line is cut at whichever line break comes first; a newline is used only when
			// found after position 0.
			int endLinePos = mytext.indexOf("\r"); //$NON-NLS-1$
			int endLinePosAlt = mytext.indexOf("\n"); //$NON-NLS-1$
			if (endLinePosAlt > 0 && (endLinePos == -1 || endLinePosAlt < endLinePos)) {
				endLinePos = endLinePosAlt;
			}

			if (endLinePos > -1) {

				mytext = mytext.substring(0, endLinePos);
			}
			String tempResultsMatch = mytext;
			// Commented-out matches are dropped only for guardrail warnings; the security scan
			// passes false and keeps every match.
			IsCodeCommented = (matchForGuardrailWarning == true) ? skipCommentedCodeInWarnings(myint, mytext) : false;
			if (IsCodeCommented) {
				continue;
			}
			outputList.add(new String[] { lineMatch, tempResultsMatch });
		}
		return outputList;
	}

	private static boolean skipCommentedCodeInWarnings(String intialsource, String matchedText) {
		boolean IsCodeCommented = false;
		if ((intialsource.contains("/*") && !intialsource.contains("*/"))
				|| ((intialsource.contains("<!--") && !intialsource.contains("-->")))) {

			IsCodeCommented = true;

		} else {

			if ((matchedText.contains("//"))) {

				// indexOf returns -1 for a missing word, so a line with "//" but neither "oLog"
				// nor "System." is never treated as commented.
				IsCodeCommented = ((matchedText.indexOf("//")) < (matchedText.indexOf("oLog")))
						|| ((matchedText.indexOf("//")) < (matchedText.indexOf("System.")));
			} else if (matchedText.contains("/*")) {
				// A block comment on the line counts only if it opens before one of the words and
				// either closes after it or never closes on that line.
				IsCodeCommented = (((matchedText.indexOf("/*")) < (matchedText.indexOf("oLog")))
						|| ((matchedText.indexOf("/*")) < (matchedText.indexOf("System."))))
						&& (((matchedText.indexOf("*/")) > (matchedText.indexOf("oLog")))
								|| ((matchedText.indexOf("*/")) > (matchedText.indexOf("System.")))
								|| !(matchedText.contains("*/")));
			} else if (matchedText.contains("<!--")) {
				IsCodeCommented = (((matchedText.indexOf("<!--")) < (matchedText.indexOf("oLog")))
						|| ((matchedText.indexOf("<!--")) < (matchedText.indexOf("System."))))
						&& (((matchedText.indexOf("-->")) > (matchedText.indexOf("oLog")))
								|| ((matchedText.indexOf("-->")) > (matchedText.indexOf("System.")))
								|| !(matchedText.contains("-->")));
			}

		}
		return IsCodeCommented;
	}

	/**
	 * Returns true when the log-statement pattern, read from the regex rule whose purpose is
	 * pyLogStatements, matches uncommented source of the primary page. Only activities, functions
	 * and sections are checked; other classes return false.
	 */
	public static boolean generateWarningForLogStatements(PublicAPI tools) {
		String html = null;
		List outputList = new ArrayList();
		String className = tools.getPrimaryPage().getString("pxObjClass");

		HashStringMap regexparams = new HashStringMap();
		regexparams.putString("pxObjClass", "Rule-SecurityVA-Regex");
		regexparams.putString("pyPurpose", "pyLogStatements");
		ClipboardPage regExPage = null;
		String regEx = null;
		Pattern pattern;
		try {
			// A failed lookup is only printed and leaves regExPage null, so the method then
			// returns false without searching.
			regExPage = tools.getDatabase().open(regexparams, false);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		if (regExPage != null) {
			regEx = regExPage.getString("pyRegex");
			pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			if (className.equals("Rule-Obj-Activity")) {
				StringBuilder javaSource = new StringBuilder();
				// Activities are checked on their joined Java step source, the same text the
				// security scan searches.
				fetchActivitySource(tools.getPrimaryPage(), javaSource);
				html = javaSource.toString();
				outputList = getPatternMatcherList(pattern, html, true);
			} else if (className.equals("Rule-Utility-Function")) {
				html = tools.getPrimaryPage().getString("pyJavaSource");
				outputList = getPatternMatcherList(pattern, html, true);
			} else if (className.equals("Rule-HTML-Section")) {
				html = tools.getPrimaryPage().getString("pySourceStream");
				outputList = getPatternMatcherList(pattern, html, true);
			}
		}
		boolean patternmatches = (outputList.size() > 0) ? true : false;
		return patternmatches;
	}

}
