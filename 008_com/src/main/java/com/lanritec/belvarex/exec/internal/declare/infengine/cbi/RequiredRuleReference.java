package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * <p>This class represents the result of a validation pass by
 * a rule instance. Results are generally from resolving a
 * characteristic at runtime. Rules can have 0-n required 
 * references; these are considered <i>dependencies</i>, where
 * a given <tt>RequiredRuleReference</tt> instance points to 
 * another rule instance that should not be deleted, else a 
 * broken weakly-typed reference will occur.</p>
 */
public class RequiredRuleReference
{
	private static final String VERSION = ModuleVersion.register("$Id: RequiredRuleReference.java 596 2009-10-05 15:57:42Z jdoe $");
	
	/**
	 * Each field is read by its property name from the definition map, and the string
	 * representation below is built from these same values, so a change to any key changes both
	 * the getters and equality.
	 */
	public RequiredRuleReference(final StringMap aDefinition) {
		mChangeClass = aDefinition.getString("pxChangeClass");
		mChangeObjClass = aDefinition.getString("pxChangeObjClass");
		mChangePurpose = aDefinition.getString("pxChangePurpose");
		mRuleInsKey = aDefinition.getString("pxRuleKey");
		mRuleSet = aDefinition.getString("pxRuleSet");
		mRuleSetVersion = aDefinition.getString("pxRuleSetVersion");
		
		// Generate a consistent string representation.
		mStringRep = mRuleInsKey + "[" + mRuleSet + ":" + mRuleSetVersion + "] is looking for a " + mChangeObjClass + " named \"" + mChangePurpose + "\", with a base definition on " + mChangeClass + '.';		
	}
	
	/**
	 * Equality compares this instance's string representation with the other object's toString(),
	 * so any object whose toString() yields the same text counts as equal, whatever its type.
	 */
	@Override
	public final boolean equals(final Object aInput) {
		if (aInput == null) {
			return false;
		}
		return mStringRep.equals(aInput.toString());
	}
	
	@Override
	public final int hashCode() {
		return mStringRep.hashCode();
	}
	
	@Override
	public final String toString() {
		return mStringRep;
	}
	
	public String getRequiredRuleObjClass () {
	    return mChangeObjClass;
	}
	
	public String getRequiredRulePurpose() {
	    return mChangePurpose;
	}
	
	public String getSourceRuleInsKey() {
	    return mRuleInsKey;
	}
	
    private final String mChangeClass;
    private final String mChangeObjClass;
	private final String mChangePurpose;
    private final String mRuleInsKey;
    private final String mRuleSet;
    private final String mRuleSetVersion;
    private final String mStringRep;

    /**
     * Adds a string estimate for each of the seven string fields plus seven field slots; the rule
     * key and the string representation use different estimator flags from the other five fields.
     */
    public final int estimateSize() {
        int size = 0;
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass,true,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeObjClass,true,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangePurpose,true,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleSet,true,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleSetVersion,true,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep,false,false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleInsKey,false,false);
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField()*7;

        return size;
    }
}
