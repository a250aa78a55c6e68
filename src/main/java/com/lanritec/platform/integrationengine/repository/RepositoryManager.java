package com.lanritec.platform.integrationengine.repository;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

public interface RepositoryManager {

    /**
     * Configuration key for the in-memory file size limit, with maximumFileSize as the default.
     */
    String REPO_FILE_SIZE_IN_MEMORY_LIMIT = "repository/maxFileSizeInMemory";

    /**
     * Default limit for the size of a file loaded into memory.
     */
    long maximumFileSize = 45;
    
    /**
     * @param config an map of repository configurations
     */
    void register(Map<String, String> config);

    /**
     * @param config an map of repository configurations
     * @param overWrite set true to overwrite the config to payload.
     */
    void register(Map<String, String> config, boolean overWrite);

    /**
     * @param config an map of repository configurations
     * @param overWriteConfigToPayload set true to overWrite the config to payload.
     * @param overWriteAcsConfigToPayload set true to overWrite the config in acs to payload.
     */
    void register(Map<String, String> config, boolean overWriteConfigToPayload, boolean overWriteAcsConfigToPayload);

    /**
     * @param repoId the repository identifier
     * @return true if the repository has been successfully deregistered
     */
    boolean deregister(String repoId);

    /**
     * @param repoId the repository identifier
     * @param overWriteClipBoard set true to overWrite the config to payload.
     * @return true if the repository has been successfully deregistered
     */
    boolean deregister(String repoId, boolean overWriteClipBoard);
    /**
     * @param repositoryId  the repository identifier
     * @param relativePath  handle to file/folder path
     * @param content       the contents of the file
     * @return the script notation of the path to the file
     * @throws RepositoryException      for any unexpected exception
     */
    String createFile(String repositoryId, String relativePath, InputStream content);

    /**
     *
     * @param repositoryId   the repository identifier
     * @param relativePath   handle to file/folder path
     * @param scriptnotation script notation of content. i.e. @base64 ABC
     */
    String createFile(String repositoryId, String relativePath, String scriptnotation);

    /**
     * @param repositoryId  the repository identifier
     * @param relativePath  relative path of file
     * @return a input stream of file/folder content
     * @throws RepositoryException for any unexpected exception
     */
    InputStream getInputStream(String repositoryId, String relativePath);

    /**
     * Use this method sparingly as it loads the entire contents of this File into
     * heap memory. For large files use {@link RepositoryManager#getInputStream(String, String)}
     * in conjunction with {@link RepositoryManager#getMetadata(String, String) RepositoryManager.getMetadata}.
     *
     * @param repositoryId
     * @param relativePath
     * @return the contents this file as a string
     */
    String getFile(String repositoryId, String relativePath);

    /**
     * @param repositoryId the repository identifier
     * @param relativePath handle to file/folder path
     * @return an object with file metadata
     * @throws RepositoryException for any unexpected exception
     */
    File getMetadata(String repositoryId, String relativePath);

    /**
     * @param repositoryId the repository identifier
     * @param relativePath handle to file/folder path
     * @return true if the file exist in repository.
     * @throws RepositoryException for any unexpected exception
     */
    boolean exists(String repositoryId, String relativePath);

    /**
     * @param repositoryId the repository identifier
     * @param relativePath handle to file/folder path
     * @return list of files and folders inside the given folder
     * @throws RepositoryException for any unexpected exception
     */
    Collection<File> listFiles(String repositoryId, String relativePath);

    /**
     * @param repositoryId the repository identifier
     * @param relativePath handle to file path
     * @return a boolean indicating the state of the operation
     * @throws RepositoryException if any unexpected exception occurs
     */
    boolean delete(String repositoryId, String relativePath);

    /**
     * @param repositoryId the repository identifier
     * @param relativePath handle to folder path
     * @return a boolean indicating the state of the operation
     * @throws RepositoryException if any unexpected exception occurs
     */
    boolean createFolder(String repositoryId, String relativePath);

    /**
     * @param repositoryId the repository identifier
     * @param relativePath handle to folder path
     * @return a boolean indicating the state of the operation
     * @throws RepositoryException if any unexpected exception occurs
     */
    boolean recursiveDelete(String repositoryId, String relativePath);

    /**
     * Notifies the caching layer that may have been a change to the data that was passed in.
     * @param repositoryData clipboard page representing repository logical data
     * @param includeSharedFolderRepos set to true if you want to update cache for
     *                                 shared folder repositories.
     */
    void noteChange(ClipboardPage repositoryData, boolean includeSharedFolderRepos);

    /**
     * Same as noteChange above, with an extra overWrite flag passed through with the change.
     */
    void noteChange(ClipboardPage repositoryData, boolean includeSharedFolderRepos, boolean overWrite);

    /**
     * Sets up the repository cache.
     */
    void initCache();
}
