package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;

/**
 * Class to represent a JAR file that contains serialized Clipboard Pages.
 *
 */

public class ParFile {
	public static final String COPYRIGHT = "Copyright (c) 2002  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ParFile.java,v 1.51 2006/06/16 17:48:23 devuser Exp $");

    // logging and exception support
    private static final LogHelper oLog = new LogHelper(ParFile.class);

    // Jar entry names of the stored inventories
    private final String PROPLIST                   = "META-INF/propertyinfo";
    private final String INSTANCELIST               = "META-INF/instanceinfo";

    // Reserved substitution for empty rule set
    private final String NULLRSV                    = "*null*";

    private JarOutputStream mParOS                  = null;         // class stream
    private HashMap mEmbeddedJars                   = null;         // collection of EmbeddedJar
    private ClipboardPage mPropertyList             = null;         // list of new properties for class expansion
    private HashMap mInstanceMap                    = null;         // unique collection of keys

    protected Properties mTemplateSubstitutions     = null;         // collection of template substitutions

    private boolean mLastPageIsTemplate             = false;        // lastPageIsTemplate
    private boolean mNextPageIsBasePage             = true;         // next page comes from the base jar

    private File mFile                              = null;         // File to par
    private File mTempDir                           = null;         // Temp directory

    /**
     * Getter for the classes featured in this set of instances.
     * @return The set of classes
     */
    public Collection getClasses() {
        // Class names are listed once each, in the order first met. contains is a linear scan, so
        // this is quadratic in the number of distinct classes.
        ArrayList classList = new ArrayList();
        Collection values = mInstanceMap.values();
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            ParFile.ParInsInfo info = (ParFile.ParInsInfo) iter.next();
            String pageClass = info.getClassName();
            if (! classList.contains(pageClass)) classList.add(pageClass);
        }
        return classList;
    }

    /**
     * Getter for the property list cliboard page.
     * @return The property list.
     */
    public ClipboardPage getProperties() {
        return mPropertyList;
    }

    public File getFile()
    {
        return mFile;
    }

    public File getTempDir()
    {
        return mTempDir;
    }

    /**
     * Indicates if the last call to ParFile.getNextPage() retrieved a clipboard
     * page by resolving a template instance.
     * @return True if the page is from a template
     */
    public boolean isLastPagePageTemplate() {
        return mLastPageIsTemplate;
    }

    /**
     * Indicates if the next page to be delivered is from the base jars or the current ruleset.
     * @return True if the next page is in the base pars.
     */
    public boolean isNextPageBasePage() {
        return mNextPageIsBasePage;
    }

    /**
     * Constructor for writing to an output JAR.
     * @param file The par to be written.
     * @param tmpDir  The temporary directory.
     * @throws IOException
     */
    public ParFile(File file, File tmpDir, boolean storeAsXml) throws IOException {

        mEmbeddedJars     = new HashMap();         // collection of EmbeddedJar
        mPropertyList     = ClipboardPageFactory.acquire();         // list of new properties for class expansion
        mInstanceMap      = new HashMap();         // unique collection of keys

        mFile = file;

        oLog.infoForced("parfile is : " + file.getAbsolutePath());
        if (tmpDir != null) {
            mTempDir = tmpDir;
            oLog.infoForced("tmpdir is : " + mTempDir);
        } else {
            oLog.infoForced("tmpdir is null - will default to system tmp");
        } // endif

        // Create the parent directories of the jar
        File aParentDir = null;
        try {
            aParentDir = new File(file.getAbsoluteFile().getParent());
            aParentDir.mkdirs();
        } finally {
            aParentDir = null;
        } // end finally

        // Create the jar file
        if (!file.exists())
            file.createNewFile();

        // Create a JarOutputStream from the manifest
        StringBuffer manifestBuf = null;
        try {
            manifestBuf = new StringBuffer();
            manifestBuf.append("Manifest-Version: 1.0\n\n");
            InputStream manifestIS = null;
            try {
                manifestIS = new ByteArrayInputStream(manifestBuf.toString().getBytes("UTF-8"));
                Manifest manifest = null;
                try {
                    manifest = new Manifest(manifestIS);
                    // Opening the FileOutputStream truncates any existing file, so a par opened
                    // for writing always starts empty.
                    mParOS = new JarOutputStream(new CheckedOutputStream(new FileOutputStream(file), new Adler32()), manifest);
                    mParOS.setMethod(JarOutputStream.DEFLATED);
                    // Embedded Jars
                    mEmbeddedJars.put("BasePages",        new EmbeddedJar(mTempDir, "BasePages", storeAsXml));
                    mEmbeddedJars.put("RulePages",        new EmbeddedJar(mTempDir, "RulePages", storeAsXml));
                    mEmbeddedJars.put("GeneralPages",     new EmbeddedJar(mTempDir, "GeneralPages", storeAsXml));
                    // Templates always go through EmbeddedJar's default format, whatever
                    // storeAsXml says.
                    mEmbeddedJars.put("BaseTemplates",    new EmbeddedJar(mTempDir, "BaseTemplates"));
                    mEmbeddedJars.put("GeneralTemplates", new EmbeddedJar(mTempDir, "GeneralTemplates"));
                } finally {
                    manifest = null;
                } // end finally
             } finally {
                 manifestIS = null;
             } // end finally
          } finally {
              manifestBuf = null;
          } // end finally
    } // end of constructor (writing)

    /**
     * Constructor for reading from an input JAR.
     * The parameter file is the complete file and path to the INPUT JAR.
     * Embedded jars are handled in the temp directory "tmpdir".
     * @param file The file to open.
     * @param tmpDir The temp directory for this parfile.
     * @param propSubs Properties object containing template substitutions.
     * @exception InvalidStreamError The file does not exist, or the file was not a valid jar
     */
    public ParFile(File file, File tmpDir, Properties propSubs) throws InvalidStreamError {

        if (! file.exists())
            throw new InvalidStreamError("ParFile", "ParFile(File, File, Properties)", file.getAbsolutePath() + " does not exist");

        mEmbeddedJars     = new HashMap();         // collection of EmbeddedJar
        mPropertyList     = ClipboardPageFactory.acquire();         // list of new properties for class expansion
        mInstanceMap      = new HashMap();         // unique collection of keys

        // Set the substitutions
        mTemplateSubstitutions = propSubs;

        mFile = file;
        mTempDir = tmpDir;

        try {
            // Embedded Jars
            mEmbeddedJars.put("BasePages",        new EmbeddedJar(file, mTempDir, "BasePages"));
            mEmbeddedJars.put("RulePages",        new EmbeddedJar(file, mTempDir, "RulePages"));
            mEmbeddedJars.put("GeneralPages",     new EmbeddedJar(file, mTempDir, "GeneralPages"));
            mEmbeddedJars.put("BaseTemplates",    new EmbeddedJar(file, mTempDir, "BaseTemplates"));
            mEmbeddedJars.put("GeneralTemplates", new EmbeddedJar(file, mTempDir, "GeneralTemplates"));
        } catch (IOException ioEx) {
            throw new InvalidStreamError("ParFile", "ParFile(File, File, Properties)", ioEx.getMessage());
        } // endtry

        // Load the inventory
        loadInventory(file);

        oLog.infoForced("Instance Count: " + mInstanceMap.size());
        // This counts the pxResults entries of the loaded property list, and the loaded file may
        // have changed it.
        oLog.infoForced("Property Count: " + (new Integer(String.valueOf(mPropertyList.size("pxResults")))));
        oLog.infoForced("Class Inventory: " + getClasses());

    } // end of constructor (reading)

    /**
     * Close the open par file. When writing, this will cause the embedded jars and
     * an inventory to be written. All embedded jar files are closed and then deleted.
     */
    public void close() throws IOException {
        oLog.infoForced("Closing parfile " + getFile().getName());
        // Every embedded jar is closed before its contents are copied into the outer jar, so each
        // of them is complete when copied.
        Iterator iter = mEmbeddedJars.values().iterator();
        while (iter.hasNext()) {
            EmbeddedJar emJar = (EmbeddedJar)iter.next();
            emJar.close();
        }

        // mParOS is only set by the writing constructor, so a jar opened for reading skips the
        // copy and the inventory and just deletes its temporary files.
        if (mParOS != null) {
            ((EmbeddedJar) mEmbeddedJars.get("BasePages")).addContentsTo(mParOS);
            ((EmbeddedJar) mEmbeddedJars.get("RulePages")).addContentsTo(mParOS);
            ((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).addContentsTo(mParOS);
            ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates")).addContentsTo(mParOS);
            ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).addContentsTo(mParOS);
            // The inventory goes after the page entries and before the stream closes. It must be
            // written while mParOS is still open.
            saveInventory();
            mParOS.close();
            // Clearing the stream makes a second close skip the write step.
            mParOS = null;
        }

        iter = mEmbeddedJars.values().iterator();
        while (iter.hasNext()) {
            EmbeddedJar emJar = (EmbeddedJar)iter.next();
            emJar.delete();
        }

    } // end of method close().

    /**
     * Save the inventories of classes and instances as recorded in the par creation.
     * @exception IOException Something was wrong with the stream, usually non-existent.
     */
    private void saveInventory() throws IOException {
        // The count is refreshed just before saving so that it matches the entries collected by
        // putPage.
        mPropertyList.putString("pxResultCount", String.valueOf(mPropertyList.size("pxResults")));

        // Create and write the property results file
        mParOS.putNextEntry(new JarEntry(PROPLIST));
        mParOS.write(mPropertyList.getXML().getBytes());
        mParOS.closeEntry();

        // Create and write the full instance results file
        mParOS.putNextEntry(new JarEntry(INSTANCELIST));
        Collection infos = mInstanceMap.values();
        Iterator iter = infos.iterator();
        while (iter.hasNext()) {
            ParInsInfo info = (ParInsInfo)iter.next();
            // Each inventory line has exactly five tab-separated fields: key, class, date in epoch
            // milliseconds, ruleset and octal flags. loadInventory rejects any line with a
            // different count, so neither a key nor a ruleset may contain a tab or newline.
            String infoStr = info.getKey() + "\t" +
                            info.getClassName() + "\t" +
                 info.getDateTime().getTime() + "\t" +
                            (info.getRuleSet().length() == 0 ? NULLRSV : info.getRuleSet()) + "\t" +
                            info.getParams() + "\n";
            mParOS.write(infoStr.getBytes());
        }
        mParOS.closeEntry();

    } // end of method saveInventory().

    /**
     * Load the inventories of classes and instances as recorded in the par creation.
     * If this inventory if not found (old pars as well as the user versions), then
     * the par will be full parsed. Any inventory or parsing errors will cause the
     * inventory to default to the scan method.
     * @exception InvalidStreamError The jar entries could not be read.
     */
    private void loadInventory(File file) throws InvalidStreamError {
        JarFile parFile = null;
        ByteArrayOutputStream propStream = null;
        ByteArrayOutputStream instancesStream = null;

        // Create the jar file
        try {
            parFile = new JarFile(file);
            // If an entry is missing, getEntry is expected to return null. That null, not an
            // exception, is what triggers the full scan below.
            propStream = ParUtils.getEntry(parFile, new JarEntry(PROPLIST));
            instancesStream = ParUtils.getEntry(parFile, new JarEntry(INSTANCELIST));
        } catch (IOException ioEx) {
            throw new InvalidStreamError("ParFile", "loadInventory(JarFile)", ioEx.getMessage());
        } finally {
            try {
                if (parFile != null) {
                    parFile.close();
                }
                parFile = null;
            } catch (IOException ioEx) {
                throw new InvalidStreamError("ParFile", "loadInventory(JarFile)", ioEx.getMessage());
            } // end finally
        } // end try

        try {
            // If either inventory is missing, then bail on the par
            if (propStream == null || instancesStream == null) {
                oLog.infoForced("Inventories not found, performing full parse on parfile.");
                // A rescan reads every embedded jar from start to end, so it rewinds them
                // afterwards so that callers still see every page.
                scanForInventory();
            } else {
                // Inventories found
                boolean hasParseError = false;
                mPropertyList = ParUtils.streamToPage(propStream);
                String instancesStr = instancesStream.toString();
                StringTokenizer stFile = new StringTokenizer(instancesStr, "\n");
                while (stFile.hasMoreTokens() && ! hasParseError ) {
                    String instanceLine = stFile.nextToken();
                    StringTokenizer stLine = new StringTokenizer(instanceLine, "\t");
                    while (stLine.hasMoreTokens()) {
                        // Correct token count, parse the line
                        if (stLine.countTokens() == 5) {
                            String key        = (String) stLine.nextToken();
                            String className  = (String) stLine.nextToken();
                            long date         = (new Long((String)stLine.nextToken())).longValue();
                            String ruleSet    = (String) stLine.nextToken();
                            // The last field holds the flag bits written in octal by getParams, so
                            // it is parsed back with radix 8; for example "21" becomes 0x11, a
                            // rule that came from a template. A non-numeric field throws
                            // NumberFormatException, which is not turned into a rescan.
                            int params        = Integer.parseInt((String) stLine.nextToken(), 8);

                            ParFile.ParInsInfo info;
                            // NULLRSV is mapped back to the empty string here, which keeps this
                            // round trip symmetric with saveInventory.
                            info = new ParFile.ParInsInfo(key, className, date, ruleSet.equals(NULLRSV) ? "" : ruleSet, params);
                            addInfo(info);
                        } else {
                            // Token count corruption on a line
                            oLog.warnForced("Performing full parse due to inventory corruption in: " + INSTANCELIST);
                            hasParseError = true;
                            scanForInventory();
                            break;
                        }
                    } // enddo - each line
                } // enddo - each file
            } // endelse - everything found
        } finally {
            propStream = null;
            instancesStream = null;
        } // end finally

    } // end of method loadInventory().

    /**
     * Scan the embedded Jar files and generate a manifest as an insert operation.
     * This would be used for a ruleset import where no manifest is available for
     * the simulated import.
     * @exception InvalidStreamError Problems reading the embedded jar streams.
     */
    private void scanForInventory() throws InvalidStreamError {
        ClipboardPage aPage = null;                 // the new page to save
        ParFile.ParInsInfo aInfo = null;           // the instance info object

        mPropertyList.clear();
        mInstanceMap.clear();

        // read the pages from the file
        while (hasMorePages()) {
            aPage = getNextPage();

            // skip entries that did not produce a page
            if (aPage == null) continue;

            aInfo = new ParFile.ParInsInfo(aPage, isLastPagePageTemplate());
            addInfo(aInfo);

            // Build the property list
            if (aInfo.getClassName().equals("Rule-Obj-Property")) {
                ClipboardPage propPage = ClipboardPageFactory.acquire();
                propPage.putString("pxObjClass", "Rule-Obj-Property");
                propPage.put(aPage.getProperty("pyClassName"));
                propPage.put(aPage.getProperty("pyPropertyName"));
                mPropertyList.getProperty("pxResults").add(propPage);
                propPage = null;
            }
            aInfo = null;
        } // end while files remaining

        mPropertyList.putString("pxResultCount", String.valueOf(mPropertyList.size("pxResults")));

        // These rewinds are required because the scan used hasMorePages and getNextPage, which
        // leave every jar at its end.
        try {
            ((EmbeddedJar) mEmbeddedJars.get("BasePages")).resetEntries();
            ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates")).resetEntries();
            ((EmbeddedJar) mEmbeddedJars.get("RulePages")).resetEntries();
            ((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).resetEntries();
            ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).resetEntries();
        } catch (IOException ioEx) {
            throw new InvalidStreamError("ParFile", "scanForInventory()", ioEx.getMessage());
        } // end catch

        // This is reset because the last hasMorePages call of the scan returned false and cleared
        // the flag, while the first page after the rewind comes from the base jar again.
        mNextPageIsBasePage = true;

    } // end of method scanForInventory().

     /**
     * Save a clipboard page to the correct jar file. This implementation
     * uses the following rules:
     * Rule-Obj-Class and Data-Admin-DB- instances go to the base jars.
     * Other rule instances go to the rule jar; Rule-Obj-Property instances are
     * also added to the property list.
     * Any other page goes to the general jar.
     * Templates go to the matching template jar instead.
     * @param aPage The new page to save.
     * @param isTemplate True if the page is a template.
     * @exception InvalidStreamError Unable to create the new jar entry.
     */
    public void putPage(ClipboardPage aPage, boolean isTemplate) throws InvalidStreamError {
        ParFile.ParInsInfo aInfo = new ParFile.ParInsInfo(aPage, isTemplate);
        // Only the following object classes are base classes in the par file

        String aClass = aInfo.getClassName();
        // Rule-Obj-Class and Data-Admin-DB- pages go to the base jars, which are read first, so
        // class and database definitions come back before any rule or data page.
        if (aClass.equals("Rule-Obj-Class") || aClass.startsWith("Data-Admin-DB-")) {
            // Base instances
            if (isTemplate) {
                ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates")).putInstance(aInfo, aPage);
            } else {
                ((EmbeddedJar) mEmbeddedJars.get("BasePages")).putInstance(aInfo, aPage);
            }
        } else if (aInfo.isRule()) {
            // Rule instances
            // Build the schema property list
            if (aInfo.getClassName().equals("Rule-Obj-Property")) {
                ClipboardPage propPage = ClipboardPageFactory.acquire();
                propPage.putString("pxObjClass", "Rule-Obj-Property");
                propPage.put(aPage.getProperty("pyClassName"));
                propPage.put(aPage.getProperty("pyPropertyName"));
                mPropertyList.getProperty("pxResults").add(propPage);
                propPage = null;
            }
            // Rule templates share the general template jar with data templates, because there is
            // no separate rule template jar.
            if (isTemplate) {
                ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).putInstance(aInfo, aPage);
            } else {
                ((EmbeddedJar) mEmbeddedJars.get("RulePages")).putInstance(aInfo, aPage);
            }
        } else {
            // Data-xxx instances are written to the general directory with the exception
            // of the Data-Admin-DB classes explicitely excluded above.
            if (isTemplate) {
                ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).putInstance(aInfo, aPage);
            } else {
                ((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).putInstance(aInfo, aPage);
            }
        } // endelse - general content
        // Pages are keyed by pzInsKey, so a second page with the same key replaces the earlier
        // inventory entry, while both remain stored in the embedded jars.
        addInfo(aInfo);
    } // end of method putPage().

    /**
     * True if the ParFile has more pages.
     * @return True while more entries exist.
     */
    public boolean hasMorePages() {
        // This method is not a pure query: it sets the base page flag for the page that
        // getNextPage will return next. Call it before each getNextPage, and test the branches in
        // the same order as getNextPage.
        mNextPageIsBasePage = false;    // reset the base page indicator
        if (((EmbeddedJar) mEmbeddedJars.get("BasePages")).hasMoreEntries()) {
            mNextPageIsBasePage = true;
            return true;
        } else if (mTemplateSubstitutions != null && ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates")).hasMoreEntries()) {
            mNextPageIsBasePage = true;
            return true;
        } else if (((EmbeddedJar) mEmbeddedJars.get("RulePages")).hasMoreEntries()) {
            return true;
        } else if (((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).hasMoreEntries()) {
            return true;
        } else if (mTemplateSubstitutions != null && ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).hasMoreEntries()) {
            return true;
        } else {
            return false;
        }
    } // end of method hasMorePages().

    /**
     * Get the next page from the embedded jars, in the order base pages, base
     * templates, rule pages, general pages and general templates. Templates are
     * only read when template substitutions are set.
     * @return The new clip page representing the instance, or null if none is left.
     * @throws InvalidStreamError Unable to create a page from the jar entry.
     */
    public ClipboardPage getNextPage() throws InvalidStreamError {
        // The flag is cleared first so that a non-template page, or the null returned at the end,
        // never keeps the value from the previous call.
        mLastPageIsTemplate = false;

        if (((EmbeddedJar) mEmbeddedJars.get("BasePages")).hasMoreEntries()) {
            return ((EmbeddedJar) mEmbeddedJars.get("BasePages")).nextPage();
        } else if (mTemplateSubstitutions != null && ((EmbeddedJar) mEmbeddedJars.get("BaseTemplates")).hasMoreEntries()) {
            mLastPageIsTemplate = true;
            return parseTemplate((EmbeddedJar) mEmbeddedJars.get("BaseTemplates"));
        } else if (((EmbeddedJar) mEmbeddedJars.get("RulePages")).hasMoreEntries()) {
            return ((EmbeddedJar) mEmbeddedJars.get("RulePages")).nextPage();
        } else if (((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).hasMoreEntries()) {
            return ((EmbeddedJar) mEmbeddedJars.get("GeneralPages")).nextPage();
        } else if (mTemplateSubstitutions != null && ((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates")).hasMoreEntries()) {
            mLastPageIsTemplate = true;
            return parseTemplate((EmbeddedJar) mEmbeddedJars.get("GeneralTemplates"));
        } else {
            return null;
        }
    } // end of method getNextPage().

    /**
     * Method to get the next template of a template jar as a clip page, with the
     * template substitutions applied and the key and name in upper case.
     * @param templateJar The jar holding the templates.
     * @exception InvalidStreamError Error from the system while accessing the template jar file.
     */
    private ClipboardPage parseTemplate(EmbeddedJar templateJar) throws InvalidStreamError {
        // Get the template page
        ByteArrayOutputStream stream = null;
        try {
            if ((stream = templateJar.nextEntry()) == null){
                return null;
            }
        } catch (IOException ioEx) {
            throw new InvalidStreamError("ParFile", "parseTemplate(EmbeddedJar)", ioEx.getMessage());
        } // end catch

        ClipboardPage templatePage = ParUtils.streamToPage(stream);

        String pageContent = null;
        if (mTemplateSubstitutions != null)
            pageContent = ParUtils.parseSubstitutions(templatePage.getXML(), mTemplateSubstitutions);
        ClipboardPageAPI aPage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
        // pageContent is only set when substitutions exist. getNextPage reaches this point only in
        // that case.
        aPage.adoptXMLForm(pageContent, true);
        // Keys and names are upper-cased after substitution to match the upper-cased key that
        // ParInsInfo builds for templates, so both refer to the same map entry.
        aPage.putString("pzInsKey",  StringUtils.toUpperCase(null, aPage.getString("pzInsKey")));
        aPage.putString("pxInsName", StringUtils.toUpperCase(null, aPage.getString("pxInsName")));
        return aPage;
    } // end of method parseTemplate().

    /**
     * Method to get the number of clipboard pages that were added to this
     * collection of instance info objects.
     * @return The number of entries in the map.
     */
    public int size() {
        return mInstanceMap.size();
    } // end of method size().

    public HashMap getMap() {
        return mInstanceMap;
    } // end of method getMap().

    public Iterator iterator() {
        return mInstanceMap.values().iterator();
    } // end of method iterator().

    public void addInfo(ParFile.ParInsInfo aInfo) {
        mInstanceMap.put(aInfo.getKey(), aInfo);
    } // end of method addInfo().

    public ParFile.ParInsInfo getInfo(String key) {
        return (ParFile.ParInsInfo)mInstanceMap.get(key);
    } // end of method getInfo().

    public boolean contains(String key) {
        return mInstanceMap.containsKey(key);
    } // end of method contains().

    /**
     * Write the instanced comparison results to a file.
     * @param out The file to write the instance info.
     * @throws IOException I/O error.
     */
    public void dumpInstanceMap(File out) throws IOException
    {
        FileWriter writer = new FileWriter(out);
        Iterator aIt = iterator();
        ParFile.ParInsInfo info = null;

        writer.write("I:Insert U:Update D:Delete T:Template R:Rule F:Final\n");

        while (aIt.hasNext()) {
            info = (ParFile.ParInsInfo) aIt.next();
            // Only entries with a pending action are written. Each line is the six flag letters
            // from status, followed by the key, class and ruleset.
            if (! info.isNoChange()) {
                writer.write(info.status() + "\n");
            }
        }

        writer.flush();
        writer.close();
    } // end of method dumpInstanceMap().

    // ************************************************************************
    /**
     * Inner class for writing the information about each entry to be stored in a JAR.
     *
     */
    public class ParInsInfo {
        private String mKey = null;
        private String mClassName = null;
        private Date mDateTime = null;
        private String mRuleSet = "";
        private int mParams = 0;

        /**
         * The flag values are spaced so each lands on its own octal digit: template is 1, rule is
         * 20 and final rule is 400 in octal, so a template final rule prints as "421".
         */
        private int IS_TEMPLATE = 0x1;
        private int IS_RULE = 0x10;
        private int IS_FINALRULE = 0x100;

        // internal constants for this class
        public static final int NOCHANGE      = 0;   // do not change or add
        public static final int INSERT        = 1;   // insert a new instance
        public static final int UPDATE        = 2;   // replace an instance
        public static final int DELETE        = 3;   // delete an instance

        private int mWriteMode                = INSERT;

        /**
         * Default constructor for a base instance. The instance date is taken from
         * pxUpdateDateTime when present.
         * @param aPage The page for the instance; must contain key and className
         * @param isTemplate Boolean to indicate if template in addition to page.
         * @exception InvalidStreamError The page was null or did not contain a key or class.
         */
        public ParInsInfo(ClipboardPage aPage, boolean isTemplate) throws InvalidStreamError {
            if (aPage == null)
                throw new InvalidStreamError("InstanceInfo", "InstanceInfo(ClipboardPage, boolean)", "Page is null");

            ClipboardProperty pageKey = aPage.getIfPresent("pzInsKey");
            if (pageKey == null)
                throw new InvalidStreamError("InstanceInfo", "InstanceInfo(ClipboardPage, boolean)", "Page does not contain a key");
            String pageClass = aPage.getClassName();
            if (pageClass == null || pageClass.length() == 0)
                throw new InvalidStreamError("InstanceInfo", "InstanceInfo(ClipboardPage, boolean)", "Page class is null or empty");

            // Set the template flag if needed
            if (isTemplate) mParams |= IS_TEMPLATE;

            // if its a template
            mKey = pageKey.getStringValue();
            // Template keys are substituted and upper-cased here so that the map key matches the
            // pzInsKey of the page parseTemplate produces. This reads the outer ParFile's
            // substitutions, so it has no effect on the writing side.
            if (isTemplate() && mTemplateSubstitutions != null) {
                mKey = ParUtils.parseSubstitutions(mKey, mTemplateSubstitutions).toUpperCase();
            } // end if
            mClassName = aPage.getClassName();

            // Read the instance date
            if (! isTemplate()) {
                ClipboardProperty dateProp = aPage.getIfPresent("pxUpdateDateTime");
                // A missing or empty pxUpdateDateTime falls back to epoch zero, so getDateTime
                // never returns null for pages from this constructor.
                if( ( null != dateProp ) && (!dateProp.getStringValue().equals("")))
                {
                    PRDateTimeUtils dtu = (PRDateTimeUtils)
                        PRDateTimeUtils.getInstance();
                    mDateTime = dtu.getDate( dateProp.getStringValue() );

                    // This inner test can never be true, because the enclosing branch already
                    // requires a present, non-empty value.
                    if ( ( null == dateProp ) || dateProp.getStringValue().equals("") )
                    {
                        mDateTime = new Date(0);  // needed to prevent null
                    }
                }
                else
                {
                    mDateTime = new Date(0);  // needed to prevent null
                }
            } else {
                mDateTime = new Date(0);  // needed to prevent null
            } // endelse

            ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(mClassName);
            ClipboardProperty rsProp = aPage.getIfPresent("pyRuleSet");
            // A page counts as a rule if its class is a rule class or if it carries pyRuleSet at
            // all. A rule class without pyRuleSet keeps the empty ruleset and gets no final flag.
            if ((classDef  != null && classDef.isRule()) || rsProp != null) {
                mParams |= IS_RULE;
                // A rule class with no pyRuleSet returns early, so its final flag is never read.
                if (rsProp == null) return;
                mRuleSet = rsProp.getStringValue();
                ClipboardProperty aProp = aPage.getIfPresent("pyRuleSetVersion");
                // The stored ruleset is "name:version" when a version is present, for example
                // "MyRS:01-02-03".
                if (aProp != null) mRuleSet += ":" + aProp.getStringValue();
                aProp = aPage.getIfPresent("pyRuleAvailable");
                if (aProp != null) {
                    String propStr = aProp.getStringValue();
                    if (propStr != null && propStr.equals("Final")) mParams |= IS_FINALRULE;
                }
            } // endfi - rule instance
        } // end of constructor (page, template flag)

        /**
         * Constructor with default for isTemplate = false.
         * @param page The page for the instance; must contain key and className
         * @exception InvalidStreamError The page was null or did not contain a key or class.
         */
        public ParInsInfo(ClipboardPage page) throws InvalidStreamError {
            this(page, false);
        } // end of constructor (page)

        /**
         * Constructor with all parameters
         * @param key The unique key.
         * @param className The name of the class.
         * @param date The date the instance was saved.
         * @param ruleSet The name of the ruleset for this instance (empty for non-rules)
         * @param parameters The operational parameters for this instance.
         */
        public ParInsInfo(String key, String className, long date, String ruleSet, int parameters) {
            mKey = key;
            mClassName = className;
            mDateTime = new Date(date);
            mRuleSet = ruleSet;
            mParams = parameters;
            // Template keys loaded from a stored inventory are substituted again. This keeps them
            // matching the pages that parseTemplate produces when substitutions are set.
            if (isTemplate() && mTemplateSubstitutions != null) {
                mKey = ParUtils.parseSubstitutions(mKey, mTemplateSubstitutions).toUpperCase();
            }
        } // end of constructor (various)

        /**
         * Build a short summary of this instance information.
         */
        public String status() {
            String infoLine = "";
            infoLine = infoLine + (isInsert()      ? "I" : "-");
            infoLine = infoLine + (isUpdate()      ? "U" : "-");
            infoLine = infoLine + (isDelete()      ? "D" : "-");
            infoLine = infoLine + (isTemplate()    ? "T" : "-");
            infoLine = infoLine + (isRule()        ? "R" : "-");
            infoLine = infoLine + (isFinalRule()   ? "F" : "-");
            infoLine = infoLine + ": " + getKey();
            infoLine = infoLine + " " + getClassName();
            infoLine = infoLine + " " + getRuleSet();
            return infoLine;
        } // end of method status().

        /**
         * Get the instance key.
         * @return The instanced key.
         */
        public String getKey() {
            return mKey;
        }

        /**
         * Get the class name of the instance.
         * @return The class name of the instance.
         */
        public String getClassName() {
            return mClassName;
        }

        /**
         * Gets the last updated date/time for this instance.
         * @return The date/time.
         */
        public Date getDateTime() {
            return mDateTime;
        }

        /**
         * Gets the rule set of this instance.
         * @return The name of the rule set. Will be blank for a non-rule instance.
         */
        public String getRuleSet() {
            return mRuleSet;
        }

        /**
         * Gets the frequently used flag set.
         * @return The set of flags as a string of octal digits.
         */
        public String getParams() {
            return Integer.toString(mParams, 8);
        }

        /**
         * Checks if the flag indicating the instance data came from the template.
         * @return True if the instance came from the template instance.
         */
        public boolean isTemplate() {
            return (IS_TEMPLATE & mParams) != 0;
        }
        public boolean isRule() {
            return (IS_RULE & mParams) != 0;
        }
        public boolean isFinalRule() {
            return (IS_FINALRULE & mParams) != 0;
        }

        /**
         * Sets the insert/update/delete flag
         * @param action One of NOCHANGE, INSERT, UPDATE or DELETE
         */
        public void setWriteMode(int action) {
            mWriteMode = action;
        }
        public int getWriteMode() {
            return mWriteMode;
        }
        public boolean isInsert() {
            if (mWriteMode == INSERT) {
                return true;
            } else {
                return false;
            }
        }
        public boolean isUpdate() {
            if (mWriteMode == UPDATE) {
                return true;
            } else {
                return false;
            }
        }
        public boolean isDelete() {
            if (mWriteMode == DELETE) {
                return true;
            } else {
                return false;
            }
        }
        public boolean isNoChange() {
            if (mWriteMode == NOCHANGE) {
                return true;
            } else {
                return false;
            }
        }
    } // end of ParInsInfo class

} // end of class ParFile
