package com.lanritec.belvarex.priv.ui.cssoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.jsoptimization.StaticFileContentObject;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Iterator;

public class OptimizedConfig {

    public static final String VERSION = ModuleVersion
            .register("$Id: OptimizedConfig.java 0 2019-10-10 14:59:51Z - $");

    private static final LogHelper oLog = new LogHelper(OptimizedConfig.class);

    private ClipboardPage contentConfigPage = null;
    private PRThread thread = null;

    /**
     * This class represents a config object for CSS content optimization.
     * @param accessGroup - access group whose config page is opened
     */
    public OptimizedConfig(String accessGroup) {
        // If the open fails, contentConfigPage stays null, and every later method logs an error
        // and does nothing.
        storeConfigForAccessGroup(accessGroup);
        if (null != contentConfigPage) {
            // Initialize FileSizeBoth properties with NA in case they are empty.
            if ("".equals(contentConfigPage.getProperty("pyJSFileSizeBoth").getStringValue())) {
                contentConfigPage.getProperty("pyJSFileSizeBoth").setValue("NA");
            }
            if ("".equals(contentConfigPage.getProperty("pyCSSFileSizeBoth").getStringValue())) {
                contentConfigPage.getProperty("pyCSSFileSizeBoth").setValue("NA");
            }
        }
    }

    /**
     * This method will store the reference content config page for an access group.
     * @param accessGroup - String
     */
    private void storeConfigForAccessGroup(String accessGroup) {

        // getThread() may return null when no thread is bound, in which case this call throws
        // NullPointerException.
        PublicAPI tools = getThread().getPublicAPI();
        HashStringMap hashMap = new HashStringMap();
        hashMap.putString("pxObjClass", "Data-Admin-StaticContent-OptimizedConfig");
        hashMap.putString("pyAccessGroup", accessGroup);

        // Open the OptimizedConfig page
        try {
            // With the second argument false, a failed open leaves the page null; the exception is
            // only printed, not rethrown.
            contentConfigPage = tools.getDatabase().open(hashMap, false);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will update the OptimizedConfig with the full CSS/JS File size information.
     */
    public void updateWithFullFile(OptimizedFile file) {
        // The full-file data is saved immediately, so it must be recorded before
        // updateWithOptimizedFile, which reads pyCSSFullFileSizeGzip.
        extractFullFileInfo(file);
        saveContentConfig();
    }

    /**
     * This method will update the OptimizedConfig with a single optimized file's information.
     * @param file
     */
    public void updateWithOptimizedFile(OptimizedFile file) {
        // Old rows are removed first so the list describes only the current build rather than
        // accumulating across runs.
        clearPreviousFiles();
        appendStaticFile(file);
        saveContentConfig();
    }

    /**
     * This method will update the OptimizedConfig with multiple optimized .css files information.
     * @param files
     */
    public void updateWithOptimizedFiles(ArrayList<OptimizedFile> files) {
        clearPreviousFiles();
        appendStaticFiles(files);
        saveContentConfig();
    }

    /**
     * This method will update the OptimizedConfig with CSS format count.
     * @param inFormatsCount
     */
    public void updateWithFormatsCount(int inFormatsCount) {
        appendFormatCount(inFormatsCount);
        saveContentConfig();
    }

    /**
     * This method will update the OptimizedConfig with Skin Name and Skin Ruleset strings.
     * @param skinName
     * @param skinRuleset
     */
    public void updateWithSkinAndRuleset(String skinName, String skinRuleset) {
        appendSkinAndRuleset(skinName, skinRuleset);
        saveContentConfig();
    }

    /**
     * Return the associated RuleSet Name
     * @return String
     */
    public String getAssociatedRuleSet() {
        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in getAssociatedRuleSet()");
            return "";
        }
        // Unlike the other methods, this reads pyRuleSetName without the empty-string default that
        // applies when the page is null.
        return contentConfigPage.getString("pyRuleSetName");
    }

    /**
     * This method will remove all Embed-BundleContentRow pageList pages.
     */
    private void clearPreviousFiles() {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in clearPreviousFiles()");
            return;
        }

        ClipboardProperty cssStaticContentFiles = contentConfigPage.getProperty("pyCssStaticContentFiles");

        if (cssStaticContentFiles.isList()) {
            // Each entry is removed from the clipboard while this iterator walks the same list.
            Iterator itr = cssStaticContentFiles.iterator();
            while (itr.hasNext()) {
                ClipboardProperty next = (ClipboardProperty) itr.next();
                next.removeFromClipboard();
            }
        }
    }

