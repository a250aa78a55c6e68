package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.util.Constants;

import java.io.Serializable;

/**
 * Scanner class provides utility methods for dealing with various utility ops encountered while traversing and
 * reading in the information from the app-server.
 *
 *<U>  Contains the following methods </U>
 * <UL> <LI>resolveVersionStamp to extract version info in a consumable format.</LI>
 * </UL>
 */
public class PRScanner implements Serializable, Constants
{
    /**
     * Holds only static helpers. The class is Serializable and implements Constants, yet it has no
     * state of its own.
     */
    private static final long serialVersionUID = -4233037745770123993L;
    private static final String VERSION = ModuleVersion.register("$Id: PRScanner.java 137160 2015-05-21 15:31:39Z DavisWalsh $");
    private static final LogHelper oLog = new LogHelper(PRScanner.class);

    /**
     * resolveVersionStamp
     *
     * Takes the raw version stamp of a code file and, when it contains both '-' and ':', splits it on spaces
     * into the version (first part) and the last modified by user (fourth part).
     *
     * @param objcdFile object of interest
     * @return the same object, updated with the resolved version information
     */
    public static CodeDescriptor resolveVersionStamp(CodeDescriptor objcdFile){
        int indexSlash, indexColon;
        String[] strSplit;
        // A null or empty stamp is left as it is, and versionPresent is not changed.
        if(objcdFile.getVersionInfo() != null && !"".equals(objcdFile.getVersionInfo())){

            //Get the index of '-' and ':'
            indexSlash = objcdFile.getVersionInfo().indexOf("-");
            indexColon = objcdFile.getVersionInfo().indexOf(":");
            // A stamp missing either a '-' or a ':' is cleared and marked as having no version.
            if (indexSlash == -1 || indexColon == -1) {  // Version info is not applicable or available
                objcdFile.setVersionPresent(false);
                objcdFile.setVersionInfo("");
            } else {
                strSplit = objcdFile.getVersionInfo().split(" ");
                // Only a stamp with exactly four space-separated parts is parsed. Any other count
                // leaves the raw stamp and versionPresent unchanged. Two spaces in a row produce
                // an empty part and change the count.
                if (strSplit.length == 4) {
                    objcdFile.setVersionInfo(strSplit[0].trim());
                    objcdFile.setVersionPresent(true);
                    objcdFile.setLastModifiedBy(strSplit[3].trim());
                }
            }
        }
        // The same object is changed in place and returned, to allow call chaining.
        return objcdFile;
    }
}
