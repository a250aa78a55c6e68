package com.lanritec.platform.integrationengine.repository.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.artifact.repository.ArtifactRepositoryFactory;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.integrationengine.repository.File;
import com.lanritec.platform.integrationengine.repository.RepositoryError;
import com.lanritec.platform.integrationengine.repository.RepositoryException;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;
import com.lanritec.platform.integrationengine.repository.RepositoryType;
import com.lanritec.platform.physicaldatalayer.internal.cloud.AbstractExternalTimer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;

public class RepositoryManagerImpl implements RepositoryManager {

    /**
     * Shared static logger; timersEnabled also keys off its warn level, so turning warn off
     * disables the CPU timing and the per-call stat lines.
     */
    private static final LogHelper oLog = new LogHelper(RepositoryManagerImpl.class);
    /**
     * Null means tenancy is not yet known; isMT() fills it from the engine on first use unless the
     * boolean constructor already set it.
     */
    private Boolean isMT = null;
    /**
     * Filled lazily by getSystemSettings and replaceable through setSystemSettings, so tests can
     * supply settings without the engine.
     */
    private SystemSettings systemSettings = null;
    /**
     * Owner name under which the socket timeout and the in-memory file size limit are read from
     * dynamic settings.
     */
    private String PEGA_INTEGRATION_ENGINE = "Pega-IntegrationEngine";
    /**
     * Setting whose value, once it parses as an integer, is copied into each aws-s3 repository's
     * sockettimeout entry.
     */
    private static final String SOCKET_TIMEOUT = "repository/s3SocketTimeout";
    /**
     * Database lock name that lets only one node at a time create missing repository records
     * during reconciliation.
     */
    private static final String REPOSITORY_RECONCILIATION_LOCK = "repositoryReconciliationLock";
    /**
     * Prefix that selects storage entries from the settings maps; it is also used to build each
     * repository's type key, "storage/class/<name>:/type".
     */
    public static final String STORAGE_PREFIX = "storage/";
    /**
     * Together with CUSTOM_REPO (matched as a prefix) and the injected flag, this type makes
     * noteChange and registerRepositories skip a record.
     */
    public static final String PEGA = "Embed-Repository-Type-Pega";
    public static final String CUSTOM_REPO = "Embed-Repository-Type-Custom";

    /**
     * Elapsed timer started in startTimer and stopped in stopTimer around each timed call; it is
     * created during field initialisation through getNewExternalTimer.
     */
    protected AbstractExternalTimer mTimer = getNewExternalTimer();

    /**
     * Default constructor to get repository factory implementing current tenancy
     */
    public RepositoryManagerImpl() {
    }

