/*
 * Finds and prepares the directory where a node stores its search indexes, along with other paths
 * built from the configured temp directory. isExplicitIndexDirectoryAccessible returns the flag
 * that getBootstrapIndexDirectory takes. For index nodes, processNodeLockFile creates the index
 * directory and a node.lock file that records which node owns it. Relative paths are resolved
 * against the temp directory. Helpers also report usable disk space and whether a directory is
 * empty.
 */
package com.lanritec.platform.pegasearch.internal.util;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceResponse;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class IndexDirectoryUtils
{
    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.IndexDirectoryUtils");

    /**
     * Name of the system property that getExplicitIndexDirectory reads.
     */
    public static final String EXPLICIT_INDEX_DIRECTORY_KEY = "index.directory";

    /**
     * Name of the file inside an index directory that holds the ID of the node that last claimed
     * it.
     */
    public static final String NODELOCK = "node.lock";

    /**
     * A null or empty path returns false without logging. A path that is not a directory, or that
     * fails the rename check, is logged as an error and also returns false.
     */
    public static boolean isExplicitIndexDirectoryAccessible(
            String nodeId,
            String explicitIndexDirectory)
    {
        boolean isExplicitIndexDirectoryAccessible = false;
        if (explicitIndexDirectory != null && !explicitIndexDirectory.isEmpty()) {
            File file = new File(explicitIndexDirectory);
            if(file.isDirectory()) {
                // Renaming the directory onto itself changes nothing; success is taken as proof
                // that the directory can be accessed and is not locked.
                isExplicitIndexDirectoryAccessible = file.renameTo(file);
                if(!isExplicitIndexDirectoryAccessible)
                    oLog.error("The specified index Directory " + explicitIndexDirectory + " is invalid: It is inaccessible(locked)");
            }
            else
                oLog.error("The specified index Directory " + explicitIndexDirectory +" is invalid: It does not exist");
        }
        if (isExplicitIndexDirectoryAccessible) {
            oLog.infoForced("Node " + nodeId
                    + " will be added to the list of search index host nodes; indexes will be stored in directory "
                    + explicitIndexDirectory);
        }
        return isExplicitIndexDirectoryAccessible;
    }
    
    public static String getBootstrapIndexDirectory (
            SearchConfig searchConfig,
            Settings settings,
            boolean isExplicitIndexDirectoryAccessible)
    {
        // Returns the bootstrap index directory for the FTS.
        // Without an accessible -Dindex.directory, the value is read from the search configuration; if the value
        // 1. is empty: the default (PegaSearchIndex) is returned
        // 2. is the default 'BelvaRexIndex' directory: it is changed to 'PegaSearchIndex'
        // 3. is anything else: it is used if it exists and is writable or can be created,
        //    otherwise the default is returned.

        String bootstrapIndexDirectory = getDefaultIndexDirectory(settings);

        // Use -Dindex.directory when it is accessible
        if (isExplicitIndexDirectoryAccessible) {
            // The path is read from the index.directory system property, not from an argument, so
            // a true flag only makes sense if it was computed for that same property value.
            bootstrapIndexDirectory = getExplicitIndexDirectory();
            oLog.infoForced("Bootstrap index directory negotiated from -Dindex.directory to '%s'",
                    bootstrapIndexDirectory);
        }
        else {
            // Compute the bootstrap index directory from the configured index directory setting.
            String explicitIndexDirectory = searchConfig.getIndexDirectory();
            oLog.warn("Bootstrap index directory for FTS read from DSS settings: '%s' (not recommended)",
                    explicitIndexDirectory);
            if (!StringUtils.isBlank(explicitIndexDirectory)) {
                // Example: with temp path /tmp/work, a configured value of /tmp/work/BelvaRexIndex
                // matches and becomes /tmp/work/PegaSearchIndex, which is the same as the default.
                String defaultLuceneIndexDirectory = getTempDirectory(settings) + File.separator + "BelvaRexIndex";
                if (explicitIndexDirectory.equalsIgnoreCase(defaultLuceneIndexDirectory)) {
                    bootstrapIndexDirectory = explicitIndexDirectory.replace("BelvaRexIndex", "PegaSearchIndex");
                } else {
                    // Use the value if the directory exists and is writable, or if it can be created now
                    File dir = new File(toAbsolutePath(settings, explicitIndexDirectory));
                    // Because && binds tighter than ||, mkdir is tried only when the directory is
                    // missing or not writable, and it creates only the last path element. The
                    // check uses the absolute path, but the configured string, which may be
                    // relative, is what is returned.
                    if (dir.exists() && dir.canWrite() || dir.mkdir()) {
                        bootstrapIndexDirectory = explicitIndexDirectory;
                    }
                }
            }
        }
        if (oLog.isDebugEnabled())
            oLog.debug("Setting bootstrap index directory to: " + bootstrapIndexDirectory);
        return bootstrapIndexDirectory;
    }
    
    public static void processNodeLockFile(PRThread thread, FTSNode ftsNode, FTSNodesDAO ftsDAO) {

        // Only index nodes own a directory, so other nodes leave the file system untouched.
        if(!ftsNode.isIndexNode())
            return;

        String indexDirectory = ftsNode.getIndexDirectory();
        // The directory must exist before the lock file can be created, and the lock file must
        // exist before its contents are read for comparison.
        createIndexDir(indexDirectory);
        createNodeLockFile(ftsNode.getIndexDirectory());
        processNodeLockFileForUpdates(thread, ftsNode, ftsDAO);
    }

    private static void processNodeLockFileForUpdates(PRThread thread, FTSNode ftsNode, FTSNodesDAO ftsDAO) {

        // A lock file that was just created is empty, so readLine gives null.
        // equalsIgnoreCase(null) is then false, so this node's ID is written but the DAO is not
        // called.
        String previousNodeId = getNodeIdFromNodeLockFile(ftsNode.getIndexDirectory());
        if (!ftsNode.getSysNodeID().equalsIgnoreCase(previousNodeId)) {
            updateNodeLockFile(ftsNode);
            // The DAO is called only when a different node had claimed this directory before, and
            // it is given that earlier node's ID.
            if (previousNodeId != null) {
                ftsDAO.updateIndexDirectoryIfExists(previousNodeId, thread);
            }
        }
    }

    private static void createIndexDir(String indexDirectory) {

        File indexDir = new File(indexDirectory);
        if (!indexDir.exists()) {
            indexDir.mkdir();
        }
    }

    private static void createNodeLockFile(String indexDirectory) {

        File nodeLock = new File(indexDirectory + File.separator + NODELOCK);
        if (!nodeLock.exists()) {
            try {
                // A failure is only logged, so processNodeLockFile goes on and the read that
                // follows also fails and returns null.
                nodeLock.createNewFile();
            } catch (IOException e) {
                oLog.error("Error while creating the node.lock file", e);
            }
        }
    }

    /**
     * Only the first line is read. A missing file throws FileNotFoundException, which is logged,
     * and null is returned; an empty file also gives null.
     */
    public static String getNodeIdFromNodeLockFile(String explicitIndexDirectory) {
        String nodeId = null;

        File nodeLock = new File(explicitIndexDirectory + File.separator + NODELOCK);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(nodeLock));
            nodeId = br.readLine();
        } catch (IOException e) {
            oLog.error("Error while reading the node.lock file", e);
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException ex) {
                oLog.error("Error while closing file reader", ex);
            }
        }
        return nodeId;
    }

    private static void updateNodeLockFile(FTSNode ftsNode) {

        File nodeLock = new File(ftsNode.getIndexDirectory() + File.separator + NODELOCK);
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            // FileWriter truncates the existing file, and the ID is written with no newline, so
            // getNodeIdFromNodeLockFile reads back exactly this ID.
            fw = new FileWriter(nodeLock.getAbsoluteFile());
            bw = new BufferedWriter(fw);
            bw.write(ftsNode.getSysNodeID());
        } catch (IOException e) {
            oLog.error("Error while writing to the node.lock file", e);
        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (fw != null)
                    fw.close();
            } catch (IOException ex) {
                oLog.error("Error while closing file writer", ex);
            }
        }
    }

    public static String getExplicitIndexDirectory()
    {
        // Returns null when the property is not set; the debug line is written only when it is
        // set.
        String explicitDir = System.getProperty(EXPLICIT_INDEX_DIRECTORY_KEY);
        if (explicitDir != null && oLog.isDebugEnabled())
            oLog.debug(String.format("Explicit index directory specified as %s", explicitDir));
        return explicitDir;
    }
    
    public static String getDefaultIndexDirectory(Settings settings)
    {
        return getTempDirectory(settings) + File.separator + "PegaSearchIndex";
    }

    public static String getTempDirectory(Settings settings)
    {
        return settings.getTempPath();
    }

    /**
     * Keystore and truststore files are kept in a fixed folder under the temp directory; for
     * example, the name ks.jks resolves to <temp>/keytruststorefiles/ks.jks.
     */
    public static String getKeyTrustStoreDirectory(Settings settings)
    {
        return getTempDirectory(settings) + File.separator + "keytruststorefiles";
    }
    
    public static String getKeyTrustStoreFilePath(String keyTrustStoreName, Settings settings)
    {
        return getKeyTrustStoreDirectory(settings) + File.separator + keyTrustStoreName;
    }

    public static String toAbsolutePath(Settings settings, String directoryPath)
    {
        // A null path is treated as a request for the default PegaSearchIndex directory under the
        // temp path.
        if (directoryPath == null)
            return getDefaultIndexDirectory(settings);

        File dir = new File(directoryPath);
        if (dir.isAbsolute())
            return directoryPath;
        // Example: the relative path idx with a temp path of /tmp/work resolves to /tmp/work/idx.
        dir = new File(getTempDirectory(settings), directoryPath);
        return dir.getPath();
    }
    
    /**
     * Get usable space ( available free space ) for the given path
     * @param filePath path to query, relative paths are resolved against the temp directory
     * @return usable space for the given path together with a status message
     */
    public static NodeUsableSpaceResponse getUsableSpace(Settings settings, String filePath) {
        // Relative paths are resolved the same way as in toAbsolutePath, so a null path queries
        // the default index directory.
        File file = new File(toAbsolutePath(settings, filePath));
        boolean fileExists = file.exists();
        String message = "Success";
        Long freeSpace = 0L;
        if (!fileExists) {
            message = "Given file path is invalid/doesn't exists. Please provide a valid file path";
        }
        try {
            // This still runs when the path does not exist; File.getUsableSpace then returns 0,
            // and the 'invalid path' message set above is kept.
            freeSpace = file.getUsableSpace();
        }
        catch(SecurityException e) {
            // An exception replaces the message, and freeSpace keeps its previous value of 0.
            message = "Require file permissions to find free space, " + e.getMessage();
        }
        catch(Exception e) {
            message = "Operation to find free space failed. Reason: " + e.getMessage();
        }
        return new NodeUsableSpaceResponse(freeSpace, message);
    }
    
    /**
     * A directory is said to be empty if it is not a directory or if it has no files.
     *
     * @param directory the directory to be checked
     * @return true if the directory is empty
     */
    public static boolean isDirectoryEmpty(String directory) {
        File file = new File(directory);
        if (file.isDirectory()) {
            String[] files = file.list();
            // File.list returns null on an I/O error, so a directory that cannot be listed is also
            // reported as empty.
            if (files == null || files.length <= 0) {
                return true; // empty directory
            }
            else {
                return false; // Contains files
            }
        }
        else {
            return true; // Not a directory - Could be any path to a file, will count as empty directory.
        }
    }
    
    private static final String VERSION = ModuleVersion.register("$Id: IndexDirectoryUtils.java 172943 2016-01-28 08:30:18Z devuser $");
}
