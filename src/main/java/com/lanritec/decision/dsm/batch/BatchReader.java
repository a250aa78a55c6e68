/*
 * Iterator over clipboard pages that returns ClipboardPage from next and adds release, for callers
 * to call once they are done reading.
 */
package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;

public interface BatchReader extends Iterator<ClipboardPage>
{
	public static final String VERSION = ModuleVersion.register("$Id: BatchReader.java 73104 2013-11-04 18:38:57Z AlexSmith $");

	public ClipboardPage next();

	public void release();
}
