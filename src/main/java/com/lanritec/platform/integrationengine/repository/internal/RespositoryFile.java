/*
 * Immutable snapshot of one repository entry: every value is fixed by the constructor, so a later
 * change to the stored file shows only in a newly built instance.
 */
package com.lanritec.platform.integrationengine.repository.internal;

import com.lanritec.platform.integrationengine.repository.File;

import java.util.Date;

/**
 * The description of a file or directory of a repository that the repository manager hands out:
 * its name, its path within the repository, its size and when it last changed, as read from the
 * storage's file.
 */
public class RespositoryFile implements File {
    private final boolean directory;
    private final String name;
    private final String path;
    private final long length;
    /**
     * Milliseconds since the epoch, kept as a primitive and turned into a Date only when asked
     * for.
     */
    private final long lastModified;

    public RespositoryFile(boolean directory, String name, String path, long length, long lastModified) {
        this.directory = directory;
        this.name = name;
        this.path = path;
        this.length = length;
        this.lastModified = lastModified;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public Date lastModified() {
        // A new Date on every call, so a caller that changes the returned object cannot alter the
        // time this entry holds.
        return new Date(lastModified);
    }
}
