package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSet;

/*
 * This class is not Serializable--it's only used in memory.
 */

public interface RuleCandidate extends RuleCharacteristics {
    /**
     * Candidates are held only in memory and are never persisted.
     */
    static final String VERSION = ModuleVersion.register("$Id: RuleCandidate.java 183948 2016-03-28 08:56:19Z AveryCole $");

    /**
     * This throws DatabaseException when the value behind infoName must be looked up.
     */
    String getAvailabilityConstant(String infoName) throws DatabaseException;
    
    boolean isQualified(); // Whether this rule should have any further qualification applied to it.

    boolean isHidingRule();
    boolean isDeletingRule();
    /**
     * When this is true, date circumstances are compared only within the same major version.
     */
    boolean sortDateCircumstanceWithinMajorVersion();

    RuleSet getRuleset();
    
    com.lanritec.belvarex.pub.database.ClassDefinition getObjectClass();
    String getAvailability();
    String getTemplateName();
    boolean hasPropertyCircumstance();
    boolean hasDateCircumstance();
    
    ClipboardPage getPage( com.lanritec.belvarex.data.external.access.EngineDatabase db );
    /**
     * When force is true, the page is loaded even if the one-argument overload would not load it.
     */
    ClipboardPage getPage( com.lanritec.belvarex.data.external.access.EngineDatabase db, boolean force );
    
    public com.lanritec.belvarex.pub.database.ClassDefinition getInstanceClass();
    
    /*
     * Ruleset candidates consider their equality to be related to their
     * identity in the ruleset. This includes what ruleset they came from. It,
     * therefore, does not include their content in the database or in memory.
     * If ruleset candidates differ in content only, they will be treated as
     * if one is a suffix of another. Only the one from the more specific ruleset
     * will be seen.
     */
    @Override
    public boolean equals(Object obj_cand);

    /**
     * This is an estimate used for sizing, not an exact byte count.
     */
    int estimateDataSize();
    @Override
    String toString();
    String toDebugString();
}
