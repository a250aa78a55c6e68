package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;

public class pxGetWorkIcon_080101_5542827664773561680 extends pega_processengine_workutilities implements Function {

	private static final LogHelper oLog = new LogHelper (pega_processengine_workutilities.class);

	/**
	 * pxGetWorkIcon pxGetWorkIcon08.01.01   @BaseRef @AccessMode
	 */
	public Object invoke(Object aArgs[]) throws Exception {

		// aArgs[0] must be the PublicAPI for this call; any other type fails the cast with a
		// ClassCastException.
		String pzReturnValue = pxGetWorkIcon08_01_01((PublicAPI) aArgs[0]); // ApplicationTools in
		return pzReturnValue;
	}

	public static final String pxGetWorkIcon08_01_01(PublicAPI tools) {

		final ClipboardPage stepPage = tools.getStepPage();
		final ClipboardPage appPage = tools.findPage("Application");

		// Without an Application page there is no metadata to search, so the function answers with
		// an empty string rather than failing.
		if(appPage == null) return "";

		String icon = "";

		Dictionary dictionary = ThreadContainer.get().getDictionary();
		// Only pages of a class under Work- are looked up; any other step page falls through and
		// gets the empty string.
		if(dictionary.getClassInfo("Work-").isAncestorOf(stepPage))			{

			// When the stepPage is a work object, run the case type's default action to see if there is a practitioner
			// defined icon for it.
			HashStringMap keys = new HashStringMap();
	   	 	keys.putString("pxObjClass", "Rule-Obj-CaseType");
	   	 	keys.putString("pyPurpose", "pyDefault");

	   	 	ParameterPage pp = new ParameterPage();
	   	 	pp.putString("pyCaseTypePurpose", "GETICON");

			try
			{
				// The case type's default action runs against the step page and may write the icon
				// into the parameter page.
				tools.doAction(keys, stepPage, pp);

				icon = pp.getString("pyTreeGridIconSelected");
			}
			catch (RuleNotFoundException e)
			{
				// A case type with no default action is not an error here; its failed status is
				// backed out and the metadata search runs instead.
				tools.getStepStatus().backoutWorst();
			}

			// A null or empty icon from the action counts as no icon found.
			if(null != icon && !icon.equals("")) return icon;

			// No icon found that way, so check for metadata registered by the application.
			Iterator iconIter = appPage.getProperty("pyWorkMetaData").iterator();

			// Empty means no ancestor has matched yet; it holds the most specific matching class
			// found so far.
			String currentParentClass = "";

			while(iconIter.hasNext()) {

			    ClipboardPage workMetaData = ((ClipboardProperty)iconIter.next()).getPageValue();

			    // First look for an exact match of the work type class
			    if(stepPage.getClassName().toUpperCase().trim().equals(workMetaData.getString("pyWorkTypeImplementationClassName").toUpperCase().trim())) {

			    		// An exact class match wins at once, ignoring case and surrounding blanks,
			    		// even if an ancestor matched earlier in the list.
			    		icon = workMetaData.getString("pyWorkIcon").trim();
			    		return icon;
			    }
			    // Otherwise look up the inheritance tree and select the icon of the most specific matching ancestor
			    else if(dictionary.getClassInfo(workMetaData.getString("pyWorkTypeImplementationClassName").trim()).isAncestorOf(stepPage)) {

			    		// If currentParentClass isn't set, set it to what we found. Otherwise, make sure we find the differential.
			    		if(currentParentClass.equals("")) {
			    			currentParentClass = workMetaData.getString("pyWorkTypeImplementationClassName").trim();
			    			icon = workMetaData.getString("pyWorkIcon").trim();
			    		}
			    		else if(dictionary.getClassInfo(currentParentClass).isAncestorOf(workMetaData.getString("pyWorkTypeImplementationClassName").trim())) {
			    			currentParentClass = workMetaData.getString("pyWorkTypeImplementationClassName").trim();
			    			icon = workMetaData.getString("pyWorkIcon").trim();
			    		}
			    }
			}
		}

		// Empty when nothing matched; otherwise the icon of the most specific matching ancestor.
		return icon;
	}

	private static final String[] pzMetadataString = new String[] {
			 "pxGetWorkIcon"        // pzRuleName
          , "RULE-UTILITY-FUNCTION WORKUTILITIES PXGETWORKICON #20180713T133139.445 GMT"        // pzRuleKey
          , "08-01-01"        // pzVersion
          , "20180713T133139.445 GMT"        // pzVersionDate
          , "Pega-ProcessEngine"        // pzRuleSetName
          , "Final"        // pzAvailableState
	};

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Returns the rule set name and its version, taken from the metadata entries at index 4
		// and index 2.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
