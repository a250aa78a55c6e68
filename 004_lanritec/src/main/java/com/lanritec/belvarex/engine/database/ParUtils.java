package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parfile import/export routines for use on an application server,
 * plus VFS initialization routines.
 */
public class ParUtils
{

    /**
     * Copyright string
     */
    static public final String COPYRIGHT =
        "Copyright (c) 2006  Example Corp.";

    public static final String VERSION =
            ModuleVersion.register("$Id: ParUtils.java,v 1.30 2007/04/30 16:14:37 jdoe Exp $");

    /**
     * Logger for this class
     */
    static protected final LogHelper oLog = new LogHelper(ParUtils.class);

    /**
     * Crypto implementation
     */
    private static final IPRCrypto gCrypto = PRCryptoImpl.getInstance();

    /**
     * Constants for archive type
     */
    static public int FILETYPE_UNKNOWN = 0;
    static public int FILETYPE_42EXPORT = 1;
    static public int FILETYPE_v5EXPORT = 2;
    static public int FILETYPE_APPBUNDLE = 3;
    static public int FILETYPE_RULESMOVE = 4;
    static public int FILETYPE_INVALIDZIP = 5;
    static public int FILETYPE_DIRECTORY = 6;

    /**
     * Stage directory, set by setStageDirectory
     */
    private static File gStageDir = null;

    /**
     * Set the stage directory to a temporary work area
     * @param aTempDirectory the root temporary directory.
     * The default is aTempDirectory/RuleMgmt
     */
    public static final void setStageDirectory(String aTempDirectory)
    {
        // A configured stage directory replaces the default of aTempDirectory/RuleMgmt/
        // completely, and is not placed under aTempDirectory.
        String sConfigOverride = Settings.getSetting("/rulemgmt/stagedir");
        gStageDir = new File(sConfigOverride == null ?
            aTempDirectory + "/" + "RuleMgmt" + "/" : sConfigOverride);
        if (!gStageDir.exists())
        {
            if (!gStageDir.mkdirs())
            {
                throw new PRRuntimeException(
                    "Unable to initialize raw filesystem access in " +
                    gStageDir.getAbsolutePath());
            }
        }
        else if (!gStageDir.isDirectory())
        {
            throw new PRRuntimeException(
                "Unable to initialize raw filesystem access in " +
                gStageDir.getAbsolutePath());
        }
    }

    /**
     * Returns the temporary directory stage area where we expand archives.
     * @return the temporary directory stage area where we expand archives.
     * */
    public static File getStageDirectory()
    {
        // This is null until setStageDirectory has run successfully.
        return gStageDir;
    }

    /**
     * Starts the engine so that raw files in the VFS can be accessed.
     * Failures are reported on standard output.
     */
    public static void initEngineForVfs()
    {
        boolean bEngineOK = false;
        try
        {
            int nStartResult = BelvaRex.getEngine().startEngine();
            // A start result of 0 or 1 is counted as a running engine; any other value or any
            // thrown error only prints a message and the method returns normally.
            bEngineOK = nStartResult == 1 || nStartResult == 0;
        }
        catch (Throwable thr)
        {
            System.out.println(
                "Unable to Start BelvaRex: " + thr.getMessage());
            bEngineOK = false;
        }

        if (!bEngineOK)
        {
            System.out.println("BelvaRex failed to start");
        }
    }

    /**
     * Starts the engine if needed.
     * @return true if the start result indicates a running engine
     */
    public static boolean ensureEngineStarted()
    {
        boolean bEngineOK = false;
            
        try
        {
            int nEngineStartResult = BelvaRex.getEngine().startEngine();
                
            bEngineOK = nEngineStartResult == 1 || nEngineStartResult == 0;
            return bEngineOK;
        }
        catch (Throwable thr)
        {
            // Unlike initEngineForVfs, a failure to start is rethrown to the caller, with the
            // cause kept.
            throw new RuntimeException("Unable to Start BelvaRex",thr);
        }
    }

