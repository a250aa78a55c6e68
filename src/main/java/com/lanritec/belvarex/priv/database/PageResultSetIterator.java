package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Iterator;

/**
 * <p>
 * Solely intended for read operations of Pega results (e.g. cbI.next())
 * 
 * Must be closed after use.
 */
public interface PageResultSetIterator extends Iterator<ClipboardPage>, AutoCloseable
{
	/**
	 * Closing is required, and overriding close() without a throws clause lets try-with-resources
	 * use it without catching Exception.
	 */
	static final String VERSION = ModuleVersion.register("$Id: PageResultSetIterator.java 148554 2015-08-12 16:03:40Z CarlaReyes $");
	
	/**
	 * Narrowed from AutoCloseable so that close() declares no checked exception.
	 */
	@Override
	void close();
}
