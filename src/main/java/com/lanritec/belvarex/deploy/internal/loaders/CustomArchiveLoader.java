/*
 * Fixes the archive loader's archive type to the external archive interface and makes loaders
 * serializable.
 */
package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;

import java.io.Serializable;

public interface CustomArchiveLoader extends ArchiveLoader<IPegaArchive>, Serializable {
	public static final String VERSION = "$Id: $";
}
