package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.PRException;

/**
 * Imports the contents of an archive. Implementations handle the specific archive formats.
 */
public interface ArchiveLoader<T extends Importable> {
	public static final String VERSION = ModuleVersion.register("$Id: ArchiveLoader.java 198769 2016-06-17 16:11:12Z devuser $");

	/**
	 * Imports the contents of the given archive. A failure is reported as a PRException.
	 */
	void importContents(T archive) throws PRException;

	/**
	 * The move log that the loader reports progress to; setMoveLog replaces it.
	 */
	IMgmtLog getMoveLog();

	void setMoveLog(IMgmtLog moveLog);
}
