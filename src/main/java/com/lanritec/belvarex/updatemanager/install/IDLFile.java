package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.DLValidationException;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.common.Catalog;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Functions required from all installable DL files.
 * 
 *
 */
public interface IDLFile extends Serializable, Closeable
{
    public static final String VERSION = ModuleVersion.register("$Id: IDLFile.java 127306 2015-03-09 18:47:14Z builduser $");

    /**
     * Expand DL file to directory
     * 
     * @throws IOException - on file access problems
     */
    public void expandDLFile() throws IOException;

    /**
     * Validate DL by checking for parents in catalog, typically you need to call {@link #expandDLFile()} 
     * before calling this method.
     * 
     * @param pCatalog - catalog object to check against
     * @param thread - executing thread
     * 
     * @throws DLValidationException - if unable to validate
     * 
     * @see #expandDLFile()
     */
    public void validate(Catalog pCatalog, PRThread thread) throws DLValidationException;

    /**
     * @return {@link PRFile} for zipped catalog.zip file inside patchzip file
     */
    public PRFile getCatalogZipFile();

    /**
     * @param hotfixId - id to lookup hotfix on
     * 
     * @return {@link PRFile} for the hotfix specified
     */
    public PRFile getHotFix(String hotfixId);

    /**
     * @return List of hotfix statuses - in the order they should be installed
     */
    public List<IHotfixStatus> getInstallOrder();

    /**
     * @return List of String hotfix IDs for repeated hotfixes (with parent).
     */
    public List<String> getParentHotfixIDs();

    /**
     * @return List of string ids in dl file.
     */
    public List<String> getHotfixIDList();

    /**
     * Returns {@link HotfixStatus} for a given hotfixId. The returned objects might not know about installed status.
     * 
     * @param hotfixId - hotfixId to get status for
     * @return {@link HotfixStatus} object for hotfixId
     */
    public HotfixStatus getHotfixStatus(String hotfixId);

    /**
     * Close output streams, cleanup temporary files, etc...
     */
    @Override
    public void close();

    /**
     * @return original DL file name
     */
    public String getDLFileName();

    /**
     * @return String that is content of readme file inside the DL file
     * @throws InstallException - for errors in readme
     */
    public String getDLFileReadMe() throws InstallException;

    /**
     * @return returns relative path name of default directory for explosion of DL File.
     */
    public String getExpandedDLFileDirectoryName();

    /**
     * @return List of {@link HotfixStatus} objects for the DL - may or may not contain installed status
     * @throws InstallException - errors reading status
     */
    public List<HotfixStatus> getHotfixStatusList() throws InstallException;

    /**
     * Readme for a single hotfix in the DL, looked up by its ID.
     */
    public String getHotfixReadme(String pID) throws InstallException;

    /**
     * @param importInProgress true if import is in progress
     */
    public void setImportInProgress(boolean importInProgress);

    /**
     * Prepares the DL file and checks it in one step; failures from either part come out as
     * InstallException.
     */
    public void initializeAndValidate() throws InstallException;
}
