/*
 * Holds values read from a mobile provisioning profile on top of BaseInfo's expiration and error
 * code. The certificate modulus and app group lists start null and are created on first add, so
 * readers must handle null or use getCertificatesNumber and hasModulus, which treat a missing list
 * as empty. Push counts as enabled whenever a push environment string was set.
 */
package com.lanritec.belvarex.priv.mobile.certificate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Mobile Provisioning Info.
 * Some of field are available only required field in Embedded PLists are found by field name.
 */
public class ProvisioningInfo extends BaseInfo{
	/**
	 * Copyright Info
	 */
	public static final String COPYRIGHT    = "Copyright (c) 2015  Example Vendor Ltd.";
	
	/**
	 * Version Info
	 */
	public static final String VERSION      = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ProvisioningInfo.java 0 2019-10-10 14:59:47Z - $");

	private String pushEnvironment;
	private String iosTeamId;
	String iosAppId;

	/**
	 * Modulus of certificates
	 */
	List<BigInteger> certModulus;

	/**
	 * App Groups
	 */
	List<String> appGroups;

    boolean isAllDevices;

    boolean isDebuggable;

	public String getPushEnvironment() {
		return pushEnvironment;
	}
	public void setPushEnvironment(String environment) {
		this.pushEnvironment = environment;
	}
	
	/**
	 * Any non-null value counts, including an empty string.
	 */
	public boolean isPushEnabled() {
		return pushEnvironment != null;
	}

	public String getIosTeamId() {
		return iosTeamId;
	}
	public void setIosTeamId(String aTeamId) {
		this.iosTeamId = aTeamId;
	}
	
	public String getIosAppId() {
		return iosAppId;
	}
	public void setIosAppId(String appId) {
		this.iosAppId = appId;
	}
	/**
	 * Allows duplicates; adding the same modulus twice makes getCertificatesNumber return 2.
	 */
	public synchronized void addModulus(BigInteger modulus) {
		if (this.certModulus == null){
			this.certModulus = new ArrayList<BigInteger>();
		}
		certModulus.add(modulus);
	}
	
	/**
	 * Returns null, not an empty list, until addAppGroup has been called.
	 */
	public List<String> getAppGroups() {
		return appGroups;
	}
	
	public void addAppGroup(String group) {
		if (this.appGroups == null){
			this.appGroups = new ArrayList<String>();
		}
		appGroups.add(group);
	}

	/**
	 * Linear scan using BigInteger.equals, so moduli match by numeric value; it stops at the first
	 * match and returns false when nothing was added.
	 */
	public boolean hasModulus(BigInteger modulus){
		boolean retValue = false;
		if (certModulus!=null){
			for(BigInteger m : certModulus){
				if (m.equals(modulus)){
					retValue = true;
					break;
				}
			}
		}
		return retValue;	
	}
	
	public int getCertificatesNumber(){
		return certModulus!=null?certModulus.size():0;
	}

	public boolean isAllDevices() {
		return this.isAllDevices;
	}
	public void setAllDevices(boolean mode) {
		this.isAllDevices = mode;
	}

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public void setDebuggable(boolean aIsDebuggable) {
        isDebuggable = aIsDebuggable;
    }
}
