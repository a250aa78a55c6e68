/*
 * Holds one data encryption key record as plain mutable fields, with no logic or checks. Setters
 * store and getters return the given references directly, so byte arrays and Calendar objects are
 * shared with the caller. Fields that were never set stay null, or 0 for the ints.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import java.util.Calendar;

public class DataEncryptionKeyBean {

    private byte[] eCDK;
    private Calendar createdDate;
    private Calendar expiryDate;
    private int keyRotationInterval;
    private String keySource;
    /**
     * The ID is held as an int here.
     */
    private int cdkID;
    private byte[] iv;
    private String CDKType;

    /**
     * Returns the stored array itself rather than a copy, so changes made by the caller show up in
     * this bean.
     */
    public byte[] getECDK() {
        return eCDK;
    }

    public void setCDKType(String CDKType) {
        this.CDKType = CDKType;
    }

    public String getCDKType() {
        return CDKType;
    }

    public void setECDK(byte[] eCDK) {
        this.eCDK = eCDK;
    }

    public Calendar getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Calendar createdDate) {
        this.createdDate = createdDate;
    }

    public Calendar getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Calendar expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getKeyRotationInterval() {
        return keyRotationInterval;
    }

    public void setKeyRotationInterval(int keyRotationInterval) {
        this.keyRotationInterval = keyRotationInterval;
    }

    public String getKeySource() {
        return keySource;
    }

    public void setKeySource(String keySource) {
        this.keySource = keySource;
    }

    public int getCdkID() {
        return cdkID;
    }

    public void setCdkID(int cdkID) {
        this.cdkID = cdkID;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
