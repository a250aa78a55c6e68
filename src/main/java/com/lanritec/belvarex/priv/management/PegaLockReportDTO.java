/*
 * Holds one lock record as a serializable bean whose fourteen fields are all Strings. Values are
 * written through the setters and read back through the getters without any conversion. The
 * date-time values stay in whatever text form the caller supplies; the bean never parses or
 * compares them. Nothing is validated, so any field may be null or empty.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class PegaLockReportDTO implements Serializable {

	/**
	 * Given explicitly so deserialization does not rely on a compiler-computed default id.
	 */
	private static final long serialVersionUID = 4217598826098658555L;
	/**
     * The copyright statement
     */
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    /**
     * The version information
     */
    public static final String VERSION = ModuleVersion.register("$Id: PegaLockReportDTO.java 0 2019-10-10 14:59:46Z - $");
    private String lockKey;
    private String lockOwner;
    /**
     * Kept as text rather than a date type, so producers and readers must agree on its format.
     */
    private String createDateTime;
    private String createOperatorID;
    private String createOperatorName;
    private String createSystemID;
    private String updateDateTime;
    private String updateOperator;
    private String updateOperatorName;
    /**
     * Not checked against the create or update times; any string is accepted.
     */
    private String expireDateTime;
    private String systemName;
    private String systemNode;
    private String userHost;
    private String handle;
    
    
	public String getLockKey() {
		return lockKey;
	}
	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}
	public String getLockOwner() {
		return lockOwner;
	}
	public void setLockOwner(String lockOwner) {
		this.lockOwner = lockOwner;
	}
	public String getCreateDateTime() {
		return createDateTime;
	}
	public void setCreateDateTime(String createDateTime) {
		this.createDateTime = createDateTime;
	}
	public String getCreateOperatorID() {
		return createOperatorID;
	}
	public void setCreateOperatorID(String createOperatorID) {
		this.createOperatorID = createOperatorID;
	}
	public String getCreateOperatorName() {
		return createOperatorName;
	}
	public void setCreateOperatorName(String createOperatorName) {
		this.createOperatorName = createOperatorName;
	}
	public String getCreateSystemID() {
		return createSystemID;
	}
	public void setCreateSystemID(String createSystemID) {
		this.createSystemID = createSystemID;
	}
	public String getUpdateDateTime() {
		return updateDateTime;
	}
	public void setUpdateDateTime(String updateDateTime) {
		this.updateDateTime = updateDateTime;
	}
	/**
	 * Reads updateOperator. Despite the is prefix, it returns the stored String, which is null
	 * until setUpdateOperator runs.
	 */
	public String isUpdateOperator() {
		return updateOperator;
	}
	public void setUpdateOperator(String updateOperator) {
		this.updateOperator = updateOperator;
	}
	public String getUpdateOperatorName() {
		return updateOperatorName;
	}
	public void setUpdateOperatorName(String updateOperatorName) {
		this.updateOperatorName = updateOperatorName;
	}
	public String getExpireDateTime() {
		return expireDateTime;
	}
	public void setExpireDateTime(String expireDateTime) {
		this.expireDateTime = expireDateTime;
	}
	public String getSystemName() {
		return systemName;
	}
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	public String getSystemNode() {
		return systemNode;
	}
	public void setSystemNode(String systemNode) {
		this.systemNode = systemNode;
	}
	public String getUserHost() {
		return userHost;
	}
	public void setUserHost(String userHost) {
		this.userHost = userHost;
	}
	public String getHandle() {
		return handle;
	}
	public void setHandle(String handle) {
		this.handle = handle;
	}
}
