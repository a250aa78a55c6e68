package com.lanritec.belvarex.internal.bootstrap.phase2;

/**
 * <h1>LibraryVersion class</h1> Version number of a library in a jar file.
 */
public final class LibraryVersion
{
    /** ID: Version string */
    private static final String VERSION = "$Id: LibraryVersion.java 28668 2012-06-04 10:41:17Z JordanEllis $";

    /** The one and only version number */
    private long mVersion = 0;

    /** Creates a version with number 0. */
    public LibraryVersion()
    {
    }

    /**
     * Creates a version with a particular version id.
     * 
     * @param aVersion
     *            the id of the version.
     */
    public LibraryVersion(long aVersion)
    {
        mVersion = aVersion;
    }

    /**
     * Updates this version number to another number, but only if aNewVersion is greater than the current value.
     * 
     * @param aNewVersion
     *            the new known version number
     * @return the previous version number
     */
    public synchronized long set(long aNewVersion)
    {
        long oldVersion = mVersion;
        if (aNewVersion > oldVersion) {
            mVersion = aNewVersion;
        }
        // Callers can compare the return value with aNewVersion to learn whether an update
        // happened.
        return oldVersion;
    }

    /**
     * Returns the version number.
     * 
     * @return the version number
     */
    public synchronized long get()
    {
        return mVersion;
    }
}
