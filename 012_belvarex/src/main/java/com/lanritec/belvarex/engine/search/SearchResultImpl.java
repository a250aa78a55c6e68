/*
 * Holds one search hit as strings for the SearchResult interface: rule fields for rule and data
 * hits, and work fields plus a score for work hits. RuleSearch fills it through setters right
 * after the empty constructor, and each field stays null until set. The rule-side setters are
 * protected, so only the package and subclasses can change them, while the work and class setters
 * are public.
 */
package com.lanritec.belvarex.engine.search;

import com.lanritec.belvarex.pub.util.SearchResult;

public class SearchResultImpl implements SearchResult {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register(
            "$Id: SearchResultImpl.java,v 1.7 2006/05/09 19:09:16 devuser2 Exp $"); //$NON-NLS-1$

    /**
     * Rule-side fields, filled for rule and data hits. RuleSearch stores "" rather than null for
     * ruleset, version, updater, update time and availability.
     */
    private String mRuleset;
    private String mRulesetVersion;
    private String mRuleInsKey;
    private String mRuleObjClass;
    private String mRuleInsName;
    private String mUpdatedBy;
    private String mUpdatedOn;
    private String mAvailability;

    /**
     * Work-side fields, filled only for work hits; workClass takes the document's object-class
     * value.
     */
    private String workId;
    private String workLabel;
    private String workStatus;
    private String workClass;
    private String workCreatedOn;
    private String workOriginator;
    /**
     * Stored as formatted text such as "87%", not as the raw float score.
     */
    private String score;

    public String getScore() {
        return score;
    }

    public void setScore(float resultScore) {

        // Convert 0.0->1.0 range to 0% to 100%
        Integer percentScore = com.lanritec.belvarex.priv.util.IntegerPool.get(new Float(resultScore * 100).intValue());
        score = percentScore.toString() + "%"; //$NON-NLS-1$
    }

    public SearchResultImpl() {
        /*
         * empty constructor -- to construct properties to retrieve results from
         * the rule index.
         */
    }

    public String getRuleInsKey() {
        return mRuleInsKey;
    }

    protected void setRuleInsKey(String aRuleInsKey) {
        mRuleInsKey = aRuleInsKey;
    }

    public String getRuleset() {
        return mRuleset;
    }

    protected void setRuleset(String aRuleset) {
        mRuleset = aRuleset;
    }

    public String getRulesetVersion() {
        return mRulesetVersion;
    }

    protected void setRulesetVersion(String aRulesetVersion) {
        mRulesetVersion = aRulesetVersion;
    }

    public String getAvailability() {
        return mAvailability;
    }

    protected void setAvailability(String availability) {
        this.mAvailability = availability;
    }

    public String getRuleInsName() {
        return mRuleInsName;
    }

    protected void setRuleInsName(String ruleInsName) {
        this.mRuleInsName = ruleInsName;
    }

    public String getUpdatedBy() {
        return mUpdatedBy;
    }

    protected void setUpdatedBy(String updatedBy) {
        this.mUpdatedBy = updatedBy;
    }

    public String getUpdatedOn() {
        return mUpdatedOn;
    }

    protected void setUpdatedOn(String updatedOn) {
        this.mUpdatedOn = updatedOn;
    }

    public void setRuleClass(String aObjClass) {
        mRuleObjClass = aObjClass;
    }

    public String getRuleClass() {
        return mRuleObjClass;
    }

    public String getWorkClass() {
        return workClass;
    }

    public void setWorkClass(String workClass) {
        this.workClass = workClass;
    }

    public String getWorkCreatedOn() {
        return workCreatedOn;
    }

    public void setWorkCreatedOn(String workCreatedOn) {
        this.workCreatedOn = workCreatedOn;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getWorkLabel() {
        return workLabel;
    }

    public void setWorkLabel(String workLabel) {
        this.workLabel = workLabel;
    }

    public String getWorkOriginator() {
        return workOriginator;
    }

    public void setWorkOriginator(String workOriginator) {
        this.workOriginator = workOriginator;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }
}
