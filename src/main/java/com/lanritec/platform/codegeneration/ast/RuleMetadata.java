/*
 * Holds the identifying strings of one rule plus a map of extra key-value pairs, and is handed to
 * a parser together with the input location. Each field is set once by a constructor. The extra
 * map is the only part that can change: addAdditionalKeyValue grows it, and getAdditionalKeyValues
 * hands out that same map, so a caller's edits change this instance too.
 */
package com.lanritec.platform.codegeneration.ast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Common data shared by all rules. We add new data here as we understand that all rules should have this data.
 *
 */
public class RuleMetadata {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final String pxInsKey;
    private final String pyRuleSet;
    private final String pyRuleSetVersion;
    private final String pxUpdateDateTime;
    private final String pzChecksum;
    private final String tracerKeyName;
    /**
     * Starts empty in both constructors; addAdditionalKeyValue is the only method here that fills
     * it.
     */
    private final Map<String,String> additionalKeyValues;
    
    /**
     * Defaults every string to empty, except the checksum, which starts as "0".
     */
    public RuleMetadata () {    
        // default Metadata
        pxInsKey="";
        pyRuleSet="";
        pyRuleSetVersion="";
        pxUpdateDateTime="";
        pzChecksum="0";
        tracerKeyName="";
        additionalKeyValues = new HashMap<>();
    }

    public RuleMetadata(String pxInsKey, String pyRuleSet, String pyRuleSetVersion, String pxUpdateDateTime, String pzChecksum, String tracerKeyName) {
        super();
        this.pxInsKey = pxInsKey;
        this.pyRuleSet = pyRuleSet;
        this.pyRuleSetVersion = pyRuleSetVersion;
        this.pxUpdateDateTime = pxUpdateDateTime;
        this.pzChecksum = pzChecksum;
        this.tracerKeyName = tracerKeyName;
        // Extra entries start empty here too, but in a HashStringMap rather than the plain HashMap
        // of the no-argument constructor.
        this.additionalKeyValues = new HashStringMap();
    }

    public String getInsKey() {
        return this.pxInsKey;
    }

    public String getRulesetName() {
        return this.pyRuleSet;
    }

    public String getRuleSetVersion() {
        return this.pyRuleSetVersion;
    }

    public String getUpdateDateTime() {
        return this.pxUpdateDateTime;
    }

    public String getChecksum() {
        return this.pzChecksum;
    }

    public String getTracerKeyName() {
        return this.tracerKeyName;
    }

    /**
     * Merges the given entries into the existing map: earlier entries are kept, and a key already
     * present takes the new value.
     */
    public void addAdditionalKeyValue(Map<String, String> additionalKeyValues) {
        this.additionalKeyValues.putAll(additionalKeyValues);
    }

    public Map<String, String> getAdditionalKeyValues() {
        return this.additionalKeyValues;
    }

    @Override
    public String toString() {
        return String.format("RuleMetadata[pxInsKey=%s, pyRuleSet=%s, pyRuleSetVersion=%s, pxUpdateDateTime=%s, pzChecksum=%s, tracerKeyName=%s, additionalKeyValues=%s]", pxInsKey, pyRuleSet, pyRuleSetVersion, pxUpdateDateTime, pzChecksum, tracerKeyName, additionalKeyValues);
    }
}