    /**
     * Copies the specified File into the Virtual File System
     * @param srcFile the File object to copy into the VFS
     * @return the PRFile that was created
     * @exception IOException
     */
    public static PRFile copyFileToVfsRoot(File srcFile) throws IOException
    {
        // The PRFile will be created in the VFS root directory
        PRFile newFile = new PRFile(srcFile.getName());

        // Now copy the stream
        FileInputStream fIS = null;
        PROutputStream prOS = null;
        int len = 0;
        byte[] buffer = null;
        try
        {
            fIS = new FileInputStream(srcFile);

            try
            {
                prOS = new PROutputStream(newFile);

                // copy the file in 1K chunks
                buffer = new byte[1024];
                // read returns -1 at end of stream; a 0-length read is written as nothing and the
                // loop continues.
                while ((len = fIS.read(buffer)) >= 0)
                {
                    prOS.write(buffer, 0, len);
                }
            }
            finally
            {
                if (prOS != null)
                {
                    prOS.close();
                    prOS = null;
                }
                buffer = null;
            }
        }
        finally
        {
            if (fIS != null)
            {
                fIS.close();
            }
            fIS = null;
        }

        // If we get to here, then all is well
        return newFile;
    }

    /**
     * Copies a PRFile stream to a File stream
     * @param srcFile the PRFile to copy to the File
     * @param destFile the File to copy the PRFile to
     * @exception IOException on read or write failure
     */
    public static void copyPRFileToFile(PRFile srcFile, File destFile)
    throws IOException
    {
        // Now copy the stream
        PRInputStream prIS = null;
        FileOutputStream fOS = null;
        int len = 0;
        byte[] buffer = null;

        //In case directory does not exist:
        if (destFile.getParentFile() != null)
        {
            destFile.getParentFile().mkdirs();
        }

        try
        {
            prIS = new PRInputStream(srcFile);

            try
            {
                fOS = new FileOutputStream(destFile);

                // copy the file in 1K chunks
                buffer = new byte[1024];
                while ((len = prIS.read(buffer)) >= 0)
                {
                    fOS.write(buffer, 0, len);
                }
            }
            finally
            {
                if (fOS != null)
                {
                    fOS.close();
                    fOS = null;
                }
                buffer = null;
            }
        }
        finally
        {
            if (prIS != null)
            {
                prIS.close();
            }
            prIS = null;
        }
    }

    /**
     * Computes the CRC32 checksum of a stream and closes the stream
     * @param stream to get checksum from
     * @return long checksum for this stream
     * @exception IOException
     */
    public static long getChecksum(BufferedInputStream stream)
    throws IOException
    {
        Checksum checksum = new CRC32();

        byte[] bytes = new byte[1024];
        int len = 0;

        // Every byte is fed to the checksum in order, so the result matches a CRC32 of the whole
        // stream.
        while ((len = stream.read(bytes)) >= 0)
        {
            checksum.update(bytes, 0, len);
        }

        // The stream is closed only after a complete read. If read throws, it is left open for the
        // caller.
        stream.close();

        return checksum.getValue();
    }

