package com.lanritec.jcraft.jzlib;

/**
 * Interface to compute a data checksum.
 * A data checksum can be updated with a byte array. After each
 * update the value of the current checksum can be returned by calling 
 * <code>getValue</code>. The complete checksum object can also be reset 
 * so it can be used again with new data.
 *         
 * For the moment, this is a trimmed-down version of java.util.zip.Checksum.
 */
interface Checksum {
    /**
     * Updates the current checksum with the specified array of bytes.
     * @param buf the buffer to update the checksum with
     * @param off the start offset of the data
     * @param len the number of bytes to use for the update
     */
    public abstract void update(byte[] buf, int off, int len);
    /**
     * Resets the checksum to initial value.
     */
    public abstract void reset();
    /**
     * Resets the checksum to the given value.
     */
    public abstract void reset(long init);
    /**
     * Returns the current checksum value.
     */
    public abstract long getValue();
    /**
     * Returns an independent checksum holding the same running value, so later updates to either
     * leave the other unchanged.
     */
    public abstract Checksum copy();
}
