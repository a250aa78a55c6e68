/*
 * Holds a user's tracer options and converts them to and from a flat string map. update, also run
 * by the map constructor, reads two "true"/"false" master switches, a set of single-letter Y/N
 * flags through fromArgumentMap, any keys prefixed eventType or ruleSet, and a semicolon-separated
 * page-name list; toMap writes the same kinds of keys back. The trace getters OR each flag with
 * traceAllEventTypes, and isEventTraceable maps event type names onto those getters, so switching
 * on all event types overrides every individual flag. isRuleSetTraceable answers the same question
 * for rule sets from traceAllRulesets and the collected rule set names.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class represents the tracer settings which can be changed by the user
 */
public class TracerSettingsImpl implements TracerSettings, Serializable
{
	private static final long serialVersionUID = -2704057939203141633L;

	private static final String VERSION = ModuleVersion.register("$Id: TracerSettingsImpl.java 205447 2016-07-27 06:14:46Z devuser $");
	private static final LogHelper oLog = new LogHelper(TracerSettingsImpl.class);

	/**
	 * These break flags are rewritten from Y/N entries by fromArgumentMap on each update and
	 * exported as Y/N by toArgumentMap; isEventTraceable never consults them.
	 */
	public boolean statusFailBreak = false;
	public boolean statusWarnBreak = false;
	public boolean exceptionBreak = false;

	/**
	 * Per-event switches that isEventTraceable reaches through the getters below, each of which
	 * also honours traceAllEventTypes.
	 */
	private boolean traceException = false;
	private boolean traceStepEnd = false;
	private boolean traceStepBegin = false;
	private boolean traceWhenBegin = false;
	private boolean traceWhenEnd = false;
	private boolean traceModelBegin = false;
	private boolean traceModelEnd = false;
	private boolean traceActionBegin = false;
	private boolean traceActionEnd = false;
	private boolean traceActivityBegin = false;
	private boolean traceActivityEnd = false;
	private boolean traceAutomation= false;
	private boolean traceAccessDenied = false;

	/**
	 * Display and collection flags that their getters return as stored, without the
	 * traceAllEventTypes override.
	 */
	private boolean expandJavaPage = false;
	private boolean abbreviateEvents = false;
	private boolean mCollectLocalVars = false;

	// Set of the event types to trace
	private Set mEventTypes = new HashSet();

	// Set of the rulesets we're looking for
	private Set mRuleSets = new HashSet();
	// Special Page names to trace
	private List<String> mPageNames = new ArrayList<String>();
	/**
	 * Master switches parsed with Boolean.valueOf in update, so only the text "true" in any letter
	 * case turns them on, and a missing key leaves them false.
	 */
	private boolean traceAllRulesets = false;
	private boolean traceAllEventTypes = false;




	/**
	 *  Default constructor
	 */
	public TracerSettingsImpl() {}




	/**
	 * Constructor using a map of arguments
	 * @param aParamMap map of parameters to initialize tracer settings
	 */
	public TracerSettingsImpl( Map aParamMap )
	{
		// Delegates to update, so a null map fails at the first get call and every key in the map
		// must be a String.
		update(aParamMap);
	}




	/**
	 *
	 * Returns true if the event type is to be traced
	 * @param aEventType event type
	 * @return boolean
	 */
	public boolean isEventTraceable( String aEventType )
	{
		// Checks run in priority order: the master switch, then the explicit set built from
		// eventType keys, then the fixed names below. For example, "Step Begin" with
		// traceStepBegin false still returns true if an eventType entry named it.
		if ( traceAllEventTypes )
			return true;

		if ( mEventTypes !=null && mEventTypes.contains( aEventType) )
			return true;

		// Each known name defers to its getter, which again ORs in traceAllEventTypes; a null or
		// unrecognised name falls through to false.
		if ("Activity Begin".equals(aEventType) )
			return isTraceActivityBegin();

		if ("Activity End".equals(aEventType) )
			return isTraceActivityEnd();

		if ("Automation".equals(aEventType) )
			return isTraceAutomation();

		if ("Step Begin".equals(aEventType) )
			return isTraceStepBegin();

		if ("Step End".equals(aEventType) )
			return isTraceStepEnd();

		if ("When Begin".equals(aEventType) )
			return isTraceWhenBegin();

		if ("When End".equals(aEventType) )
			return isTraceWhenEnd();

		if ("Data Transform Begin".equals(aEventType) )
			return isTraceModelBegin();

		if ("Data Transform End".equals(aEventType))
			return isTraceModelEnd();

		if ("Action Begin".equals(aEventType) )
			return isTraceActionBegin();

		if ("Action End".equals(aEventType) )
			return isTraceActionEnd();

		if( "Exception".equals( aEventType ) )
			return isTraceException();

		if( "Access Denied".equals( aEventType ) )
			return isTraceAccessDenied();


		return false;
	}