    /**
     * Inflate a ZIP file into individual files in a directory specified
     * @param srcFile a PRFile stream
     * @param inflateTo the File to unzip srcFile into
     * @exception IOException
     */
    public static void inflate(PRFile srcFile, File inflateTo)
    throws IOException
    {
        oLog.debug(
            "" + "Inflating "
            + srcFile.getAbsolutePath()
            + " to "
            + inflateTo.getAbsolutePath());

        // Make parent directories
        inflateTo.mkdirs();

        // The root is made canonical once, after mkdirs, so that every entry path can be compared
        // against it by plain string prefix.
        String rootPath = inflateTo.getCanonicalPath();

        ZipInputStream zipIS = null;
        ZipEntry entry = null;
        try
        {
            zipIS = new ZipInputStream(new PRInputStream(srcFile));

            // We will process each zip entry in here
            while ((entry = zipIS.getNextEntry()) != null)
            {
                File tmpFile = null;
                try
                {
                    // Entry path relative to the target directory
                    String entryName = entry.getName();
                    oLog.debug("" + "  Unpacking " + entryName);
                    tmpFile = new File(inflateTo, entryName);

                    // Reject entries that would land outside the target directory
                    String tmpPath = tmpFile.getCanonicalPath();
                    // Canonical paths resolve "..", "." and symbolic links, so an entry such as
                    // "../x" or one reached through a link is compared by where it really lands.
                    // Appending the separator stops a sibling such as "/tmp/RuleMgmtOther" from
                    // passing as a child of "/tmp/RuleMgmt".
                    if (!tmpPath.equals(rootPath)
                        && !tmpPath.startsWith(rootPath + File.separator))
                    {
                        throw new IOException(
                            "Archive entry outside target directory: " + entryName);
                    }

                    if (entry.isDirectory())
                    {
                        tmpFile.mkdirs();
                        tmpFile = null;
                        continue;
                    }
                    // Ensure directory exists
                    tmpFile.getParentFile().mkdirs();

                    byte[] buffer = null;
                    try
                    {
                        buffer = new byte[1024];
                        int len = 0;
                        FileOutputStream fileOS = null;

                        try
                        {
                            fileOS = new FileOutputStream(tmpFile);

                            // We will read the zip entry in 1K chunks
                            while ((len = zipIS.read(buffer)) >= 0)
                            {
                                fileOS.write(buffer, 0, len);
                            }
                        }
                        finally
                        {
                            if (fileOS != null)
                            {
                                fileOS.close();
                                fileOS = null;

                            }
                        }
                    }
                    finally
                    {
                        buffer = null;
                    }
                    tmpFile = null;
                }
                finally
                {
                    tmpFile = null;
                }
            }
        }
        finally
        {
            if (zipIS != null)
            {
                zipIS.close();
            }
            zipIS = null;
        }
    }

    /**
     * Inflate a ZIP file into individual files in a directory specified
     * @param srcFile a PRFile stream
     * @param inflateTo the PRFile to unzip srcFile into
     * @exception IOException
     */
    public static void inflate(PRFile srcFile, PRFile inflateTo)
    throws IOException
    {
        oLog.debug(
            "" + "Inflating "
            + srcFile.getAbsolutePath()
            + " to "
            + inflateTo.getAbsolutePath());

        // Make parent directories
        inflateTo.mkdirs();

        ZipInputStream zipIS = null;
        ZipEntry entry = null;
        try
        {
            zipIS = new ZipInputStream(new PRInputStream(srcFile));

            // We will process each zip entry in here
            while ((entry = zipIS.getNextEntry()) != null)
            {
                PRFile tmpFile = null;
                try
                {
                    // Entry path relative to the target directory
                    String entryName = entry.getName();
                    oLog.debug("" + "  Unpacking " + entryName);

                    // Reject entries that would land outside the target directory
                    if (!isRelativeEntryName(entryName))
                    {
                        throw new IOException(
                            "Archive entry outside target directory: " + entryName);
                    }
                    tmpFile = new PRFile(inflateTo, entryName);

                    if (entry.isDirectory())
                    {
                        tmpFile.mkdirs();
                        tmpFile = null;
                        continue;
                    }
                    // Ensure directory exists
                    tmpFile.getParentFile().mkdirs();

                    byte[] buffer = null;
                    try
                    {
                        buffer = new byte[1024];
                        int len = 0;
                        PROutputStream fileOS = null;

                        try
                        {
                            fileOS = new PROutputStream(tmpFile);

                            // We will read the zip entry in 1K chunks
                            while ((len = zipIS.read(buffer)) >= 0)
                            {
                                fileOS.write(buffer, 0, len);
                            }
                        }
                        finally
                        {
                            if (fileOS != null)
                            {
                                fileOS.close();
                                fileOS = null;

                            }
                        }
                    }
                    finally
                    {
                        buffer = null;
                    }
                    tmpFile = null;
                }
                finally
                {
                    tmpFile = null;
                }
            }
        }
        finally
        {
            if (zipIS != null)
            {
                zipIS.close();
            }
            zipIS = null;
        }
    }

