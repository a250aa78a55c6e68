/*
 * Strips the scheme and repository prefix from a storage file spec so callers get a path relative
 * to the repository, leaving null and any other value as they are.
 */
package com.lanritec.platform.integrationengine.repository.internal;

/**
 * Path helpers of the repository manager.
 */
public class RepositoryFileUtils {

    private static final String FILE_SCHEME = "file://";

    /**
     * The path within its repository of a storage file spec of the form that the repository
     * manager builds ("file://repository:/path"); a value not of that form is returned as it is.
     */
    public static String getPath(String absolutePath) {
        if (absolutePath != null && absolutePath.startsWith(FILE_SCHEME)) {
            int separator = absolutePath.indexOf(":/", FILE_SCHEME.length());
            if (separator != -1) {
                return absolutePath.substring(separator + 2);
            }
        }
        return absolutePath;
    }
}
