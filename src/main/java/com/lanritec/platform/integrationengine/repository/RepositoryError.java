/*
 * Fixed catalogue of repository failure kinds, each paired with a user-facing message.
 * RepositoryException takes one of these constants and uses its message as the exception text, so
 * callers can branch on the kind while the wording stays the same everywhere.
 */
package com.lanritec.platform.integrationengine.repository;

public enum RepositoryError {

    /**
     * The constants cover bad paths, configuration and permission problems, and failures of the
     * create, read, list, exists and delete operations. They also cover size limits and a
     * catch-all UNEXPECTED. Adding a kind needs only a new constant with its message string.
     */
    BAD_PATH("The provided file path is invalid."),
    INVALID_REPO_CONFIG("Unable to configure/communicate with the repository. Possible causes are incorrect inputs, insufficient permissions."),
    CANNOT_WRITE_TO_FOLDER("Insufficient permissions to write to the specified folder"),
    CANNOT_READ_FROM_FOLDER("Insufficient permissions to read from the specified folder"),
    INVALID_REPO_NAME("The provided repository name is invalid or reserved by Pega for its internal use."),
    REPO_DOES_NOT_EXIST("The provided repository does not exist."),
    ISSUE_CREATING_FILE("There was an issue creating the file."),
    ISSUE_GETTING_STREAM("There was an issue creating stream for the file."),
    ISSUE_GETTING_FILE("There was an issue getting file."),
    ISSUE_LISTING_FILES("There was an issue during listing files in the directory."),
    NOT_DIRECTORY("There was an issue during listing files in the directory. The specified path does not exist or it is not a directory"),
    ISSUE_CHECKING_IF_EXISTS("There was an issue during checking if a file or directory exists."),
    NULL_REPO_CONFIG("The configuration provided for repository is null."),
    WRITE_OVER_FOLDER("A folder already existed on the target path. Could not create file."),
    ISSUE_DELETING_FILE("There was an issue deleting the file."),
    FOLDER_NOT_EMPTY("The target folder was not empty."),
    ISSUE_CREATING_FOLDER("There was an issue creating the folder."),
    FILE_SIZE_TOO_LARGE("The file is too large to be put into memory."),
    GRS_NOT_SUPPORTED("Global resource settings are not supported with repositories."),
    UNEXPECTED("Unexpected exception. Please check the logs");
    /**
     * Set once per constant and never changed, so every exception built from the same constant
     * reports identical text.
     */
    private final String message;

    RepositoryError(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
