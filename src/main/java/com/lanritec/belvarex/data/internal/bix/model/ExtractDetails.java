package com.lanritec.belvarex.data.internal.bix.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/**
 * 
 * Instances of the class ExtractDetails represent details of each extract
 */
public class ExtractDetails {

    /**
     * Registering the revision string is the only purpose of this field; it is never read.
     */
    private static final String VERSION = ModuleVersion.register("$Id: ExtractDetails.java 196736 2016-06-09 06:36:38Z AlexMorgan $");

    //Identifier of extract
    private String identifier;

    //Run Date of extract
    private String runDate = null;

    /**
     * Kept separately from runDate, and neither is derived from the other, so callers must set
     * both.
     */
    private String runDateTime = null;

    //Sequence Number of extract
    private String sequenceNum = null;

    //Is MultiTenant extract or not
    private boolean isMT = false;

    //Map between the target table and the class instances being extracted for each class including work
    private Map<String, List<Integer>> mTargetTablesListManifestMap = null;

    //Map between the target table and the class instances being extracted for each class excluding work
    private Map<String, List<Integer>> mTargetTablesListManifestMap_WO = null;
    
    //Map between the target table and the class instances being extracted for each class data table
    private Map<String, List<Integer>>  mTotalInstanceListManifestMap = null; 
    
    // checksum of checksums between target tables( excluding work)  
    private double checkSumWO = 0.0;

    // checksum of checksums between target tables(including work)  
    private String checkSumProp = "";

    // boolean to track if tenant id present or not
    private boolean hasTenantId = false;

    // boolean indicating mt extract in external mode
    private boolean isExternal = false;

    private String mObjTenantName = null;
    
    /**
     * Null until set. The setter stores the caller's list reference, so later changes the caller
     * makes to that list show here too.
     */
    private List<String> mListOfFiles = null;
    
    private boolean mIsError = false;
    
    /**
     * Identifier and the multitenant flag can only be set here. Every other field keeps its
     * default (null, false or 0.0) until its setter is called.
     */
    public ExtractDetails(String identifier, boolean isMT) {
        super();
        this.identifier = identifier;
        this.isMT = isMT;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getRunDate() {
        return runDate;
    }

    public void setRunDate(String runDate) {
        this.runDate = runDate;
    }

    public String getRunDateTime() {
        return runDateTime;
    }

    public void setRunDateTime(String runDateTime) {
        this.runDateTime = runDateTime;
    }

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public Map<String, List<Integer>> getTargetTablesListManifestMap() {
        return mTargetTablesListManifestMap;
    }

    public void setTargetTablesListManifestMap(Map<String, List<Integer>> aTargetTablesListManifestMap) {
        this.mTargetTablesListManifestMap = aTargetTablesListManifestMap;
    }

    public Map<String, List<Integer>> getTargetTablesListManifestMap_WO() {
        return mTargetTablesListManifestMap_WO;
    }

    public void setTargetTablesListManifestMap_WO(Map<String, List<Integer>> aTargetTablesListManifestMap_WO) {
        this.mTargetTablesListManifestMap_WO = aTargetTablesListManifestMap_WO;
    }

    public Map<String, List<Integer>> getTotalInstanceListManifestMap() {
		return mTotalInstanceListManifestMap;
	}

	public void setTotalInstanceListManifestMap(
			Map<String, List<Integer>> aTotalInstanceListManifestMap) {
		this.mTotalInstanceListManifestMap = aTotalInstanceListManifestMap;
	}

	public double getCheckSumWO() {
        return checkSumWO;
    }

    public void setCheckSumWO(double aCheckSumWO) {
        this.checkSumWO = aCheckSumWO;
    }

    public String getCheckSumProp() {
        return checkSumProp;
    }

    public void setCheckSumProp(String aCheckSumProp) {
        this.checkSumProp = aCheckSumProp;
    }

    public boolean isMT() {
        return isMT;
    }

    public boolean isHasTenantId() {
        return hasTenantId;
    }

    public void setHasTenantId(boolean aHasTenantId) {
        this.hasTenantId = aHasTenantId;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean aIsExternal) {
        this.isExternal = aIsExternal;
    }

    public String getObjTenantName() {
        return mObjTenantName;
    }

    public void setObjTenantName(String aObjTenantName) {
        this.mObjTenantName = aObjTenantName;
    }

	public List<String> getListOfFiles() {
		return mListOfFiles;
	}

	public void setListOfFiles(List<String> aListOfFiles) {
		this.mListOfFiles = aListOfFiles;
	}

	public boolean isError() {
		return mIsError;
	}

	public void setIsError(boolean aIsError) {
		this.mIsError = aIsError;
	}
    
}