    /**
     * This method will append the file information of one or multiple StaticFileContentObject objects summing up the
     * individual sizes and store in the config page.
     * @param optimizedFiles
     */
    private void appendStaticFiles(ArrayList<OptimizedFile> optimizedFiles) {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in appendStaticFiles()");
            return;
        }

        ClipboardProperty cssStaticContentFiles = contentConfigPage.getProperty("pyCssStaticContentFiles");
        ClipboardPage cssContentFile = null;
        long totalFileSize = 0;
        long totalFileSizeGzip = 0;
        String totalFileSizeDisplayable = "";
        String totalFileSizeDisplayableGzip = "";

        // With an empty list the totals stay "", so pyCSSFileSize and pyCSSFileSizeGzip become
        // empty and pyCSSFileSizeBoth becomes " ()".
        for (OptimizedFile optimizedFile : optimizedFiles) {

            StaticFileContentObject staticFile = optimizedFile.getStaticFile();
            // Add new StaticFileContentObject page to the pyCssStaticContentFiles embedded page list
            cssContentFile = cssStaticContentFiles.getPageValue(-1);

            cssContentFile.putString("pyFileName", staticFile.getFileName());
            cssContentFile.putString("pyFileSize", staticFile.getFileSizeAsDisplayString());
            cssContentFile.putString("pyFileSizeGzip", staticFile.getGzipFileSizeAsDisplayString());
            cssContentFile.putString("pxObjClass", "Embed-BundleContentRow");

            // Append with the next file's size
            totalFileSize += staticFile.getFileSize();
            totalFileSizeGzip += staticFile.getGzipFileSize();

            // Generate the displayable file size string
            totalFileSizeDisplayable = staticFile.getDisplayableFileSize(totalFileSize, true);
            totalFileSizeDisplayableGzip = staticFile.getDisplayableFileSize(totalFileSizeGzip, true);
        }

