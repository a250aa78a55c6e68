/*
 * Resolves or classifies the value of a report criteria condition held on a clipboard page, using
 * the definition page passed to the constructor. The constructor reads that page once to set the
 * locale-translation flag and the custom-prompt flag, and to collect join/index prefixes and
 * pages-and-classes page names with their classes. Callers then use resolveCriteriaConditionValue
 * (resolve mode) or categorizeCriteriaConditionValue (categorize mode) for each condition. The
 * branch is chosen by the value's form: a "param." prefix, a leading dot, a leading double quote,
 * or a dotted name whose top page is a join/index prefix, a pages-and-classes page or another
 * clipboard page. Resolve mode leaves its result in the resolved category, value and purpose
 * fields, which callers read through the getters before the next call overwrites them.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

public class CriteriaConditions
{
	/**
	 * RCS ID
	 */
	private static final String VERSION = ModuleVersion.register("$Id: CriteriaConditions.java 59463 2013-06-18 06:09:07Z jsmith $");

	/**
	 * Names returned by categorize mode for the kind of value found; RP_VALUE is also the default
	 * when no branch matches.
	 */
	static String				RP_PARAM			= "param";
	static String				RP_VALUE			= "value";
	static String				RP_SELFDBCOL		= "selfdbcol";
	static String				RP_IJDBCOL			= "ijdbcolumn";
	static String				RP_PROPREF			= "propertyref";

	// PublicAPI of the current thread
	PublicAPI					tools				= null;

	// resolved entry
	private String				strResolvedCategory	= "";
	/**
	 * Value produced by resolve mode; when it ends up empty,
	 * performActionOnCCValue(ClipboardProperty) replaces it with pyConditionDefaultValue.
	 */
	private String				strResolvedCondValue	= "";
	/**
	 * Set to "LITERAL" at the start of each resolve, and to "DBCOLUMN" for self and join column
	 * references.
	 */
	private String				strResolvedCondValuePurpose = "";

	private boolean				bTranslateFromLocale = false;
	/**
	 * "true" or "false", reset from bTranslateFromLocale on every call and forced to "false" when
	 * a referenced property's type is not 'D'; written to pyLocaleConversion.
	 */
	private String				strLocale = "";
	/**
	 * Only ever set to true; when set, the condition value is first passed through
	 * getOrgValIfPropRef.
	 */
	private boolean				bResolvePropRefAlways = false;

	// initialization
	private ArrayList			joinIndexPages		= new ArrayList();
	/**
	 * Maps a join/index prefix or a pages-and-classes page name to its class; entries are added
	 * joins first, then index, then pages and classes, so a later entry with the same key replaces
	 * an earlier one.
	 */
	HashMap						hmPrefixOrPageClasses = new HashMap();
	/**
	 * Checked after joinIndexPages, so a name that is also a join/index prefix is handled as a
	 * join column.
	 */
	private ArrayList			pagesFromPgsClases = new ArrayList();
	/**
	 * Page of the last condition property handled; each call taking a ClipboardProperty replaces
	 * it.
	 */
	ClipboardPage				pgProp				= null;
	ClipboardPage				pgDefView			= null;

	/**
	 * pgDefView must be assigned before the three setup calls below, since each of them reads it.
	 */
	public CriteriaConditions(ClipboardPage pgTmpDefView)
	{
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null)
			tools = thisThread.getPublicAPI();
		pgDefView = pgTmpDefView;

		// set translate from locale flag
		setTranslateFromLocale();
		// set data source pages and join pages
		setPagesAndJoins();
		// support to resolve property reference on Custom prompt style.
		setbResolvePropRefAlways();
	}

	public void setTranslateFromLocale()
	{
		bTranslateFromLocale = pgDefView.getBoolean(".pyContentSource.pyTranslateFromLocale");
	}

	public void setResolvedCategory(String strCat)
	{
		this.strResolvedCategory = strCat;
	}

	public String getResolvedCategory()
	{
		return this.strResolvedCategory;
	}

	public void setResolvedCondValue(String strValue)
	{
		this.strResolvedCondValue = strValue;
	}

	public String getResolvedCondValue()
	{
		return this.strResolvedCondValue;
	}

	public void setResolvedCondValuePurpose(String strValue)
	{
		this.strResolvedCondValuePurpose = strValue;
	}

	public String getResolvedCondValuePurpose()
	{
		return this.strResolvedCondValuePurpose;
	}
	
	/**
	 * The prompt choice "custom" is matched case-insensitively; any other value leaves the flag as
	 * it was.
	 */
	public void setbResolvePropRefAlways() {
		String strPromptChoice = pgDefView.getString("pyCriteriaPromptChoice");
		if (strPromptChoice.equalsIgnoreCase("custom"))
			this.bResolvePropRefAlways = true;
	}

	/**
	 * Entries whose prefix or page name is empty are skipped in all three lists.
	 */
	public void setPagesAndJoins()
	{
		// join pages
		ClipboardProperty cp_joins = pgDefView.getProperty(".pyContentSource.pyJoins");
		if (cp_joins != null)
		{
			Iterator itr_joins = cp_joins.iterator();
			while (itr_joins.hasNext())
			{
				ClipboardProperty cp_aJoin = (ClipboardProperty)itr_joins.next();
				ClipboardPage pg_aJoin = cp_aJoin.getPageValue();
				String strJoinPrefix = pg_aJoin.getString("pyPrefix");

				if (strJoinPrefix.equals("") == false)
				{
					joinIndexPages.add(strJoinPrefix);
					String strDataSource = pg_aJoin.getString("pyDataSource");
					hmPrefixOrPageClasses.put(strJoinPrefix, strDataSource);

				}

			}
		}

		// index pages
		ClipboardProperty cp_index = pgDefView.getProperty(".pyContentSource.pyIndexInfo");
		if (cp_index != null)
		{
			Iterator itr_index = cp_index.iterator();
			while (itr_index.hasNext())
			{
				ClipboardProperty cp_aIndex = (ClipboardProperty)itr_index.next();
				ClipboardPage pg_aIndex = cp_aIndex.getPageValue();
				String strIndexPrefix = pg_aIndex.getString("pyPrefix");

				if (strIndexPrefix.equals("") == false)
				{
					joinIndexPages.add(strIndexPrefix);
					String strDataSource = pg_aIndex.getString("pyIndexClassName");
					hmPrefixOrPageClasses.put(strIndexPrefix, strDataSource);
				}

			}
		}

		// Pages & Classes
		ClipboardProperty cp_pagescl = pgDefView.getProperty(".pyPagesAndClasses");
		if (cp_pagescl != null)
		{
			Iterator itr_pagescl = cp_pagescl.iterator();
			while (itr_pagescl.hasNext())
			{
				ClipboardProperty cp_apagescl = (ClipboardProperty)itr_pagescl.next();
				ClipboardPage pg_apagescl = cp_apagescl.getPageValue();
				String strpagesclPrefix = pg_apagescl.getString("pyPagesAndClassesPage");

				if (strpagesclPrefix.equals("") == false)
				{
					pagesFromPgsClases.add(strpagesclPrefix);
					String strDataSource = pg_apagescl.getString("pyPagesAndClassesClass");
					hmPrefixOrPageClasses.put(strpagesclPrefix, strDataSource);
				}

			}
		}

	}

	/**
	 * Reads pyConditionValue1, with pyConditionValue1String as the alternate value.
	 */
	public String getOrgValIfPropRef(ClipboardProperty cpProp, boolean bReturnEmpty)
	{
		ClipboardPage pgProp = cpProp.getPageValue();
		return getOrgValIfPropRef(pgProp, "pyConditionValue1", bReturnEmpty, "pyConditionValue1String");
	}
	
	/**
	 * Starts from "" when bReturnEmpty is true; otherwise starts from strPropName1's value if it
	 * is non-empty, else from strPropName's value. A dotted clipboard reference is then returned
	 * as the raw text regardless of bReturnEmpty, e.g. "Work.pyID" when page Work exists and holds
	 * .pyID.
	 */
	public String getOrgValIfPropRef(ClipboardPage pgProp, String strPropName, boolean bReturnEmpty, String strPropName1)
	{
		String strOrgConditionValue = "";

		// for compound field in custom prompt
		String strOrgCondValStr = pgProp.getString(strPropName);

		if (bReturnEmpty == false)
		{
			// support property reference on the Custom prompt style.
			if (strPropName1.equals("") == false && strPropName1.equals("") == false && pgProp.getString(strPropName1).equals("") == false)
				strOrgConditionValue = pgProp.getString(strPropName1);
			else
				strOrgConditionValue = strOrgCondValStr;
		}

		// for compound field in custom prompt
		if (strOrgCondValStr.toLowerCase().startsWith("param.") == false
			&& strOrgCondValStr.startsWith(".") == false
			&& (strOrgCondValStr.startsWith("\"") == false || strOrgCondValStr.startsWith("'"))
			&& (strOrgCondValStr.indexOf(".") > 0))
		{
			// The top page is the text before the first dot, e.g. "Work" from "Work.pyID"; the
			// property name taken below keeps its dot, ".pyID".
			String strTopPage = strOrgCondValStr.substring(0, strOrgCondValStr.indexOf("."));

			// Join/index prefixes name database columns rather than clipboard pages, so the
			// starting value is kept for them.
			if (joinIndexPages.contains(strTopPage) == false)
			{
				if (pagesFromPgsClases.contains(strTopPage))
				{
					ClipboardPage pgTmp = tools.findPage(strTopPage);
					if (pgTmp != null)
						strOrgConditionValue = strOrgCondValStr;
				}
				else
				{
					// check if it is valid property.
					ClipboardPage pgTmp = tools.findPage(strTopPage);
					if (pgTmp != null)
					{
						String strTmpPropName = strOrgCondValStr.substring(strOrgCondValStr.indexOf("."));
						ClipboardProperty cpTmp = pgTmp.getIfPresent(strTmpPropName);
						if (cpTmp != null)
							strOrgConditionValue = strOrgCondValStr;
					}
				}
			}
		}
		
		return strOrgConditionValue;
	}

	/**
	 * In resolve mode the core always returns "true", which the Boolean parses to true, so this
	 * result is always true.
	 */
	public boolean resolveCriteriaConditionValue(ClipboardProperty cpProp)
	{
		pgProp = cpProp.getPageValue();
		Boolean bReturn = new Boolean(performActionOnCCValue(cpProp, false));
		return bReturn.booleanValue();
	}

	/**
	 * Unlike the ClipboardProperty overload, this applies no default value and writes no
	 * pyLocaleConversion.
	 */
	public boolean resolveCriteriaConditionValue(ClipboardPage cpPage, String strPropName)
	{
		Boolean bReturn = new Boolean(performActionOnCCValue(cpPage, false, strPropName));
		return bReturn.booleanValue();
	}

	/**
	 * Returns one of the RP_ names instead of resolving.
	 */
	public String categorizeCriteriaConditionValue(ClipboardProperty cpProp)
	{
		return performActionOnCCValue(cpProp, true);
	}

	/**
	 * The default value is used only when resolution left the value empty, and is then cleared on
	 * the page, so a later call on the same page does not reapply it.
	 */
	public String performActionOnCCValue(ClipboardProperty cpProp, boolean bCategorize)
	{
		pgProp = cpProp.getPageValue();
		String strReturn = performActionOnCCValue(pgProp, bCategorize, "pyConditionValue1",
		    "pyConditionValue1String");
		
		if (getResolvedCondValue().equals(""))
		{
			String strConditionDefaultValue = pgProp.getString("pyConditionDefaultValue");
			if (strConditionDefaultValue.equals("") == false)
			{
				setResolvedCondValue(strConditionDefaultValue);
			}
		}
		
		pgProp.putString("pyConditionDefaultValue", "");
		pgProp.putString("pyLocaleConversion", strLocale);
		
		return strReturn;
	}

	public String performActionOnCCValue(ClipboardPage cpPage, boolean bCategorize,
		String strPropName)
	{
		return performActionOnCCValue(cpPage, bCategorize, strPropName, "");
	}

	// multi-field prompt pyConditionValue1String or compound field strPropName1
	public String performActionOnCCValue(ClipboardPage pgProp, boolean bCategorize,
		String strPropName, String strPropName1)
	{

		// Marks a dotted reference whose page exists but lacks the property; despite the name
		// nothing is thrown, and the value is emptied after the branches.
		boolean bThrowException = false;
		String strCategorize = RP_VALUE;

		// strParamValue keeps the raw text from before getOrgValIfPropRef, and is used later to
		// decide whether to write the result back into a parameter.
		String strOrgConditionValue = pgProp.getString(strPropName);
		// param value used for Custom Prompting (pyConditionValue1String)
		String strParamValue = pgProp.getString(strPropName);
		// let's see if this is property reference and has property reference on
		// Custom Prompt. Apply getOrgValIfPropRef for bCategorize is true
		if (bResolvePropRefAlways)
			strOrgConditionValue = getOrgValIfPropRef(pgProp, strPropName, bCategorize, strPropName1);
		if (bTranslateFromLocale)
		{
			strLocale = "true";
		}
		else
		{
			strLocale = "false";
		}

		// Resolve mode starts from a literal single value; the branches below override only what
		// applies to them.
		if (bCategorize == false)
		{
			setResolvedCondValue(strOrgConditionValue);
			setResolvedCondValuePurpose("LITERAL");
			setResolvedCategory("singlevalue");
		}

		//		variable
		if (strOrgConditionValue.toLowerCase().startsWith("param."))
		{
			if (bCategorize == false)
			{
				// The prefix is matched case-insensitively and cut by length, so "PARAM.Region"
				// gives parameter name "Region".
				String strParamName = strOrgConditionValue.substring(("param.".length()));
				setResolvedCondValue(tools.getParamValue(strParamName));
				strOrgConditionValue = getResolvedCondValue();
				// Only a parameter value that starts with a double quote gets its count checked;
				// any other value stays a single value.
				if (strOrgConditionValue.startsWith("\"")
					&& strOrgConditionValue.startsWith("'") == false)
				{
					if (isMultipleValues(strOrgConditionValue))
						setResolvedCategory("multiplevalue");
					else
						setResolvedCategory("singlevalue");

				}
			}
			else
			{
				strCategorize = RP_PARAM;
			}

		}
		//		self db column
		else if (strOrgConditionValue.startsWith("."))
		{
			if (bCategorize == false)
			{
				setResolvedCategory("dbcolumn");
				setResolvedCondValuePurpose("DBCOLUMN");
			}
			else
				strCategorize = RP_SELFDBCOL;
		}
		//		single/multivalue literal
		else if (strOrgConditionValue.startsWith("\"")
			&& strOrgConditionValue.startsWith("'") == false)
		{
			// For example "\"A\",\"B\"" becomes multiplevalue, while "\"A,B\"" stays singlevalue
			// because its comma is inside the quotes.
			if (bCategorize == false)
			{
				if (isMultipleValues(strOrgConditionValue))
					setResolvedCategory("multiplevalue");
				else
					setResolvedCategory("singlevalue");
			}
			else
				strCategorize = RP_VALUE;
		}
		// check if property reference
		else if (strOrgConditionValue.indexOf(".") > 0)
		{
			// Get top level page or join/index page name
			String strTopPage = strOrgConditionValue.substring(0, strOrgConditionValue.indexOf("."));
			// join database
			if (joinIndexPages.contains(strTopPage))
			{
				if (bCategorize == false)
				{
					setResolvedCategory("joindbcolumn");
					setResolvedCondValuePurpose("DBCOLUMN");
				}
				else
					strCategorize = RP_IJDBCOL;
			}
			// pages & classes db column of local database
			else if (pagesFromPgsClases.contains(strTopPage))
			{
				// If the page is not on the clipboard, resolve mode falls to the else branch and
				// gives an empty single value.
				ClipboardPage pgTmp = tools.findPage(strTopPage);
				if (pgTmp != null)
				{
					if (bCategorize == false)
					{
						// Replaces the resolved value and category with the property's quoted
						// contents.
						resolvePropReference(strOrgConditionValue);
						// add this feature to convert date/datetime to locale
						// of full format
						try
						{
							// Only a property of type 'D' keeps locale translation on. On an
							// invalid reference, backoutWorst is called on the step status and the
							// value resolved above is kept.
							ClipboardProperty cpTemp = tools
								.getIfPresent(strOrgConditionValue);
							if (cpTemp != null)
							{
								char cType = cpTemp.getType();
								if (bTranslateFromLocale && cType != 'D')
									strLocale = "false";
							}
						}
						catch (InvalidReferenceException e)
						{
							tools.getStepStatus().backoutWorst();
						}
					}
					else
						strCategorize = RP_PROPREF;
				}
				else
				{
					if (bCategorize == false)
					{
						setResolvedCondValue("");
						setResolvedCategory("singlevalue");
					}
					else
						strCategorize = RP_PROPREF;
				}
			}
			// local and remote database
			else
			{
				// check if it is valid property.
				ClipboardPage pgTmp = tools.findPage(strTopPage);
				// For example "Work.Missing", where Work exists but has no .Missing, sets
				// bThrowException. A page that is not found leaves the raw text as a single value,
				// and in categorize mode the result stays RP_VALUE.
				if (pgTmp != null)
				{
					String strTmpPropName = strOrgConditionValue.substring(strOrgConditionValue
						.indexOf("."));
					ClipboardProperty cpTmp = pgTmp.getIfPresent(strTmpPropName);
					if (cpTmp != null)
					{
						if (bCategorize == false)
						{
							resolvePropReference(strOrgConditionValue);
							// add this feature to convert date/datetime to locale
							// of full format. it works for local now.
							try
							{
								ClipboardProperty cpTemp = tools
									.getIfPresent(strOrgConditionValue);
								if (cpTemp != null)
								{
									char cType = cpTemp.getType();
									if (bTranslateFromLocale && cType != 'D')
										strLocale = "false";
								}
							}
							catch (InvalidReferenceException e)
							{
								tools.getStepStatus().backoutWorst();
							}
						}
						else
							strCategorize = RP_PROPREF;
					}
					else
						bThrowException = true;
				}
				else
				{
					// an unknown value and just reset it
					setResolvedCategory("singlevalue");
				}
			}

		}

		// put the resolved value into the referenced parameter too.
		if (bCategorize == false)
		{
			// bThrowException is for property reference which actually do not
			// exists in clipboard. just set it as empty value
			if (bThrowException)
			{
				setResolvedCategory("singlevalue");
				setResolvedCondValue("");
			}
			// with the multi-field prompt
			if (strPropName1.equals("") == false)
				strParamValue = pgProp.getString(strPropName1);

			// The resolved value is written back when the raw text, or the alternate property if
			// one is named, is "param.X". Quotes are stripped except for multiple values, so
			// "\"East\"" is stored as East. Any exception from the write is discarded.
			if (strParamValue.toLowerCase().startsWith("param."))
			{
				String strParamName = strParamValue.substring(("param.".length()));
				try
				{
					// multiple values keep their quotes
					if (getResolvedCategory().equalsIgnoreCase("multiplevalue") == false)
						tools.putParamValue(strParamName, removeQuotes(getResolvedCondValue()));
					else
						tools.putParamValue(strParamName, getResolvedCondValue());
				}
				catch (Exception e)
				{
				}
			}
		}

		// Resolve mode reports its result only through the fields, so it returns the constant
		// "true".
		if (bCategorize == false)
			return "true";
		else
			return strCategorize;
	}

	// check if this is multiple value
	public boolean isMultipleValues(String strOrgConditionValue)
	{
		boolean isMultipleValue = false;
		// splits on commas, ignoring the comma inside the double
		// quotes,numberic and single quotes
		final String regularExpression = ",(?!(?:[^\",]|[^\"],[^\"])+\")";
		// The split pattern breaks only on a comma that is not followed by an unquoted run ending
		// in a double quote. For "\"A\",\"B\"" the comma is followed directly by a quote, so it
		// splits into two parts; for "\"A,B\"" the comma is followed by B and a quote, so it does
		// not split.
		final Pattern pattern = Pattern.compile(regularExpression);

		// matches whitespace, ignoring the whitespace within
		// double quotes
		final String replaceSpacesRegEx = "\\s+(?!(?:[^\",]|[^\"],[^\"])+\")";

		// String.split drops trailing empty strings, so "a," gives one part and is not treated as
		// multiple.
		String[] listOfString = pattern.split(strOrgConditionValue);

		if (listOfString.length > 1)
		{
			isMultipleValue = true;
		}
		else
		{
			// this is to handle the extra whitespace before or after comma.if
			// whitespace is presented outside double
			// quotes,remove it.
			String tmpCondValue = strOrgConditionValue;
			// The retry removes whitespace outside quotes, so that spacing around commas does not
			// prevent a split.
			tmpCondValue = tmpCondValue.replaceAll(replaceSpacesRegEx, "");

			listOfString = pattern.split(tmpCondValue);
			if (listOfString.length > 1)
				isMultipleValue = true;
		}
		return isMultipleValue;
	}

	// remove the whole quotes, but not the individual one
	public String removeQuotes(String strValue)
	{
		// Only one quote is removed from each end, so "\"A\",\"B\"" becomes A\",\"B; for that
		// reason multiple values are not passed through here.
		if (strValue.startsWith("\"") && strValue.endsWith("\""))
		{
			strValue = strValue.substring(1);
			strValue = strValue.substring(0, strValue.length() - 1);
		}
		return strValue;
	}

	// resolve property reference into the resolved condition value
	public void resolvePropReference(String strPropRef)
	{
		String strConditionValue = "";

		try
		{
			// A missing property, an invalid reference or a mode other than l, g or s leaves the
			// value "". The category is changed only in the l, g and s branches.
			ClipboardProperty cpTemp = tools.getIfPresent(strPropRef);
			if (cpTemp != null)
			{
				char cMode = cpTemp.getMode();
				// list or group mode
				if (cMode == 'l'
					|| cMode == 'g')
				{
					setResolvedCategory("multiplevalue");
					StringBuilder strTempValues = new StringBuilder();
					Iterator itrTemp = cpTemp.iterator();
					while (itrTemp.hasNext())
					{
						ClipboardProperty cbppThis = (ClipboardProperty)itrTemp.next();
						String strTmp = cbppThis.getStringValue();
						if (strTmp.equals("") == false)
						{
							// Each non-empty element is written as ,"text"; backslashes are
							// escaped before quotes, so the backslashes added for quotes are not
							// doubled.
							strTempValues.append(",\"");

							// escape backslash
							strTmp = strTmp.replaceAll("\\\\", "\\\\\\\\");

							// escape double quotes
							strTmp = strTmp.replaceAll("\"", "\\\\\"");
							strTempValues.append(strTmp);
							strTempValues.append("\"");
						}
					}

					// Drops the leading comma, e.g. elements East, an empty string and We"st give
					// "East","We\"st". An all-empty list gives "" while the category stays
					// multiplevalue.
					if (strTempValues.length() > 0)
						strConditionValue = strTempValues.toString().substring(1);
				}
				// single mode
				else if (cMode == 's')
				{
					setResolvedCategory("singlevalue");
					String strTmp = cpTemp.getStringValue();
					if (strTmp.equals("") == false)
					{
						// escape backslash
						strTmp = strTmp.replaceAll("\\\\", "\\\\\\\\");
						// escape double quotes
						strTmp = strTmp.replaceAll("\"", "\\\\\"");

						strConditionValue = "\"" + strTmp + "\"";
					}
				}

			}
		}
		catch (InvalidReferenceException e)
		{
			tools.getStepStatus().backoutWorst();
		}

		setResolvedCondValue(strConditionValue);
	}

	/**
	 * Returns "" for a name that was not collected at construction.
	 */
	public String getClassForPrefixOrPage(String strPageName)
	{
		String strClassName = "";

		if (hmPrefixOrPageClasses.containsKey(strPageName))
		{
			strClassName = (String)hmPrefixOrPageClasses.get(strPageName);
		}

		return strClassName;
	}

}
