/*
 * Holds a snapshot of file attributes supplied at construction: existence, directory flag, names
 * and paths, a handle string, and read, write and absolute flags. Only the existence and directory
 * flags can be changed afterwards; every other value stays as given. Nothing here consults the
 * file system, so the values can drift from the real file.
 */
package com.lanritec.belvarex.ra.cci;

public class PRFileDescriptor {

    private static final String VERSION = "$Id: PRFileDescriptor.java 0 2024-03-15 20:42:05Z - $";

    private boolean exists;
    private boolean directory;
    private String fileName;
    private String filePath;
    private String fileAbsolutePath; // absolute path, name and extension
    private String fileParent;
    /**
     * An opaque handle string supplied by the creator; this class neither produces nor interprets
     * it.
     */
    private String fileHandle;
    private boolean mCanRead;
    private boolean mCanWrite;
    private boolean mIsAbsolute;

    /**
     * The parameters map one to one onto the fields in declaration order. No argument is checked,
     * so null strings are stored as they are.
     */
    public PRFileDescriptor(boolean aDoesExist, boolean aIsDirectory, String aFileName, String aFilePath, String aFileAbsolutePath, String aFileParent, String afileHandle,
                            boolean aCanRead, boolean aCanWrite, boolean aIsAbsolute) {

        exists = aDoesExist;
        directory = aIsDirectory;
        fileName = aFileName;
        filePath = aFilePath;
        fileAbsolutePath = aFileAbsolutePath;
        fileParent = aFileParent;
        fileHandle = afileHandle;
        mCanRead = aCanRead;
        mCanWrite = aCanWrite;
        mIsAbsolute = aIsAbsolute;

    }

    public boolean doesExist() {
        return exists;
    }

    public void setExists(boolean aExists) {
        exists = aExists;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getFileAbsolutePath() {
        return fileAbsolutePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileParent() {
        return fileParent;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileHandle() {
        return fileHandle;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean canRead() {
        return mCanRead;
    }

    public boolean canWrite() {
        return mCanWrite;
    }

    public boolean isAbsolute() {
        return mIsAbsolute;
    }

}
