/*
 * Carries one search request on top of the base SearchContent fields. It holds the user's query,
 * target indices, per-category result limits, user and portal context, the work search option,
 * rule sets and secured property class names. The copy constructor derives a new request from
 * another and starts its collections empty. setWorkSearchOption also adjusts the base class's
 * nested-query flags. toShortString and toString render the request for logging; toString adds the
 * base description and every field.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PegaSearchContent extends SearchContent implements PegaSearcherRequest {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Holds the text as entered. The copy constructor also loads it into the base query field.
   */
  private String userQuery;

  /**
   * Held by reference: the setter and the copy constructor share the caller's set rather than
   * copying it.
   */
  private Set<String> indices;

  private SearchType searchType;

  private boolean recents;

  private boolean nameSearch;

  private boolean attachmentHits;

  /**
   * Zero or negative means unset, and getAttachmentCount turns it into 10.
   */
  private int attachmentCount;

  /**
   * maxRules, maxData, maxWork and maxHelp are per-category result limits. Unlike attachmentCount
   * they get no default, so 0 stays 0.
   */
  private int maxRules;

  private int maxData;

  private int maxWork;

  private int maxHelp;

  private String userId;

  private String userTimezone;

  private PortalType portalType;

  private String className;

  private boolean classGroup;

  private SearchVersion searchVersion;

  // The extra option that User can choose to modify the search result
  private WorkSearchOption workSearchOption;

  private IndexType index;

  /**
   * Maps rule set name to version. A new instance keeps insertion order, while a copy starts with
   * an unordered HashMap.
   */
  private Map<String, String> rulesets;

  // Could be used to detect security violations of search query.
  private boolean securityViolated;

  /**
   * Holds secured property class names. It is insertion-ordered in a new instance and an unordered
   * HashSet in a copy.
   */
  private Set<String> securedProptoClassNameSet;
  // Returned Result Page Name
  private String resultPageName = "pySearchResults";

  /**
   * A fresh request searches work only and starts with empty rule-set and secured-name
   * collections. setWorkSearchOption is not called here, so the nested-query flags keep whatever
   * the base constructor set.
   */
  public PegaSearchContent() {
    this.workSearchOption = WorkSearchOption.WORK_ONLY;
    this.rulesets = new LinkedHashMap<>();
    this.securedProptoClassNameSet = new LinkedHashSet<>();
  }

  public PegaSearchContent(PegaSearchContent source) {
    // Passes "1" as the tracking id modifier to the base copy.
    this(source, "1");
  }

  /**
   * The fields index and resultPageName are not taken from source, so a copy has a null index and
   * the page name "pySearchResults". workSearchOption is assigned directly, so the nested-query
   * flags are not re-derived here.
   */
  public PegaSearchContent(PegaSearchContent source, String trackingIdModifier) {
    super(source, trackingIdModifier);
    this.userQuery = source.userQuery;
    // Overwrites whatever query the base copy set with the source's user text.
    this.query = source.userQuery;
    // The same set object as the source's, so changes to it show in both requests.
    this.indices = source.indices;
    this.recents = source.recents;
    this.nameSearch = source.nameSearch;
    this.attachmentHits = source.attachmentHits;
    this.attachmentCount = source.attachmentCount;

    this.userId = source.userId;
    this.userTimezone = source.userTimezone;
    this.portalType = source.portalType;
    this.className = source.className;
    this.classGroup = source.classGroup;
    this.maxRules = source.maxRules;
    this.maxData = source.maxData;
    this.maxWork = source.maxWork;
    this.maxHelp = source.maxHelp;
    this.searchVersion = source.searchVersion;
    this.workSearchOption = source.workSearchOption;
    this.searchType = source.searchType;
    // Rule sets and secured class names start empty rather than copied, and callers must add them
    // again.
    this.rulesets = new HashMap<>();
    this.securityViolated = source.securityViolated;
    this.securedProptoClassNameSet = new HashSet<>();
  }

  public String getUserQuery() {
    return userQuery;
  }

  @Override
  public void setUserQuery(String userQuery) {
    this.userQuery = userQuery;
  }

  public Set<String> getIndices() {
    return indices;
  }

  @Override
  public void setIndices(Set<String> indices) {
    this.indices = indices;
  }

  public boolean isRecents() {
    return recents;
  }

  public void setRecents(boolean recents) {
    this.recents = recents;
  }

  public boolean isNameSearch() {
    return nameSearch;
  }

  public void setNameSearch(boolean nameSearch) {
    this.nameSearch = nameSearch;
  }

  public boolean isAttachmentHits() {
    return attachmentHits;
  }

  public void setAttachmentHits(boolean attachmentHits) {
    this.attachmentHits = attachmentHits;
  }

  public int getAttachmentCount() {
    // Applies the default on read. A value of 0 or below is replaced by 10 and stored, so toString
    // shows 0 before this getter runs and 10 after it.
    if (attachmentCount <= 0) {
      attachmentCount = 10;
    }
    return attachmentCount;
  }

  public void setAttachmentCount(int attachmentCount) {
    this.attachmentCount = attachmentCount;
  }

  public String getUserId() {
    return userId;
  }

  @Override
  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getUserTimezone() {
    return userTimezone;
  }

  @Override
  public void setUserTimezone(String userTimezone) {
    this.userTimezone = userTimezone;
  }

  public PortalType getPortalType() {
    return portalType;
  }

  public void setPortalType(PortalType portalType) {
    this.portalType = portalType;
  }

  public String getClassName() {
    return className;
  }

  @Override
  public void setClassName(String className) {
    this.className = className;
  }

  public boolean isClassGroup() {
    return classGroup;
  }

  public void setClassGroup(boolean classGroup) {
    this.classGroup = classGroup;
  }

  public int getMaxRules() {
    return maxRules;
  }

  public void setMaxRules(int maxRules) {
    this.maxRules = maxRules;
  }

  public int getMaxData() {
    return maxData;
  }

  public void setMaxData(int maxData) {
    this.maxData = maxData;
  }

  public int getMaxWork() {
    return maxWork;
  }

  @Override
  public void setMaxWork(int maxWork) {
    this.maxWork = maxWork;
  }

  public int getMaxHelp() {
    return maxHelp;
  }

  public void setMaxHelp(int maxHelp) {
    this.maxHelp = maxHelp;
  }

  public boolean isSecurityViolated() {
    return securityViolated;
  }

  public void setSecurityViolated(boolean securityViolated) {
    this.securityViolated = securityViolated;
  }

  public SearchVersion getSearchVersion() {
    return searchVersion;
  }

  public void setSearchVersion(SearchVersion searchVersion) {
    this.searchVersion = searchVersion;
  }

  public WorkSearchOption getWorkSearchOption() {
    return workSearchOption;
  }

  public void setWorkSearchOption(WorkSearchOption workSearchOption) {
    // Flags are only ever set to true for ATTACHMENTS_ONLY and WORK_AND_ATTACHMENTS, and earlier
    // settings are not cleared. ATTACHMENTS_ONLY followed by WORK_AND_ATTACHMENTS leaves both
    // flags true. Any other option except ARCHIVED leaves the flags untouched.
    this.workSearchOption = workSearchOption;

    // Adjust the nested query flags to match the chosen option
    if (WorkSearchOption.ATTACHMENTS_ONLY == workSearchOption) {
      setOnlyNestedQuery(true);
    } else if (WorkSearchOption.WORK_AND_ATTACHMENTS == workSearchOption) {
      setIncludeNestedResults(true);
    } else if (WorkSearchOption.ARCHIVED == workSearchOption) {
      // ARCHIVED is the one option that clears both flags.
      setIncludeNestedResults(false);
      setOnlyNestedQuery(false);
    }
  }

  public IndexType getIndexType() {
    return index;
  }

  @Override
  public void setIndexType(IndexType index) {
    this.index = index;
  }

  /**
   * Returns the live map, so changing it changes this request.
   */
  public Map<String, String> getRuleSets() {
    return rulesets;
  }

  public void addRuleSet(String name, String version) {
    // Adding a name that is already present replaces its version.
    rulesets.put(name, version);
  }

  public Set<String> getSecuredProptoClassNameSet() {
    return securedProptoClassNameSet;
  }

  public void addToSecuredProptoClassNameSet(String securedProptoClassName) {
    // A duplicate name leaves the set unchanged.
    securedProptoClassNameSet.add(securedProptoClassName);
  }

  public SearchType getSearchType() {
    return searchType;
  }

  public void setSearchType(SearchType aSearchType) {
    searchType = aSearchType;
  }

  @Override
  public String getResultPageName() {
    return resultPageName;
  }

  @Override
  public void setResultPageName(String resultPageName) {
    this.resultPageName = resultPageName;
  }

  /**
   * Return a short string representing the current {@link PegaSearchContent}.
   */
  public String toShortString() {

    // Unlike toString, this form omits limits, user data, rule sets, security fields and the base
    // description.
    StringBuilder builder = new StringBuilder();

    builder.append("PegaSearchContent [");

    builder
        .append("searchType=").append(searchType)
        .append(", searchVersion=").append(searchVersion)
        .append(", className (V7)=").append(className)
        .append(", index=").append(index)
        .append(", indices (high level)=").append(indices)
        .append(", nameSearch=").append(nameSearch)
        .append(", workSearchOption=").append(workSearchOption)
        .append(", fields=").append(getFields())
        .append(", standardFields=").append(getStandardFields())
        .append(", searchInProperty=").append(getSearchInProperty())
        .append(", classGroup=").append(classGroup)
        .append(", filterLogic=").append(getFilterLogic())
        .append(", filters=").append(getFilters())
        .append(", policyFilterLogic=").append(getPolicyFilterLogic())
        .append(", policyFilters=").append(getPolicyFilters())
        .append(", sortFields=").append(getSortFields())
        .append(", resultPageName=").append(getResultPageName())
    ;

    builder.append("]");

    return builder.toString();
  }

  @Override
  public String toString() {

    StringBuilder builder = new StringBuilder();

    builder.append("PegaSearchContent [");

    // The base fields are written first, which is why the next entry begins with a comma.
    describeInto(builder); // base search content description

    // Fields are read directly rather than through getters, so an unset attachmentCount prints as
    // 0.
    builder
        .append(", searchType=").append(searchType)
        .append(", searchVersion=").append(searchVersion)
        .append(", className (V7)=").append(className)
        .append(", index=").append(index)
        .append(", indices (high level)=").append(indices)
        .append(", nameSearch=").append(nameSearch)
        .append(", workSearchOption=").append(workSearchOption)
        .append(", recents=").append(recents)
        .append(", maxWork=").append(maxWork)
        .append(", maxData=").append(maxData)
        .append(", maxRules=").append(maxRules)
        .append(", maxHelp=").append(maxHelp)
        .append(", attachmentCount=").append(attachmentCount)
        .append(", rulesets=").append(rulesets)
        .append(", userTimezone=").append(userTimezone)
        .append(", attachmentHits=").append(attachmentHits)
        .append(", securityViolated=").append(securityViolated)
        .append(", classGroup=").append(classGroup)
        .append(", portalType (V6)=").append(portalType)
        .append(", resultPageName=").append(resultPageName)
        .append(", securedProptoClassNameSet=").append(securedProptoClassNameSet)
    ;

    builder.append("]");

    return builder.toString();
  }

}