    /**
     * Fixes the tenancy mode up front so isMT() never has to query the engine.
     */
    public RepositoryManagerImpl(boolean isMT) {
        this.isMT = isMT;
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#register(java.util.Map)
     */
    @Override
    public void register(final Map<String, String> repositorySettings) {
        // Invalid repositories cause an exception here rather than being skipped.
        register(repositorySettings, false);
    }

    @Override
    public void register(Map<String, String> repositorySettings, final boolean skipInvalidRepos) {
        // Registers locally only; nothing is published to other nodes.
        register(repositorySettings, skipInvalidRepos, false);
    }

    @Override
    public void register(Map<String, String> repositorySettings, final boolean skipInvalidRepos, final boolean publishOtherNodes) {
        // Checked before anything else, so a null map never reaches the timeout step or the
        // storage manager.
        if (repositorySettings == null) {
            throw new RepositoryException(RepositoryError.NULL_REPO_CONFIG);
        }

        // Writes sockettimeout entries into the caller's own map, so the registered settings and
        // any published JSON both include them.
        configureSettingsWithTimeout(repositorySettings);

        try {
            // Registers with no temp path and a fresh external timer. IllegalArgumentException
            // maps to INVALID_REPO_NAME, and PRRuntimeException maps to INVALID_REPO_CONFIG
            // carrying that exception's cause.
            FileStorageManager.registerStorageClasses(repositorySettings, null, isMT(), skipInvalidRepos, getNewExternalTimer());
        } catch (IllegalArgumentException e) {
            oLog.error("Could not register repository due to invalid repository name");
            throw new RepositoryException(RepositoryError.INVALID_REPO_NAME);
        } catch (PRRuntimeException e) {
            oLog.error("Could not register repository due to invalid/missing repository config");
            throw new RepositoryException(RepositoryError.INVALID_REPO_CONFIG, e.getCause());
        }

        // Publish to cluster other nodes
        if (publishOtherNodes) {
            final StringBuilder message = new StringBuilder();
            // Message format is "Save&" followed by the settings as JSON. It is sent only after
            // local registration succeeded, because any registration failure has already thrown.
            message.append("Save").append("&").append(new JSONObject(repositorySettings).toJSONString());

            try {
                // A publish failure is logged and swallowed, so the local registration stands even
                // if other nodes are not told.
                ThreadContainer.get().getDatabase().addToUpdatesCache("FSTO", "Data-Repository", null, message.toString(), false, true);  // publish the change to other VMs
            } catch (final DatabaseException ex) {
                RepositoryManagerImpl.oLog.error("Error while publishing to cache during registering", ex);
            }
        }
    }

    /**
     * Add socket timeout to S3 repository configuration
     */
    private void configureSettingsWithTimeout(Map<String, String> repoSettings) {
    SystemSettings settings = getSystemSettings();
    // Null means no timeout is configured, and the map is left untouched.
    String socketTimeout = settings.getDynamic(PEGA_INTEGRATION_ENGINE, SOCKET_TIMEOUT);
    if (socketTimeout == null) {
        return;
    }

    try {
        // Parsed only to check that it is a whole number; the original string is what gets stored.
        int ignored = Integer.parseInt(socketTimeout);
    } catch (NumberFormatException nfe) {
        oLog.warn("Socket timeout for repository connections is configured with a wrong value = "+socketTimeout);
        return;
    }

    // New keys are gathered apart from repoSettings because adding entries while iterating its
    // keySet is not allowed for standard maps.
    Map<String, String> configSettings = new HashMap<String, String>();
    for (String key : repoSettings.keySet()) {
        String value = repoSettings.get(key);
        // Matches on values, not keys. For example, key "storage/class/docs:/type" with value
        // "aws-s3" gives prefix "storage/class/docs:" and adds
        // "storage/class/docs:/sockettimeout".
        if ("aws-s3".equalsIgnoreCase(value)) {
        String prefix = key.substring(0, key.lastIndexOf("/"));
        String timeoutKey = prefix + "/sockettimeout";
        if (configSettings.get(timeoutKey) == null) {
            configSettings.put(timeoutKey, socketTimeout);
        }
        }
    }

    // putAll replaces any value already present under the same sockettimeout key.
    repoSettings.putAll(configSettings);
    }


    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#deregister(java.lang.String)
     */
    @Override
    public boolean deregister(final String repository) {
        // Storage classes are keyed with a trailing colon: "docs" becomes "docs:", and "docs:"
        // stays as it is.
        String key = repository;
        if (!repository.endsWith(":")) {
            key += ":";
        }

        // Returns whatever the storage manager reports for the removal.
        return FileStorageManager.deregisterStorageClass(key);
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#deregister(java.lang.String, boolean)
     */
    @Override
    public boolean deregister(final String repository, final boolean publishOtherNodes) {

        // Publish to cluster other nodes
        if (publishOtherNodes) {
            final StringBuilder message = new StringBuilder();
            // The colon is always appended, so repository "docs" yields the message
            // "Delete&docs:".
            message.append("Delete").append("&").append(repository + ":");

            try {
                ThreadContainer.get().getDatabase().addToUpdatesCache("FSTO", "Data-Repository", null, message.toString(), false, true);  // publish the change to other VMs
            } catch (final DatabaseException ex) {
                RepositoryManagerImpl.oLog.error("Error while publishing to cache during deregister", ex);
            }
        }

        // Local deregistration runs after publishing and whether or not publishing failed.
        return deregister(repository);
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#delete(java.lang.String, java.lang.String)
     */
    @Override
    public boolean delete(final String aRepository, final String aPath) {
        // Needs a non-empty repository name and a non-empty path.
        validate(aRepository, aPath);
        String fileSpec = getFullPath(aRepository, aPath);
        // Throws ISSUE_DELETING_FILE if the lookup fails or returns null.
        IFile target = getFileReference(fileSpec, RepositoryError.ISSUE_DELETING_FILE);
        validateIfNotNull(target);

        // A missing target gives false rather than an exception.
        if (!target.exists()) {
            return false;
        }

        // Only files and empty folders are deleted here; a folder with entries raises
        // FOLDER_NOT_EMPTY, and recursiveDelete is the call that removes its contents.
        if (target.isDirectory() && target.list().length > 0) {
            RepositoryException error = new RepositoryException(RepositoryError.FOLDER_NOT_EMPTY);
            oLog.warn("Could not delete " + fileSpec, error);
            throw error;
        }
        try {
            // Returns the storage delete result; runtime failures are wrapped with
            // ISSUE_DELETING_FILE.
            return target.delete();
        } catch (RuntimeException e) {
            throw new RepositoryException(RepositoryError.ISSUE_DELETING_FILE, e);
        }
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#recursiveDelete(java.lang.String, java.lang.String)
     */
    @Override
    public boolean recursiveDelete(final String aRepository, final String aPath) {

        validate(aRepository, aPath);
        final String fileSpec = getFullPath(aRepository, aPath);
        final IFile target = getFileReference(fileSpec, RepositoryError.ISSUE_DELETING_FILE);

        // A missing target gives false without attempting deletion.
        if (!target.exists()) {
            return false;
        }
        try {
            // Any exception, checked or not, is wrapped as ISSUE_DELETING_FILE.
            target.recursiveDelete();
        } catch (Exception e) {
            oLog.error("Could not delete " + fileSpec);
            throw new RepositoryException(RepositoryError.ISSUE_DELETING_FILE, e);
        }

        // True once the recursive delete returned without throwing.
        return true;
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#noteChange(com.lanritec.belvarex.pub.clipboard.ClipboardPage, boolean)
     */
    @Override
    public void noteChange(final ClipboardPage repositoryPage, final boolean isDelete) {
        noteChange(repositoryPage, isDelete, false);
    }

    @Override
    public void noteChange(final ClipboardPage repositoryPage, final boolean isDelete, final boolean publishOtherNodes) {

        // Pages of any other class are ignored silently.
        if (!"Data-Repository".equals(repositoryPage.getClassName())) {
            return;
        }

        // Start empty so the catch blocks can log them even if reading the page fails.
        String repositoryType = "";
        String repositoryName = "";

        try {
            repositoryType = repositoryPage.getString("pyType");
            repositoryName = repositoryPage.getString("pyRepositoryName");
            boolean isInjected = repositoryPage.getBoolean("pyInjectedRepo");
            // Built-in, custom and injected repositories are skipped; injected records are the
            // ones createRepositoryDatabaseInstance writes for settings-based repositories, which
            // registerDASS has already registered.
            if (repositoryType.equals(PEGA) || repositoryType.startsWith(CUSTOM_REPO) || isInjected) {
                return;
            }

            if (isDelete) {
                // Deletion passes the factory's deregister configuration string on, together with
                // the publish flag.
                String settings = ArtifactRepositoryFactory.getRepositorySettings(repositoryPage).getDeregisterConfiguration();
                deregister(settings, publishOtherNodes);
            } else {
                // Copied into the definition page before the settings map is built, so the
                // registered configuration carries the metric interval.
                String reportInterval = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "storage/AWSSDK/metricReportingInterval");
                repositoryPage.getPage("pyDefinition").putString("pzMetricReportInterval", reportInterval);
                Map settings = ArtifactRepositoryFactory.getRepositorySettings(repositoryPage).getRegisterConfiguration();
                // skipInvalidRepos is false, so an invalid definition throws instead of being
                // skipped.
                register(settings, false, publishOtherNodes);
            }
        }
        catch (RepositoryException re) {
            // Repository errors are rethrown unchanged, keeping their error code.
            oLog.warnForced("Error while registering the repository [RepositoryName : " + repositoryName + ", RepositoryType : " + repositoryType + "]:" + re.getMessage());
            throw re;
        }
        catch (Exception ex) {
            oLog.warnForced("Error while registering the repository [RepositoryName : " + repositoryName + ", RepositoryType : " + repositoryType + "]:" + ex.getMessage());
            // Any other failure is wrapped as UNEXPECTED.
            throw new RepositoryException(RepositoryError.UNEXPECTED, ex);
        }
    }

    /**
     * Registers injected repositories and the repository instances found in the DB.
     * This logic is triggered ONLY if storage repositories have
     * not already been registered
     * */
    @Override
    public void initCache() {
        // If storage repos were already initialized - don't re-register
        if (FileStorageManager.areDynamicStorageUrlsInitialized()) {
            return;
        }

        // Also check for each repo instance in the DB and register them
        // This would get immediately registered locally via NoteChange
        try {
            // Settings-based repositories are registered first; the merged settings map returned
            // here is reused below to find their names and types.
            Map<String, String> repoSystemSettings = registerDASS();
            oLog.info("Registered injected repositories");
            // Collects the names of all stored repository records, including those it skipped
            // registering.
            Set<String> repoDbInstances = registerRepositories();
            oLog.info("Registered DB instance repositories");
            
            // Get registered repositories from FileStorageManager's config
            Set<String> repoSettingsInstances = FileStorageManager.getValidStorageClassNames(repoSystemSettings);
            oLog.info("Registered repositories based on settings %s", repoSettingsInstances);
            Set<RepositoryConfig> repoConfigInstances = new HashSet<>();
            for (String repoSettingName : repoSettingsInstances) {
                // Looks the type up by name, for example "docs" reads "storage/class/docs:/type".
                repoConfigInstances.add(new RepositoryConfig(repoSettingName,
                        repoSystemSettings.get(STORAGE_PREFIX + "class/" + repoSettingName + ":/type")));
            }
            reconcileSystemSettingsAndRepositoryInstances(repoConfigInstances, repoDbInstances);
        } catch (Exception e) {
            // Failures in the registration and reconciliation steps are logged, not thrown.
            oLog.error(e);
        }
    }

    /**
     * Name and type-code pair for a repository defined in settings; the type is later resolved
     * through RepositoryType.getRepositoryByCode.
     */
    public static class RepositoryConfig {
        private String repoName;
        private String repoType;
        public RepositoryConfig(String repoName, String repoType) {
            this.repoName = repoName;
            this.repoType = repoType;
        }
        public String getRepoName() {
            return repoName;
        }
        public void setRepoName(String repoName) {
            this.repoName = repoName;
        }
        public String getRepoType() {
            return repoType;
        }
        public void setRepoType(String repoType) {
            this.repoType = repoType;
        }
        @Override
        public String toString() {
            // Used in reconciliation log messages.
            return "Repository " + getRepoName() + " of type " + getRepoType();
        }
    }

    private void recursiveDelete(IFile aFile) throws IOException {

        if (aFile == null) {
            return;
        }

        if (aFile.isDirectory()) {

            for (final IFile f : aFile.listFiles()) {
                this.recursiveDelete(f);
            }
        }
        aFile.delete();

    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#createFile(java.lang.String, java.lang.String, java.io.InputStream)
     */
    @Override
    public String createFile(final String aRepository, final String aPath, InputStream aContent) {

        // Stays null when timing is off or acquisition fails; stopTimer accepts a null start.
        CpuTimer timer = null;

        try {
            // Started before validation, so calls that fail validation are timed as well.
            timer = startTimer();
            validate(aRepository, aPath);
            String fileSpec = getFullPath(aRepository, aPath);

            // Null content produces an empty file.
            if (aContent == null) {
                aContent = new ByteArrayInputStream(new byte[0]);
            }
            int lastSeparator = aPath.lastIndexOf("/");
            if (lastSeparator > 0) {
                String targetFolderPath = fileSpec.substring(0, fileSpec.lastIndexOf("/"));
                IFile directory = FileStorageManager.getFile(targetFolderPath, false);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
            // Looked up after any folder creation; a path naming an existing folder is rejected
            // with WRITE_OVER_FOLDER.
            IFile target = getFileReference(fileSpec, RepositoryError.ISSUE_CREATING_FILE);
            validateIfNotNull(target);
            validateIfNotDirectory(target);

            // Try-with-resources closes the stream after the copy and flush.
            try (OutputStream outStream = FileStorageManager.getOutputStream(fileSpec, false, false)){
                IOUtils.copy(aContent, outStream);
                outStream.flush();
            }

            oLog.debug("Created " + aPath);

        } catch (IOException e) {
            // Only IOExceptions are wrapped here; RepositoryExceptions from validation pass
            // through as they are.
            throw new RepositoryException(RepositoryError.ISSUE_CREATING_FILE, e);
        } finally {
            stopTimer(timer, "createFile", aRepository, aPath);
        }

        // Returns the path as given, not the full file spec.
        return aPath;
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#createFolder(java.lang.String, java.lang.String)
     */
    @Override
    public boolean createFolder(final String aRepository, final String aPath) {
        validate(aRepository, aPath);
        String fileSpec = getFullPath(aRepository, aPath);

        try {
            // Looked up directly, so lookup failures are caught below and reported as
            // ISSUE_CREATING_FOLDER.
            IFile target = FileStorageManager.getFile(fileSpec, false);
            validateIfNotNull(target);
            // Any existing entry, file or folder, gives false.
            if (target.exists()) {
                return false;
            }
            return target.mkdirs();
        } catch (RuntimeException e) {
            throw new RepositoryException(RepositoryError.ISSUE_CREATING_FOLDER, e);
        }
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#createFile(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String createFile(final String aRepository, final String aPath, final String aContent) {

        // Null content goes to the stream overload, which writes an empty file.
        if (aContent == null) {
            return createFile(aRepository, aPath, (InputStream) null);
        }

        // String content must be Base64; it is decoded to bytes and the stream is closed after
        // delegating.
        try (InputStream contentStream = new ByteArrayInputStream(Base64Util.decodeToByteArray(aContent))) {
            return createFile(aRepository, aPath, contentStream);
        } catch (IOException e) {
            throw new RepositoryException(RepositoryError.ISSUE_CREATING_FILE, e);
        }
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#getInputStream(java.lang.String, java.lang.String)
     */
    @Override
    public InputStream getInputStream(final String aRepository, final String aPath) {
        validate(aRepository, aPath);

        // The caller owns the returned stream and has to close it.
        return createInputStream(getFullPath(aRepository, aPath), RepositoryError.ISSUE_GETTING_STREAM);
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#getFile(java.lang.String, java.lang.String)
     */
    @Override
    public String getFile(final String aRepository, final String aPath) throws RepositoryException {

        CpuTimer timer = null;
        try {
            timer = startTimer();
            validate(aRepository, aPath);

            String spec = getFullPath(aRepository, aPath);

            SystemSettings settings = getSystemSettings();
            // Value is in megabytes.
            String maxSize = settings.getDynamic(PEGA_INTEGRATION_ENGINE, "repository/maxFileSizeInMemory");
            // Default limit in MB when no setting is configured
            long maxFileSize = 45;
            if (maxSize != null) {
                // For example, a setting of "10" gives 10 * 1024 * 1024 = 10,485,760 bytes.
                maxFileSize = Long.valueOf(maxSize);
            }

            // With the default of 45 the limit is 45 * 1024 * 1024 = 47,185,920 bytes.
            long maxSizeBytes = (maxFileSize * 1024) * 1024;

            IFile target = getFileReference(spec, RepositoryError.ISSUE_GETTING_FILE);
            // Size is checked before any stream is opened, so an oversized file is never read into
            // memory.
            if (target.length()> maxSizeBytes) {
                oLog.error(String.format("Remote file size: %d bytes | Local file max: %d bytes", target.length(),maxSizeBytes));
                throw new RepositoryException(RepositoryError.FILE_SIZE_TOO_LARGE);
            }

            InputStream inputStream = createInputStream(spec, RepositoryError.ISSUE_GETTING_FILE);
            // Returns Base64 text, the same encoding createFile(String) decodes; convertToString
            // closes the stream.
            return convertToString(inputStream);
        } finally {
            stopTimer(timer, "getFile", aRepository, aPath);
        }
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#getMetadata(java.lang.String, java.lang.String)
     */
    @Override
    public File getMetadata(final String aRepository, final String aPath) {
        validate(aRepository, aPath);
        String spec = getFullPath(aRepository, aPath);
        // Builds the description from the storage reference, with its path derived by
        // RepositoryFileUtils.
        return convertToFileDescription(getFileReference(spec, RepositoryError.ISSUE_GETTING_FILE));
    }

    /**
     * Using lazy loading for systemSettings, so that the implementation doesn't need to inject the dependency
     */
    private SystemSettings getSystemSettings() {
        // The first call fetches settings from the engine, and later calls reuse them.
        if (systemSettings == null) {
            systemSettings = PREngineProvider.getExec().getSystemSettings();
        }
        return systemSettings;
    }

    /**
     * Required to avoid forcing overrriding classes/tests to use SystemSettings as a param when creating.
     */
    protected void setSystemSettings(SystemSettings aSettings) {
        this.systemSettings = aSettings;
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#exists(java.lang.String, java.lang.String)
     */
    @Override
    public boolean exists(final String aRepository, final String aPath) {
        // Exceptions from validation or lookup propagate, so this value is returned only on
        // success.
        boolean isExist = false;
        CpuTimer timer = null;
        try {
            timer = startTimer();
            validate(aRepository, aPath);
            IFile file = getFileReference(getFullPath(aRepository, aPath),
                           RepositoryError.ISSUE_CHECKING_IF_EXISTS);
            isExist = file.exists();
        } finally {
            stopTimer(timer, "exists", aRepository, aPath);
        }
        return isExist;
    }

    /* (non-Javadoc)
     * @see com.lanritec.platform.integrationengine.repository.RepositoryManager#listFiles(java.lang.String, java.lang.String)
     */
    @Override
    public Collection<File> listFiles(final String repository, final String path) {
        validateRepositoryName(repository, path);
        validatePathAllowingEmpty(path);
        return listFiles(getFullPath(repository, path));
    }

    @VisibleForTesting
    // Compares the repositories seen in the DB to the ones read from the settings or injection and creates
    // those that have yet to be saved in the DB
    public void reconcileSystemSettingsAndRepositoryInstances(Set<RepositoryConfig> repoSettingsInstances, Set<String> repoDbInstances) {
        // Nothing to reconcile, so no lock is taken.
        if (repoSettingsInstances == null || repoSettingsInstances.isEmpty()) {
            oLog.debug("No injected repositories to reconcile with DB repository instances.");
            return;
        }
        PRThread thread = ThreadContainer.get();
        if (thread == null) {
            oLog.error("Could not reconcile repository instances");
            return;
        }
        Database db = thread.getDatabase();
        if (db == null) {
            oLog.error("Could not reconcile repository instances, failed to acquire DB connection.");
            return;
        }
        LockManager lmgr = db.getLockManager();
        boolean locked = false;
        try {
            // Either a database error or a refused lock ends reconciliation for this call.
            locked = lmgr.lock(REPOSITORY_RECONCILIATION_LOCK, true);
        } catch (DatabaseException dbe) {
            oLog.info("Could not acquire lock to reconcile repositories.");
            return;
        }
        if (!locked) {
            oLog.info("Could not acquire lock to reconcile repositories, it might be held by another node.");
            return;
        }
        // If createActiveRepositories throws, the lock below is still released, because the call is
        // inside a try with a finally block.
        try {
            createActiveRepositories(repoSettingsInstances, repoDbInstances, thread, db);
        } finally {
            if (locked) {
                try {
                    lmgr.unlock(REPOSITORY_RECONCILIATION_LOCK, false);
                } catch (DatabaseException dbe) {
                    oLog.warn("Unable to release repo reconciliation lock.", dbe);
                }
            }
        }

    }

    private void validateIfNotDirectory(IFile target) {
        // Stops file content from being written over a folder.
        if (target.isDirectory()) {
            throw new RepositoryException(RepositoryError.WRITE_OVER_FOLDER);
        }
    }

    private void validateIfNotNull(IFile target) {
        // Turns a missing reference into REPO_DOES_NOT_EXIST.
        if (target == null) {
            throw new RepositoryException(RepositoryError.REPO_DOES_NOT_EXIST);
        }
    }

    private boolean isMT() {
        // Once looked up, the value is cached in the field for later calls.
        if (isMT != null) {
            return isMT;
        } else {
            // default behavior is to lazy load it
            return isMT = PREngineProvider.getData().isMultiTenantEnvironment();
        }
    }

    /**
     * Resolves the reference, lists its children and converts each one to a File description.
     */
    private Collection<File> listFiles(final String fullPath) {
        final IFile directory = this.getFileReference(fullPath, RepositoryError.ISSUE_LISTING_FILES);
        final IFile[] files = this.getFilesListInDirectory(directory);
        return this.convertToFileDescriptions(files);
    }

    private IFile[] getFilesListInDirectory(final IFile file) {
        // Anything other than a folder is logged with its absolute path and raises NOT_DIRECTORY.
        if (file.isDirectory()) {
            return file.listFiles();
        } else {
            final RepositoryException err = new RepositoryException(RepositoryError.NOT_DIRECTORY);
            oLog.error(file.getAbsolutePath() + " is not a folder.", err);
            throw err;
        }
    }

    private Set<File> convertToFileDescriptions(IFile[] iFiles) {
        // ImmutableSet keeps insertion order and drops entries that are equal.
        final ImmutableSet.Builder<File> builder = ImmutableSet.builder();

        for (final IFile file : iFiles) {
            builder.add(this.convertToFileDescription(file));
        }

        return builder.build();
    }

    private File convertToFileDescription(IFile file) {
        // The repository path is derived from the absolute storage path.
        String path = RepositoryFileUtils.getPath(file.getAbsolutePath());

        return new RespositoryFile(file.isDirectory(), file.getName(), path, file.length(),
                                   file.lastModified());
    }

    /**
     * Both lookup exceptions and null results become RepositoryException with the caller's error
     * code, so callers never receive null.
     */
    private IFile getFileReference(String path, RepositoryError aError) {
        IFile file;
        try {
            file = FileStorageManager.getFile(path, false);
        } catch (Exception e) {
            RepositoryException err = new RepositoryException(aError, e);
            oLog.error("Issue retrieving reference " + path, err);
            throw err;
        }
        if (file == null) {
            throw new RepositoryException(aError);
        }

        return file;
    }

    /**
     * Repository name first, then the path; both must be non-null and non-empty.
     */
    private void validate(String aRepository, String aPath) {
        validateRepositoryName(aRepository, aPath);
        validatePath(aPath);

    }

    @VisibleForTesting
    String convertToString(InputStream inputStream) {
        byte[] byteArray = null;
        // Try-with-resources closes the caller's stream even when reading fails.
        try (InputStream stream = inputStream) {
            byteArray = IOUtils.toByteArray(stream);
        } catch (IOException e) {
            oLog.error("Error reading from the inputStream");
            throw new RepositoryException(RepositoryError.ISSUE_GETTING_FILE, e);
        }
        // Content is returned as Base64 text.
        return Base64Util.encodeToString(byteArray);
    }

    private InputStream createInputStream(String aPath, RepositoryError errorToReport) {
        InputStream inputStream;
        try {
            // Any exception and a null stream both become the caller's error code.
            inputStream = FileStorageManager.getInputStream(aPath, false);
        } catch (Exception e) {
            throw new RepositoryException(errorToReport, e);
        }
        if (inputStream == null) {
            throw new RepositoryException(errorToReport);
        }
        return inputStream;
    }

    @VisibleForTesting
    public String getFullPath(String repoName, String path) {
        StringBuilder fileSpec = new StringBuilder();
        fileSpec.append("file://");
        fileSpec.append(repoName);
        fileSpec.append(":/");
        fileSpec.append(path);
        return fileSpec.toString();
    }

    private void validatePath(String aPath) {
        // Null and "" are rejected; blank strings of spaces pass.
        if (aPath == null || aPath.equals("")) {
            throw new RepositoryException(RepositoryError.BAD_PATH);
        }
    }

    private void validatePathAllowingEmpty(final String aPath) {
        if (aPath == null) {
            throw new RepositoryException(RepositoryError.BAD_PATH);
        }
    }

    private void validateRepositoryName(String aRepository, String aPath) {
        // The path is included in the warning to show which lookup carried the bad name.
        if (aRepository == null || aRepository.equals("")) {
            oLog.warn("Attempted to get %s with a null or empty repository", aPath);
            throw new RepositoryException(RepositoryError.INVALID_REPO_NAME);
        }
    }

    private Map<String, String> registerDASS() {
        // Insertion order is kept; dynamic settings go in first, and deployment settings then
        // replace any equal keys.
        Map<String, String> hmStorageConfig = new LinkedHashMap<String, String>();

        // Get dynamic system settings into the hmStorageConfig
        Map<String, String> dss = PREngineProvider.getExec().getSystemSettings().getDynamicSystemSettings();
        if (!EmptyUtils.isNullOrEmpty(dss)) {
            for (String key : dss.keySet()) {
                // Only keys beginning with the storage prefix are copied.
                if (!EmptyUtils.isNullOrEmpty(key) && key.startsWith(STORAGE_PREFIX)) {
                    hmStorageConfig.put(key, dss.get(key));
                }
            }
        }

        // Get Deployment Manager settings into the hmStorageConfig
        Map<String,String> deploymentSettings = PREngineProvider.getExec().getSettings().getSettingsStartingWith(STORAGE_PREFIX);
        // Deployment settings win over dynamic settings on the same key.
        hmStorageConfig.putAll(deploymentSettings);

        // Timeouts are added before registration so aws-s3 repositories pick them up.
        configureSettingsWithTimeout(hmStorageConfig);
        // Uses the engine temp path and asks the engine for tenancy directly; skipInvalidRepos is
        // true, so one bad repository does not block the rest.
        FileStorageManager.registerStorageClasses(hmStorageConfig, PREngineProvider.getExec().getSettings().getTempPath(), PREngineProvider.getData().isMultiTenantEnvironment(), true, getNewExternalTimer(), true);
        return hmStorageConfig;
    }

    private Set<String> registerRepositories() {
        try {
            Set<String> repoNames = new HashSet<>();
            PRThread thread = ThreadContainer.get();

            // Builds a list query for Data-Repository records; the database list call puts the
            // results into pxResults.
            final ClipboardPage listPage = thread.createPage("Code-Pega-List", null);
            listPage.putString("pyObjClass", "Data-Repository");
            listPage.putString("pyMaxRecords", "0");
            thread.getDatabase().list(listPage, false);

            Iterator pxResultsIterator = listPage.getProperty("pxResults").iterator();
            while (pxResultsIterator.hasNext()) {
                ClipboardPage repositoryPage = ((ClipboardProperty) pxResultsIterator.next()).getPageValue();

                String repositoryType = repositoryPage.getString("pyType");
                String repositoryName = repositoryPage.getString("pyRepositoryName");
                boolean isInjected = repositoryPage.getBoolean("pyInjectedRepo");
                // Every name is added before the skip check, so built-in, custom and injected
                // records count as present during reconciliation.
                repoNames.add(repositoryName);

                if (repositoryType.equals(PEGA) || repositoryType.startsWith(CUSTOM_REPO) || isInjected) {
                    continue;
                }

                oLog.info("Registering repository %s of type %s", repositoryName, repositoryType);
                try {
                    // Registers locally without publishing; a failure is logged and the loop moves
                    // to the next record.
                    noteChange(repositoryPage, false);
                } catch (Exception ex) {
                    oLog.warnForced("Error while registering the repository [RepositoryName : " + repositoryName + ", RepositoryType : " + repositoryType + "]:" + ex.getMessage());
                }
            }
            return repoNames;
        } catch (Exception ex) {
            oLog.warnForced("Error while registering the repositories : " + ex.getMessage());
        }
        // Null is returned when the listing itself fails.
        return null;
    }

    private void createActiveRepositories(Set<RepositoryConfig> repoSettingsInstances, Set<String> repoDbInstances, PRThread thread, Database db) {
        //  Setting's repositories that don't have a Data-Repository instance in the DB
        for (RepositoryConfig settingRepo : repoSettingsInstances) {
            boolean found = false;
            for (String dbRepo : repoDbInstances) {
                // Names match ignoring case, so "Docs" in the database matches "docs" from
                // settings.
                if (dbRepo.equalsIgnoreCase(settingRepo.getRepoName())) {
                    found = true;
                }
            }
            if (!found) {
                // Storage details are keyed by name plus a colon; empty details mean the
                // repository did not register, so no record is written.
                Map<String, String> storageDetails = FileStorageManager.getStorageDetail(settingRepo.getRepoName() + ":");
                if (storageDetails == null || storageDetails.isEmpty()) {
                    oLog.error("Failed to create repository instance in database for repository '"+settingRepo
                                    +"' defined via configuration.");
                    continue;
                } else {
                    try {
                        // A failure for one repository is logged and the loop continues with the
                        // next.
                        createRepositoryDatabaseInstance(thread, db, settingRepo);
                    }
                    catch (Exception e) {
                        oLog.error("Failed to create repository database instance for "+settingRepo+"; proceeding");
                    }
                }
            }
        }
    }

    private void createRepositoryDatabaseInstance(PRThread thread, Database db, RepositoryConfig settingRepo) {
        String implClass = null;
        try {
            // Maps the settings type code to an implementation class; an unknown code throws
            // IllegalArgumentException, and the repository is left alone.
            implClass = RepositoryType.getRepositoryByCode(settingRepo.getRepoType()).getImplClass();
        }
        catch (IllegalArgumentException iae) {
            oLog.info(settingRepo+" is not one of the supported RepositoryTypes and will be handled outside of RepositoryManager");
            return;
        }
        catch (Exception e) {
            oLog.error ("Caught unexpected exception trying to register "+settingRepo+"; logging and proceeding",e);
        }

        ClipboardPage repoPage = thread.createPage("Data-Repository", null);
        repoPage.putString("pyRepositoryName", settingRepo.getRepoName());
        repoPage.putString("pyLabel", settingRepo.getRepoName());
        // Marked injected so later noteChange and registerRepositories calls skip it; registerDASS
        // already registers it from settings.
        repoPage.getProperty("pyInjectedRepo").setValue(true);

        repoPage.putString("pxCreateOpName", "System");
        repoPage.putString("pxCreateOperator", "System");
        repoPage.putString("pxUpdateOpName", "System");
        repoPage.putString("pxUpdateOperator", "System");
        // One Date is used for both create and update time, so they are equal.
        Date currentDate = new Date();
        repoPage.getProperty("pxCreateDateTime").setValue(currentDate);
        repoPage.getProperty("pxUpdateDateTime").setValue(currentDate);
        repoPage.putString("pyType", implClass);
        // The definition page's class is the implementation class also stored in pyType.
        ClipboardPage definitionPage = thread.createPage(implClass, "definitionPage");
        repoPage.putPage("pyDefinition", definitionPage);
        try {
            // Save failures are logged and not rethrown.
            db.save(repoPage, true, false, true);
            oLog.info("Created a Data-Repository instance for the repository discovered/injected via system settings with name = "+settingRepo);
        }
        catch (DatabaseException e) {
            oLog.error("Could not create a corresponding Data-Repository instance for the repository discovered/injected via system settings with name = "+settingRepo,e);
        }
    }

    /*
     *
     * --------------------------------- Logging helpers
     *
     */


    CpuTimer startTimer() {
        CpuTimer ret = null;
        // A CPU timer is acquired only when warn logging is on; acquisition failures are logged
        // and give null.
        if (timersEnabled()) {
            try {
                ret = CpuTimerFactory.acquire(); // includes a CpuTimer.Start()
            } catch (Exception e) {
                oLog.warn("Unable to acquire CpuTimer.", e);
            }
        }
        // The external timer starts whether or not CPU timing is enabled.
        mTimer.startTimer();
        return ret;
    }

    void stopTimer(CpuTimer start, String operation, String repo, String path) {
        CpuTimer end = null;
        CpuTimer delta = null;
        // The external timer is stopped on every call, matching startTimer.
        mTimer.stopTimer();
        // No start timer means nothing to measure, so only the release below runs.
        if (!timersEnabled() || start == null) {
            // warn disabled or timer acquisition failed; nothing to measure
            // releaseTimers() is null-safe, so just let method fall thru
            // to call it below
        } else {
            end = CpuTimerFactory.acquire(); // includes a CpuTimer.Stop()
            delta = CpuTimerFactory.acquire(false); // make and munge in-place the CpuTimer for delta
            // The delta timer is filled from the end and start readings, giving the thread CPU and
            // wall seconds logged below.
            delta.accumulate(end, start);
            double wall = delta.getWallSeconds();
            String msg = operation; // for use in PEGA00x0 alert calls
            StringBuilder sb = new StringBuilder();
            sb.append("REPO_PERF_STAT : ");
            if (repo != null) {
                sb.append(repo);
                msg += " | " + repo;
            }
            sb.append("RepositoryManager.");
            sb.append(operation);
            sb.append("() took ");
            sb.append(delta.getThreadCPUSeconds());
            sb.append(" seconds and ");
            sb.append(wall);
            sb.append(" seconds (wall)");
            if (path != null) {
                sb.append(" against ");
                sb.append(path);
                msg += " | " + path;
            }
            // An alert fires only for calls longer than one wall second; for example, 2.7 seconds
            // reports (long) 2.
            if (wall > 1.0) {
                oLog.alert("PEGA0020", msg, (long) wall, 1L, null);
            }
            // Every measured call logs its stat line at warn level.
            oLog.warn(sb.toString());
        }

        // Releases start, end and delta back to the factory, skipping any that are null.
        releaseTimers(start, end, delta);
    }

    void releaseTimers(CpuTimer... timers) {
        for (CpuTimer timer : timers) {
            if (timer != null) {
                CpuTimerFactory.release(timer);
            }
        }
    }

    AbstractExternalTimer getNewExternalTimer() {
        // A new instance on each call, so each register call and the field initialiser get
        // separate timers.
        return new ConnectClientResponseElapsedTimer();
    }

    boolean timersEnabled() {
        // Timing follows the logger's warn level.
        return oLog.isWarnEnabled();
    }
}
