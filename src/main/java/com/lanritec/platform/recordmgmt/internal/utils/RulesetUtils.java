package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for RuleSets
 *
 */
public class RulesetUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(RulesetUtils.class);
    
    private static final String PXOBJCLASS = "pxObjClass";
    private static final String RSVID = "pyRuleSetVersionID";
    private static final String RSNAME = "pyRuleSetName";
    private static final String RRSN = "Rule-RuleSet-Name";
    private static final String DELIM_VER = "-";

    @Inject
    public RulesetUtils() { /* Required for injection */ }
    
    /**
     * Returns the highest unlocked version for a specified ruleset
     * 
     * @param aTools Used for database/clipboard access
     * @param rs Ruleset to get the highest available version from
     * @param version Highest version to consider, blank for no limit
     * @param onlyHighest Whether or not only the highest version within the ruleset should be checked
     * @return The version, or an empty string if no unlocked version was found
     */
    public String getUnlockedVersionForRuleset(PegaAPI aTools, String rs, String version, boolean onlyHighest) {
        // Asks for at most one row; because the query sorts by version descending, that row is the
        // highest version at or below the limit.
        List<ClipboardPage> versions = getVersionsForRuleset(aTools, rs, version, 1, onlyHighest);

        if (versions.isEmpty()) {
            return "";
        }
        
        ClipboardPage entry = versions.get(0);
        // The top row can be secure only when onlyHighest is true, since secure rows are then
        // included. A locked highest version yields "" rather than falling back to a lower
        // unlocked one.
        return entry.getBoolean("pyVersionSecure") ? "" : entry.getString(RSVID);
    }

    /** Builds query to get versions for the specified ruleset (version) using the given maxRecords */
    public List<ClipboardPage> getVersionsForRuleset(PegaAPI aTools, String rs, String version, int maxRecords, boolean includeSecure) {
        // A blank ruleset returns an empty list without querying. Callers always get a non-null
        // list, even when the query fails.
        List<ClipboardPage> versions = new ArrayList<>();
        
        if (StringUtils.isBlank(rs)) {
            return versions;
        }
        
        ClipboardPage browsePage = aTools.createPage("Code-Pega-List", "");
        
        browsePage.putString("pyObjClass", "Rule-RuleSet-Version");
        browsePage.putString("pyListName", "ListSecure");
        browsePage.putString("pyMaxRecords", String.valueOf(maxRecords));
        browsePage.putString("pyGetClassGroupIfHead", "true");
        
        int index = 1;
        // Condition pages are numbered from 1, in the order they are added. Later conditions are
        // appended after this one.
        addCondition(browsePage, index++, "pyRuleSet", "=", rs);
        
        try {
            if (!StringUtils.isBlank(version)) {
                String highestVisibleVersion = version;
                // A five-character limit such as 01-02 is widened with a "-99" patch, so 01-02
                // becomes 01-02-99 and every patch of that minor version passes the "<=" test.
                if (highestVisibleVersion.length() == 5) {
                    highestVisibleVersion = highestVisibleVersion + "-99";
                }
                
                // A malformed limit returns an empty list rather than running an unbounded query.
                // The finally block still removes the browse page.
                if (!isValidRulesetVersion(highestVisibleVersion)) {
                    return versions;
                }
                
                // This is a string comparison, which orders correctly only because versions are
                // fixed-width and zero-padded.
                addCondition(browsePage, index++, RSVID, "<=", highestVisibleVersion);
            }
            
            if (!includeSecure) {
                // This is the last condition, so the index is not advanced.
                addCondition(browsePage, index, "pyVersionSecure", "=", "false");
            }
    
            // Descending order is what lets callers that pass maxRecords = 1 take the first row as
            // the highest version.
            ClipboardPage orderByPage = browsePage.getProperty("pyOrderBy").getPageValue(1);
            orderByPage.putString(PXOBJCLASS, "Embed-OrderBy");
            orderByPage.putString("pyColumnName", RSVID);
            orderByPage.putString("pyDirection", "descending");
            
            try {
                aTools.getDatabase().list(browsePage, true);
            } catch (DatabaseException ee) {
                // A failed query is logged and not thrown. pxResults is then read as returned, so
                // the caller cannot tell a failure from "no versions".
                slf4jLog.error("Failed to retrieve ruleset versions for " + rs, ee);
            }
            
            ClipboardProperty pxResults = browsePage.getProperty("pxResults");
            
            for (int i = 1; i <= pxResults.size(); i++) {
                versions.add(pxResults.getPageValue(i));
            }
            
            return versions;
            
        } finally {
            // The browse page is always removed, including on early return. The result pages are
            // read while it is still on the clipboard.
            browsePage.removeFromClipboard();
        }
    }
    
    /** Adds a condition to a browse page */
    private void addCondition(ClipboardPage browsePage, int index, String conditionField, String operation, String value) {
        ClipboardPage whenCondition = browsePage.getProperty("pyCondition").getPageValue(index);
        whenCondition.putString("pyConditionFieldName", conditionField);
        whenCondition.putString("pyConditionOperation", operation);
        whenCondition.putString("pyConditionValue1", value);
    }
    
    /**
     * Checks whether or not the given string is a valid ruleset version.<br>
     * A valid version is of the form 01-01-01 and all digits have to be integer values
     *  
     * @param theVersion RuleSet version
     * @return Boolean value whether or not it is a valid ruleset version
     */
    public boolean isValidRulesetVersion(String theVersion) {
        if (theVersion == null) {
            return false;
        }
        
        // valid version is of form 01-01-01. Check the string length
        if (theVersion.length() != 8) {
            return false;
        }
        
        // valid ruleset version is of form 01-01-01. Check delimeter in 3rd and 6th position
        if (theVersion.charAt(2) != '-' || theVersion.charAt(5) != '-') {
            return false;
        }
        
        try {
            // check to see if all the digits are integer values
            if (Integer.parseInt(theVersion.substring(0, 2)) < 0 ||
                Integer.parseInt(theVersion.substring(3, 5)) < 0 ||
                Integer.parseInt(theVersion.substring(6)) < 0) {
                return false;
            }

        } catch (NumberFormatException aError) {
            // numbers weren't integers
            return false;
        }

        return true;
    }
    
    /**
     * Gets the ruleset name from given ruleset and version.
     * For eg., value = <code>SnapShot:01-01-01</code>, <code>SnapShot</code> is returned.
     * 
     * @param rulesetAndVersion Combined ruleset name and (optional) version
     * @return Ruleset getName portion of the passed-in string
     */
    public String getRulesetFromRsvString(String rulesetAndVersion) {
        // find the index where the : occur
        int indexOfColon = rulesetAndVersion.indexOf(':');

        // if no colon is present, we assume that it just an ruleset name
        if (indexOfColon != -1) {
            // extract ruleset name from combined
            return rulesetAndVersion.substring(0, indexOfColon);
        } 
        
        // With no colon, the whole string is treated as the ruleset name.
        return rulesetAndVersion;
    }
    
    /**
     * Gets the ruleset version from given ruleset and version.
     * For eg., value = <code>SnapShot:01-01-01</code>, <code>01-01-01</code> is returned.
     * 
     * @param rulesetAndVersion Combined ruleset name and (optional) version
     * @return Ruleset version portion of the passed-in string, empty string if no version
     */
    public String getVersionFromRsvString(String rulesetAndVersion) {
        // find the index where the : occur
        int indexOfColon = rulesetAndVersion.indexOf(':');

        // if no colon is present, we assume that there is no version
        if (indexOfColon != -1) {
            // extract version portion
            return rulesetAndVersion.substring(indexOfColon + 1);
        } 
        
        // With no colon there is no version, so "" is returned. For "A:" the result is also "".
        return "";
    }
    
    /**
     * Check if ruleset is in the given list of prerequisite rulesets
     * 
     * @param preRequisiteRulesets List of prerequisite rulesets to check against
     * @param rulesetToCheck Ruleset to see if it is in the given set of rulesets
     * @return True if the ruleset is in the list of prerequisite rulesets
     */
    public boolean isRulesetInDependencyChain(Collection<RuleSetSpecification> preRequisiteRulesets, String rulesetToCheck) {
        if (preRequisiteRulesets == null) {
            return false;
        }
        
        // Iterate over the list to compare each entry
        for (RuleSetSpecification rssEntry : preRequisiteRulesets) {
            // Names are compared exactly, so a branch ruleset does not match its base ruleset
            // here.
            if (rssEntry.getName().equals(rulesetToCheck)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Checks if the class has ruleset restrictions
     * 
     * @param aTools Used for creating a clipboard page for a class
     * @param className Name of class to check class restrictions on
     * @return Whether or not the class has restrictions on allowed rulesets
     */
    public boolean doesClassHaveRulesetRestrictions(PegaAPI aTools, String className) {
        ParameterPage params = new ParameterPage();
        params.putString("ClassName", className);
        // Restrictions are read from the class record page that D_pzClassRecord returns for the
        // given class name.
        ClipboardPage classPage = aTools.findPage("D_pzClassRecord", params);
        return doesClassHaveRulesetRestrictions(classPage);
    }
    
    /**
     * Checks if the class has ruleset restrictions
     * 
     * @param classPage Class Page to check for ruleset restrictions
     * @return Whether or not the class has restrictions on allowed rulesets
     */
    public boolean doesClassHaveRulesetRestrictions(ClipboardPage classPage) {
        // Get the rulesets within the class ruleset page
        ClipboardProperty pyValidRuleSets = classPage.getProperty("pyValidRuleSets");
        
        // Clipboard page lists are 1-based. An empty list, or one holding only blank names, means
        // the class is unrestricted.
        for (int i = 1; i <= pyValidRuleSets.size(); i++) {
            // If any ruleset in pyValidRuleSets is non-blank, then the class is ruleset restricted
            if (StringUtils.isNotBlank(pyValidRuleSets.getPageValue(i).getString(RSNAME))) {
                return true;
            }
        } 
        
        return false;
    }
    
    /**
     * Checks if the class is valid to be used in the given ruleset
     * 
     * @param ruleset Ruleset to check if it is restricted or not
     * @param classPage Class Page to get ruleset restrictions for
     * @return Whether or not the class and ruleset combination is allowed
     */
    public boolean isRulesetValidForClassRestrictions(String ruleset, ClipboardPage classPage) {
        // This becomes true once a non-blank allowed name is seen. Blank entries are ignored,
        // matching doesClassHaveRulesetRestrictions.
        boolean usesRestrictions = false;
        
        // Get the rulesets within the class ruleset page
        ClipboardProperty pyValidRuleSets = classPage.getProperty("pyValidRuleSets");
        
        // Iterate over the pages and compare the pyRuleSetName to the given ruleset
        for (int i = 1; i <= pyValidRuleSets.size(); i++) {
            String pyRuleSetName = pyValidRuleSets.getPageValue(i).getString("pyRuleSetName");
            
            if (StringUtils.isNotBlank(pyRuleSetName)) {
                usesRestrictions = true;   
                
                // Exact match, or a branch ruleset of the allowed ruleset
                if (ruleset.equals(pyRuleSetName) || ruleset.startsWith(pyRuleSetName + "_Branch_")) {
                    return true;
                }
            }
        }
        
        // If the class doesn't have ruleset restrictions, the ruleset is valid for it
        return !usesRestrictions;
    }
    
    /**
     * Returns a list of rulesets from a ruleset value list
     * 
     * @param pyRuleSetList String values containing rulesets, optionally with versions (ie Ruleset:01-01-01)
     * @param filter Filter used to filter out items in the List
     * @return List of rulesets from the ruleset value list
     */
    public List<String> getRulesetsFromRulesetValueList(ClipboardProperty pyRuleSetList, Predicate<String> filter) {
        // Stream the given clipboard property list then get the ruleset and filter out unwanted values
        return StreamSupport.stream(pyRuleSetList.spliterator(), false)
                .map(rs -> getRulesetFromRsvString(rs.getStringValue()))
                .filter(filter)
                .collect(Collectors.toList());
    }
    
    /**
     * Attempts to see if rsToCheck is "above" (ie overriding) rsToCompareAgainst within the given list.
     * 
     * @param listOfRulesets List to use to compare which of the given rulesets is "higher"
     *      Ideally the first entry will be the highest and the last will be the lowest (ie like the requestor thread ruleset stack)
     * @param rsToCheck Ruleset that you are sure is in the given list and you want to known is "higher" than rsToCompareAgainst
     * @param rsToCompareAgainst Ruleset that either is in the list of rulesets or doesn't exist at all
     * @return True only if rsToCheck is at the same index as rsToCompareAgainst (such as the same ruleset) or higher in the list (ie lesser index)
     * 
     */
    public boolean isRulesetAboveOther(List<String> listOfRulesets, String rsToCheck, String rsToCompareAgainst) {
        // Ruleset to check if it is in the list
        String theRs = rsToCheck;

        // Get the index of rsToCheck within the list- this will be -1 if it isn't in the list
        int idxOfRs = listOfRulesets.indexOf(theRs);
        
        // Branch rulesets are always correlate to their main ruleset when it comes to stuff like checking validity of hierarchy
        int idxOfBranch = theRs.indexOf("_Branch_");
        // The base name is used only when the exact name is missing, so a branch ruleset listed in
        // its own right keeps its own position.
        if (idxOfRs == -1 && idxOfBranch != -1) {
            // If rsToCheck isn't within the list, and it contains _Branch_, remove that section of the ruleset to check
            theRs = theRs.substring(0, idxOfBranch);
            // See if the known ruleset is within the list
            idxOfRs = listOfRulesets.indexOf(theRs);
        }
        
        // rsToCheck could still be -1, in which someone is attempting to pass in an invalid RSV
        if (idxOfRs != -1 && (
                // If rsToCompareAgainst wasn't in the ruleset list, then it will be -1 and rsToCheck is always "above" it
                listOfRulesets.indexOf(rsToCompareAgainst) == -1 ||
                // If rsToCompareAgainst is in the list, rsToCheck is "above" if they are at the same position (only when a branch ruleset is passed in) or rsToCheck is "above" it
                listOfRulesets.indexOf(rsToCompareAgainst) >= idxOfRs
            )) {
            // rsToCheck is in the ruleset and rsToCompareAgainst doesn't exist in it, or rsToCompareAgainst is at the same position or greater index
            return true;
        }
        
        return false;
    }
    
    /**
     * Evaluates whether a ruleset is anywhere in the list of given RSV entries
     * 
     * @param rs String ruleset to check as being within any of the list's entries
     * @param rsValueList Value list property containing ruleset (and optional version) strings
     * @return Boolean value whether or not rs is in any of the RSV entries
     */
    public boolean isRulesetInRulesetValueList(String rs, ClipboardProperty rsValueList) {
        // The value list entries are already reduced to ruleset names before this predicate runs,
        // so the extra reduction only strips a second colon part, if any.
        Predicate<String> isRulesetEqualToOther = check -> rs.equals(getRulesetFromRsvString(check));
        
        return !getRulesetsFromRulesetValueList(rsValueList, isRulesetEqualToOther).isEmpty();
    }
    
    /**
     * Checks whether the provided ruleset is a locale ruleset
     * 
     * @param aTools Used for invoking the library runtime
     * @param rs Ruleset to check
     * @return Whether or not the provided ruleset is a locale ruleset
     */
    public boolean isALocaleRuleset(PegaAPI aTools, String rs) {
        // The unboxing cast throws if the library call returns null.
        return (Boolean) aTools.invokeLibraryRuntime("pega_wb_rulemanagement", "IsALocaleRuleSet--(String)",
                new Object[] { rs });
    }
    
    /**
     * Returns the Rule-RuleSet-Name object page for a given ruleSetName.
     * If the caller needs to check if the ruleset is a "locale" ruleset, use {@link #isALocaleRuleset(PegaAPI, String)}.
     * <br><br>
     * If the ruleset could not be opened, then the method returns null.<p>
     * 
     * @param aTools Accessor to data
     * @param rs Ruleset to find the respective aspects of
     * @return Ruleset page if available
     */
    public ClipboardPage getRuleSetPage(PegaAPI aTools, String rs) {
        ClipboardPage rulesetPage;

        try {
            HashStringMap keys = new HashStringMap();
            keys.put(RSNAME, rs);
            keys.put(PXOBJCLASS, RRSN);
            // The ruleset is opened by its Rule-RuleSet-Name key. The result may be null when no
            // such instance exists.
            rulesetPage = aTools.getDatabase().open(keys, false);
        }
        catch (DatabaseException e) {
            slf4jLog.error("An exception occurred in database processing", e);
            // Database errors are logged and reported as null, the same as "not found".
            return null;
        }
        return rulesetPage;
    }

    /**
     * Returns the ruleset version when getting the secured or highest version value
     * 
     * @param aTools Used for invoking the library runtime
     * @param rsName Ruleset to check available versions of
     * @param getSecured Whether or not user is trying to get a secured version
     * @param getHighestVers Whether or not user is trying to get the highest version
     * @return Ruleset version based on highest/secure settings, empty string on failure
     */
    public String getRuleSetVersion(PegaAPI aTools, String rsName, boolean getSecured, boolean getHighestVers) {
        try {
            return (String) aTools.invokeLibraryRuntime("pega_rules_default", "GetRuleSetVersion--(String,boolean,boolean)", 
                    new Object[] { rsName, getSecured, getHighestVers });
        } catch (Exception e) {
            // Any failure, including a bad cast of the result, becomes "" rather than an
            // exception.
            slf4jLog.error("Exception while calling GetRuleSetVersion", e);
            return "";
        }
    }

    /**
     * Gets the value of the ruleSetType property for a Rule-RuleSet-Name page.
     *  
     * @param rsPage Ruleset Page to get the ruleset type from
     * @return RuleSet type for a given ruleset page
     */
    public String getRuleSetType(ClipboardPage rsPage) {
        // The class check prevents reading these fields from an unrelated page.
        if (rsPage != null && rsPage.getString(PXOBJCLASS).equals(RRSN)) {
            return rsPage.getString("pyRuleSetType");
        }

        return "";
    }
    
    /**
     * Checks to see whether the ruleset page is a test case ruleset or not
     * 
     * @param rsPage Ruleset Page to get whether is a test case ruleset or not
     * @return True if the ruleset is a test case ruleset, false otherwise
     */
    public boolean isATestCaseRuleset(ClipboardPage rsPage) {
        if (rsPage != null && rsPage.getString(PXOBJCLASS).equals(RRSN)) {
            return rsPage.getBoolean("pyIsTestRuleSet");
        }
        
        return false;
    }
    
    /**
     * Checks to see whether the ruleset page is a system specific ruleset or not
     * 
     * @param rsPage Ruleset Page to get whether is a system specific ruleset or not
     * @return True if the ruleset is a system specific ruleset, false otherwise
     */
    public boolean isASystemRuleset(ClipboardPage rsPage) {
        if (rsPage != null && rsPage.getString(PXOBJCLASS).equals(RRSN)) {
            return rsPage.getBoolean("pyIsSystemSpecific");
        }
        
        return false;
    }
    
    /**
     * Determines the comparative order of two ruleset versions<br>
     * The method will return a negative integer if the first argument is less than the second argument,
     * a positive integer if the first argument is greater than the second argument,
     * or zero if the two arguments are equal
     * 
     * @param aLeft String that represents the "left" ruleset version
     * @param aRight String that represents the "right" ruleset version. This argument must be in the same format as aLeft
     * @return int value that indicates the collating order of the two arguments
     * @throws java.lang.IllegalArgumentException If a version part is not an integer
     *  
     */
    public int compareRulesetVersions(String aLeft, String aRight)
    {
        // The split is on "-", so "01-02-03" becomes [01, 02, 03].
        String [] l = aLeft.split(DELIM_VER);
        String [] r = aRight.split(DELIM_VER);

        int i = 0;
        for (; i < l.length && i < r.length; i++)
        {
            int lVal, rVal;
            try 
            {
                lVal  = Integer.parseInt(l[i]);
                rVal  = Integer.parseInt(r[i]);
            }
            catch(Exception e)
            {
                throw new java.lang.IllegalArgumentException("Inputs were not valid Ruleset versions");
            }

            // The difference of two parsed parts keeps its sign. For 01-10 against 01-02 it is 10
            // - 2 = 8, so the left side is greater.
            int comp = lVal - rVal;

            if ( comp != 0 )
                return comp;
        }

        // With equal common parts, the longer version sorts lower. For example, 01-01-01 compared
        // with 01-01 returns -1.
        if (i < l.length)
            return -1;
        else if (i < r.length)
            return 1;

        return 0;
    }
}
