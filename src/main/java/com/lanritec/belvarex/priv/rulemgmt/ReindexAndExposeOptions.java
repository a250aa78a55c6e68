/*
 * Carries the options for a reindex and expose request, filled in through setters and then checked
 * by validate(). validate() runs four checks in a fixed order. The included classes must be
 * non-blank. When reIndex is set, the reindex type must name a ReIndexType constant. Any start and
 * end date strings are parsed into startTimestamp and endTimestamp. A pzInsKey range is allowed
 * only for a single class without descendants. The timestamps are filled in as a side effect of
 * validate(), so a caller that supplies string dates should read the timestamps only after
 * validate() returns. Included and excluded classes are comma-separated strings that tokenize()
 * turns into sorted sets without duplicates.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ExposeFilter;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ReindexAndExposeOptions extends RequestIN
{
	/**
	 * The VERSION identifier for this class.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ReindexAndExposeOptions.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * Separator tokenize() uses to split the included and excluded class strings.
	 */
	private static final String COMMA     = ",";
	
	/**
	 * The starting instance key for a range
	 */
	private String  appInskey;

	/**
	 * The starting instance key for a pzInsKey range. When both startKey and endKey are non-blank,
	 * validatePzInsKeyRange limits the request to one class.
	 */
	private String  startKey;
	/**
	 * The ending instance key for a range
	 */
	private String  endKey;
	/**
	 * The starting key date time for a range
	 */
	private String  startDate;
	/**
	 * The ending key date time for a range
	 */
	private String  endDate;
	/**
	 * The commit rate
	 */
	private int commitRate;
	/**
	 * The user name
	 */
	private String userName;
	/**
	 * Password 
	 */
	private String passWord;	
	
	/**
	 * Rebuild Index
	 */
	private boolean reIndex;
	
	/**
	 * Validate flag
	 */
	private boolean validate;
	
	
	/**
	 * The number of worker threads
	 */
	private int numOfThreads;
	
	/**
	 * The batch size for batching of work
	 */
	private int batchSize;
	
	/**
	 * The response Time Out value
	 */
	private int responseTimeOut;
	
	/**
	 * The type of classes to reindex PEGA, NONPEGA OR FULL
	 */
	private String reindexType;
	
	/**
	 * For use in publishing the access group
	 */
	private String accessGroup;
	
	/**
	 * The columns to update
	 */
	private List<String> columnToUpdate;
	/**
	 * For use with set of classes to reindex/re-expose
	 */
	private String classesIncluded;
	/**
	 * For use with excluding set of classes to reindex/re-expose
	 */
	private String classesExcluded;
	/**
	 * For use with defining the starting updatetimestamp
	 */
	private Timestamp startTimestamp;
	/**
	 * For use with defining the ending updatetimestamp
	 */
	private Timestamp endTimestamp;
	
	/**
	 * The version being upgraded from
	 */
	private String upgradeFromVersion;
	
	/**
	 * Include descendant classes
	 */
	private boolean includeDescendents;
	
	/**
	 * Exclude descendant classes
	 */
	private boolean excludeDescendents;
	
	/**
	 * Appended to toString. No other use appears in this class.
	 */
	private boolean updateRuleSummary;
	
	private List<String> ruleSetList;
	
	/**
	 * The termination date and time
	 */
	private Date terminationTime;
	
	/**
	 * The Expose filters
	 */
	private List<ExposeFilter> exposeFilters;

	/**
	 * Execute reindex and expose service even if some of the indexes are modified 
	 */	
	private boolean runWithOutModifiedIndexDefinitions;

	
	public Date getTerminationTime()
	{
		return terminationTime;
	}

	public void setTerminationTime(Date referenceDateTime)
	{
		terminationTime = referenceDateTime;
	}

	public List<ExposeFilter> getExposeFilters()
	{
		return exposeFilters;
	}

	public void setExposeFilters(List<ExposeFilter> exposeFilters)
	{
		this.exposeFilters = exposeFilters;
	}

	
	public void setClassesIncluded(String classesIncluded)
	{
		this.classesIncluded = classesIncluded;
	}

	public void setIncludeDescendents(boolean includeDescendents)
	{
		this.includeDescendents = includeDescendents;
	}

	public void setClassesExcluded(String classesExcluded)
	{
		this.classesExcluded = classesExcluded;
	}

	public void setExcludeDescendents(boolean excludeDescendents)
	{
		this.excludeDescendents = excludeDescendents;
	}
	
	 
	public void setStartKey(String startKey)
	{
		this.startKey = startKey;
	}

	public void setEndKey(String endKey)
	{
		this.endKey = endKey;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}
	
	
	public void setReIndex(boolean reIndex)
	{
		this.reIndex = reIndex;
	}


	public void setReindexType(String reindexType)
	{
		this.reindexType = reindexType;
	}


	public void setCommitRate(int commitRate)
	{
		this.commitRate = commitRate;
	}


	public void setNumOfThreads(int numOfThreads)
	{
		this.numOfThreads = numOfThreads;
	}

	public String getClassesIncluded()
	{
		return classesIncluded;				
	}
	public boolean includeDescendents()
	{
		return includeDescendents;
	}
	public String getClassesExcluded()
	{
		return classesExcluded;
	}
	public boolean excludeDescendents()
	{
		return excludeDescendents;
	}
	public String getStartKey()
	{
		return startKey;
	}
	public String getEndKey()
	{
		return endKey;
	}

	public int getBatchSize()
	{
		return batchSize;
	}

	public void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}
	public String getStartDate()
	{
		return startDate;
	}
	public String getEndDate()
	{
		return endDate;
	}
	
	
	public boolean isReIndex()
	{
		return reIndex;
	}
	public String getReindexType()
	{
		// An unset (null) type falls back to NONPEGA, and toString reports that default too. An
		// empty string is returned as it is, so validateReIndexType rejects it when reIndex is
		// true.
		if(reindexType==null)
		{
			return ReIndexType.NONPEGA.name();
		}
		return reindexType;
	}
	public int getCommitRate()
	{
		return commitRate;
	}
	public int getNumOfThreads()
	{
		return numOfThreads;
	}
	

	
	
	public boolean isValidate()
	{
		return validate;
	}
	
	public String getAccessGroup()
	{
		return accessGroup;
	}

	public void setAccessGroup(String accessGroup)
	{
		this.accessGroup = accessGroup;
	}

	public void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	/**
	 * Builds a fresh set on every call from the current string. For example, " B, A ,,B" gives [A,
	 * B], and null or blank input gives an empty set.
	 */
	public Set<String> getIncludedClassList()
	{
		return tokenize(getClassesIncluded());
	}
	public Set<String> getExcludedClassList()
	{
		return tokenize(getClassesExcluded());
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassWord()
	{
		return passWord;
	}

	public void setPassWord(String passWord)
	{
		this.passWord = passWord;
	}

	public List<String> getColumnToUpdate()
	{
		return columnToUpdate;
	}

	public void setColumnToUpdate(List<String> columnToUpdate)
	{
		this.columnToUpdate = columnToUpdate;
	}
	
	public Timestamp getStartTimestamp()
	{
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp)
	{
		this.startTimestamp = startTimestamp;
	}

	public Timestamp getEndTimestamp()
	{
		return endTimestamp;
	}
	
	public void setEndTimestamp(Timestamp endTimestamp)
	{
		this.endTimestamp = endTimestamp;
	}

	public String getUpgradeFromVersion()
	{
		return upgradeFromVersion;
	}

	public void setUpgradeFromVersion(String upgradeFromVersion)
	{
		this.upgradeFromVersion = upgradeFromVersion;
	}
	
	/**
	 * Returns true if it is to run with out modified index definitions
	 * @return
	 */
	public boolean isRunWithOutModifiedIndexDefinitions()
	{
		return runWithOutModifiedIndexDefinitions;
	}
	
	/**
	 * Sets true if it is to run with out modified index definitions
	 * @param runWithOutModifiedIndexDefinitions
	 */
	public void setRunWithOutModifiedIndexDefinitions(boolean runWithOutModifiedIndexDefinitions)
	{
		this.runWithOutModifiedIndexDefinitions = runWithOutModifiedIndexDefinitions;
	}


	public boolean isUpdateRuleSummary() {
		return updateRuleSummary;
	}

	public void setUpdateRuleSummary(boolean updateRuleSummary) {
		this.updateRuleSummary = updateRuleSummary;
	}

	public List<String> getRuleSetList() {
		return ruleSetList;
	}

	/**
	 * The pzInsKey of the application whose rulesets the population runs with.
	 */
	public String getAppInskey() {
		return appInskey;
	}

	public void setAppInskey(String appInskey) {
		this.appInskey = appInskey;
	}

	public void setRuleSetList(List<String> ruleSetList) {
		this.ruleSetList = ruleSetList;
	}

	/**
	 * The first failing check throws IllegalArgumentException and the later checks do not run. For
	 * example, a bad reindex type leaves the timestamps unset.
	 */
	@Override
	public void validate()
	{
		validateClassesIncluded();
		validateReIndexType();
		validateAndSetStartAndEndDates();
		validatePzInsKeyRange();
	}

	
	/**
	 * Runs only when both keys are non-blank, and a single key on its own is not checked. For
	 * example, classes "A,B" with both keys set, or "A" with includeDescendents true, are
	 * rejected.
	 */
	private void validatePzInsKeyRange()
	{
		Set<String> classList = tokenize(getClassesIncluded());
		if(isValid(getStartKey()) && isValid(getEndKey())){
			if(classList.size()>1 || includeDescendents()) {
				throw new IllegalArgumentException("You may only specify one class with no descendants when providing a pzInsKey range.");
			}
		}
	}

	
	public void validateClassesIncluded()
	{
		

		// Rejects null, empty and whitespace-only values.
		if(!isValid(getClassesIncluded()))
		{
			throw new IllegalArgumentException("Invalid Included Classes " + "Argument "+ getClassesIncluded());
		}
		
	}

	/**
	 * validate() does not call this check, so a caller that needs it must call it separately.
	 */
	public void validateLogPage()
	{
		if(getLogPage()==null)
		{
			throw new IllegalArgumentException("Input Log Page cannot be null");
		}
	}
	/**
	 * The type is upper-cased before the lookup, so "pega" is accepted, but the stored field keeps
	 * its original case. getReindexType never returns null, so toUpperCase cannot fail here.
	 */
	public void validateReIndexType()
	{
		if(isReIndex())
		{
			String reIndexType = getReindexType();
			try
			{
				ReIndexType.valueOf(reIndexType.toUpperCase());
			}
			catch(IllegalArgumentException iae)
			{
				// valueOf's own exception is replaced by a message that lists the accepted types.
				throw new IllegalArgumentException("Please use a valid type for reindexing. PEGA/NONPEGA/FULL");
			}
		}
	}
	
	/**
	 * Each date is optional. A blank string is skipped and leaves its timestamp as it was, for
	 * example a value set directly through setStartTimestamp. A parse failure is turned into
	 * IllegalArgumentException with the expected format.
	 */
	private void validateAndSetStartAndEndDates()
	{
		String startDateString = getStartDate();
		if(isValid(startDateString))
		{
			try
			{
				long aStart = parseDate(startDateString);
				setStartTimestamp(new Timestamp(aStart));
			}
			catch (InvalidValueException e)
			{
				throw new IllegalArgumentException(
						"cannot parse date/time for Start Date parameter, expected format: yyyyMMddTHHmmss.SSS");
			}
		}

		String endDateString = getEndDate();
		if(isValid(endDateString))
		{
			try
			{
				long aEnd = parseDate(endDateString);
				setEndTimestamp(new Timestamp(aEnd));
			}
			catch (InvalidValueException e)
			{
				throw new IllegalArgumentException(
						"cannot parse date/time for End Date parameter, expected format: yyyyMMddTHHmmss.SSS");
			}
		}
	}
	private long parseDate(String dateString){
		// Parses the string, formats the result as an internal date-time string, and parses that
		// string into epoch milliseconds for the Timestamp constructor.
		return PRDateFormat.parseIDTtoLong(
                PRDateFormat.formatInternalDateTime(
                    	PRDateFormat.parseAsDateTime(null, null, null, dateString)));
	}

	/**
	 * Tokens are trimmed, and blank ones are dropped. The TreeSet sorts the names and keeps one
	 * copy of each, and null or blank input returns an empty set.
	 */
	private Set<String> tokenize(String input)
	{
		Set<String> result = new TreeSet<>();
		if(!isValid(input)) {
			return result;
		}
		String[] tokens = input.split(COMMA);
		for(String token:tokens) {
			String trimmedToken = token.trim();
			if(isValid(trimmedToken))
			{
				result.add(trimmedToken);
			}
		}
		return result;
	}
	
    private boolean isValid(String value)
    {
        // trim() removes leading and trailing characters at or below a space, so a value made only
        // of such characters counts as not valid.
        return (value != null && value.trim().length() > 0);
    }
	
	/**
	 * Appends a fixed subset of the options. userName, passWord, the timestamps, the filters and
	 * the other fields not listed here do not appear.
	 */
	@Override
	public String toString()
	{
		ToStringBuilder info = new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE);
		// A null caller type is appended as it is, and otherwise its name is appended.
		info.append("CallerType", EmptyUtils.isNull(getCallerType()) ? getCallerType() : getCallerType().getName());
		info.append("ClassesIncluded", getClassesIncluded());
	  	info.append("IncludeDescendents", includeDescendents());
	  	info.append("ClassesExcluded", getClassesExcluded());
	  	info.append("ExcludeDescendents", excludeDescendents());
	  	info.append("StartKey", getStartKey());
	  	info.append("EndKey", getEndKey());
	  	info.append("StartDate", getStartDate());
	  	info.append("EndDate", getEndDate());
	  	info.append("Reindex", isReIndex());
	  	info.append("ReindexType", getReindexType());
	  	info.append("CommitRate", getCommitRate());
	  	info.append("NumOfThreads", getNumOfThreads());
	  	info.append("AccessGroup", getAccessGroup());
	  	info.append("BatchSize", getBatchSize());
	  	info.append("UpdateRuleSummary",isUpdateRuleSummary());

		return info.toString();
	}
}