	/**
	 * Return true if the ruleset is to be traced
	 * @return boolean
	 */
	public boolean isRuleSetTraceable( String aRuleSet )
	{
		if ( traceAllRulesets )
			return true;

		// A missing or empty rule set name counts as traceable, so callers without one are not
		// filtered out here.
		if ( aRuleSet == null || aRuleSet.length() == 0 )
			return true;

		// Matching is exact and case-sensitive, following String equality in the HashSet.
		if ( mRuleSets != null )
			if ( mRuleSets.contains( aRuleSet) )
				return true;

		return false;
	}




	/**
	 * Return list of named pages to trace
	 * @return list of named pages
	 */
	public List<String> getNamedPagesToTrace()
	{
		// Returns a copy, so callers can change the list without altering these settings.
		return new ArrayList<String>( mPageNames );
	}


	/**
	 * Checks to see if all event types are traced
	 * @return boolean
	 */
	public boolean isTraceAllEventTypes()
	{
		return traceAllEventTypes;
	}



	/**
	 * Checks to see if all rulesets are traced
	 * @return boolean
	 */
	public boolean isTraceAllRulesets()
	{
		return traceAllRulesets;
	}



	/**
	 * Set traceAllEventType
	 * @param b value
	 */
	public void setTraceAllEventTypes( boolean b )
	{
		traceAllEventTypes = b;
	}


	/**
	 * Set traceAllRulesets
	 * @param b value
	 */
	public void setTraceAllRulesets( boolean b )
	{
		traceAllRulesets = b;
	}


	/**
	 * Update current settings with new ones
	 */
	public void update(Map aParamMap)
	{
		// Unlike the Y/N flags, these two keys use "true"/"false" text; Boolean.valueOf(null)
		// yields false, so an absent key turns the switch off rather than keeping its earlier
		// value.
		traceAllEventTypes = Boolean.valueOf((String)aParamMap.get("pzTraceAllEventTypes"));
		traceAllRulesets = Boolean.valueOf((String)aParamMap.get("pzTraceAllRulesets"));

		// Every flag is recomputed from this map, so flags missing from it become false; update
		// replaces the settings rather than merging them.
		fromArgumentMap(aParamMap);

		// Cleared before the scan so entries from an earlier update do not linger.
		mEventTypes.clear();
		mRuleSets.clear();
		mPageNames.clear();

		Iterator iter = aParamMap.keySet().iterator();

		while (iter.hasNext())
		{
			// Keys are cast to String, so a map with any other key type throws ClassCastException
			// here.
			String key = (String)iter.next();
			// Only the prefix matters, so eventType0 and eventType7 both match; the numeric suffix
			// is never parsed, and duplicate values collapse into one set entry.
			if (key.startsWith("eventType"))
			{
				mEventTypes.add((String)aParamMap.get(key));
				continue;
			}

			if (key.startsWith("ruleSet"))
			{
				mRuleSets.add((String)aParamMap.get(key));
				continue;
			}
		}

		// The page list is one value split on semicolons, so "A;B" gives A and B; String.split
		// drops trailing empty strings, so "A;B;" gives the same two names.
		String sValue =(String) aParamMap.get(TracerSettings.SETTING_TYPES.TAG_SETPAGENAMES.toString());
		if (sValue != null )
		{
			final String sNames[] = sValue.split(";");
			for ( String sName : sNames )
			{
				// Each name is logged only while debug logging is enabled.
				if (oLog.isDebugEnabled())
				{
					oLog.infoForced("Tracer session following page: " + sName );
				}
				mPageNames.add(sName);
			}
		}

	}




	/**
	 * Only a value of exactly one character equal to Y or y yields true; null, N, "Yes" or any
	 * other text yields false. argumentFromBoolean writes values in this same Y/N form.
	 */
	private boolean lookUpOneSetting( Map argumentMap, SETTING_TYPES tag )
	{
		String value = (String) argumentMap.get( tag.toString());

		if ( value == null)
			return false;

		if (value.length()!=1)
			return false;

		if (value.equalsIgnoreCase("N"))
			return false;

		if (value.equalsIgnoreCase("Y"))
			return true;

		return false;
	}