        // Store the appended file information in the config page
        contentConfigPage.getProperty("pyCSSFileSize").setValue(totalFileSizeDisplayable);
        contentConfigPage.getProperty("pyCSSFileSizeGzip").setValue(totalFileSizeDisplayableGzip);
        contentConfigPage.getProperty("pyCSSFileSizeBoth").setValue(totalFileSizeDisplayable + " ("
                + totalFileSizeDisplayableGzip + ")");
    }

    /**
     * This method will append the file information of a single StaticFileContentObject object and store in the config
     * page.
     * @param file
     */
    private void appendStaticFile(OptimizedFile file) {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in appendStaticFile()");
            return;
        }

        // Add new StaticFileContentObject page to the pyCssStaticContentFiles embedded page list
        ClipboardProperty cssStaticContentFiles = contentConfigPage.getProperty("pyCssStaticContentFiles");
        ClipboardPage cssContentFile = null;
        cssContentFile = cssStaticContentFiles.getPageValue(-1);

        // Append file information to the config page
        StaticFileContentObject staticFile = file.getStaticFile();

        cssContentFile.putString("pyFileName", staticFile.getFileName());
        cssContentFile.putString("pyFileSize", staticFile.getFileSizeAsDisplayString());
        cssContentFile.putString("pyFileSizeGzip", staticFile.getGzipFileSizeAsDisplayString());
        cssContentFile.putString("pxObjClass", "Embed-BundleContentRow");

        // Generate the displayable file sizes
        String fileSizeDisplayable = staticFile.getDisplayableFileSize(staticFile.getFileSize(), true);
        String fileSizeDisplayableGzip = staticFile.getDisplayableFileSize(staticFile.getGzipFileSize(), true);

        // Store the appended file information in the config page
        contentConfigPage.getProperty("pyCSSFileSize").setValue(fileSizeDisplayable);
        contentConfigPage.getProperty("pyCSSFileSizeGzip").setValue(fileSizeDisplayableGzip);
        contentConfigPage.getProperty("pyCSSFileSizeBoth").setValue(
                fileSizeDisplayable + " (" + fileSizeDisplayableGzip + ")");

        // Compute and store the %age saved information
        String strFullFileSize = contentConfigPage.getProperty("pyCSSFullFileSizeGzip").getStringValue();
        // pyCSSFullFileSizeGzip must already hold a numeric string, as written by
        // extractFullFileInfo through updateWithFullFile; otherwise parseDouble throws
        // NumberFormatException.
        Double fullFileSize = Double.parseDouble(strFullFileSize);
        // This stores optimized over full gzip size, not the amount saved: 30000 / 120000 gives
        // 0.25. A full size of 0 yields Infinity or NaN rather than an exception, since the
        // division is done in double.
        contentConfigPage.getProperty("pyCSSPercentSaved").setValue((staticFile.getGzipFileSize() / fullFileSize));
    }

    /**
     * This method will append the full build file information of a single StaticFileContentObject object and store in
     * the config page.
     * @param fullFile
     */
    private void extractFullFileInfo(OptimizedFile fullFile) {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in extractFullFileInfo()");
            return;
        }

        // Append full build file information
        StaticFileContentObject staticFile = fullFile.getStaticFile();

        // Fetch file sizes
        long fileSize = staticFile.getFileSize();
        long fileSizeGzip = staticFile.getGzipFileSize();

        // Generate the displayable file sizes
        String fileSizeDisplayable = staticFile.getDisplayableFileSize(fileSize, true);
        String fileSizeDisplayableGzip = staticFile.getDisplayableFileSize(fileSizeGzip, true);

        // Store the full files file information in the config page
        contentConfigPage.getProperty("pyCSSFullFileSize").setValue(Long.toString(fileSize));
        contentConfigPage.getProperty("pyCSSFullFileSizeGzip").setValue(Long.toString(fileSizeGzip));
        contentConfigPage.getProperty("pyCSSFullFileSizeBoth").setValue(
                fileSizeDisplayable + " (" + fileSizeDisplayableGzip + ")");
    }

    /**
     * This method will store inFormatCount value in the pyCSSFormatCount page property.
     * @param inFormatCount
     */
    private void appendFormatCount(int inFormatCount) {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in appendFormatCount()");
            return;
        }
        contentConfigPage.getProperty("pyCSSFormatCount").setValue(Integer.toString(inFormatCount));
    }

    /**
     * This method will store the skin name and skin ruleset with which the CSS was built.
     * @param skinName
     * @param skinRuleset
     */
    private void appendSkinAndRuleset(String skinName, String skinRuleset) {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in appendSkinAndRuleset()");
            return;
        }
        contentConfigPage.getProperty("pySkinName").setValue(skinName);
        contentConfigPage.getProperty("pySkinRuleset").setValue(skinRuleset);

    }

    /**
     * This method will store the config object using "pzSaveContentConfigForContentOptimization"
     */
    private void saveContentConfig() {

        if (contentConfigPage == null) {
            oLog.error("contentConfigPage is null in saveContentConfig()");
            return;
        }

        PublicAPI tools = getThread().getPublicAPI();
        ParameterPage myParam = new ParameterPage();
        // Param to skip creating history entry
        myParam.putParamValue("SkipHistory", 'S', true);

        // Parameter to hold the activity name and class name
        HashStringMap keys = new HashStringMap();
        keys.putString("pyActivityName", "pzSaveContentConfigForContentOptimization");
        keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedConfig");

        // The save runs the named activity on this page in the OptimizedConfig class; any
        // exception from it propagates to the update method that called it.
        tools.doActivity(keys, contentConfigPage, myParam);
    }

    /**
     * Returns PRThread from the places it can get.
     * @return PRThread
     */
    private PRThread getThread() {

        // The thread is cached after the first successful lookup, and a failed lookup is retried
        // on the next call.
        if (thread != null) {
            return thread;
        }
        final PRThread newThread = ThreadContainer.get();
        if (newThread != null) {
            thread = newThread;
        } else {
            oLog.error("com.lanritec.belvarex.priv.ui.cssoptimization.OptimizedConfig could not get thread");
        }

        return thread;
    }
}
