/*
 * Mirrors the java.io.File operations, most of them pointing to their File counterparts, for files
 * held in a file storage; methods that yield files give IFile objects, so implementations need not
 * be local files. Only recursiveDelete has code here, built from isDirectory, listFiles and
 * delete.
 */
package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

public interface IFile
{
    public static final String VERSION = ModuleVersion.register("$Id: IFile.java 69724 2013-09-24 19:19:02Z DanaPrice $");

    /**
     * @see java.io.File#canRead()
     */
    public boolean canRead();

    /**
     * @see java.io.File#canWrite()
     */
    public boolean canWrite();

    /**
     * @see java.io.File#delete()
     */
    public boolean delete();

    /**
     * @see java.io.File#exists()
     */
    public boolean exists();

    public IFile getAbsoluteFile();

    /**
     * @see java.io.File#getAbsolutePath()
     */
    public String getAbsolutePath();

    public IFile getCanonicalFile()
    throws IOException;

    /**
     * @see java.io.File#getCanonicalPath()
     */
    public String getCanonicalPath()
    throws IOException;

    /**
     * @see java.io.File#getName()
     */
    public String getName();

    /**
     * @see java.io.File#getParent()
     */
    public String getParent();

    public IFile getParentFile();

    /**
     * @see java.io.File#isDirectory()
     */
    public boolean isDirectory();

    /**
     * @see java.io.File#isFile()
     */
    public boolean isFile();

    /**
     * @see java.io.File#lastModified()
     */
    public long lastModified();

    /**
     * @see java.io.File#length()
     */
    public long length();

    /**
     * @see java.io.File#list()
     */
    public String[] list();

    public IFile[] listFiles();

    /**
     * @see java.io.File#mkdir()
     */
    public boolean mkdir();

    /**
     * @see java.io.File#mkdirs()
     */
    public boolean mkdirs();

    public boolean renameTo(IFile aFile);


    /**
     * @see java.io.File#setLastModified(long)
     */
    public boolean setLastModified(long aTime);

    public int getLockCode();

    /**
     * Deletes depth first: each child, and its own children in turn, is deleted before this entry,
     * so a directory is emptied before its own delete runs; e.g. for a/b/c.txt the order is c.txt,
     * b, a.
     */
    default public void recursiveDelete () {
    	if (this.isDirectory()) {
    		for (IFile child : this.listFiles()) {
    			child.recursiveDelete();
    		}
    	}
    	// The result of delete is ignored, so a failure here or in a child goes unreported.
    	this.delete();
    }
}
