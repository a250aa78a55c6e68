package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.deploy.external.PRDeployProvider;
import com.lanritec.belvarex.deploy.external.archive.ParUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExtractImpl implements EngineRunnable, Runnable
{
    private IPRThread gThread;

    private final static LogHelper oLog = new LogHelper(ExtractImpl.class);

    private ConnectionManager mConnMgr = null;

    private EngineDatabase mDbImpl = null;
    private String    mObjTenantName = null;
    private String    mTenantId = null;

    private String mId = null;
    private String mRunId = null;
    private String mStoreId = null;
    private String mDbSchemaFile = null;

    private String mDbManifestSchemaFile = null;
    private int mBatch = 30;

    private int mThreadCount = 1;

    private boolean mIsDbLogging = false;
    private String mCreateDate = null;

    private Map<String, List<Integer>> mTargetTablesListManifestMap = new HashMap<>();

    private Map<String, List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<>();

    private ClassMap mClassMap = null;

    private Timestamp lastSuccessfulCommitDateTime = null;

    private com.lanritec.belvarex.pub.clipboard.ClipboardPage errPage = null;

    private double batchCheckSum = 0.0;
    private boolean bBatchMode = false;
    private int mBatchCount = 0;

    int  errorCode = 0;

    private IFile destinationFolderOnCloud = null;

    private static boolean isMT = false;

    private boolean isClearTextWhileExtraction;

    // below members are used exclusively for JUnit tests.
    private MockedObjectsProvider mockedObjectsProvider;
    private static MockedObjectsProvider mockedObjectsProviderForStaticMembers;

    private void encryptZipFile(List<String> srcFiles, String zipFile, String aPassword, String tempPath, boolean useCustomersSFTP) throws java.io.IOException {
        AesZipFileEncrypter zipEncrypter = null;
        OutputStream outputStream = null;
        try {
            if (useCustomersSFTP) {
                outputStream = new FileOutputStream(zipFile);
            } else {
                outputStream = ExtractCommonUtils.getOutputStream(destinationFolderOnCloud, zipFile);
            }
            //Note:  argument 256 means creates 256-bit file.
            AESEncrypterBC encrypter = new AESEncrypterBC();
            // The password and key length are set once here, and the same password is also passed
            // for every entry added below.
            encrypter.init(aPassword, 256);
            zipEncrypter = new AesZipFileEncrypter(outputStream, encrypter);
            Iterator listiIterator = srcFiles.iterator();
            while (listiIterator.hasNext()) {
                String filePath = (String) listiIterator.next();
                File srcFile = new File(filePath);
                // The entry name is the file path relative to tempPath, so tempPath must be a
                // prefix of every source file path. The +1 drops the separator that follows it,
                // e.g. tempPath "/tmp/x" and file "/tmp/x/a/b.csv" give the entry "a/b.csv".
                zipEncrypter.add(srcFile, filePath.substring(tempPath.length() + 1), aPassword);
            }
        } finally {
            // The encrypter is closed before the underlying stream so it can write the remaining
            // zip data first. The stream is closed anyway because the encrypter may not have been
            // created.
            if (null != zipEncrypter) {
                zipEncrypter.close();
            }
            closeStream(outputStream);
        }
    }

    private void writeContentsToZip(List<String> srcFiles, String zipFile, boolean useLocalFileSystem) throws java.io.IOException {
        FileInputStream fis = null;
        ZipOutputStream zos = null;
        OutputStream fos = null;
        byte[] buffer = new byte[1024];
        try {
            if (useLocalFileSystem) {
                fos = new FileOutputStream(zipFile);
            } else {
                fos = ExtractCommonUtils.getOutputStream(destinationFolderOnCloud, zipFile);
            }
            zos = new ZipOutputStream(fos);
            Iterator listiIterator = srcFiles.iterator();
            while (listiIterator.hasNext()) {
                File srcFile = new File((String) listiIterator.next());
                fis = new FileInputStream(srcFile);
                // begin writing a new ZIP entry, positions the stream to the start of the entry data
                zos.putNextEntry(new ZipEntry(srcFile.getName()));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                // Each input stream is closed and set to null right after its entry, so the
                // finally block only closes the one that was open when a failure happened.
                closeStream(fis);
                fis = null;
            }
        } finally {
            // The zip stream is closed before the raw output stream so the zip central directory
            // is written to it first.
            closeStream(fis);
            closeStream(zos);
            closeStream(fos);
        }
    }

    private void closeStream(FileInputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                oLog.error("Error while closing InputStream while creating the ZIP file: ", e);
            }
        }
    }

    private void closeStream(OutputStream os) {
        if (null != os) {
            try {
                os.close();
            } catch (IOException e) {
                oLog.error("Error while closing OutputStream while creating the ZIP file: ", e);
            }
        }
    }

    private void deleteXMlCSVoutputFiles(List<String> srcFiles) {
        Iterator listiIterator = srcFiles.iterator();
        while (listiIterator.hasNext()) {
            File srcFile = new File((String) listiIterator.next());
            boolean wasDeleted = srcFile.delete();
            if (!wasDeleted) {
                oLog.info("The file was not deleted " + srcFile.getAbsolutePath());
            }
        }
    }

    private void decrementInstanceCounts() {
        int totalCount;
        int newCount;
        int rollbackCount;
        for (Map.Entry<String, List<Integer>> entry : mTargetTablesListManifestMap.entrySet()) {
            List counts = entry.getValue();
            // Index 0 of each count list holds the instance count for the table. In multi-tenant
            // mode with the shared tenant, index 1 holds a second count that is adjusted the same
            // way.
            totalCount = (int) counts.get(0);
            // Every key in the manifest map must also be present in the rollback map, or the get
            // below returns null and the next line throws.
            List rollbackCounts = mTargetTablesListManifestMap_WO.get(entry.getKey());
            rollbackCount = (int) rollbackCounts.get(0);
            // The rolled-back count is subtracted and the result is clamped at zero, e.g. 10 total
            // and 12 rolled back gives 0, not -2.
            newCount = totalCount - rollbackCount;
            newCount = newCount < 0 ? 0 : newCount;
            counts.set(0, newCount);
            // The second count is only touched for the shared tenant under multi-tenancy, so lists
            // elsewhere may hold just one element.
            if (isMT && "shared".equals(mObjTenantName)) {
                totalCount = (int) counts.get(1);
                rollbackCount = (int) rollbackCounts.get(1);
                newCount = totalCount - rollbackCount;
                newCount = newCount < 0 ? 0 : newCount;
                counts.set(1, newCount);
            }
            entry.setValue(counts);
        }
    }

    private boolean decrementCounts(ExtractParameters aParam) {
        // Counts are only corrected when a manifest is included and the output format is 1 or 2.
        return aParam.isIncludeManifest() && (aParam.getOutputFormat() == 2 || aParam.getOutputFormat() == 1);
    }

    private boolean isHighSpeedDownloadAvailable(ExtractParameters aParam, boolean sourceHasStream, int type) {
        // The fast path is used only for type 6, CSV output (format 2), a single-tenant system, a
        // source without a stream, and the setting left at its default of true.
        return 6 == type && !isMT &&
                PREngineProvider.getExec().getSettings().getAsBoolean("bix/useHighThroughputDownloadForCSV", true) &&
                !sourceHasStream && 2 == aParam.getOutputFormat();
    }

    /**
     * Set the createDate value.
     * @param aCreateDate is the create date to set.
     */
    public void setCreateDate(String aCreateDate)
    {
        mCreateDate = aCreateDate;
    }

    /**
     * Set the thread.
     * @param aThread is the thread to set.
     */
    public void setThread(IPRThread aThread)
    {
        gThread = aThread;
    }

    public IPRThread getThread() {
        return this.gThread;
    }

    /**
     * Set the Id values.
     * @param aId is the Id to set.
     */
    public void setId(String aId)
    {
        mId = aId;
        // One id serves as the run id and the store id too.
        mRunId = aId;
        mStoreId = aId;
    }

    /**
     * @param aFileName - set the schema file to use for the run.
     */
    public void setDbSchemaFile(String aFileName)
    {
        mDbSchemaFile = aFileName;
        // Setting a schema file resets the thread count to one.
        mThreadCount = 1;
    }

    /**
     * @param aFileName - set the Manifest schema file to use for the run.
     */
    public void setDbManifestSchemaFile(String aFileName)
    {
        mDbManifestSchemaFile = aFileName;
    }

    /**
     * Set the batch size value.
     * @param batch is the batch size to set.
     */
    public void setBatchNumber(String batch)
    {
        try {
            mBatch = Integer.parseInt(batch);
        } catch (Exception e) {
            mBatch = 0;
            oLog.infoForced("Error Processing Batch Size. Assigning the batch size to: " + mBatch);
        }
    }

    /**
     * @param aLog - whether database logging is enabled.
     */
    public void setLogClass(boolean aLog)
    {
        mIsDbLogging = aLog;
    }


    private void setThreadCount(int threadCount) {
        mThreadCount = threadCount;
    }

    public void clearExtractXSDCache(String pxInsHandle)
    {
        // This works without an active extract run, so the database has to be initialized here
        // first.
        initializeDatabase(false);
        com.lanritec.belvarex.pub.clipboard.ClipboardPage page = getRecentExtractLogPage(pxInsHandle, false);
        if(page != null) {
            // The cached tree object is dropped from the latest history record, and the record is
            // then saved back.
            page.remove(".javaObject");
            try {
                mDbImpl.save(page, false, false);
            } catch (Exception ex) {
                oLog.error("Error while saving the history record by clearing the ExtractTreeNode object", ex);
            }
        }

    }

    private com.lanritec.belvarex.pub.clipboard.ClipboardPage getRecentExtractLogPage(String insName, boolean isExtractRun) {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage page = null;
        DatabaseConnection conn = null;
        DatabasePreparedStatement extractStatement = null;
        DatabaseResultSetAPI rs = null;
        try
        {
            DatabaseTable aTable = mClassMap.getTableName("Log-Extract", mDbImpl);
            String databaseName = aTable.getDBName();
            conn = this.mConnMgr.getConnection(databaseName, null, true);
            if (conn == null) {
                throw new PRRuntimeException("Database instance is not initialized");
            } else {
                StringBuilder sql = new StringBuilder();
                sql.append("select ").append("pzPVStream").append(" ");
                sql.append("from ").append(aTable.getFullyQualifiedTableName()).append(" ");
                // The operator name is compared upper-cased, so insName is expected to be upper
                // case already, since it is bound as given.
                sql.append("where ").append("Upper(").append("pxCreateOpName").append(") = ? AND ").append("pxObjClass").append(" = ? ");
                if (isMT) {
                    // Under multi-tenancy, records of the shared tenant and of the current tenant
                    // both match.
                    sql.append("AND (").append("pzTenantId").append(" = ? OR ").append("pzTenantId").append(" = ? )");
                }
                sql.append("order by ").append("pxCreateDateTime").append(" desc");
                extractStatement = conn.prepareStatement(sql.toString(), "Log-Extract", "Select", aTable.getFullyQualifiedTableName());
                extractStatement.setString(1, insName);
                extractStatement.setString(2, "Log-Extract");
                if (isMT) {
                    extractStatement.setString(3, "shared");
                    extractStatement.setString(4, mTenantId);
                }
                rs = extractStatement.executeQuery();
                int resultType = rs.getMetaData().getColumnType(1);
                byte[] data = null;
                if (isExtractRun) {
                    // skip the current run's record and read the previous one
                    if (rs.next() && rs.next()) {
                        data = DatabaseUtilsCommonImpl.getInstance().getStreamBytes(rs.getResultSet(), 1, resultType);
                    }
                } else if (rs.next()) {
                    data = DatabaseUtilsCommonImpl.getInstance().getStreamBytes(rs.getResultSet(), 1, resultType);
                }
                if (data != null) {
                    page = ClipboardPageFactoryImpl.acquireAndAdopt(data, false, true);
                }
            }
        } catch (Exception e) {
            oLog.error("Error in getting the history record of the previous extract run", e);
            // Any failure is logged and yields null instead of being thrown to the caller.
            return page;
        } finally {
            try {
                if (extractStatement != null) {
                    extractStatement.close();
                }
            } catch (SQLException exp) {
                oLog.error("Error while closing the statement", exp);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException exp) {
                oLog.error("Error while closing the resultset", exp);
            }
            // The connection is returned to the pool, not closed, after the statement and the
            // result set are closed.
            if (mConnMgr != null) {
                if (conn != null) {
                    mConnMgr.returnConnection(conn);
                    conn = null;
                }
            }
        }
        return page;
    }


    private boolean allowExtractionOfEncryptedProperty() {
        final String encryption = PREngineProvider.getExec().getCrypto().getActivatedDataEncryptionType();
        // A blank encryption type counts as not site-specific.
        final boolean isSiteSpecific = !StringUtils.isBlank(encryption) && encryption.equals(KMSConstants.KMSType.SITE_SPECIFIC.toString());
        // Extraction continues only in clear-text mode or when site-specific encryption is active.
        // Otherwise a stop flag is set on errPage, so errPage must not be null here.
        if (!isClearTextWhileExtraction && !isSiteSpecific) {
            final String errMsg = "Platform cipher is used for data encryption. Extraction can only be done in clear text mode.";
            addErrMsg(errPage, errMsg, null);
            errPage.putString("stopExtraction", "true");
            oLog.error(errMsg);
            return false;
        }
        return true;
    }

    PRDeployProvider getDeploy() {
        // When a mock provider is set, it replaces the engine provider so tests can run without a
        // running engine.
        return isInstanceInJUnitMode() ? mockedObjectsProvider.getpRDeployProvider() : PREngineProvider.getDeploy();
    }

    private void startEngine() {
        PRDeployProvider prDeployProvider = getDeploy();
        ParUtils parUtils = prDeployProvider.getParUtils();
        parUtils.initEngineForVfs();
    }

    private boolean isInstanceInJUnitMode() {
        return mockedObjectsProvider != null;
    }

    private static boolean isClassInJUnitMode() {
        return mockedObjectsProviderForStaticMembers != null;
    }

    @VisibleForTesting
    static void setMockedObjectsProviderForStaticMembers(MockedObjectsProvider mockedObjectsProvider) {
        ExtractImpl.mockedObjectsProviderForStaticMembers = mockedObjectsProvider;
    }

    private boolean useQuotedColumnNames(ExtractParameters aParam) {
        return isInstanceInJUnitMode() ? mockedObjectsProvider.useQuotedColumnNames() : ExtractCommonUtils.useQuotedColumnsForDB(aParam.getDatabaseName());
    }

    void insertRowsBatchModeForDatabaseType (ExtractParameters aParam, EngineDatabase mPRDatabase, boolean hasNext, Timestamp lastInstanceTimeStamp) {
        if (aParam.getOutputFormat() == 3 && bBatchMode) {
            // A batch is flushed when it reaches mBatch rows or when no rows are left, so the
            // final partial batch is written too.
            if (!hasNext || (mBatchCount >= mBatch)) {
                errorCode = insertRowsBatchMode(aParam);
                //Only if there are no errors, as part of batch operation
                //Update the last successfully extracted time stamp to DB for access in next runs
                if (errorCode == 0 && aParam.isUseLastExtractTimeForBatchExtract() && null != lastInstanceTimeStamp) {
                    updateExtractTimeToDB(aParam, null, mPRDatabase, lastInstanceTimeStamp);
                    lastSuccessfulCommitDateTime = lastInstanceTimeStamp;
                }
                if(aParam.isIncludeManifest()) {
                    // The checksum covers one batch only, so it starts again from zero after each
                    // flush.
                    batchCheckSum = 0.0;
                }
            }
        }
    }
}
