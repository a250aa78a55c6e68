/*
 * A serializable bean of four fields, each with its own getter and setter and no checks, so it
 * holds whatever values the caller copies in.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * A serializable holder of one lookup list cache file for the lookup list size report: the
 * columns the report's file form writes (full path to file, file name, size in bytes, last
 * modification).
 */
public class PegaLookupListSizeReportDTO implements Serializable {

	private static final long serialVersionUID = 4217598826098658555L;
	public static final String VERSION = ModuleVersion.register("$Id: PegaLookupListSizeReportDTO.java $");
	/**
	 * Both strings start null until they are set.
	 */
	private String fullPath;
	private String fileName;
	/**
	 * Both longs start at 0 until they are set, so an entry left unfilled reads as an empty file
	 * last modified at the epoch.
	 */
	private long sizeInBytes;
	private long lastModified;

	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String aFullPath) {
		this.fullPath = aFullPath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String aFileName) {
		this.fileName = aFileName;
	}
	public long getSizeInBytes() {
		return sizeInBytes;
	}
	public void setSizeInBytes(long aSizeInBytes) {
		this.sizeInBytes = aSizeInBytes;
	}
	/** Milliseconds since the epoch, as PRFile.lastModified() gives them. */
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long aLastModified) {
		this.lastModified = aLastModified;
	}
}