	/**
	 * Sets each Y/N flag from its tag and touches neither the master switches nor the collections,
	 * which update handles itself.
	 */
	private void fromArgumentMap( Map argumentMap )
	{
		statusFailBreak = lookUpOneSetting( argumentMap, SETTING_TYPES.TAG_STATUSFAILBREAK);
		statusWarnBreak = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_STATUSWARNBREAK);
		exceptionBreak = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_EXCEPTIONBREAK);

		traceStepBegin = lookUpOneSetting( argumentMap, SETTING_TYPES.TAG_TRACESTEPBEGIN);
		traceStepEnd = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACESTEPEND);

		traceWhenBegin = lookUpOneSetting( argumentMap, SETTING_TYPES.TAG_TRACEWHENBEGIN);
		traceWhenEnd = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEWHENEND);

		traceActivityBegin = lookUpOneSetting( argumentMap, SETTING_TYPES.TAG_TRACEACTIVITYBEGIN);
		traceActivityEnd = lookUpOneSetting( argumentMap, SETTING_TYPES.TAG_TRACEACTIVITYEND);

		traceModelBegin = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEMODELBEGIN);
		traceModelEnd = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEMODELEND);

		traceActionBegin = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEACTIONBEGIN);
		traceActionEnd = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEACTIONEND);

		traceAccessDenied = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEACCESSDENIED);
		traceException = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_TRACEEXCEPTION);

		expandJavaPage = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_EXPANDJAVAPAGE);
		abbreviateEvents = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_ABBREVIATEEVENTS);
		mCollectLocalVars = lookUpOneSetting(argumentMap, SETTING_TYPES.TAG_LOCALVARS);
	}




	/**
	 * Mirror of fromArgumentMap, writing each flag as Y or N under the same tag so a map produced
	 * by toMap can be passed back to update.
	 */
	private void toArgumentMap( Map aSettingsMap)
	{
		aSettingsMap.put( SETTING_TYPES.TAG_STATUSFAILBREAK.toString(), argumentFromBoolean(statusFailBreak));

		aSettingsMap.put( SETTING_TYPES.TAG_STATUSWARNBREAK.toString(), argumentFromBoolean(statusWarnBreak));
		aSettingsMap.put( SETTING_TYPES.TAG_EXCEPTIONBREAK.toString(), argumentFromBoolean(exceptionBreak));

		aSettingsMap.put( SETTING_TYPES.TAG_TRACESTEPBEGIN.toString(), argumentFromBoolean(traceStepBegin));
		aSettingsMap.put(SETTING_TYPES.TAG_TRACESTEPEND.toString(), argumentFromBoolean(traceStepEnd));

		aSettingsMap.put( SETTING_TYPES.TAG_TRACEWHENBEGIN.toString(), argumentFromBoolean(traceWhenBegin));
		aSettingsMap.put(SETTING_TYPES.TAG_TRACEWHENEND.toString(), argumentFromBoolean(traceWhenEnd));

		aSettingsMap.put( SETTING_TYPES.TAG_TRACEACTIVITYBEGIN.toString(), argumentFromBoolean(traceActivityBegin));
		aSettingsMap.put( SETTING_TYPES.TAG_TRACEACTIVITYEND.toString(), argumentFromBoolean(traceActivityEnd));

		aSettingsMap.put(SETTING_TYPES.TAG_TRACEMODELBEGIN.toString(), argumentFromBoolean(traceModelBegin));
		aSettingsMap.put(SETTING_TYPES.TAG_TRACEMODELEND.toString(), argumentFromBoolean(traceModelEnd));

		aSettingsMap.put(SETTING_TYPES.TAG_TRACEACTIONBEGIN.toString(), argumentFromBoolean(traceActionBegin));
		aSettingsMap.put(SETTING_TYPES.TAG_TRACEACTIONEND.toString(), argumentFromBoolean(traceActionEnd));

		aSettingsMap.put( SETTING_TYPES.TAG_TRACEACCESSDENIED.toString(), argumentFromBoolean(traceAccessDenied));
		aSettingsMap.put(SETTING_TYPES.TAG_TRACEEXCEPTION.toString(), argumentFromBoolean(traceException));

		aSettingsMap.put( SETTING_TYPES.TAG_EXPANDJAVAPAGE.toString(), argumentFromBoolean(expandJavaPage));
		aSettingsMap.put( SETTING_TYPES.TAG_ABBREVIATEEVENTS.toString(), argumentFromBoolean(abbreviateEvents));
		aSettingsMap.put( SETTING_TYPES.TAG_LOCALVARS.toString(), argumentFromBoolean(mCollectLocalVars));
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceAccessDenied()
	{
		// Non-short-circuit OR on booleans gives the same result as ||: true when either the
		// specific flag or the all-event-types switch is set.
		return traceAccessDenied | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceActivityBegin()
	{
		return traceActivityBegin | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceActivityEnd()
	{
		return traceActivityEnd | traceAllEventTypes;
	}




	public boolean isTraceAutomation()
	{
		return traceAutomation | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceException()
	{
		return traceException | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceModelBegin()
	{
		return traceModelBegin | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceModelEnd()
	{
		return traceModelEnd | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceActionBegin()
	{
		return traceActionBegin | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceActionEnd()
	{
		return traceActionEnd | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceStepBegin()
	{
		return traceStepBegin | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceStepEnd()
	{
		return traceStepEnd | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceWhenBegin()
	{
		return traceWhenBegin | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isTraceWhenEnd()
	{
		return traceWhenEnd | traceAllEventTypes;
	}




	/**
	 * @return boolean
	 */
	public boolean isExpandJavaPage()
	{
		// Unaffected by traceAllEventTypes, unlike the trace getters above.
		return expandJavaPage;
	}




	/**
	 * @return boolean
	 */
	public boolean isAbbreviateEvents()
	{
		return abbreviateEvents;
	}




	public final boolean isStatusFailBreak()
	{
		return statusFailBreak;
	}




	public final void setStatusFailBreak(boolean aStatusFailBreak)
	{
		this.statusFailBreak = aStatusFailBreak;
	}


	public final boolean isStatusWarnBreak()
	{
		return statusWarnBreak;
	}




	public final void setStatusWarnBreak(boolean aStatusWarnBreak)
	{
		this.statusWarnBreak = aStatusWarnBreak;
	}




	public final boolean isExceptionBreak()
	{
		return exceptionBreak;
	}




	public final void setExceptionBreak(boolean aExceptionBreak)
	{
		this.exceptionBreak = aExceptionBreak;
	}


	/**
	 * Read from the TAG_LOCALVARS entry; like the break flags, it ignores traceAllEventTypes.
	 */
	public boolean isLocalVariableCollectionEnabled()
	{
		return mCollectLocalVars;
	}


	@SuppressWarnings("unchecked")
	public Map toMap()
	{
		// Produces the key format that update reads, so update(toMap()) restores the flags, the
		// master switches and the page names.
		Map paramMap = new HashMap();
		paramMap.put("pzTraceAllEventTypes", String.valueOf(traceAllEventTypes));

		toArgumentMap(paramMap);

		Iterator iter = null;
		int i = 1;
		String key;
		String value;

		// Explicit event types are written only when not tracing all of them, so after a round
		// trip with the switch on, the set comes back empty.
		if ( !traceAllEventTypes )
		{
			// Keys run eventType1, eventType2 and so on, in the HashSet's iteration order, which
			// is unspecified.
			for( iter = mEventTypes.iterator(); iter.hasNext(); )
			{
				value = (String)iter.next();
				key = "eventType" + (i++);
				paramMap.put(key, value);
			}
		}


		paramMap.put("pzTraceAllRulesets", String.valueOf(traceAllRulesets));

		if ( !traceAllRulesets )
		{
			// Rule set keys start at ruleSet0 while event type keys start at eventType1; update
			// checks only the prefix, so both are read back.
			i = 0;
			for( iter = mRuleSets.iterator(); iter.hasNext(); )
			{
				value = (String)iter.next();
				key = "ruleSet" + (i++);
				paramMap.put(key, value);
			}
		}


		// Joins the names with semicolons and then drops the last one, so [A, B] builds "A;B;" and
		// stores "A;B"; with no names, an empty string is stored.
		String pageNames = "";

		for( String sName : mPageNames )
			pageNames += sName + ";";
		if ( pageNames.length() > 0 )
			pageNames = pageNames.substring(0, pageNames.length()-1 );

		paramMap.put( TracerSettings.SETTING_TYPES.TAG_SETPAGENAMES.toString(), pageNames );

		return paramMap;
	}



	/**
	 * Inverse of lookUpOneSetting: true becomes "Y" and false becomes "N".
	 */
	private String argumentFromBoolean( boolean argName)
	{
		if ( argName )
			return "Y";

		return "N";
	}
}
