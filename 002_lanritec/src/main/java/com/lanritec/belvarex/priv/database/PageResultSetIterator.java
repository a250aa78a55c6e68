package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;

/**
 * Iterates over clipboard pages; must be closed when done
 *
 */
public interface PageResultSetIterator extends Iterator<ClipboardPage>,    AutoCloseable {
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp."; //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: PageResultSetIterator.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	/**
	 * Narrows AutoCloseable.close so it throws no checked exception, which lets try-with-resources
	 * use it without a catch.
	 */
	@Override
	public void close();
}
