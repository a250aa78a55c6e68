/*
 * Records the summary of one extract run: identity, application, tenant, instance counts, checksum
 * and start, end and commit times. The short constructor is used when a run begins; end time,
 * elapsed time, failed, shared and processed counts and the checksum are then filled in through
 * setters. The full constructor takes all of these at once. Identity, application, tenant, total
 * count, start time and both commit times can only be set by a constructor.
 */
package com.lanritec.belvarex.data.internal.bix.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Timestamp;

/**
 * 
 * Instances of the class ExtractSummary represents summary of the extract
 */
public class ExtractSummary {


    private static final String VERSION = ModuleVersion.register("$Id: ExtractSummary.java 196736 2016-06-09 06:36:38Z AlexMorgan $");

    //Identifier of the extract
    private String identifier;

    //application name of the extract
    private String application;

    //Total class instances being extracted
    private double totalClassInstanceCount;

    //Extract DateTime
    private Timestamp startDateTime;

    //EndDateTime of the extract
    private Timestamp endDateTime;

    //Elapsed time of the extract
    private double elapsedTime;

    //No of rows failed during the extract
    private double failedClassInstanceCount;

    //CheckSum of the extract
    private double checkSum;

    //Tenantname of the extract
    private String tenantName;

    //Shared Instance Details of Internal Extract's
    private double sharedInstanceCount;

    /**
     * An int counter, unlike the double-valued counts above; it stays 0 until setRowsProcessed is
     * called.
     */
    private int rowsProcessed;

    // Flag to re calculate the percentage of completion of Internal to Work and Internal to data extract summary
    private boolean reCalculatePercent;

    /**
     * When this is non-null, both constructors copy the extract start time into endCommitDateTime.
     */
    private Timestamp startCommitDateTime;
    
    /**
     * No setter exists, so this value is fixed by whichever constructor ran: the extract start
     * time, or null.
     */
    private Timestamp endCommitDateTime;
    
    /**
     * Null until setLastSuccessfulCommitDateTime is called, since neither constructor sets it.
     */
    private Timestamp lastSuccessfulCommitDateTime;
    
    /**
     * Leaves endDateTime null and the elapsed time, failed count, shared count and checksum at 0.0
     * until their setters run.
     */
    public ExtractSummary(String aIdentifier, String aApplication, double aTotalClassInstanceCount, Timestamp aExtractDateTime, Timestamp aStartCommitDateTime, String aTenantName) {
        super();
        this.identifier = aIdentifier;
        this.application = aApplication;
        this.totalClassInstanceCount = aTotalClassInstanceCount;
        this.startDateTime = aExtractDateTime;
        this.tenantName = aTenantName;
        this.startCommitDateTime = aStartCommitDateTime;
        // The end commit time is tied to the start commit time: with a start commit T1 and an
        // extract time T2, the end commit becomes T2; with no start commit, it stays null.
        if(null != this.startCommitDateTime) {
            this.endCommitDateTime = aExtractDateTime;
        }
    }

    /**
     * The argument order matters because several arguments share a type: the end time comes before
     * the start commit time, and the elapsed time, failed count, checksum, tenant name and shared
     * count follow in that order.
     */
    public ExtractSummary(String aIdentifier, String aApplication, double aTotalClassInstanceCount, Timestamp aExtractDateTime,
            Timestamp aEndDateTime, Timestamp aStartCommitDateTime, double aElapsedTime, double failedClassInsCnt,
            double chkSum, String aTenantName, double aSharedInstsCnt) {
        super();
        this.identifier = aIdentifier;
        this.application = aApplication;
        this.totalClassInstanceCount = aTotalClassInstanceCount;
        this.startDateTime = aExtractDateTime;
        this.endDateTime = aEndDateTime;
        this.elapsedTime = aElapsedTime;
        this.failedClassInstanceCount = failedClassInsCnt;
        this.checkSum = chkSum;
        this.tenantName = aTenantName;
        this.sharedInstanceCount = aSharedInstsCnt;
        this.startCommitDateTime = aStartCommitDateTime;
        if(null != this.startCommitDateTime) {
            this.endCommitDateTime = aExtractDateTime;
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getApplication() {
        return application;
    }

    public double getTotalClassInstanceCount() {
        return totalClassInstanceCount;
    }

    public Timestamp getStartDateTime() {
        return startDateTime;
    }

    public Timestamp getEndDateTime() {
        return endDateTime;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public double getFailedClassInstanceCount() {
        return failedClassInstanceCount;
    }

    public double getCheckSum() {
        return checkSum;
    }

    public String getTenantName() {
        return tenantName;
    }

    public double getSharedInstanceCount() {
        return sharedInstanceCount;
    }

    public int getRowsProcessed() {
        return rowsProcessed;
    }

    public void setRowsProcessed(int rowsProcessed) {
        this.rowsProcessed = rowsProcessed;
    }

    public void setEndDateTime(Timestamp endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * The argument is a boxed Double, so it is unboxed on assignment; passing null throws a
     * NullPointerException.
     */
    public void setElapsedTime(Double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setFailedClassInstanceCount(double failedClassInstanceCount) {
        this.failedClassInstanceCount = failedClassInstanceCount;
    }

    public void setCheckSum(double checkSum) {
        this.checkSum = checkSum;
    }

    public void setSharedInstanceCount(double sharedInstanceCount) {
        this.sharedInstanceCount = sharedInstanceCount;
    }

    public boolean isReCalculatePercent() {
        return reCalculatePercent;
    }

    public void setReCalculatePercent(boolean aReCalculatePercent) {
        this.reCalculatePercent = aReCalculatePercent;
    }

    public Timestamp getStartCommitDateTime() {
        return startCommitDateTime;
    }

    public Timestamp getEndCommitDateTime() {
        return endCommitDateTime;
    }

    public Timestamp getLastSuccessfulCommitDateTime() {
        return lastSuccessfulCommitDateTime;
    }

    public void setLastSuccessfulCommitDateTime(Timestamp lastSuccessfulCommitDateTime) {
        this.lastSuccessfulCommitDateTime = lastSuccessfulCommitDateTime;
    }

}