    /**
     * Checks that an archive entry name is a relative path that does not
     * step above the directory it is resolved against.
     * @param entryName the archive entry name
     * @return true if the entry name stays below its base directory
     */
    private static boolean isRelativeEntryName(String entryName)
    {
        // Leading slashes and backslashes are both rejected because either could make the name
        // absolute on some platform.
        if (entryName.startsWith("/") || entryName.startsWith("\\"))
        {
            return false;
        }
        // Splitting on both separators catches "a\..\..\x" as well as "a/../../x"; a part of
        // exactly ".." is refused anywhere in the name, even one that would stay inside the base,
        // such as "a/../b".
        String[] parts = entryName.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++)
        {
            if ("..".equals(parts[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns Bytes from a local file on disk
     *
     * @param file, the File to read bytes from
     * @return byte array, or null if the file is missing, a directory or empty
     * @exception IOException
     */
    public static byte[] getFileContent(File file) throws IOException
    {
        byte[] buffer = null;
        FileInputStream in = null;
        int len;
        ByteArrayOutputStream byteArray = null;

        try
        {
            if (file.exists() && !file.isDirectory())
            {
                byteArray = new ByteArrayOutputStream();
                buffer = new byte[1024];
                in = new FileInputStream(file);
                if (in == null)
                    return null;
                while ((len = in.read(buffer)) >= 0)
                {
                    byteArray.write(buffer, 0, len);
                }
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                    in = null;
                }
                finally
                {
                    in = null;
                }
            }
            buffer = null;
        }
        // An empty file gives null, the same as a missing file or a directory, so callers cannot
        // tell those cases apart.
        if (byteArray == null || byteArray.size() == 0)
            return null;
        return byteArray.toByteArray();
    }
    
    /**
     * Convert the byte array to a clipboard page instance
     * which was retrieved from the database.
     * @param bPageContent the contents to wrap or stuff back into
     *         the clipboard page
     * @return the ClipboardPage built from the content
     * @exception InvalidStreamError if there is an error on conversion from byte
     *         stream
     */
    static ClipboardPage byteToPage(byte[] bPageContent)
        throws InvalidStreamError
    {
        // The platform default charset is used here; it matches for these ASCII bytes in any
        // ASCII-compatible charset.
        byte[] gXMLStart = "<?xml".getBytes();
        boolean bHasUTF8Sig = false;
        boolean bIsXmlStorage = false;

        // Null content gives a null page rather than an error, while shorter-than-five content is
        // an error.
        if (bPageContent == null)
        {
            return null;
        }

        // do a quick sanity checks
        if (bPageContent.length < 5) // length of '<?xml'
        {
            throw new InvalidStreamError(
                "ParUtils",
                "byteArrayToPage(byte[])",
                "Invalid input page - trucated input");
        }
        ClipboardPageAPI tmpPage =
            (ClipboardPageAPI) ClipboardPageFactory.acquire();

        // UTF-8 XML clipboard streams are marked at the front with a
        // ZWNBSP (zero width non breaking space) of (EF BB BF).
        if (bPageContent[0] == PRFileUtil.UTF8_BOM[0]
            && bPageContent[1] == PRFileUtil.UTF8_BOM[1]
            && bPageContent[2] == PRFileUtil.UTF8_BOM[2])
        {
            bIsXmlStorage = true;
            bHasUTF8Sig = true;
        }
        else if (
            bPageContent[0] == gXMLStart[0]
                && bPageContent[1] == gXMLStart[1]
                && bPageContent[2] == gXMLStart[2]
                && bPageContent[3] == gXMLStart[3]
                && bPageContent[4] == gXMLStart[4])
        {
            bIsXmlStorage = true;
        }
        else
        {
            bIsXmlStorage = false;
        } // stored in stream form

        if (bIsXmlStorage) // is stored as XML
        {
            String aXMLString = null;
            try
            {
                aXMLString =
                    new String(
                        bPageContent,
                        (bHasUTF8Sig ? 3 : 0),
                        (bPageContent.length - (bHasUTF8Sig ? 3 : 0)),
                        "UTF-8");
            }
            catch (UnsupportedEncodingException ueEx)
            {
                throw new InvalidStreamError(
                    "ParUtils",
                    "streamToPage(ByteArrayOutputStream)",
                    ueEx.getMessage());
            }

            tmpPage.adoptXMLForm(aXMLString, true);
        }
        else
        {
            // Anything that starts with neither the mark nor "<?xml" is passed to the stream form
            // unchecked.
            tmpPage.adoptStreamForm(bPageContent);
        }
        return tmpPage;
    }

    /**
     * Use the Properties object to replace key substrings in input
     * @param in String to match templates for
     * @param subs Properties set of name=value
     * @return String with matching templates substituted
     */
    public static String parseSubstitutions(String in, Properties subs)
    {
        String key = "";
        String value = "";
        int find = 0;

        StringBuffer buf = null;

        // Add time and db for templating
        subs.put(
            "_parfile_template_dbName",
            ConnectionManager.getBaseDBName());
        subs.put("_parfile_template_now",
            PRDateTimeUtils.getInstance().getCurrentTimeStamp());

        // Check for matches
        Enumeration vars = subs.keys();
        // Keys are handled in hash order, not insertion order. If one key is a substring of
        // another, which one matches first is not fixed; "_x" replaced before "_xy" would break
        // the longer key.
        while (vars.hasMoreElements())
        {
            key = (String) vars.nextElement();
            value = (String) subs.get(key);

            // Encrypt passwords one way
            if (key.equals("_parfile_template_password"))
            {
                value = gCrypto.encryptOneWay(value);
            }

            //Scrub old one out and paste new one in
            try
            {
                buf = new StringBuffer(in);
                // After every replacement the search resumes just past the inserted value, so a
                // value that contains its own key is not replaced again.
                find = in.indexOf(key);
                while (find != -1)
                {
                    buf.replace(find, find + key.length(), value);
                    in = buf.toString();
                    find = in.indexOf(key, find + value.length());
                }

            }
            finally
            {
                buf = null;
            }

        }
        return in;
    }

    /**
     * Scan the archive to determine what type of archive it is
     * @param testFile the archive file as a PRFile
     * @return the int type that matches the integer constant
     * @exception IOException on any read problems
     */
    public static int getArchiveType(PRFile testFile) throws IOException
    {

        int fileType = FILETYPE_UNKNOWN;

        if (testFile == null)
        {
            oLog.infoForced("Archive is null");
            return fileType;
        }
        // Directories are detected before any stream is opened, so they are never read as jars.
        if (testFile.isDirectory())
        {
            oLog.infoForced(
                testFile.getName()
                    + " is "
                    + getArchiveTypeString(FILETYPE_DIRECTORY));
            return FILETYPE_DIRECTORY;
        }

        JarInputStream jarIS = null;
        JarEntry entry = null;

        try
        {
            try
            {
                jarIS = new JarInputStream(new PRInputStream(testFile));

                // Scan the entries for the first marker file that identifies the archive type
                while ((entry = jarIS.getNextJarEntry()) != null)
                {
                    if (entry.getName().equals("BasePages.jar"))
                    {
                        fileType = FILETYPE_42EXPORT;
                        break;
                    }
                    else if (entry.getName().equals("BasePages_00000.jar"))
                    {
                        fileType = FILETYPE_v5EXPORT;
                        break;
                    }
                    else if (entry.getName().equals("Application.xml"))
                    {
                        fileType = FILETYPE_APPBUNDLE;
                        break;
                    }
                    else if (entry.getName().equals("PegaMOVE.xml"))
                    {
                        fileType = FILETYPE_RULESMOVE;
                        break;
                    }
                }
            }
            catch (EOFException eofEx)
            {
                fileType = FILETYPE_INVALIDZIP;
            }
        }
        finally
        {
            if (jarIS != null)
            {
                jarIS.close();
            }
            jarIS = null;
        }
        oLog.infoForced(
            testFile.getName()
                + " is "
                + getArchiveTypeString(fileType));

        return fileType;
    }

    /**
     * Gets a string message for the received archive type
     * @param type the type of archive
     * @return the string message for the received archive type
     */
    public static String getArchiveTypeString(int type)
    {
        if (type == FILETYPE_42EXPORT)
        {
            return "v4.2 Archive";
        }
        else if (type == FILETYPE_v5EXPORT)
        {
            return "v5 Archive";
        }
        else if (type == FILETYPE_APPBUNDLE)
        {
            return "Application Bundle";
        }
        else if (type == FILETYPE_RULESMOVE)
        {
            return "RulesMove File";
        }
        else if (type == FILETYPE_INVALIDZIP)
        {
            return "Invalid Zip File";
        }
        else if (type == FILETYPE_DIRECTORY)
        {
            return "Directory";
        }
        else
        {
            return "Unknown";
        }
    }

    /**
     * Returns true if the file is a parfile like archive type
     * @param type the type of archive to check against
     * @return true if the file is a parfile like archive type
     */
    public static boolean isArchiveParLike(int type)
    {
        // FILETYPE_APPBUNDLE is deliberately not included in the parfile-like types.
        return type == FILETYPE_42EXPORT ||
                type == FILETYPE_v5EXPORT ||
                type == FILETYPE_RULESMOVE;
    }
    
    /**
     * Takes a key, and cleans it of characters that are not
     * allowed in file names.
     * If invalid chars exist in key, they are replaced with _
     * @param key String
     * @return String
     */
    public static String cleanKeyForEntry(String key)
    {
        // Each of these characters is replaced with an underscore. For example, "a/b:c" becomes
        // "a_b_c". Distinct keys can therefore map to the same entry name.
        char[] ngChars =
            { '/', '\\', ':', '*', '?', '"', '<', '>', '|' };
        int ct = 0;

        for (ct = 0; ct < ngChars.length; ct++)
        {
            char ngChar = ngChars[ct];
            key = key.replace(ngChar, '_');
        }

        return key;

    }

    /**
     * Command Line argument hash generator
     * @param args arguments given from the command line
     * @param flags list of acceptable flags.  Flags followed
     *   by a + require a value.
     * @return Properties set of command line options, where the
     *   key is the flag and the value is the value for that flag,
     *   or null if the arguments are invalid
     */

    static Properties getCommandLineHash(String[] args, String flags)
    {

        Properties argHash = new Properties();

        char flag = 0;
        String value = null;

        for (int curArg = 0; curArg < args.length; curArg++)
        {
            // Every flag token must be exactly two characters, such as "-x". A value token is
            // skipped over by the index step below, so it is not held to this length.
            if (args[curArg].length() != 2)
            {
                System.err.println(
                    "" + "Invalid argument: " + args[curArg]);
                return null;
            }

            // A two-character token not starting with '-' keeps the previous flag. On the first
            // argument, the flag is still 0.
            if (args[curArg].charAt(0) == '-')
            {
                flag = args[curArg].charAt(1);
            }

            // Set up the value
            curArg += 1;

            if (curArg >= args.length)
            {
                // There is no value so set the value to ""
                value = "";
            }
            else if (args[curArg].charAt(0) == '-')
            {
                // There is no value so set the value to ""
                value = "";
                // We need to back up one
                curArg -= 1;
            }
            else
            {
                // There is a value
                value = args[curArg];
            }

            // Now look for matches, and reject invalid command
            // line options and also empty values that require a value
            if (flags.indexOf(flag) < 0)
            {
                System.err.println(
                    "" + "Unrecognized flag: -" + flag);
                return null;
            }
            else if (
                (flags.indexOf(
                    String.valueOf(flag) + "+"))
                    >= 0)
            { // if the flag needs a value
                if (value.equals(""))
                {
                    System.err.println(
                        "" + "Missing value for: -" + flag + " option");
                    return null;
                }
                else
                { // put the value with the key in the hashtable
                    argHash.setProperty(String.valueOf(flag), value);
                }
            }
            else
            { // flag has no value
                // Flags that take no value still store any following non-flag token as their
                // value.
                argHash.setProperty(String.valueOf(flag), value);
            }

        }

        return argHash;

    }
    
}
