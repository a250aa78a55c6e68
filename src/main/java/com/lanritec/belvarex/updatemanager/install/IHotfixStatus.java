package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.updatemanager.scan.HotFixInstallInfo;

/**
 * Adds the setters used while a DL file is read to the read-only HotfixStatus view.
 */
public interface IHotfixStatus extends HotfixStatus
{
    public static final String VERSION = ModuleVersion.register("$Id: IHotfixStatus.java 119025 2015-01-05 20:37:47Z builduser $");
    
    /**
     * @param targetProduct product for which this object is for 
     */
    public void setTargetProduct( String targetProduct );

    /**
     * @param targetRelease release for which this object is for 
     */
    public void setTargetRelease( String targetRelease );
    
    /**
     * set hotfix description for this object
     * 
     * @param description - description to set on hotfix
     */
    public void setDescription( String description );
    
    /**
     * Set the FNIBUM flag on object
     */
    public void setIsFNIBUM();
    
    /**
     * Read detail information (raw fields) from passed in object.
     * 
     * @param aDetails - details to read information from
     */
    public void readDetails( HotFixInstallInfo aDetails );
}
