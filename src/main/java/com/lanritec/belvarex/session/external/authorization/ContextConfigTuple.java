package com.lanritec.belvarex.session.external.authorization;

import org.apache.commons.lang.builder.HashCodeBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * The ContextConfigTuple class encapsulates data uniquely identifying a subset
 * of a source's context parameter properties. The current implementation
 * includes only the access group name and the tenant ID.
 * 
 */
public final class ContextConfigTuple {
	/**
	 * Registered only for module version tracking; it is never read within this class.
	 */
	private static final String VERSION = ModuleVersion
			.register("$Id: ContextConfigTuple.java 69724 2013-09-24 19:19:02Z ChrisLane $");

	/**
	 * Both fields are final and set only in the constructor, so equals and hashCode stay stable
	 * while the tuple is a map key.
	 */
	private final String mAccessGroup;

	private final String mTenantID;

	/**
	 * Constructor
	 * 
	 * @param aAccessGroup
	 *            the access group name
	 * @param aTenantID
	 *            the tenant ID
	 */
	public ContextConfigTuple(String aAccessGroup, String aTenantID) {
		mAccessGroup = aAccessGroup;
		mTenantID = aTenantID;
	}

	/**
	 * @return the access group name
	 */
	public final String getAccessGroup() {
		return mAccessGroup;
	}

	/**
	 * @return the tenant id
	 */
	public final String getTenantID() {
		return mTenantID;
	}

	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
	@Override
	public boolean equals(Object o) {
        // Exact class match, not instanceof; the class is final, so both give the same result.
        boolean isEqual = (o != null && getClass() == o.getClass());

        if (isEqual) {
            ContextConfigTuple configTuple = (ContextConfigTuple) o;
            // EqualsBuilder compares with null handling, so two tuples whose fields are both null
            // count as equal.
            isEqual = (new EqualsBuilder()
                .append(mAccessGroup, configTuple.getAccessGroup())
                .append(mTenantID, configTuple.getTenantID())).isEquals();
        }
        
		return isEqual;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, in the same order, keeping the
		// equals/hashCode contract.
		return (new HashCodeBuilder().append(mAccessGroup).append(mTenantID))
				.hashCode();
	}
}
