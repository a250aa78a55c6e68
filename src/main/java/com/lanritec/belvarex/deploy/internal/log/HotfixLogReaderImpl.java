/*
 * Reads the hotfix event history from the database into a list of HotfixHistoryImpl values. One
 * query selects the identifying, action, time and operator-name columns from the hotfix events
 * class, newest first. Its rows come back on the pxResults property of a scratch page, and each
 * row becomes one history entry in query order.
 */
package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.HotfixHistory;
import com.lanritec.belvarex.deploy.internal.util.HotfixHistoryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HotfixLogReaderImpl extends HotfixLogBase implements HotfixLogReader {

	private static final String VERSION = ModuleVersion.register("$Id: HotfixLogReaderImpl.java 113678 2014-11-20 20:08:05Z devuser $");

	final private Database mDB;

	/**
	 * The quoted aliases keep the mixed-case column names, so the result rows carry the property
	 * names that getHistory reads; ordering by creation time descending gives the newest-first
	 * list.
	 */
	private static final String FETCH_HISTORY_QUERY = "select pyID as \"pyID\", pyLabel as \"pyLabel\", pyAction as \"pyAction\", pxCreateDateTime as \"pxCreateDateTime\", pxSaveDateTime as \"pxSaveDateTime\", pxCreateOpName as \"pxCreateOpName\" from {class:System-Hotfix-Events} order by pxCreateDateTime desc";

	public HotfixLogReaderImpl(Database db) {
		mDB = db;
	}

	@Override
	public List<HotfixHistory> getHistory() throws DatabaseException {

		ClipboardPage results = ClipboardPageFactory.acquire();
		// Sets pyMaxRecords to "0" on the results page before it is passed to the query.
		results.putString("pyMaxRecords", "0");

		// Fills the results page; each returned row appears as a page under pxResults.
		mDB.executeRDB(FETCH_HISTORY_QUERY, results);

		List<HotfixHistory> history = new ArrayList<HotfixHistory>();
		for (Iterator<ClipboardProperty> resultIterator = results.getProperty("pxResults").iterator(); resultIterator
			.hasNext();) {
			ClipboardPage result = resultIterator.next().getPageValue();
			// Converts each row, taking both dates through getDate and the operator from
			// pxCreateOpName; the list keeps the query's newest-first order.
			HotfixHistoryImpl hist = new HotfixHistoryImpl(result.getString("pyID"), result.getString("pyLabel"), result
				.getString("pyAction"), result.getString("pxCreateOpName"), result.getDate("pxCreateDateTime"), result
				.getDate("pxSaveDateTime"));
			history.add(hist);
		}

		return history;
	}
}
