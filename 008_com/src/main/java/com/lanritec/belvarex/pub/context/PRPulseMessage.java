package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

/**
 * PulseMessage is a message that a system receives to perform work based on some data that was changed or inserted
 *
 *
 */
public class PRPulseMessage implements Serializable {

	/**
	 * Version information for this class.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseMessage.java 137178 2015-05-21 18:13:59Z DevUserI $");

	/**
	 * Must stay fixed, or serialized messages already sent between nodes can no longer be read.
	 */
	private static final long serialVersionUID = 6115788503067364639L;

	private String pzInsKey;
	private String pulseType;
	private String sourceNode; /* The node that created the record */
	private String systemName;
	private String className;
	private String parameters;
	/**
	 * Set when the message is built, and ignored by equals and hashCode.
	 */
	private Date createDate;
	private String tenantID;

	/**
	 * Both flags start false, and no constructor sets them.
	 */
	private boolean performOnThisNode;
	private boolean performOnAllSystems;

	/**
	 * Creates a PulseMessage
	 * @param aPulseType - Type of pulse message
	 * @param aPzInsKey - Key of data that generated the pulse message
	 * @param aSourceNode - Value that denotes the node from which the pulse message originated
	 * @param aSystemName - Name of system
	 * @param aClassName - Class of data that generated the pulse message
	 * @param aParameters - Parameters of the pulse message
	 * @param aTenantID - Tenant that the pulse message originated in
	 */
	public PRPulseMessage(String aPulseType, String aPzInsKey, String aSourceNode, String aSystemName,
							String aClassName, String aParameters, String aTenantID) {
		this.pulseType = aPulseType;
		this.pzInsKey = aPzInsKey;
		this.sourceNode = aSourceNode;
		this.systemName = aSystemName;
		this.className = aClassName;
		this.parameters = aParameters;
		// Stamped at construction, so two messages built from the same values still get different
		// dates.
		this.createDate = new Date();
		this.tenantID = aTenantID;
	}

	@Override
	public String toString(){
		return "[createDate:" + this.createDate +
		", pulseType:" + this.pulseType +
		", pzInsKey:" + this.pzInsKey +
		", sourceNode:" + this.sourceNode +
		", systemName:" + this.systemName +
		", className:" + this.className +
		", parameters:" + this.parameters +
		", tenantID:" + this.tenantID + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same five fields that equals compares, leaving out sourceNode, systemName,
		// createDate and the flags.
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		result = prime * result + ((pulseType == null) ? 0 : pulseType.hashCode());
		result = prime * result + ((pzInsKey == null) ? 0 : pzInsKey.hashCode());
		result = prime * result + ((tenantID == null) ? 0 : tenantID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PRPulseMessage other = (PRPulseMessage) obj;
		// Fields compare null-safely: two nulls count as equal.
		if (className == null) {
			if (other.className != null)
				return false;
		} else if (!className.equals(other.className))
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		if (pulseType == null) {
			if (other.pulseType != null)
				return false;
		} else if (!pulseType.equals(other.pulseType))
			return false;
		if (pzInsKey == null) {
			if (other.pzInsKey != null)
				return false;
		} else if (!pzInsKey.equals(other.pzInsKey))
			return false;
		if (tenantID == null) {
			if (other.tenantID != null)
				return false;
		} else if (!tenantID.equals(other.tenantID))
			return false;
		return true;
	}

	public String getPzInsKey() {
		return pzInsKey;
	}

	public void setPzInsKey(String aPzInsKey) {
		this.pzInsKey = aPzInsKey;
	}

	public String getPulseType() {
		return pulseType;
	}

	public void setPulseType(String aPulseType) {
		this.pulseType = aPulseType;
	}

	public String getSourceNode() {
		return sourceNode;
	}

	public void setSourceNode(String aSourceNode) {
		this.sourceNode = aSourceNode;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String aSystemName) {
		this.systemName = aSystemName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String aClassName) {
		this.className = aClassName;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String aParameters) {
		this.parameters = aParameters;
	}

	public Date getCreateDate() {
		// Returns the stored Date itself, not a copy.
		return createDate;
	}

	public void setCreateDate(Date aCreateDate) {
		this.createDate = aCreateDate;
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String aTenantID) {
		this.tenantID = aTenantID;
	}

	public boolean isPerformOnThisNode() {
		return performOnThisNode;
	}

	public void setPerformOnThisNode(boolean aPerformOnThisNode) {
		this.performOnThisNode = aPerformOnThisNode;
	}

	public boolean isPerformOnAllSystems() {
		return performOnAllSystems;
	}

	public void setPerformOnAllSystems(boolean aPerformOnAllSystems) {
		this.performOnAllSystems = aPerformOnAllSystems;
	}

}
